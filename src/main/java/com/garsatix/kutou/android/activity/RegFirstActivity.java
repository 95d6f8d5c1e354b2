/*
 * Collects and validates a phone number as the first step of registration or phone binding. The
 * user must tick the terms checkbox, and the number must be non-empty and pass Utils.isPhoneNum. A
 * valid number is sent to the user service's getCode on a background thread. On success the
 * callback opens RegSecondActivity with the number and the incoming bind flag. The screen closes
 * itself on the back header, or when a later step broadcasts "ExitReg" after registering or
 * "BindPhone" after binding.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.widget.CheckBox;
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

import java.net.HttpURLConnection;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.reg_first)
public class RegFirstActivity extends Activity {

    /**
     * Received from the caller and passed on unchanged as the "bind" extra to RegSecondActivity,
     * where it chooses binding over registration.
     */
    @Extra
    boolean bind;

    @ViewById
    EditText phone;

    @ViewById
    TextView privacy;

    @ViewById
    CheckBox checkbox;

    @ViewById
    RelativeLayout header_left;

    @StringRes
    String phone_is_empty;

    @StringRes
    String phone_not_valid;

    @StringRes
    String phone_exist;

    @AfterViews
    void init() {
        // The text goes through Html.fromHtml so the <u> tag renders as an underline, making the
        // label look like a link; tapping it runs privacy().
        privacy.setText(Html.fromHtml("<u>用户使用条款</u>"));
    }

    @Click(R.id.privacy)
    void privacy() {
        PrivacyActivity_.intent(this).start();
    }

    @Click(R.id.header_left)
    void back() {
        finish();
    }

    @Click(R.id.next)
    void next() {
        // Checks run in a fixed order: terms accepted, then a non-empty number, then its format.
        // Only a number that passes all three reaches fetchCode, and each failure shows just its
        // own toast.
        if (!checkbox.isChecked()) {
            Utils.threadAgnosticToast(MainApp.getInstance(), "请阅读并同意用户使用条款", Toast.LENGTH_SHORT);
        } else {
            String phonenum = phone.getText().toString();
            if (Strings.isNullOrEmpty(phonenum)) {
                Utils.threadAgnosticToast(MainApp.getInstance(), phone_is_empty, Toast.LENGTH_SHORT);
            } else if (!Utils.isPhoneNum(phonenum)) {
                Utils.threadAgnosticToast(MainApp.getInstance(), phone_not_valid, Toast.LENGTH_SHORT);
            } else {
                fetchCode(phonenum);
            }
        }
    }

    /**
     * RegThirdActivity broadcasts "ExitReg" after a successful registration, so this first step
     * closes along with the rest of the flow.
     */
    @Receiver(actions = "ExitReg")
    void exit() {
        finish();
    }

    /**
     * RegSecondActivity broadcasts "BindPhone" after a successful bind; this screen only needs to
     * close and ignores the "num" extra.
     */
    @Receiver(actions = "BindPhone")
    void binded() {
        finish();
    }


    /**
     * Runs off the UI thread, which is why every message here goes through
     * Utils.threadAgnosticToast instead of a plain Toast.
     */
    @Background
    void fetchCode(final String phonenum) {
        RestAdapterFactory.getUserService().getCode(phonenum, new MyCallback<Code>() {

            @Override
            public void success(Code c, Response res) {
                // The launch uses the application context rather than this activity, and Android
                // requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-activity
                // context.
                RegSecondActivity_.intent(MainApp.getInstance())
                        .extra("bind", bind)
                        .phonenum(phonenum)
                        .flags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .start();
            }

            @Override
            public void failure(RetrofitError err) {
                // getResponse() is null when no HTTP response arrived, so the null check comes
                // first. Only a 409 conflict produces a message here.
                if (err.getResponse() != null && err.getResponse().getStatus() == HttpURLConnection.HTTP_CONFLICT) {
                    Utils.threadAgnosticToast(MainApp.getInstance(), "手机号已存在，请更换手机号后重试", Toast.LENGTH_SHORT);
                }
            }
        });
    }
}
