// Stand-in for the Umeng social SDK: an image to share, by URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    /**
     * Both arguments are dropped; the real class keeps the image.
     */
    public UMImage(Context context, String url) {
    }
}
