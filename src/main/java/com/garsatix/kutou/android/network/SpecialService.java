/*
 * Lists topics filtered by location and, for a NextBig topic, reads its entries and posts a choice
 * by index. Both NextBig calls answer with a full NextBig, so either answer can replace the one on
 * screen.
 */
package com.garsatix.kutou.android.network;

import com.garsatix.kutou.android.domain.NextBig;
import com.garsatix.kutou.android.domain.Special;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface SpecialService {

    @GET("/specials")
    void listSpecials(@Query("location") String location, @Query("size") int size, @Query("page") int page, Callback<Special.L> cb);

    @GET("/specials/{special}/nextbig")
    void listNextBigs(@Path("special") String special, Callback<NextBig> cb);

    @FormUrlEncoded
    @POST("/specials/{special}/nextbig/polls")
    void polls(@Path("special") String special, @Field("index") int index, Callback<NextBig> cb);
}
