/*
 * Retrofit interface for the paged category list; the call runs asynchronously and reports through
 * the Callback.
 */
package com.garsatix.kutou.android.network;

import com.garsatix.kutou.android.domain.Cate;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface CateService {

    @GET("/cates")
    void listCates(@Query("size") int size, @Query("page") int page, Callback<Cate.L> cb);
}
