/*
 * Covers notifications and the empty state of the chat tab. In the first test b follows a, votes
 * on a's vote and comments on it, and c sends a chat to a. Signed in as a, the chat tab lists the
 * system conversation first and c's second. The system one opens a notification list with the
 * three events, newest first, each opening its own screen. The second test checks that a user with
 * no conversations or notifications sees the empty message on both screens.
 */
package com.garsatix.kutou.android.social;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.NotificationActivity_;
import com.garsatix.kutou.android.activity.ResultActivity_;
import com.garsatix.kutou.android.activity.UserHomeActivity_;
import com.garsatix.kutou.android.domain.Comment;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.Message;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.server.Backend;

import io.rong.imlib.RongIMClient;

import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTest extends SocialTest {

    @Test
    public void followVoteAndCommentShowAsNotificationsAndOpenTheirScreens() {
        Account b = account("通知乙", "13400000052");
        Account c = account("通知丙", "13400000053");
        Account a = account("通知甲", "13400000051");
        Vote vote = post("豆浆还是牛奶");
        as(b.user);
        followUser(a.id());
        call((Answer<Count> v) -> RestAdapterFactory.getUserService().vote(vote.getId(), 2, v));
        Comment comment = new Comment();
        comment.setVoteId(vote.getId());
        comment.setContent("都好喝");
        call((Answer<Comment.L> l) -> RestAdapterFactory.getUserService().comment(comment, l));
        RongIMClient.sendFrom(c.id(), a.id(), chat("你好", c.user, a.user));
        as(a.user);

        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(R.id.tab_chat).performClick();
        ListView chats = (ListView) tab(index, 3).findViewById(R.id.list);
        waitFor(() -> chats.getAdapter().getCount() == 2);
        // The system conversation is identified by its sender id.
        assertEquals(Backend.SYSTEM_ID, ((RongIMClient.Conversation) chats.getItemAtPosition(0)).getSenderUserId());
        assertEquals("通知丙", text(row(chats, 1), R.id.nickname));
        NotificationActivity_ notes = Robolectric.buildActivity(NotificationActivity_.class,
                check(NotificationActivity_.class, tap(chats, 0))).setup().get();
        ListView list = (ListView) notes.findViewById(R.id.list);
        waitFor(() -> items(list, Message.class).size() == 3);
        // The types come in reverse order of the follow, vote and comment above.
        assertEquals(asList(2, 1, 0), items(list, Message.class).stream().map(Message::getType).collect(Collectors.toList()));
        // Rows have a height only after layout, so this waits until the list has laid out more
        // than the three rows.
        waitFor(() -> list.getChildCount() > 3);
        for (int i = 0; i < 3; i++) {
            View shown = list.getChildAt(i);
            assertTrue(shown.isShown() && shown.getHeight() > 0 && !text(shown, R.id.content).isEmpty());
            // The follow row at position 2 shows an avatar; the two vote rows show an image.
            assertTrue(shown.findViewById(i == 2 ? R.id.avatar : R.id.image).isShown());
        }

        Intent comments = check(ResultActivity_.class, tap(list, 0));
        // The comment opens the result screen with from 1 and the vote; the vote notification
        // opens it with from 0.
        assertEquals(1, comments.getIntExtra("from", -1));
        assertEquals(vote.getId(), ((Vote) comments.getSerializableExtra("vote")).getId());
        Intent result = check(ResultActivity_.class, tap(list, 1));
        assertEquals(0, result.getIntExtra("from", -1));
        Intent follower = check(UserHomeActivity_.class, tap(list, 2));
        assertEquals(b.id(), follower.getStringExtra("userid"));
        // a follow from someone with no avatar, on the recycled row of a vote notification
        items(list, Message.class).get(2).getFromUser().setAvatar(null);
        // Reuses the row view of a vote notification for the follow row. The adapter must show the
        // follow layout and hide the image the old row showed, even when the follower has no
        // avatar.
        View reused = list.getAdapter().getView(2, list.getChildAt(1), list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.layout).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void noConversationsOrNotificationsShowTheEmptyMessage() {
        account("通知丁", "13400000054");
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(R.id.tab_chat).performClick();
        View chats = tab(index, 3);
        // With no conversations the alert shows in place of the swipe layout.
        assertEquals(View.VISIBLE, chats.findViewById(R.id.alert).getVisibility());
        assertEquals(View.GONE, chats.findViewById(R.id.mSwipeLayout).getVisibility());

        NotificationActivity_ notes = Robolectric.buildActivity(NotificationActivity_.class).setup().get();
        // The notification screen learns it is empty from a request, so its alert is awaited.
        waitFor(() -> notes.findViewById(R.id.alert).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, notes.findViewById(R.id.mSwipeLayout).getVisibility());
    }
}
