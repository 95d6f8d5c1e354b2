/*
 * Fetches, for the vote given in the arguments, the users who chose each option page by page, and
 * fills two lists that share one page counter. onCreateView binds the views and loads page 1, and
 * the host calls onRefresh and onLoadMore, which pass action 2 to replace or action 3 to append to
 * getDataFromServer. Each successful response rebuilds both adapters and recomputes the list
 * heights, and the host's refreshing and loading indicators are cleared on success or failure.
 */
package com.garsatix.kutou.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.adapter.VoteUserListAdapter;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.domain.VoteUser;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.SwipeRefreshAndLoadLayout;

import java.net.ConnectException;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows the users who picked each of a vote's two options, in two lists. Refresh and load-more are
 * driven by the host's SwipeRefreshAndLoadLayout, passed in or, on recreation, found by its id.
 */
public class ResultFragment extends Fragment {

	/**
	 * Users of the first and second option; a refresh replaces these lists and load-more appends
	 * to them.
	 */
	List<User> users1 = Lists.newArrayList();
	List<User> users2 = Lists.newArrayList();

	SwipeRefreshAndLoadLayout mSwipeLayout;
	Vote vote;
	private Activity mActivity;
	private View line;
	private ListView listView1;
	private ListView listView2;
	private VoteUserListAdapter adapter1;
	private VoteUserListAdapter adapter2;
	private int size = 20;
	/**
	 * Page last requested, shared by both lists.
	 */
	private int page1 = 1;

	/**
	 * No-argument form used when the system recreates the fragment; mSwipeLayout is then found in
	 * onCreateView.
	 */
	public ResultFragment() {
	}

	public ResultFragment(SwipeRefreshAndLoadLayout swipeLayout) {
		super();
		mSwipeLayout = swipeLayout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.result_fragment_layout, container, false);
		// Made by the system on recreation: the host's swipe layout is looked up by its id.
		if (mSwipeLayout == null)
			mSwipeLayout = (SwipeRefreshAndLoadLayout) mActivity.findViewById(R.id.mSwipeLayout);
		// Expects a vote argument; its id selects the data for every request.
		vote = (Vote) getArguments().get("vote");
		line = view.findViewById(R.id.line);
		listView1 = (ListView) view.findViewById(R.id.list1);
		listView2 = (ListView) view.findViewById(R.id.list2);
		adapter1 = new VoteUserListAdapter(mActivity, users1);
		adapter2 = new VoteUserListAdapter(mActivity, users2);
		listView1.setAdapter(adapter1);
		listView2.setAdapter(adapter2);
		getDataFromServer( 1, 2);
		return view;
	}

	public void onRefresh() {
		getDataFromServer(1, 2);
	}

	public void onLoadMore() {
		// Appends the next page, for example page 2 after page 1.
		getDataFromServer(page1 + 1, 3);
	}

	private void getDataFromServer(int mPage, final int action) {
		// Set before the request so failure can step it back.
		page1 = mPage;
		RestAdapterFactory.getVoteService().getOpt(vote.getId(), size, mPage, new MyCallback<VoteUser>() {

			@Override
			public void success(VoteUser voteUser, Response res) {

				switch (action) {
				case 2:
					// A refresh replaces the list objects themselves, so the adapters made in
					// onCreateView no longer point at them, which is why both adapters are rebuilt
					// below.
					users1 = voteUser.getOpt1();
					users2 = voteUser.getOpt2();
					break;
				case 3:
					users1.addAll(voteUser.getOpt1());
					users2.addAll(voteUser.getOpt2());
					break;
				}
				adapter1 = new VoteUserListAdapter(mActivity, users1);
				adapter2 = new VoteUserListAdapter(mActivity, users2);
				listView1.setAdapter(adapter1);
				listView2.setAdapter(adapter2);
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setLoading(false);
				adapter1.notifyDataSetChanged();
				adapter2.notifyDataSetChanged();
				if (listView1 != null)
					Utils.changeHeight2(listView1);

				if (listView2 != null)
					Utils.changeHeight2(listView2);

			}

			@Override
			public void failure(RetrofitError err) {
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setLoading(false);
				// Undo the failed page step, clamped at 1.
				page1--;
				if (page1 < 1)
					page1 = 1;

				if (err.getCause() instanceof ConnectException) {
					// Toasts through the application context, and only for connection failures.
					Utils.threadAgnosticToast(MainApp.getInstance(), "当前网络不可用，请稍后再试",
							Toast.LENGTH_SHORT);
				}
			}
		});
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored for the adapters and for the view lookup in onCreateView, since onAttach runs
		// before onCreateView.
		mActivity = activity;
	}
}
