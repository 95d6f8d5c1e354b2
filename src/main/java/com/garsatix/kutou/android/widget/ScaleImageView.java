/*
 * ImageView that takes the full width offered and sets its height from the drawable's aspect
 * ratio, so FIT_XY stretching keeps the image's proportions.
 */
package com.garsatix.kutou.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 宽度占满，高度按图片宽高比缩放的ImageView。
 */
public class ScaleImageView extends ImageView {

	public ScaleImageView(Context context) {
		this(context, null);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Falls back to normal measuring when there is no drawable, the drawable has no intrinsic
		// size, or the width is zero.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || width == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// Multiplies before dividing to keep precision: width 1080 with a 400x300 drawable gives
		// 810.
		setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
	}
}
