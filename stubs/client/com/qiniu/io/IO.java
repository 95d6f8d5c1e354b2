// Stand-in for the Qiniu cloud storage SDK uploader: POSTs the raw bytes to the URL in the system
// property "qiniu.upload.url" (the backend stand-in's upload endpoint) with query parameters token
// and key (key left out for UNDEFINED_KEY), on a background thread; the JSON answer (with "hash")
// goes to onSuccess, any error to onFailure, both on the main thread.
package com.qiniu.io;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.auth.JSONObjectRet;
import com.qiniu.utils.InputStreamAt;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class IO {
    public static final String UNDEFINED_KEY = null;

    /**
     * extra is ignored here, whereas the Qiniu SDK sends its settings along with the upload.
     */
    public static void putFile(final Context context, String token, String key, final Uri uri, PutExtra extra, JSONObjectRet ret) {
        upload(token, key, () -> {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                throw new IOException("cannot open " + uri);
            return InputStreamAt.fromInputStream(context, in).readAll();
        }, ret);
    }

    public static void put(String token, String key, final InputStreamAt data, PutExtra extra, JSONObjectRet ret) {
        upload(token, key, data::readAll, ret);
    }

    private interface Bytes {
        byte[] read() throws IOException;
    }

    private static void upload(final String token, final String key, final Bytes bytes, final JSONObjectRet ret) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                JSONObject result = post(token, key, bytes.read());
                main.post(() -> ret.onSuccess(result));
            } catch (Exception e) {
                main.post(() -> ret.onFailure(e));
            }
        }, "qiniu-upload").start();
    }

    private static JSONObject post(String token, String key, byte[] body) throws Exception {
        // Raw bytes with token and key in the query string; Qiniu's form upload is a multipart
        // POST carrying token, key and file as form fields.
        String url = System.getProperty("qiniu.upload.url", "http://upload.qiniu.com")
                + "?token=" + URLEncoder.encode(token, "UTF-8")
                + (key == null ? "" : "&key=" + URLEncoder.encode(key, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = is.read(buf)) > 0; )
                        answer.write(buf, 0, n);
                }
            }
            String text = answer.toString("UTF-8");
            if (code / 100 != 2)
                throw new IOException("upload failed: HTTP " + code + " " + text);
            return new JSONObject(text);
        } finally {
            conn.disconnect();
        }
    }
}
