/*
 * One image-search hit; Jackson fills the private img field through the getter-only property,
 * since no setter exists.
 */
package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryImage implements Serializable {

    private String img;

    public String getImg() {
        return img;
    }
}
