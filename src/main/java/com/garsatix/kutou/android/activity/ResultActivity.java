/*
 * Shows one poll in full, with its image, title and two options, and hosts a results tab and a
 * comments tab as fragments below them. The vote from the launching intent is shown at once and
 * then replaced by a copy fetched by id on each pull-to-refresh. Pull and load-more gestures are
 * forwarded to whichever tab fragment is visible. Tapping an option changes the local vote counts
 * at once, sends a state code to the server and broadcasts the changed vote so listening screens
 * can refresh. The share button fills share content for several platforms from the current vote.
 */
package com.garsatix.kutou.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.fragment.CommentFragment;
import com.garsatix.kutou.android.fragment.ResultFragment;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.DynamicHeightImageView;
import com.garsatix.kutou.android.widget.SwipeRefreshAndLoadLayout;
import com.garsatix.kutou.android.widget.SwipeRefreshAndLoadLayout.Mode;
import com.garsatix.kutou.android.widget.SwipeRefreshAndLoadLayout.OnLoadListener;
import com.garsatix.kutou.android.widget.SwipeRefreshAndLoadLayout.OnRefreshListener;
import com.squareup.picasso.Picasso;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import retrofit.client.Response;

@EActivity(R.layout.result_layout)
public class ResultActivity extends FragmentActivity implements OnRefreshListener,OnLoadListener {
	@ViewById
	ImageView close;
	@ViewById
	EditText content;
	@ViewById
	TextView title;
	@ViewById
	RadioButton header_tab1, header_tab2;
	@ViewById
	TextView poll_left;
	@ViewById
	TextView nickname;
	@ViewById
	DynamicHeightImageView image;
	@ViewById
	TextView send;
	@ViewById
	SwipeRefreshAndLoadLayout mSwipeLayout;
	@ViewById
	ScrollView scrollview;
	@ViewById
	LinearLayout commentLayout;
	@ViewById
	RelativeLayout target_lay;
	@ViewById
	TextView poll_right;
	private FragmentManager fragmentManager;
	/**
	 * Launching intent, stored by init; setTabSelection reads the vote extra from it, so tabs can
	 * only be switched after init has run.
	 */
	Intent intent;
	/**
	 * When true, leaving this screen opens IndexActivity as the root of a cleared task instead of
	 * simply returning to the previous screen.
	 */
	@Extra
	boolean receiver;
	private ResultFragment resultFragment;
	private CommentFragment commentFragment;
	/**
	 * Current poll: it starts as the intent's copy, is replaced by each successful refresh and is
	 * mutated in place by clickLeft and clickRight.
	 */
	private Vote vote;
	/**
	 * The post listener last registered by share, kept so the next share call and onDestroy can
	 * unregister it.
	 */
	private SnsPostListener shareListener;
	UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	@AfterViews
	void init(){
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);
		mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
        		android.R.color.holo_green_light,
        		android.R.color.holo_orange_light,
        		android.R.color.holo_red_light);
		
		mSwipeLayout.setMode(Mode.BOTH);
		fragmentManager = getSupportFragmentManager();
		intent = getIntent();
		// A value of 1 opens the comments tab; any other value, including a missing extra (default
		// 0), opens the results tab.
		int from = intent.getIntExtra("from", 0);
		// This extra must be present, because the lines below dereference vote directly.
		vote = (Vote) intent.getSerializableExtra("vote");
		// This runs before any tab is chosen, so both fragment fields are still null and only the
		// vote itself is refetched.
		onRefresh();
		send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sending a comment and voting require a login; closing the comment input does
				// not.
				if(MainApp.getInstance().isLogined(true)){
					commentFragment.send(content);
				}
			}
		});
		close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commentFragment.close();
			}
		});
		Picasso.with(this).load(vote.getImage()+ Config.IMAGE_SUFFIX_80).placeholder(R.drawable.loading).into(image);
		title.setText(vote.getTitle());
		poll_left.setText(vote.getOption1());
		poll_right.setText(vote.getOption2());
		// A voted value of 1 marks the left option, 2 marks the right, and any other value shows
		// both unselected; when voted is null no background is set, leaving the layout's own.
		if(vote.getVoted()!=null){
			if(vote.getVoted()==1){
				poll_left.setBackgroundResource(R.drawable.poll_left_selected_1);
				poll_right.setBackgroundResource(R.drawable.poll_left_selected_2);
			}else if(vote.getVoted()==2){
				poll_left.setBackgroundResource(R.drawable.poll_right_selected_1);
				poll_right.setBackgroundResource(R.drawable.poll_right_selected_new);
			}else{
				poll_left.setBackgroundResource(R.drawable.poll_left_normal_new);
				poll_right.setBackgroundResource(R.drawable.poll_right_normal_new);
			}
		}
		poll_left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(MainApp.getInstance().isLogined(true)){
					clickLeft();
				}
			}
		});
		poll_right.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(MainApp.getInstance().isLogined(true)){
					clickRight();
				}
			}
		});
		// nav1 selects the results tab only when MainApp reports a login, while nav2 has no such
		// check.
		if (from==1) {
			nav2();
		} else {
			nav1();
		}
	}
	
	@Override
	public void onBackPressed() {
		// super finishes the activity first; when receiver is set, IndexActivity is then started
		// in a new cleared task so the user lands there.
		super.onBackPressed();
		if (receiver) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setClass(this, IndexActivity.class);
			startActivity(intent);
            finish();
		}
	}
	@Override
	public void onRefresh() {
		// The callback updates only the vote field and the button backgrounds; the title, image
		// and option texts keep the values set in init.
		RestAdapterFactory.getVoteService().getVoteById(vote.getId(), new MyCallback<Vote>() {
			@Override
			public void success(Vote t, Response r) {
				super.success(t, r);
				// the poll buttons act on the fresh vote from here on
				vote = t;
				if(t.getVoted()!=null){
					if(t.getVoted() == 1) {
						poll_left.setBackgroundResource(R.drawable.poll_left_selected_1);
						poll_right.setBackgroundResource(R.drawable.poll_left_selected_2);
					}
					else if(t.getVoted() == 2) {
						poll_left.setBackgroundResource(R.drawable.poll_right_selected_1);
						poll_right.setBackgroundResource(R.drawable.poll_right_selected_new);
					}
					else{
						poll_left.setBackgroundResource(R.drawable.poll_left_normal_new);
						poll_right.setBackgroundResource(R.drawable.poll_right_normal_new);
					}
				}
			}
		});
		// Refresh goes to the visible tab, checking the results tab first; with neither visible,
		// only the vote is refetched.
		if(resultFragment!=null&&resultFragment.isVisible()){
			resultFragment.onRefresh();
		}else if(commentFragment!=null&&commentFragment.isVisible()){
			commentFragment.onRefresh();
		}
	}
	@Override
	public void onLoadMore() {
		// Uses the same dispatch as onRefresh, so load-more does nothing until a tab fragment is
		// visible.
		if(resultFragment!=null&&resultFragment.isVisible()){
			resultFragment.onLoadMore();
		}else if(commentFragment!=null&&commentFragment.isVisible()){
			commentFragment.onLoadMore();
		}
	}
	
	// 选择左侧选项：未投票则投左侧，已投右侧则改投左侧，已投左侧则取消
	void clickLeft() {
		// State codes sent to the server are 1 for a new left vote, 4 for switching from right to
		// left and -1 for withdrawing a left vote. Example: counts 10 and 5 with voted 2 give
		// state 4, voted 1 and counts 11 and 4.
		int state;
		if(vote.getVoted() == null || vote.getVoted() == 0){
			state = 1;
			vote.setVoted(1);
			// Counts change locally before the server answers; the returned Count is not applied,
			// so the local numbers stay as computed here whatever the response.
			vote.setOption1Num(vote.getOption1Num()+1);
		}else if(vote.getVoted() == 2){
			state = 4;
			vote.setVoted(1);
			vote.setOption1Num(vote.getOption1Num()+1);
			vote.setOption2Num(vote.getOption2Num()-1);
		}else{
			state = -1;
			vote.setVoted(0);
			vote.setOption1Num(vote.getOption1Num()-1);
		}
		RestAdapterFactory.getUserService().vote(vote.getId(), state, new MyCallback<Count>(){
			@Override
			public void success(Count t, Response r) {
				super.success(t, r);
			}
		});
		// After the branches above, voted is 1 or 0, so this either highlights the left option or
		// resets both buttons.
		if(vote.getVoted() == 0 || vote.getVoted() == 2){
			poll_left.setBackgroundResource(R.drawable.poll_left_normal_new);
			poll_right.setBackgroundResource(R.drawable.poll_right_normal_new);
		}else{
			poll_left.setBackgroundResource(R.drawable.poll_left_selected_1);
			poll_right.setBackgroundResource(R.drawable.poll_left_selected_2);
		}
		Intent intent = new Intent();
		// The broadcast carries the whole updated vote so receivers of this action can replace
		// their own copy.
		intent.setAction("NeedRefresh");
		intent.putExtra("vote", vote);
		sendBroadcast(intent);
	}

	// 选择右侧选项：未投票则投右侧，已投左侧则改投右侧，已投右侧则取消
	void clickRight() {
		// Mirrors clickLeft for the right option, with 2 for a new right vote, 3 for switching
		// from left to right and -2 for withdrawing. Example: counts 10 and 5 with voted 1 give
		// state 3, voted 2 and counts 9 and 6.
		int state;
		if(vote.getVoted() == null || vote.getVoted() == 0){
			state = 2;
			vote.setVoted(2);
			vote.setOption2Num(vote.getOption2Num()+1);
		}else if(vote.getVoted() == 1){
			state = 3;
			vote.setVoted(2);
			vote.setOption2Num(vote.getOption2Num()+1);
			vote.setOption1Num(vote.getOption1Num()-1);
		}else{
			state = -2;
			vote.setVoted(0);
			vote.setOption2Num(vote.getOption2Num()-1);
		}
		RestAdapterFactory.getUserService().vote(vote.getId(), state, new MyCallback<Count>(){
			@Override
			public void success(Count t, Response r) {
				super.success(t, r);
			}
		});
		if(vote.getVoted() == 0 || vote.getVoted() == 1){
			poll_left.setBackgroundResource(R.drawable.poll_left_normal_new);
			poll_right.setBackgroundResource(R.drawable.poll_right_normal_new);
		}else{
			poll_left.setBackgroundResource(R.drawable.poll_right_selected_1);
			poll_right.setBackgroundResource(R.drawable.poll_right_selected_new);
		}
		Intent intent = new Intent();
		intent.setAction("NeedRefresh");
		intent.putExtra("vote", vote);
		sendBroadcast(intent);
	}
	/**
	 * Index 0 shows the results fragment and 1 shows the comments fragment; any other value only
	 * hides both.
	 */
	private void setTabSelection(int index) {
		// 开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// After a recreation the system has restored the fragments: they are used, not added again.
		if (resultFragment == null)
			resultFragment = (ResultFragment) fragmentManager.findFragmentByTag("result");
		if (commentFragment == null)
			commentFragment = (CommentFragment) fragmentManager.findFragmentByTag("comment");
		// 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
		hideFragments(transaction);

		switch (index) {
		case 0:
			commentLayout.setVisibility(View.GONE);
			if (resultFragment == null) {
				resultFragment = new ResultFragment(mSwipeLayout);
				Bundle bundle = new Bundle();
				// The fragment gets the vote as it was launched, not the refreshed vote field.
				bundle.putSerializable("vote",
						intent.getSerializableExtra("vote"));
				resultFragment.setArguments(bundle);
				transaction.add(R.id.main_layout, resultFragment, "result");
			} else {
				// 如果resultFragment不为空，则直接将它显示出来
				transaction.show(resultFragment);
			}
			break;
		case 1:
			commentLayout.setVisibility(View.VISIBLE);
			if (commentFragment == null) {
				// The comments fragment is handed views owned by this activity, so it drives the
				// input row, nickname label and scroll view of this screen directly.
				commentFragment = new CommentFragment(mSwipeLayout,target_lay,nickname,scrollview);
				Bundle bundle = new Bundle();
				Vote vote = (Vote) intent.getSerializableExtra("vote");
				// Without a vote extra, the fragment takes id, image, title and option from
				// separate string extras instead.
				if(vote!=null){
					bundle.putString("id", vote.getId());
					bundle.putString("image", vote.getImage());
					bundle.putString("title", vote.getTitle());
					// Joins both choices into one label, so options "A" and "B" become "A 或 B".
					bundle.putString("option", vote.getOption1()+" 或 "+vote.getOption2());
				}else{
					bundle.putString("id", intent.getStringExtra("id"));
					bundle.putString("image", intent.getStringExtra("image"));
					bundle.putString("title", intent.getStringExtra("title"));
					bundle.putString("option", intent.getStringExtra("option"));
				}
				commentFragment.setArguments(bundle);
				transaction.add(R.id.main_layout, commentFragment, "comment");
			} else {
				// 如果commentFragment不为空，则直接将它显示出来
				transaction.show(commentFragment);
			}
			break;
		}
		// Allowing state loss lets a tab switch commit even after the activity state has been
		// saved; such a commit may not survive a restore.
		transaction.commitAllowingStateLoss();
		// Resets the swipe layout's scroll so the newly shown tab starts at the top.
		mSwipeLayout.scrollTo(0, 0);
	}

	// 将所有的Fragment都置为隐藏状态。
	private void hideFragments(FragmentTransaction transaction) {
		if (resultFragment != null) {
			transaction.hide(resultFragment);
		}
		if (commentFragment != null) {
			transaction.hide(commentFragment);
		}
	}
	//umeng socialization
	@Click(R.id.share)
	void share(){
		// Removes these two platforms from the share panel opened at the end of this method.
		mController.getConfig().removePlatform(SHARE_MEDIA.QQ, SHARE_MEDIA.TENCENT);
		// Every content object below uses the vote's title and image and links to the same poll
		// page by id; each one is set on the controller for its own platform type.
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(vote.getTitle());
		weixinContent.setTitle("快来秀出你的态度！");
		weixinContent.setTargetUrl("http://votes.example/polls/vote/" + vote.getId());
		weixinContent.setShareImage(new UMImage(this, vote.getImage()));
		mController.setShareMedia(weixinContent);
		// 设置朋友圈分享的内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(vote.getTitle());
		circleMedia.setTitle(vote.getTitle());
		circleMedia.setShareImage(new UMImage(this, vote.getImage()));
		circleMedia.setTargetUrl("http://votes.example/polls/vote/" + vote.getId());
		mController.setShareMedia(circleMedia);
		// 设置QQ分享内容
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(vote.getTitle());
		qqShareContent.setTitle("快来秀出你的态度！");
		qqShareContent.setShareImage(new UMImage(this, vote.getImage()));
		qqShareContent.setTargetUrl("http://votes.example/polls/vote/" + vote.getId());
		mController.setShareMedia(qqShareContent);
		
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(vote.getTitle());  //设置分享文字
		qzone.setTargetUrl("http://votes.example/polls/vote/" + vote.getId());// 设置点击消息的跳转URL
		qzone.setTitle("快来秀出你的态度！");
		qzone.setShareImage(new UMImage(this, vote.getImage()));
		mController.setShareMedia(qzone);
		SinaShareContent sinaShareContent = new SinaShareContent();
		sinaShareContent.setShareContent(vote.getTitle());  //设置分享文字
		sinaShareContent.setTitle("快来秀出你的态度！");   //设置分享标题
		sinaShareContent.setShareImage(new UMImage(this, vote.getImage()));
		sinaShareContent.setTargetUrl("http://votes.example/polls/vote/" + vote.getId());  //设置点击消息的跳转URL
		mController.setShareMedia(sinaShareContent);
		@SuppressWarnings("deprecation")
		SnsPostListener postlistener = new SnsPostListener(){
			   @Override
			   public void onStart() {

			   }

			   @Override
			   public void onComplete(SHARE_MEDIA platform, int eCode,
			      SocializeEntity entity) {

			    // Only code 200 counts as success; any other code is shown in the failure toast.
			    if (eCode == 200) {
			    	Toast.makeText(ResultActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
			     // 分享成功
			    } else {
			     // 分享失败
			     Toast.makeText(ResultActivity.this, "分享失败 : error code : " + eCode,
			       Toast.LENGTH_SHORT).show();
			    }
			   }
			};
			// A new listener is registered on the shared controller each time share is opened,
			// in place of the one this screen registered before.
			mController.unregisterListener(shareListener);
			shareListener = postlistener;
			mController.registerListener(postlistener);
		mController.openShare(this, false);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the listener registered by the last share, so the controller no longer calls back
		// into this finished screen.
		mController.unregisterListener(shareListener);
	}
	@Click(R.id.header_tab1)
	void nav1(){
		if(MainApp.getInstance().isLogined(true)){
			// Colors mark tab 1 as checked and tab 2 as normal before the results fragment is
			// shown.
			header_tab1.setBackgroundColor(getResources().getColor(
					R.color.header_tab_checked));
			header_tab2.setBackgroundColor(getResources().getColor(
					R.color.header_tab_normal));
			setTabSelection(0);
		}
		
	}
	@Click(R.id.header_tab2)
	void nav2() {
		// Unlike nav1, this switches to the comments tab without any login check.
		header_tab1.setBackgroundColor(getResources().getColor(
				R.color.header_tab_normal));
		header_tab2.setBackgroundColor(getResources().getColor(
				R.color.header_tab_checked));
		setTabSelection(1);
	}
	/**
	 * Starts IndexActivity in a cleared task only when receiver is set, but finishes this screen
	 * in every case.
	 */
	public void back(View v){
		if (receiver) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setClass(this, IndexActivity.class);
			startActivity(intent);
		}
		finish();
	}
}
