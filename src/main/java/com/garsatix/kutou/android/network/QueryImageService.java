/*
 * Image search by query text, paged by item offset rather than page number, answering with a
 * QueryImageList.
 */
package com.garsatix.kutou.android.network;

import com.garsatix.kutou.android.domain.QueryImageList;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface QueryImageService {

    @GET("/images")
    void query(@Query("q") String q, @Query("size") int size, @Query("offset") int offset, Callback<QueryImageList> cb);
}
