/*
 * Describes a topic that SpecialService.listSpecials returns as a Special.L. The id, type, image
 * and location fields are getter-only, so Jackson sets those private fields directly, while only
 * name and des can be changed by app code.
 */
package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 专题, type 1 为 NextBig 投票
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Special implements Serializable {

    private String id;
    private int type;
    private String name;
    private String des;
    private String image;
    private String location;

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getImage() {
        return image;
    }

    public String getLocation() {
        return location;
    }

    /**
     * A named ArrayList subclass fixes the element type, so Callback<Special.L> makes the
     * converter read a JSON array of Special.
     */
    public static class L extends ArrayList<Special> {
    }
}
