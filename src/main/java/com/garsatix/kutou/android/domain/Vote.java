/*
 * Models one two-option poll: Jackson reads it from VoteService answers, and VoteService.post
 * sends it as its body. The option counts are primitive ints, so a missing key reads as 0. The
 * voted, liked, likeNum and commentNum fields are boxed and stay null when absent. The publisher
 * is a full nested User, and comments is a list of Comment objects carried inline.
 */
package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Vote implements Serializable {

    /**
     * Getter-only; Jackson sets it through the field from the server's answer.
     */
    private String id;
    private String title;
    private String option1;
    private String option2;
    /**
     * option1Num pairs with option1 and option2Num with option2, under the snake_case keys shown.
     */
    @JsonProperty(value = "option1_num")
    private int option1Num;
    @JsonProperty(value = "option2_num")
    private int option2Num;
    /**
     * 图片地址 (gif / mp4 / flv 也可)
     */
    private String image;
    /**
     * Getter-only, so the app reads it but cannot set it before a post.
     */
    private String link;
    /**
     * Nested User object; User's own annotations decide which of its fields appear in the JSON.
     */
    private User publisher;
    /**
     * 专题 id
     */
    @JsonProperty
    private String special;
    /**
     * 0 未投, 1 左, 2 右
     */
    private Integer voted;
    /**
     * 1 已喜欢
     */
    private Integer liked;
    /**
     * Boxed totals under like_num and comment_num; each is null when its key is missing.
     */
    @JsonProperty(value = "like_num")
    private Integer likeNum;
    @JsonProperty(value = "comment_num")
    private Integer commentNum;
    /**
     * 最近的评论
     */
    private List<Comment> comments;
    /**
     * Read from created_at; getter-only.
     */
    @JsonProperty(value = "created_at")
    private Date createdAt;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOption1() {
        return option1;
    }

    public void setOption1(String option1) {
        this.option1 = option1;
    }

    public String getOption2() {
        return option2;
    }

    public void setOption2(String option2) {
        this.option2 = option2;
    }

    public int getOption1Num() {
        return option1Num;
    }

    public void setOption1Num(int option1Num) {
        this.option1Num = option1Num;
    }

    public int getOption2Num() {
        return option2Num;
    }

    public void setOption2Num(int option2Num) {
        this.option2Num = option2Num;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLink() {
        return link;
    }

    public User getPublisher() {
        return publisher;
    }

    public void setPublisher(User publisher) {
        this.publisher = publisher;
    }

    public void setSpecial(String special) {
        this.special = special;
    }

    public Integer getVoted() {
        return voted;
    }

    public void setVoted(Integer voted) {
        this.voted = voted;
    }

    public Integer getLiked() {
        return liked;
    }

    public void setLiked(Integer liked) {
        this.liked = liked;
    }

    public Integer getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(Integer likeNum) {
        this.likeNum = likeNum;
    }

    public Integer getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(Integer commentNum) {
        this.commentNum = commentNum;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Named list type so that Callback<Vote.L> reads a JSON array of Vote in every VoteService
     * list call.
     */
    public static class L extends ArrayList<Vote> {
    }
}
