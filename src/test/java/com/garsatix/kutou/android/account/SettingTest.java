/*
 * Exercises the settings screen. It covers what the screen shows for a phone account and for a
 * platform-only account, binding a phone through the registration screens, binding and unbinding
 * Weibo and QQ, refusing a platform already bound to someone else, and logging out. Platform
 * accounts are registered on UMServiceFactory before any sign-in so that the authorisation returns
 * them. Results are cross-checked through the user service and MainApp's cached user. icon reads
 * which drawable an ImageView was built from, clickPlat skips the authorisation's progress toasts,
 * and withText finds a view by its label.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garsatix.kutou.android.AppTest;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.FindPwdFirstActivity_;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.RegFirstActivity_;
import com.garsatix.kutou.android.activity.RegSecondActivity_;
import com.garsatix.kutou.android.activity.SettingActivity_;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.domain.CustomTextMessage;
import com.garsatix.kutou.android.domain.Plat;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import io.rong.imlib.RongIMClient;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends AppTest {

    static int icon(Activity screen, int id) {
        // Returns the resource id the drawable was created from, so a test can tell icon_weibo
        // from icon_weibo_gray.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Clicks a Weibo/QQ row; the toast that answers after the authorisation's own ones. */
    static String clickPlat(Activity settings, int id) {
        ShadowToast.reset();
        settings.findViewById(id).performClick();
        // Arrays.asList accepts the null entry, so the wait ends only on a toast that is neither
        // absent, "授权开始" nor "正在登陆".
        waitFor(() -> !Arrays.asList(null, "授权开始", "正在登陆").contains(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * A depth-first search that returns the view itself if it is a TextView with exactly this
     * text. Otherwise it returns the first match among the children in order, or null. A view that
     * is not a ViewGroup fails the loop condition at once.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void settingsFromMyHomeShowVersionAndPhoneThenLogOut() {
        signUp("设置子", "13700000031", "pw31");
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        home.findViewById(R.id.tab_me).performClick();
        // The setting button exists only once the me tab's content has been added.
        waitFor(() -> home.findViewById(R.id.setting) != null);
        home.findViewById(R.id.setting).performClick();
        SettingActivity_ settings = next(home, SettingActivity_.class);
        assertEquals("当前版本:1.0", text(settings, R.id.ver_check));
        assertEquals("13700000031", text(settings, R.id.phone));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.phone).getVisibility());
        // For a phone account, the phone is shown, bind_phone is hidden and the Weibo row is
        // unbound.
        assertEquals(View.GONE, settings.findViewById(R.id.bind_phone).getVisibility());
        assertEquals("点击绑定", text(settings, R.id.bind1));

        settings.findViewById(R.id.changepwd).performClick();
        // Change password opens the reset screen. next consumes that intent so that the click
        // below reads only its own toast.
        next(settings, FindPwdFirstActivity_.class);
        assertEquals("已是最新版本", click(settings, R.id.check));

        // The chat client is captured before logout so that it can be probed afterwards.
        RongIMClient chat = MainApp.getChatInstance();
        withText(settings.getWindow().getDecorView(), "退出登录").performClick();
        settle(200);
        assertTrue(settings.isFinishing());
        assertNull(MainApp.getInstance().getSession());
        assertNull(MainApp.getInstance().getLoggedUser());
        assertFalse(MainApp.getInstance().isLogined(false));
        // Logout also clears both ACache entries, so nothing restores the user at the next start.
        assertNull(ACache.get(settings).getAsObject("loggedUser"));
        assertNull(ACache.get(settings).getAsString("session"));
        boolean[] refused = {false};
        // The send must fail through onError. The assert right after the call counts on the
        // callback having run by then.
        chat.sendMessage(RongIMClient.ConversationType.PRIVATE, "someone", new CustomTextMessage("hi", "{}", "{}"),
                new RongIMClient.SendMessageCallback() {
                    public void onSuccess(int id) {
                    }

                    public void onError(int id, ErrorCode code) {
                        refused[0] = true;
                    }

                    public void onProgress(int id, int percent) {
                    }
                });
        assertTrue("chat still connected", refused[0]);
        // Logout also returns the home screen to its first tab.
        assertTrue(((RadioButton) home.findViewById(R.id.tab_home)).isChecked());
    }

    @Test
    public void bindPhoneAndBindUnbindPlatforms() {
        // Both platforms answer authorisation with these accounts, and signing in with Weibo
        // creates a new user that has no phone.
        UMServiceFactory.registerAccount(SHARE_MEDIA.SINA, "wb-3732", "wbtoken-3732", "微博丑", backend.getBaseUrl() + "/files/a.png");
        UMServiceFactory.registerAccount(SHARE_MEDIA.QQ, "qq-3732", "qqtoken-3732", "扣扣丑", backend.getBaseUrl() + "/files/a.png");
        LoginTest.platformSignIn(R.id.weibo, "注册成功");
        SettingActivity_ settings = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        // A platform-only user sees bind_phone instead of a phone, a bound Weibo row and an
        // unbound QQ row.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.bind_phone).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.phone).getVisibility());
        assertEquals("解除绑定", text(settings, R.id.bind1));
        assertEquals(R.drawable.icon_weibo, icon(settings, R.id.icon_weibo));
        assertEquals("点击绑定", text(settings, R.id.bind2));

        settings.findViewById(R.id.bind_phone).performClick();
        RegFirstActivity_ first = next(settings, RegFirstActivity_.class);
        ((CheckBox) first.findViewById(R.id.checkbox)).setChecked(true);
        type(first, R.id.phone, "13700000032");
        first.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        RegSecondActivity_ second = next(first, RegSecondActivity_.class);
        assertEquals("绑定手机", text(second, R.id.button));
        // An empty code and a wrong code get the same toast, and the phone stays unset.
        assertEquals("验证码不正确", click(second, R.id.next));
        type(second, R.id.captcha, wrongCode("13700000032"));
        assertEquals("验证码不正确", click(second, R.id.next));
        assertNull(MainApp.getInstance().getLoggedUser().getPhoneNum());
        type(second, R.id.captcha, backend.sentCode("13700000032"));
        assertEquals("绑定成功", click(second, R.id.next));
        // The settings screen updates its phone row after the binding, and both binding screens
        // close.
        waitFor(() -> "13700000032".equals(text(settings, R.id.phone)));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.phone).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.bind_phone).getVisibility());
        assertTrue(second.isFinishing() && first.isFinishing());

        // lay2 binds QQ and lay1 unbinds Weibo. Each row's label and icon follow its state.
        assertEquals("绑定成功", clickPlat(settings, R.id.lay2));
        assertEquals("解除绑定", text(settings, R.id.bind2));
        assertEquals(R.drawable.icon_qq, icon(settings, R.id.icon_qq));
        assertEquals("解除绑定成功", clickPlat(settings, R.id.lay1));
        assertEquals("点击绑定", text(settings, R.id.bind1));
        assertEquals(R.drawable.icon_weibo_gray, icon(settings, R.id.icon_weibo));

        // Answer collects the async reply, and await returns it once it has arrived.
        Answer<User> me = new Answer<>();
        RestAdapterFactory.getUserService().getMe(me);
        assertEquals("13700000032", me.await().body.getPhoneNum());
        List<Plat> plats = me.body.getPlats();
        assertEquals(1, plats.size());
        // Only QQ remains bound, stored as type 2 with its platform id, and the cached user holds
        // the same number of bindings.
        assertEquals(2, plats.get(0).getType());
        assertEquals("qq-3732", plats.get(0).getId());
        assertEquals(plats.size(), MainApp.getInstance().getLoggedUser().getPlats().size());
    }

    @Test
    public void platformBoundToAnotherAccountIsRefused() {
        signUp("先绑寅", "13700000033", "pw33");
        // The first user binds types 1 and 2 directly through the service to the id that both
        // platforms will later return. Each call must answer 200.
        for (int type = 1; type <= 2; type++) {
            Answer<List<Plat>> bound = new Answer<>();
            RestAdapterFactory.getUserService().bind(type, "taken-3733", bound);
            assertEquals(200, bound.await().status());
        }
        UMServiceFactory.registerAccount(SHARE_MEDIA.SINA, "taken-3733", "t1", "甲", "");
        UMServiceFactory.registerAccount(SHARE_MEDIA.QQ, "taken-3733", "t2", "乙", "");
        signUp("后来卯", "13700000034", "pw34");
        SettingActivity_ settings = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        assertEquals("你的微博已经被其他帐号绑定了", clickPlat(settings, R.id.lay1));
        // A refused binding leaves the row unbound.
        assertEquals("点击绑定", text(settings, R.id.bind1));
        assertEquals("你的QQ已经被其他帐号绑定了", clickPlat(settings, R.id.lay2));
        assertEquals("点击绑定", text(settings, R.id.bind2));
    }
}
