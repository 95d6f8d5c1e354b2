/*
 * Covers one-to-one chat from the conversation screen. The first test sends a message from the
 * last account made to b and checks it on the right of the thread, in b's conversation list and in
 * the chat tab. It then checks that a message from c does not join the open thread while a reply
 * from b does, on the left. The second test sends while disconnected, sees the row marked failed,
 * reconnects and resends by tapping the mark. It then checks that sending with no chat client
 * leaves the send button enabled.
 */
package com.garsatix.kutou.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.ConversationActivity_;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.domain.User;

import io.rong.imlib.RongIMClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ChatTest extends SocialTest {

    @Test
    public void aMessageShowsInBothListsAndAReplyArrives() {
        Account b = account("聊天乙", "13400000061");
        Account c = account("聊天戊", "13400000065");
        Account a = account("聊天甲", "13400000062");
        restartApp();
        // b's home screen opens the conversation with b through its message button.
        UserHomeTest.home(b.id()).findViewById(R.id.message).performClick();
        ConversationActivity_ talk = open(check(ConversationActivity_.class, started()));
        EditText content = (EditText) talk.findViewById(R.id.content);
        ListView list = (ListView) talk.findViewById(R.id.list);

        talk.findViewById(R.id.send).performClick();
        // An empty input is refused with a toast before anything is sent.
        assertEquals("不能发送空内容", toast());
        content.setText("周末打球吗");
        talk.findViewById(R.id.send).performClick();
        // Both conditions are awaited: the row must be added and the input cleared after the send.
        waitFor(() -> list.getAdapter().getCount() == 1 && content.getText().length() == 0);
        assertEquals("周末打球吗", text(row(list, 0), R.id.conversation_message_content_right_tv));

        // The peer seen from b's side is a, so a is the user signed in here.
        assertEquals(a.id(), b.chat.getConversationList().get(0).getTargetId());
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(R.id.tab_chat).performClick();
        ListView chats = (ListView) tab(index, 3).findViewById(R.id.list);
        waitFor(() -> chats.getAdapter().getCount() == 1);
        assertEquals("聊天乙", text(row(chats, 0), R.id.nickname));
        assertEquals("周末打球吗", text(row(chats, 0), R.id.content));
        chats.performItemClick(null, 0, 0);
        // A one-slot array lets the lambda store the intent it sees.
        Intent[] again = new Intent[1];
        waitFor(() -> (again[0] = started()) != null);
        assertEquals(b.id(), ((User) again[0].getSerializableExtra("user")).getId());

        RongIMClient.sendFrom(c.id(), a.id(), chat("在吗", c.user, a.user));
        // Gives the message from c time to arrive, so the unchanged count shows it was kept out of
        // the thread with b.
        settle(100);
        assertEquals(1, list.getAdapter().getCount());
        RongIMClient.sendFrom(b.id(), a.id(), chat("好啊", b.user, a.user));
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("好啊", text(row(list, 1), R.id.conversation_message_content_left_tv));
        assertEquals("好啊", text(row(chats, 0), R.id.content));
    }

    @Test
    public void aFailedSendShowsAsFailedAndResendsOnTapOnceConnected() {
        Account b = account("聊天丁", "13400000063");
        Account a = account("聊天丙", "13400000064");
        // The chat token is read before disconnecting so the same connection can be made again
        // later.
        String token = ACache.get(MainApp.getInstance()).getAsString("chat-token");
        MainApp.getChatInstance().disconnect(false);
        ConversationActivity_ talk = Robolectric.buildActivity(ConversationActivity_.class,
                new Intent(MainApp.getInstance(), ConversationActivity_.class).putExtra("user", b.user)).setup().get();
        ListView list = (ListView) talk.findViewById(R.id.list);

        ((EditText) talk.findViewById(R.id.content)).setText("在吗");
        talk.findViewById(R.id.send).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        View failed = row(list, 0).findViewById(R.id.conversation_message_send_failed);
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertEquals("未连接聊天服务器", toast());
        // Nothing reached b while disconnected.
        assertTrue(b.chat.getLatestMessages(RongIMClient.ConversationType.PRIVATE, a.id(), 5).isEmpty());

        MainApp.getInstance().connectChatServer(token);
        settle(100);
        failed.performClick();
        // The row is built again because row returns a new view on each call, so the view held in
        // failed would not show the change.
        waitFor(() -> row(list, 0).findViewById(R.id.conversation_message_send_failed).getVisibility() == View.GONE);
        assertEquals(1, b.chat.getLatestMessages(RongIMClient.ConversationType.PRIVATE, a.id(), 5).size());
        // The resend replaces the failed row rather than adding a second one.
        assertEquals(1, list.getAdapter().getCount());

        // With the static client cleared, sending must not crash and must leave the button usable.
        ReflectionHelpers.setStaticField(MainApp.class, "rongIMClient", null);
        ConversationActivity_ off = Robolectric.buildActivity(ConversationActivity_.class, talk.getIntent()).setup().get();
        ((EditText) off.findViewById(R.id.content)).setText("在吗");
        off.findViewById(R.id.send).performClick();
        assertTrue(off.findViewById(R.id.send).isEnabled());
        // Reconnects so the app is left connected after the test.
        MainApp.getInstance().connectChatServer(token);
        settle(100);
    }
}
