/*
 * SwipeRefreshLayout that also watches every touch in dispatchTouchEvent, before children consume
 * it, to detect an upward drag at the bottom and call onLoadMore. The loading flag blocks further
 * loads until the owner calls setLoading(false).
 */
package com.garsatix.kutou.android.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 下拉刷新、上拉加载更多。下拉由SwipeRefreshLayout处理；内容已到底部时上拉超过阈值则调用onLoadMore。
 */
public class SwipeRefreshAndLoadLayout extends SwipeRefreshLayout {

	public enum Mode {
		BOTH, DISABLED
	}

	public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
	}

	public interface OnLoadListener {
		void onLoadMore();
	}

	private Mode mode = Mode.BOTH;
	private OnLoadListener loadListener;
	private boolean loading;
	private float downY;
	private final int threshold;

	public SwipeRefreshAndLoadLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshAndLoadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Needs three touch slops of travel, for example 24px when the slop is 8px, so a tap or
		// jitter does not count.
		threshold = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
		// DISABLED turns off pull-to-refresh as well, and the load check also requires BOTH.
		setEnabled(mode != Mode.DISABLED);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		loadListener = listener;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (mode == Mode.BOTH && loadListener != null && !loading && !isRefreshing()
					&& downY - ev.getY() > threshold && !canContentScrollDown()) {
				// Set before the callback so another gesture cannot start a second load while this
				// one runs.
				loading = true;
				loadListener.onLoadMore();
			}
			break;
		}
		// The event always continues to SwipeRefreshLayout, whether or not a load was triggered.
		return super.dispatchTouchEvent(ev);
	}

	private boolean canContentScrollDown() {
		// 第0个子View是下拉时的进度圆圈，内容是最后加入的子View
		View content = getChildAt(getChildCount() - 1);
		return content != null && ViewCompat.canScrollVertically(content, 1);
	}
}
