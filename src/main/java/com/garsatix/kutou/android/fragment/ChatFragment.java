/*
 * Lists chat conversations, first from the cache key "messages" and then from the RongIM client.
 * The client is read again when the fragment is set up, on resume or when it is shown again while
 * the cache holds "loggedUser", on pull-to-refresh and on each "RecMsg" broadcast. Each reload
 * refills the shared items list shown by the adapter and puts the conversation from one fixed
 * sender id at the front. Tapping a row clears its unread state; that fixed sender opens the
 * notification screen, while any other target is fetched as a User and opens a conversation with
 * them, with a progress dialog shown during the request.
 */
package com.garsatix.kutou.android.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.ConversationActivity_;
import com.garsatix.kutou.android.activity.NotificationActivity_;
import com.garsatix.kutou.android.adapter.ChatListAdapter;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.IOS7LikeProgressDialog;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EFragment(R.layout.chat_layout)
public class ChatFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    @ViewById
    SwipeRefreshLayout mSwipeLayout;
    @ViewById
    ListView list;
    @ViewById
    TextView alert;
    ChatListAdapter adapter;
    IOS7LikeProgressDialog dialog;
    Activity mActivity;
    private ACache cache;
    /**
     * Shared with the adapter; every reload refills this list in place instead of replacing it.
     */
    private ArrayList<RongIMClient.Conversation> items;

    @AfterViews
    void init() {
        cache = ACache.get(mActivity);
        dialog = new IOS7LikeProgressDialog(mActivity);

        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.main_red, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_blue_bright);
        items = new ArrayList<>();
        adapter = new ChatListAdapter(mActivity, items);
        list.setAdapter(adapter);

        if (cache.getAsObject("messages") != null) {
            items.addAll((ArrayList<RongIMClient.Conversation>) cache.getAsObject("messages"));
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, final int position, long id) {
                // The adapter supplies the conversation for the tapped row.
                final RongIMClient.Conversation conversation = (RongIMClient.Conversation) adapterView.getItemAtPosition(position);
                MainApp.getChatInstance().clearMessagesUnreadStatus(RongIMClient.ConversationType.PRIVATE, conversation.getTargetId());
                // Conversations from this fixed sender id open the notification screen instead of
                // a chat, and no user lookup is made.
                if (conversation.getSenderUserId().equals("54a0eeb8658671011a188191")) {
                    NotificationActivity_.intent(getActivity()).start();
                } else {
                    dialog.show();
                    RestAdapterFactory.getUserService().getUserById(conversation.getTargetId(), new MyCallback<User>() {
                        @Override
                        public void success(User u, Response res) {
                            // The dialog is dismissed in both success and failure, so it does not
                            // stay on screen after the request ends.
                            dialog.dismiss();
                            super.success(u, res);
                            ConversationActivity_.intent(mActivity).user(u).start();
                        }

                        @Override
                        public void failure(RetrofitError err) {
                            dialog.dismiss();
                            super.failure(err);
                        }
                    });
                }
            }
        });

        refresh();
    }

    @Receiver(actions = "RecMsg")
    void receiveMsg() {
        refresh();
    }

    public void refresh() {
        getDataFromServer();
    }

    /**
     * Reads the conversation list from the chat client that MainApp returns; when that client is
     * null, nothing on screen changes.
     */
    private void getDataFromServer() {
        if (MainApp.getChatInstance() != null) {
            List<RongIMClient.Conversation> conversations = MainApp.getChatInstance().getConversationList();

            // An empty or missing list hides the list and shows the alert text instead.
            if (conversations == null || conversations.size() == 0) {
                alert.setVisibility(View.VISIBLE);
                mSwipeLayout.setVisibility(View.GONE);
                return;
            }
            alert.setVisibility(View.GONE);
            mSwipeLayout.setVisibility(View.VISIBLE);
            // Move the system notification conversation to the top
            RongIMClient.Conversation systemConversation = null;
            // An iterator is used so matching entries can be removed during the walk. If several
            // match, all are removed but only the last is kept, so a single one is put back at
            // index 0. For example, [A, S, B] with S matching becomes [S, A, B].
            Iterator<RongIMClient.Conversation> conversationIterator = conversations.iterator();
            while (conversationIterator.hasNext()) {
                RongIMClient.Conversation conversation = conversationIterator.next();
                if (conversation.getSenderUserId().equals("54a0eeb8658671011a188191")) {
                    systemConversation = conversation;
                    conversationIterator.remove();
                }
            }
            if (systemConversation != null) {
                conversations.add(0, systemConversation);
            }
            // Copying into items keeps the adapter's own list object rather than handing it the
            // client's list.
            items.clear();
            items.addAll(conversations);
            adapter.notifyDataSetChanged();

            mSwipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        getDataFromServer();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes only when the cache holds a value under "loggedUser".
        if (!hidden && cache.getAsObject("loggedUser") != null) {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cache.getAsObject("loggedUser") != null) {
            refresh();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for init and for the click handler, both of which run after attachment.
        mActivity = activity;
    }
}
