/*
 * Gates both onTouchEvent and performClick on one flag, which starts as true; setChecked is left
 * untouched.
 */
package com.garsatix.kutou.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * setCanTouch(false)后不响应触摸，只能由代码改变选中状态。
 */
public class CheckBox extends android.widget.CheckBox {

	private boolean canTouch = true;

	public CheckBox(Context context) {
		this(context, null);
	}

	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanTouch(boolean canTouch) {
		this.canTouch = canTouch;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event unconsumed, so a parent view can still take the touch.
		return canTouch && super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		// Blocking performClick as well stops clicks that arrive without a touch, such as
		// accessibility actions or calls from code.
		return canTouch && super.performClick();
	}
}
