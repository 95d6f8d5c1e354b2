/*
 * TextView that draws its text tilted 10 degrees counter-clockwise about the view centre; only the
 * drawing turns, not the layout or touch bounds.
 */
package com.garsatix.kutou.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 倾斜显示文字的TextView。
 */
public class RotateTextView extends TextView {

	private static final float DEGREES = -10f;

	public RotateTextView(Context context) {
		this(context, null);
	}

	public RotateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// save and restore keep the rotation from carrying over to whatever draws on this canvas
		// afterwards.
		canvas.rotate(DEGREES, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
