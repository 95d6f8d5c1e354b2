/*
 * Returns Scroller.getCurrVelocity, an API 14 method, so call it only on API 14 or later.
 */
package com.garsatix.kutou.android.widget;

import android.annotation.TargetApi;
import android.widget.Scroller;

class ScrollerCompatIcs {

	@TargetApi(14)
	public static float getCurrVelocity(Scroller scroller) {
		return scroller.getCurrVelocity();
	}

}
