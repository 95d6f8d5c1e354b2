/*
 * Shows the logged-in user's home screen: a two-page profile header above a paged list of that
 * user's votes. init builds the header, wires the list and fills the header from the cached
 * "loggedUser". update then asks the server for fresh profile data, shows the cached first page of
 * votes and requests a new first page. Later pages are appended through the list's load-next
 * callback, using the id of the last loaded vote as the cursor. onResume, onHiddenChanged,
 * pull-to-refresh and a successful delete all re-run update; the shared items list backs the
 * adapter throughout.
 */
package com.garsatix.kutou.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.garsatix.kutou.android.activity.ResultActivity_;
import com.garsatix.kutou.android.activity.SettingActivity_;
import com.garsatix.kutou.android.activity.UserProfileActivity_;
import com.garsatix.kutou.android.adapter.MyPagerAdapter;
import com.garsatix.kutou.android.adapter.UserVoteListAdapter;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.dialog.AlertDialog;
import com.garsatix.kutou.android.dialog.AlertDialog_;
import com.garsatix.kutou.android.domain.Count;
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
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EFragment(R.layout.user_home)
public class UserHomeFragment extends Fragment implements SwipeRefreshAndLoadLayout.OnRefreshListener {
    /**
     * Shared app cache; it holds the logged user under "loggedUser" and the last first page of
     * votes under "user_vote".
     */
    ACache cache;
    UserVoteListAdapter adapter;

    // 头部信息
    ViewPager header_layout;
    TextView edit;
    ImageView setting;
    TextView nickname, follows_num, followers_num, sign;
    TextView likes_num, liked_num, comments_num, commented_num, polls_num, polled_num, votes_num;
    RoundImageView avatar;
    ImageView pull;

    /**
     * Set in onAttach and used by the listeners and callbacks as the Context for Picasso, toasts
     * and starting activities.
     */
    Activity mActivity;

    @ViewById
    SwipeRefreshAndLoadLayout mSwipeLayout;
    @ViewById
    PageListView listview;
    @SystemService
    LayoutInflater layoutInflater;

    /**
     * Paging cursor: the id of the last vote loaded, sent as voteid when loading the next page; it
     * starts empty.
     */
    private String lastid = "";
    /**
     * Page size sent with every listVotesByUser request.
     */
    private int size = 20;
    /**
     * Backing list shared with the adapter; it is changed in place and then followed by
     * notifyDataSetChanged, so the adapter keeps the same reference.
     */
    private ArrayList<Vote> items;

