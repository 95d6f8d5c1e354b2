/*
 * Holds app-wide state as a singleton: the login session, the logged-in user, the vote history and
 * the static chat client. onCreate publishes the instance, opens the ACache, starts the push and
 * chat libraries, and restores the session and user from the cache. setSession and setLoggedUser
 * write through to that same cache, so onCreate must run before they are called. connectChatServer
 * stores the chat token and connects; if the token is rejected it fetches a new one and
 * reconnects. A successful connect or an incoming custom message sends a "RecMsg" broadcast that
 * activities listen for.
 */
package com.garsatix.kutou.android;

import android.app.Application;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.LoginActivity_;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.domain.CustomTextMessage;
import com.garsatix.kutou.android.domain.UploadToken;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import io.rong.imlib.AnnotationNotFoundException;
import io.rong.imlib.RongIMClient;

import java.util.Map;

import retrofit.client.Response;

public class MainApp extends Application{

    /**
     * Set in onCreate, so it is null until the application object has been created.
     */
    private static MainApp instance;

    private String session;
    private User loggedUser;
    /**
     * Assigned from the return value of connect, so it stays null until connectChatServer has run
     * without throwing.
     */
    private static RongIMClient rongIMClient;
    private ACache cache;
    //连接融云服务器失败时尝试重试机会
    private int tryNum = 3;
    /**
     * Maps ids to vote results; pushVote never lets it grow past ten entries.
     */
    private Map<String, Integer> voteHistory = Maps.newHashMap();
    public Map<String, RongIMClient.UserInfo> mUserInfos = Maps.newHashMap();

    public String getSession() {
        return session;
    }

    /**
     * Stores the value under the key "session" so onCreate can restore it on the next start;
     * passing null removes the cached entry instead of storing it.
     */
    public void setSession(String session) {
        this.session = session;
        if (session != null)
            cache.put("session", session);
        else
            cache.remove("session");
    }

    public Map<String, Integer> getVoteHistory() {
        return voteHistory;
    }
    
    /**
     * A vote is recorded only while fewer than ten are stored. At ten, the vote is dropped and the
     * login screen is started in a new task, which starting from an Application context requires.
     */
    public void pushVote(String id, int result) {
    	if (voteHistory.size() < 10)
    		voteHistory.put(id, result);
    	else {
    		LoginActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
    	}
    }

    public User getLoggedUser() {
        return loggedUser;
    }

    /**
     * Writes through to the cache like setSession, under the key "loggedUser", which onCreate also
     * checks before reconnecting chat.
     */
    public void setLoggedUser(User loggedUser) {
        this.loggedUser = loggedUser;
        if (loggedUser != null)
            cache.put("loggedUser", loggedUser);
        else
            cache.remove("loggedUser");
    }

    public static MainApp getInstance() {
        return instance;
    }

    /**
     * Login is judged only by a non-empty session string, not by loggedUser; passing true also
     * opens the login screen.
     */
    public boolean isLogined(boolean isShow) {
        if (Strings.isNullOrEmpty(session)) {
            if (isShow)
                LoginActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
            return false;
        }
        return true;
    }

    public static RongIMClient getChatInstance() {
        return rongIMClient;
    }
    
    /**
     * A null token does nothing. The token is cached before connecting so that onCreate can
     * reconnect on the next start.
     */
    public void connectChatServer(final String token) {
		if (token != null) {
			cache.put("chat-token", token);
			try {
				rongIMClient = RongIMClient.connect(token,
						new RongIMClient.ConnectCallback() {
							@Override
							public void onError(RongIMClient.ConnectCallback.ErrorCode error) {
								// Only TOKEN_INCORRECT triggers a refresh: a new token is
								// requested and passed back into connectChatServer, which caches
								// it again. Other errors are ignored.
								if (error == RongIMClient.ConnectCallback.ErrorCode.TOKEN_INCORRECT) {
									RestAdapterFactory
											.getUserService()
											.getChatToken(
													new MyCallback<UploadToken>() {

														@Override
														public void success(
																UploadToken uploadToken,
																Response res) {
															cache.put(
																	"chat-token",
																	uploadToken
																			.getToken());
															connectChatServer(uploadToken
																	.getToken());
														}

													});
								}
							}

							@Override
							public void onSuccess(String userId) {
								// Tells listening screens to reload their messages once the
								// connection is up.
								Intent intent = new Intent();
								intent.setAction("RecMsg");
								getInstance().sendBroadcast(intent);
							}

						});
			} catch (Exception e) {
				// tryNum is shared by all calls and only decremented here, so starting from 3, a
				// connect that throws is retried at most twice over the app's lifetime.
				tryNum--;
				if (tryNum > 0)
					connectChatServer(token);
			}
		}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must come before any setter call, since both setters write to the cache.
        cache = ACache.get(this);
        //初始化极光推送
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		//初始化融云
		RongIMClient.init(this, "YOUR_RONG_APP_KEY", R.drawable.ic_launcher);
		//注册自定义消息
		try {
			RongIMClient.registerMessageType(CustomTextMessage.class);
		} catch (AnnotationNotFoundException e) {
			e.printStackTrace();
		}
		//已经登录用户重新登录融云服务器
		if (!Strings.isNullOrEmpty(cache.getAsString("loggedUser")) && !Strings.isNullOrEmpty(cache.getAsString("chat-token"))) {
			// Reconnects only when both a cached user and a cached chat token exist. This runs
			// before the session and loggedUser fields are restored below.
			connectChatServer(cache.getAsString("chat-token"));
		}
		session = cache.getAsString("session");
		loggedUser = (User) cache.getAsObject("loggedUser");
		//监听消息
		if (loggedUser != null && rongIMClient != null) {
			// Attached only when the connect above produced a client and a user was restored. Only
			// CustomTextMessage content triggers the "RecMsg" broadcast.
			rongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
				@Override
				public void onReceived(RongIMClient.Message message, int left) {
					if (message.getContent() instanceof CustomTextMessage) {
						Intent intent = new Intent();
						intent.setAction("RecMsg");
						sendBroadcast(intent);
					}
				}
			});
		}
		//监听未捕获的异常
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(
				this, IndexActivity.class));
    }

}
