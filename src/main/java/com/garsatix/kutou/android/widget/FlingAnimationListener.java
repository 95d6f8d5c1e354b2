package com.garsatix.kutou.android.widget;

/**
 * onComplete comes right after the last onMove of a movement.
 */
public interface FlingAnimationListener {
	/**
	 * 移动中
	 * 
	 * @param dx
	 *            X轴移动偏移量
	 * @param dy
	 *            Y轴移动偏移量
	 */
	public void onMove(float dx, float dy);

	/**
	 * 移动完成事件
	 */
	public void onComplete();
}
