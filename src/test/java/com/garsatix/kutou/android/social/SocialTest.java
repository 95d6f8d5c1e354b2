package com.garsatix.kutou.android.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatix.kutou.android.AppTest;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.domain.CustomTextMessage;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Helpers of the social job tests: acting as one of several users, posting votes, restarting the app. */
public abstract class SocialTest extends AppTest {

    /** A signed-up user with their session and chat client. */
    static class Account {
        User user;
        String session;
        io.rong.imlib.RongIMClient chat;

        String id() {
            return user.getId();
        }
    }

    static Account account(String name, String phone) {
        Account a = new Account();
        a.user = signUp(name, phone, "secret");
        a.session = MainApp.getInstance().getSession();
        a.chat = MainApp.getChatInstance();
        return a;
    }

    /** Makes the app act as this user (its API calls carry their session). */
    static void as(Account a) {
        MainApp.getInstance().setSession(a.session);
        MainApp.getInstance().setLoggedUser(a.user);
    }

    static Vote post(String title) {
        Vote vote = new Vote();
        vote.setTitle(title);
        vote.setOption1("是");
        vote.setOption2("否");
        vote.setImage(System.getProperty("kutou.api") + "/files/none");
        Answer<Vote> posted = new Answer<>();
        RestAdapterFactory.getVoteService().post(vote, posted);
        return posted.await().body;
    }

    static User me() {
        Answer<User> me = new Answer<>();
        RestAdapterFactory.getUserService().getMe(me);
        return me.await().body;
    }

    /** The app as Android starts it again in a new process: a new MainApp on the same storage. */
    static MainApp restartApp() {
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        MainApp app = new MainApp();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, base));
        app.onCreate();
        return app;
    }

    /** The intent of the activity started last (earlier ones are dropped). */
    static Intent started() {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    /** Checks that the screen started last is of this type and starts it as Android would. */
    static <T extends Activity> T open(Class<T> type) {
        Intent next = started();
        org.junit.Assert.assertEquals(type.getName(), next == null ? null : next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The view of a home tab's fragment (0 home .. 4 me), after the tab was shown. */
    static View tab(IndexActivity home, int index) {
        return home.getSupportFragmentManager().findFragmentByTag("tab" + index).getView();
    }

    /** A chat message as ConversationActivity writes it. */
    static CustomTextMessage chat(String text, User from, User to) {
        try {
            return new CustomTextMessage(text,
                    new JSONObject().put("objectId", from.getId()).put("username", from.getUsername()).put("avatar", "default_avatar").toString(),
                    new JSONObject().put("objectId", to.getId()).put("username", to.getUsername()).put("avatar", "default_avatar").toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The items of a list that are of this type, in order (headers and footers left out). */
    static <T> List<T> items(ListView list, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (type.isInstance(list.getAdapter().getItem(i))) out.add(type.cast(list.getAdapter().getItem(i)));
        return out;
    }

    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (Vote v : items(list, Vote.class)) out.add(v.getTitle());
        return out;
    }

    /** The row the list's adapter makes for its first item that passes the test. */
    static <T> View row(ListView list, Class<T> type, Predicate<T> test) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (type.isInstance(item) && test.test(type.cast(item))) return list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError("no such row");
    }

    /** The list under root whose items include this vote title. */
    static ListView listWith(View root, String title) {
        if (root instanceof ListView && titles((ListView) root).contains(title)) return (ListView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = listWith(((ViewGroup) root).getChildAt(i), title);
                if (found != null) return found;
            }
        return null;
    }

    /** Lets a few frames pass on the main looper (layout after a scroll, delayed posts). */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
