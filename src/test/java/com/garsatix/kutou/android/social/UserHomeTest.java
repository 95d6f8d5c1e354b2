/*
 * Robolectric tests of another user's home screen. They cover following, unfollowing and opening a
 * chat from it, the followers and follows lists with paging and per-row follow checkboxes, and the
 * avatar image of the two list adapters when a row view is reused. Each test first creates its
 * accounts and content through the inherited helpers, then drives the activities by clicks. It
 * polls with waitFor until the network answers appear on screen, and checks the server's counts
 * through user(...) after each toast.
 */
package com.garsatix.kutou.android.social;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.ConversationActivity_;
import com.garsatix.kutou.android.activity.FollowersListActivity;
import com.garsatix.kutou.android.activity.FollowsListActivity;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.UserHomeActivity_;
import com.garsatix.kutou.android.adapter.FollowersListAdapter;
import com.garsatix.kutou.android.adapter.FollowsListAdapter;
import com.garsatix.kutou.android.domain.UploadToken;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserHomeTest extends SocialTest {

    /**
     * Runs the activity through its whole setup with the userid extra, so a test can open any
     * user's home without clicking through to it.
     */
    static UserHomeActivity_ home(String userid) {
        return Robolectric.buildActivity(UserHomeActivity_.class,
                new Intent(MainApp.getInstance(), UserHomeActivity_.class).putExtra("userid", userid)).setup().get();
    }

    @Test
    public void followUnfollowAndMessageFromAnotherUsersHome() {
        Account a = account("他人甲", "13400000021");
        post("咖啡还是茶");
        // The second account is made after the post, so the later follow comes from someone other
        // than the author and followers_num can go from 0 to 1.
        account("他人乙", "13400000022");
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        waitFor(() -> listWith(tab(index, 0), "咖啡还是茶") != null);
        row(listWith(tab(index, 0), "咖啡还是茶"), Vote.class, v -> true).findViewById(R.id.avatar).performClick();

        UserHomeActivity_ other = open(check(UserHomeActivity_.class, started()));
        ListView list = (ListView) other.findViewById(R.id.listview);
        waitFor(() -> text(other, R.id.nickname).equals("他人甲") && titles(list).equals(asList("咖啡还是茶")));
        assertEquals("原创 1", text(other, R.id.votes_num));
        // Clicking the user's only vote row must start no activity.
        list.performItemClick(null, 0, 0);
        assertNull(started());
        assertEquals("0", text(other, R.id.followers_num));

        // The follower count is asserted right after the click, before the toast is awaited, so
        // the screen must change it without waiting for the server's answer.
        other.findViewById(R.id.edit).performClick();
        assertEquals("1", text(other, R.id.followers_num));
        waitFor(() -> "关注成功".equals(toast()));
        assertEquals(1, (int) user(a.id()).getFollowersNum());

        other.findViewById(R.id.edit2).performClick();
        // The unfollow button only opens a confirm dialog tagged "unfollow"; the unfollow happens
        // when its ok button is clicked.
        waitFor(() -> other.getSupportFragmentManager().findFragmentByTag("unfollow") != null);
        ((DialogFragment) other.getSupportFragmentManager().findFragmentByTag("unfollow")).getDialog().findViewById(R.id.ok).performClick();
        assertEquals("0", text(other, R.id.followers_num));
        waitFor(() -> "取消关注成功".equals(toast()));
        assertEquals(0, (int) user(a.id()).getFollowersNum());

        other.findViewById(R.id.message).performClick();
        // The chat screen must receive the visited user as a serialized User in the "user" extra.
        Intent talk = check(ConversationActivity_.class, started());
        assertEquals(a.id(), ((User) talk.getSerializableExtra("user")).getId());
    }

    @Test
    public void followsAndFollowersListsToggleAndPage() {
        Account viewer = account("列表看客", "13400000030");
        Account a = account("列表甲", "13400000031");
        // Run after list甲 is created, so list甲 follows the viewer; this is the viewer row checked
        // in the follows list at the end.
        followUser(viewer.id());
        for (int i = 1; i <= 21; i++) {
            // The %02d pattern makes 21 distinct phone numbers, 13400000101 to 13400000121, each
            // of which then follows list甲.
            account("粉丝" + i, String.format("134000001%02d", i));
            followUser(a.id());
        }
        as(viewer.user);
        UserHomeActivity_ other = home(a.id());
        waitFor(() -> text(other, R.id.followers_num).equals("21"));

        ((View) other.findViewById(R.id.followers_num).getParent()).performClick();
        FollowersListActivity fans = open(check(FollowersListActivity.class, started()));
        ListView list = (ListView) fans.findViewById(R.id.list);
        // The first page holds 20 of the 21 followers, newest first, so the last one created,
        // 粉丝21, sits at index 0.
        waitFor(() -> items(list, User.class).size() == 20);
        assertEquals("粉丝21", items(list, User.class).get(0).getUsername());
        // Scrolling past the end asks for the second page; after it loads, the single remaining
        // follower, 粉丝1, must be last at index 20.
        for (int i = 0; i < 25; i++) list.scrollListBy(list.getHeight());
        frames();
        waitFor(() -> items(list, User.class).size() == 21);
        assertEquals("粉丝1", items(list, User.class).get(20).getUsername());

        String fan = items(list, User.class).get(0).getId();
        CompoundButton tick = (CompoundButton) row(list, User.class, u -> u.getId().equals(fan)).findViewById(R.id.checkbox);
        assertFalse(tick.isChecked());
        tick.performClick();
        waitFor(() -> "关注成功".equals(toast()));
        // The checkbox is looked up again through box, because the row may be rebound after the
        // follow answer.
        assertTrue(box(list, fan).isChecked());
        assertEquals(1, (int) user(fan).getFollowersNum());
        tick.performClick();
        waitFor(() -> "取消关注成功".equals(toast()));
        assertEquals(0, (int) user(fan).getFollowersNum());

        as(a.user);
        // list甲 and the viewer both follow this fan, so list甲's follows list holds the viewer and
        // the fan, two rows.
        followUser(fan);
        as(viewer.user);
        followUser(fan);
        ((View) other.findViewById(R.id.follows_num).getParent()).performClick();
        FollowsListActivity follows = open(check(FollowsListActivity.class, started()));
        ListView followed = (ListView) follows.findViewById(R.id.list);
        waitFor(() -> items(followed, User.class).size() == 2);
        View mine = row(followed, User.class, u -> u.getId().equals(viewer.id()));
        // The row of the signed-in viewer hides its checkbox, since a user cannot follow themself.
        assertEquals(View.GONE, mine.findViewById(R.id.checkbox).getVisibility());
        // The viewer already follows the fan, so this click unfollows and the box must turn
        // unchecked.
        box(followed, fan).performClick();
        waitFor(() -> !box(followed, fan).isChecked());
    }

    /**
     * Finds the row whose bound User has this id each time it is called, so the checkbox returned
     * belongs to the row as currently bound.
     */
    static CompoundButton box(ListView list, String id) {
        return (CompoundButton) row(list, User.class, u -> id.equals(u.getId())).findViewById(R.id.checkbox);
    }

    @Test
    public void recycledRowOfUserWithoutAvatarOrId() throws Exception {
        account("头像看客", "13400000040");
        Answer<UploadToken> token = new Answer<>();
        RestAdapterFactory.getUserService().getToken(token);
        // Uploads a real 8×8 PNG with an upload token from the app's service, then builds a file
        // URL from the hash in the answer.
        HttpURLConnection up = (HttpURLConnection) new URL(System.getProperty("qiniu.upload.url") + "?token="
                + URLEncoder.encode(token.await().body.getToken(), "UTF-8")).openConnection();
        up.setDoOutput(true);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, up.getOutputStream());
        String url = backend.getBaseUrl() + "/files/" + new JSONObject(new String(up.getInputStream().readAllBytes(), "UTF-8")).getString("hash");
        for (int i = 0; i < 2; i++) {
            User remote = new User();
            // The query part gives each round its own image URL; round 0 tests
            // FollowersListAdapter and round 1 FollowsListAdapter.
            remote.setAvatar(url + "?" + i);
            java.util.List<User> users = asList(remote, new User());
            BaseAdapter adapter = i == 0 ? new FollowersListAdapter(MainApp.getInstance(), users) : new FollowsListAdapter(MainApp.getInstance(), users);
            View recycled = adapter.getView(0, null, null);
            // The row first built for the user with an avatar is reused for a User that has
            // neither avatar nor id.
            adapter.getView(1, recycled, null);
            ImageView fresh = (ImageView) adapter.getView(0, null, null).findViewById(R.id.avatar);
            waitFor(() -> {
                // Each poll advances the main looper by 50 ms so that Picasso can deliver the
                // image to the freshly built row.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return fresh.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
            });
            // The reused row must not end up with the image requested for its earlier user.
            assertNotEquals("PicassoDrawable", ((ImageView) recycled.findViewById(R.id.avatar)).getDrawable().getClass().getSimpleName());
            // The test fails if clicking the avatar of the user without an id throws.
            recycled.findViewById(R.id.avatar).performClick();
        }
    }
}
