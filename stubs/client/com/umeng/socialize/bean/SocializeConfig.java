// Stand-in for the Umeng social SDK: a service's config (SSO handlers, platforms removed from the share panel).
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocializeConfig {
    private final List<UMSsoHandler> ssoHandlers = new CopyOnWriteArrayList<>();
    private final Set<SHARE_MEDIA> removed = EnumSet.noneOf(SHARE_MEDIA.class);

    public void setSsoHandler(UMSsoHandler handler) {
        ssoHandlers.add(handler);
    }

    /** The handler for this request code, or null. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        for (UMSsoHandler h : ssoHandlers)
            if (h.getRequestCode() == requestCode)
                return h;
        return null;
    }

    public synchronized void removePlatform(SHARE_MEDIA... platforms) {
        for (SHARE_MEDIA p : platforms)
            removed.add(p);
    }

    public synchronized boolean isRemoved(SHARE_MEDIA platform) {
        return removed.contains(platform);
    }
}
