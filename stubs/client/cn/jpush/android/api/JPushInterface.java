// Stand-in for the JPush push SDK: no push service; setAlias/setTags keep the values and answer
// success (code 0) through the callback.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    private static volatile String alias;
    private static volatile Set<String> tags = Collections.emptySet();

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        JPushInterface.alias = alias;
        // Answers code 0 at once, on the caller's thread; the JPush SDK asks its server first and
        // answers later.
        callback.gotResult(0, alias, tags);
    }

    public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
        JPushInterface.tags = Collections.unmodifiableSet(new HashSet<>(tags));
        callback.gotResult(0, alias, JPushInterface.tags);
    }
}
