/*
 * Login screen tests covering password login by phone and by nickname, and refusals for missing or
 * wrong input. They also cover platform sign-in that registers on first use and finds the account
 * later, and a cancelled authorisation. login() types credentials, clicks and returns the
 * answering toast. homeList and shows read the home pager's lists to check what a guest or a
 * signed-in user sees.
 */
package com.garsatix.kutou.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.garsatix.kutou.android.AppTest;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.LoginActivity_;
import com.garsatix.kutou.android.activity.RegThirdActivity_;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /** Types into the login screen and clicks login; returns the toast that answers. */
    static String login(Activity login, String name, String password) {
        ((EditText) login.findViewById(R.id.etUsername)).setText(name);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        // Cleared first so waitFor sees this click's toast, not one left from an earlier call.
        ShadowToast.reset();
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static ListView homeList(IndexActivity home, int tab) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager_home);
        // Tab 0 of the home pager is the follows list and tab 1 the hot list, as the first test
        // uses them.
        return (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.list);
    }

    static boolean shows(ListView list, String title) {
        // A list with no adapter yet ends the loop at once and returns false.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Vote && title.equals(((Vote) item).getTitle())) return true;
        }
        return false;
    }

    @Test
    public void loginByPhoneFromLauncherRefreshesFollows() {
        User author = signUp("作者甲", "13700000001", "pw1");
        post("咖啡还是茶");
        signUp("读者乙", "13700000002", "secret");
        // The reader follows the author before signing out, so the follows list can show the post
        // only once the reader is signed in again.
        Answer<Count> followed = new Answer<>();
        RestAdapterFactory.getUserService().follows(author.getId(), followed);
        followed.await();
        signOut();

        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        ListView hot = homeList(home, 1), follows = homeList(home, 0);
        waitFor(() -> shows(hot, "咖啡还是茶"));
        // Gives the guest's follows list time to load, so the absence check below does not pass
        // merely because loading has not finished.
        settle(300);
        assertTrue(!shows(follows, "咖啡还是茶"));

        home.findViewById(R.id.tab_me).performClick();
        // Tapping the me tab while signed out starts the login screen, and that intent is used to
        // build it.
        Intent toLogin = started();
        assertEquals(LoginActivity_.class.getName(), toLogin.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity_.class, toLogin).setup().get();
        // Login by phone number.
        assertEquals("登录成功", login(login, "13700000002", "secret"));
        assertTrue(login.isFinishing());
        assertEquals("读者乙", MainApp.getInstance().getLoggedUser().getUsername());
        String session = MainApp.getInstance().getSession();
        // The session and user are also stored in ACache under session and loggedUser.
        assertEquals(session, ACache.get(login).getAsString("session"));
        assertEquals("读者乙", ((User) ACache.get(login).getAsObject("loggedUser")).getUsername());
        // The home screen's follows list refreshes after login and now shows the followed author's
        // vote.
        waitFor(() -> shows(follows, "咖啡还是茶"));
    }

    @Test
    public void loginByNicknameAndRefusals() {
        signUp("昵称丙", "13700000003", "right");
        signOut();
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        assertEquals("请输入用户名", login(login, "", "right"));
        assertEquals("请输入密码", login(login, "昵称丙", ""));
        assertEquals("用户不存在", login(login, "无此人", "right"));
        // A wrong password gets the same toast as an unknown user. None of the four refusals signs
        // anyone in or closes the screen.
        assertEquals("用户不存在", login(login, "昵称丙", "wrong"));
        assertNull(MainApp.getInstance().getSession());
        assertNull(MainApp.getInstance().getLoggedUser());
        assertTrue(!login.isFinishing());
        assertEquals("登录成功", login(login, "昵称丙", "right"));
        assertEquals("昵称丙", MainApp.getInstance().getLoggedUser().getUsername());
    }

    /** Signs in on a fresh login screen through the platform button; the user that came back. */
    static User platformSignIn(int button, String toast) {
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        ShadowToast.reset();
        login.findViewById(button).performClick();
        // Waits for both a session and the expected toast, since either may come first.
        waitFor(() -> MainApp.getInstance().getSession() != null && toast.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isFinishing());
        return MainApp.getInstance().getLoggedUser();
    }

    @Test
    public void weiboAndQqSignInRegisterFirstThenFindTheAccount() {
        String avatar = backend.getBaseUrl() + "/files/wb.png";
        // Seeds the SINA and QQ accounts that the platform buttons will return, both with the same
        // avatar.
        UMServiceFactory.registerAccount(SHARE_MEDIA.SINA, "wb-3701", "wbtoken-3701", "微博丁", avatar);
        UMServiceFactory.registerAccount(SHARE_MEDIA.QQ, "qq-3701", "qqtoken-3701", "扣扣戊", avatar);
        User first = platformSignIn(R.id.weibo, "注册成功");
        assertEquals("微博丁", first.getUsername());
        assertEquals(avatar, first.getAvatar());
        // Platform type 1 is SINA and 2 is QQ, as the assertions here show, and the platform's
        // user id is stored on the account.
        assertEquals(1, first.getPlats().get(0).getType());
        assertEquals("wb-3701", first.getPlats().get(0).getId());
        signOut();
        // A second sign-in with the same platform account finds the first user rather than
        // registering again.
        assertEquals(first.getId(), platformSignIn(R.id.weibo, "登录成功").getId());
        signOut();

        User qq = platformSignIn(R.id.qq, "注册成功");
        assertEquals("扣扣戊", qq.getUsername());
        assertEquals(2, qq.getPlats().get(0).getType());
        signOut();
        assertEquals(qq.getId(), platformSignIn(R.id.qq, "登录成功").getId());
        signOut();

        // a screen name that is another user's nickname: the nickname screen opens with it, and a new one registers
        UMServiceFactory.registerAccount(SHARE_MEDIA.QQ, "qq-3702", "qqtoken-3702", "微博丁", avatar);
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.findViewById(R.id.qq).performClick();
        // A screen name that is already taken makes the app say so and open RegThirdActivity_,
        // whose nickname field carries the taken name.
        waitFor(() -> "昵称已存在，请更换昵称后重试".equals(ShadowToast.getTextOfLatestToast()));
        Intent next = started();
        assertEquals(RegThirdActivity_.class.getName(), next.getComponent().getClassName());
        Activity third = Robolectric.buildActivity(RegThirdActivity_.class, next).setup().get();
        EditText nickname = (EditText) third.findViewById(R.id.nickname);
        assertEquals("微博丁", nickname.getText().toString());
        nickname.setText("");
        third.findViewById(R.id.next).performClick();
        // An empty nickname is refused before any request is made.
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        nickname.setText("扣扣己");
        ((EditText) third.findViewById(R.id.password)).setText("secret");
        third.findViewById(R.id.next).performClick();
        // Registering from the nickname screen also closes the login screen behind it.
        waitFor(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()) && login.isFinishing());
        User renamed = MainApp.getInstance().getLoggedUser();
        assertEquals("扣扣己", renamed.getUsername());
        // The new account keeps the QQ id, so the later QQ sign-in finds it.
        assertEquals("qq-3702", renamed.getPlats().get(0).getId());
        signOut();
        assertEquals(renamed.getId(), platformSignIn(R.id.qq, "登录成功").getId());
    }

    @Test
    public void cancelledAuthorisationSignsNobodyIn() {
        // Accounts with all fields null; the test expects both buttons to end with the cancelled
        // toast.
        UMServiceFactory.registerAccount(SHARE_MEDIA.SINA, null, null, null, null);
        UMServiceFactory.registerAccount(SHARE_MEDIA.QQ, null, null, null, null);
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.findViewById(R.id.weibo).performClick();
        login.findViewById(R.id.qq).performClick();
        // Both clicks are made before waiting. The last toast and the empty session and user show
        // that neither sign-in went through.
        settle(300);
        assertEquals("授权取消", ShadowToast.getTextOfLatestToast());
        assertNull(MainApp.getInstance().getSession());
        assertNull(MainApp.getInstance().getLoggedUser());
        assertTrue(!login.isFinishing());
    }
}
