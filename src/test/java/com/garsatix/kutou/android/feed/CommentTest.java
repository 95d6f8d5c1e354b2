/*
 * Exercises comments on the result screen reached from a card's comment button: rejecting an empty
 * send, posting, replying to another commenter, liking a comment, and paging twenty at a time.
 * Each step is checked in the on-screen comment list and against the backend through the private
 * comments(v) helper. The hot and newest lists of the same home must follow the new comment count.
 * The home activity and its card views stay alive throughout, so updates must reach them without a
 * rebuild.
 */
package com.garsatix.kutou.android.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.ResultActivity;
import com.garsatix.kutou.android.domain.Comment;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.fragment.CommentFragment;
import com.garsatix.kutou.android.fragment.HotFragment;
import com.garsatix.kutou.android.fragment.LatestFragment;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Comments on the result screen, from a card's comment button. */
public class CommentTest extends FeedBaseTest {

    @Test
    public void postReplyLikePageAndTheFeedFollows() throws Exception {
        user("评论作者", "13600000301");
        Vote v = post("评一评");
        User first = user("甲评论者", "13600000302");
        IndexActivity home = home();
        ListView hot = list(home, HotFragment.class, 1);
        card(hot, 0).findViewById(R.id.commentLayout).performClick();
        Intent intent = started();
        // A from extra of 1 marks an opening from the comment button; the title tap in ResultTest
        // gives 0.
        assertEquals(1, intent.getIntExtra("from", -1));
        ResultActivity result = open(intent);
        ListView comments = (ListView) fragment(result, CommentFragment.class).getView().findViewById(R.id.list);
        // the comment bar (rows have their own content and nickname views)
        View bar = result.findViewById(R.id.commentLayout);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // An empty send shows a toast and posts nothing, which the backend count of 0 confirms.
        result.findViewById(R.id.send).performClick();
        assertEquals("不能发表空评论", ShadowToast.getTextOfLatestToast());
        assertEquals(0, comments(v).size());

        type(bar, R.id.content, "第一条评论");
        result.findViewById(R.id.send).performClick();
        waitFor(() -> comments.getAdapter().getCount() == 1);
        // The content box clears after a successful send.
        assertEquals("", text(bar, R.id.content));
        assertEquals("第一条评论", comments(v).get(0).getContent());
        // The still-open home's hot card must pick up the new count and the latest comment line,
        // shown as nickname, a space, then content.
        View card = card(hot, 0);
        waitFor(() -> "1".equals(text(card, R.id.comments_num)));
        assertEquals("甲评论者 第一条评论", text(card, R.id.comment));
        assertEquals(1, item(list(home, LatestFragment.class, 1), 0).getCommentNum().intValue());

        // another user replies to the first commenter and likes the comment
        user("乙回复者", "13600000303");
        // A tap on a comment row while signed in as another user makes that row's author the reply
        // target, shown in target_lay.
        card(comments, 0).findViewById(R.id.layout).performClick();
        assertEquals(View.VISIBLE, result.findViewById(R.id.target_lay).getVisibility());
        assertEquals("回复 甲评论者", text(bar, R.id.nickname));
        type(bar, R.id.content, "同意");
        result.findViewById(R.id.send).performClick();
        waitFor(() -> comments.getAdapter().getCount() == 2);
        // The newest comment sits at position 0, so the reply is row 0 and the first comment moves
        // to row 1.
        assertEquals("回复@甲评论者: 同意", text(card(comments, 0), R.id.content));
        Comment reply = comments(v).get(0);
        // The reply's parent id is the first commenter's user id, not a comment id.
        assertEquals(first.getId(), reply.getParentId());
        assertEquals("甲评论者", reply.getParentName());
        waitFor(() -> "2".equals(text(card, R.id.comments_num)));

        // layout_right on row 1 likes the first comment, so its on-screen like count and its
        // backend like count both become 1.
        card(comments, 1).findViewById(R.id.layout_right).performClick();
        waitFor(() -> "1".equals(text(card(comments, 1), R.id.like_num)));
        assertEquals(1, comments(v).get(1).getLikeNum().intValue());
        // close clears the reply target and hides target_lay again.
        result.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, result.findViewById(R.id.target_lay).getVisibility());

        // paging: 20 a page
        for (int i = 0; i < 20; i++) {
            Comment c = new Comment();
            c.setVoteId(v.getId());
            c.setContent("批量" + i);
            Answer<Comment.L> a = new Answer<>();
            RestAdapterFactory.getUserService().comment(c, a);
            a.await();
        }
        // A refresh reloads page one: the twenty batch comments, with batch 19 first.
        result.onRefresh();
        waitFor(() -> "批量19".equals(((Comment) comments.getAdapter().getItem(0)).getContent()));
        assertEquals(20, comments.getAdapter().getCount());
        // The first load-more appends page two with the remaining two (the reply and the first
        // comment), making 22; a further load-more finds nothing, so the count stays 22.
        result.onLoadMore();
        waitFor(() -> comments.getAdapter().getCount() == 22);
        assertEquals("第一条评论", ((Comment) comments.getAdapter().getItem(21)).getContent());
        result.onLoadMore();
        settle(300);
        assertEquals(22, comments.getAdapter().getCount());
        // started() yields null here: none of the paging steps started another screen.
        assertNull(started());
    }

    /**
     * Reads up to 50 comments from page 1 of the backend, enough for all 22 in one call, so the
     * checks don't depend on the app's own paging.
     */
    private static Comment.L comments(Vote v) {
        Answer<Comment.L> a = new Answer<>();
        RestAdapterFactory.getVoteService().getComments(v.getId(), 50, 1, a);
        return a.await().body;
    }
}
