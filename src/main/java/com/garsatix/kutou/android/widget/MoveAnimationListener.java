package com.garsatix.kutou.android.widget;

/**
 * 移动动画
 * 
 */
public interface MoveAnimationListener {
	/**
	 * 移动事件
	 * 
	 * @param x
	 * @param y
	 */
	public void onMove(float x, float y);
}
