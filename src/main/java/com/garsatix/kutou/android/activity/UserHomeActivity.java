/*
 * Profile screen for the user whose id arrives in the "userid" extra. A two-page header (identity
 * and follow counts, then activity counts) sits above a paged list of that user's votes. init
 * wires the views and then calls update, which loads the profile, shows cached votes and fetches
 * the first page. Later pages are appended through getDataFromServer with lastid as the cursor.
 * Follow and unfollow change the buttons and follower count at once, and the failure callbacks
 * undo those changes.
 */
package com.garsatix.kutou.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.garsatix.kutou.android.dialog.UnfollowDialog;
import com.garsatix.kutou.android.dialog.UnfollowDialog_;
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
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The layout is set from the annotation, and the fields marked ViewById or SystemService are
 * filled before the AfterViews method runs.
 */
@EActivity(R.layout.other_home)
public class UserHomeActivity extends FragmentActivity implements
		SwipeRefreshAndLoadLayout.OnRefreshListener {

	@ViewById
	PageListView listview;
	/**
	 * Not annotated, so these header views are set by hand in init from inflated layouts, not
	 * looked up by id on the activity.
	 */
	RoundImageView avatar;
	TextView nickname;
	TextView follows_num;
	TextView followers_num;
	TextView likes_num;
	TextView liked_num;
	TextView votes_num;
	TextView comments_num;
	TextView commented_num;
	TextView polls_num;
	TextView polled_num;
	TextView sign;
	TextView message;
	TextView edit;
	UserVoteListAdapter adapter;
	private ArrayList<Vote> items;
	String userid;
	@SystemService
	LayoutInflater layoutInflater;
	@ViewById
	SwipeRefreshAndLoadLayout mSwipeLayout;
	/**
	 * Paging cursor: the id of the last vote received. Empty asks for the first page.
	 */
	private String lastid = "";
	private int size = 20;
	ACache cache;
	ViewPager header_layout;
	User currentUser;
	ImageView pull;
	LinearLayout edit2;
	ImageView back;
	/**
	 * When this is "receiver", leaving the screen restarts IndexActivity as a fresh task instead
	 * of just returning.
	 */
	@Extra
	String from;// from receiver refresh index activity

	@AfterViews
	void init() {
		// Read directly from the intent. The update, paging and follow calls all depend on this
		// id, so it must be set before them.
		userid = getIntent().getStringExtra("userid");
		View header = layoutInflater.inflate(R.layout.other_home_header, null);
		View v1 = layoutInflater.inflate(R.layout.user_home_info1, null);
		View v2 = layoutInflater.inflate(R.layout.user_home_info2, null);
		edit = (TextView) header.findViewById(R.id.edit);
		edit2 = (LinearLayout) header.findViewById(R.id.edit2);
		message = (TextView) header.findViewById(R.id.message);
		pull = (ImageView) header.findViewById(R.id.pull);
		back = (ImageView) header.findViewById(R.id.back);
		header_layout = (ViewPager) header.findViewById(R.id.header_layout);
		sign = (TextView) header.findViewById(R.id.sign);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starting IndexActivity with NEW_TASK and CLEAR_TASK replaces the whole task, so
				// a screen opened from a broadcast has something to go back to.
				if (from != null && from.equals("receiver")) {
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.setClass(UserHomeActivity.this, IndexActivity.class);
					startActivity(intent);
				}
				finish();
			}
		});
		pull.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles between the two header pages. The arrow icon is updated by the
				// page-change listener, not here.
				if (header_layout.getCurrentItem() == 0)
					header_layout.setCurrentItem(1);
				else
					header_layout.setCurrentItem(0);
			}
		});

		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				follow();
			}
		});
		edit2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				unfollow();
			}
		});
		message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				message();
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
		// Page 0 is v1 (avatar, name, follow counts) and page 1 is v2 (likes, comments, polls,
		// votes). onPageSelected relies on this order to pick the arrow.
		List<View> list = Lists.newArrayList();
		list.add(v1);
		list.add(v2);
		MyPagerAdapter adapter1 = new MyPagerAdapter(list);
		header_layout.setAdapter(adapter1);
		header_layout.setCurrentItem(0);
		header_layout
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						if (position == 0)
							pull.setImageResource(R.drawable.pull_right);
						else
							pull.setImageResource(R.drawable.pull_left);

					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
		// The cache is tied to the application context, so it is not bound to this activity's
		// lifetime.
		cache = ACache.get(MainApp.getInstance());
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout
				.setColorScheme(android.R.color.holo_blue_bright,
						android.R.color.holo_green_light,
						android.R.color.holo_orange_light,
						android.R.color.holo_red_light);
		// The swipe layout is set to DISABLED. onRefresh can still trigger update.
		mSwipeLayout.setMode(SwipeRefreshAndLoadLayout.Mode.DISABLED);
		items = new ArrayList<Vote>();
		// The header is added before setAdapter, so the list wraps the adapter together with the
		// header row.
		listview.addHeaderView(header);
		adapter = new UserVoteListAdapter(this, items);
		listview.setAdapter(adapter);
		listview.setLoadNextListener(new PageListView.OnLoadNextListener() {
			@Override
			public void onLoadNext() {
				// Always asks the server for the page after lastid. An empty reply marks the
				// footer TheEnd.
				getDataFromServer(lastid, 3);
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps on the header row return no item from the wrapping adapter, so the null
				// check skips them.
				Vote vote = (Vote) parent.getAdapter().getItem(position);
				if (vote == null) {
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("vote", vote);
				intent.setClass(UserHomeActivity.this, ResultActivity_.class);
				startActivity(intent);
			}
		});
		update();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity. The redirect below only adds the
		// fresh IndexActivity task for the "receiver" case.
		super.onBackPressed();
		if (from != null && from.equals("receiver")) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setClass(UserHomeActivity.this, IndexActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Changes the buttons and follower count before the request returns. The count is parsed from
	 * the label, so the label must hold a plain integer; for example, "12" becomes "13".
	 */
	void follow() {
		edit.setVisibility(View.GONE);
		edit2.setVisibility(View.VISIBLE);
		followers_num.setText(""
				+ (Integer.parseInt(followers_num.getText().toString()) + 1));
		RestAdapterFactory.getUserService().follows(userid, new MyCallback<Count>() {

			@Override
			public void success(Count count, Response res) {
				Utils.threadAgnosticToast(UserHomeActivity.this, "关注成功",
						Toast.LENGTH_SHORT);
			}

			@Override
			public void failure(RetrofitError err) {
				// On failure the buttons are swapped back and the count is decremented, undoing
				// the change made above.
				super.failure(err);
				edit.setVisibility(View.VISIBLE);
				edit2.setVisibility(View.GONE);
				followers_num.setText(""
						+ (Integer.parseInt(followers_num.getText().toString()) - 1));
				Utils.threadAgnosticToast(UserHomeActivity.this, "关注失败",
						Toast.LENGTH_SHORT);
			}

		});
	}

	void unfollow() {
		// The unfollow request is sent only from the dialog's callback, after the user confirms.
		// Closing the dialog changes nothing.
		UnfollowDialog_
				.builder()
				.build()
				.setUnfollowCallback(new UnfollowDialog.UnfollowCallback() {

					@Override
					public void unfollow() {
						edit.setVisibility(View.VISIBLE);
						edit2.setVisibility(View.GONE);
						followers_num.setText(""
								+ (Integer.parseInt(followers_num.getText()
										.toString()) - 1));
						RestAdapterFactory.getUserService().unfollows(userid,
								new MyCallback<Count>() {

									@Override
									public void success(Count count,
											Response res) {
										Utils.threadAgnosticToast(
												UserHomeActivity.this, "取消关注成功",
												Toast.LENGTH_SHORT);
									}

									@Override
									public void failure(RetrofitError err) {
										// Restores the following state and adds back the one taken
										// off the count when the user confirmed.
										super.failure(err);
										edit.setVisibility(View.GONE);
										edit2.setVisibility(View.VISIBLE);
										followers_num.setText(""
												+ (Integer.parseInt(followers_num.getText()
														.toString()) + 1));
										Utils.threadAgnosticToast(
												UserHomeActivity.this, "取消关注失败",
												Toast.LENGTH_SHORT);
									}

								});
					}

				}).show(getSupportFragmentManager(), "unfollow");
	}

	void message() {
		// Passing true to isLogined may act on a logged-out user. The conversation opens only when
		// it returns true, and it also receives currentUser, which stays null until update
		// succeeds.
		if (MainApp.getInstance().isLogined(true))
			ConversationActivity_.intent(this).extra("userid", userid)
					.extra("user", currentUser).start();
	}

	// 关注的人
	public void showFollows(View view) {
		Intent intent = new Intent();
		intent.setClass(this, FollowsListActivity.class);
		intent.putExtra("userid", userid);
		startActivity(intent);
	}

	// 关注我的人
	public void showFollowers(View view) {
		Intent intent = new Intent();
		intent.setClass(this, FollowersListActivity.class);
		intent.putExtra("userid", userid);
		startActivity(intent);
	}

	/**
	 * Runs on a background thread. It starts the profile request, queues the cache read on the UI
	 * thread, and then requests the first page of votes.
	 */
	@Background
	void update() {
		RestAdapterFactory.getUserService().getUserById(userid, new MyCallback<User>() {

			@Override
			public void success(User t, Response res) {
				currentUser = t;
				// A null followed value counts the same as any value other than 1 and shows the
				// follow button.
				if (t.getFollowed() != null && t.getFollowed() == 1) {
					edit2.setVisibility(View.VISIBLE);
					edit.setVisibility(View.GONE);
				} else {
					edit2.setVisibility(View.GONE);
					edit.setVisibility(View.VISIBLE);
				}
				if (!Strings.isNullOrEmpty(t.getAvatar())) {
					Transformation transformation = new RoundedTransformationBuilder()
							.borderColor(Color.WHITE).borderWidth(2)
							.cornerRadiusDp(180).oval(false).build();
					// There are three avatar sources. A full http URL is loaded as given, a
					// default_avatar value uses the bundled drawable without the round transform,
					// and anything else is treated as a key and built into a URL with the 90 size
					// suffix.
					if (t.getAvatar().startsWith("http://")) {
						String url = t.getAvatar();
						Picasso.with(UserHomeActivity.this).load(url)
								.transform(transformation)
								.placeholder(R.drawable.default_avatar)
								.into(avatar);
					} else if (t.getAvatar().startsWith("default_avatar")) {
						Picasso.with(UserHomeActivity.this)
								.load(R.drawable.default_avatar).into(avatar);
					} else {
						String url = "http://cdn.example/" + t.getAvatar()
								+ Config.AVATAR_SUFFIX_90;
						Picasso.with(UserHomeActivity.this).load(url)
								.transform(transformation)
								.placeholder(R.drawable.default_avatar)
								.into(avatar);
					}
				}
				nickname.setText(t.getUsername());
				follows_num.setText("" + t.getFollowsNum());
				followers_num.setText("" + t.getFollowersNum());
				sign.setText("简介: " + t.getSign());
				// These counters are called with toString directly, so each must be non-null in
				// the response.
				likes_num.setText(t.getLikesNum().toString());
				liked_num.setText(t.getLikedNum().toString());
				comments_num.setText(t.getCommentsNum().toString());
				commented_num.setText(t.getCommentedNum().toString());
				polls_num.setText(t.getPollsNum().toString());
				polled_num.setText(t.getPolledNum().toString());
				votes_num.setText("原创 " + t.getVotesNum().toString());
			}

		});
		// Cached votes are shown first. The refresh that follows (action 2) clears items, so the
		// cached entries are replaced rather than duplicated.
		getCache();
		getDataFromServer("", 2);
	}

	@UiThread
	void getCache() {
		// Appends without clearing, so it must run before the first refresh fills items.
		if (cache.getAsObject("user_vote" + userid) != null)
			items.addAll((ArrayList<Vote>) cache.getAsObject("user_vote"
					+ userid));
		adapter.notifyDataSetChanged();
	}

	/**
	 * action 2 replaces the list and the cache with the first page. Any other value (3) appends
	 * the page after voteid.
	 */
	private void getDataFromServer(String voteid, final int action) {
		RestAdapterFactory.getVoteService().listVotesByUser(size, voteid, userid,
				new MyCallback<Vote.L>() {

					@Override
					public void success(Vote.L votes, Response res) {
						if (action == 2) {
							// Only first pages are cached, so getCache always restores a single
							// page.
							cache.put("user_vote" + userid, votes);
							items.clear();
							items.addAll(votes);
							if (votes.size() == 0) {
								listview.setState(LoadingFooter.State.TheEnd);
							} else {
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
						// Only connection failures get a toast. Any other error just resets the
						// spinner and the footer.
						if (err.getCause() instanceof ConnectException)
							Utils.threadAgnosticToast(UserHomeActivity.this,
									"当前网络不可用，请稍后再试", Toast.LENGTH_SHORT);
					}

				});
	}

	@Override
	public void onRefresh() {
		// Reloads both the profile header and the first page of votes.
		update();
	}

}
