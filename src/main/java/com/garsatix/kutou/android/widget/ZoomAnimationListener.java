package com.garsatix.kutou.android.widget;

/**
 * 缩放动画
 * 
 */
public interface ZoomAnimationListener {
	/**
	 * @param zoom
	 *            缩放率（倍数，缩小到<1）
	 * @param pivotX
	 *            支点X坐标
	 * @param pivotY
	 *            支点Y坐标
	 */
	public void onZoom(float zoom, float pivotX, float pivotY);

	/**
	 * 缩放完成事件
	 */
	public void onComplete();
}
