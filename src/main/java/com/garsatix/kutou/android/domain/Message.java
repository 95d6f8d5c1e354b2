/*
 * A notification read from JSON: who sent it, the vote it concerns, and when it last changed.
 */
package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * 通知, type 0 关注, 1 投票, 2 评论或回复
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Serializable {

    /**
     * A plain int, so a missing type reads as 0, the follow case.
     */
    private int type;
    private String content;
    @JsonProperty(value = "from_user")
    private User fromUser;
    @JsonProperty(value = "from_vote")
    private Vote fromVote;
    @JsonProperty(value = "updated_at")
    private Date updatedAt;

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public User getFromUser() {
        return fromUser;
    }

    public Vote getFromVote() {
        return fromVote;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * A concrete list type for reading a JSON array of notifications.
     */
    public static class L extends ArrayList<Message> {
    }
}
