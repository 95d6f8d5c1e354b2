/*
 * Horizontally scrolling row of round commenter avatars built from a comment list. Each avatar
 * carries its list index as its tag and routes clicks through one shared forwarder to the listener
 * given to setOnClickListener. setComments rebuilds the whole row on every call.
 */
package com.garsatix.kutou.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.domain.Comment;
import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 一排评论者头像。点击头像时以该头像View调用setOnClickListener设置的监听，View的tag是评论的序号。
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private final LinearLayout container;
	private OnClickListener avatarClickListener;

	/**
	 * Reads the listener at click time, so setOnClickListener may come before or after
	 * setComments.
	 */
	private final OnClickListener clickForwarder = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (avatarClickListener != null) avatarClickListener.onClick(v);
		}
	};

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		container = new LinearLayout(context);
		addView(container);
	}

	/**
	 * The listener gets the tapped avatar, not the strip.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		avatarClickListener = l;
	}

	public void setComments(List<Comment> comments) {
		// Clears the old avatars first; a null list leaves the row empty.
		container.removeAllViews();
		if (comments == null) return;
		float density = getResources().getDisplayMetrics().density;
		// Each avatar is 30dp square with 4dp side margins; at density 2 that is 60px and 8px.
		int size = (int) (30 * density), margin = (int) (4 * density);
		for (int i = 0; i < comments.size(); i++) {
			RoundImageView avatar = new RoundImageView(getContext());
			avatar.setScaleType(RoundImageView.ScaleType.CENTER_CROP);
			avatar.setTag(i);
			avatar.setOnClickListener(clickForwarder);
			String path = comments.get(i).getPublisher() == null ? null : comments.get(i).getPublisher().getAvatar();
			// A missing publisher, an empty path or a default_avatar path uses the bundled image
			// without a request.
			if (Strings.isNullOrEmpty(path) || path.startsWith("default_avatar")) {
				avatar.setImageResource(R.drawable.default_avatar);
			} else {
				String url = path.startsWith("http://") ? path : "http://images.example/" + path + Config.AVATAR_SUFFIX_40;
				Picasso.with(getContext()).load(url).placeholder(R.drawable.default_avatar).into(avatar);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(margin, 0, margin, 0);
			container.addView(avatar, params);
		}
	}

	/**
	 * 回到第一个头像，复用的行不保留上一条的位置。
	 */
	public void performMoveAction() {
		scrollTo(0, 0);
	}
}
