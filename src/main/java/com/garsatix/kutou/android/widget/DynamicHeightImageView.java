/*
 * setHeightRatio stores the ratio and requests a new layout, and onMeasure then derives the height
 * from the width the parent offers.
 */
package com.garsatix.kutou.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 高度 = 宽度 × heightRatio 的ImageView；比例为0时按普通ImageView测量。
 */
public class DynamicHeightImageView extends ImageView {

	private double heightRatio;

	public DynamicHeightImageView(Context context) {
		this(context, null);
	}

	public DynamicHeightImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeightRatio(double ratio) {
		// Skipping an equal value avoids a needless layout pass.
		if (ratio != heightRatio) {
			heightRatio = ratio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For example, width 400 with ratio 0.75 gives height 300; a zero or negative ratio falls
		// back to ImageView's own measuring.
		if (heightRatio > 0.0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(width, (int) (width * heightRatio));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
