/*
 * Tests voting from home cards: choosing a side, switching, withdrawing and voting again, with the
 * card's counts, ticks and background kept in step with the backend and with the newest list's
 * copy of the vote. It also covers two cards counting up at once, and votes kept while signed out.
 * Signed-out taps go into MainApp's vote history, keyed by vote id and limited to ten entries, and
 * are sent once the user logs in or completes registration. The private shows and held helpers
 * poll the card and the backend until the expected state appears.
 */
package com.garsatix.kutou.android.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.LoginActivity_;
import com.garsatix.kutou.android.activity.RegThirdActivity_;
import com.garsatix.kutou.android.domain.Code;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.fragment.HotFragment;
import com.garsatix.kutou.android.fragment.LatestFragment;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Voting on a card. */
public class VotingTest extends FeedBaseTest {

    @Test
    public void leftThenSwitchThenWithdrawWithCountsColoursAndOtherLists() {
        user("出题人", "13600000021");
        Vote v = post("左还是右");
        user("投票人", "13600000022");
        IndexActivity home = home();
        ListView hot = list(home, HotFragment.class, 1), latest = list(home, LatestFragment.class, 1);
        View card = card(hot, 0);

        card.findViewById(R.id.poll_left).performClick();
        shows(card, "1", "0", View.VISIBLE, View.INVISIBLE, R.drawable.poll_left_selected_1);
        // The backend must reach voted 1 with counts 1 and 0, and the newest tab's item must
        // match, since both lists show the same vote.
        held(v, 1, 1, 0);
        assertEquals(1, (int) item(latest, 0).getVoted());
        assertEquals(1, item(latest, 0).getOption1Num());

        // A tap on the other side switches the vote instead of adding one, so left falls back to
        // 0.
        card.findViewById(R.id.poll_right).performClick();
        shows(card, "0", "1", View.INVISIBLE, View.VISIBLE, R.drawable.poll_right_selected_1);
        held(v, 2, 0, 1);
        assertEquals(2, (int) item(latest, 0).getVoted());

        // Tapping layout_right while right is chosen withdraws the vote, resets both counts and
        // hides the layout view.
        card.findViewById(R.id.layout_right).performClick();
        shows(card, "0", "0", View.INVISIBLE, View.INVISIBLE, R.drawable.poll_left_normal_new);
        assertEquals(View.INVISIBLE, card.findViewById(R.id.layout).getVisibility());
        held(v, 0, 0, 0);
        assertEquals(0, (int) item(latest, 0).getVoted());
        assertEquals(0, item(latest, 0).getOption2Num());

        card.findViewById(R.id.poll_left).performClick();
        shows(card, "1", "0", View.VISIBLE, View.INVISIBLE, R.drawable.poll_left_selected_1);
        // Withdrawing from the left must redraw the count at once, without waiting for the
        // count-up.
        card.findViewById(R.id.layout_left).performClick();
        assertEquals("the card redraws at once", "0", text(card, R.id.poll_left_num));
        shows(card, "0", "0", View.INVISIBLE, View.INVISIBLE, R.drawable.poll_left_normal_new);
        held(v, 0, 0, 0);
    }

