/*
 * Drives a feed card's like toggle, its link button, its share button and an admin-only long-press
 * poll editor through Robolectric, checking both the screen and what the backend then reports
 * through fetch. Each test first builds its data through the FeedBaseTest API helpers, then opens
 * a fresh IndexActivity with home() so the hot list loads that data. user(...) and signOut()
 * switch the signed-in user between steps, and each switch changes what the next click on the same
 * card does.
 */
package com.garsatix.kutou.android.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ToggleButton;

import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.LoginActivity_;
import com.garsatix.kutou.android.activity.WebviewActivity_;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.fragment.HotFragment;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Like, link and share on a card; the admin's poll edit. */
public class CardTest extends FeedBaseTest {

    @Test
    public void likeUnlikeLinkAndShare() throws Exception {
        // The author signs in only to post; the signOut afterwards makes the first like tap take
        // the signed-out path.
        user("有链接的人", "13600000041");
        Vote v = post("看链接");
        backend.setLink(v.getId(), "http://example.org/page");
        signOut();
        IndexActivity home = home();
        View card = card(list(home, HotFragment.class, 1), 0);
        ToggleButton heart = (ToggleButton) card.findViewById(R.id.icon_like);

        // signed out: the login screen opens instead, the heart stays off
        card.findViewById(R.id.like).performClick();
        assertEquals(LoginActivity_.class.getName(), started().getComponent().getClassName());
        assertFalse(heart.isChecked());
        // A vote nobody has liked shows an empty like count, while the later unlike shows "0".
        assertEquals("", text(card, R.id.like_num));

        // Signing in changes the app's logged user without rebuilding the card, so the same card
        // view's next tap takes the signed-in path.
        user("点赞者", "13600000042");
        card.findViewById(R.id.like).performClick();
        assertTrue(heart.isChecked());
        assertEquals("1", text(card, R.id.like_num));
        // Heart and count change at once on tap; waitFor then polls the backend until the
        // asynchronous like request has landed.
        waitFor(() -> fetch(v.getId()).getLikeNum() == 1 && fetch(v.getId()).getLiked() == 1);
        card.findViewById(R.id.like).performClick();
        assertFalse(heart.isChecked());
        assertEquals("0", text(card, R.id.like_num));
        waitFor(() -> fetch(v.getId()).getLikeNum() == 0);

        // The more button shows because a link was set on the vote at the start; open(...)
        // launches the started web activity so the URL its WebView loaded can be read.
        assertEquals(View.VISIBLE, card.findViewById(R.id.more).getVisibility());
        card.findViewById(R.id.more).performClick();
        Intent web = started();
        assertEquals(WebviewActivity_.class.getName(), web.getComponent().getClassName());
        WebView page = (WebView) open(web).findViewById(R.id.webView);
        assertEquals("http://example.org/page", shadowOf(page).getLastLoadedUrl());

        // Toasts are counted as differences from the count before the first tap, because earlier
        // toasts may exist; if once is 1, the second share may add 0 or 1 more.
        int before = ShadowToast.shownToastCount();
        card.findViewById(R.id.forward).performClick();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        int once = ShadowToast.shownToastCount() - before;
        card.findViewById(R.id.forward).performClick(); // a second share toasts no more than the first
        assertTrue(ShadowToast.shownToastCount() - before - once <= once);
    }

    @Test
    public void adminLongPressOnTitleSetsTheCounts() {
        user("普通人", "13600000051");
        Vote v = post("改票数");
        IndexActivity plain = home();
        // performLongClick returns false when no listener consumes the press, so a plain user's
        // long press does nothing and no dialog tagged updatepolls appears.
        assertFalse(card(list(plain, HotFragment.class, 1), 0).findViewById(R.id.title_layout).performLongClick());
        assertNull(plain.getSupportFragmentManager().findFragmentByTag("updatepolls"));

        User admin = user("管理员", "13600000052");
        // The role is changed on the backend and the user is then read again through getMe,
        // because the admin object came back before the change; storing the fresh one gives the
        // app the new role.
        backend.setRole(admin.getId(), -1);
        Answer<User> me = new Answer<>();
        RestAdapterFactory.getUserService().getMe(me);
        MainApp.getInstance().setLoggedUser(me.await().body);
        // The home built for the plain user is not reused; a new one is built with the admin
        // signed in.
        IndexActivity home = home();
        card(list(home, HotFragment.class, 1), 0).findViewById(R.id.title_layout).performLongClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("updatepolls") != null);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("updatepolls");
        type(dialog.getView(), R.id.num1, "120");
        type(dialog.getView(), R.id.num2, "35");
        dialog.getView().findViewById(R.id.ok).performClick();
        // The counts typed in the dialog must both reach the backend, and the ok tap must then
        // dismiss the dialog.
        waitFor(() -> fetch(v.getId()).getOption1Num() == 120 && fetch(v.getId()).getOption2Num() == 35);
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("updatepolls") == null);
    }
}
