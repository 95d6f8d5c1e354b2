/*
 * Sends a form-encoded commentId to /comments/likes and hands the returned Count to the callback
 * asynchronously.
 */
package com.garsatix.kutou.android.network;

import com.garsatix.kutou.android.domain.Count;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface CommentService {

    @FormUrlEncoded
    @POST("/comments/likes")
    void likes(@Field("commentId") String commentId, Callback<Count> cb);
}
