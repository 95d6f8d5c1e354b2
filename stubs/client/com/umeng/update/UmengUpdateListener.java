// Stand-in for the Umeng update SDK: the update check's answer (status 1: no update).
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int status, UpdateResponse response);
}
