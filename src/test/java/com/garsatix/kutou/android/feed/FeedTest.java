/*
 * Checks the home screen's three tab lists: hot ordered by vote count, newest ordered by posting
 * time, and follows, which needs sign-in. It also covers cache-first loading, pull-to-refresh,
 * paging to an end footer, and receiver cleanup on destroy. Data is seeded through the API, and
 * signOut leaves the app signed out before home() builds IndexActivity. Tab state is read from the
 * header radio buttons and the ViewPager's current item, where 0 is follows, 1 is hot and 2 is
 * newest.
 */
package com.garsatix.kutou.android.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.LoginActivity_;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.fragment.FollowsFragment;
import com.garsatix.kutou.android.fragment.HotFragment;
import com.garsatix.kutou.android.fragment.LatestFragment;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The home feed's three lists. */
public class FeedTest extends FeedBaseTest {

    @Test
    public void hotByCountNewestFirstFollowsAfterSignIn() throws Exception {
        User author = user("热门作者", "13600000001");
        Vote old = post("旧题"), mid = post("中题"), fresh = post("新题");
        user("路人甲", "13600000002");
        // old gets two votes and mid one, so hot puts old before mid, while newest follows posting
        // order with others' vote first.
        vote(old, 1);
        vote(mid, 2);
        user("路人乙", "13600000003");
        vote(old, 2);
        user("别人", "13600000004");
        Vote others = post("别人的题");
        user("关注者", "13600000005");
        Answer<Count> follow = new Answer<>();
        RestAdapterFactory.getUserService().follows(author.getId(), follow);
        follow.await();
        signOut();

        IndexActivity home = home();
        assertTrue(((RadioButton) home.findViewById(R.id.header_tab2)).isChecked());
        ListView hot = list(home, HotFragment.class, 4);
        assertEquals(old.getId(), item(hot, 0).getId());
        assertEquals(mid.getId(), item(hot, 1).getId());
        assertEquals("旧题", text(card(hot, 0), R.id.title));
        // Left count 1, because one of old's two votes went left and one right.
        assertEquals("1", text(card(hot, 0), R.id.poll_left_num));
        ListView latest = list(home, LatestFragment.class, 4);
        assertEquals(others.getId(), item(latest, 0).getId());
        assertEquals(fresh.getId(), item(latest, 1).getId());

        // follows wants sign-in: the login screen opens and the tab stays
        home.findViewById(R.id.header_tab1).performClick();
        Intent login = started();
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager_home);
        assertTrue(((RadioButton) home.findViewById(R.id.header_tab2)).isChecked());
        // The pager stays on hot (item 1) while the login screen is open.
        assertEquals(1, pager.getCurrentItem());
        // After logging in as the follower, the next tap on the follows tab opens it.
        login(login, "13600000005");
        home.findViewById(R.id.header_tab1).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(((RadioButton) home.findViewById(R.id.header_tab1)).isChecked());
        // Follows lists only the followed author's three votes, newest first; the other user's
        // vote is left out.
        ListView follows = list(home, FollowsFragment.class, 3);
        assertEquals(3, follows.getAdapter().getCount() - 1);
        assertEquals(fresh.getId(), item(follows, 0).getId());

        // on "hot", a swipe to "newest", then a tap on "hot" shows hot again
        home.findViewById(R.id.header_tab2).performClick();
        pager.setCurrentItem(2);
        home.findViewById(R.id.header_tab2).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void cachedFirstPullRefreshAndPagingToTheEnd() throws Exception {
        User author = user("多产作者", "13600000011");
        // Twelve votes fill more than the first page of ten, so paging has more to load.
        for (int i = 0; i < 12; i++) post("第" + i + "题");
        signOut();
        IndexActivity first = home();
        // This first home fills the cache that the second home reads before its network answer
        // arrives.
        list(first, LatestFragment.class, 10);

        as(author);
        post("缓存后");
        IndexActivity home;
        // The stand-in answers only after this block: what shows meanwhile is the cached list.
        synchronized (backend) {
            home = home();
            ListView cached = (ListView) fragment(home, LatestFragment.class).getView().findViewById(R.id.list);
            // The 11 rows are ten cached cards and the footer; the newest of the first twelve is
            // on top because the later post has not loaded yet.
            assertEquals(11, cached.getAdapter().getCount());
            assertEquals("第11题", item(cached, 0).getTitle());
        }
        ListView latest = list(home, LatestFragment.class, 10);
        waitFor(() -> "缓存后".equals(item(latest, 0).getTitle()));

        // pull to refresh (the swipe layout calls the fragment's onRefresh)
        post("刷新后");
        signOut();
        fragment(home, LatestFragment.class).onRefresh();
        waitFor(() -> "刷新后".equals(item(latest, 0).getTitle()));

        // scrolling to the end loads the next page, then an empty page ends the footer
        card(latest, 10);
        waitFor(() -> latest.getAdapter().getCount() - 1 == 14);
        assertEquals("第0题", item(latest, 13).getTitle());
        // Advances the main looper a second, so delayed work posted after the page load runs
        // before the next scroll to the end.
        later(1000);
        card(latest, 14);
        // The empty third page changes the footer text to the end message, and the card count
        // stays 14.
        waitFor(() -> "没有更多了".equals(footer(latest)));
        assertEquals(14, latest.getAdapter().getCount() - 1);

        // hot pages by page number the same way
        ListView hot = list(home, HotFragment.class, 10);
        card(hot, 10);
        waitFor(() -> hot.getAdapter().getCount() - 1 == 14);
        later(1000);
        card(hot, 14);
        waitFor(() -> "没有更多了".equals(footer(hot)));
        assertEquals(14, hot.getAdapter().getCount() - 1);
    }

    @Test
    public void aClosedHomeLeavesNoListReceivers() {
        // A broadcast with this action serves only to ask whether any receiver for it is still
        // registered.
        Intent update = new Intent("NeedRefresh");
        // After the full lifecycle up to destroy, no receiver for this action may remain on the
        // application.
        Robolectric.buildActivity(IndexActivity.class).setup().pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(update));
    }

    /** The text of the list's loading footer (its last row). */
    private static String footer(ListView list) {
        // The footer is taken as the last child view and its text as that view's second child, so
        // this holds only while the footer is on screen.
        ViewGroup f = (ViewGroup) list.getChildAt(list.getChildCount() - 1);
        return ((TextView) f.getChildAt(1)).getText().toString();
    }
}
