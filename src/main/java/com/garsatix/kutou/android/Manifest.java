/*
 * Holds, as a string constant, the custom permission name used for JPush message delivery.
 */
package com.garsatix.kutou.android;

/**
 * 自定义权限
 */
public final class Manifest {

    /**
     * 极光推送组件
     */
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.garsatix.kutou.android.permission.JPUSH_MESSAGE";
    }
}
