/*
 * Shared helpers for the feed tests, built on AppTest: they create users and votes through the
 * REST services, build a fully set-up IndexActivity, find its tab fragments and list rows, and
 * drive the login screen. Every API helper blocks on an Answer's await(), so calls run in order as
 * whichever user last signed up or signed in. Most view helpers wrap waitFor and poll until
 * asynchronous loads show. Each tab list's adapter has one row more than its cards, which is why
 * counts subtract 1.
 */
package com.garsatix.kutou.android.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.garsatix.kutou.android.AppTest;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import java.time.Duration;

import org.robolectric.Robolectric;

/** Helpers of the feed tests: users and votes in the stand-in, the launcher, its cards and the screens they start. */
public abstract class FeedBaseTest extends AppTest {
    /** Registers a user (password "secret") and signs the app in as them. */
    static User user(String name, String phone) {
        // Every test user shares this one password, which login below relies on.
        return signUp(name, phone, "secret");
    }

    /** Votes (state 1 left, 2 right) through the API as the signed-in user. */
    static void vote(Vote v, int state) {
        Answer<Count> a = new Answer<>();
        RestAdapterFactory.getUserService().vote(v.getId(), state, a);
        // A status other than 200 fails the test right here, so a rejected vote is never mistaken
        // for a later assertion failure.
        assertEquals(200, a.await().status());
    }

    /** The vote as the stand-in holds it for the signed-in user. */
    static Vote fetch(String id) {
        Answer<Vote> a = new Answer<>();
        RestAdapterFactory.getVoteService().getVoteById(id, a);
        return a.await().body;
    }

    static IndexActivity home() {
        // setup() takes the activity through create, start, resume and visible, so its fragments
        // are attached when it returns.
        return Robolectric.buildActivity(IndexActivity.class).setup().get();
    }

    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        // Returns the first attached fragment of the class, or null when none is attached, in
        // which case the callers' getView() call throws.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The card list of a home tab fragment, once it shows at least this many cards. */
    static ListView list(FragmentActivity home, Class<? extends Fragment> tab, int cards) {
        ListView list = (ListView) fragment(home, tab).getView().findViewById(R.id.list);
        // The adapter counts one row more than the cards, so cards = 1 waits for a count of at
        // least 2.
        waitFor(() -> list.getAdapter().getCount() - 1 >= cards);
        return list;
    }

    static Vote item(ListView list, int position) {
        return (Vote) list.getAdapter().getItem(position);
    }

    /** Scrolls the list (as a finger would) until the row at this position shows; returns its view. */
    static View card(ListView list, int position) {
        waitFor(() -> {
            // Each poll either finds the row between the first and last visible positions, or
            // scrolls a third of the list height toward it (up for a row above, down otherwise)
            // and polls again.
            if (position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition()) return true;
            list.scrollListBy(position < list.getFirstVisiblePosition() ? -list.getHeight() / 3 : list.getHeight() / 3);
            return false;
        });
        // getChildAt takes an index among visible children, so the adapter position is offset by
        // the first visible one; position 10 with first visible 8 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Lets the main looper's clock run (for posted delays). */
    static void later(long millis) {
        // Advances only the main looper's clock; work on other threads is not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Signs in on the login screen of this intent, by phone and password. */
    static void login(Intent loginScreen, String phone) throws Exception {
        Activity login = open(loginScreen);
        type(login, R.id.etUsername, phone);
        type(login, R.id.etPassword, "secret");
        login.findViewById(R.id.btnLogin).performClick();
        // Completes once the login activity finishes, which marks a successful sign-in.
        waitFor(login::isFinishing);
    }
}
