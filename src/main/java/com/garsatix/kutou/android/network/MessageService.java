/*
 * Retrofit interface that fetches one page of messages, size items per page, as a Message.L list.
 */
package com.garsatix.kutou.android.network;

import com.garsatix.kutou.android.domain.Message;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface MessageService {

    @GET("/messages")
    void listMessages(@Query("size") int size, @Query("page") int page, Callback<Message.L> cb);
}
