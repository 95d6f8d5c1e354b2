/*
 * Owns a small footer view and switches it between hidden (Idle), spinner with text (Loading) and
 * text only (TheEnd). The state field keeps the last value applied, so callers can check it before
 * starting another load.
 */
package com.garsatix.kutou.android.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 列表底部的加载提示，由PageListView持有。
 */
public class LoadingFooter {

	public enum State {
		Idle, Loading, TheEnd
	}

	private final LinearLayout view;
	private final ProgressBar progress;
	private final TextView text;
	private State state = State.Idle;

	public LoadingFooter(Context context) {
		view = new LinearLayout(context);
		view.setGravity(Gravity.CENTER);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		text = new TextView(context);
		text.setPadding(pad, 0, 0, 0);
		view.addView(progress);
		view.addView(text);
		// Applying Idle here makes the footer start with both children hidden.
		setState(State.Idle);
	}

	public View getView() {
		return view;
	}

	public State getState() {
		return state;
	}

	/**
	 * Posts to the view's message queue, so getState returns the old value until the delay passes.
	 * When the post runs, it overwrites any direct setState made in the meantime.
	 */
	public void setState(final State status, long delay) {
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				setState(status);
			}
		}, delay);
	}

	public void setState(State status) {
		state = status;
		switch (status) {
		case Loading:
			progress.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
			text.setText("加载中...");
			break;
		case TheEnd:
			progress.setVisibility(View.GONE);
			text.setVisibility(View.VISIBLE);
			text.setText("没有更多了");
			break;
		default:
			progress.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
			break;
		}
	}
}
