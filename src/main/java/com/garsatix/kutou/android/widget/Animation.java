/*
 * One animation step on a GestureImageView for a given time, returning a boolean.
 */
package com.garsatix.kutou.android.widget;

public interface Animation {

	public boolean update(GestureImageView view, long time);

}
