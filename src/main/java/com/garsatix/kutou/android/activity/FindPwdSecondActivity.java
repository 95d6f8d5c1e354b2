/*
 * Second step of recovery: shows the phone number from the first step and lets the user request
 * the code again. It passes the number and the typed code on to FindPwdThirdActivity. Like the
 * first step, it closes itself on "ExitReg".
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.apache.http.HttpStatus;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.findpwd_second)
public class FindPwdSecondActivity extends Activity {

	@ViewById
	TextView phone, send_align;
	@ViewById
	EditText captcha;
	@ViewById
	RelativeLayout header_left;
	@StringRes
	String code_is_empty;
	@Extra
	String phonenum;

	@AfterViews
	void init() {
		// Needs phonenum to have at least 11 characters and splits it 3-4-4 after "+86", so
		// "12345678901" is shown as "+86123 4567 8901".
		String temp = "+86" + phonenum.substring(0, 3) + " "
				+ phonenum.substring(3, 7) + " " + phonenum.substring(7, 11);
		phone.setText(temp);
		// Underlined text that works as a resend link through the click listener below.
		send_align.setText(Html.fromHtml("<u>重新发送</u>"));
		send_align.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				fetchCode(phonenum);
			}
		});
	}

	@Receiver(actions = "ExitReg")
	void exit() {
		finish();
	}

	@Click(R.id.header_left)
	void back() {
		finish();
	}

	@Background
	void fetchCode(final String phonenum) {
		// Same request as in the first step. Success shows a toast, a 404 says the number is
		// unknown, and any other failure shows nothing.
		RestAdapterFactory.getUserService().getCode2(phonenum, new MyCallback<Code>() {

					@Override
					public void success(Code c, Response res) {
						Utils.threadAgnosticToast(MainApp.getInstance(), "发送成功", Toast.LENGTH_SHORT);
					}

					public void failure(RetrofitError err) {
						if (err.getResponse() != null && err.getResponse().getStatus() == HttpStatus.SC_NOT_FOUND) {
							Utils.threadAgnosticToast(MainApp.getInstance(), "手机号不存在，请确认手机号后重试", Toast.LENGTH_SHORT);
						}
					}
				});
	}

	@Click(R.id.login)
	void next() {
		String mCaptcha = captcha.getText().toString();
		// Only emptiness is checked here. The code itself is first judged by the server in the
		// third step, which reports a 403 as code_not_valid.
		if (Strings.isNullOrEmpty(mCaptcha)) {
			Utils.threadAgnosticToast(MainApp.getInstance(), code_is_empty, Toast.LENGTH_SHORT);
		} else {
			FindPwdThirdActivity_.intent(this).phonenum(phonenum).code(mCaptcha).start();
		}
	}
}
