// Stand-in for the Umeng social SDK: what a share reports to SnsPostListener (the content shared).
package com.umeng.socialize.bean;

import com.umeng.socialize.media.BaseShareContent;

public class SocializeEntity {
    private final BaseShareContent content;

    public SocializeEntity(BaseShareContent content) {
        this.content = content;
    }

    public BaseShareContent getShareContent() {
        return content;
    }
}
