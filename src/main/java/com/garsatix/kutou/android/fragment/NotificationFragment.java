/*
 * Shows the signed-in user's notifications in a paged list with pull-to-refresh, and opens a
 * related screen when one is tapped. On creation, init wires the swipe layout, adapter and
 * listeners, then refresh shows any cached first page and asks the message service for page 1.
 * Every server request goes through getDataFromServer: action 2 replaces the list with page 1,
 * caches it and toggles the empty-state alert, while action 3 appends the next page and sets the
 * loading footer. The shared page field is set before each request and stepped back when a page
 * comes back empty or the request fails, so the next load-more asks for the same page again.
 */
package com.garsatix.kutou.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.MyHomeActivity_;
import com.garsatix.kutou.android.activity.ResultActivity_;
import com.garsatix.kutou.android.activity.UserHomeActivity_;
import com.garsatix.kutou.android.adapter.NotificationListAdapter;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.Message;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.LoadingFooter;
import com.garsatix.kutou.android.widget.PageListView;

import java.net.ConnectException;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EFragment(R.layout.notification_layout)
public class NotificationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    @ViewById
    SwipeRefreshLayout mSwipeLayout;
    @ViewById
    PageListView list;
    @ViewById
    TextView alert;
    NotificationListAdapter adapter;
    Activity mActivity;
    private ACache cache;
    /**
     * Last page requested, counted from 1; load-more always asks for page + 1.
     */
    private int page = 1;
    /**
     * Page size sent with every request.
     */
    private int size = 20;

    /**
     * Backing list shared with the adapter and changed in place, so the adapter has to be notified
     * after each change.
     */
    private ArrayList<Message> items;


    @AfterViews
    void init() {
        // mActivity is set in onAttach, which runs before the views are injected, so the cache can
        // be opened here.
        cache = ACache.get(mActivity);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.main_red,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_blue_bright);


        items = new ArrayList<>();

        adapter = new NotificationListAdapter(mActivity, items);
        list.setAdapter(adapter);
        list.setLoadNextListener(new PageListView.OnLoadNextListener() {

            @Override
            public void onLoadNext() {
                // Action 3 appends the next page: with page 2 loaded, this requests page 3.
                getDataFromServer( page + 1, 3);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message thisItem = (Message) parent.getItemAtPosition(position);
                Intent intent = new Intent();

                switch (thisItem.getType()) {
                    case 0:
                        // Type 0 opens a user's home page, your own screen when the sender's id
                        // equals the id of the cached loggedUser and the other user's screen
                        // otherwise, so this case expects a loggedUser entry in the cache.
                        if (thisItem.getFromUser().getId().equals(((User) cache.getAsObject("loggedUser")).getId())) {
                            MyHomeActivity_.intent(mActivity).extra("userid", thisItem.getFromUser().getId()).start();
                        } else {
                            UserHomeActivity_.intent(mActivity).extra("userid", thisItem.getFromUser().getId()).start();
                        }
                        break;
                    case 1:
                        // Types 1 and 2 both open the vote result screen and differ only in the
                        // from extra, 0 or 1; any other type does nothing.
                        intent.putExtra("vote", thisItem.getFromVote());
                        intent.putExtra("from", 0);
                        intent.setClass(mActivity, ResultActivity_.class);
                        mActivity.startActivity(intent);
                        break;
                    case 2:
                        intent.putExtra("vote", thisItem.getFromVote());
                        intent.putExtra("from", 1);
                        intent.setClass(mActivity, ResultActivity_.class);
                        mActivity.startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
        refresh();
    }

    /**
     * AndroidAnnotations runs this on a background thread and posts update to the UI thread, so
     * cached items can appear before the fresh page 1 arrives.
     */
    @Background
    public void refresh() {
        update();
        getDataFromServer( 1, 2);
    }

    @UiThread
    void update() {
        // The cache holds the last first page saved by a refresh; it is added to items here, and
        // the later action-2 response clears items and replaces them.
        if(cache.getAsObject("notifications") != null) {
            items.addAll((ArrayList) cache.getAsObject("notifications"));
        }
        adapter.notifyDataSetChanged();
    }

    private void getDataFromServer(  int mPage, final int action) {
        // Set before the call so the empty-result and failure handling below can step it back.
        page = mPage;
        RestAdapterFactory.getMessageService().listMessages(size, mPage, new MyCallback<Message.L>() {
            @Override
            public void success(Message.L result, Response res) {

                // Refresh: an empty result hides the swipe layout and shows the alert, and any
                // result is cached under notifications and replaces the items.
                if (action == 2) {
                    if (result.size() == 0) {
                        alert.setVisibility(View.VISIBLE);
                        mSwipeLayout.setVisibility(View.GONE);
                    } else {
                        alert.setVisibility(View.GONE);
                        mSwipeLayout.setVisibility(View.VISIBLE);
                    }
                    cache.put("notifications", result);
                    items.clear();
                    items.addAll(result);

                } else {
                    if (result.size() == 0) {
                        // No more data: page moves back to the last page that had items, for
                        // example 4 back to 3, and the footer shows the end state.
                        page--;
                        list.setState(LoadingFooter.State.TheEnd);
                    } else {
                        items.addAll(result);
                        // Footer goes back to idle so a later scroll can trigger load-more again.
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
                // Undo the page step of the failed request, never below 1: a failed refresh sets
                // page to 1, steps it to 0 and is clamped back to 1.
                page--;
                if (page < 1)
                    page = 1;
                // Only connection failures show a toast; other errors only reset the indicators.
                if (err.getCause() instanceof ConnectException) {
                    Utils.threadAgnosticToast(mActivity, "当前网络不可用，请稍后再试", Toast.LENGTH_SHORT);
                }
            }
        });
    }


    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads page 1 from the server without reading the cache.
        getDataFromServer( 1, 2);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reload page 1 each time the fragment becomes visible, but only while a logged-in user is
        // cached.
        if (!hidden && cache.getAsObject("loggedUser") != null) {
            getDataFromServer( 1, 2);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

}
