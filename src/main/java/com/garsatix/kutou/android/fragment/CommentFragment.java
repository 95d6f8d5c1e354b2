/*
 * Loads a vote's comments page by page into a list, shows cached comments first, and lets the user
 * post new comments or replies. onCreateView reads the vote id and related strings from the
 * arguments, which must be set, and then starts a refresh. refresh and onRefresh reload page 1 and
 * replace the list, while onLoadMore appends the next page. The host calls send, close, onRefresh
 * and onLoadMore; a selected comment's publisher stays the reply target until close clears it.
 * After a successful post the fragment reloads and broadcasts NeedRefreshComment with the vote id
 * and the returned comments.
 */
package com.garsatix.kutou.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.adapter.CommentListAdapter;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.Comment;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.IOS7LikeProgressDialog;
import com.garsatix.kutou.android.widget.SwipeRefreshAndLoadLayout;

import java.net.ConnectException;
import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Comment list for one vote. The swipe layout, reply bar, nickname label and scroll view belong to
 * the host and are passed in (or, when the system recreates the fragment, found in the host by id).
 * This fragment changes their visibility, text and scroll position.
 */
public class CommentFragment extends Fragment {

    private ACache cache;
    private ListView listview;
    private String parentId;
    private String parentName;
    private CommentListAdapter adapter;
    private ArrayList<Comment> items;
    /**
     * The last page requested. It steps back when an appended page comes back empty or a request
     * fails, so the next load-more asks for the same page again.
     */
    private int page = 1;
    /**
     * Page size sent with every comment request.
     */
    private int size = 20;
    SwipeRefreshAndLoadLayout mSwipeLayout;
    String mId;
    String mImage;
    String mTitle;
    String mOption;
    IOS7LikeProgressDialog dialog;
    RelativeLayout target_lay;
    TextView nickname;
    ScrollView scrollview;
    Activity mActivity;

    /**
     * Leaves the host views null, which onCreateView takes as the signal to look them up by id.
     */
    public CommentFragment() {
    }

    /**
     * Used when the host builds the fragment itself and passes in its own views.
     */
    public CommentFragment(SwipeRefreshAndLoadLayout mSwipeLayout, RelativeLayout target_lay, TextView nickname, ScrollView scrollview) {
        this.mSwipeLayout = mSwipeLayout;
        this.target_lay = target_lay;
        this.nickname = nickname;
        this.scrollview = scrollview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mSwipeLayout == null) {
            // Made by the system on recreation: the host's views are looked up by their ids.
            mSwipeLayout = (SwipeRefreshAndLoadLayout) mActivity.findViewById(R.id.mSwipeLayout);
            target_lay = (RelativeLayout) mActivity.findViewById(R.id.target_lay);
            nickname = (TextView) mActivity.findViewById(R.id.nickname);
            scrollview = (ScrollView) mActivity.findViewById(R.id.scrollview);
        }
        cache = ACache.get(mActivity);
        dialog = new IOS7LikeProgressDialog(mActivity);

        View view = inflater.inflate(R.layout.comment_layout, container, false);
        // The arguments must be set before the fragment is shown; the id also forms the cache key
        // comments_<id>.
        Bundle bundle = getArguments();
        mId = bundle.getString("id");
        mImage = bundle.getString("image");
        mTitle = bundle.getString("title");
        mOption = bundle.getString("option");

        listview = (ListView) view.findViewById(R.id.list);

        items = new ArrayList<>();
        adapter = new CommentListAdapter(mActivity, items);
        listview.setAdapter(adapter);

        if (cache.getAsObject("comments_" + mId) != null) {
            items.addAll((ArrayList<Comment>) cache.getAsObject("comments_" + mId));
        }

        // Picking a comment shows the reply bar and makes its publisher the parent of the next
        // post. parentId stays set until close is called or another comment is picked.
        adapter.setOnItemSelectedListener(new CommentListAdapter.OnItemSelectedListener() {
            @Override
            public void onSelected(Comment c) {
                target_lay.setVisibility(View.VISIBLE);
                nickname.setText("回复 " + c.getPublisher().getUsername());
                parentId = c.getPublisher().getId();
                parentName = c.getPublisher().getUsername();
            }
        });

