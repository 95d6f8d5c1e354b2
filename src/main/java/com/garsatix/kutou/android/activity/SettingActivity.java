/*
 * Shows the logged-in user's settings: app version, phone number and the bind state of two
 * third-party accounts (type 1 uses SHARE_MEDIA.SINA, type 2 uses SHARE_MEDIA.QQ). init fills the
 * views from MainApp's logged user. Clicking lay1 or lay2 reads the row's label to choose between
 * an OAuth chain (doOauthVerify, then getPlatformInfo, then bind) and unbind. Both server calls
 * replace the user's plat list, write the user to the cache under "loggedUser" and redraw the
 * matching row, while the shared progress dialog is shown before each flow. exit clears the
 * session, the user and that cache entry.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.common.Utils;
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
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 系统设置
 */
@EActivity(R.layout.setting)
public class SettingActivity extends Activity {

	@ViewById
	ImageView icon;
	@ViewById
	TextView phone;
	@ViewById
	TextView ver_check;
	@ViewById
	LinearLayout lay1;
	@ViewById
	LinearLayout lay2;
	@ViewById
	ImageView icon_weibo;
	@ViewById
	TextView bind1;
	@ViewById
	ImageView icon_qq;
	@ViewById
	TextView bind2;
	@ViewById
	TextView bind_phone;

	/**
	 * Disk cache from ACache.get(this); holds the logged user under "loggedUser", rewritten after
	 * each successful bind or unbind and removed by exit.
	 */
	private ACache cache;
	
	/**
	 * One progress dialog shared by both rows; each flow shows it before starting, and the
	 * callbacks that end a flow dismiss it.
	 */
	IOS7LikeProgressDialog dialog;
	
	/**
	 * Social service that runs the OAuth and platform-info calls for both rows.
	 */
	UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.login");

	@AfterViews
	void init() {
		cache = ACache.get(this);
		dialog = new IOS7LikeProgressDialog(this);
		
		// Fallback shown when the package lookup throws; otherwise the versionName of this app's
		// own package is used.
		String name = "未知";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			name = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		ver_check.setText("当前版本:" + name);

		// The logged user is dereferenced without a null check, so this screen needs a user to be
		// logged in before it opens.
		User user = MainApp.getInstance().getLoggedUser();
		phone.setText(user.getPhoneNum());

		// A null or empty number shows the bind_phone entry instead of the number and its icon;
		// binded later switches these back when a number arrives.
		if (Strings.isNullOrEmpty(user.getPhoneNum())) {
			bind_phone.setVisibility(View.VISIBLE);
			phone.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
		} else {
			bind_phone.setVisibility(View.GONE);
			phone.setVisibility(View.VISIBLE);
			icon.setVisibility(View.VISIBLE);
		}

		// Only plats of type 1 or 2 change a row; other types are skipped, and a row with no
		// matching plat keeps the layout's default look. If two plats share a type, the later one
		// wins. Example: a type 2 plat with bind 1 gives the colour icon_qq, the label "解除绑定" and
		// gray6 text.
		if (user.getPlats() != null) {
			for (Plat plat : user.getPlats()) {
				if (plat.getType() == 1) {
					if (plat.getBind() == 1) {
						icon_weibo.setImageResource(R.drawable.icon_weibo);
						bind1.setText("解除绑定");
						bind1.setTextColor(getResources()
								.getColor(R.color.gray6));
					} else {
						icon_weibo.setImageResource(R.drawable.icon_weibo_gray);
						bind1.setText("点击绑定");
						bind1.setTextColor(getResources().getColor(
								R.color.main_red));
					}
				} else if (plat.getType() == 2) {
					if (plat.getBind() == 1) {
						icon_qq.setImageResource(R.drawable.icon_qq);
						bind2.setText("解除绑定");
						bind2.setTextColor(getResources()
								.getColor(R.color.gray6));
					} else {
						icon_qq.setImageResource(R.drawable.icon_qq_gray);
						bind2.setText("点击绑定");
						bind2.setTextColor(getResources().getColor(
								R.color.main_red));
					}
				}
			}
		}
	}

	@Click(R.id.back)
	void back() {
		finish();
	}

	@Click(R.id.changepwd)
	void changePwd() {
		FindPwdFirstActivity_.intent(this).start();
	}

	@Click(R.id.bind_phone)
	void bindPhone() {
		RegFirstActivity_.intent(this).extra("bind", true).start();
	}

