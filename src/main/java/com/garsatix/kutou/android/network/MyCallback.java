/*
 * Base Retrofit callback: success is empty, so subclasses override only what they need. failure
 * logs the URL and message, then toasts only for the NETWORK kind.
 */
package com.garsatix.kutou.android.network;

import android.util.Log;
import android.widget.Toast;

import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.common.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyCallback<T> implements Callback<T> {

    @Override
    public void success(T t, Response response) {
    }

    @Override
    public void failure(RetrofitError error) {
        Log.w("MyCallback", error.getUrl() + ": " + error.getMessage());
        // HTTP and conversion errors are only logged; a subclass that overrides failure must call
        // super to keep this message.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            Utils.threadAgnosticToast(MainApp.getInstance(), "网络连接失败，请稍后重试", Toast.LENGTH_SHORT);
        }
    }
}
