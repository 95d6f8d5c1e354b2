/*
 * Binds a list of poll items into card rows and handles what the user does on each card. A view
 * holder is made once per inflated row and stored in the row's tag. Each time the row is bound,
 * getView refills it from the Vote at that position and sets new listeners. A left or right tap
 * goes through clickLeft or clickRight. These change the vote's choice and counts, update the
 * row's look, send the new state to the server or to MainApp, and broadcast the changed vote.
 * actionNum then counts the option numbers up on screen, using timer threads that hand each value
 * to main-thread handlers.
 */
package com.garsatix.kutou.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.common.base.Strings;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.MyHomeActivity_;
import com.garsatix.kutou.android.activity.ResultActivity_;
import com.garsatix.kutou.android.activity.UserHomeActivity_;
import com.garsatix.kutou.android.activity.WebviewActivity_;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.common.TipHelper;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.dialog.UpdatePollsDialog;
import com.garsatix.kutou.android.dialog.UpdatePollsDialog_;
import com.garsatix.kutou.android.domain.Comment;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.DynamicHeightImageView;
import com.garsatix.kutou.android.widget.PagerSlidingTabStrip;
import com.garsatix.kutou.android.widget.RoundImageView;
import com.garsatix.kutou.android.widget.SuccessTickView;
import com.nineoldandroids.animation.ValueAnimator;
import com.sprylab.android.widget.TextureVideoView;
import com.squareup.picasso.Picasso;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import io.rong.imlib.RongIMClient;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.math.NumberUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Rows are rebuilt from the shared Vote objects on every bind. Any change made by a tap has to be
 * written back into the Vote, or the next bind of that position would show the old state.
 */
public class VoteListAdapter extends BaseAdapter {
	private Context context;

	/**
	 * The constructor stores the caller's list itself, not a copy. getView reads Vote objects from
	 * it by position, and the click paths change those same objects in place.
	 */
	List<Vote> datas;
	private AlphaAnimation mHideAnimation = null;
	private AlphaAnimation mShowAnimation = null;

	/**
	 * Starts playback right after the path is set during binding, so a video row starts playing as
	 * soon as it is bound.
	 */
	private void startVideoPlayback(DealHolder holder) {
		holder.videoView.start();

	}

	GestureDetector mGestureDetector;
	/**
	 * One share service serves every row of this adapter. Each share tap replaces the content set
	 * by the tap before it.
	 */
	UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	/**
	 * The ACache instance set up here is what the avatar click reads the logged-in user from.
	 */
	public VoteListAdapter(Context context, List<Vote> votes) {
		this.context = context;
		this.datas = votes;
		cache = ACache.get(context);
	}

	ACache cache;

	public int getCount() {

		return datas.size();
	}

	public Object getItem(int position) {

		return datas.get(position);
	}

	public long getItemId(int position) {

		// Uses the position as the id, so ids follow list order and are not tied to the Vote's own
		// id.
		return position;
	}

