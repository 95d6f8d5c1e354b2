// Stand-in for the Umeng social SDK: one UMSocialService per descriptor, and the accounts that
// sign-in accepts. registerAccount is for tests and runs only: without it (or after one with a null
// uid, which forgets the platform's account), sign-in cancels.
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UMServiceFactory {
    private static final Map<String, UMSocialService> services = new ConcurrentHashMap<>();
    static final Map<SHARE_MEDIA, String[]> accounts = new ConcurrentHashMap<>();

    public static UMSocialService getUMSocialService(String descriptor) {
        return services.computeIfAbsent(descriptor, d -> new UMSocialService());
    }

    public static void registerAccount(SHARE_MEDIA platform, String uid, String accessToken, String screenName, String avatarUrl) {
        if (uid == null) accounts.remove(platform);
        else accounts.put(platform, new String[]{uid, accessToken, screenName, avatarUrl});
    }
}
