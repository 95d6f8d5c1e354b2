/*
 * Shows the logged-in user's profile above a paged list of that user's votes. The profile sits in
 * a two-page ViewPager inside the list header. init builds that header and wires its buttons, then
 * fills it from the cached user and calls update. update fetches a fresh profile, puts the cached
 * vote list on screen, and then requests the first page. Scrolling to the end requests later
 * pages, using lastid as the cursor. The items list is the adapter's backing data and is changed
 * in place, with notifyDataSetChanged after each change.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.adapter.MyPagerAdapter;
import com.garsatix.kutou.android.adapter.UserVoteListAdapter;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.LoadingFooter;
import com.garsatix.kutou.android.widget.PageListView;
import com.garsatix.kutou.android.widget.RoundImageView;
import com.garsatix.kutou.android.widget.RoundedTransformationBuilder;
import com.garsatix.kutou.android.widget.SwipeRefreshAndLoadLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.user_home)
public class MyHomeActivity extends Activity implements SwipeRefreshAndLoadLayout.OnRefreshListener {

    @ViewById
    PageListView listview;
    @ViewById
    SwipeRefreshAndLoadLayout mSwipeLayout;

    @SystemService
    LayoutInflater layoutInflater;

    /**
     * These views live in layouts inflated by hand in init rather than in the activity layout, so
     * they are assigned there instead of injected.
     */
    ImageView back;
    TextView comments_num;
    TextView commented_num;
    TextView likes_num;
    TextView liked_num;
    TextView polls_num;
    TextView polled_num;
    TextView votes_num;
    TextView followers_num;
    TextView follows_num;
    RoundImageView avatar;
    TextView nickname;
    TextView edit;
    ImageView setting;
    ImageView pull;

    UserVoteListAdapter adapter;
    /**
     * Pager holding two pages: v1 (avatar, nickname, follow counts) at index 0 and v2 (activity
     * counts) at index 1.
     */
    ViewPager header_layout;

    /**
     * Cursor for the next page: the id of the last vote received. It is set only after a page
     * arrives that has votes.
     */
    private String lastid = "";
    /**
     * Page size sent with every list request.
     */
    private int size = 20;
    /**
     * Shared with adapter, so it is cleared and filled in place rather than replaced.
     */
    private ArrayList<Vote> items;
    ACache cache;

    @AfterViews
    void init() {

        // Inflated with no parent because the header goes into the list and the two pages go into
        // the pager further down.
        View header = layoutInflater.inflate(R.layout.user_home_header, null);
        View v1 = layoutInflater.inflate(R.layout.user_home_info1, null);
        View v2 = layoutInflater.inflate(R.layout.user_home_info2, null);

        edit = (TextView) header.findViewById(R.id.edit);
        setting = (ImageView) header.findViewById(R.id.setting);
        back = (ImageView) header.findViewById(R.id.back);
        pull = (ImageView) header.findViewById(R.id.pull);
        header_layout = (ViewPager) header.findViewById(R.id.header_layout);

        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SettingActivity_.intent(MyHomeActivity.this).start();

            }
        });
        pull.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles between the two pages; the page-change listener below then swaps the
                // arrow icon to match.
                if (header_layout.getCurrentItem() == 0) {
                    header_layout.setCurrentItem(1);
                } else {
                    header_layout.setCurrentItem(0);
                }

            }
        });
        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserProfileActivity_.intent(MyHomeActivity.this).start();

            }
        });
        avatar = (RoundImageView) v1.findViewById(R.id.avatar);
        nickname = (TextView) v1.findViewById(R.id.nickname);
        follows_num = (TextView) v1.findViewById(R.id.follows_num);
        followers_num = (TextView) v1.findViewById(R.id.followers_num);

        likes_num = (TextView) v2.findViewById(R.id.likes_num);
        liked_num = (TextView) v2.findViewById(R.id.liked_num);
        comments_num = (TextView) v2.findViewById(R.id.comments_num);
        commented_num = (TextView) v2.findViewById(R.id.commented_num);
        polls_num = (TextView) v2.findViewById(R.id.polls_num);
        polled_num = (TextView) v2.findViewById(R.id.polled_num);
        votes_num = (TextView) v2.findViewById(R.id.votes_num);

        List<View> viewList = Lists.newArrayList();
        viewList.add(v1);
        viewList.add(v2);

        header_layout.setAdapter(new MyPagerAdapter(viewList));
        header_layout.setCurrentItem(0);
        header_layout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    pull.setImageResource(R.drawable.pull_right);
                } else {
                    pull.setImageResource(R.drawable.pull_left);
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // This cached user fills the header straight away, before getMe answers; it is
        // dereferenced without a check, so a user must already be cached when this activity
        // starts.
        cache = ACache.get(MainApp.getInstance());
        User user = (User) cache.getAsObject("loggedUser");

        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        mSwipeLayout.setMode(SwipeRefreshAndLoadLayout.Mode.DISABLED);

        items = new ArrayList<Vote>();
        // With the header added, it takes list position 0, so every vote row sits one position
        // later than its index in items.
        listview.addHeaderView(header);
        adapter = new UserVoteListAdapter(this, items);
        listview.setAdapter(adapter);
        listview.setLoadNextListener(new PageListView.OnLoadNextListener() {
            @Override
            public void onLoadNext() {
                // Any action other than 2 appends the page that follows lastid.
                getDataFromServer(lastid, 3);
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
                // The list's own adapter counts the header, so pos lines up with the rows on
                // screen; calling items.get(pos) here would be off by one.
                Vote vote = (Vote) av.getAdapter().getItem(pos);
                // The header has no vote: a tap on it opens nothing.
                if (vote == null) {
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("vote", vote);
                intent.setClass(MyHomeActivity.this, ResultActivity_.class);

                startActivity(intent);

            }

        });

        // Starts the background refresh; the header fields below are filled from the cached copy
        // at once and overwritten when getMe succeeds.
        update();

        // A full http URL is loaded as is. A value starting with default_avatar loads the bundled
        // drawable with no transformation. Anything else is treated as a key, placed between the
        // avatar host and the 90 size suffix, so a key "abc" becomes host + "abc" +
        // AVATAR_SUFFIX_90.
        if (!Strings.isNullOrEmpty(user.getAvatar())) {
            // Builds a white 2-wide border with a large corner radius, which rounds the avatar.
            Transformation transformation = new RoundedTransformationBuilder().borderColor(Color.WHITE).borderWidth(2).cornerRadiusDp(180).oval(false).build();
            if (user.getAvatar().startsWith("http://")) {
                String path = user.getAvatar();
                Picasso.with(this).load(path).transform(transformation).placeholder(R.drawable.default_avatar).into(avatar);
            } else if (user.getAvatar().startsWith("default_avatar")) {
                Picasso.with(this).load(R.drawable.default_avatar).into(avatar);
            } else {
                String path = "http://avatars.example/" + user.getAvatar() + Config.AVATAR_SUFFIX_90;
                Picasso.with(this).load(path).transform(transformation).placeholder(R.drawable.default_avatar).into(avatar);
            }
        }
        nickname.setText(user.getUsername());
        // The follow counts are turned into text by string concatenation; the other counts go
        // through toString.
        follows_num.setText("" + user.getFollowsNum());
        followers_num.setText("" + user.getFollowersNum());
        likes_num.setText(user.getLikesNum().toString());
        liked_num.setText(user.getLikedNum().toString());
        comments_num.setText(user.getCommentsNum().toString());
        commented_num.setText(user.getCommentedNum().toString());
        polls_num.setText(user.getPollsNum().toString());
        polled_num.setText(user.getPolledNum().toString());
        // The vote count is shown after a text label prefix.
        votes_num.setText("原创 " + user.getVotesNum().toString());

    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after the first creation, so on first display update runs
        // twice: once from init and once here.
        if (cache.getAsObject("loggedUser") != null) {
            update();
        }
    }

    /**
     * Runs off the UI thread; the getMe callback touches views, which depends on Retrofit
     * delivering callbacks on the main thread.
     */
    @Background
    void update() {
        RestAdapterFactory.getUserService().getMe(new MyCallback<User>() {
            @Override
            public void success(User user, Response res) {

                if (!Strings.isNullOrEmpty(user.getAvatar())) {
                    Transformation transformation = new RoundedTransformationBuilder().borderColor(Color.WHITE).borderWidth(2).cornerRadiusDp(180).oval(false).build();
                    if (user.getAvatar().startsWith("http://")) {
                        String path = user.getAvatar();
                        Picasso.with(MyHomeActivity.this).load(path).transform(transformation).placeholder(R.drawable.default_avatar).into(avatar);
                    } else if (user.getAvatar().startsWith("default_avatar")) {
                        Picasso.with(MyHomeActivity.this).load(R.drawable.default_avatar).into(avatar);
                    } else {
                        String path = "http://avatars.example/" + user.getAvatar() + Config.AVATAR_SUFFIX_90;
                        Picasso.with(MyHomeActivity.this).load(path).transform(transformation).placeholder(R.drawable.default_avatar).into(avatar);
                    }
                }
                nickname.setText(user.getUsername());
                follows_num.setText("" + user.getFollowsNum());
                followers_num.setText("" + user.getFollowersNum());
                likes_num.setText(user.getLikesNum().toString());
                liked_num.setText(user.getLikedNum().toString());
                comments_num.setText(user.getCommentsNum().toString());
                commented_num.setText(user.getCommentedNum().toString());
                polls_num.setText(user.getPollsNum().toString());
                polled_num.setText(user.getPolledNum().toString());
                votes_num.setText("原创 " + user.getVotesNum().toString());

            }
        });
        // Posted to the UI thread so items and adapter are changed there. The cached page shows
        // first, then the server reply replaces it.
        getCache();
        // Action 2 reloads from the first page.
        getDataFromServer("", 2);
    }

    @UiThread
    void getCache() {
        if (cache.getAsObject("user_vote") != null) {
            // the cached list replaces what is shown, so repeated refreshes don't duplicate it
            items.clear();
            items.addAll((ArrayList<Vote>) cache.getAsObject("user_vote"));
        }
        // Called even with no cache, so the adapter redraws whatever items holds.
        adapter.notifyDataSetChanged();

    }

    /**
     * Action 2 replaces the list with the first page and caches it; any other action appends the
     * page after voteid. Both paths stop the refresh spinner and update the footer state.
     */
    private void getDataFromServer(final String voteid, final int action) {
        // The user id comes from MainApp, not from the cached user read in init.
        RestAdapterFactory.getVoteService().listVotesByUser(size, voteid, MainApp.getInstance().getLoggedUser().getId(), new MyCallback<Vote.L>() {

            @Override
            public void success(Vote.L votes, Response res) {

                if (action == 2) {
                    // Only first pages are cached, so user_vote always holds the newest page and
                    // never appended ones.
                    cache.put("user_vote", votes);
                    items.clear();
                    items.addAll(votes);
                    // An empty first page clears the list and marks the end, so load-next stops.
                    if (votes.size() == 0) {
                        listview.setState(LoadingFooter.State.TheEnd);
                    } else {
                        // The last vote's id becomes the cursor for the next page, and paging
                        // starts again after an earlier end.
                        lastid = votes.get(votes.size() - 1).getId();
                        listview.setState(LoadingFooter.State.Idle);
                    }
                } else {
                    if (votes.size() == 0) {
                        // An empty later page marks the end and leaves lastid and items unchanged.
                        listview.setState(LoadingFooter.State.TheEnd);
                    } else {
                        lastid = votes.get(votes.size() - 1).getId();
                        items.addAll(votes);
                        listview.setState(LoadingFooter.State.Idle, 1000);
                    }

                }

                // Runs for both actions, so a pull refresh or a page load always stops the
                // spinner.
                mSwipeLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();

            }

            @Override
            public void failure(RetrofitError err) {
                mSwipeLayout.setRefreshing(false);
                // The footer is set back to Idle so loading the next page can be tried again. A
                // toast appears only when the cause is a ConnectException; other errors show
                // nothing here.
                listview.setState(LoadingFooter.State.Idle, 1000);
                if (err.getCause() instanceof ConnectException) {
                    Utils.threadAgnosticToast(MyHomeActivity.this, "当前网络不可用，请稍后再试", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    // 关注的人、关注我的人 (user_home_info1 的 onClick)
    public void showFollows(View view) {
        // Passes the logged-in user's id as the userid extra.
        startActivity(new Intent(this, FollowsListActivity.class).putExtra("userid", MainApp.getInstance().getLoggedUser().getId()));
    }

    public void showFollowers(View view) {
        // Same extra as showFollows, but opens the followers list.
        startActivity(new Intent(this, FollowersListActivity.class).putExtra("userid", MainApp.getInstance().getLoggedUser().getId()));
    }

    @Override
    public void onRefresh() {
        update();

    }

}
