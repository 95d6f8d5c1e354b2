/*
 * Renders a RongIM message thread as chat bubbles. Received messages use the left layout and all
 * others the right, each showing the sender's name and avatar parsed from the CustomTextMessage
 * sender JSON. A time header appears on the first message and wherever a message arrives more than
 * five minutes after the one before it in the list. A FAILED send status shows an icon whose tap
 * broadcasts a SendMsg intent carrying the message id. A SENDING status shows a progress bar.
 */
package com.garsatix.kutou.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.domain.CustomTextMessage;
import com.squareup.picasso.Picasso;

import io.rong.imlib.RongIMClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationAdapter extends BaseAdapter {
	Context context;
	/**
	 * Read by position; the time header compares each entry with the previous one, so the list is
	 * expected in receive order.
	 */
	List<RongIMClient.Message> messages;

	public ConversationAdapter(Context context, List<RongIMClient.Message> messages) {
		this.context = context;
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return this.messages.size();
	}

	@Override
	public Object getItem(int i) {
		return this.messages.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View row = view;
		DealHolder holder;
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			row = inflater.inflate(R.layout.rc_item_text_conversation, parent, false);
			holder = new DealHolder();
			holder.messageTime = (TextView) row.findViewById(R.id.conversation_message_time_tv);
			holder.left_layout = (LinearLayout) row.findViewById(R.id.text_left_layout_layout);
			holder.right_layout = (LinearLayout) row.findViewById(R.id.text_right_layout_layout);
			holder.left_avatar = (ImageView) row.findViewById(R.id.conversation_message_other_portrait);
			holder.left_nickname = (TextView) row.findViewById(R.id.conversation_message_username_left_tv);
			holder.left_content = (TextView) row.findViewById(R.id.conversation_message_content_left_tv);
			holder.right_avatar = (ImageView) row.findViewById(R.id.conversation_message_self_portrait);
			holder.right_nickname = (TextView) row.findViewById(R.id.conversation_message_username_right_tv);
			holder.right_content = (TextView) row.findViewById(R.id.conversation_message_content_right_tv);
			holder.conversation_message_progressbar = (ProgressBar) row.findViewById(R.id.conversation_message_progressbar);
			holder.conversation_message_send_failed = (ImageView) row.findViewById(R.id.conversation_message_send_failed);
			row.setTag(holder);
		} else {
			holder = (DealHolder) row.getTag();
		}
		final RongIMClient.Message message = this.messages.get(position);
		// Cast without a check, so every message in the list must carry CustomTextMessage content.
		final CustomTextMessage textMessage = (CustomTextMessage) message.getContent();
		// The formatted date and minute are written on every bind, even when the header ends up
		// hidden.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		holder.messageTime.setText(simpleDateFormat.format(new Date(message.getReceivedTime())));
		if (position > 0) {
			RongIMClient.Message previousMessage = this.messages.get(position - 1);
			// show the time only when more than five minutes passed since the previous message
			if (message.getReceivedTime() - previousMessage.getReceivedTime() > 300000L) {
				holder.messageTime.setVisibility(View.VISIBLE);
			} else {
				holder.messageTime.setVisibility(View.GONE);
			}
		} else {
			holder.messageTime.setVisibility(View.VISIBLE);
		}
		// Exactly one side is visible, and the hidden side may keep content from a recycled row.
		if (message.getMessageDirection() == RongIMClient.MessageDirection.RECEIVE) {
			holder.left_layout.setVisibility(View.VISIBLE);
			holder.right_layout.setVisibility(View.GONE);
			// The text is always set. Name and avatar start blank and default, so a sender JSON that
			// fails to parse or lacks a field leaves nothing of the row's previous message.
			holder.left_nickname.setText("");
			holder.left_avatar.setImageResource(R.drawable.default_avatar);
			holder.left_content.setText(textMessage.getText());
			try {
				JSONObject sender = new JSONObject(textMessage.getSender());
				holder.left_nickname.setText(sender.getString("username"));
				// Avatar values come in three forms. Full http or https URLs load as given. Names
				// starting with default_avatar load the bundled drawable. Anything else is a key
				// placed between a fixed base address and Config.AVATAR_SUFFIX_40.
				if (sender.getString("avatar").startsWith("http://") || sender.getString("avatar").startsWith("https://")) {
					Picasso.with(this.context).load(sender.getString("avatar")).placeholder(R.drawable.default_avatar).into(holder.left_avatar);
				} else if (sender.getString("avatar").startsWith("default_avatar")) {
					Picasso.with(this.context).load(R.drawable.default_avatar).into(holder.left_avatar);
				} else {
					Picasso.with(this.context).load("http://cdn.example/" + sender.getString("avatar") + Config.AVATAR_SUFFIX_40).placeholder(R.drawable.default_avatar).into(holder.left_avatar);
				}
			} catch (JSONException e) {
			}
		} else {
			holder.left_layout.setVisibility(View.GONE);
			holder.right_layout.setVisibility(View.VISIBLE);
			// Mirrors the received branch for the right-hand bubble. The difference is that a JSON
			// failure here prints its stack trace instead of being silently ignored.
			holder.right_nickname.setText("");
			holder.right_avatar.setImageResource(R.drawable.default_avatar);
			holder.right_content.setText(textMessage.getText());
			try {
				JSONObject sender = new JSONObject(textMessage.getSender());
				holder.right_nickname.setText(sender.getString("username"));
				if (sender.getString("avatar").startsWith("http://") || sender.getString("avatar").startsWith("https://")) {
					Picasso.with(this.context).load(sender.getString("avatar")).placeholder(R.drawable.default_avatar).into(holder.right_avatar);
				} else if (sender.getString("avatar").startsWith("default_avatar")) {
					Picasso.with(this.context).load(R.drawable.default_avatar).into(holder.right_avatar);
				} else {
					Picasso.with(this.context).load("http://cdn.example/" + sender.getString("avatar") + Config.AVATAR_SUFFIX_40).placeholder(R.drawable.default_avatar).into(holder.right_avatar);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Any status other than FAILED or SENDING hides both indicators, which also clears a stale
		// status left on a recycled row.
		if (message.getSentStatus() == RongIMClient.SentStatus.FAILED) {
			holder.conversation_message_send_failed.setVisibility(View.VISIBLE);
			holder.conversation_message_progressbar.setVisibility(View.GONE);
		} else if (message.getSentStatus() == RongIMClient.SentStatus.SENDING) {
			holder.conversation_message_send_failed.setVisibility(View.GONE);
			holder.conversation_message_progressbar.setVisibility(View.VISIBLE);
		} else {
			holder.conversation_message_send_failed.setVisibility(View.GONE);
			holder.conversation_message_progressbar.setVisibility(View.GONE);
		}
		// Reattached on every bind so the broadcast carries the id of the message this row
		// currently shows. A GONE icon receives no taps, so only failed messages can send it.
		holder.conversation_message_send_failed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("SendMsg");
				intent.putExtra("msg_id", message.getMessageId());
				ConversationAdapter.this.context.sendBroadcast(intent);
			}
		});
		return row;
	}

	/**
	 * Row view holder for both bubble sides and the status indicators, stored in the row's tag.
	 */
	static class DealHolder {
		TextView left_content;
		ImageView left_avatar;
		LinearLayout left_layout;
		TextView left_nickname;
		ProgressBar conversation_message_progressbar;
		ImageView conversation_message_send_failed;
		TextView messageTime;
		TextView right_content;
		ImageView right_avatar;
		LinearLayout right_layout;
		TextView right_nickname;

		DealHolder() {
		}
	}
}
