// Stand-in for the TextureVideoView widget: keeps the video path; no playback.
package com.sprylab.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class TextureVideoView extends TextureView {
    private String videoPath;

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoPath(String path) {
        videoPath = path;
    }

    /**
     * Does nothing; the real widget starts playback here.
     */
    public void start() {
    }
}
