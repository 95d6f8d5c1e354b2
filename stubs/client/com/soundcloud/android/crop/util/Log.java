// Stand-in for the android-crop library's log helper.
package com.soundcloud.android.crop.util;

public class Log {
    public static void e(String msg) {
        android.util.Log.e("android-crop", String.valueOf(msg));
    }
}
