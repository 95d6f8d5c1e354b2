/*
 * Direction passed on touch release or cancel: stopped, up or down.
 */
package com.garsatix.kutou.android.widget;

public enum ScrollState {
	STOP, UP, DOWN
}
