/*
 * Builds a modal spinner dialog in code: a padded, rounded dark frame around a ProgressBar, inside
 * a transparent window.
 */
package com.garsatix.kutou.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 圆角半透明背景上的转圈进度对话框。
 */
public class IOS7LikeProgressDialog extends Dialog {

	public IOS7LikeProgressDialog(Context context) {
		super(context);
		// This must run before setContentView, because Android requires window features to be
		// requested first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The padding is 20 dp; at density 2 that is 40 px, with a 20 px corner radius.
		int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xCC000000);
		bg.setCornerRadius(pad / 2f);
		FrameLayout content = new FrameLayout(context);
		content.setBackgroundDrawable(bg);
		content.setPadding(pad, pad, pad, pad);
		content.addView(new ProgressBar(context));
		setContentView(content);
		// Clearing the window background leaves only the rounded frame visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);
	}
}
