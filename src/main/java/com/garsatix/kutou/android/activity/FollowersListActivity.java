/*
 * Shows a paged list of a user's followers, with pull-to-refresh and load-more; the user comes
 * from the "userid" intent extra. onCreate fills the shared items list from the cached first page,
 * binds it to the adapter, and then calls refresh(). The swipe gesture, refresh() and the list's
 * load-next callback all go through getDataFromServer. That method fetches 20 users per page and
 * either replaces or appends items before notifying the adapter. The page field is set before each
 * request and stepped back by the callbacks when a load-more returns nothing or any request fails.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Toast;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.adapter.FollowersListAdapter;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.LoadingFooter;
import com.garsatix.kutou.android.widget.PageListView;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FollowersListActivity extends Activity implements
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Last page requested, counted from 1; load-more always asks for page + 1.
	 */
	private int page = 1;
	private int size = 20;
	private ArrayList<User> items;
	private String userid;
	private FollowersListAdapter adapter;
	private PageListView listview;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Holds the last non-empty first page under "follower_users" + userid.
	 */
	ACache cache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cache = ACache.get(this);
		setContentView(R.layout.list_followers);
		userid = getIntent().getStringExtra("userid");

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(R.color.main_red,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_blue_bright);
		listview = (PageListView) findViewById(R.id.list);
		items = new ArrayList<User>();
		// Only the first page is ever cached, so a reopened screen shows it at once while
		// refresh() fetches fresh data.
		if (cache.getAsObject("follower_users" + userid) != null) {
			items.addAll((List<User>) cache.getAsObject("follower_users" + userid));
		}
		adapter = new FollowersListAdapter(this, items);
		listview.setAdapter(adapter);
		listview.setLoadNextListener(new PageListView.OnLoadNextListener() {
			@Override
			public void onLoadNext() {
				// After the first load page is 1, so this requests page 2 and appends it (action
				// 3).
				getDataFromServer(page + 1, 3);
			}
		});
		refresh();
	}

	public void refresh() {
		getDataFromServer(1, 2);
	}

	// action 2 reloads the first page, 3 appends the next page
	private void getDataFromServer(final int mPage, final int action) {
		// Stored before the request so that the callbacks can roll it back.
		page = mPage;
		RestAdapterFactory.getUserService().getFollowersById(userid, size,
				page, new MyCallback<User.L>() {
					@SuppressWarnings("unchecked")
					@Override
					public void success(User.L users, Response res) {

						if (action == 2) {
							items.clear();
							items.addAll(users);
							// An empty first page marks the footer as the end and leaves any
							// earlier cache entry untouched.
							if (users.size() == 0) {
								listview.setState(LoadingFooter.State.TheEnd);
							} else {
								cache.put("follower_users" + userid, users);
							}
						} else {
							if (users.size() == 0) {
								// The requested page was empty, so page returns to the last page
								// that had data. Example: asking for 3 and getting nothing leaves
								// page at 2, and the next load-more asks for 3 again.
								page--;
								listview.setState(LoadingFooter.State.TheEnd);
							} else {
								items.addAll(users);
								listview.setState(LoadingFooter.State.Idle, 1000);
							}
						}
						mSwipeLayout.setRefreshing(false);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void failure(RetrofitError err) {
						mSwipeLayout.setRefreshing(false);
						listview.setState(LoadingFooter.State.Idle, 1000);
						// Steps back one page, clamped at 1. A failed load of page 3 leaves page
						// at 2, and a failed refresh of page 1 stays at 1.
						page--;
						if (page < 1) {
							page = 1;
						}
						// Only connection failures raise a toast; other errors just stop the
						// spinner and reset the footer.
						if (err.getCause() instanceof ConnectException) {
							Utils.threadAgnosticToast(
									FollowersListActivity.this, "当前网络不可用，请稍后再试",
									Toast.LENGTH_SHORT);
						}
					}
				});
	}

	@Override
	public void onRefresh() {
		getDataFromServer(1, 2);
	}

	/**
	 * Takes a View so it can serve as a click handler; it only closes the screen.
	 */
	public void back(View view) {
		this.finish();
	}
}