    @Test
    public void twoCardsTappedAtOnceEachCountUpTheirOwnNumbers() throws Exception {
        User admin = user("计票人", "13600000023");
        Vote a = post("甲"), b = post("乙");
        backend.setRole(admin.getId(), -1);
        Answer<Count> set = new Answer<>();
        // Only an admin may set counts, so the role is changed first; a starts at 9 and b at 20,
        // so the two cards count up to different numbers.
        RestAdapterFactory.getUserService().updatePolls(a.getId(), 9, 0, set);
        set.await();
        // set gets a fresh Answer before the second call, so the await reads that call's reply.
        RestAdapterFactory.getUserService().updatePolls(b.getId(), 20, 0, set = new Answer<>());
        set.await();
        user("连点人", "13600000024");
        ListView hot = list(home(), HotFragment.class, 2);
        View first = card(hot, 0), second = card(hot, 1);
        first.findViewById(R.id.poll_left).performClick();
        second.findViewById(R.id.poll_left).performClick();
        // Thread.sleep passes real time, which the looper's idle does not advance; the second idle
        // then runs what the timers posted.
        shadowOf(Looper.getMainLooper()).idle(); // the list redraws its cards
        Thread.sleep(2500); // and the count-up timers end
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 2; i++)
            assertEquals(item(hot, i).getOption1Num() + "", text(card(hot, i), R.id.poll_left_num));
    }

    /**
     * Polls until both counts show, then checks the ticks and the left button's drawable resource
     * at that moment.
     */
    private static void shows(View card, String left, String right, int leftTick, int rightTick, int leftBackground) {
        waitFor(() -> left.equals(text(card, R.id.poll_left_num)) && right.equals(text(card, R.id.poll_right_num)));
        assertEquals(leftTick, card.findViewById(R.id.vote_left_bg).getVisibility());
        assertEquals(rightTick, card.findViewById(R.id.vote_right_bg).getVisibility());
        assertEquals(leftBackground, shadowOf(card.findViewById(R.id.poll_left).getBackground()).getCreatedFromResId());
    }

    /**
     * Polls getVoteById as the signed-in user until the voted side and both counts all match.
     */
    private static void held(Vote v, int voted, int n1, int n2) {
        waitFor(() -> {
            Vote held = fetch(v.getId());
            return held.getVoted() == voted && held.getOption1Num() == n1 && held.getOption2Num() == n2;
        });
    }

    @Test
    public void signedOutVotesAreKeptAndSentAfterLoginTheEleventhOpensLogin() throws Exception {
        User author = user("十一题作者", "13600000031");
        List<Vote> votes = new ArrayList<>();
        // With no votes cast, hot puts the newest first: card 0 is votes[10] and card i is
        // votes[10 - i].
        for (int i = 0; i < 11; i++) votes.add(post("题目" + i));
        user("未登录者", "13600000032");
        signOut();
        IndexActivity home = home();
        ListView hot = list(home, HotFragment.class, 10);
        // a kept vote follows the card's taps: right, withdraw, then left
        View first = card(hot, 0);
        first.findViewById(R.id.poll_right).performClick();
        first.findViewById(R.id.poll_right).performClick();
        // The second right tap withdraws, which the history holds as -2 for this vote; the left
        // tap then replaces that entry.
        assertEquals(-2, (int) MainApp.getInstance().getVoteHistory().get(votes.get(10).getId()));
        first.findViewById(R.id.poll_left).performClick();
        // Cards 1 to 9 take right votes, making ten entries without any login screen yet.
        for (int i = 1; i < 10; i++) card(hot, i).findViewById(R.id.poll_right).performClick();
        assertNull(started());
        assertEquals(10, MainApp.getInstance().getVoteHistory().size());

        // with ten kept, the next tap opens the login screen and is not kept
        card(hot, 10);
        waitFor(() -> hot.getAdapter().getCount() - 1 == 11);
        card(hot, 10).findViewById(R.id.poll_left).performClick();
        Intent login = started();
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        assertEquals(10, MainApp.getInstance().getVoteHistory().size());

        // Login sends the ten kept votes; as(author) then reads the counts as a user other than
        // the voter.
        login(login, "13600000032");
        as(author);
        waitFor(() -> fetch(votes.get(1).getId()).getOption2Num() == 1);
        assertEquals(1, fetch(votes.get(10).getId()).getOption1Num());
        for (int i = 1; i < 10; i++) assertEquals(1, fetch(votes.get(i).getId()).getOption2Num());
        // The eleventh tap was never kept, so votes[0] gets no vote.
        assertEquals(0, fetch(votes.get(0).getId()).getOption1Num());
    }

    @Test
    public void aVoteKeptSignedOutIsSentAfterRegistration() throws Exception {
        User author = user("注册前作者", "13600000033");
        Vote v = post("注册前投");
        signOut();
        IndexActivity home = home();
        card(list(home, HotFragment.class, 1), 0).findViewById(R.id.poll_left).performClick();
        assertEquals(1, (int) MainApp.getInstance().getVoteHistory().get(v.getId()));

        // the last registration step, as RegSecondActivity starts it with the code the SMS brought
        Answer<Code> code = new Answer<>();
        // Requesting a code makes the backend send one that sentCode can then report, and the
        // registration step needs it.
        RestAdapterFactory.getUserService().getCode("13600000034", code);
        code.await();
        // RegThirdActivity opens directly with phone and code, skipping the earlier steps.
        Activity reg = open(RegThirdActivity_.intent(home).phonenum("13600000034").code(backend.sentCode("13600000034")).get());
        type(reg, R.id.nickname, "新注册者");
        type(reg, R.id.password, "secret");
        reg.findViewById(R.id.next).performClick();
        waitFor(reg::isFinishing);
        as(author);
        // The kept left vote reaches the backend once registration completes.
        waitFor(() -> fetch(v.getId()).getOption1Num() == 1);
    }
}
