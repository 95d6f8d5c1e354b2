/*
 * Turns a string into a fixed hex digest.
 */
package com.garsatix.kutou.android.common;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

public class Encrypt {

    /**
     * 密码摘要 (MD5 小写十六进制)
     */
    public static String encode(String s) {
        // The text is hashed as UTF-8 bytes, giving 32 hex characters.
        return Hashing.md5().hashString(s, StandardCharsets.UTF_8).toString();
    }
}
