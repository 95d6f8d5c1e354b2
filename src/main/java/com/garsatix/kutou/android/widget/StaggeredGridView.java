/*
 * ScrollView holding a horizontal row of two equal-weight vertical columns, filled from a
 * ListAdapter. Every adapter change, margin change or selector change calls populate, which drops
 * all item views and asks the adapter for each one again. All items therefore exist at once and
 * nothing is recycled. Clicks reach the OnItemClickListener with the item's adapter position and
 * id.
 */
package com.garsatix.kutou.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

/**
 * 两列瀑布流：按顺序把adapter的每一项轮流放入各列，整体可纵向滚动。
 */
public class StaggeredGridView extends ScrollView {

	public interface OnItemClickListener {
		void onItemClick(StaggeredGridView parent, View view, int position, long id);
	}

	private static final int COLUMNS = 2;

	private final LinearLayout columns;
	private ListAdapter adapter;
	private OnItemClickListener itemClickListener;
	private int itemMargin;
	private int selector;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public StaggeredGridView(Context context) {
		this(context, null);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		columns = new LinearLayout(context);
		columns.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < COLUMNS; i++) {
			LinearLayout column = new LinearLayout(context);
			column.setOrientation(LinearLayout.VERTICAL);
			// Width 0 with weight 1 gives each column half the width.
			columns.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		addView(columns, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setItemMargin(int margin) {
		itemMargin = margin;
		populate();
	}

	public void setSelector(int resId) {
		selector = resId;
		populate();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered first, so its changes stop rebuilding this view, and
		// passing the same adapter again does not register the observer twice.
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		populate();
	}

	private void populate() {
		for (int i = 0; i < COLUMNS; i++) {
			((ViewGroup) columns.getChildAt(i)).removeAllViews();
		}
		if (adapter == null) return;
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			// Columns alternate by index, not by height: items 0, 2 and 4 go left, and 1, 3 and 5
			// go right.
			LinearLayout column = (LinearLayout) columns.getChildAt(i % COLUMNS);
			// No convertView is passed, so the adapter inflates a fresh view for every item on
			// every rebuild.
			final View item = adapter.getView(i, null, column);
			ViewGroup.LayoutParams lp = item.getLayoutParams();
			LinearLayout.LayoutParams params = lp instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) lp
					: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Half the margin goes on each side and the full margin on top. A margin of 8 gives 4
			// left, 4 right, 8 top and 0 bottom, so neighbouring columns sit 8 apart.
			params.setMargins(itemMargin / 2, itemMargin, itemMargin / 2, 0);
			// The selector is only a fallback for items that have no background of their own.
			if (selector != 0 && item.getBackground() == null) item.setBackgroundResource(selector);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(StaggeredGridView.this, item, position, adapter.getItemId(position));
					}
				}
			});
			column.addView(item, params);
		}
	}
}
