package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * 短信验证码: the answer to a code request; the code itself goes to the phone by SMS only.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Code implements Serializable {
}
