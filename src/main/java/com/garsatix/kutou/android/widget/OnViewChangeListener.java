package com.garsatix.kutou.android.widget;

/**
 * 页切换事件监听接口
 * 
 */
public interface OnViewChangeListener {

	/**
	 * 页切换事件
	 * 
	 * @param position
	 *            切换到第N页
	 */
	public void OnViewChange(int position);
}
