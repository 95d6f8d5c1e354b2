/*
 * Hosts the five bottom tabs as fragments in R.id.content, tagged "tab0" to "tab4". Each tab is
 * created on its first visit and afterwards only hidden or shown, so its state lives on. Tab
 * clicks and the broadcast actions all go through switchTab, which also keeps current, the checked
 * button and the home bar in step. The receiver is registered in onCreate and removed in
 * onDestroy; login events reset or reload the home list through getMainList. A category picker can
 * be laid over the screen, and scrolling in a child list hides or shows the bottom bar.
 */
package com.garsatix.kutou.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.fragment.CateSelectFragment;
import com.garsatix.kutou.android.fragment.CateSelectFragment_;
import com.garsatix.kutou.android.fragment.ChatFragment_;
import com.garsatix.kutou.android.fragment.CreateVoteFragment_;
import com.garsatix.kutou.android.fragment.MainListFragment;
import com.garsatix.kutou.android.fragment.SpecialFragment_;
import com.garsatix.kutou.android.fragment.UserHomeFragment_;
import com.garsatix.kutou.android.widget.ObservableScrollViewCallbacks;
import com.garsatix.kutou.android.widget.ScrollState;

/**
 * 首页：底部五个标签（首页、专题、发布、消息、我），后三个需要登录。
 */
public class IndexActivity extends FragmentActivity implements ObservableScrollViewCallbacks {

    /**
     * Button ids in tab order; a tab's index here is also its fragment tag suffix and its case in
     * newTab.
     */
    private static final int[] TAB_IDS = {R.id.tab_home, R.id.tab_special, R.id.tab_create, R.id.tab_chat, R.id.tab_me};

    /**
     * Filled in onCreate in the same order as TAB_IDS.
     */
    private final RadioButton[] tabs = new RadioButton[TAB_IDS.length];
    /**
     * Index of the tab last shown; it is -1 only until the first switchTab(0) in onCreate.
     */
    private int current = -1;
    private View bottomBar;
    private View homeBar;
    private View cateContainer;

    /**
     * Only the four actions added to the filter in onCreate reach this receiver.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("Login".equals(action)) {
                refreshHome();
            } else if ("Logout".equals(action)) {
                // switchTab runs first, so tab0 already exists when getMainList looks it up by
                // tag; the home pager then moves to page 1.
                switchTab(0);
                getMainList().setPagerHome(1, true);
            } else if ("Created".equals(action)) {
                // Same order as Logout, but the home pager moves to page 2.
                switchTab(0);
                getMainList().setPagerHome(2, true);
            } else if ("ExitLogin".equals(action)) {
                // Puts the check back on the button of the tab still shown.
                tabs[current].setChecked(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index_layout);
        bottomBar = findViewById(R.id.bottom_bar);
        homeBar = findViewById(R.id.home_bar);
        cateContainer = findViewById(R.id.cate_container);
        for (int i = 0; i < TAB_IDS.length; i++) {
            // Copied to a final local so each anonymous listener keeps its own tab index.
            final int index = i;
            tabs[i] = (RadioButton) findViewById(TAB_IDS[i]);
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 发布、消息、我需要登录；未登录时打开登录页并保持当前标签
                    if (index >= 2 && !MainApp.getInstance().isLogined(true)) {
                        // A RadioButton checks itself on click, so the check is moved back to the
                        // tab still shown.
                        tabs[current].setChecked(true);
                    } else {
                        switchTab(index);
                    }
                }
            });
        }
        findViewById(R.id.cate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCates();
            }
        });
        // Shows home first; this also sets current, which the click guard and ExitLogin read.
        switchTab(0);

        IntentFilter filter = new IntentFilter();
        filter.addAction("Login");
        filter.addAction("Logout");
        filter.addAction("Created");
        filter.addAction("ExitLogin");
        // Paired with unregisterReceiver in onDestroy, so broadcasts arrive for as long as the
        // activity lives, also while another screen is on top.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Called only on a tab's first visit. Index 4 and any other value fall to the user home tab.
     * The home list is constructed directly; the others come from their generated builders.
     */
    private Fragment newTab(int index) {
        switch (index) {
            case 0: return new MainListFragment();
            case 1: return SpecialFragment_.builder().build();
            case 2: return CreateVoteFragment_.builder().build();
            case 3: return ChatFragment_.builder().build();
            default: return UserHomeFragment_.builder().build();
        }
    }

    void switchTab(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAB_IDS.length; i++) {
            // The tag "tab" plus the index is how a tab's fragment is found again on every later
            // switch.
            Fragment f = fm.findFragmentByTag("tab" + i);
            if (i == index) {
                // The first visit adds the fragment; later visits only show it, so a list keeps
                // its position.
                if (f == null) ft.add(R.id.content, newTab(i), "tab" + i);
                else ft.show(f);
            } else if (f != null) {
                // Every other existing tab is hidden, not removed, which keeps it alive.
                ft.hide(f);
            }
        }
        // Logout arrives while another screen is on top, after the state was saved.
        ft.commitAllowingStateLoss();
        // Runs the transaction now, so callers such as the Logout branch can find tab0 by tag as
        // soon as this returns.
        fm.executePendingTransactions();
        current = index;
        // Also checks the button when the switch comes from a broadcast rather than a click.
        tabs[index].setChecked(true);
        // The home bar belongs to the home tab only.
        homeBar.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        // Brings back a bottom bar that scrolling may have hidden.
        bottomBar.setVisibility(View.VISIBLE);
    }

    private MainListFragment getMainList() {
        // This is null until tab0 has been added; switchTab(0) in onCreate adds it first.
        return (MainListFragment) getSupportFragmentManager().findFragmentByTag("tab0");
    }

    /**
     * Refreshes the three home lists for the new user, the shown one last so it keeps its index.
     */
    private void refreshHome() {
        // Example: with page 1 shown, pages 0 and 2 are refreshed with false, then page 1 with
        // true.
        int shown = ((ViewPager) findViewById(R.id.viewpager_home)).getCurrentItem();
        for (int i = 0; i < 3; i++) {
            if (i != shown) getMainList().refreshTab(i, false);
        }
        getMainList().refreshTab(shown, true);
    }

    private void openCates() {
        // 分类列表勾选当前用户的分类，需要登录
        if (!MainApp.getInstance().isLogined(true)) return;
        // Each open builds a new picker, and its close callback hides the container again.
        final CateSelectFragment fragment = CateSelectFragment_.builder().build();
        fragment.setCloseCallback(new CateSelectFragment.CloseCallback() {
            @Override
            public void callback() {
                cateContainer.setVisibility(View.GONE);
            }
        });
        cateContainer.setVisibility(View.VISIBLE);
        // Added without a tag into cate_container, which was made visible just above.
        getSupportFragmentManager().beginTransaction().add(R.id.cate_container, fragment).commit();
    }

    // 关注的人、关注我的人 (user_home_info1 的 onClick)
    public void showFollows(View view) {
        // Both handlers open a list for the logged-in user's id, passed as the "userid" extra.
        startActivity(new Intent(this, FollowsListActivity.class).putExtra("userid", MainApp.getInstance().getLoggedUser().getId()));
    }

    public void showFollowers(View view) {
        startActivity(new Intent(this, FollowersListActivity.class).putExtra("userid", MainApp.getInstance().getLoggedUser().getId()));
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    // 向下浏览时收起底部标签栏，往回滑时显示
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            bottomBar.setVisibility(View.GONE);
        } else if (scrollState == ScrollState.DOWN) {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }
}
