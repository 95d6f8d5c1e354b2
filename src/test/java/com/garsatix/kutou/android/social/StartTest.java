/*
 * Checks the app's state at start. A signed-in user is still signed in after a new MainApp starts
 * on the same storage, with a new chat client that receives messages. A signed-out user tapping
 * create, chat or me gets login while the shown tab stays checked. Backing out of login keeps that
 * tab shown.
 */
package com.garsatix.kutou.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.RadioButton;

import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.LoginActivity_;

import io.rong.imlib.RongIMClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends SocialTest {

    @Test
    public void signedInUserIsStillSignedInAfterRestartAndReconnectsChat() {
        Account friend = account("启动乙", "13400000002");
        Account a = account("启动甲", "13400000001");
        RongIMClient before = MainApp.getChatInstance();

        MainApp app = restartApp();
        assertSame(app, MainApp.getInstance());
        assertEquals(a.session, app.getSession());
        assertEquals(a.id(), app.getLoggedUser().getId());
        // The restart made a new chat client.
        assertNotSame(before, MainApp.getChatInstance());

        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        home.findViewById(R.id.tab_chat).performClick();
        // Signed in, the chat tab opens without starting login.
        assertNull(started());
        ListView chats = (ListView) tab(home, 3).findViewById(R.id.list);
        RongIMClient.sendFrom(friend.id(), a.id(), chat("在吗", friend.user, a.user));
        waitFor(() -> chats.getAdapter().getCount() == 1);
        assertEquals("启动乙", text(row(chats, 0), R.id.nickname));

        home.findViewById(R.id.tab_me).performClick();
        waitFor(() -> text(tab(home, 4), R.id.nickname).equals("启动甲"));
    }

    @Test
    public void signedOutTabsOpenLoginAndKeepTheShownTab() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        RadioButton special = (RadioButton) home.findViewById(R.id.tab_special);
        special.performClick();
        for (int id : new int[] {R.id.tab_create, R.id.tab_chat, R.id.tab_me}) {
            home.findViewById(id).performClick();
            check(LoginActivity_.class, started());
            assertTrue(special.isChecked());
            assertFalse(((RadioButton) home.findViewById(id)).isChecked());
        }
        // Tabs 2 to 4 were never created while signed out.
        for (int i = 2; i < 5; i++) assertNull(home.getSupportFragmentManager().findFragmentByTag("tab" + i));

        home.findViewById(R.id.tab_me).performClick();
        // The tap starts login again; login is built here from that intent so its back button can
        // be tried.
        ActivityController<LoginActivity_> login = Robolectric.buildActivity(LoginActivity_.class, started()).setup();
        login.get().findViewById(R.id.btnBack).performClick();
        assertTrue(login.get().isFinishing());
        // Runs the rest of the login lifecycle and lets pending work settle, so the checks below
        // show that closing login does not move the index screen off its tab.
        login.pause().stop().destroy();
        settle(100);
        assertTrue(special.isChecked());
        // The special tab is tab 1.
        assertTrue(tab(home, 1).isShown());
    }
}