	/**
	 * The label text is the only bind-state record here: "点击绑定", which is set whenever the row is
	 * unbound, starts OAuth, and any other text unbinds. The literal must stay the same as the one
	 * written by init, bind and unbind.
	 */
	@Click(R.id.lay1)
	void weibo() {
		if (bind1.getText().toString().equals("点击绑定")) {
			dialog.show();
			mController.doOauthVerify(SettingActivity.this, SHARE_MEDIA.SINA,
					new SocializeListeners.UMAuthListener() {
						@Override
						public void onError(SocializeException e,
								SHARE_MEDIA platform) {
							dialog.dismiss();
						}

						@Override
						public void onComplete(Bundle value, SHARE_MEDIA platform) {
							// The uid is captured now because the data callback below receives
							// only a status and an info map; it is the value sent to the server.
							final String uid = value.get("uid").toString();

							mController.getPlatformInfo(SettingActivity.this,
									SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
										@Override
										public void onStart() {
											Toast.makeText(SettingActivity.this,
													"正在登陆", Toast.LENGTH_SHORT)
													.show();
										}

										@Override
										public void onComplete(int status,
												Map<String, Object> info) {
											// 将绑定的id传给服务器

											bind(1, status, uid);

										}
									});
						}

						@Override
						public void onCancel(SHARE_MEDIA platform) {
							dialog.dismiss();
						}

						@Override
						public void onStart(SHARE_MEDIA platform) {

						}

					});
		} else {
			dialog.show();
			// Unbinding sends the logged user's id, not the platform uid.
			unbind(1, MainApp.getInstance().getLoggedUser().getId());
		}
	}

	@Click(R.id.lay2)
	void qq() {
		if (bind2.getText().toString().equals("点击绑定")) {
			dialog.show();
			// Same chain as weibo with type 2 and SHARE_MEDIA.QQ, plus toasts on start, error and
			// cancel.
			mController.doOauthVerify(SettingActivity.this, SHARE_MEDIA.QQ,
					new SocializeListeners.UMAuthListener() {
						@Override
						public void onStart(SHARE_MEDIA platform) {
							Toast.makeText(SettingActivity.this, "授权开始",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onError(SocializeException e,
								SHARE_MEDIA platform) {
							dialog.dismiss();
							Toast.makeText(SettingActivity.this, "授权错误",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onComplete(Bundle value, SHARE_MEDIA platform) {
							final String uid = value.get("uid").toString();
							mController.getPlatformInfo(SettingActivity.this,
									SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
										@Override
										public void onStart() {
											Toast.makeText(SettingActivity.this,
													"正在登陆", Toast.LENGTH_SHORT)
													.show();
										}

										@Override
										public void onComplete(int status,
												Map<String, Object> info) {
											// 将绑定的id传给服务器
											bind(2, status, uid);
										}
									});
						}

						@Override
						public void onCancel(SHARE_MEDIA platform) {
							dialog.dismiss();
							Toast.makeText(SettingActivity.this, "授权取消",
									Toast.LENGTH_SHORT).show();
						}
					});
		} else {
			dialog.show();
			unbind(2, MainApp.getInstance().getLoggedUser().getId());
		}
	}

	/**
	 * Finishes the OAuth chain: only status 200 from getPlatformInfo sends the uid (auth) to the
	 * server; any other status dismisses the dialog and shows a toast. On success the returned
	 * plats replace the user's list, the user is cached, and the row gets the bound look. On
	 * failure the row is reset to the unbound look with a toast that depends on the type.
	 */
	void bind(final int type, int status, String auth) {
		if (status == 200) {
			RestAdapterFactory.getUserService().bind(type, auth,
					new MyCallback<List<Plat>>() {
						@Override
						public void success(List<Plat> plats, Response res) {
							dialog.dismiss();
							super.success(plats, res);
							Toast.makeText(SettingActivity.this, "绑定成功",
									Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							User user = MainApp.getInstance().getLoggedUser();
							user.setPlats(plats);
							cache.put("loggedUser", user);
							// Any type other than 1 updates the second row.
							if (type == 1) {
								icon_weibo.setImageResource(R.drawable.icon_weibo);
								bind1.setText("解除绑定");
								bind1.setTextColor(getResources().getColor(
										R.color.gray6));
							} else {
								icon_qq.setImageResource(R.drawable.icon_qq);
								bind2.setText("解除绑定");
								bind2.setTextColor(getResources().getColor(
										R.color.gray6));
							}
						}
						
						@Override
						public void failure(RetrofitError err) {
							dialog.dismiss();
							super.failure(err);
							dialog.dismiss();
							if (type == 1) {
								Toast.makeText(SettingActivity.this,
										"你的微博已经被其他帐号绑定了", Toast.LENGTH_SHORT)
										.show();
								icon_weibo
										.setImageResource(R.drawable.icon_weibo_gray);
								bind1.setText("点击绑定");
								bind1.setTextColor(getResources().getColor(
										R.color.main_red));
							} else {
								Toast.makeText(SettingActivity.this,
										"你的QQ已经被其他帐号绑定了", Toast.LENGTH_SHORT)
										.show();
								icon_qq.setImageResource(R.drawable.icon_qq_gray);
								bind2.setText("点击绑定");
								bind2.setTextColor(getResources().getColor(
										R.color.main_red));
							}
						}
					});
		} else {
			dialog.dismiss();
			Toast.makeText(SettingActivity.this, "授权失败", Toast.LENGTH_SHORT)
					.show();

		}
	}

	/**
	 * Mirror of bind for removal. On success the returned plats replace the user's list and the
	 * row turns to the unbound look. On failure the row is set back to the bound look, so its
	 * label still offers unbinding.
	 */
	void unbind(final int type, String id) {
		RestAdapterFactory.getUserService().unbind(type, id,
				new MyCallback<List<Plat>>() {
					@Override
					public void success(List<Plat> plats, Response res) {
						dialog.dismiss();
						super.success(plats, res);
						Toast.makeText(SettingActivity.this, "解除绑定成功",
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						User user = MainApp.getInstance().getLoggedUser();
						user.setPlats(plats);
						cache.put("loggedUser", user);
						if (type == 1) {
							icon_weibo
									.setImageResource(R.drawable.icon_weibo_gray);
							bind1.setText("点击绑定");
							bind1.setTextColor(getResources().getColor(
									R.color.main_red));
						} else {
							icon_qq.setImageResource(R.drawable.icon_qq_gray);
							bind2.setText("点击绑定");
							bind2.setTextColor(getResources().getColor(
									R.color.main_red));
						}
					}
					
					@Override
					public void failure(RetrofitError err) {
						dialog.dismiss();
						super.failure(err);
						dialog.dismiss();
						Toast.makeText(SettingActivity.this, "解除绑定失败",
								Toast.LENGTH_SHORT).show();
						if (type == 1) {
							icon_weibo.setImageResource(R.drawable.icon_weibo);
							bind1.setText("解除绑定");
							bind1.setTextColor(getResources().getColor(
									R.color.gray6));
						} else {
							icon_qq.setImageResource(R.drawable.icon_qq);
							bind2.setText("解除绑定");
							bind2.setTextColor(getResources().getColor(
									R.color.gray6));
						}
					}
				});
	}

	@Click(R.id.check)
	void update() {
		// The listener is registered before forceUpdate so the result of this check reaches it;
		// only status 1 shows a toast, and other statuses do nothing here.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int status, UpdateResponse response) {
				switch (status) {
				case 1:// has no update
					Utils.threadAgnosticToast(SettingActivity.this, "已是最新版本",
							Toast.LENGTH_SHORT);
					break;
				default:
					break;
				}
			}
		});
		UmengUpdateAgent.forceUpdate(SettingActivity.this);
	}

	@Click(R.id.service)
	void service() {
	}

	/**
	 * Handles the "BindPhone" broadcast: shows the num extra and swaps the bind_phone entry for
	 * the phone row, the same state init shows for a non-empty number.
	 */
	@Receiver(actions = "BindPhone")
	void binded(@Receiver.Extra String num) {
		bind_phone.setVisibility(View.GONE);
		phone.setVisibility(View.VISIBLE);
		icon.setVisibility(View.VISIBLE);
		phone.setText(num);
	}

	/**
	 * Logout: broadcasts "Logout", clears the session and the logged user, drops the cached
	 * "loggedUser", disconnects chat and finishes.
	 */
	public void exit(View v) {

		final Intent intent = new Intent();
		intent.setAction("Logout");
		sendBroadcast(intent);
		
		MainApp.getInstance().setSession(null);
		MainApp.getInstance().setLoggedUser(null);
		cache.remove("loggedUser");
		// The chat client is disconnected only if one exists.
		if (null != MainApp.getChatInstance()) {
			MainApp.getChatInstance().disconnect(false);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Forwards the result to the SSO handler registered for requestCode; a null handler means
		// this request code has none, and the result is not forwarded.
		super.onActivityResult(requestCode, resultCode, data);
		/** 使用SSO授权必须添加如下代码 */
		UMSocialService mController = UMServiceFactory
				.getUMSocialService("com.umeng.share");
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
