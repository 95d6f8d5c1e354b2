/*
 * Renders a list of RongIM conversations. Each row shows the other party's name and avatar, the
 * latest message text, a relative receive time and an unread badge. The party's details come from
 * JSON strings in the latest CustomTextMessage's sender and receiver fields. The sender is shown
 * when its objectId equals the conversation's target id, otherwise the receiver. Rows are recycled
 * through a DealHolder in the view tag, so both branches of getView set every view.
 */
package com.garsatix.kutou.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.common.RelativeDateFormat;
import com.garsatix.kutou.android.domain.CustomTextMessage;
import com.squareup.picasso.Picasso;

import io.rong.imlib.RongIMClient;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatListAdapter extends BaseAdapter {
	Context context;
	/**
	 * The empty initial list is always replaced by the constructor's argument.
	 */
	List<RongIMClient.Conversation> messages = Lists.newArrayList();

	public ChatListAdapter(Context context, List<RongIMClient.Conversation> messages) {
		this.context = context;
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return this.messages.size();
	}

	@Override
	public RongIMClient.Conversation getItem(int position) {
		return this.messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		DealHolder holder;
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			row = inflater.inflate(R.layout.chat_item, parent, false);
			holder = new DealHolder();
			holder.icon = (ImageView) row.findViewById(R.id.avatar);
			holder.rc_new_message = (TextView) row.findViewById(R.id.rc_new_message);
			holder.username = (TextView) row.findViewById(R.id.nickname);
			holder.date = (TextView) row.findViewById(R.id.date);
			holder.content = (TextView) row.findViewById(R.id.content);
			row.setTag(holder);
		} else {
			holder = (DealHolder) row.getTag();
		}

		RongIMClient.Conversation message = this.messages.get(position);
		// The latest message is cast to CustomTextMessage, so any other content type throws
		// ClassCastException. A null latest message blanks the row.
		CustomTextMessage messageContent = (CustomTextMessage) message.getLatestMessage();
		if (messageContent != null) {
			String displayName = "";
			String avatar = "";
			// A parse failure or a missing key is swallowed and keeps whatever was read before it,
			// starting from empty strings. For example, if the receiver JSON fails to parse, both
			// name and avatar stay empty, and the row shows no name and takes the last avatar
			// branch.
			try {
				JSONObject sender = new JSONObject(messageContent.getSender());
				JSONObject receiver = new JSONObject(messageContent.getReceiver());
				// show the other party of the conversation
				if (message.getTargetId().equals(sender.getString("objectId"))) {
					displayName = sender.getString("username");
					avatar = sender.getString("avatar");
				} else {
					displayName = receiver.getString("username");
					avatar = receiver.getString("avatar");
				}
			} catch (JSONException e) {
			}
			// The badge shows only for a positive unread count.
			if (message.getUnreadMessageCount() > 0) {
				holder.rc_new_message.setVisibility(View.VISIBLE);
			} else {
				holder.rc_new_message.setVisibility(View.GONE);
			}
			// The count text is written even when the badge is hidden, so it is current if the
			// badge later shows.
			holder.rc_new_message.setText(String.valueOf(message.getUnreadMessageCount()));
			holder.username.setText(displayName);
			// The received time is a millisecond timestamp that is wrapped in a Date before
			// RelativeDateFormat formats it.
			holder.date.setText(RelativeDateFormat.format(new Date(message.getReceivedTime()), true));
			holder.content.setText(messageContent.getText());
			// Avatar values come in three forms. Full http or https URLs load as given. Names
			// starting with default_avatar map to the bundled drawable. Any other value is a key
			// placed between a fixed base address and Config.AVATAR_SUFFIX_40.
			if (avatar.startsWith("http://") || avatar.startsWith("https://")) {
				Picasso.with(this.context).load(avatar).placeholder(R.drawable.default_avatar).into(holder.icon);
			} else if (avatar.startsWith("default_avatar")) {
				Picasso.with(this.context).load(R.drawable.default_avatar).into(holder.icon);
			} else {
				Picasso.with(this.context).load("http://cdn.example/" + avatar + Config.AVATAR_SUFFIX_40).placeholder(R.drawable.default_avatar).into(holder.icon);
			}
		} else {
			holder.rc_new_message.setVisibility(View.GONE);
			holder.username.setText("");
			holder.date.setText("");
			holder.content.setText("");
			holder.icon.setImageResource(R.drawable.default_avatar);
		}
		return row;
	}

	/**
	 * Static view holder stored in each row's tag, so recycled rows skip findViewById.
	 */
	static class DealHolder {
		TextView content;
		TextView date;
		ImageView icon;
		TextView rc_new_message;
		TextView username;
	}
}
