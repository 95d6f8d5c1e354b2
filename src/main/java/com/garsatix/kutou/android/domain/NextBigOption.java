/*
 * Serializable data holder for one option of a vote: its name and image, how many users support it
 * and who they are, and two flags for whether the current user may support it and has already done
 * so. Jackson maps the JSON keys poll_nums and poll_users onto the camel-case fields, while the
 * other fields bind by their own names.
 */
package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class NextBigOption implements Serializable {

    /**
     * 选项名
     */
    private String name;

    /**
     * 选项图片
     */
    private String image;

    /**
     * 支持数
     */
    @JsonProperty(value = "poll_nums")
    private int pollNums;

    /**
     * 支持者
     */
    @JsonProperty(value = "poll_users")
    private String[] pollUsers;

    /**
     * 可否支持该选项
     */
    private boolean enable;

    /**
     * 是否支持过该选项
     */
    private boolean polled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getPollNums() {
        return pollNums;
    }

    public void setPollNums(int pollNums) {
        this.pollNums = pollNums;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public String[] getPollUsers() {
        return pollUsers;
    }

    public void setPollUsers(String[] pollUsers) {
        this.pollUsers = pollUsers;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isPolled() {
        return polled;
    }

    public void setPolled(boolean polled) {
        this.polled = polled;
    }
}
