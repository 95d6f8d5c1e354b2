package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * 短信验证码
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Code implements Serializable {

    private String code;

    public String getCode() {
        return code;
    }
}
