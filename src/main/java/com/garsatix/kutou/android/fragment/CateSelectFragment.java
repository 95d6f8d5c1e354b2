/*
 * Shows a list of categories that first comes from the cache under the key "cates" and is then
 * replaced by the server's list, keeping only entries whose valid flag is 1. The fragment and the
 * network callback share cateList, which the adapter displays, so each update changes that list in
 * place and then notifies the adapter. Closing through the header's left button first calls the
 * host's CloseCallback and then removes this fragment.
 */
package com.garsatix.kutou.android.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.adapter.CateSelectListAdapter;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.domain.Cate;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import retrofit.client.Response;

@EFragment(R.layout.cate_select_layout)
public class CateSelectFragment extends Fragment {

    @ViewById
    ListView listview;
    CateSelectListAdapter adapter;
    @ViewById
    RelativeLayout header_left;
    List<Cate> cateList;
    /**
     * Set in onAttach, which runs before the views are injected, so init can already use it.
     */
    FragmentActivity mActivity;
    private ACache cache;
    private CloseCallback closeCallback;

    public void setCloseCallback(CloseCallback closeCallback) {
        this.closeCallback = closeCallback;
    }

    @AfterViews
    void init() {
        cache = ACache.get(mActivity);
        cateList = new ArrayList<>();
        // The cached list lets the screen show categories before the request finishes; when
        // nothing is cached yet, the list starts empty.
        if (cache.getAsObject("cates") != null) {
            cateList.addAll((ArrayList<Cate>) cache.getAsObject("cates"));
        }
        adapter = new CateSelectListAdapter(mActivity, cateList);
        listview.setAdapter(adapter);

        RestAdapterFactory.getCateService().listCates(30, 1, new MyCallback<Cate.L>() {

            @Override
            public void success(Cate.L cates, Response res) {
                super.success(cates, res);
                ArrayList<Cate> temp = new ArrayList<>();
                for (Cate c : cates) {
                    if (c.getValid() == 1) {
                        temp.add(c);
                    }
                }
                // Only the filtered result is cached, so the next start shows the same filtered
                // list straight away.
                cache.put("cates", temp);
                // Clearing and refilling the same list object keeps the adapter, which holds this
                // list, in step with the data.
                cateList.clear();
                cateList.addAll(temp);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Click(R.id.header_left)
    void back() {
        // setCloseCallback must have been called before the user can press back.
        closeCallback.callback();
        mActivity.getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (FragmentActivity) activity;
    }

    public interface CloseCallback {
        public void callback();
    }
}
