// Stand-in for the Umeng social SDK: an SSO handler, found by its activity request code.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
    private final int requestCode;

    protected UMSsoHandler(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Empty: the real handler completes the SSO sign-in here.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
