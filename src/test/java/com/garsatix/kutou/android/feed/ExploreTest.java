package com.garsatix.kutou.android.feed;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.fragment.HotFragment;
import com.garsatix.kutou.android.fragment.LatestFragment;

import org.junit.Test;

public class ExploreTest extends FeedBaseTest {
    @Test
    public void explore() {
        User a = user("探索甲", "13600000001");
        for (int i = 0; i < 12; i++) post("题" + i);
        signOut();
        IndexActivity home = home();
        ListView hot = list(home, HotFragment.class);
        waitFor(() -> hot.getAdapter().getCount() > 1);
        System.out.println("EXPLORE count=" + hot.getAdapter().getCount() + " children=" + hot.getChildCount()
                + " h=" + hot.getHeight() + " first=" + hot.getFirstVisiblePosition() + " last=" + hot.getLastVisiblePosition());
        View c = card(hot, 5);
        System.out.println("EXPLORE card5 " + (c == null ? null : ((TextView) c.findViewById(R.id.title)).getText())
                + " first=" + hot.getFirstVisiblePosition() + " last=" + hot.getLastVisiblePosition());
        View end = card(hot, hot.getAdapter().getCount() - 1);
        settle(500);
        System.out.println("EXPLORE after end count=" + hot.getAdapter().getCount());
        later(1100);
        card(hot, hot.getAdapter().getCount() - 1);
        settle(500);
        System.out.println("EXPLORE after end2 count=" + hot.getAdapter().getCount());
        home.findViewById(R.id.header_tab2).performClick();
        later(2000);
        System.out.println("EXPLORE top first=" + hot.getFirstVisiblePosition());
    }
}
