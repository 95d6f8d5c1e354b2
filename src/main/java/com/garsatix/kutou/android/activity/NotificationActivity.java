/*
 * Lists the user's notifications with pull-to-refresh and paging. refresh first shows the copy
 * cached under "notifications", then fetches page 1. getDataFromServer with action 2 replaces the
 * items and rewrites the cache, while any other action appends a page. page holds the last page
 * asked for and is stepped back when a page comes back empty or fails. Tapping an item opens a
 * user's home page or a vote result, depending on the message type.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.adapter.NotificationListAdapter;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.Message;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.LoadingFooter;
import com.garsatix.kutou.android.widget.PageListView;

import java.net.ConnectException;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.notification_layout)
public class NotificationActivity extends Activity implements
		SwipeRefreshLayout.OnRefreshListener {

	@ViewById
	PageListView list;

	@ViewById
	SwipeRefreshLayout mSwipeLayout;

	@ViewById
	TextView alert;

	NotificationListAdapter adapter;
	private ArrayList<Message> items;

	private ACache cache;

	private int page = 1;
	/**
	 * Items per request; page starts at 1.
	 */
	private int size = 20;

	@AfterViews
	void init() {
		cache = ACache.get(this);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(R.color.main_red,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_blue_bright);

		items = new ArrayList<Message>();
		adapter = new NotificationListAdapter(this, items);
		list.setAdapter(adapter);

		list.setLoadNextListener(new PageListView.OnLoadNextListener() {
			@Override
			public void onLoadNext() {
				// Action 3 appends the next page to the list.
				getDataFromServer(page + 1, 3);
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Message message = (Message) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				// Type 0 opens a user page, types 1 and 2 open the vote result with "from" 0 or 1,
				// and any other type does nothing.
				switch (message.getType()) {
				case 0:
					// Compares the sender with the cached logged-in user to pick the own home page
					// or another user's.
					User loginUser = (User) cache.getAsObject("loggedUser");
					if (message.getFromUser().getId()
							.equals(loginUser.getId())) {
						MyHomeActivity_.intent(NotificationActivity.this)
								.extra("userid", message.getFromUser().getId())
								.start();
					} else {
						UserHomeActivity_
								.intent(NotificationActivity.this)
								.extra("userid", message.getFromUser().getId())
								.start();
					}
					break;
				case 1:
					Vote vote1 = message.getFromVote();
					intent.putExtra("vote", vote1);
					intent.putExtra("from", 0);
					intent.setClass(NotificationActivity.this,
							ResultActivity_.class);
					startActivity(intent);
					break;
				case 2:
					Vote vote2 = message.getFromVote();
					intent.putExtra("vote", vote2);
					intent.putExtra("from", 1);
					intent.setClass(NotificationActivity.this,
							ResultActivity_.class);
					startActivity(intent);
					break;
				}
			}
		});
		refresh();
	}

	/**
	 * Runs in the background, while update is reposted to the main thread. Cached items appear
	 * before page 1 arrives.
	 */
	@Background
	public void refresh() {
		update();
		getDataFromServer(1, 2);
	}

	@UiThread
	void update() {
		if (cache.getAsObject("notifications") != null) {
			items.clear();
			items.addAll((ArrayList<Message>) cache
					.getAsObject("notifications"));
		}
		adapter.notifyDataSetChanged();
	}

	private void getDataFromServer(int mPage, final int action) {
		// page is set before the request so the failure and empty-page paths can step it back.
		page = mPage;
		RestAdapterFactory
				.getMessageService()
				.listMessages(size, mPage, new MyCallback<Message.L>() {
					@Override
					public void success(Message.L messages, Response res) {
						// A refresh with no messages hides the list and shows the alert instead.
						if (action == 2) {
							if (messages.size() == 0) {
								alert.setVisibility(View.VISIBLE);
								mSwipeLayout.setVisibility(View.GONE);
							} else {
								alert.setVisibility(View.GONE);
								mSwipeLayout.setVisibility(View.VISIBLE);
							}
							cache.put("notifications", messages);
							items.clear();
							items.addAll(messages);
						} else {
							if (messages.size() == 0) {
								// Steps back so the next load asks for the same page again, e.g.
								// an empty page 3 leaves page at 2.
								--page;
								list.setState(LoadingFooter.State.TheEnd);
							} else {
								items.addAll(messages);
								list.setState(LoadingFooter.State.Idle, 1000);
							}
						}
						mSwipeLayout.setRefreshing(false);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void failure(RetrofitError err) {
						mSwipeLayout.setRefreshing(false);
						list.setState(LoadingFooter.State.Idle, 1000);
						// Steps back on failure, never below 1; a failed page-1 refresh goes to 0
						// and is clamped back to 1.
						--page;
						if (page < 1) {
							page = 1;
						}
						// Only connection failures show the network toast; other errors fail
						// silently.
						if (err.getCause() instanceof ConnectException) {
							Utils.threadAgnosticToast(NotificationActivity.this,
									"当前网络不可用，请稍后再试", Toast.LENGTH_SHORT);
						}
					}
				});
	}

	@Click(R.id.header_left)
	void back() {
		finish();
	}

	@Override
	public void onRefresh() {
		getDataFromServer(1, 2);
	}
}
