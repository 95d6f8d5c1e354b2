// Stand-in for the android-crop library: starts CropImageActivity for REQUEST_CROP; it answers
// RESULT_OK with the output URI, or RESULT_ERROR with the error.
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Crop {
    public static final int REQUEST_CROP = 6709;
    public static final int RESULT_ERROR = 404;
    static final String EXTRA_OUTPUT = "output";
    static final String EXTRA_ERROR = "error";

    private final Intent intent = new Intent();

    public Crop(Uri source) {
        intent.setData(source);
    }

    public Crop output(Uri output) {
        intent.putExtra(EXTRA_OUTPUT, output);
        return this;
    }

    /** The stand-in always crops the centre square. */
    public Crop asSquare() {
        // Adds nothing to the intent, whereas the real asSquare puts a 1:1 aspect into it.
        return this;
    }

    public void start(Activity activity) {
        intent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }
}
