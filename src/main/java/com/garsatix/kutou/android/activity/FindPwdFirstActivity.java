/*
 * First step of password recovery: checks the entered phone number, asks the user service to send
 * a code to it, and on success opens FindPwdSecondActivity with that number. The "ExitReg"
 * broadcast, sent once the password has been changed, closes this screen.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.Code;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.apache.http.HttpStatus;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.findpwd_first)
public class FindPwdFirstActivity extends Activity{
	
	@ViewById
	RelativeLayout header_left;
	@ViewById
	EditText phone;
	@StringRes
	String phone_is_empty, phone_not_valid;
	
	@AfterViews
	void init() {
	}
	
    @Click(R.id.privacy)
    void privacy() {
    	PrivacyActivity_.intent(this).start();
    }
	
	@Click(R.id.header_left)
	void back() {
		finish();
	}
	
	@Click(R.id.login)
	void next() {
		final String phonenum = phone.getText().toString();
		// An empty input, or one that fails Utils.isPhoneNum, is rejected with a toast before any
		// network call.
		if (Strings.isNullOrEmpty(phonenum)) {
			Utils.threadAgnosticToast(MainApp.getInstance(), phone_is_empty, Toast.LENGTH_SHORT);
		} else if (!Utils.isPhoneNum(phonenum)) {
			Utils.threadAgnosticToast(MainApp.getInstance(), phone_not_valid, Toast.LENGTH_SHORT);
		} else {
			fetchCode(phonenum);
		}
	}
	
	@Receiver(actions = "ExitReg")
    void exit() {
    	finish();
    }
	
	/**
	 * Runs off the UI thread, so results are shown through threadAgnosticToast with the
	 * application context.
	 */
	@Background
	void fetchCode(final String phonenum) {
		RestAdapterFactory.getUserService().getCode2(phonenum, new MyCallback<Code>() {

			@Override
			public void success(Code c, Response res) {
				// NEW_TASK is needed because the activity is started from the application context,
				// not from this activity.
				FindPwdSecondActivity_.intent(MainApp.getInstance()).phonenum(phonenum).
					flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
			}
			
			public void failure(RetrofitError err) {
				// A 404 means the number is not registered; any other failure, including no
				// response at all, gets a generic toast.
				if (err.getResponse() != null && err.getResponse().getStatus() == HttpStatus.SC_NOT_FOUND) {
					Utils.threadAgnosticToast(MainApp.getInstance(), "手机号不存在，请确认手机号后重试", Toast.LENGTH_SHORT);
				} else {
					Utils.threadAgnosticToast(MainApp.getInstance(), "验证码发送失败，请稍后重试", Toast.LENGTH_SHORT);
				}
			}
		});
	}
}
