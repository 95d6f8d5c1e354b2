/*
 * Helpers shared by the social tests, on top of AppTest. account signs a user up and keeps that
 * user's session and chat client, so a test can make several users and switch between them. call
 * drives a service method to completion and returns its body, and me, user and followUser are
 * built on it. The list and view helpers read a ListView through its adapter, so they see every
 * item, not only the rows on screen, and they build detached row views from it.
 */
package com.garsatix.kutou.android.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garsatix.kutou.android.AppTest;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.CustomTextMessage;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Helpers of the social tests: several users, votes, an app restart. */
public abstract class SocialTest extends AppTest {

    /**
     * The session and chat client are the ones current right after this user signed up.
     */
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

    /** A direct API call (setup, or asking the stand-in). */
    static <T> T call(Consumer<Answer<T>> request) {
        Answer<T> answer = new Answer<>();
        request.accept(answer);
        // Blocks on the answer filled in by the request and hands back only its body.
        return answer.await().body;
    }

    static User me() {
        return call((Answer<User> a) -> RestAdapterFactory.getUserService().getMe(a));
    }

    static User user(String id) {
        return call((Answer<User> a) -> RestAdapterFactory.getUserService().getUserById(id, a));
    }

    static void followUser(String id) {
        call((Answer<Count> a) -> RestAdapterFactory.getUserService().follows(id, a));
    }

    /** A new process: a new MainApp on the same storage. */
    static MainApp restartApp() {
        // The new app is attached to the running application's base context so it reads the same
        // storage; attach is not public, hence reflection.
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        MainApp app = new MainApp();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, base));
        // onCreate runs as at a process start; StartTest shows it makes this app the current
        // instance.
        app.onCreate();
        return app;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent check(Class<?> type, Intent intent) {
        // A null intent compares as null against the class name, so the assertion fails and names
        // the expected class.
        org.junit.Assert.assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    static Intent tap(ListView list, int position) {
        // The item id passed is the position itself.
        list.performItemClick(null, position, position);
        return started();
    }

    static View tab(IndexActivity home, int index) {
        // Tab fragments are tagged "tab" plus their index; a tab not yet created gives a null
        // fragment and this throws.
        return home.getSupportFragmentManager().findFragmentByTag("tab" + index).getView();
    }

    /** A chat message as ConversationActivity writes it. */
    static CustomTextMessage chat(String text, User from, User to) {
        // The avatar is always default_avatar, and sender and recipient are written in the same
        // JSON shape.
        String party = "{\"objectId\":\"%s\",\"username\":\"%s\",\"avatar\":\"default_avatar\"}";
        return new CustomTextMessage(text, String.format(party, from.getId(), from.getUsername()),
                String.format(party, to.getId(), to.getUsername()));
    }

    static <T> List<T> items(ListView list, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Returns an empty list when the list has no adapter; items of other types are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (type.isInstance(list.getAdapter().getItem(i))) out.add(type.cast(list.getAdapter().getItem(i)));
        return out;
    }

    static List<String> titles(ListView list) {
        return items(list, Vote.class).stream().map(Vote::getTitle).collect(Collectors.toList());
    }

    static View row(ListView list, int position) {
        // Passing null builds a new row, never a recycled one, and the row is not attached to the
        // list.
        return list.getAdapter().getView(position, null, list);
    }

    /** A new row for the first item that passes the test. */
    static <T> View row(ListView list, Class<T> type, Predicate<T> test) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (type.isInstance(item) && test.test(type.cast(item))) return list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError("no such row");
    }

    /** The list under root whose items include this vote title. */
    static ListView listWith(View root, String title) {
        // Searches depth first; a ListView that does not hold the title still has its children
        // searched.
        if (root instanceof ListView && titles((ListView) root).contains(title)) return (ListView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = listWith(((ViewGroup) root).getChildAt(i), title);
                if (found != null) return found;
            }
        return null;
    }

    /** Lets frames and delayed posts run. */
    static void frames() {
        // Advances the main looper's clock by 1100 ms, so posts delayed up to that long run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }
}
