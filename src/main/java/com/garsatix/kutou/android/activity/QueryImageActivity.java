/*
 * Searches images by text and shows them in a staggered grid with pull-to-refresh and load-more.
 * Choosing an image broadcasts its path under the action "QueryImageEnd" and closes the screen.
 * Any edit, the Enter key or the search button reloads page 1. getDataFromServer with action 2
 * replaces the list, while any other action appends. page holds the last page requested and is
 * rolled back on failure.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.adapter.QueryImageAdapter;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.QueryImage;
import com.garsatix.kutou.android.domain.QueryImageList;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.StaggeredGridView;
import com.garsatix.kutou.android.widget.SwipeRefreshAndLoadLayout;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.query_image_layout)
public class QueryImageActivity extends Activity implements SwipeRefreshAndLoadLayout.OnRefreshListener,
		SwipeRefreshAndLoadLayout.OnLoadListener{

	@ViewById
	StaggeredGridView gridview;

	@ViewById
	SwipeRefreshAndLoadLayout mSwipeLayout;

	@ViewById
	EditText content;

	@ViewById
	RelativeLayout header_left;

	@ViewById
	ImageView search_button;

	@Extra
	String query;

	String path;

	QueryImageAdapter queryImageAdapter;
	List<QueryImage> list = Lists.newArrayList();

	/**
	 * The request offset is size*(page-1). Page 1 asks from offset 0, page 2 from 40.
	 */
	private int page = 0;
	/**
	 * Images per request, also the step between offsets.
	 */
	private int size = 40;

	@AfterViews
	void init(){
		int margin = getResources().getDimensionPixelSize(R.dimen.image_margin);
		gridview.setItemMargin(margin);
		gridview.setPadding(margin, 0, margin, 0);

		queryImageAdapter = new QueryImageAdapter(QueryImageActivity.this, list);
		gridview.setAdapter(queryImageAdapter);
		gridview.setSelector(android.R.color.transparent);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);

		gridview.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {
			@Override
			public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
				QueryImage queryImage = (QueryImage) parent.getAdapter().getItem(position);
				path = queryImage.getImg();
				Intent intent = new Intent();
				intent.setAction("QueryImageEnd");
				intent.putExtra("path", path);
				// Hands the chosen path to whatever receiver listens for this action, then closes.
				sendBroadcast(intent);
				finish();
			}
		});

		content.setText(query);
		content.setSelection(content.getText().length());

		content.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes Enter so it runs a search instead of reaching the text field.
				if(keyCode == KeyEvent.KEYCODE_ENTER){
					search();
					return true;
				}
				return false;
			}
		});

		content.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit restarts the search from page 1 with the raw text.
				refresh(s.toString());
			}
		});
		refresh(content.getText().toString());
	}

	public void refresh(String query) {
		getDataFromServer(query, 1, 2);
	}

	private void getDataFromServer(String q, int mPage, final int action) {
		page = mPage;
		RestAdapterFactory
				.getQueryImageService()
				.query(q, size, size * (mPage - 1),
						new MyCallback<QueryImageList>() {
							@Override
							public void success(
									QueryImageList queryImageList,
									Response res) {
								super.success(queryImageList, res);
								queryImageAdapter.notifyDataSetChanged();
								if (action == 2) {
									list.clear();
									list.addAll(queryImageList.getList());
								} else {
									// A total of 0 steps page back, so the next load-more repeats
									// the same page.
									if (queryImageList.getTotal() == 0) {
										--page;
									}
									list.addAll(queryImageList.getList());
								}
								mSwipeLayout.setRefreshing(false);
								mSwipeLayout.setLoading(false);
								queryImageAdapter.notifyDataSetChanged();
							}

							@Override
							public void failure(RetrofitError err) {
								super.failure(err);
								mSwipeLayout.setRefreshing(false);
								mSwipeLayout.setLoading(false);
								--page;
								// Failure steps page back but never below 1; a failed page-1
								// refresh is clamped back to 1.
								if (page < 1) {
									page = 1;
								}
								Utils.threadAgnosticToast(QueryImageActivity.this,
										"当前网络不可用，请稍后再试", Toast.LENGTH_SHORT);
							}
						});
	}

	@Click(R.id.header_left)
	void back(){
		finish();
	}

	@Click(R.id.search_button)
	void search(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
		// Only this path replaces spaces with "+"; edits, refresh and load-more send the text as
		// typed.
		refresh(content.getText().toString().replaceAll(" ", "+"));
	}

	@Override
	public void onLoadMore() {
		// Asks for the page after the last one with the current text, e.g. page 1 leads to page 2
		// at offset 40.
		getDataFromServer(content.getText().toString(), page + 1, 3);
	}

	@Override
	public void onRefresh() {
		getDataFromServer(content.getText().toString(), 1, 2);
	}
}
