/*
 * Covers the signed-in user's own pages. The first test sets up a with two votes, one follower and
 * one vote cast on a's first vote. It checks the me tab's counters and list, its header buttons,
 * the delete dialog on long press with cancel and confirm, and paging after a reload. The second
 * test opens the user's own home from their avatar in the feed. It checks that this home pages in
 * 20s, reloads the first page on resume and pages again, and opens the follows list.
 */
package com.garsatix.kutou.android.social;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.FollowersListActivity;
import com.garsatix.kutou.android.activity.FollowsListActivity;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.MyHomeActivity_;
import com.garsatix.kutou.android.activity.SettingActivity_;
import com.garsatix.kutou.android.activity.UserProfileActivity_;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.PageListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends SocialTest {

    @Test
    public void myTabShowsCountersAndVotesAndDeletesAVoteAfterConfirm() {
        Account fan = account("主页粉丝", "13400000011");
        Account a = account("主页甲", "13400000012");
        Vote first = post("爬山还是游泳");
        post("米饭还是面条");
        as(fan.user);
        followUser(a.id());
        // The fan votes on a's first vote, which shows as 1 on a's polled counter.
        call((Answer<Count> v) -> RestAdapterFactory.getUserService().vote(first.getId(), 1, v));
        as(a.user);

        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        home.findViewById(R.id.tab_me).performClick();
        View me = tab(home, 4);
        ListView list = (ListView) me.findViewById(R.id.listview);
        waitFor(() -> text(me, R.id.followers_num).equals("1") && titles(list).size() == 2);
        // The newest vote comes first.
        assertEquals(asList("米饭还是面条", "爬山还是游泳"), titles(list));
        assertEquals("主页甲", text(me, R.id.nickname));
        assertEquals("原创 2", text(me, R.id.votes_num));
        assertEquals("1", text(me, R.id.polled_num));

        ViewPager pages = (ViewPager) me.findViewById(R.id.header_layout);
        // The pull button flips the header pager between pages 1 and 0.
        me.findViewById(R.id.pull).performClick();
        assertEquals(1, pages.getCurrentItem());
        me.findViewById(R.id.pull).performClick();
        assertEquals(0, pages.getCurrentItem());
        me.findViewById(R.id.setting).performClick();
        check(SettingActivity_.class, started());
        me.findViewById(R.id.edit).performClick();
        check(UserProfileActivity_.class, started());
        ((View) me.findViewById(R.id.followers_num).getParent()).performClick();
        Intent fans = check(FollowersListActivity.class, started());
        assertEquals(a.id(), fans.getStringExtra("userid"));
        // Tapping list position 0 starts no screen.
        list.performItemClick(null, 0, 0);
        assertNull(started());

        FragmentManager fm = home.getSupportFragmentManager();
        AdapterView.OnItemLongClickListener press = list.getOnItemLongClickListener();
        // A long press at position 0 is refused and opens no dialog; the first row after the
        // headers asks before deleting.
        assertFalse(press.onItemLongClick(list, null, 0, 0));
        // Gives a late dialog time to show, so the null check means something.
        settle(50);
        assertNull(fm.findFragmentByTag("delete"));
        press.onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        waitFor(() -> fm.findFragmentByTag("delete") != null);
        ((DialogFragment) fm.findFragmentByTag("delete")).getDialog().findViewById(R.id.cancel).performClick();
        waitFor(() -> fm.findFragmentByTag("delete") == null);
        // Cancel keeps both votes on the server.
        assertEquals(2, (int) me().getVotesNum());

        assertTrue(press.onItemLongClick(list, null, list.getHeaderViewsCount(), 0));
        waitFor(() -> fm.findFragmentByTag("delete") != null);
        DialogFragment confirm = (DialogFragment) fm.findFragmentByTag("delete");
        // The confirm dialog names the vote in the first row, the newest one.
        assertEquals("确定要删除[米饭还是面条]吗？", ((TextView) confirm.getDialog().findViewById(R.id.alert_content)).getText().toString());
        confirm.getDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> titles(list).equals(asList("爬山还是游泳")) && text(me, R.id.votes_num).equals("原创 1"));
        assertEquals("删除成功", toast());
        assertEquals(1, (int) me().getVotesNum());

        // the list's end was reached; after a reload with more votes it pages again
        for (int i = 0; i < 20; i++) post("再来" + i);
        home.findViewById(R.id.tab_home).performClick();
        home.findViewById(R.id.tab_me).performClick();
        waitFor(() -> titles(list).size() == 20);
        list.setSelection(list.getCount() - 2);
        // Lets the scroll handling and its delayed posts run before waiting for the next page.
        frames();
        waitFor(() -> titles(list).size() == 21);
    }

    @Test
    public void myOwnAvatarOpensMyHomeWhichPagesMyVotes() {
        Account a = account("主页丙", "13400000014");
        for (int i = 1; i <= 21; i++) post("第" + i + "题");
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        waitFor(() -> listWith(tab(home, 0), "第21题") != null);
        ListView feed = listWith(tab(home, 0), "第21题");
        // Tapping the avatar on the user's own vote in the feed opens MyHomeActivity rather than
        // another user's home.
        row(feed, Vote.class, v -> v.getTitle().equals("第21题")).findViewById(R.id.avatar).performClick();

        MyHomeActivity_ mine = open(check(MyHomeActivity_.class, started()));
        ListView list = (ListView) mine.findViewById(R.id.listview);
        waitFor(() -> titles(list).size() >= 20);
        settle(300); // init and onResume each ask for the first page: both answers land before the scroll
        assertEquals("第21题", titles(list).get(0));
        list.setSelection(list.getCount() - 2);
        frames();
        waitFor(() -> titles(list).size() == 21);
        // 21 votes newest first: the first page holds 第21题 to 第2题, and the second page only 第1题.
        assertEquals("第1题", titles(list).get(20));
        list.performItemClick(null, 0, 0);
        assertNull(started());
        PageListView pages = (PageListView) list;
        frames();
        // Reports the list's end after every vote is loaded; the settle lets whatever this asks
        // for finish before a new vote is posted.
        pages.onScroll(pages, 0, pages.getCount(), pages.getCount());
        settle(300);
        post("第22题");
        mine.onResume();
        // onResume reloads the first page, so the new vote comes first.
        waitFor(() -> titles(list).get(0).equals("第22题"));
        pages.onScroll(pages, 0, pages.getCount(), pages.getCount());
        // After the reload 20 rows are shown, 第22题 to 第3题; reporting the end brings the last 2,
        // making 22.
        waitFor(() -> titles(list).size() == 22);
        assertEquals("主页丙", text(mine, R.id.nickname));
        ((View) mine.findViewById(R.id.follows_num).getParent()).performClick();
        Intent follows = check(FollowsListActivity.class, started());
        assertEquals(a.id(), follows.getStringExtra("userid"));
    }
}
