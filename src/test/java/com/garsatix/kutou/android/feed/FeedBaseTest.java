package com.garsatix.kutou.android.feed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.garsatix.kutou.android.AppTest;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** Helpers of the feed tests: users, votes in the stand-in, the launcher and its cards. */
public abstract class FeedBaseTest extends AppTest {

    private static final Map<String, String> sessions = new HashMap<>();

    /** Registers a user and signs the app in as them. */
    static User user(String name, String phone) {
        User u = signUp(name, phone, "secret");
        sessions.put(u.getId(), MainApp.getInstance().getSession());
        return u;
    }

    static void as(User u) {
        MainApp.getInstance().setSession(sessions.get(u.getId()));
        MainApp.getInstance().setLoggedUser(u);
    }

    static void signOut() {
        MainApp.getInstance().setSession(null);
        MainApp.getInstance().setLoggedUser(null);
    }

    /** Posts a vote as the signed-in user. */
    Vote post(String title) {
        Vote v = new Vote();
        v.setTitle(title);
        v.setOption1(title + "左");
        v.setOption2(title + "右");
        v.setImage(backend.getBaseUrl() + "/files/none.png");
        Answer<Vote> a = new Answer<>();
        RestAdapterFactory.getVoteService().post(v, a);
        return a.await().body;
    }

    /** The vote as the stand-in holds it for the signed-in user. */
    static Vote fetch(String id) {
        Answer<Vote> a = new Answer<>();
        RestAdapterFactory.getVoteService().getVoteById(id, a);
        return a.await().body;
    }

    static IndexActivity home() {
        return Robolectric.buildActivity(IndexActivity.class).setup().get();
    }

    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The card list of a home tab fragment. */
    static ListView list(FragmentActivity home, Class<? extends Fragment> tab) {
        return (ListView) fragment(home, tab).getView().findViewById(R.id.list);
    }

    /** Scrolls the list (as a finger would) until the card at this position shows; returns its view. */
    static View card(ListView list, int position) {
        for (int i = 0; i < 100 && (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()); i++) {
            list.scrollListBy(position < list.getFirstVisiblePosition() ? -list.getHeight() / 3 : list.getHeight() / 3);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
