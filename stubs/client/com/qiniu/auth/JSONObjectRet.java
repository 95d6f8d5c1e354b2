// Stand-in for the Qiniu cloud storage SDK: the answer to an upload (the server's JSON, or the error).
package com.qiniu.auth;

import org.json.JSONObject;

public abstract class JSONObjectRet {
    public abstract void onSuccess(JSONObject obj);

    public abstract void onFailure(Exception ex);
}
