/*
 * Lists specials for the device's position and opens each one on tap. init sets up a Baidu
 * LocationClient and the list, then refresh shows any cached specials and requests page 1 with the
 * last known position. Each location fix that reaches MyLocationListener stores a
 * longitude,latitude string in local and reloads page 1, so the list follows the device; the
 * client is started in onResume and stopped in onStop. Only action 2 changes the list: it replaces
 * items, caches them under specials and switches between the list and an empty-state alert.
 */
package com.garsatix.kutou.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.NextBigActivity_;
import com.garsatix.kutou.android.activity.SpecialVotesListActivity;
import com.garsatix.kutou.android.adapter.SpecialListAdapter;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.Special;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import java.net.ConnectException;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EFragment(R.layout.special_layout)
public class SpecialFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    @ViewById
    ListView list;
    @ViewById
    TextView alert;
    SpecialListAdapter adapter;
    Activity mActivity;
    private ACache cache;
    private int page = 1;
    /**
     * Page size for every request.
     */
    private int size = 10;

    private ArrayList<Special> items;
    LocationClient mLocationClient = null;
    BDLocationListener myListener = new MyLocationListener();
    /**
     * Position sent to the server as longitude,latitude; it stays 0,0 until the first fix arrives.
     */
    String local = "0,0";

    @AfterViews
    void init() {
        cache = ACache.get(mActivity);
        mLocationClient = new LocationClient(getActivity());
        LocationClientOption option = new LocationClientOption();
        // High-accuracy mode with bd09ll coordinates; myListener receives the fixes that feed
        // local.
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(myListener);
        items = new ArrayList<>();

        adapter = new SpecialListAdapter(mActivity, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Special thisItem = (Special) parent.getItemAtPosition(position);
                // Type 1 opens NextBigActivity_ with the special's id, name and location; any
                // other type opens SpecialVotesListActivity with the id and the des text as title.
                if (thisItem.getType() == 1) {
                    NextBigActivity_.intent(getActivity()).special(thisItem.getId()).from_name(thisItem.getName()).from_location(thisItem.getLocation()).start();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("specialId", thisItem.getId());
                    intent.putExtra("specialTitle", thisItem.getDes());
                    intent.setClass(getActivity(), SpecialVotesListActivity.class);
                    startActivity(intent);
                }
            }
        });

        refresh();
    }

    @Background
    public void refresh() {
        update();
        getDataFromServer(local, 1, 2);
    }

    @UiThread
    void update() {
        if (cache.getAsObject("specials") != null) {
            // Items are cleared first so the cached list replaces what is shown.
            items.clear();
            items.addAll((ArrayList) cache.getAsObject("specials"));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The local parameter is the position to query by, and every caller passes the field of the
     * same name.
     */
    private void getDataFromServer(String local, int mPage, final int action) {
        page = mPage;
        RestAdapterFactory.getSpecialService().listSpecials(local, size, mPage, new MyCallback<Special.L>() {
            @Override
            public void success(Special.L specials, Response res) {

                // Only action 2 is handled here: an empty reply hides the list and shows the
                // alert, and any reply is cached and replaces the items; other actions only notify
                // the adapter.
                if (action == 2) {
                    if (specials.size() == 0) {
                        alert.setVisibility(View.VISIBLE);
                        list.setVisibility(View.GONE);
                    } else {
                        alert.setVisibility(View.GONE);
                        list.setVisibility(View.VISIBLE);
                    }
                    cache.put("specials", specials);
                    items.clear();
                    items.addAll(specials);
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError err) {
                // Step back the page set above, never below 1.
                page--;
                if (page < 1)
                    page = 1;
                // Only connection failures show a toast.
                if (err.getCause() instanceof ConnectException) {
                    Utils.threadAgnosticToast(mActivity, "当前网络不可用，请稍后再试", Toast.LENGTH_SHORT);
                }
            }
        });
    }


    @Override
    public void onRefresh() {
        getDataFromServer(local, 1, 2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The started client delivers fixes to myListener until onStop stops it.
        mLocationClient.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        mLocationClient.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener that init registered.
        mLocationClient.unRegisterLocationListener(myListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter's timers are cancelled along with the view it fills.
        adapter.cancelTimers();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment becomes visible, page 1 is reloaded only if specials were cached
        // before, and a fresh fix is requested; that fix then reloads page 1 again through the
        // listener.
        if (!hidden) {
            if (cache.getAsObject("specials") != null) {
                onRefresh();
            }
            mLocationClient.requestLocation();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes are ignored and the previous position is kept; longitude 116.4 and
            // latitude 39.9 give local = 116.4,39.9.
            if (location != null) {
                local = location.getLongitude() + "," + location.getLatitude();
                getDataFromServer(local, 1, 2);
            }
        }


    }
}
