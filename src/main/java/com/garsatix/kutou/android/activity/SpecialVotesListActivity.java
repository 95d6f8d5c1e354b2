/*
 * Shows the votes in one special, whose id and title come in as intent extras. The list is first
 * filled from a cached copy, then replaced by a refresh from the server on open or on swipe, and
 * it grows one page at a time as the user scrolls, with lastid as the paging cursor. A broadcast
 * receiver updates single votes in place when other screens announce a changed vote or new
 * comments. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.garsatix.kutou.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;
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

public class SpecialVotesListActivity extends FragmentActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	private PageListView listview;
	private VoteListAdapter adapter;
	private int currentFirstVisibleItem;
	private ACache cache;
	private ArrayList<Vote> items;
	private TextView title;
	private ObservableScrollViewCallbacks callbacks;
	private SwipeRefreshLayout mSwipeLayout;
	private String speicalId;
	/**
	 * Paging cursor: the id of the last vote received. Empty means the request starts from the
	 * first page.
	 */
	private String lastid = "";
	/**
	 * Page size sent to the server, and also the threshold onLoadNext uses to decide whether more
	 * pages can exist.
	 */
	private int size = 10;
	/**
	 * Created along with the activity, so onCreate registers and onDestroy unregisters the same
	 * instance.
	 */
	private MyBroadcastReciver receiver = new MyBroadcastReciver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special_detail_layout);
		IntentFilter filter = new IntentFilter();
		filter.addAction("NeedRefresh");
		filter.addAction("NeedRefreshComment");
		registerReceiver(receiver, filter);
		speicalId = getIntent().getStringExtra("specialId");
		cache = ACache.get(this);
		title = (TextView) findViewById(R.id.title);
		title.setText(getIntent().getStringExtra("specialTitle"));
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(R.color.main_red,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_blue_bright);
		listview = (PageListView) findViewById(R.id.list);
		items = new ArrayList<Vote>();
		// Shows the page saved by the last successful refresh before the network answers. The key
		// must match the one written in the success callback.
		if (cache.getAsObject("votes_special" + speicalId) != null) {
			items.clear();
			items.addAll((ArrayList) cache.getAsObject("votes_special"
					+ speicalId));
		}
		adapter = new VoteListAdapter(this, items);
		final AnimationAdapter animationAdapter = new CardsAnimationAdapter(
				adapter);
		animationAdapter.setAbsListView(listview);
		listview.setAdapter(animationAdapter);
		listview.setScrollViewCallbacks(callbacks);
		listview.setLoadNextListener(new PageListView.OnLoadNextListener() {
			@Override
			public void onLoadNext() {
				// Fewer items than size means the first page was already short, so the footer goes
				// to TheEnd without a request. For example, 7 items with size 10 stops, while 10
				// items fetches the page after lastid.
				if (items.size() >= size) {
					getDataFromServer(lastid, 3);
				} else {
					listview.setState(LoadingFooter.State.TheEnd);
				}
			}
		});
		refresh(true);
	}

	public void back(View view) {
		finish();
	}

	public void scrollTop() {
		listview.smoothScrollToPosition(0);
	}

	public void refresh(boolean withUI) {
		if (withUI) {
			if (!mSwipeLayout.isRefreshing()) {
				mSwipeLayout.setRefreshing(true);
			}
		}
		getDataFromServer("", 2);
	}

	/**
	 * action 2 replaces the list and the cache with the first page. Any other value (3 here)
	 * appends the page that follows voteid.
	 */
	private void getDataFromServer(String voteid, final int action) {
		if (!mSwipeLayout.isRefreshing()) {
			mSwipeLayout.setRefreshing(true);
		}
		RestAdapterFactory.getVoteService().listVotesBySpecial(speicalId, size, voteid,
				new MyCallback<Vote.L>() {

					@Override
					public void success(Vote.L votes, Response res) {
						if (action == 2) {
							// Only full refreshes are cached, so the cached copy never includes
							// appended pages.
							cache.put("votes_special" + speicalId, votes);
							items.clear();
							items.addAll(votes);
							if (votes.size() == 0) {
								listview.setState(LoadingFooter.State.TheEnd);
							} else {
								// The id of the last vote becomes the cursor for the next page.
								lastid = votes.get(votes.size() - 1).getId();
							}
						} else {
							if (votes.size() == 0) {
								listview.setState(LoadingFooter.State.TheEnd);
							} else {
								lastid = votes.get(votes.size() - 1).getId();
								items.addAll(votes);
								// The footer goes back to Idle after 1000 ms so that a later
								// scroll can load another page.
								listview.setState(
										LoadingFooter.State.Idle, 1000);
							}
						}
						mSwipeLayout.setRefreshing(false);
						adapter.notifyDataSetChanged();

					}

					@Override
					public void failure(RetrofitError err) {
						mSwipeLayout.setRefreshing(false);
						listview.setState(LoadingFooter.State.Idle, 1000);
						// Only connection failures show a toast. Other errors just reset the
						// spinner and the footer.
						if (err.getCause() instanceof ConnectException)
							Utils.threadAgnosticToast(
									SpecialVotesListActivity.this,
									"当前网络不可用，请稍后再试", Toast.LENGTH_SHORT);
					}

				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// IllegalArgumentException, which is thrown when the receiver is not registered, is
			// ignored.
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {

		}
	}

	@Override
	public void onRefresh() {
		getDataFromServer("", 2);

	}

	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Swaps in the broadcast copy for the vote with the same id and returns at once, so
			// the loop never continues over a changed list.
			if (action.equals("NeedRefresh")) {
				Vote v = (Vote) intent.getSerializableExtra("vote");
				for (Vote vote : items) {
					if (vote.getId().equals(v.getId())) {
						int index = items.indexOf(vote);
						items.set(index, v);
						adapter.notifyDataSetChanged();
						return;
					}
				}
			} else if (action.equals("NeedRefreshComment")) {
				// Sets the comment count and comment list on the matching vote in place. Votes not
				// in this list are ignored.
				String voteid = intent.getStringExtra("voteid");
				int count = intent.getIntExtra("count", 0);
				for (Vote vote : items) {
					if (vote.getId().equals(voteid)) {
						vote.setCommentNum(count);
						vote.getComments().clear();
						vote.setComments((List) intent
								.getSerializableExtra("comments"));
						adapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}

}