    @AfterViews
    void init() {
        // The header is inflated with no parent because the ListView attaches it as a header view
        // later.
        View header = layoutInflater.inflate(R.layout.user_home_header, null);
        View v1 = layoutInflater.inflate(R.layout.user_home_info1, null);
        View v2 = layoutInflater.inflate(R.layout.user_home_info2, null);
        edit = (TextView) header.findViewById(R.id.edit);
        setting = (ImageView) header.findViewById(R.id.setting);
        pull = (ImageView) header.findViewById(R.id.pull);
        header_layout = (ViewPager) header.findViewById(R.id.header_layout);
        sign = (TextView) header.findViewById(R.id.sign);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingActivity_.intent(mActivity).start();
            }
        });
        // Toggles the header pager between its two pages, profile summary and counters.
        pull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (header_layout.getCurrentItem() == 0) {
                    header_layout.setCurrentItem(1);
                } else {
                    header_layout.setCurrentItem(0);
                }
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProfileActivity_.intent(mActivity).start();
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
        // Swaps the arrow icon on every page change, so swiping the pager keeps the icon in step
        // with the toggle button.
        header_layout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    pull.setImageResource(R.drawable.pull_right);
                } else {
                    pull.setImageResource(R.drawable.pull_left);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        cache = ACache.get(MainApp.getInstance());
        // Profile data is read from the cache so the header can be filled right away, before
        // update's server reply arrives.
        User user = (User) cache.getAsObject("loggedUser");

        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The swipe layout gets the refresh listener and colours, but its mode is set to DISABLED
        // here.
        mSwipeLayout.setMode(SwipeRefreshAndLoadLayout.Mode.DISABLED);

        items = new ArrayList<>();
        // The header is added before setAdapter, so the ListView wraps the adapter and list
        // positions count the header as position 0.
        listview.addHeaderView(header);
        adapter = new UserVoteListAdapter(mActivity, items);
        listview.setAdapter(adapter);
        listview.setLoadNextListener(new PageListView.OnLoadNextListener() {
            @Override
            public void onLoadNext() {
                // Action 3 means load more: the page starting after lastid is appended to items.
                getDataFromServer(lastid, 3);
            }
        });

        // 点击投票查看结果
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // parent.getAdapter() is the header-wrapping adapter, so position maps straight to
                // a vote; the header was added without data, so tapping it gives null here.
                Vote vote = (Vote) parent.getAdapter().getItem(position);
                if (vote == null) {
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("vote", vote);
                intent.setClass(mActivity, ResultActivity_.class);
                mActivity.startActivity(intent);
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog receives its title and content through arguments; the delete request
                // is only sent when its OK callback runs.
                final AlertDialog dialog = new AlertDialog_();
                final Vote vote = (Vote) parent.getAdapter().getItem(position);
                // 头部没有对应的投票
                if (vote == null) {
                    // Returning false leaves a long press on the header unhandled; returning true
                    // below consumes the press so no item click follows.
                    return false;
                }

                Bundle bundle = new Bundle();
                bundle.putString("title", "删除投票");
                bundle.putString("content", "确定要删除[" + vote.getTitle() + "]吗？");
                dialog.setArguments(bundle);
                dialog.setCallback(new AlertDialog.DialogOkCallback() {
                    @Override
                    public void ok() {
                        RestAdapterFactory.getVoteService().delete(vote.getId(), new MyCallback<Count>() {
                            @Override
                            public void success(Count c, Response response) {
                                super.success(c, response);
                                dialog.dismiss();
                                Utils.threadAgnosticToast(getActivity(), "删除成功", Toast.LENGTH_SHORT);
                                // After a delete, update reloads the profile counters and the
                                // first page, which also rewrites the "user_vote" cache.
                                update();
                            }
                        });
                    }
                });
                dialog.show(getFragmentManager(), "delete");
                return true;
            }
        });

        // Starts the refresh while the header is still being filled from the cached user below.
        update();

        if (!Strings.isNullOrEmpty(user.getAvatar())) {
            Transformation transformation = new RoundedTransformationBuilder()
                    .borderColor(Color.WHITE)
                    .borderWidth(2.0f)
                    .cornerRadiusDp(180f)
                    .oval(false)
                    .build();
            if (user.getAvatar().startsWith("http://")) {
                String path = user.getAvatar();
                Picasso.with(mActivity).load(path).transform(transformation).placeholder(R.drawable.default_avatar).into(avatar);
            } else if (user.getAvatar().startsWith("default_avatar")) {
                Picasso.with(mActivity).load(R.drawable.default_avatar).into(avatar);
            } else {
                String path = "http://cdn.example/" + user.getAvatar() + Config.AVATAR_SUFFIX_90;
                Picasso.with(mActivity).load(path).transform(transformation).placeholder(R.drawable.default_avatar).into(avatar);
            }

        }
        nickname.setText(user.getUsername());
        sign.setText("简介: " + user.getSign());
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

    /**
     * Each return to the foreground reloads the profile and the first page, provided a user is
     * cached.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (cache.getAsObject("loggedUser") != null) {
            update();
        }
    }

    /**
     * Runs on a background thread. The profile request, the cache display posted to the UI thread
     * and the first-page request are started one after another, and the two replies may arrive in
     * any order.
     */
    @Background
    void update() {
        // The reply refills every header view the same way init does, with the three avatar cases,
        // replacing the cached values with the server's.
        RestAdapterFactory.getUserService().getMe(new MyCallback<User>() {
            @Override
            public void success(User user, Response response) {
                if (!Strings.isNullOrEmpty(user.getAvatar())) {
                    Transformation transformation = new RoundedTransformationBuilder()
                            .borderColor(Color.WHITE)
                            .borderWidth(2.0f)
                            .cornerRadiusDp(180f)
                            .oval(false)
                            .build();
                    if (user.getAvatar().startsWith("http://")) {
                        String path = user.getAvatar();
                        Picasso.with(mActivity).load(path).transform(transformation).placeholder(R.drawable.default_avatar).into(avatar);
                    } else if (user.getAvatar().startsWith("default_avatar")) {
                        Picasso.with(mActivity).load(R.drawable.default_avatar).into(avatar);
                    } else {
                        String path = "http://cdn.example/" + user.getAvatar() + Config.AVATAR_SUFFIX_90;
                        Picasso.with(mActivity).load(path).transform(transformation).placeholder(R.drawable.default_avatar).into(avatar);
                    }
                }
                nickname.setText(user.getUsername());
                follows_num.setText("" + user.getFollowsNum());
                followers_num.setText("" + user.getFollowersNum());

                sign.setText("简介: " + user.getSign());

                likes_num.setText(user.getLikesNum().toString());
                liked_num.setText(user.getLikedNum().toString());
                comments_num.setText(user.getCommentsNum().toString());
                commented_num.setText(user.getCommentedNum().toString());
                polls_num.setText(user.getPollsNum().toString());
                polled_num.setText(user.getPolledNum().toString());
                votes_num.setText("原创 " + user.getVotesNum().toString());
            }
        });
        getCache();
        // An empty voteid with action 2 asks for the first page and replaces the list rather than
        // appending.
        getDataFromServer("", 2);
    }

    /**
     * Posted to the UI thread because it changes the adapter's data. The cached page replaces
     * items only if one exists, and the adapter is notified either way.
     */
    @UiThread
    void getCache() {
        if (cache.getAsObject("user_vote") != null) {
            items.clear();
            items.addAll((ArrayList<Vote>) cache.getAsObject("user_vote"));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * action 2 is a refresh that replaces items and caches the page; any other value appends. For
     * example, a refresh returning 20 votes sets lastid to the 20th vote's id, and the next
     * load-next call asks for the 20 votes after it.
     */
    private void getDataFromServer(final String voteid, final int action) {
        // The owner id comes from MainApp's logged user, not from the cached "loggedUser" object
        // used in init.
        RestAdapterFactory.getVoteService().listVotesByUser(size, voteid, MainApp.getInstance().getLoggedUser().getId(), new MyCallback<Vote.L>() {
            @Override
            public void success(Vote.L votes, Response response) {
                if (action == 2) {
                    // 判断是刷新
                    cache.put("user_vote", votes);
                    items.clear();
                    items.addAll(votes);
                    // On an empty page lastid keeps its previous value and the footer switches to
                    // the end state, so no further pages are requested; a non-empty first page sets
                    // it back to idle, so paging starts again.
                    if (votes.size() == 0) {
                        listview.setState(LoadingFooter.State.TheEnd);
                    } else {
                        lastid = votes.get(votes.size() - 1).getId();
                        listview.setState(LoadingFooter.State.Idle);
                    }
                } else {
                    // 判断是加载更多
                    if (votes.size() == 0) {
                        listview.setState(LoadingFooter.State.TheEnd);
                    } else {
                        lastid = votes.get(votes.size() - 1).getId();
                        items.addAll(votes);
                        listview.setState(LoadingFooter.State.Idle, 1000);
                    }
                }

                // Both branches stop the refresh indicator and redraw the list.
                mSwipeLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError err) {
                mSwipeLayout.setRefreshing(false);
                // The footer goes back to Idle after a failure so the next load-next can retry
                // with the same lastid.
                listview.setState(LoadingFooter.State.Idle, 1000);
                // Only connection failures show a toast; other errors just reset the indicators.
                if (err.getCause() instanceof ConnectException) {
                    Utils.threadAgnosticToast(mActivity, "当前网络不可用，请稍后再试", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        update();
    }

    /**
     * When this fragment is shown again through a fragment transaction it refreshes, just as
     * onResume does, provided a user is cached.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (cache.getAsObject("loggedUser") != null) {
                update();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }
}
