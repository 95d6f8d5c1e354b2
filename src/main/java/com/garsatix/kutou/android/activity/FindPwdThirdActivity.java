/*
 * Final step of recovery: checks the two password fields and sends the phone number, encoded
 * password and code to the user service. On success it logs the user in: it stores the user and
 * session in MainApp, connects the chat server with the returned token, and binds the user's id as
 * the push alias. It then broadcasts "ExitReg" so the earlier recovery screens close, and "RecMsg"
 * so chat screens refresh.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.common.base.Strings;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.common.Encrypt;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.IOS7LikeProgressDialog;
import com.soundcloud.android.crop.util.Log;

import java.net.HttpURLConnection;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.findpwd_third)
public class FindPwdThirdActivity extends Activity {

	@ViewById
	public EditText password, password2;
	@StringRes
	String password_not_valid, code_not_valid;
	@Extra 
    String phonenum, code;
	IOS7LikeProgressDialog dialog;
	
	@AfterViews
	void init() {
		dialog = new IOS7LikeProgressDialog(this);
	}

	@Click(R.id.header_left)
	void back() {
		finish();
	}

	@Click(R.id.login)
	void ok() {
		// Shown before the checks, so each failing check must hide it again; on the valid path,
		// postChange hides it when the server answers.
		showDialog();
		String p1 = password.getText().toString();
		String p2 = password2.getText().toString();
		if (Strings.isNullOrEmpty(p1) || Strings.isNullOrEmpty(p2)) {
			hideDialog();
			Utils.threadAgnosticToast(MainApp.getInstance(), password_not_valid, Toast.LENGTH_SHORT);
		} else if (!p1.equals(p2)) {
			hideDialog();
			Utils.threadAgnosticToast(MainApp.getInstance(), "两次密码输入不一致", Toast.LENGTH_SHORT);
		} else {
			User user = new User();
			user.setPhoneNum(phonenum);
			// Only the encoded form is sent; at this point p1 equals p2.
			user.setPassword(Encrypt.encode(p1));
			user.setCode(code);
			postChange(user);
		}
	}
	
	/**
	 * Runs on the UI thread so that the network callbacks can call it.
	 */
	@UiThread
    void showDialog() {
		dialog.show();
    }
	
	@UiThread
    void hideDialog() {
		dialog.dismiss();
    }
	
	@Background
	void postChange(User user) {
		RestAdapterFactory.getUserService().changePwd(user, new MyCallback<User>() {
			
			public void success(User user, Response res) {
				// Nothing below runs unless the server returns a user.
				if (user != null) {
					//将用户id设置为别名
					JPushInterface.setAlias(FindPwdThirdActivity.this, user.getId(), new TagAliasCallback() {

						@Override
						public void gotResult(int code, String alias,
								Set<String> tags) {
						}
						
					});
					hideDialog();
					MainApp.getInstance().setLoggedUser(user);
					// The session comes from the X-SESSION response header and the chat token from
					// CHAT-TOKEN. Each is applied only when present, so a missing header leaves
					// the earlier value in place.
					String header = Utils.getHeader(res.getHeaders(), "X-SESSION");
					String chatToken = Utils.getHeader(res.getHeaders(), "CHAT-TOKEN");
					if (!Strings.isNullOrEmpty(chatToken)) {
						MainApp.getInstance().connectChatServer(chatToken);
					}
					if (!Strings.isNullOrEmpty(header))
						MainApp.getInstance().setSession(header);
					Utils.threadAgnosticToast(FindPwdThirdActivity.this, "密码更改成功", Toast.LENGTH_SHORT);
					// finish closes this screen, while the ExitReg broadcast closes the first and
					// second steps through their receivers.
					finish();
					//发送退出广播
					Intent intent = new Intent();
		            intent.setAction("ExitReg");
		            sendBroadcast(intent);
		            //发送消息更新广播
		            Intent intent2 = new Intent();
		            intent2.setAction("RecMsg");
		            sendBroadcast(intent2);
				}
			}
			
			public void failure(RetrofitError err) {
				hideDialog();
				if (err.getResponse() != null)
					Log.e(err.getResponse().getReason());
				// HTTP 403 is reported as an invalid code; any other failure, or no response at
				// all, is reported as a general failure to change the password.
				Utils.threadAgnosticToast(MainApp.getInstance(), err.getResponse() != null && err.getResponse().getStatus() == HttpURLConnection.HTTP_FORBIDDEN
						? code_not_valid : "密码更改失败", Toast.LENGTH_SHORT);
			}
		});
	}
	
}
