/*
 * Robolectric tests for the specials tab of the home screen. The device's last known GPS fix is
 * set through the location manager's shadow, and the list shows the specials for that place. A
 * type-1 special opens the poll screen; any other type opens a paged list of its votes. That list
 * follows "NeedRefresh" broadcasts and stops listening when destroyed, and the specials list
 * reloads after a move and a restart. With no specials, the tab shows its message instead of the
 * list.
 */
package com.garsatix.kutou.android.create;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatix.kutou.android.AppTest;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.NextBigActivity_;
import com.garsatix.kutou.android.activity.SpecialVotesListActivity;
import com.garsatix.kutou.android.domain.Special;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.PageListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

public class SpecialTest extends AppTest {

    private ListView openSpecialsTab(IndexActivity home) {
        home.findViewById(R.id.tab_special).performClick();
        // The specials tab's fragment is found under the tag "tab1".
        return (ListView) home.getSupportFragmentManager().findFragmentByTag("tab1").getView().findViewById(R.id.list);
    }

    private static String name(ListView list, int position) {
        return ((Special) list.getAdapter().getItem(position)).getName();
    }

    @Test
    public void specialsNearTheDeviceOpenTheirScreens() throws Exception {
        User admin = signUp("专题管理员", "13500000201", "secret");
        backend.setRole(admin.getId(), -1);
        // One special with no location, one in Shanghai and one in Beijing, each type 0 except the
        // type-1 poll.
        String everywhere = backend.addSpecial(0, "早餐大战", "早餐吃什么", null, null, null, null);
        String poll = backend.addSpecial(1, "年度人物", "年度人物评选", null, "上海", 121.47, 31.23);
        backend.addSpecial(0, "北京小吃", "北京小吃", null, "北京", 116.40, 39.90);
        // Eleven votes, one more than a page of ten, so a second page is needed.
        for (int i = 0; i < 11; i++) {
            QueryImageTest.post("早餐" + i, "粥", "面", everywhere);
        }
        Location shanghai = new Location(LocationManager.GPS_PROVIDER);
        shanghai.setLongitude(121.47);
        shanghai.setLatitude(31.23);
        shanghai.setTime(System.currentTimeMillis());
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // The screen reads this fix as the device's position: Shanghai.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, shanghai);

        ActivityController<IndexActivity> screen = Robolectric.buildActivity(IndexActivity.class).setup();
        IndexActivity home = screen.get();
        ListView list = openSpecialsTab(home);
        // After a pause, leaving and reopening the tab brings up the list for the fix.
        settle(500);
        home.findViewById(R.id.tab_home).performClick();
        openSpecialsTab(home);
        // From Shanghai the list holds the poll and the special with no location, but not Beijing.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("年度人物", name(list, 0));
        assertEquals("早餐大战", name(list, 1));

        // type 1: the NextBig poll
        list.performItemClick(null, 0, 0);
        // Opening the poll passes the special's id, name and location as extras.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(NextBigActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(poll, next.getStringExtra("special"));
        assertEquals("年度人物", next.getStringExtra("from_name"));
        assertEquals("上海", next.getStringExtra("from_location"));

        // other types: the special's votes, ten a page, kept up to date by "NeedRefresh"
        list.performItemClick(null, 1, 1);
        Intent votesIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(SpecialVotesListActivity.class.getName(), votesIntent.getComponent().getClassName());
        ActivityController<SpecialVotesListActivity> votesScreen = Robolectric.buildActivity(SpecialVotesListActivity.class, votesIntent).setup();
        SpecialVotesListActivity votes = votesScreen.get();
        assertEquals("早餐吃什么", ((TextView) votes.findViewById(R.id.title)).getText().toString());
        PageListView votesList = (PageListView) votes.findViewById(R.id.list);
        // The list may carry footer views, so only the rows above them are counted.
        waitFor(() -> votesList.getAdapter().getCount() - votesList.getFooterViewsCount() == 10);
        Vote top = (Vote) votesList.getAdapter().getItem(0);
        // The newest vote, "早餐10", comes first.
        assertEquals("早餐10", top.getTitle());
        // Reporting the whole list as visible counts as reaching the end, which loads the next
        // page.
        votesList.onScroll(votesList, 0, votesList.getAdapter().getCount(), votesList.getAdapter().getCount());
        waitFor(() -> votesList.getAdapter().getCount() - votesList.getFooterViewsCount() == 11);
        // The second page adds the oldest vote, "早餐0", as row 10.
        assertEquals("早餐0", ((Vote) votesList.getAdapter().getItem(10)).getTitle());

        Answer<Vote> fresh = new Answer<>();
        RestAdapterFactory.getVoteService().getVoteById(top.getId(), fresh);
        Vote changed = fresh.await().body;
        changed.setOption1Num(7);
        // The broadcast carries the changed vote, and the list replaces its row with it.
        votes.sendBroadcast(new Intent("NeedRefresh").putExtra("vote", changed));
        waitFor(() -> ((Vote) votesList.getAdapter().getItem(0)).getOption1Num() == 7);
        votesScreen.pause().stop().destroy();
        // After destroy, none of the activity's inner receivers are still registered for
        // "NeedRefresh".
        assertEquals(0, shadowOf(votes.getApplication()).getReceiversForIntent(new Intent("NeedRefresh")).stream()
                .filter(r -> r.getClass().getEnclosingClass() == SpecialVotesListActivity.class).count());

        // back from the special in Beijing: the next fix reloads the list
        shanghai.setLongitude(116.40);
        shanghai.setLatitude(39.90);
        // The fix moves to Beijing's coordinates.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, shanghai);
        // Coming back to the home screen triggers a new fix read, and the list reloads with the
        // Beijing special first.
        screen.pause().stop().restart().start().resume();
        waitFor(() -> name(list, 0).equals("北京小吃"));
    }

    @Test
    public void noSpecialsShowsTheMessage() {
        // With no user and no specials seeded, the specials request returns nothing.
        MainApp.getInstance().setLoggedUser(null);
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        ListView list = openSpecialsTab(home);
        View alert = home.getSupportFragmentManager().findFragmentByTag("tab1").getView().findViewById(R.id.alert);
        waitFor(() -> alert.getVisibility() == View.VISIBLE);
        // The message shows and the empty list is hidden.
        assertEquals(View.GONE, list.getVisibility());
    }
}