        refresh();

        // Keeps the host's scroll view at the top when the list appears.
        scrollview.fullScroll(View.FOCUS_UP);

        return view;
    }

    public void close() {
        target_lay.setVisibility(View.GONE);
        parentId = null;
    }

    public void send(final EditText content) {
        String msg = content.getText().toString();
        // Null or empty text only shows a toast and sends nothing; text made only of spaces is not
        // empty and is sent.
        if (Strings.isNullOrEmpty(msg)) {
            Utils.threadAgnosticToast(mActivity, "不能发表空评论", Toast.LENGTH_SHORT);
        } else {
            Comment comment = new Comment();
            comment.setVoteId(mId);
            comment.setContent(msg);
            // Without a selected comment, the post goes out as a top-level comment.
            if (!Strings.isNullOrEmpty(parentId)) {
                comment.setParentId(parentId);
                comment.setParentName(parentName);
            }

            dialog.show();
            RestAdapterFactory.getUserService().comment(comment, new MyCallback<Comment.L>() {

                @Override
                public void success(Comment.L comments, Response res) {
                    dialog.dismiss();
                    // The keyboard is hidden and the input cleared only on success, so a failed
                    // post keeps the typed text.
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
                    content.setText("");
                    scrollview.fullScroll(View.FOCUS_UP);
                    refresh();
                    Intent intent = new Intent();
                    intent.setAction("NeedRefreshComment");
                    intent.putExtra("voteid", mId);
                    // count is the number of comments in the response list.
                    intent.putExtra("count", comments.size());
                    intent.putExtra("comments", comments);
                    mActivity.sendBroadcast(intent);
                }

                @Override
                public void failure(RetrofitError err) {
                    super.failure(err);
                    dialog.dismiss();
                }
            });
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            scrollview.fullScroll(View.FOCUS_UP);
    }

    /**
     * Reloads page 1 with action 2, which replaces the list and updates the cache.
     */
    public void refresh() {
        getDataFromServer(1, 2);
    }

    /**
     * Action 2 replaces the items and caches the page under comments_<id>; any other action
     * (load-more passes 3) appends. page is set before the request so that a failure can step it
     * back.
     */
    private void getDataFromServer(final int mPage, final int action) {
        page = mPage;
        RestAdapterFactory.getVoteService().getComments(
                mId, size, mPage,
                new MyCallback<Comment.L>() {

                    @Override
                    public void success(Comment.L comments, Response res) {
                        if (action == 2) {
                            cache.put("comments_" + mId, comments);
                            items.clear();
                            items.addAll(comments);
                        } else {
                            // An empty appended page means there are no more comments. For
                            // example, if page 3 returns nothing, page goes back to 2, and the
                            // next load-more asks for page 3 again.
                            if (comments.size() == 0) {
                                page--;
                            }
                            items.addAll(comments);
                        }

                        mSwipeLayout.setRefreshing(false);
                        mSwipeLayout.setLoading(false);
                        adapter.notifyDataSetChanged();
                        Utils.changeHeight2(listview);
                    }

                    @Override
                    public void failure(RetrofitError err) {
                        mSwipeLayout.setRefreshing(false);
                        mSwipeLayout.setLoading(false);
                        // On failure the page steps back but never drops below 1. For example, a
                        // failed load of page 4 leaves page at 3, and a failed refresh of page 1
                        // would reach 0 and is raised back to 1.
                        page--;
                        if (page < 1) page = 1;
                        // Only a connection failure shows a toast here; for other errors this
                        // callback just stops the spinners.
                        if (err.getCause() instanceof ConnectException) {
                            Utils.threadAgnosticToast(mActivity, "当前网络不可用，请稍后再试", Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    public void onRefresh() {
        getDataFromServer(1, 2);
    }

    public void onLoadMore() {
        // Asks for the page after the last one requested, with action 3 so the results are
        // appended.
        getDataFromServer(page + 1, 3);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Used from onCreateView on, including for looking up the host views when the fragment is
        // recreated.
        mActivity = activity;
    }
}
