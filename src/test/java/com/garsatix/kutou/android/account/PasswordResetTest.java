/*
 * Drives the three-screen password reset (phone, then code, then new password) through
 * Robolectric-built activities and checks the outcome against MainApp's session and a fresh login.
 * toCodeScreen carries a phone from the first screen to the second, and the tests reuse
 * RegistrationTest's click and next and LoginTest.login. Each test first calls signUp then
 * signOut, so the phone is registered but no session is open. resetRules walks every refusal in
 * the order the screens check them.
 */
package com.garsatix.kutou.android.account;

import static com.garsatix.kutou.android.account.RegistrationTest.click;
import static com.garsatix.kutou.android.account.RegistrationTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.garsatix.kutou.android.AppTest;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.FindPwdFirstActivity_;
import com.garsatix.kutou.android.activity.FindPwdSecondActivity_;
import com.garsatix.kutou.android.activity.FindPwdThirdActivity_;
import com.garsatix.kutou.android.activity.LoginActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PasswordResetTest extends AppTest {

    /** Reset screen 1 → 2 for a phone; the code screen. */
    static FindPwdSecondActivity_ toCodeScreen(Activity first, String phone) {
        type(first, R.id.phone, phone);
        // The first screen starts the code screen asynchronously and through the application's
        // queue. peekNextStartedActivity waits for that launch without consuming the intent, so
        // next can still take it.
        first.findViewById(R.id.login).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next(first, FindPwdSecondActivity_.class);
    }

    @Test
    public void resetFromLoginThenOnlyTheNewPasswordSignsIn() {
        signUp("忘密壬", "13700000021", "old21");
        signOut();
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.findViewById(R.id.txtFindPwd).performClick();
        FindPwdFirstActivity_ first = next(login, FindPwdFirstActivity_.class);
        FindPwdSecondActivity_ second = toCodeScreen(first, "13700000021");
        // Types the code the backend recorded as sent to this phone, so the reset goes through.
        type(second, R.id.captcha, backend.sentCode("13700000021"));
        second.findViewById(R.id.login).performClick();
        FindPwdThirdActivity_ third = next(second, FindPwdThirdActivity_.class);
        type(third, R.id.password, "new21");
        type(third, R.id.password2, "new21");
        // Success also signs the user in, as the two asserts below show.
        assertEquals("密码更改成功", click(third, R.id.login));
        assertEquals("忘密壬", MainApp.getInstance().getLoggedUser().getUsername());
        assertTrue(MainApp.getInstance().getSession() != null);
        // After a successful reset the whole chain closes, the login screen included.
        waitFor(() -> third.isFinishing() && second.isFinishing() && first.isFinishing() && login.isFinishing());

        signOut();
        Activity again = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        // The old password is now refused with the same toast as an unknown user, and the refusal
        // opens no session.
        assertEquals("用户不存在", LoginTest.login(again, "13700000021", "old21"));
        assertNull(MainApp.getInstance().getSession());
        assertEquals("登录成功", LoginTest.login(again, "13700000021", "new21"));
    }

    @Test
    public void resetRules() {
        signUp("忘密癸", "13700000022", "old22");
        signOut();
        Activity first = Robolectric.buildActivity(FindPwdFirstActivity_.class).setup().get();
        // The first screen checks in this order: empty, then format (a ten-digit number starting
        // with 2), then whether the phone exists. No refusal starts an activity, which the null
        // next intent below confirms.
        assertEquals("请输入手机号", click(first, R.id.login));
        type(first, R.id.phone, "2370000002");
        assertEquals("手机号格式不正确", click(first, R.id.login));
        type(first, R.id.phone, "13700000029");
        assertEquals("手机号不存在，请确认手机号后重试", click(first, R.id.login));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        FindPwdSecondActivity_ second = toCodeScreen(first, "13700000022");
        assertEquals("请输入验证码", click(second, R.id.login));
        // The code screen accepts a wrong code and moves on. The code is checked only at the final
        // submit, after both password checks, which is why its toast comes last.
        type(second, R.id.captcha, wrongCode("13700000022"));
        second.findViewById(R.id.login).performClick();
        FindPwdThirdActivity_ third = next(second, FindPwdThirdActivity_.class);
        type(third, R.id.password, "new22");
        assertEquals("请输入密码", click(third, R.id.login));
        type(third, R.id.password2, "new23");
        assertEquals("两次密码输入不一致", click(third, R.id.login));
        type(third, R.id.password2, "new22");
        assertEquals("验证码不正确", click(third, R.id.login));
        // A refused reset leaves everything as it was. The screen stays open, no session exists,
        // and the old password still works when signing in by nickname.
        assertFalse(third.isFinishing());
        assertNull(MainApp.getInstance().getSession());
        assertEquals("登录成功", LoginTest.login(Robolectric.buildActivity(LoginActivity_.class).setup().get(), "忘密癸", "old22"));
    }
}
