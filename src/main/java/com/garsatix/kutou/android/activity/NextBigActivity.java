/*
 * Shows one poll, identified by the special extra, as a grid of options that the user may pick
 * from, and posts the pick or opens the result screen. loadData fetches the poll and picks a mode.
 * An open poll the user has not voted on, by the local cache, is selectable. Otherwise the grid is
 * read-only and the button shows results. Admins get a read-only grid and a manage button. submit
 * reads the mode back from the button text. After a successful vote it stores a per-user cache
 * flag, which makes the next load read-only.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.adapter.NextBigAdapter;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.domain.NextBig;
import com.garsatix.kutou.android.domain.NextBigOption;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.StaggeredGridView;

import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EActivity(R.layout.nextbig_layout)
public class NextBigActivity extends Activity {

    @ViewById
    StaggeredGridView gridview;

    @ViewById
    TextView cancel, submit, name, location, polls_num;

    /**
     * Poll key passed to every service call in this screen.
     */
    @Extra
    String special;

    /**
     * Shown in the header and passed on as the title of the result screen.
     */
    @Extra
    String from_name;

    @Extra
    String from_location;

    NextBigAdapter adapter;

    /**
     * Last poll loaded; its special is used when fetching again for results.
     */
    private NextBig current_nextBig;

    ACache cache;

    /**
     * Backing list for adapter, refilled in place.
     */
    List<NextBigOption> lists = Lists.newArrayList();

    /**
     * Last index reported by the adapter, sent as the vote choice.
     */
    int selectedIndex;

    @AfterViews
    void init() {

        cache = ACache.get(this);
        name.setText(from_name);
        location.setText(from_location);
        adapter = new NextBigAdapter(this, lists);
        gridview.setAdapter(adapter);
        adapter.setOnSelectedListener(new NextBigAdapter.OnSelectedListener() {

            @Override
            public void selected(boolean isChecked, int index) {
                // Also stored on uncheck, but submit is disabled in that case, so that index can't
                // be sent.
                selectedIndex = index;
                if (isChecked) {
                    submit.setEnabled(true);
                    submit.setBackgroundResource(R.color.main_red);
                } else {
                    submit.setEnabled(false);
                    submit.setBackgroundResource(R.color.gray3);
                }
            }
        });
        loadData();
    }

    void loadData() {

        RestAdapterFactory.getSpecialService().listNextBigs(special, new MyCallback<NextBig>() {

            @Override
            public void success(NextBig nextBig, retrofit.client.Response response) {
                super.success(nextBig, response);

                current_nextBig = nextBig;
                // Arrays.asList wraps the array, so the flag changes below apply to the poll's own
                // option objects.
                List<NextBigOption> list = Arrays.asList(nextBig.getOptions());

                String result = "";
                if (MainApp.getInstance().getLoggedUser() != null) {
                    // Key is user id, underscore, special, e.g. user 7 and special s1 give "7_s1".
                    // submit writes "true" under it after a vote.
                    result = cache.getAsString(MainApp.getInstance().getLoggedUser().getId() + "_" + nextBig.getSpecial());
                }

                if (!nextBig.isOver() && Strings.isNullOrEmpty(result)) {
                    for (NextBigOption option : list) {
                        option.setEnable(true);
                    }
                    cancel.setVisibility(View.VISIBLE);
                    submit.setText("提交");

                    submit.setEnabled(false);
                    submit.setBackgroundResource(R.color.gray3);

                } else {
                    for (NextBigOption option : list) {
                        option.setEnable(false);
                    }
                    cancel.setVisibility(View.INVISIBLE);
                    submit.setText("查看结果");

                    submit.setEnabled(true);
                    submit.setBackgroundResource(R.color.main_red);
                }

                // Checked after the open/closed choice and overrides it for admins.
                if (nextBig.isAdmin()) {
                    for (NextBigOption option : list) {
                        option.setEnable(false);
                    }
                    cancel.setVisibility(View.INVISIBLE);
                    submit.setText("管理投票");

                    submit.setEnabled(true);
                    submit.setBackgroundResource(R.color.main_red);
                }

                for (NextBigOption option : list) {
                    // Marks the option whose name matches the polled name and clears the mark on
                    // all others.
                    if (option.getName().equals(nextBig.getPolled_name())) {
                        option.setPolled(true);
                    } else {
                        option.setPolled(false);
                    }
                }

                // Clear and addAll keep the same list instance that adapter holds.
                lists.clear();
                lists.addAll(list);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError err) {
                super.failure(err);
            }
        });

    }

    @Click(R.id.back)
    void back() {
        finish();
    }

    @Click
    void cancel() {

        adapter.clear();
        adapter.notifyDataSetChanged();
        // The button returns to its disabled gray state, as before any pick.
        submit.setEnabled(false);
        submit.setBackgroundResource(R.color.gray3);
    }

    @Click
    void submit() {
        // The mode comes from the label set in loadData, so these strings must match those labels
        // exactly.
        if (submit.getText().equals("查看结果") || submit.getText().equals("管理投票")) {
            // Fetches the poll again, so the result screen gets the reply of this new request.
            RestAdapterFactory.getSpecialService().listNextBigs(current_nextBig.getSpecial(), new MyCallback<NextBig>() {

                @Override
                public void success(NextBig nextBig, retrofit.client.Response response) {
                    super.success(nextBig, response);
                    NextBigResultActivity_.intent(NextBigActivity.this).nextBig(nextBig).from_title(from_name).start();
                }

                @Override
                public void failure(RetrofitError err) {
                    super.failure(err);
                }
            });
        } else {
            if (MainApp.getInstance().isLogined(true)) {
                // The vote is sent only when isLogined(true) returns true.
                RestAdapterFactory.getSpecialService().polls(special, selectedIndex, new MyCallback<NextBig>() {

                    @Override
                    public void success(NextBig nextBig, retrofit.client.Response response) {
                        super.success(nextBig, response);
                        // Records the vote locally so that reopening this poll shows the read-only
                        // mode.
                        cache.put(MainApp.getInstance().getLoggedUser().getId() + "_" + nextBig.getSpecial(), "true");
                        NextBigResultActivity_.intent(NextBigActivity.this).nextBig(nextBig).from_title(from_name).start();
                        // Closes this screen after the result screen starts, so back does not
                        // return to voting.
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError err) {
                        super.failure(err);
                    }
                });

            }
        }
    }

}
