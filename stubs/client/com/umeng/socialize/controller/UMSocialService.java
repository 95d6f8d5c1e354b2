// Stand-in for the Umeng social SDK service: OAuth completes only for an account registered with
// UMServiceFactory.registerAccount (else cancels); openShare reports the share of the first platform
// with content that is still on the panel to every registered listener with 200. Callbacks run on the caller's thread.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UMSocialService {
    private final SocializeConfig config = new SocializeConfig();
    private final Map<SHARE_MEDIA, BaseShareContent> contents = new LinkedHashMap<>();
    private final List<SocializeListeners.SnsPostListener> listeners = new CopyOnWriteArrayList<>();

    UMSocialService() {
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public synchronized void setShareMedia(BaseShareContent content) {
        contents.put(content.getPlatform(), content);
    }

    public void registerListener(SocializeListeners.SnsPostListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(SocializeListeners.SnsPostListener listener) {
        listeners.remove(listener);
    }

    /**
     * forceLogin is ignored here, while in the Umeng SDK it makes the user authorize the platform
     * before the share goes out.
     */
    public void openShare(Activity activity, boolean forceLogin) {
        BaseShareContent shared = null;
        synchronized (this) {
            for (BaseShareContent c : contents.values())
                if (!config.isRemoved(c.getPlatform())) {
                    shared = c;
                    break;
                }
        }
        if (shared == null)
            return;
        for (SocializeListeners.SnsPostListener l : listeners) {
            l.onStart();
            l.onComplete(shared.getPlatform(), 200, new SocializeEntity());
        }
    }

    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        String[] account = UMServiceFactory.accounts.get(platform);
        // onError is never called in this stub; a missing account always ends in onCancel, whereas
        // the SDK reports a failed authorization through onError.
        if (account == null) {
            listener.onCancel(platform);
            return;
        }
        Bundle value = new Bundle();
        value.putString("uid", account[0]);
        value.putString("access_token", account[1]);
        listener.onComplete(value, platform);
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        listener.onStart();
        String[] account = UMServiceFactory.accounts.get(platform);
        if (account == null) {
            listener.onComplete(400, null);
            return;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("uid", account[0]);
        info.put("access_token", account[1]);
        info.put("screen_name", account[2]);
        info.put("profile_image_url", account[3]);
        listener.onComplete(200, info);
    }
}
