/*
 * Retrofit interface for reading and changing votes. The hot list pages by page number, while the
 * original, follows, user and special lists page by a lastId cursor instead.
 */
package com.garsatix.kutou.android.network;

import com.garsatix.kutou.android.domain.Comment;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.domain.VoteUser;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface VoteService {

    @GET("/votes/hot")
    void listHotVotes(@Query("size") int size, @Query("page") int page, Callback<Vote.L> cb);

    @GET("/votes")
    void listOriginalVotes(@Query("size") int size, @Query("lastId") String lastId, Callback<Vote.L> cb);

    @GET("/votes/follows")
    void listFollowsVotes(@Query("size") int size, @Query("lastId") String lastId, Callback<Vote.L> cb);

    /**
     * The parameter order differs from listVotesBySpecial: size and lastId come before userId
     * here, but after specialId there.
     */
    @GET("/users/{userId}/votes")
    void listVotesByUser(@Query("size") int size, @Query("lastId") String lastId, @Path("userId") String userId, Callback<Vote.L> cb);

    @GET("/specials/{specialId}/votes")
    void listVotesBySpecial(@Path("specialId") String specialId, @Query("size") int size, @Query("lastId") String lastId, Callback<Vote.L> cb);

    @GET("/votes/{id}")
    void getVoteById(@Path("id") String id, Callback<Vote> cb);

    /**
     * Voters are paged by page number and returned as one VoteUser object.
     */
    @GET("/votes/{id}/voters")
    void getOpt(@Path("id") String id, @Query("size") int size, @Query("page") int page, Callback<VoteUser> cb);

    @GET("/votes/{id}/comments")
    void getComments(@Path("id") String id, @Query("size") int size, @Query("page") int page, Callback<Comment.L> cb);

    /**
     * Posts the Vote as a JSON body and answers with the stored Vote.
     */
    @POST("/votes")
    void post(@Body Vote vote, Callback<Vote> cb);

    @DELETE("/votes/{id}")
    void delete(@Path("id") String id, Callback<Count> cb);
}
