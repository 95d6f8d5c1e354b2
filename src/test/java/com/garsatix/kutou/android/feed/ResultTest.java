/*
 * Tests the result screen opened from a card's title: the two voter lists (list1 left, list2
 * right) with refresh and load-more, voting and withdrawing there with the change reaching the
 * home card, sharing, and the follow divider on recycled rows. A second test keeps both tab
 * fragments across activity recreation. Voters are made in a loop, each signing up and voting as
 * themselves, so the lists run from the latest voter down.
 */
package com.garsatix.kutou.android.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.ResultActivity;
import com.garsatix.kutou.android.activity.ResultActivity_;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.fragment.HotFragment;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The result screen from a card. */
public class ResultTest extends FeedBaseTest {

    @Test
    public void votersRefreshLoadMoreVoteThereAndShare() throws Exception {
        user("结果作者", "13600000061");
        Vote v = post("看结果");
        for (int i = 0; i < 20; i++) {
            // %02d gives each of the twenty left voters a distinct phone number.
            user("左" + i, String.format("136000001%02d", i));
            vote(v, 1);
        }
        user("右0", "13600000200");
        vote(v, 2);
        User viewer = user("看客", "13600000201");
        IndexActivity home = home();
        ListView hot = list(home, HotFragment.class, 1);
        card(hot, 0).findViewById(R.id.title_layout).performClick();
        Intent intent = started();
        assertEquals(ResultActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("from", -1));
        ResultActivity result = open(intent);
        ListView left = (ListView) result.findViewById(R.id.list1), right = (ListView) result.findViewById(R.id.list2);
        // A page of voters holds 20, so all twenty left voters fit, with left 19, the latest, on
        // top.
        waitFor(() -> left.getAdapter().getCount() == 20 && right.getAdapter().getCount() == 1);
        assertEquals("左19", ((User) left.getAdapter().getItem(0)).getUsername());
        assertEquals("右0", ((User) right.getAdapter().getItem(0)).getUsername());

        user("左20", "13600000120");
        vote(v, 1);
        user("右1", "13600000202");
        vote(v, 2);
        // After one more voter on each side, a refresh reloads page one: the right list grows to 2
        // and left 20 comes first, pushing left 0 to page two.
        result.onRefresh();
        waitFor(() -> right.getAdapter().getCount() == 2);
        assertEquals("左20", ((User) left.getAdapter().getItem(0)).getUsername());
        result.onLoadMore();
        // Load-more appends page two, holding only left 0, at position 20.
        waitFor(() -> left.getAdapter().getCount() == 21);
        assertEquals("左0", ((User) left.getAdapter().getItem(20)).getUsername());

        // as(viewer) signs the viewer back in after the extra voters signed up.
        as(viewer);
        result.findViewById(R.id.poll_left).performClick();
        // Twenty-one left votes plus the viewer's make 22, and the open home's hot card must
        // follow both the vote and the count.
        waitFor(() -> fetch(v.getId()).getVoted() == 1 && fetch(v.getId()).getOption1Num() == 22);
        waitFor(() -> item(hot, 0).getVoted() == 1);
        assertEquals(22, item(hot, 0).getOption1Num());
        result.findViewById(R.id.poll_right).performClick();
        // Switching to right moves the vote, so right goes from 2 to 3.
        waitFor(() -> fetch(v.getId()).getVoted() == 2 && fetch(v.getId()).getOption2Num() == 3);
        waitFor(() -> item(hot, 0).getVoted() == 2);

        // The viewer votes left through the API, outside the screen; after a refresh the left
        // button shows its selected background, and a tap on it then withdraws the vote.
        vote(v, 1);
        result.onRefresh();
        waitFor(() -> shadowOf(result.findViewById(R.id.poll_left).getBackground()).getCreatedFromResId() == R.drawable.poll_left_selected_1);
        result.findViewById(R.id.poll_left).performClick();
        waitFor(() -> fetch(v.getId()).getVoted() == 0);

        int shown = ShadowToast.shownToastCount();
        result.findViewById(R.id.share).performClick();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        int once = ShadowToast.shownToastCount() - shown;
        result.findViewById(R.id.share).performClick();
        // Each share here must toast exactly as often as the first one did.
        assertEquals(2 * once, ShadowToast.shownToastCount() - shown);

        // the divider under a followed voter goes when the row is recycled for a voter not followed
        result.onRefresh();
        waitFor(() -> "左20".equals(((User) left.getAdapter().getItem(0)).getUsername()));
        Answer<Count> follow = new Answer<>();
        RestAdapterFactory.getUserService().follows(((User) left.getAdapter().getItem(0)).getId(), follow);
        follow.await();
        // Refreshing after the follow brings the left list's first voter back marked followed.
        result.onRefresh();
        waitFor(() -> ((User) left.getAdapter().getItem(0)).getFollowed() == 1);
        // Row 0 is built fresh and then passed as the convertView for position 1, a voter not
        // followed, whose line must be hidden.
        View row = left.getAdapter().getView(0, null, left);
        assertEquals(View.VISIBLE, row.findViewById(R.id.line).getVisibility());
        assertEquals(View.GONE, left.getAdapter().getView(1, row, left).findViewById(R.id.line).getVisibility());
    }

    @Test
    public void bothTabsSurviveRecreation() {
        user("重建作者", "13600000401");
        Vote v = post("重建");
        vote(v, 1);
        // The intent carries the fetched vote and from = 1, so the screen opens without a card.
        Intent intent = new Intent(home(), ResultActivity_.class).putExtra("vote", fetch(v.getId())).putExtra("from", 1);
        ActivityController<ResultActivity_> screen = Robolectric.buildActivity(ResultActivity_.class, intent).setup();
        // The other tab is selected before recreate; both tab fragments must come back and the
        // left list must reload its one voter.
        screen.get().findViewById(R.id.header_tab1).performClick();
        ResultActivity result = screen.recreate().get();
        ListView left = (ListView) result.findViewById(R.id.list1);
        waitFor(() -> left.getAdapter() != null && left.getAdapter().getCount() == 1);
        // Exactly two fragments, so recreation adds no duplicate tabs.
        assertEquals(2, result.getSupportFragmentManager().getFragments().size());
    }
}
