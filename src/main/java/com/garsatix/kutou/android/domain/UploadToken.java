/*
 * Wraps the single token string that UserService.getToken and getChatToken return; Jackson fills
 * it through the getter-only field.
 */
package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * 上传凭证, 也用于聊天 token
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadToken implements Serializable {

    private String token;

    public String getToken() {
        return token;
    }
}
