/*
 * ListView that adds a non-selectable loading footer, asks for the next page when the last row
 * scrolls into view, and relays scroll offsets and touch gestures to
 * ObservableScrollViewCallbacks. onTouchEvent sets the dragging and firstScroll flags that
 * onScroll passes along. The footer state gates paging, so the owner must return it to Idle
 * through setState before another load can fire.
 */
package com.garsatix.kutou.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 滚动到底部时加载下一页的ListView，并把滚动事件转给ObservableScrollViewCallbacks。
 */
public class PageListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadNextListener {
		void onLoadNext();
	}

	private LoadingFooter footer;
	private OnLoadNextListener loadNextListener;
	private ObservableScrollViewCallbacks callbacks;
	private boolean firstScroll;
	private boolean dragging;
	private int downScrollY;

	public PageListView(Context context) {
		this(context, null);
	}

	public PageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footer = new LoadingFooter(context);
		addFooterView(footer.getView(), null, false);
		setOnScrollListener(this);
	}

	public void setLoadNextListener(OnLoadNextListener listener) {
		loadNextListener = listener;
	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void setState(LoadingFooter.State state) {
		footer.setState(state);
	}

	public void setState(LoadingFooter.State state, long delay) {
		footer.setState(state, delay);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (callbacks != null && getChildCount() > 0) {
			callbacks.onScrollChanged(getScrollYOffset(), firstScroll, dragging);
			// firstScroll is true only for the first scroll report after a touch down.
			firstScroll = false;
		}
		// Paging runs only while the footer is Idle, and the footer is set to Loading before the
		// listener is called, so the many onScroll calls of one fling load only once.
		if (loadNextListener == null || footer.getState() != LoadingFooter.State.Idle) return;
		// Needs a real row besides headers and footers. With 1 footer, 21 items, first 15 and 6
		// visible, 15+6 >= 21 loads; a list holding only the footer never does.
		if (totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			footer.setState(LoadingFooter.State.Loading);
			loadNextListener.onLoadNext();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (callbacks != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				firstScroll = dragging = true;
				downScrollY = getScrollYOffset();
				callbacks.onDownMotionEvent();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				int y = getScrollYOffset();
				// Compares the offset at down with the offset at up: 0 at down and 320 at up gives
				// UP, meaning the content moved up; equal offsets give STOP.
				callbacks.onUpOrCancelMotionEvent(y > downScrollY ? ScrollState.UP
						: y < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private int getScrollYOffset() {
		View first = getChildAt(0);
		if (first == null) return 0;
		// Estimates the offset from the first child: position 3, height 100 and top -20 give
		// 3*100+20 = 320. With no children it is 0.
		return getFirstVisiblePosition() * first.getHeight() - first.getTop();
	}
}
