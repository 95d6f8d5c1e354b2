/*
 * ViewPager with no added behavior; both constructors only forward to ViewPager, so it can be
 * built in code or from XML.
 */
package com.garsatix.kutou.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 首页的ViewPager。
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
