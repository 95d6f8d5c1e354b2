/*
 * A comment or reply on a vote, read from JSON with unknown fields ignored and snake_case names
 * mapped to fields.
 */
package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment implements Serializable {

    private String id;
    /**
     * Each JsonProperty maps an underscored JSON key to its camel-case field.
     */
    @JsonProperty(value = "vote_id")
    private String voteId;
    private String content;
    /**
     * Read as a nested user object.
     */
    private User publisher;
    /**
     * 被回复者的 id 与昵称
     */
    @JsonProperty(value = "parent_id")
    private String parentId;
    @JsonProperty(value = "parent_name")
    private String parentName;
    /**
     * An Integer rather than an int, so a missing like count stays null.
     */
    @JsonProperty(value = "like_num")
    private Integer likeNum;
    @JsonProperty(value = "created_at")
    private Date createdAt;

    public String getId() {
        return id;
    }

    /**
     * Only the vote id, content and parent fields have setters; the other fields are set only when
     * JSON is read.
     */
    public void setVoteId(String voteId) {
        this.voteId = voteId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public User getPublisher() {
        return publisher;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public Integer getLikeNum() {
        return likeNum;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * A concrete list type for reading a JSON array of comments.
     */
    public static class L extends ArrayList<Comment> {
    }
}
