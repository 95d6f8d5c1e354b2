/*
 * Second step of registration or phone binding: shows the number from the previous step, takes the
 * SMS code, and either binds or moves on. A countdown starts as soon as the views are ready,
 * because the previous step has just requested a code. A java.util.Timer ticks once per second on
 * its own thread and posts the remaining seconds to a Handler. The Handler updates the resend link
 * on the UI thread and re-enables it at zero. In bind mode the code is sent straight to the user
 * service's update. Otherwise the number and code go to RegThirdActivity without being checked
 * against the server here.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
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
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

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

@EActivity(R.layout.reg_second)
public class RegSecondActivity extends Activity {

    /**
     * Must have at least 11 characters, because init() slices it at offsets 3, 7 and 11 and
     * substring throws on a shorter string.
     */
    @Extra
    String phonenum;

    @Extra
    boolean bind;

    @ViewById
    TextView phone;

    @ViewById
    EditText captcha;

    @ViewById
    TextView button;

    @ViewById
    RelativeLayout header_left;

    @ViewById
    TextView send_align;


    /**
     * Seconds left on the resend countdown. The timer task copies it into each message and then
     * decrements it, and the handler sets it back to 60 when the countdown ends.
     */
    int num = 60;

    /**
     * Replaced by a new Timer on every updateBtn() call and cancelled either when the countdown
     * reaches zero or in onDestroy.
     */
    Timer timer;

    @StringRes
    String code_is_empty;

    @StringRes
    String code_not_valid;

    @AfterViews
    void init() {
        // Groups the number 3-4-4 after the +86 prefix; for example "13812345678" is shown as
        // "+86138 1234 5678".
        phone.setText("+86" + phonenum.substring(0, 3) + " " + phonenum.substring(3, 7) + " " + phonenum.substring(7, 11));
        send_align.setText(Html.fromHtml("<u>重新发送</u>"));

        // The resend link requests a new code for the same number. It only restarts the countdown
        // if that request succeeds.
        send_align.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fetchCode(phonenum);
            }
        });
        // The bottom button keeps the same click handler, next(), in both modes; only its label
        // shows which branch will run.
        if (bind) {
            button.setText("绑定手机");
        } else {
            button.setText("下一步");
        }
        // Starts locked, since RegFirstActivity has already sent a code for this number just
        // before opening this screen.
        updateBtn();
    }

    @Background
    void fetchCode(String phonenum) {
        RestAdapterFactory.getUserService().getCode(phonenum, new MyCallback<Code>() {

            @Override
            public void success(Code c, Response res) {
                // A successful resend locks the link again and starts a fresh 60-second countdown.
                updateBtn();
                Utils.threadAgnosticToast(MainApp.getInstance(), "发送成功", Toast.LENGTH_SHORT);

            }

            @Override
            public void failure(RetrofitError err) {
                // As in the first step, only a 409 response gives feedback here; other failures
                // are left to MyCallback.
                if (err.getResponse() != null && err.getResponse().getStatus() == HttpURLConnection.HTTP_CONFLICT) {
                    Utils.threadAgnosticToast(MainApp.getInstance(), "用户手机号已存在", Toast.LENGTH_SHORT);
                }
            }
        });
    }


    // Disables the resend link and counts down once per second via the handler
    private void updateBtn() {
        // A disabled view swallows taps without running its click listener, so the link can't
        // trigger another resend during the countdown.
        send_align.setEnabled(false);
        send_align.setTextColor(getResources().getColor(R.color.gray7));
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.arg1 = num;
                num--;
                handler.sendMessage(message);
            }
        };
        // Runs first with no delay and then every 1000 ms. The messages carry 60, 59, …, 1 and
        // finally 0, so the link unlocks after about 60 seconds.
        timer.schedule(task, 0, 1000);
    }

    /**
     * Built in a field initializer while the activity is constructed on the main thread, so it
     * binds to the main looper. That lets handleMessage touch views even though the Timer thread
     * sends the messages.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The tick carrying 0 ends the countdown: it re-enables and recolours the link, stops
            // the timer, restores the underlined label, and resets num so the next updateBtn()
            // counts from 60 again.
            if (msg.arg1 == 0) {
                send_align.setEnabled(true);
                send_align.setTextColor(getResources().getColor(R.color.main_red));
                timer.cancel();
                send_align.setText(Html.fromHtml("<u>重新发送</u>"));
                num = 60;
            } else {
                send_align.setText("重发(" + msg.arg1 + "秒)");
            }
            return true;
        }
    });


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the timer thread would keep sending ticks after the activity is gone; the
        // null check covers a destroy before init() ran.
        if (timer != null) timer.cancel();
    }

    /**
     * Closes this step when RegThirdActivity reports a finished registration.
     */
    @Receiver(actions = "ExitReg")
    void exit() {
        finish();
    }

    @Click(R.id.header_left)
    void back() {
        finish();
    }

    @Click(R.id.next)
    void next() {
        // Bind mode sends the phone number and whatever code was typed to the user service's
        // update, with no local empty check.
        if (bind) {
            User user = new User();
            user.setPhoneNum(phonenum);
            user.setCode(captcha.getText().toString());
            RestAdapterFactory.getUserService().update(user, new MyCallback<User>() {

                @Override
                public void success(User user, Response res) {
                    super.success(user, res);
                    // The server's returned user replaces the logged-in user in MainApp before the
                    // screen closes.
                    MainApp.getInstance().setLoggedUser(user);
                    Utils.threadAgnosticToast(MainApp.getInstance(), "绑定成功", Toast.LENGTH_SHORT);
                    finish();
                    Intent intent = new Intent();
                    intent.putExtra("num", phonenum);
                    intent.setAction("BindPhone");
                    // The "BindPhone" broadcast closes RegFirstActivity and carries the newly
                    // bound number in the "num" extra.
                    sendBroadcast(intent);


                }

                @Override
                public void failure(RetrofitError err) {
                    super.failure(err);
                    // A 403 response is the only failure that shows the invalid-code message.
                    if (err.getResponse() != null && err.getResponse().getStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
                        Utils.threadAgnosticToast(MainApp.getInstance(), code_not_valid, Toast.LENGTH_SHORT);
                    }
                }
            });
        } else {
            // In registration mode the code is only checked for emptiness here. RegThirdActivity
            // sends it with the registration request, and a 403 reply there shows the same
            // invalid-code message.
            String mCaptcha = captcha.getText().toString();
            if (Strings.isNullOrEmpty(mCaptcha)) {
                Utils.threadAgnosticToast(MainApp.getInstance(), code_is_empty, Toast.LENGTH_SHORT);
            } else {
                RegThirdActivity_.intent(this).phonenum(phonenum).code(mCaptcha).start();
            }
        }
    }
}
