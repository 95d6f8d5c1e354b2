/*
 * Hosts three vote lists (follows, hot, latest) in a view pager under a header of three radio
 * tabs, and keeps the pager and the tabs in step. Tab clicks move the pager or, on the tab already
 * shown, scroll that list to the top. Swipes update index and check the matching tab through the
 * page-change listener. The first tab is gated behind a login check. setPagerHome and refreshTab
 * let outside code switch pages and trigger a child's refresh.
 */
package com.garsatix.kutou.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.google.common.collect.Lists;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.adapter.HomePagerAdapter;
import com.garsatix.kutou.android.widget.CustomViewPager;

import java.util.List;

public class MainListFragment extends Fragment{
	private View header;
    private RadioButton tab1;
    private RadioButton tab2;
    private RadioButton tab3;
    private CustomViewPager pagerHome;
    private FollowsFragment followsFragment;
    private LatestFragment latestFragment;
    private HotFragment hotFragment;
    private HomePagerAdapter homePagerAdapter;
    /**
     * Position of the page shown: 0 follows, 1 hot, 2 latest. It starts at 1 to match
     * setCurrentItem(1) below.
     */
    private int index=1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.main_list, container, false);
		header=rootView.findViewById(R.id.header);
		tab1 = (RadioButton) rootView.findViewById(R.id.header_tab1);
		tab2 = (RadioButton) rootView.findViewById(R.id.header_tab2);
		tab3 = (RadioButton) rootView.findViewById(R.id.header_tab3);
		tab1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When the login check fails, the tab of the page still shown is re-checked,
				// undoing the radio button's own check of tab1.
				if (!MainApp.getInstance().isLogined(true)){
					switch(index){
					case 0: tab1.setChecked(true);break;
					case 1: tab2.setChecked(true);break;
					case 2: tab3.setChecked(true);break;
					}
				}else{
					// Tapping the tab that is already shown scrolls its list to the top instead of
					// changing page.
					if (index==0) followsFragment.scrollTop();		
					else {
						index=0;
						pagerHome.setCurrentItem(0);
					}
				}
			}
		});
		tab2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (index==1) hotFragment.scrollTop();			
				else {
					index=1;
					pagerHome.setCurrentItem(1);
				}
			}
		});
		tab3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (index==2) latestFragment.scrollTop();
				else{
					index=2;
					pagerHome.setCurrentItem(2);
				}
			}
		});
		pagerHome=(CustomViewPager) rootView.findViewById(R.id.viewpager_home);
		pagerHome.setOnPageChangeListener(pageChangeListener);
		pagerHome.setOnTouchListener(touchListener);
		// The limit exceeds the three pages, so all three fragments stay alive and their refresh
		// calls find a view.
		pagerHome.setOffscreenPageLimit(5);
		List<Fragment> fragments = Lists.newArrayList();
		followsFragment = new FollowsFragment();
        hotFragment = new HotFragment();
        latestFragment = new LatestFragment();
        fragments.add(followsFragment);
        fragments.add(hotFragment);
        fragments.add(latestFragment);
        // Children are added through the activity's support fragment manager, which is why
        // mActivity must be set in onAttach before this runs.
        homePagerAdapter = new HomePagerAdapter(mActivity.getSupportFragmentManager(), fragments);
        pagerHome.setAdapter(homePagerAdapter);
		pagerHome.setCurrentItem(1);
		return rootView;
	}
	
	/**
	 * Shows the given page and, when flag is set, refreshes it with the spinner on. Indexes
	 * outside 0 to 2 still move the pager but refresh nothing.
	 */
	public void setPagerHome(int index, boolean flag){
		this.index=index;
		pagerHome.setCurrentItem(index);
		if(flag){
			switch(index){
			case 0:followsFragment.refresh(true);break;
			case 1:hotFragment.refresh(true);break;
			case 2:latestFragment.refresh(true);break;
			}
		}
	}
	/**
	 * Refreshes a child without moving the pager, passing flag through to decide whether the
	 * spinner starts at once.
	 */
	public void refreshTab(int index, boolean flag){
		this.index=index;
		switch(index){
		case 0:followsFragment.refresh(flag);break;
		case 1:hotFragment.refresh(flag);break;
		case 2:latestFragment.refresh(flag);break;
		}
	}
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {	
		@Override
		public void onPageSelected(int index) {					
			// Keeps index and the checked tab correct when the page changes by swiping rather than
			// by a tab click.
			MainListFragment.this.index = index;
			checkState(index);
		}		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
    private void checkState(int index) {
		switch (index) {
		case 0:tab1.setChecked(true);break;
		case 1:tab2.setChecked(true);break;
		case 2:tab3.setChecked(true);break;
		default:break;
	}
		
	}
	private View.OnTouchListener touchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Returning false leaves every touch to the pager's own handling.
			return false;
		}
	};
	FragmentActivity mActivity;	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity, or this cast throws ClassCastException.
        mActivity  = (FragmentActivity)activity;
    }
}
