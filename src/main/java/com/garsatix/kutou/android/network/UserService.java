/*
 * Retrofit interface for account, social and token calls. The JSON body calls send a User through
 * the Jackson converter, so the fields that appear depend on User's getters and @JsonProperty
 * marks. The form calls send only the named fields. Every method is asynchronous: the Callback
 * gets the parsed answer or a RetrofitError.
 */
package com.garsatix.kutou.android.network;

import com.garsatix.kutou.android.domain.Code;
import com.garsatix.kutou.android.domain.Comment;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.Plat;
import com.garsatix.kutou.android.domain.UploadToken;
import com.garsatix.kutou.android.domain.User;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface UserService {

    @POST("/users/login")
    void login(@Body User user, Callback<User> cb);

    @POST("/users")
    void reg(@Body User user, Callback<User> cb);

    @POST("/users/plat")
    void reg2(@Body User user, Callback<User> cb);

    @POST("/users/exist")
    void isExist(@Body User user, Callback<User> cb);

    /**
     * Same body as isExist, plus a uid query parameter.
     */
    @POST("/users/exist2")
    void isExist2(@Body User user, @Query("uid") String uid, Callback<User> cb);

    /**
     * getCode asks for a registration code and getCode2 for a password-change code; both take the
     * phone as a query value.
     */
    @GET("/codes/reg")
    void getCode(@Query("phone") String phone, Callback<Code> cb);

    @GET("/codes/pwd")
    void getCode2(@Query("phone") String phone, Callback<Code> cb);

    @POST("/users/password")
    void changePwd(@Body User user, Callback<User> cb);

    @PUT("/users/me")
    void update(@Body User user, Callback<User> cb);

    @GET("/users/me")
    void getMe(Callback<User> cb);

    @GET("/users/{id}")
    void getUserById(@Path("id") String id, Callback<User> cb);

    @GET("/users/{id}/follows")
    void getFollowsById(@Path("id") String id, @Query("size") int size, @Query("page") int page, Callback<User.L> cb);

    @GET("/users/{id}/followers")
    void getFollowersById(@Path("id") String id, @Query("size") int size, @Query("page") int page, Callback<User.L> cb);

    @FormUrlEncoded
    @POST("/follows")
    void follows(@Field("userId") String userId, Callback<Count> cb);

    /**
     * Both follows and unfollows answer with a Count, but follows posts the id as a form field
     * while unfollows puts it in the path.
     */
    @DELETE("/follows/{userId}")
    void unfollows(@Path("userId") String userId, Callback<Count> cb);

    /**
     * state is sent as a plain int form field alongside the vote id.
     */
    @FormUrlEncoded
    @POST("/polls")
    void vote(@Field("voteId") String voteId, @Field("state") int state, Callback<Count> cb);

    @FormUrlEncoded
    @POST("/likes")
    void like(@Field("voteId") String voteId, Callback<Count> cb);

    @DELETE("/likes/{voteId}")
    void unlike(@Path("voteId") String voteId, Callback<Count> cb);

    @POST("/comments")
    void comment(@Body Comment comment, Callback<Comment.L> cb);

    /**
     * Sends both option totals as form fields num1 and num2; the {id} path value comes from
     * voteId.
     */
    @FormUrlEncoded
    @PUT("/votes/{id}/polls")
    void updatePolls(@Path("id") String voteId, @Field("num1") int num1, @Field("num2") int num2, Callback<Count> cb);

    /**
     * bind and unbind both return the resulting Plat list; unbind names the platform in the path
     * and passes id as a query value.
     */
    @FormUrlEncoded
    @POST("/plats")
    void bind(@Field("type") int type, @Field("uid") String uid, Callback<List<Plat>> cb);

    @DELETE("/plats/{type}")
    void unbind(@Path("type") int type, @Query("id") String id, Callback<List<Plat>> cb);

    @GET("/tokens/upload")
    void getToken(Callback<UploadToken> cb);

    @GET("/tokens/chat")
    void getChatToken(Callback<UploadToken> cb);
}
