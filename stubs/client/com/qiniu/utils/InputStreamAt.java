// Stand-in for the Qiniu cloud storage SDK: the bytes to upload.
package com.qiniu.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamAt {
    private final InputStream in;

    private InputStreamAt(InputStream in) {
        this.in = in;
    }

    public static InputStreamAt fromInputStream(Context context, InputStream in) {
        return new InputStreamAt(in);
    }

    public byte[] readAll() throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
