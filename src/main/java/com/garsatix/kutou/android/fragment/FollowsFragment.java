/*
 * Shows a paged, pull-to-refresh list of votes from followed users, first from a disk cache and
 * then from the vote service. onAttach must run first, because onCreate registers a broadcast
 * receiver on the stored activity and onCreateView gives the activity's scroll callbacks to the
 * list. getDataFromServer is the only network path: REFRESH replaces the items and rewrites the
 * cache, while LOADMORE appends the page that follows lastid. A receiver patches items in place
 * when other screens broadcast a changed vote or new comments, and onDestroy unregisters it.
 */
package com.garsatix.kutou.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.adapter.CardsAnimationAdapter;
import com.garsatix.kutou.android.adapter.VoteListAdapter;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.LoadingFooter;
import com.garsatix.kutou.android.widget.ObservableScrollViewCallbacks;
import com.garsatix.kutou.android.widget.PageListView;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 关注
 */
public class FollowsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Action codes captured by the request callback, which uses them to choose between replacing
     * the list and appending to it.
     */
    private static final int REFRESH = 2;
    private static final int LOADMORE = 3;

    private SwipeRefreshLayout mSwipeLayout;
    private PageListView listview;
    private VoteListAdapter adapter;
    private ArrayList<Vote>items;
    Activity mActivity;
    private ObservableScrollViewCallbacks callbacks;
    private ACache cache;
    private int currentFirstVisibleItem;
    /**
     * Id of the last vote received, sent as the cursor for the next page; an empty string requests
     * the first page.
     */
    private String lastid = "";
    /**
     * Page size sent with every request, and also the threshold onLoadNext uses to decide whether
     * more pages can exist.
     */
    private int size = 10;
    private MyBroadcastReciver receiver = new MyBroadcastReciver();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("NeedRefresh");
        filter.addAction("NeedRefreshComment");
        // mActivity is already set here because onAttach runs before onCreate; onDestroy removes
        // this registration.
        mActivity.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cache = ACache.get(mActivity);
        View v = inflater.inflate(R.layout.hot_fragment, container, false);

        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.main_red,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_blue_bright);

        listview = (PageListView) v.findViewById(R.id.list);
        items = new ArrayList<>();
        // Shows the first page saved by the last successful refresh, so the list is filled before
        // the network answers.
        if(cache.getAsObject("votes_follows")!=null) {
            items.addAll((ArrayList<Vote>)cache.getAsObject("votes_follows"));
        }
        adapter = new VoteListAdapter(mActivity, items);
        AnimationAdapter animAdapter = new CardsAnimationAdapter(adapter);
        animAdapter.setAbsListView(listview);
        listview.setAdapter(animAdapter);
        listview.setScrollViewCallbacks(callbacks);
        listview.setLoadNextListener(new PageListView.OnLoadNextListener() {
            @Override
            public void onLoadNext() {
                // A list shorter than one page means the server had nothing more, so no request is
                // made; for example, 7 items with size 10 marks the end at once.
                if (items.size() >= size)
                    getDataFromServer(lastid, LOADMORE);
                else
                    listview.setState(LoadingFooter.State.TheEnd);
            }
        });
        // The first refresh starts automatically only when a user is logged in.
        if (MainApp.getInstance().getLoggedUser() != null)
            refresh(true);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        callbacks = (ObservableScrollViewCallbacks) activity;
    }

    public void scrollTop() {
        listview.smoothScrollToPosition(0);
    }


    public void refresh(boolean display) {
        // mSwipeLayout stays null until onCreateView has run, so an earlier call does nothing.
        if (mSwipeLayout != null) {
            if ((display) && (!mSwipeLayout.isRefreshing()))
                mSwipeLayout.setRefreshing(true);
            getDataFromServer("",REFRESH);
        }
    }

    private void getDataFromServer(String voteid,final int action) {
        // Turns on the spinner for load-more requests too, so that both paths switch it off in the
        // callback.
        if(!mSwipeLayout.isRefreshing())
            mSwipeLayout.setRefreshing(true);
        RestAdapterFactory.getVoteService().listFollowsVotes(size, voteid, new MyCallback<Vote.L>() {
            @Override
            public void success(Vote.L votes, Response response) {
                if (action == REFRESH) {
                    // Only refresh results are cached, so the cache always holds the first page.
                    cache.put("votes_follows", votes);
                    items.clear();
                    items.addAll(votes);
                    if (votes.size() == 0)
                        listview.setState(LoadingFooter.State.TheEnd);
                    else
                        lastid = votes.get(votes.size() - 1).getId();
                } else {
                    // An empty page ends paging and leaves lastid unchanged; otherwise the new
                    // last id becomes the cursor and the footer goes back to Idle so the next
                    // scroll can load again.
                    if (votes.size() == 0)
                        listview.setState(LoadingFooter.State.TheEnd);
                    else {
                        lastid = votes.get(votes.size() - 1).getId();
                        items.addAll(votes);
                        listview.setState(LoadingFooter.State.Idle, 1000);
                    }
                }
                mSwipeLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError err) {
                mSwipeLayout.setRefreshing(false);
                // Resets the footer so that a later scroll can retry; the toast appears only when
                // the cause is a ConnectException.
                listview.setState(LoadingFooter.State.Idle, 1000);
                if (err.getCause() instanceof ConnectException)
                    Utils.threadAgnosticToast(mActivity, "当前网络不可用，请稍后再试", Toast.LENGTH_SHORT);
            }
        });
    }

    private class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // "NeedRefresh" carries a whole Vote, which replaces the first item with the same id;
            // votes not in the list are ignored.
            if (action.equals("NeedRefresh")) {
                Vote vote = (Vote) intent.getSerializableExtra("vote");
                for(Vote vo:items){
                    if(vo.getId().equals(vote.getId())){
                        items.set(items.indexOf(vo),vote);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }

            } else if(action.equals("NeedRefreshComment")){
                // Missing "count" defaults to 0; the matching vote's comment count and comment
                // list are both replaced by the broadcast values.
                String voteid = intent.getStringExtra("voteid");
               int commentnum = intent.getIntExtra("count",0);
                for(Vote v:items){
                    if(v.getId().equals(voteid)) {
                        v.setCommentNum(commentnum);
                        // The old comment list is cleared before the broadcast list takes its
                        // place.
                        v.getComments().clear();
                        v.setComments((List) intent.getSerializableExtra("comments"));
                        adapter.notifyDataSetChanged();
                        break;
                    }

                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An IllegalArgumentException from unregistering is caught and ignored, so onDestroy does
        // not fail when the receiver is not registered.
        try {
            mActivity.unregisterReceiver(receiver);
        }catch (IllegalArgumentException e){

        }
    }

    @Override
    public void onRefresh() {
        // The swipe gesture always reloads from the first page with an empty cursor, which
        // discards any pages added by load-more.
        getDataFromServer("",REFRESH);
    }




}