	/**
	 * Together with areAllItemsEnabled, this makes every row non-selectable as a list item. Rows
	 * react only through the click listeners set on their child views in getView.
	 */
	@Override
	public boolean isEnabled(int position) {

		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {

		return false;
	}

	/**
	 * Inflates and caches a holder only when no row is passed in for reuse. After that, every
	 * field and every listener is set again on each bind, so no state from the position the row
	 * showed before can remain.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		DealHolder holder = null;

		// A reused row already carries its holder in its tag, so the findViewById lookups run once
		// per inflated row rather than once per bind.
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.cardview_item, parent, false);

			holder = new DealHolder();
			holder.nickname = (TextView) v.findViewById(R.id.nickname);
			holder.title = (TextView) v.findViewById(R.id.title);

			holder.avatar = (RoundImageView) v.findViewById(R.id.avatar);

			holder.image = (DynamicHeightImageView) v.findViewById(R.id.image);
			holder.gifview = (WebView) v.findViewById(R.id.gifview);
			holder.videoView = (TextureVideoView) v.findViewById(R.id.videoview);
			holder.poll_left = (TextView) v.findViewById(R.id.poll_left);
			holder.poll_right = (TextView) v.findViewById(R.id.poll_right);
			holder.poll_left_num = (TextView) v.findViewById(R.id.poll_left_num);
			holder.poll_right_num = (TextView) v
					.findViewById(R.id.poll_right_num);
			holder.like_num = (TextView) v.findViewById(R.id.like_num);
			holder.comments_num = (TextView) v.findViewById(R.id.comments_num);
			holder.layout_left = v.findViewById(R.id.layout_left);
			holder.layout_right = v.findViewById(R.id.layout_right);
			holder.commentLayout = (LinearLayout) v
					.findViewById(R.id.commentLayout);
			holder.forward = (LinearLayout) v.findViewById(R.id.forward);
			holder.layout = (LinearLayout) v.findViewById(R.id.layout);
			holder.like = (LinearLayout) v.findViewById(R.id.like);
			holder.title_layout = (LinearLayout) v
					.findViewById(R.id.title_layout);
			holder.icon_like = (ToggleButton) v.findViewById(R.id.icon_like);

			holder.vote_left = (SuccessTickView) v.findViewById(R.id.vote_left);

			holder.vote_left_bg = (FrameLayout) v
					.findViewById(R.id.vote_left_bg);

			holder.vote_right_bg = (FrameLayout) v
					.findViewById(R.id.vote_right_bg);
			holder.vote_right = (SuccessTickView) v
					.findViewById(R.id.vote_right);
			holder.poll_layout = (LinearLayout) v
					.findViewById(R.id.poll_layout);
			holder.more = (LinearLayout) v.findViewById(R.id.more);
			holder.lay1 = (LinearLayout) v.findViewById(R.id.lay1);
			holder.comment = (TextView) v.findViewById(R.id.comment);
			holder.commentUserList = (PagerSlidingTabStrip) v
					.findViewById(R.id.commentUserList);
			v.setTag(holder);
		} else {
			holder = (DealHolder) v.getTag();
		}
		// The holder keeps a reference to the current Vote. Listeners read it through holder1 when
		// clicked, so on a recycled row a tap acts on the vote bound last, not on the one from an
		// earlier bind.
		holder.vote = datas.get(position);
		// With no comments the preview line is hidden. Otherwise it shows the first comment as a
		// bold user name followed by its content.
		if (holder.vote.getComments().size() == 0)
			holder.comment.setVisibility(View.GONE);
		else {
			holder.comment.setVisibility(View.VISIBLE);
			// The name and content are HTML-escaped before Html.fromHtml, so a character such as <
			// in user text shows as written instead of being read as markup. Each CRLF pair in the
			// content becomes a space, so the preview stays on one line.
			holder.comment.setText(Html.fromHtml("<b>"
					+ TextUtils.htmlEncode(holder.vote.getComments().get(0)
							.getPublisher().getUsername())
					+ "</b>  "
					+ TextUtils.htmlEncode(holder.vote.getComments().get(0)
							.getContent().replaceAll("\\r\\n", " "))));
		}
		// Anonymous listeners can only capture a final local, so this final copy of the holder is
		// what every listener below uses.
		final DealHolder holder1 = holder;
		// Hands this vote's comments to the strip, then starts its movement.
		holder.commentUserList.setComments(datas.get(position).getComments());
		holder.commentUserList.performMoveAction();

		holder.commentUserList.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The clicked view's tag must hold an integer index as text; parseInt throws if it
				// does not.
				int i = Integer.parseInt(v.getTag().toString());

				// Switches the preview only when the index is in range and the vote has more than
				// one comment. With a single comment, the preview already shows that one from
				// binding.
				if (i < holder1.vote.getComments().size()
						&& holder1.vote.getComments().size() > 1) {
					Comment comment = holder1.vote.getComments().get(i);
					holder1.comment
							.setText(Html.fromHtml("<b>"
									+ TextUtils.htmlEncode(comment.getPublisher().getUsername())
									+ "</b>  "
									+ TextUtils.htmlEncode(comment.getContent().replaceAll("\\r\\n",
											" "))));
				}
			}
		});

		// Picks the media view from the URL ending. A .gif loads into a WebView as an HTML page
		// whose image fills the width, .mp4 or .flv goes to the video view, and anything else
		// loads through Picasso.
		if (holder.vote.getImage().endsWith(".gif")) {

			holder.gifview
					.loadDataWithBaseURL("",
							"<html><head><metaname='viewport' content='width=device-width,user-scalable=no'/><style type='text/css'>body{margin:auto auto;text-align:center;} </style></head><body><center><img width='100%' src='"
									+ TextUtils.htmlEncode(holder.vote.getImage())
									+ "'></center></body></html>", "text/html",
							"utf-8", "");

			// Each branch sets all three media views, so a recycled row never keeps the media view
			// from an item of another kind.
			holder.gifview.setVisibility(View.VISIBLE);
			holder.image.setVisibility(View.GONE);
			holder.videoView.setVisibility(View.GONE);
		} else if (holder.vote.getImage().endsWith(".mp4")
				|| holder.vote.getImage().endsWith(".flv")) {
			holder.videoView.setVideoPath(holder.vote.getImage());
			startVideoPlayback(holder);
			holder.gifview.setVisibility(View.GONE);
			holder.image.setVisibility(View.GONE);
			holder.videoView.setVisibility(View.VISIBLE);
		} else {

			// Adds a query suffix to the image URL carrying the ImageView's current width, a
			// quality of 90 and jpg format. The loading drawable shows until the image arrives.
			Picasso.with(MainApp.getInstance())
					.load(holder.vote.getImage()
							+ "?imageView2/0/w/"
							+ holder.image.getWidth() + "/q/90/format/jpg")
					.placeholder(R.drawable.loading).into(holder.image);
			holder.gifview.setVisibility(View.GONE);
			holder.image.setVisibility(View.VISIBLE);
			holder.videoView.setVisibility(View.GONE);
		}
		// The link button stays in the layout but becomes invisible when the vote has no link, so
		// the row's layout does not shift.
		if (Strings.isNullOrEmpty(holder.vote.getLink()))
			holder.more.setVisibility(View.INVISIBLE);
		else
			holder.more.setVisibility(View.VISIBLE);
		holder.more.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				WebviewActivity_.intent(context).link(holder1.vote.getLink())
						.start();
			}
		});

		holder.nickname.setText(holder.vote.getPublisher().getUsername());
		holder.title.setText(holder.vote.getTitle());
		if (Strings.isNullOrEmpty(holder.vote.getPublisher().getAvatar())) {
			holder.avatar.setImageResource(R.drawable.default_avatar);
		} else {
			String url = null;
			if (holder.vote.getPublisher().getAvatar() != null
					&& !holder.vote.getPublisher().getAvatar()
							.startsWith("http://")) {
				if (holder.vote.getPublisher().getAvatar()
						.startsWith("default_avatar"))
					url = holder.vote.getPublisher().getAvatar();
				else
					url = "http://images.example/"
							+ holder.vote.getPublisher().getAvatar()
							+ Config.AVATAR_SUFFIX_40;
			} else {
				url = holder.vote.getPublisher().getAvatar();
			}
			Picasso.with(MainApp.getInstance()).load(url)

			.placeholder(R.drawable.default_avatar).into(holder.avatar);
		}

		holder.avatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (MainApp.getInstance().isLogined(true)) {
					// Opens the own-home screen when the publisher is the user stored in the cache
					// under loggedUser, and the other-user home screen otherwise. Both get the
					// publisher id as the userid extra.
					if (holder1.vote
							.getPublisher()
							.getId()
							.equals(((User) cache.getAsObject("loggedUser"))
									.getId())) {
						MyHomeActivity_.intent(context)
								.extra("userid",
										holder1.vote.getPublisher().getId())
								.start();

					} else {
						UserHomeActivity_.intent(context)
								.extra("userid",
										holder1.vote.getPublisher().getId())
								.start();
					}
				}

			}
		});


		// Registers the publisher once per id in MainApp's user-info map, with id, name and avatar
		// URL. Here a relative avatar gets only the host prefix, without the size suffix used for
		// the row's avatar image.
		if (!MainApp.getInstance().mUserInfos.containsKey(holder.vote
				.getPublisher().getId())) {
			String url = null;
			if (holder.vote.getPublisher().getAvatar() != null
					&& !holder.vote.getPublisher().getAvatar()
							.startsWith("http://")) {
				url = "http://images.example/"
						+ holder.vote.getPublisher().getAvatar();
			} else {
				url = holder.vote.getPublisher().getAvatar();
			}
			RongIMClient.UserInfo userInfo = new RongIMClient.UserInfo(holder.vote.getPublisher()
					.getId(), holder.vote.getPublisher().getUsername(), url);
			MainApp.getInstance().mUserInfos.put(holder.vote.getPublisher()
					.getId(), userInfo);

		}

		holder.poll_left.setText(holder.vote.getOption1());
		holder.poll_right.setText(holder.vote.getOption2());

		// The count font is loaded from assets again on every bind and applied to both option
		// counts.
		Typeface font = Typeface.createFromAsset(context.getAssets(),
				"fonts/font1.ttf");
		holder.poll_left_num.setTypeface(font);
		holder.poll_right_num.setTypeface(font);
		holder.poll_left_num.setText(holder.vote.getOption1Num() + "");
		holder.poll_right_num.setText(holder.vote.getOption2Num() + "");

		// A missing or zero like count shows as empty text. The like handler below reads that
		// empty text as 0 when it changes the count.
		if (holder.vote.getLikeNum() != null
				&& holder.vote.getLikeNum() != 0)
			holder.like_num.setText(holder.vote.getLikeNum().toString());
		else
			holder.like_num.setText("");
		// A missing or zero comment count shows the fixed label instead of a number.
		if (holder.vote.getCommentNum() != null
				&& holder.vote.getCommentNum() != 0)
			holder.comments_num
					.setText(holder.vote.getCommentNum().toString());
		else
			holder.comments_num.setText("评论");
		// The holder copies the vote's choice and id. The click paths change holder.voted and then
		// write it back into the Vote.
		holder.voted = holder.vote.getVoted();
		holder.voteId = holder.vote.getId();
		// A voted value of 1 means left and 2 means right. Either one shows the result bar and the
		// background for that side. Any other value shows the unvoted backgrounds and hides the
		// bar and both tick frames.
		if (holder.voted == 1) {
			holder.poll_left
					.setBackgroundResource(R.drawable.poll_left_selected_1);
			holder.poll_right
					.setBackgroundResource(R.drawable.poll_left_selected_2);
			holder.layout.setVisibility(View.VISIBLE);
			holder.vote_left_bg.setVisibility(View.VISIBLE);
			holder.vote_right_bg.setVisibility(View.INVISIBLE);
		} else if (holder.voted == 2) {
			holder.poll_left
					.setBackgroundResource(R.drawable.poll_right_selected_1);
			holder.poll_right
					.setBackgroundResource(R.drawable.poll_right_selected_new);
			holder.layout.setVisibility(View.VISIBLE);
			holder.vote_left_bg.setVisibility(View.INVISIBLE);
			holder.vote_right_bg.setVisibility(View.VISIBLE);
		} else {
			holder.poll_left
					.setBackgroundResource(R.drawable.poll_left_normal_new);
			holder.poll_right
					.setBackgroundResource(R.drawable.poll_right_normal_new);
			holder.layout.setVisibility(View.INVISIBLE);

			holder.vote_left_bg.setVisibility(View.INVISIBLE);
			holder.vote_right_bg.setVisibility(View.INVISIBLE);

		}

		holder.commentLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				actionComment(holder1.vote);
			}

		});

		// Builds share content for five targets, each with the vote title, an image from the
		// vote's image URL, and a target URL ending in the vote id. It then opens the share panel,
		// which requires the adapter's context to be an Activity.
		holder.forward.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Takes these two platforms out of the shared config before the panel opens, on
				// every tap.
				mController.getConfig().removePlatform(SHARE_MEDIA.QQ,
						SHARE_MEDIA.TENCENT);

				WeiXinShareContent weixinContent = new WeiXinShareContent();
				weixinContent.setShareContent(holder1.vote.getTitle());
				weixinContent.setTitle("快来秀出你的态度！");
				weixinContent.setTargetUrl("http://share.example/polls/vote/"
						+ holder1.vote.getId());
				weixinContent.setShareImage(new UMImage(context, holder1.vote
						.getImage()));
				mController.setShareMedia(weixinContent);

				CircleShareContent circleMedia = new CircleShareContent();
				circleMedia.setShareContent(holder1.vote.getTitle());
				circleMedia.setTitle(holder1.vote.getTitle());
				circleMedia.setShareImage(new UMImage(context, holder1.vote
						.getImage()));
				circleMedia.setTargetUrl("http://share.example/polls/vote/"
						+ holder1.vote.getId());
				mController.setShareMedia(circleMedia);

				QQShareContent qqShareContent = new QQShareContent();
				qqShareContent.setShareContent(holder1.vote.getTitle());
				qqShareContent.setTitle("快来秀出你的态度！");
				qqShareContent.setShareImage(new UMImage(context, holder1.vote
						.getImage()));
				qqShareContent.setTargetUrl("http://share.example/polls/vote/"
						+ holder1.vote.getId());
				mController.setShareMedia(qqShareContent);

				QZoneShareContent qzone = new QZoneShareContent();
				// 设置分享文字
				qzone.setShareContent(holder1.vote.getTitle());
				// 设置点击分享内容的跳转链接
				qzone.setTargetUrl("http://share.example/polls/vote/"
						+ holder1.vote.getId());
				// 设置分享内容的标题
				qzone.setTitle("快来秀出你的态度！");
				qzone.setShareImage(new UMImage(context, holder1.vote
						.getImage()));
				mController.setShareMedia(qzone);

				SinaShareContent sinaShareContent = new SinaShareContent();
				sinaShareContent.setShareContent(holder1.vote.getTitle());

				sinaShareContent.setTitle("快来秀出你的态度！");
				sinaShareContent.setShareImage(new UMImage(context, holder1.vote
						.getImage()));

				sinaShareContent.setTargetUrl("http://share.example/polls/vote/"
						+ holder1.vote.getId());
				mController.setShareMedia(sinaShareContent);

				// Only a status code of 200 counts as success. Any other code is shown to the user
				// in the failure toast.
				SocializeListeners.SnsPostListener snsPostListener = new SocializeListeners.SnsPostListener() {
					@Override
					public void onStart() {

					}

					@Override
					public void onComplete(
							com.umeng.socialize.bean.SHARE_MEDIA platform,

							int stCode, SocializeEntity entity) {
						// Each tap registers a new listener, so this one reports one share only.
						mController.unregisterListener(this);
						if (stCode == 200) {
							Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(
									context,
									"分享失败 : error code : " + stCode,
									Toast.LENGTH_SHORT).show();
						}
					}
				};
				mController.registerListener(snsPostListener);
				mController.openShare((Activity) context, false);
			}
		});

		// Opens the result screen with from=0, but only when isLogined(true) returns true. The
		// title area below does the same.
		holder.layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (MainApp.getInstance().isLogined(true)) {
					Intent intent = new Intent();
					intent.putExtra("vote", holder1.vote);
					intent.putExtra("from", 0);
					intent.setClass(context, ResultActivity_.class);
					((Activity) context).startActivity(intent);
				}
			}
		});
		User me = MainApp.getInstance().getLoggedUser();
		// The long-press editor is attached only when the logged-in user's role is -1. The dialog
		// needs the context to be a FragmentActivity.
		if (me != null && me.getRole() != null && me.getRole() == -1)
			holder.title_layout
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View view) {
							final UpdatePollsDialog dialog = new UpdatePollsDialog_();

							dialog.setCallback(new UpdatePollsDialog.DialogOkCallback() {

								@Override
								public void ok(int num1, int num2) {
									dialog.dismiss();
									// Sends the two numbers entered in the dialog as the new
									// counts for this vote id. The dialog is dismissed before the
									// request goes out.
									RestAdapterFactory.getUserService()
											.updatePolls(holder1.voteId,
													num1,
													num2,
													new MyCallback<Count>() {

														@Override
														public void failure(
																RetrofitError error) {
															super.failure(error);
														}

														@Override
														public void success(
																Count count,
																Response response) {
															super.success(
																	count,
																	response);
														}
													});
								}
							});
							dialog.show(
									((FragmentActivity) context)
											.getSupportFragmentManager(),
									"updatepolls");
							return true;
						}
					});
		holder.title_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (MainApp.getInstance().isLogined(true)) {
					Intent intent = new Intent();
					intent.putExtra("vote", holder1.vote);
					intent.putExtra("from", 0);
					intent.setClass(context, ResultActivity_.class);
					((Activity) context).startActivity(intent);
				}
			}
		});
		// The poll text and the surrounding layout on each side share one handler, so a tap on
		// either one has the same effect.
		holder.poll_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				clickLeft(holder1);
				holder1.vote.setVoted(holder1.voted);

			}
		});
		holder.layout_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				clickLeft(holder1);
				holder1.vote.setVoted(holder1.voted);

			}
		});

		holder.poll_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				clickRight(holder1);
				holder1.vote.setVoted(holder1.voted);
			}
		});
		holder.layout_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				clickRight(holder1);
				holder1.vote.setVoted(holder1.voted);
			}
		});

		// A missing liked value counts as not liked.
		if (holder.vote.getLiked() != null && holder.vote.getLiked() == 1) {
			holder.icon_like.setChecked(true);
		} else
			holder.icon_like.setChecked(false);
		holder.like.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// Flips the toggle first, then decides what to do from its new state.
				holder1.icon_like.setChecked(!holder1.icon_like.isChecked());
				// When not logged in, the second flip puts the toggle back, so nothing changes.
				if (!MainApp.getInstance().isLogined(true))
					holder1.icon_like
							.setChecked(!holder1.icon_like.isChecked());
				else if (!holder1.icon_like.isChecked()) {
					holder1.vote.setLiked(0);

					// Changes the like count shown on screen and copies it back into the vote. For
					// example, empty text parses as 0 and becomes 1 on a like, and 1 becomes 0 on
					// an unlike, which then shows as 0 rather than empty.
					holder1.like_num
							.setText((NumberUtils.toInt(holder1.like_num
									.getText().toString()) - 1) + "");
					holder1.vote.setLikeNum(NumberUtils.toInt(holder1.like_num.getText().toString()));
					RestAdapterFactory.getUserService().unlike(
							holder1.voteId, new MyCallback<Count>() {
								@Override
								public void success(Count count,
										Response response) {

								}
							});

				} else {
					holder1.vote.setLiked(1);
					holder1.like_num
							.setText((NumberUtils.toInt(holder1.like_num
									.getText().toString()) + 1) + "");
					holder1.vote.setLikeNum(NumberUtils.toInt(holder1.like_num.getText().toString()));
					RestAdapterFactory.getUserService().like(holder1.voteId,
							new MyCallback<Count>() {
								@Override
								public void success(Count count,
										Response response) {
								}
							});
				}
			}
		});

		return v;

	}

	/**
	 * 開始顯示動畫
	 */
	private void setShowAnimation(View view, int duration) {
		if (view == null || duration < 0) {
			return;
		}
		if (mShowAnimation != null) {
			mShowAnimation.cancel();
		}
		mShowAnimation = new AlphaAnimation(0.5f, 1.0f);
		mShowAnimation.setDuration(duration);
		mShowAnimation.setFillAfter(true);
		view.startAnimation(mShowAnimation);
	}

	/**
	 * Opens the same result screen as a title tap, but with from=1 to mark that it came from the
	 * comment area.
	 */
	private void actionComment(Vote vote) {

		Intent intent = new Intent();
		intent.putExtra("vote", vote);
		intent.putExtra("from", 1);
		intent.setClass(context, ResultActivity_.class);
		((Activity) context).startActivity(intent);
	}

	/**
	 * Holds the views of one inflated row, found once, plus the bound vote, its id and the current
	 * choice. Click handlers update these in place.
	 */
	static class DealHolder {
		ToggleButton icon_like;
		TextView like_num;
		PagerSlidingTabStrip commentUserList;
		TextView title;
		TextView nickname;
		Vote vote;

		String voteId;
		TextureVideoView videoView;
		WebView gifview;
		RoundImageView avatar;
		DynamicHeightImageView image;

		SuccessTickView vote_left;
		FrameLayout vote_left_bg;
		FrameLayout vote_right_bg;
		SuccessTickView vote_right;

		View layout_left;
		View layout_right;
		TextView poll_left;
		TextView poll_right;
		TextView poll_left_num;
		TextView poll_right_num;
		TextView comments_num;
		LinearLayout commentLayout;

		LinearLayout forward;
		LinearLayout layout;
		LinearLayout poll_layout;
		LinearLayout like;
		LinearLayout lay1;
		LinearLayout title_layout;
		LinearLayout more;
		TextView comment;
		/**
		 * Holds 0 for no vote, 1 for left or 2 for right, as read at bind and changed by clickLeft
		 * and clickRight.
		 */
		int voted;

	}

	/**
	 * Handles a left tap, with a short vibration and a bar animation. It moves the vote to its
	 * next state, changes the counts, reports the state, changes the look, then broadcasts
	 * NeedRefresh carrying the updated Vote.
	 */
	void clickLeft(final DealHolder holder) {
		TipHelper.Vibrate(context, 100);

		// Sets the result bar to zero width and 45 dp high, centred. The animator then widens it
		// to 230 dp over 300 ms, setting new layout params on each frame.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0,
				Utils.dp2px(context, 45));
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
		holder.layout.setLayoutParams(lp);
		holder.vote_left_bg.setVisibility(View.INVISIBLE);
		ValueAnimator varl = ValueAnimator
				.ofInt(Utils.dp2px(context, 230));
		varl.setDuration(300);
		varl.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						(Integer) animation.getAnimatedValue(), Utils.dp2px(
								context, 45));
				lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
				holder.layout.setLayoutParams(lp);
			}
		});
		varl.start();

		// state sent to the server: 1/2 vote left/right, 3 switch to right,
		// 4 switch to left, -1/-2 withdraw left/right
		int state;

		// First vote on the left: option1Num goes up by one and the count-up animation runs.
		if (holder.voted == 0) {
			state = 1;
			holder.voted = 1;
			holder.vote.setVoted(1);

			holder.vote.setOption1Num(holder.vote.getOption1Num() + 1);

			holder.poll_right_num.setText(holder.vote.getOption2Num() + "");
			actionNum(holder);
		} else if (holder.voted == 2) {
			// Switching from right to left moves one count across. For example, 5 and 3 become 6
			// and 2, and state 4 is sent.
			state = 4;
			holder.voted = 1;
			holder.vote.setVoted(1);

			holder.vote.setOption1Num(holder.vote.getOption1Num() + 1);
			holder.vote.setOption2Num(holder.vote.getOption2Num() - 1);
			actionNum(holder);

		} else {
			// Any value of voted other than 0 or 2 is treated as a withdrawal of the left vote.
			state = -1;
			holder.vote.setVoted(0);
			holder.vote.setOption1Num(holder.vote.getOption1Num() - 1);
			// A withdrawal changes the shown left count by parsing its text rather than by running
			// the count-up animation.
			holder.poll_left_num.setText((NumberUtils.toInt(holder.poll_left_num
					.getText().toString()) - 1) + "");
			holder.voted = 0;
		}
		// When not logged in, the vote id and state go to MainApp.pushVote. When logged in, they
		// are sent straight to the vote endpoint.
		if (!MainApp.getInstance().isLogined(false))

			MainApp.getInstance().pushVote(holder.voteId, state);
		else
			RestAdapterFactory.getUserService().vote(holder.voteId, state,
					new MyCallback<Count>() {

						@Override
						public void success(Count count, Response res) {
							super.success(count, res);
						}

					});

		// After a left tap voted can only be 1 or 0. So this either shows the left-selected look
		// with the tick animation, or resets the row to unvoted.
		if (holder.voted == 0 || holder.voted == 2) {
			holder.poll_left
					.setBackgroundResource(R.drawable.poll_left_normal_new);
			holder.poll_right
					.setBackgroundResource(R.drawable.poll_right_normal_new);
			holder.layout.setVisibility(View.INVISIBLE);

			holder.vote_left_bg.setVisibility(View.INVISIBLE);
			holder.vote_right_bg.setVisibility(View.INVISIBLE);

		} else {
			holder.poll_left
					.setBackgroundResource(R.drawable.poll_left_selected_1);
			holder.poll_right
					.setBackgroundResource(R.drawable.poll_left_selected_2);
			holder.layout.setVisibility(View.VISIBLE);
			holder.vote_left_bg.setVisibility(View.VISIBLE);
			holder.vote_left.startTickAnim();
			holder.vote_right_bg.setVisibility(View.INVISIBLE);
		}
		// Receivers of this broadcast get the changed Vote, so other screens can update their
		// copy.
		Intent intent = new Intent();
		intent.setAction("NeedRefresh");
		intent.putExtra("vote", holder.vote);
		context.sendBroadcast(intent);
	}

	/**
	 * The same steps as clickLeft, for the right side. A first vote sends 2, a switch from left
	 * sends 3, and any other value is a withdrawal that sends -2.
	 */
	void clickRight(final DealHolder holder) {
		TipHelper.Vibrate(context, 100);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0,
				Utils.dp2px(context, 45));
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
		holder.layout.setLayoutParams(lp);
		holder.vote_right_bg.setVisibility(View.INVISIBLE);
		ValueAnimator varl = ValueAnimator
				.ofInt(Utils.dp2px(context, 230));
		varl.setDuration(300);
		varl.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						(Integer) animation.getAnimatedValue(), Utils.dp2px(
								context, 45));
				lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
				holder.layout.setLayoutParams(lp);
			}
		});
		varl.start();

		int state;
		if (holder.voted == 0) {
			state = 2;
			holder.voted = 2;
			holder.vote.setVoted(2);

			holder.vote.setOption2Num(holder.vote.getOption2Num() + 1);

			holder.poll_left_num.setText(holder.vote.getOption1Num() + "");
			actionNum(holder);

		} else if (holder.voted == 1) {
			state = 3;
			holder.voted = 2;
			holder.vote.setVoted(2);

			holder.vote.setOption2Num(holder.vote.getOption2Num() + 1);

			holder.vote.setOption1Num(holder.vote.getOption1Num() - 1);
			actionNum(holder);

		} else {
			// A withdrawal lowers option2Num by one and parses the shown right count, with no
			// count-up animation.
			state = -2;

			holder.voted = 0;

			holder.vote.setVoted(0);
			holder.vote.setOption2Num(holder.vote.getOption2Num() - 1);
			holder.poll_right_num.setText((NumberUtils.toInt(holder.poll_right_num
					.getText().toString()) - 1) + "");
		}
		// Reports the new state in the same way as the left path: pushVote when not logged in, the
		// vote endpoint otherwise.
		if (!MainApp.getInstance().isLogined(false))
			MainApp.getInstance().pushVote(holder.voteId, state);
		else
			RestAdapterFactory.getUserService().vote(holder.voteId, state,
					new MyCallback<Count>() {

						@Override
						public void success(Count count, Response response) {

							super.success(count, response);
						}
					});

		// After a right tap voted is only 2 or 0, giving either the right-selected look with its
		// tick or the unvoted look.
		if (holder.voted == 0 || holder.voted == 1) {
			holder.poll_left
					.setBackgroundResource(R.drawable.poll_left_normal_new);
			holder.poll_right
					.setBackgroundResource(R.drawable.poll_right_normal_new);
			holder.layout.setVisibility(View.INVISIBLE);

			holder.vote_left_bg.setVisibility(View.INVISIBLE);
			holder.vote_right_bg.setVisibility(View.INVISIBLE);

		} else {
			holder.poll_left
					.setBackgroundResource(R.drawable.poll_right_selected_1);
			holder.poll_right
					.setBackgroundResource(R.drawable.poll_right_selected_new);
			holder.layout.setVisibility(View.VISIBLE);

			holder.vote_left_bg.setVisibility(View.INVISIBLE);
			holder.vote_right_bg.setVisibility(View.VISIBLE);
			holder.vote_right.startTickAnim();

		}
		Intent intent = new Intent();
		intent.setAction("NeedRefresh");
		intent.putExtra("vote", holder.vote);
		context.sendBroadcast(intent);
	}

	// counts both option numbers up from zero to their current values; each timer keeps its own
	// count and sends it in the message, so taps on several rows do not mix their numbers
	private void actionNum(final DealHolder holder) {
		// Handler() with no arguments binds to the calling thread's Looper, which is the UI thread
		// here. The timer thread can then send values that are set on the TextView from that
		// thread.
		Handler mHandler1 = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				holder.poll_left_num.setText(msg.what + "");
			}
		};
		// Every 60 ms from the start, the counter rises by one until it reaches the current option
		// count, and then the timer is cancelled. For example, a count of 6 shows 1 through 6 over
		// six ticks. A count of 0 sends 0 on the first tick and stops.
		final Timer timer1 = new Timer();
		TimerTask task1 = new TimerTask() {
			int num1;

			@Override
			public void run() {
				// The target is read again from the Vote on every tick, so a change to the count
				// while the timer runs moves the stop point.
				if (num1 < holder.vote.getOption1Num())
					num1++;
				mHandler1.obtainMessage(num1).sendToTarget();
				if (num1 >= holder.vote.getOption1Num())
					timer1.cancel();
			}
		};
		timer1.schedule(task1, 0, 60);

		Handler mHandler2 = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				holder.poll_right_num.setText(msg.what + "");
			}
		};
		final Timer timer2 = new Timer();
		TimerTask task2 = new TimerTask() {
			int num2;

			@Override
			public void run() {
				if (num2 < holder.vote.getOption2Num())
					num2++;
				mHandler2.obtainMessage(num2).sendToTarget();
				if (num2 >= holder.vote.getOption2Num())
					timer2.cancel();
			}
		};
		// The right count runs on a second timer with the same rules, so both numbers climb at the
		// same time.
		timer2.schedule(task2, 0, 60);
	}

}
