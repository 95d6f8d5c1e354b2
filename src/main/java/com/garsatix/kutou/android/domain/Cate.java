/*
 * Category data read from JSON with unknown fields skipped; it has no setters, so it is read-only
 * after parsing.
 */
package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 分类, valid 为 1 时可选
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Cate implements Serializable {

    private String id;
    private String name;
    private String des;
    private String image;
    private int valid;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDes() {
        return des;
    }

    public String getImage() {
        return image;
    }

    public int getValid() {
        return valid;
    }

    /**
     * A concrete list type, so a JSON array of categories can be read despite generic erasure.
     */
    public static class L extends ArrayList<Cate> {
    }
}
