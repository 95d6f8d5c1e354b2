/*
 * Wraps an SmsCallback that has success and error hooks; the handler itself only stores the
 * callback.
 */
package com.garsatix.kutou.android;

public class SmsEventHandler {
	SmsCallback smsCallback;
	
	public SmsEventHandler(SmsCallback smsCallback) {
		this.smsCallback = smsCallback;
	}
	
	public static interface SmsCallback {
		void success();
		void error();
	}
	
}
