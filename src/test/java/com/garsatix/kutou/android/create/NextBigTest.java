/*
 * Robolectric tests for the poll screen of a special, its option grid adapter and the live result
 * screen. Each test seeds the backend with a type-1 special that has two prizes and four options.
 * It opens the poll screen through `open`, which waits until the grid has built its rows, and
 * locates rows through `option`, which maps an option index to a column and row. The flows checked
 * are: choosing one option, submitting, reopening as someone who has voted, signed-out and admin
 * visitors, and the result screen updating every open screen while the admin stops the poll and
 * draws a prize.
 */
package com.garsatix.kutou.android.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatix.kutou.android.AppTest;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.LoginActivity_;
import com.garsatix.kutou.android.activity.NextBigActivity_;
import com.garsatix.kutou.android.activity.NextBigResultActivity_;
import com.garsatix.kutou.android.adapter.NextBigAdapter;
import com.garsatix.kutou.android.domain.NextBig;
import com.garsatix.kutou.android.domain.NextBigOption;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.CheckBox;
import com.garsatix.kutou.android.widget.StaggeredGridView;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NextBigTest extends AppTest {
    private static final String[] OPTIONS = {"甲", "乙", "丙", "丁"};

    private String special() {
        // Type 1 is the kind of special the specials list opens on the poll screen, with "上海" as
        // its location.
        String special = backend.addSpecial(1, "年度人物", "年度人物评选", null, "上海", null, null);
        // Two prizes and the four `OPTIONS` give a grid of two columns holding two rows each, and
        // a prize list of two rows on the result screen.
        backend.addNextBig(special, "iPhone", new String[] {"一等奖", "二等奖"}, OPTIONS, null);
        return special;
    }

    private NextBigActivity_ open(String special) {
        // The extras match what the specials list sends, so the screen shows "年度人物" as its name.
        Intent intent = NextBigActivity_.intent(RuntimeEnvironment.getApplication()).special(special).from_name("年度人物")
                .from_location("上海").get();
        NextBigActivity_ screen = Robolectric.buildActivity(NextBigActivity_.class, intent).setup().get();
        // The grid's first child holds the columns, and each column holds that column's rows.
        ViewGroup grid = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.gridview)).getChildAt(0);
        // Options are dealt across two columns, so column 0 gets options 0 and 2; two rows there
        // means all four options are built before any test touches them.
        waitFor(() -> ((ViewGroup) grid.getChildAt(0)).getChildCount() == 2);
        return screen;
    }

    /** The option's row in the two-column grid. */
    private static View option(NextBigActivity_ screen, int i) {
        // Same path as in `open`: grid, then its column container, then a column, then a row.
        ViewGroup grid = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.gridview)).getChildAt(0);
        // Even indexes go to column 0 and odd ones to column 1, in order; for example, i = 3 gives
        // column 1, row 1.
        return ((ViewGroup) grid.getChildAt(i % 2)).getChildAt(i / 2);
    }

    private static TextView textView(android.app.Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    private static NextBig nextBig(String special) {
        // Asks through the REST service, so the result reflects the signed-in user (voted option,
        // admin view) rather than the backend directly.
        Answer<NextBig> nb = new Answer<>();
        RestAdapterFactory.getSpecialService().listNextBigs(special, nb);
        return nb.await().body;
    }

    @Test
    public void chooseSubmitAndReopen() {
        String special = special();
        signUp("投票人一", "13500000301", "secret");
        NextBigActivity_ screen = open(special);
        // Both buttons are looked up once and then reused after the grid changes.
        TextView submit = textView(screen, R.id.submit), cancel = textView(screen, R.id.cancel);
        assertEquals("年度人物", textView(screen, R.id.name).getText().toString());
        assertEquals("乙", ((TextView) option(screen, 1).findViewById(R.id.title)).getText().toString());
        assertEquals("提交", submit.getText().toString());
        // Submit starts disabled until an option is ticked.
        assertFalse(submit.isEnabled());

        option(screen, 0).findViewById(R.id.image).performClick();
        assertTrue(submit.isEnabled());
        // Cancel clears the choice: submit turns off again and option 0's checkbox is unticked.
        cancel.performClick();
        assertFalse(submit.isEnabled());
        assertFalse(((CheckBox) option(screen, 0).findViewById(R.id.checkbox)).isChecked());
        // Ticking 2 and then 1 must leave only 1 ticked, so only one choice is ever held.
        option(screen, 2).findViewById(R.id.image).performClick();
        option(screen, 1).findViewById(R.id.image).performClick();
        assertTrue(submit.isEnabled());
        assertFalse(((CheckBox) option(screen, 2).findViewById(R.id.checkbox)).isChecked());
        submit.performClick();
        // Submitting goes over the network and closes the screen only when the answer arrives, so
        // the test waits on `isFinishing`.
        waitFor(screen::isFinishing);
        Intent results = shadowOf(screen).getNextStartedActivity();
        assertEquals(NextBigResultActivity_.class.getName(), results.getComponent().getClassName());
        // The server now reports "乙" (option 1) as this user's vote, not just the screen's state.
        assertEquals("乙", nextBig(special).getPolled_name());

        NextBigActivity_ again = open(special);
        // After voting, the same screen shows "查看结果", hides cancel and ticks the option already
        // chosen.
        assertEquals("查看结果", textView(again, R.id.submit).getText().toString());
        assertEquals(View.INVISIBLE, textView(again, R.id.cancel).getVisibility());
        assertTrue(((CheckBox) option(again, 1).findViewById(R.id.checkbox)).isChecked());
        textView(again, R.id.submit).performClick();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        // The result screen receives the whole NextBig as the serializable "nextBig" extra, with
        // this user's vote counted on option 1.
        NextBig shown = (NextBig) shadowOf(again).getNextStartedActivity().getSerializableExtra("nextBig");
        assertEquals(1, shown.getOptions()[1].getPollNums());
    }

    @Test
    public void oneTickWhenRowsAreBuiltAgainOrReused() {
        String special = special();
        NextBigActivity_ screen = open(special);
        NextBigAdapter adapter = (NextBigAdapter) ((StaggeredGridView) screen.findViewById(R.id.gridview)).getAdapter();
        // A second adapter over the same options builds a row of its own; the checks below still
        // find a single tick on the screen's grid.
        new NextBigAdapter(screen, Arrays.asList(nextBig(special).getOptions())).getView(3, null, null);
        option(screen, 1).findViewById(R.id.image).performClick();
        // Rebuilding row 1 with no view to reuse must still leave it tied to the shared choice, so
        // ticking 2 next unticks it.
        adapter.getView(1, null, null); // built again, as when a grid measures
        option(screen, 2).findViewById(R.id.image).performClick();
        assertFalse(((CheckBox) option(screen, 1).findViewById(R.id.checkbox)).isChecked());
        // rows reused: 0's shows the ticked 2, 2's shows 0, then a disabled option
        View zero = adapter.getView(2, option(screen, 0), null), two = adapter.getView(0, option(screen, 2), null);
        // The row that showed option 2 now shows option 0, which is not chosen, so its box must be
        // unticked.
        assertFalse(((CheckBox) two.findViewById(R.id.checkbox)).isChecked());
        // Clicking through the reused row chooses option 0, so the other reused row, now showing
        // option 2, loses its tick.
        two.findViewById(R.id.image).performClick();
        assertFalse(((CheckBox) zero.findViewById(R.id.checkbox)).isChecked());
        ((NextBigOption) adapter.getItem(3)).setEnable(false);
        // Binding disabled option 3 into the row of the chosen option must not drop the choice, so
        // submit stays enabled.
        adapter.getView(3, two, null);
        assertTrue(textView(screen, R.id.submit).isEnabled());
    }

    @Test
    public void signedOutSubmitAsksForLoginAndAdminsManage() {
        String special = special();
        // Clearing both session and user makes the app treat the visitor as signed out.
        MainApp.getInstance().setSession(null);
        MainApp.getInstance().setLoggedUser(null);
        NextBigActivity_ screen = open(special);
        option(screen, 0).findViewById(R.id.image).performClick();
        textView(screen, R.id.submit).performClick();
        // The login screen's start is read from the application's shadow, not the activity's.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        // The poll screen stays open behind the login screen.
        assertFalse(screen.isFinishing());
        settle(200);
        // After a pause for any request to land, option 0 still has no votes, so a signed-out
        // submit never polls.
        assertEquals(0, nextBig(special).getOptions()[0].getPollNums());

        User admin = signUp("管理员二", "13500000302", "secret");
        // Role -1 is the one these tests use for admins; admins get the management label instead
        // of submit.
        backend.setRole(admin.getId(), -1);
        NextBigActivity_ manage = open(special);
        assertEquals("管理投票", textView(manage, R.id.submit).getText().toString());
        assertEquals(View.INVISIBLE, textView(manage, R.id.cancel).getVisibility());
    }

    @Test
    public void liveResultsOnEveryScreen() {
        String special = special();
        String[] voters = {"投票人甲", "投票人乙", "投票人丙"};
        // Two voters pick option 0 and one picks option 1, giving counts 2, 1, 0, 0 that the pie
        // checks below.
        int[] picks = {0, 0, 1};
        for (int i = 0; i < voters.length; i++) {
            signUp(voters[i], "1350000040" + i, "secret");
            Answer<NextBig> poll = new Answer<>();
            RestAdapterFactory.getSpecialService().polls(special, picks[i], poll);
            poll.await();
        }
        // Fetched while the last voter is signed in, so it is the viewer's copy of the poll.
        NextBig asViewer = nextBig(special);
        User admin = signUp("管理员三", "13500000410", "secret");
        backend.setRole(admin.getId(), -1);
        // Fetched after the admin signs up, so it is the admin's copy; result screens for both are
        // opened from these copies.
        NextBig asAdmin = nextBig(special);
        backend.secondMillis = 30;

        List<NextBigResultActivity_> screens = new ArrayList<>();
        // Admin first, so `screens.get(0)` is the admin's screen and index 1 the viewer's.
        for (NextBig nb : new NextBig[] {asAdmin, asViewer}) {
            Intent intent = NextBigResultActivity_.intent(RuntimeEnvironment.getApplication()).nextBig(nb).from_title("年度人物").get();
            screens.add(Robolectric.buildActivity(NextBigResultActivity_.class, intent).setup().get());
        }
        NextBigResultActivity_ adminScreen = screens.get(0), viewer = screens.get(1);
        // Only the admin's screen shows the stop button.
        assertEquals(View.VISIBLE, textView(adminScreen, R.id.stop).getVisibility());
        assertEquals(View.INVISIBLE, textView(viewer, R.id.stop).getVisibility());
        assertEquals("冠军奖品： iPhone", textView(viewer, R.id.gift).getText().toString());
        assertEquals("投票进行中", textView(viewer, R.id.num).getText().toString());
        ListView prizes = (ListView) adminScreen.findViewById(R.id.list);
        assertEquals(2, prizes.getAdapter().getCount());
        // each prize row shows its rank's icon, each rank another one
        int[] icons = new int[2];
        for (int i = 0; i < 2; i++) {
            ImageView icon = (ImageView) prizes.getAdapter().getView(i, null, prizes).findViewById(R.id.icon);
            // One pixel from each icon's bitmap stands for the icon, so two different ranks must
            // give two different colours.
            icons[i] = ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(16, 16);
        }
        assertNotEquals(icons[0], icons[1]);
        // Both screens need their sockets connected before stop, or one would miss the broadcast.
        settle(500); // both sockets connected

        textView(adminScreen, R.id.stop).performClick();
        // Stop disables itself at once, so it cannot be pressed twice.
        assertFalse(textView(adminScreen, R.id.stop).isEnabled());
        for (NextBigResultActivity_ s : screens) {
            waitFor(() -> textView(s, R.id.num).getText().toString().equals("10"));
            // The text size is stored in pixels; dividing by scaledDensity gives sp, which must be
            // about 110 (within 0.5).
            assertEquals(110f, textView(s, R.id.num).getTextSize() / s.getResources().getDisplayMetrics().scaledDensity, 0.5f);
        }
        for (NextBigResultActivity_ s : screens) {
            PieChart chart = (PieChart) s.findViewById(R.id.chart);
            // After the poll stops each screen hides `lay1` and shows the pie, with slice values
            // equal to the vote counts 2, 1, 0.
            waitFor(() -> chart.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, s.findViewById(R.id.lay1).getVisibility());
            List<Entry> slices = chart.getData().getDataSet().getYVals();
            assertEquals(2f, slices.get(0).getVal(), 0);
            assertEquals(1f, slices.get(1).getVal(), 0);
            assertEquals(0f, slices.get(2).getVal(), 0);
        }

        // the admin draws the first prize among the winning option's voters and confirms it
        prizes.getAdapter().getView(0, null, prizes).findViewById(R.id.button).performClick();
        // The draw answers over the network, so the test waits for the confirm dialog under the
        // tag "dialog".
        waitFor(() -> adminScreen.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment dialog = (DialogFragment) adminScreen.getSupportFragmentManager().findFragmentByTag("dialog");
        String content = ((TextView) dialog.getDialog().findViewById(R.id.alert_content)).getText().toString();
        // The winner's name sits between '[' and ']' in the confirm text.
        String winner = content.substring(content.indexOf('[') + 1, content.indexOf(']'));
        // Only 投票人甲 and 投票人乙 voted for option 0, which has the most votes, so the winner must be
        // one of them.
        assertTrue(winner.equals("投票人甲") || winner.equals("投票人乙"));
        assertEquals("确定[" + winner + "]为一等奖得主吗？", content);
        dialog.getDialog().findViewById(R.id.ok).performClick();
        for (NextBigResultActivity_ s : screens) {
            ListView list = (ListView) s.findViewById(R.id.list);
            // Confirming pushes the winner to every open screen; the first prize row shows the
            // name, and the second prize, not yet drawn, stays blank.
            waitFor(() -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText()
                    .toString().equals(winner));
            assertEquals("", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.name)).getText().toString());
        }
        // The server keeps the winner as the first entry of the first prize's results.
        assertEquals(winner, nextBig(special).getResults()[0][0]);

        String three = backend.addSpecial(1, "三选一", "三选一", null, "上海", null, null);
        backend.addNextBig(three, "iPhone", new String[] {"一等奖"}, new String[] {"甲", "乙", "丙"}, null);
        Intent intent = NextBigResultActivity_.intent(RuntimeEnvironment.getApplication()).nextBig(nextBig(three)).get();
        PieChart pie = (PieChart) Robolectric.buildActivity(NextBigResultActivity_.class, intent).setup().get().findViewById(R.id.chart);
        // With three options the pie has three slices, so the slice count follows the option
        // count.
        assertEquals(3, pie.getData().getDataSet().getYVals().size());
    }
}
