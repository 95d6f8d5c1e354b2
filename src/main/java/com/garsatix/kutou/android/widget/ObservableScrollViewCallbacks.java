/*
 * Receives scroll offset changes, plus down and up/cancel touch events; the up/cancel event
 * carries a ScrollState.
 */
package com.garsatix.kutou.android.widget;

public interface ObservableScrollViewCallbacks {


	public void onScrollChanged(int scrollY, boolean firstScroll,
			boolean dragging);

	public void onDownMotionEvent();

	public void onUpOrCancelMotionEvent(ScrollState scrollState);
}
