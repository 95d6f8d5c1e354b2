/*
 * Shows the hot vote list, paged by page number, in a swipe-to-refresh list. Pull-to-refresh and
 * refresh() fetch page 1 and replace the list. The list's load-next callback fetches page+1 and
 * appends it. Both go through getDataFromServer, whose callback edits the shared items list and
 * then notifies the adapter. The first page is cached under "votes_hot" and shown when the view is
 * created, before the request returns. A receiver registered in onCreate patches single votes when
 * other screens broadcast changes, and onDestroy unregisters it.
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

public class HotFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	private PageListView listview;
	Activity mActivity;
	/**
	 * Shared by the adapter, the network callback and the receiver; it is cleared and filled in
	 * place, so the adapter built on it sees every change.
	 */
	private ArrayList<Vote> items;
	private VoteListAdapter adapter;
	private ACache cache;
	/**
	 * Last page number requested. It is set before each request and rolled back when an append
	 * returns nothing or fails.
	 */
	private int page = 1;
	/**
	 * Page size sent to the server, and also the item count needed before a next page is asked
	 * for.
	 */
	private int size = 10;
	private int currentFirstVisibleItem;
	private ObservableScrollViewCallbacks callbacks;
	private SwipeRefreshLayout mSwipeLayout;
	private MyBroadcastReciver receiver = new MyBroadcastReciver();
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("NeedRefresh");
		intentFilter.addAction("NeedRefreshComment");
		// mActivity is already set here because onAttach runs before onCreate. The receiver stays
		// registered until onDestroy.
		mActivity.registerReceiver(receiver, intentFilter);
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		cache = ACache.get(mActivity);
		View rootView = inflater.inflate(R.layout.hot_fragment, container, false);
		mSwipeLayout =  (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(R.color.main_red,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_blue_bright);
		listview = (PageListView) rootView.findViewById(R.id.list);
		items = new ArrayList<Vote>();
		// Shows the last cached first page at once, so the list is not empty while the refresh
		// below is in flight.
		if (cache.getAsObject("votes_hot")!=null) items.addAll((ArrayList<Vote>)cache.getAsObject("votes_hot"));
		adapter = new VoteListAdapter(mActivity, items);

		final AnimationAdapter animationAdapter = new CardsAnimationAdapter(adapter);
		animationAdapter.setAbsListView(listview);
		listview.setAdapter(animationAdapter);
		listview.setScrollViewCallbacks(callbacks);

		listview.setLoadNextListener(new PageListView.OnLoadNextListener() {
			@Override
			public void onLoadNext() {
				// Fewer items than one page means the server had no more, so the footer goes
				// straight to TheEnd; for example, 7 items never trigger a request for page 2.
				if (items.size()>= size) getDataFromServer(page+1, 3);
				else listview.setState(LoadingFooter.State.TheEnd);
			}
		});
		
		refresh(true);
		return rootView;
	}
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity =activity;
        // The host activity must implement ObservableScrollViewCallbacks, or this cast throws
        // ClassCastException.
        callbacks =(ObservableScrollViewCallbacks) activity;
    }
	

	public void scrollTop(){
		listview.smoothScrollToPosition(0);
	}
	public void refresh(boolean flag){
		// Before onCreateView there is no swipe layout, so a call from outside does nothing. flag
		// only decides whether the spinner is shown before the request.
		if(mSwipeLayout!=null){
			if(flag)
				if (!mSwipeLayout.isRefreshing())
					mSwipeLayout.setRefreshing(true);
			getDataFromServer(1, 2);
		}
	}
	// action 2 replaces the list with the first page, 3 appends the next page
	private void getDataFromServer(int mPage, final int action){
		// page is advanced before the reply arrives. For example, on page 2 a load-next sets it to
		// 3, and an empty or failed reply brings it back to 2.
		page=mPage;
		if (!mSwipeLayout.isRefreshing())
			mSwipeLayout.setRefreshing(true);
		RestAdapterFactory.getVoteService().listHotVotes(size,mPage, new MyCallback<Vote.L>() {
			@Override
			public void success(Vote.L votes, Response res) {
				if (action == 2){
					// Only a fresh first page is cached, so appended pages never reach the cache.
					cache.put("votes_hot", votes);
					items.clear();
					items.addAll(votes);
					if(votes.size()==0) listview.setState(LoadingFooter.State.TheEnd);
				}else{
					if(votes.size()==0){
						page--;
						listview.setState(LoadingFooter.State.TheEnd);
					}else{
						items.addAll(votes);
						listview.setState(LoadingFooter.State.Idle,1000);
					}
				}
				mSwipeLayout.setRefreshing(false);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void failure(RetrofitError err) {
				mSwipeLayout.setRefreshing(false);
				listview.setState(LoadingFooter.State.Idle,1000);
				page--;
				// Keeps page at least 1 when a first-page refresh fails.
				if (page<1) page=1;
				// Only connection failures show a short toast; any other error just stops the
				// spinner and resets the footer.
				if(err.getCause() instanceof ConnectException){
					Utils.threadAgnosticToast(mActivity, "当前网络不可用，请稍后再试", Toast.LENGTH_SHORT);
				}
			}
		});
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws IllegalArgumentException if the receiver is not
			// registered, and that case is ignored here.
			mActivity.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}
	};

	@Override
	public void onRefresh() {
		getDataFromServer(1, 2);
	}
	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("NeedRefresh")){
				Vote vote = (Vote) intent.getSerializableExtra("vote");
				// items.set is not a structural change, so replacing an element inside the
				// for-each loop does not raise ConcurrentModificationException. Only the first
				// vote with a matching id is replaced, and a vote that is not in the list is
				// ignored.
				for(Vote v:items){
					if(v.getId().equals(vote.getId())){
						items.set(items.indexOf(v), vote);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
			else if (action.equals("NeedRefreshComment")){
				// The count defaults to 0 when the extra is missing. The matching vote's comment
				// list is cleared and then replaced by the broadcast one.
				String id = intent.getStringExtra("voteid");
				int commentnum = intent.getIntExtra("count", 0);
				for(Vote v:items){
					if(v.getId().equals(id)){
						v.setCommentNum(commentnum);
						v.getComments().clear();
						v.setComments((List)intent.getSerializableExtra("comments"));
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}
}
