/*
 * Reports soft-keyboard visibility from height changes of this layout: when the window resizes for
 * the keyboard, a shrink calls onShown and a growth calls onHidden on the registered listener.
 */
package com.garsatix.kutou.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 通过自身高度变化判断软键盘弹出和收起。
 */
public class LoginLayout extends RelativeLayout {

	public interface OnSoftKeyboardListener {
		void onShown();

		void onHidden();
	}

	private OnSoftKeyboardListener listener;

	public LoginLayout(Context context) {
		this(context, null);
	}

	public LoginLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Skips the first layout (old height 0) and any change that also alters width, such as
		// rotation, so only a pure height change counts.
		if (listener == null || oldh == 0 || w != oldw) return;
		if (h < oldh) {
			listener.onShown();
		} else if (h > oldh) {
			listener.onHidden();
		}
	}
}
