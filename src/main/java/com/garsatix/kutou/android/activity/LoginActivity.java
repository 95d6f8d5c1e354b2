/*
 * Signs a user in, either with a username or phone number and password or through a third-party
 * OAuth flow. Password login runs in the background, sends the encoded password and hands a
 * successful reply to loginSuccess. The weibo and qq handlers authorize, fetch the platform
 * profile and pass it to auth, which looks the account up twice before falling back to registering
 * it in postReg2. Both success paths record the logged-in user, take the session and chat token
 * from response headers, set the push alias, resend stored votes and send broadcasts so that other
 * components can react.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.common.Encrypt;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.Plat;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.IOS7LikeProgressDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.login)
public class LoginActivity extends Activity {
	@StringRes String username_not_valid;
	@StringRes String password_not_valid;
	@StringRes String user_not_exist;
	@StringRes String network_error;
	@StringRes String login_success;
	@ViewById EditText etUsername;
	@ViewById EditText etPassword;
	@ViewById TextView txtFindPwd;
	@ViewById LinearLayout txtReg;
	IOS7LikeProgressDialog dialog;
	/**
	 * Its config holds the SSO handler that onActivityResult looks up by request code.
	 */
	UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
	private ACache cache;

	@AfterViews
	void init() {
		// Registering the SSO handler lets onActivityResult route the authorization screen's
		// result back into the OAuth flow.
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		cache = ACache.get(this);
		// A single dialog is shared by every login path, and each success or failure branch
		// dismisses it.
		dialog = new IOS7LikeProgressDialog(this);
	}

	@Click(R.id.txtFindPwd)
	void findPwd() {
		FindPwdFirstActivity_.intent(this).start();
	}

	@Click(R.id.txtReg)
	void reg() {
		RegFirstActivity_.intent(this).start();
	}

	@Click(R.id.btnBack)
	void back() {
		this.finish();
	}

	@UiThread
	void showDialog() {
		dialog.show();
	}

	@UiThread
	void hideDialog() {
		dialog.dismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null handler means the result did not come from an SSO flow, so it is ignored.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Click
	void weibo() {
		dialog.show();
		mController.doOauthVerify(this,SHARE_MEDIA.SINA,new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
			}

			@Override
			public void onComplete(final Bundle value, SHARE_MEDIA platform) {
				// Prefers "access_key" and falls back to "access_token" when that is null or
				// empty.
				String token = value.getString("access_key");
				if (Strings.isNullOrEmpty(token))
					token = value.getString("access_token");
				final String oauthToken = token;
				final String uid = value.getString("uid");

				mController.getPlatformInfo(LoginActivity.this,SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {
						Toast.makeText(LoginActivity.this, "正在登陆", Toast.LENGTH_SHORT).show();

					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
						// Type 1 tags this platform in Plat; qq() passes 2 instead.
						auth(1, status, info, oauthToken, uid);
					}

				});

			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				dialog.dismiss();
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				dialog.dismiss();
			}
		});
	}

	@Click
	void qq() {
		dialog.show();
		mController.doOauthVerify(this, SHARE_MEDIA.QQ,new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
				Toast.makeText(LoginActivity.this, "授权开始", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				dialog.dismiss();
				Toast.makeText(LoginActivity.this, "授权错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(final Bundle value, SHARE_MEDIA platform) {
				final String token = value.getString("access_token");
				final String uid = value.getString("uid");
				mController.getPlatformInfo(LoginActivity.this,SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {
						Toast.makeText(LoginActivity.this, "正在登陆", Toast.LENGTH_SHORT).show();

					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
						auth(2, status, info, token, uid);
					}

				});
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				dialog.dismiss();
				Toast.makeText(LoginActivity.this, "授权取消", Toast.LENGTH_SHORT).show();
			}
		});

	}

	// Looks the account up by platform uid, then by token; registers a new user if neither exists
	void auth(final int type, int status, Map<String, Object> info, final String token, final String uid) {
		// A status other than 200, or a missing profile map, ends the flow with a failure toast.
		if (status == 200 && info != null) {
			// Both profile keys must be present, since their values are read with toString().
			final String username = info.get("screen_name").toString();
			final String avatar = info.get("profile_image_url").toString();
			User user = new User();
			Plat plat = new Plat();
			plat.setType(type);
			plat.setId(uid);
			List<Plat> plats = Lists.newArrayList();
			plats.add(plat);
			user.setPlats(plats);
			// First lookup: an account bound to this platform type and uid.
			RestAdapterFactory.getUserService().isExist(user, new MyCallback<User>() {

				@Override
				public void success(User user, Response res) {
					super.success(user, res);
					dialog.dismiss();
					loginSuccess(user, res);
				}

				@Override
				public void failure(RetrofitError err) {
					super.failure(err);
					// The second lookup puts the token in the Plat id and sends the uid
					// separately; it is skipped when there is no token.
					if (!Strings.isNullOrEmpty(token)) {
						User user = new User();
						Plat plat = new Plat();
						plat.setType(type);
						plat.setId(token);
						List<Plat> plats = Lists.newArrayList();
						plats.add(plat);
						user.setPlats(plats);
						RestAdapterFactory.getUserService().isExist2(user, uid, new MyCallback<User>() {

							@Override
							public void success(User user, Response res) {
								super.success(user, res);
								dialog.dismiss();
								loginSuccess(user, res);
							}

							@Override
							public void failure(RetrofitError err) {
								super.failure(err);
								dialog.dismiss();
								User user = new User();
								Plat plat = new Plat();
								plat.setId(uid);
								plat.setType(type);
								// Bind is set to 1 only on the registration record, never on the
								// lookup records.
								plat.setBind(1);
								List<Plat> platList = Lists.newArrayList();
								platList.add(plat);
								user.setPlats(platList);
								user.setUsername(username);
								if (!Strings.isNullOrEmpty(avatar)) {
									user.setAvatar(avatar);
								}
								// Neither lookup matched, so a new account is registered with the
								// profile name and the avatar, if one was given.
								postReg2(user);
							}
						});
					} else {
						dialog.dismiss();
						User user = new User();
						Plat plat = new Plat();
						plat.setId(uid);
						plat.setType(type);
						plat.setBind(1);
						List<Plat> platList = Lists.newArrayList();
						platList.add(plat);
						user.setPlats(platList);
						user.setUsername(username);
						if (!Strings.isNullOrEmpty(avatar)) {
							user.setAvatar(avatar);
						}
						postReg2(user);
					}
				}
			});
		}else{
			dialog.dismiss();
			Toast.makeText(LoginActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs off the main thread, which is why the UI is reached only through hideDialog() and
	 * threadAgnosticToast.
	 */
	@Background
	void postReg2(User user) {
		RestAdapterFactory.getUserService().reg2(user, new MyCallback<User>() {
			@Override
			public void success(User user, Response res) {
				// All session setup happens only when the body is non-null.
				if (user != null) {
					JPushInterface.setAlias(LoginActivity.this, user.getId(), new TagAliasCallback() {
						@Override
						public void gotResult(int code, String alias, Set<String> tags) {
						}
					});
					hideDialog();
					MainApp.getInstance().setLoggedUser(user);

					// X-SESSION becomes the app session and CHAT-TOKEN connects chat; each is
					// applied only when present.
					String header = Utils.getHeader(res.getHeaders(), "X-SESSION");
					String chatToken = Utils.getHeader(res.getHeaders(), "CHAT-TOKEN");
					if (!Strings.isNullOrEmpty(chatToken)) {
						MainApp.getInstance().connectChatServer(chatToken);
					}
					if (!Strings.isNullOrEmpty(header)) {
						MainApp.getInstance().setSession(header);
					}

					Utils.threadAgnosticToast(LoginActivity.this, "注册成功", Toast.LENGTH_SHORT);
					// Finishing comes before the broadcasts; ExitReg also reaches exit() below,
					// and RecMsg follows.
					finish();
					Intent intent = new Intent();
					intent.setAction("ExitReg");
					sendBroadcast(intent);

					Intent intent2 = new Intent();
					intent2.setAction("RecMsg");
					sendBroadcast(intent2);

					// Replays each locally stored vote under the new account, ignoring the
					// results.
					Map<String, Integer> voteHistory = MainApp.getInstance().getVoteHistory();
					for (final String voteKey : voteHistory.keySet()) {
						RestAdapterFactory.getUserService().vote(voteKey, voteHistory.get(voteKey), new MyCallback<Count>() {

							@Override
							public void success(Count count, Response res) {
								super.success(count, res);
							}

						});
					}
				}
			}

			@Override
			public void failure(RetrofitError err) {
				hideDialog();
				if (err.getResponse() != null) {
					switch (err.getResponse().getStatus()) {
					// A 400 or 409 is treated as a taken name. The registration screen opens
					// prefilled with the platform id, type, name and avatar.
					case HttpURLConnection.HTTP_BAD_REQUEST:
					case HttpURLConnection.HTTP_CONFLICT:
						Utils.threadAgnosticToast(LoginActivity.this, "昵称已存在，请更换昵称后重试", Toast.LENGTH_SHORT);
						// 换个昵称，在注册页用同一平台账号注册
						Plat plat = user.getPlats().get(0);
						RegThirdActivity_.intent(LoginActivity.this).uid(plat.getId()).type(plat.getType())
								.username(user.getUsername()).imagepath(user.getAvatar()).start();
						break;
					// Any other status, or an error without a response, shows nothing.
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						Utils.threadAgnosticToast(LoginActivity.this, "注册失败", Toast.LENGTH_SHORT);
						break;
					}
				}
			}

		});
	}

	@Background
	@Click(R.id.btnLogin)
	void login() {
		String username = etUsername.getText().toString();
		String password = etPassword.getText().toString();
		if (Strings.isNullOrEmpty(username)) {
			Utils.threadAgnosticToast(MainApp.getInstance(), username_not_valid, Toast.LENGTH_SHORT);
		} else if (Strings.isNullOrEmpty(password)) {
			Utils.threadAgnosticToast(MainApp.getInstance(), password_not_valid, Toast.LENGTH_SHORT);
		} else {
			User user = new User();
			user.setUsername(username);
			// The single input field is sent as both username and phone number.
			user.setPhoneNum(username);
			// Only the result of Encrypt.encode is placed on the request, never the raw text.
			user.setPassword(Encrypt.encode(password));
			showDialog();
			RestAdapterFactory.getUserService().login(user, new MyCallback<User>() {
				@Override
				public void success(User user, Response res) {
					loginSuccess(user, res);
				}

				@Override
				public void failure(RetrofitError err) {
					hideDialog();
					if (err.getResponse() != null) {
						switch (err.getResponse().getStatus()) {
						// A 404 shows the missing-user message and a 500 the network message;
						// other statuses are silent.
						case HttpURLConnection.HTTP_NOT_FOUND:
							Utils.threadAgnosticToast(MainApp.getInstance(), user_not_exist, Toast.LENGTH_SHORT);
							break;
						case HttpURLConnection.HTTP_INTERNAL_ERROR:
							Utils.threadAgnosticToast(MainApp.getInstance(), network_error, Toast.LENGTH_SHORT);
							break;
						}
					}
				}

			});
		}
	}

	/**
	 * Shared by password login and both platform lookups; it needs the server response so it can
	 * read the session headers.
	 */
	void loginSuccess(final User user, Response res) {
		hideDialog();
		// Uses the user id as the push alias.
		JPushInterface.setAlias(MainApp.getInstance(), user.getId(), new TagAliasCallback() {
			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
				// retry once when the alias call times out
				if (code == 6002) {
					JPushInterface.setAlias(MainApp.getInstance(), user.getId(), new TagAliasCallback() {
						@Override
						public void gotResult(int code, String alias, Set<String> tags) {
						}
					});
				}
			}
		});

		// The user's follows become push tags, with duplicates collapsed by the set.
		Set<String> set = new HashSet<String>(user.getFollows());
		JPushInterface.setTags(MainApp.getInstance(), set, new TagAliasCallback() {
			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
			}
		});

		MainApp.getInstance().setLoggedUser(user);

		Utils.threadAgnosticToast(MainApp.getInstance(), login_success, Toast.LENGTH_SHORT);

		String header = Utils.getHeader(res.getHeaders(), "X-SESSION");
		String chatToken = Utils.getHeader(res.getHeaders(), "CHAT-TOKEN");
		if (!Strings.isNullOrEmpty(chatToken)) {
			MainApp.getInstance().connectChatServer(chatToken);
		}
		if (!Strings.isNullOrEmpty(header)) {
			MainApp.getInstance().setSession(header);
		}

		// Sends every locally recorded vote to the server now that a session exists; the replies
		// are ignored.
		Map<String, Integer> voteHistory = MainApp.getInstance().getVoteHistory();
		for (final String voteKey : voteHistory.keySet()) {
			RestAdapterFactory.getUserService().vote(voteKey, voteHistory.get(voteKey), new MyCallback<Count>() {

				@Override
				public void success(Count count, Response res) {
					super.success(count, res);
				}

			});
		}

		// "Login" goes out through the application context and "RecMsg" through this activity, and
		// finish() comes last.
		Intent intent = new Intent();
		intent.setAction("Login");
		MainApp.getInstance().sendBroadcast(intent);
		Intent intent2 = new Intent();
		intent2.setAction("RecMsg");
		sendBroadcast(intent2);
		finish();

	}

	/**
	 * Closes this screen when "ExitReg" is broadcast, including the one sent by postReg2.
	 */
	@Receiver(actions = "ExitReg")
	void exit() {
		finish();
	}

	/**
	 * Broadcasts "ExitLogin" on every pause, not only when the screen finishes.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Intent intent = new Intent();
		intent.setAction("ExitLogin");
		MainApp.getInstance().sendBroadcast(intent);
	}

}
