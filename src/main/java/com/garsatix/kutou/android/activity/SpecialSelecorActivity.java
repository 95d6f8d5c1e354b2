/*
 * Lets the user pick a special from a list loaded from the server, with a placeholder entry on
 * top. getData refills the list that the adapter was built on and notifies it. Tapping a row
 * broadcasts "SelectSpecialEnd" with that special's name and id, then closes the screen.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.collect.Lists;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.adapter.SpecialSelectListAdapter;
import com.garsatix.kutou.android.domain.Special;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit.client.Response;

@EActivity(R.layout.special_layout)
public class SpecialSelecorActivity extends Activity {

	@ViewById
	ListView list;

	SpecialSelectListAdapter adapter;

	/**
	 * getData changes this same list in place rather than replacing it, and then notifies the
	 * adapter that was built on it.
	 */
	List<Special> lists = Lists.newArrayList();

	@AfterViews
	void init() {
		adapter = new SpecialSelectListAdapter(this, lists);
		list.setAdapter(adapter);

		getData();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				// Position 0 is the placeholder, which has only its name and description set, so
				// its id is whatever Special holds by default.
				Special special = (Special) parent.getItemAtPosition(position);
				final Intent intent = new Intent();
				intent.setAction("SelectSpecialEnd");
				intent.putExtra("name",special.getName());
				intent.putExtra("id",special.getId());
				sendBroadcast(intent);
				finish();
			}
		});
	}

	void getData() {
		RestAdapterFactory.getSpecialService().listSpecials("0,0", 30, 1,
				new MyCallback<Special.L>() {
					@Override
					public void success(Special.L specials, Response res) {
						super.success(specials, res);

						Special special = new Special();
						special.setName("暂无专题");
						special.setDes("暂无专题");
						// Clears the list, appends the server reply, then inserts the placeholder
						// at index 0, so N specials give N+1 rows; for example, 3 give 4 with the
						// placeholder first.
						lists.clear();
						lists.addAll(specials);
						lists.add(0, special);
						adapter.notifyDataSetChanged();
					}
				});
	}

	@Click(R.id.back)
	public void back() {
		finish();
	}
}
