// Stand-in for the Umeng update SDK: every check answers "no update" (status 1) to the listener.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    private static volatile UmengUpdateListener listener;

    public static void setUpdateListener(UmengUpdateListener listener) {
        UmengUpdateAgent.listener = listener;
    }

    public static void forceUpdate(Context context) {
        UmengUpdateListener l = listener;
        if (l != null)
            l.onUpdateReturned(1, new UpdateResponse());
    }
}
