/*
 * Holds server addresses and image URL suffixes as constants.
 */
package com.garsatix.kutou.android.common;

public class Config {

    /**
     * Read from system properties once, at class load, with the second argument as the fallback.
     */
    public static final String API_URL = System.getProperty("kutou.api", "http://api.example");
    public static final String SOCKET_URL = System.getProperty("kutou.socket", "http://api.example:8135");

    /**
     * Appended to image URLs; the number in each constant's name matches the numbers in its
     * string.
     */
    public static final String AVATAR_SUFFIX_40 = "?imageView2/1/w/40/h/40";
    public static final String AVATAR_SUFFIX_90 = "?imageView2/1/w/90/h/90";
    public static final String IMAGE_SUFFIX_80 = "?imageView2/0/w/800/q/80/format/jpg";
    public static final String IMAGE_SUFFIX_90 = "?imageView2/1/w/200/h/200/q/90/format/jpg";
}
