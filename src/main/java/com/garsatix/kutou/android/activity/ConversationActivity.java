/*
 * Chat screen for one private conversation with the user passed in as an extra. init loads the
 * last five messages from the static chat client into messageList, which ConversationAdapter
 * displays. Sends and resends go through the same client, update messageList, then refresh the
 * adapter on the UI thread. A "RecMsg" broadcast appends the newest received message, and a
 * "SendMsg" broadcast carries the id of a message to resend. Nothing is loaded when the user is
 * missing or the chat client is absent.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.adapter.ConversationAdapter;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.CustomTextMessage;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.widget.LoginLayout;
import com.garsatix.kutou.android.widget.SwipeRefreshAndLoadLayout;

import io.rong.imlib.RongIMClient;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.rc_fragment_conversation)
public class ConversationActivity extends Activity implements SwipeRefreshAndLoadLayout.OnRefreshListener, SwipeRefreshAndLoadLayout.OnLoadListener {

	@ViewById
	LoginLayout rong_cover_layout;
	@ViewById
	EditText content;
	@ViewById
	Button send;
	@Extra
	User user;
	@ViewById
	ListView list;
	@ViewById
	TextView title;
	@ViewById
	SwipeRefreshAndLoadLayout mSwipeLayout;
	ConversationAdapter conversationAdapter;
	/**
	 * Shared with the adapter: the code adds to it in place and then calls notifyDataSetChanged.
	 */
	List<RongIMClient.Message> messageList;

	@AfterViews
	void init() {
		if (user != null) {
			title.setText(user.getUsername());
			//初始化下拉刷新组件
			mSwipeLayout.setOnRefreshListener(this);
			mSwipeLayout.setOnLoadListener(this);
			mSwipeLayout.setColorScheme(
					android.R.color.holo_blue_bright,
					android.R.color.holo_green_light,
					android.R.color.holo_orange_light,
					android.R.color.holo_red_light);
			//设置刷新组件为禁止状态
			mSwipeLayout.setMode(SwipeRefreshAndLoadLayout.Mode.DISABLED);
			//属性非空后监听列表滚动事件
			if (MainApp.getChatInstance() != null) {
				//拿到上次会话列表
				messageList = MainApp.getChatInstance().getLatestMessages(RongIMClient.ConversationType.PRIVATE, user.getId(), 5);
				// Reverses the order returned by getLatestMessages, so the adapter shows the
				// messages opposite to how the client returned them.
				messageList = Lists.reverse(messageList);
				conversationAdapter = new ConversationAdapter(this, messageList);
				list.setAdapter(conversationAdapter);
				list.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView absListView, int scrollState) {
						// Hides the soft keyboard whenever the scroll state changes, using the
						// window token of the input box.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
					}

					@Override
					public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					}
				});
				//监听键盘弹出和收回事件
				rong_cover_layout.setOnSoftKeyboardListener(new LoginLayout.OnSoftKeyboardListener() {
					@Override
					public void onShown() {
						// Jumps to the last message when the keyboard opens, so the newest entry
						// stays visible above it.
						list.setSelection(messageList.size() - 1);
					}

					@Override
					public void onHidden() {
					}
				});
			}
		}
	}

	@Click(R.id.header_left)
	void back() {
		finish();
	}


	@Click(R.id.send)
	void send() {
		// Disabled to block a second send while one is in progress. Every branch turns it back on:
		// directly for the two input checks, and in updateUI after the send callback.
		send.setEnabled(false);
		if (Strings.isNullOrEmpty(content.getText().toString())) {
			Utils.threadAgnosticToast(this, "不能发送空内容", Toast.LENGTH_SHORT);
			send.setEnabled(true);
		} else if (MainApp.getChatInstance() == null) {
			Utils.threadAgnosticToast(this, "未连接聊天服务器", Toast.LENGTH_SHORT);
			send.setEnabled(true);
		} else {
			// Sender and receiver are written as JSON strings with objectId, username and avatar,
			// and travel inside the message content. A JSONException is only printed, and the
			// message is still sent with whatever fields were set.
			JSONObject sender = new JSONObject();
			JSONObject receiver = new JSONObject();
			try {
				sender.put("objectId", MainApp.getInstance().getLoggedUser().getId());
				sender.put("username", MainApp.getInstance().getLoggedUser().getUsername());
				sender.put("avatar", MainApp.getInstance().getLoggedUser().getAvatar());
				receiver.put("objectId", user.getId());
				receiver.put("username", user.getUsername());
				//头像为空设置默认头像
				receiver.put("avatar", user.getAvatar() == null ? "default_avatar.png"
						: user.getAvatar());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final CustomTextMessage messageContent = new CustomTextMessage(content.getText().toString(), sender.toString(), receiver.toString());
			//发送消息
			MainApp.getChatInstance().sendMessage(RongIMClient.ConversationType.PRIVATE, user.getId(), messageContent, new RongIMClient.SendMessageCallback() {
				@Override
				public void onSuccess(int msgId) {
					// The callback gives only an id, so a local Message is built for display, with
					// direction SEND and the logged-in user as sender. The error path builds the
					// same message marked FAILED.
					RongIMClient.Message message = new RongIMClient.Message();
					message.setContent(messageContent);
					message.setConversationType(RongIMClient.ConversationType.PRIVATE);
					message.setMessageDirection(RongIMClient.MessageDirection.SEND);
					message.setSenderUserId(MainApp.getInstance().getLoggedUser().getId());
					message.setTargetId(user.getId());
					updateUI(message);
				}

				@Override
				public void onError(int msgId, RongIMClient.SendMessageCallback.ErrorCode code) {
					RongIMClient.Message message = new RongIMClient.Message();
					message.setContent(messageContent);
					message.setConversationType(RongIMClient.ConversationType.PRIVATE);
					message.setMessageDirection(RongIMClient.MessageDirection.SEND);
					message.setSenderUserId(MainApp.getInstance().getLoggedUser().getId());
					message.setTargetId(user.getId());
					message.setSentStatus(RongIMClient.SentStatus.FAILED);
					updateUI(message);
					Utils.threadAgnosticToast(ConversationActivity.this, code.getMessage(), Toast.LENGTH_SHORT);
				}

				@Override
				public void onProgress(int msgId, int percent) {
				}
			});
		}
	}

	@Receiver(actions = "SendMsg")
	void SendMsg(@Receiver.Extra int msg_id) {
		// Every message whose id equals msg_id is resent. Its stored status becomes SENT or
		// FAILED, and notifyData redraws the list.
		for (final RongIMClient.Message message : messageList) {
			if (message.getMessageId() == msg_id) {
				//重新发送消息
				MainApp.getChatInstance().sendMessage(RongIMClient.ConversationType.PRIVATE, user.getId(), message.getContent(), new RongIMClient.SendMessageCallback() {
					@Override
					public void onSuccess(int msgId) {
						message.setSentStatus(RongIMClient.SentStatus.SENT);
						notifyData();
					}

					@Override
					public void onError(int msgId, RongIMClient.SendMessageCallback.ErrorCode code) {
						message.setSentStatus(RongIMClient.SentStatus.FAILED);
						notifyData();
						Utils.threadAgnosticToast(ConversationActivity.this, code.getMessage(), Toast.LENGTH_SHORT);
					}

					@Override
					public void onProgress(int msgId, int percent) {
					}
				});
			}
		}
	}

	//更新消息发送状态
	@UiThread
	void notifyData() {
		// Runs on the UI thread because the send callbacks that call it may arrive on another
		// thread.
		conversationAdapter.notifyDataSetChanged();
	}

	//接收最新的消息：只添加本会话中尚未显示的收到的消息
	@Receiver(actions = "RecMsg")
	void receiveMsg() {
		// Until init has loaded a list there is nothing to append to.
		if (messageList == null)
			return;
		List<RongIMClient.Message> latest = MainApp.getChatInstance().getLatestMessages(RongIMClient.ConversationType.PRIVATE, user.getId(), 1);
		// Looks only at the single newest message. It is added only if it was received rather than
		// sent and its id is not already shown; for example, if the newest message has id 42 and
		// the list already holds 42, the broadcast is ignored.
		if (latest.isEmpty() || latest.get(0).getMessageDirection() != RongIMClient.MessageDirection.RECEIVE)
			return;
		for (RongIMClient.Message message : messageList)
			if (message.getMessageId() == latest.get(0).getMessageId())
				return;
		messageList.add(latest.get(0));
		conversationAdapter.notifyDataSetChanged();
		list.setSelection(messageList.size() - 1);
	}

	@UiThread
	void updateUI(RongIMClient.Message message) {
		// Clears the input after every send attempt, successful or not, and appends the message at
		// the bottom.
		send.setEnabled(true);
		content.setText("");
		messageList.add(message);
		conversationAdapter.notifyDataSetChanged();
		list.setSelection(messageList.size() - 1);
	}

	@Override
	public void onRefresh() {
		// Reloads the latest five messages in the same reversed order and stops the refresh
		// indicator.
		messageList.clear();
		messageList = MainApp.getChatInstance().getLatestMessages(RongIMClient.ConversationType.PRIVATE, user.getId(), 5);
		messageList = Lists.reverse(messageList);
		conversationAdapter.notifyDataSetChanged();
		mSwipeLayout.setRefreshing(false);
	}

	@Override
	public void onLoadMore() {
	}
}
