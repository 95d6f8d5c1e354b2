// Stand-in for the JPush push SDK: the answer to JPushInterface.setAlias / setTags.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
