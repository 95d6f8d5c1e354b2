/*
 * Carries a user profile in both directions: Jackson reads it from UserService and VoteService
 * answers, and writes it as the JSON body of login, reg, reg2, isExist, isExist2, changePwd and
 * update. Fields without a getter, such as password, code, followers and likes, are serialized
 * only because of their @JsonProperty marks; remove one and that value stops appearing in the
 * JSON. The counters are boxed Integers, so a missing key leaves null rather than 0, and callers
 * must null-check before unboxing.
 */
package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {

    private String id;
    private String username;
    /**
     * Only a setter exists, so app code can fill this for a request body but never read it back.
     */
    @JsonProperty
    private String password;
    /** The SMS code that proves the phone (sent with reg, the password change and a phone bind). */
    @JsonProperty
    private String code;
    /**
     * The annotation renames the property for Jackson in both directions, so the value is read and
     * written as phone_num.
     */
    @JsonProperty(value = "phone_num")
    private String phoneNum;
    private String avatar;
    private String sign;
    /**
     * -1 管理员, 2 可选专题
     */
    private Integer role;
    /**
     * 1 表示当前用户已关注
     */
    private Integer followed;
    /**
     * Third-party accounts bound to this user, in the same Plat shape that UserService.bind and
     * unbind return.
     */
    private List<Plat> plats;
    /**
     * Getter-only list, filled by Jackson through the field.
     */
    private List<String> cates;
    /**
     * The follows, followers and likes lists are separate from the counters below, so changing one
     * never updates the other.
     */
    private List<String> follows;
    /**
     * No getter exists, so this annotation is what lets Jackson read and write the field.
     */
    @JsonProperty
    private List<String> followers;
    @JsonProperty
    private List<String> likes;
    /**
     * These counters map to snake_case keys, and any key the server leaves out stays null.
     */
    @JsonProperty(value = "follows_num")
    private Integer followsNum;
    @JsonProperty(value = "followers_num")
    private Integer followersNum;
    @JsonProperty(value = "likes_num")
    private Integer likesNum;
    @JsonProperty(value = "votes_num")
    private Integer votesNum;
    @JsonProperty(value = "polls_num")
    private Integer pollsNum;
    @JsonProperty(value = "comments_num")
    private Integer commentsNum;
    @JsonProperty(value = "liked_num")
    private Integer likedNum;
    @JsonProperty(value = "polled_num")
    private Integer polledNum;
    @JsonProperty(value = "commented_num")
    private Integer commentedNum;
    @JsonProperty(value = "created_at")
    private Date createdAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Boxed, so an absent role gives null; compare it with equals or null-check it before
     * unboxing.
     */
    public Integer getRole() {
        return role;
    }

    public Integer getFollowed() {
        return followed;
    }

    public void setFollowed(Integer followed) {
        this.followed = followed;
    }

    public List<Plat> getPlats() {
        return plats;
    }

    public void setPlats(List<Plat> plats) {
        this.plats = plats;
    }

    public List<String> getCates() {
        return cates;
    }

    public List<String> getFollows() {
        return follows;
    }

    public void setFollows(List<String> follows) {
        this.follows = follows;
    }

    public void setFollowers(List<String> followers) {
        this.followers = followers;
    }

    public void setLikes(List<String> likes) {
        this.likes = likes;
    }

    public Integer getFollowsNum() {
        return followsNum;
    }

    public void setFollowsNum(Integer followsNum) {
        this.followsNum = followsNum;
    }

    public Integer getFollowersNum() {
        return followersNum;
    }

    public void setFollowersNum(Integer followersNum) {
        this.followersNum = followersNum;
    }

    public Integer getLikesNum() {
        return likesNum;
    }

    public void setLikesNum(Integer likesNum) {
        this.likesNum = likesNum;
    }

    public Integer getVotesNum() {
        return votesNum;
    }

    public void setVotesNum(Integer votesNum) {
        this.votesNum = votesNum;
    }

    public Integer getPollsNum() {
        return pollsNum;
    }

    public void setPollsNum(Integer pollsNum) {
        this.pollsNum = pollsNum;
    }

    public Integer getCommentsNum() {
        return commentsNum;
    }

    public void setCommentsNum(Integer commentsNum) {
        this.commentsNum = commentsNum;
    }

    public Integer getLikedNum() {
        return likedNum;
    }

    public void setLikedNum(Integer likedNum) {
        this.likedNum = likedNum;
    }

    public Integer getPolledNum() {
        return polledNum;
    }

    public void setPolledNum(Integer polledNum) {
        this.polledNum = polledNum;
    }

    public Integer getCommentedNum() {
        return commentedNum;
    }

    public void setCommentedNum(Integer commentedNum) {
        this.commentedNum = commentedNum;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Named subclass so that Callback<User.L> builds a list of User from a JSON array, as the
     * follow and follower list calls expect.
     */
    public static class L extends ArrayList<User> {
    }
}
