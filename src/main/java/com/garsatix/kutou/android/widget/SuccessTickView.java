/*
 * View that strokes a white check mark as two lines drawn according to progress. startTickAnim
 * drives progress from 0 to 1 over 500 ms and redraws on each frame.
 */
package com.garsatix.kutou.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 投票成功的对勾，startTickAnim()逐笔画出。
 */
public class SuccessTickView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Starts at 1, so the tick is drawn whole until an animation runs.
	 */
	private float progress = 1f;

	public SuccessTickView(Context context) {
		this(context, null);
	}

	public SuccessTickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	public void startTickAnim() {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(500);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		// Reset before start so the first frame shows nothing.
		progress = 0f;
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		// 短边占前40%进度，长边占后60%
		float x0 = w * 0.2f, y0 = h * 0.5f, x1 = w * 0.42f, y1 = h * 0.72f, x2 = w * 0.8f, y2 = h * 0.3f;
		float p1 = Math.min(progress / 0.4f, 1f);
		canvas.drawLine(x0, y0, x0 + (x1 - x0) * p1, y0 + (y1 - y0) * p1, paint);
		if (progress > 0.4f) {
			// At progress 0.7 the short stroke is full (0.7/0.4 capped at 1) and the long stroke
			// is half drawn ((0.7-0.4)/0.6 = 0.5).
			float p2 = (progress - 0.4f) / 0.6f;
			canvas.drawLine(x1, y1, x1 + (x2 - x1) * p2, y1 + (y2 - y1) * p2, paint);
		}
	}
}
