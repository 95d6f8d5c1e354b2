/*
 * Shows the live result of a poll with a prize draw: a pie chart of votes per option and a list of
 * prizes with their drawn winners, kept in step with a socket.io server. init registers the socket
 * events, connects, then builds the list and chart from the NextBig extra. "endTime" starts a
 * one-second countdown shown through mHandler. "over" passes final vote counts to mHandler1, which
 * redraws the chart. "luck_end" asks to confirm a drawn winner, and "luck_to_all" appends a winner
 * to its prize row. The stop click emits "complete", row buttons emit "luck", and onDestroy
 * disconnects the socket.
 */
package com.garsatix.kutou.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.adapter.NextBigResultListAdapter;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.dialog.AlertDialog;
import com.garsatix.kutou.android.dialog.AlertDialog_;
import com.garsatix.kutou.android.domain.NextBig;
import com.garsatix.kutou.android.domain.NextBigOption;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.nextbig_result_layout)
public class NextBigResultActivity extends FragmentActivity {

	@ViewById
	ListView list;

	@ViewById
	TextView gift;

	@ViewById
	PieChart chart;

	@ViewById
	TextView title;

	@ViewById
	TextView stop;

	@ViewById
	TextView num;

	@ViewById
	FrameLayout lay1;

	@Extra
	NextBig nextBig;

	@Extra
	String from_title;

	NextBigResultListAdapter adapter;

	/**
	 * One String[] of winner names per prize row. init swaps in a fixed-size Arrays.asList view
	 * over nextBig.getResults(), so rows can be replaced with set but never added or removed.
	 */
	List<String[]> results = Lists.newArrayList();

	Socket socket;
	/**
	 * Seconds left in the countdown. The "endTime" listener sets it and the timer thread
	 * decrements it.
	 */
	int time;

	/**
	 * Both handlers are built with the activity on the main thread, so their handleMessage runs
	 * there and may touch views for socket and timer threads. msg.what is the seconds value. For
	 * time 10 the display reads 10, 9 … 1, and the timer stops after sending 1.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			num.setText(msg.what + "");
			num.setTextSize(110);
		}
	};

	/**
	 * msg.obj is the "options" array from "over". Option i takes poll_nums from element i, and a
	 * missing or malformed element leaves that option at 0.
	 */
	Handler mHandler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			lay1.setVisibility(View.GONE);
			chart.setVisibility(View.VISIBLE);
			JSONArray array = (JSONArray) msg.obj;
			for (int i = 0; i < nextBig.getOptions().length; i++) {
				NextBigOption option = nextBig.getOptions()[i];
				int num = 0;
				try {
					num = array.getJSONObject(i).getInt("poll_nums");
				} catch (JSONException e) {
				}
				option.setPollNums(num);
			}
			setData(nextBig.getOptions().length - 1, 100);
		}
	};

	@AfterViews
	void init() {
		// Without a NextBig extra nothing is set up, and no socket is created, which onDestroy
		// allows for.
		if (nextBig == null) {
			return;
		}

		if (nextBig.isAdmin()) {
			stop.setVisibility(View.VISIBLE);
		} else {
			stop.setVisibility(View.INVISIBLE);
		}

		try {
			socket = IO.socket(Config.SOCKET_URL);
			socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
				@Override
				public void call(Object... objects) {
				}
			}).on("endTime", new Emitter.Listener() {
				@Override
				public void call(Object... objects) {
					JSONObject jsonObject = (JSONObject) objects[0];
					try {
						time = jsonObject.getInt("time");
						// Each "endTime" event starts its own Timer, firing at once and then every
						// 1000 ms.
						final Timer timer = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								mHandler.obtainMessage(time).sendToTarget();
								time--;
								if (time <= 0) {
									timer.cancel();
								}
							}
						};
						timer.schedule(task, 0, 1000);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).on("luck_end", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					final JSONObject jsonObject = (JSONObject) args[0];
					final AlertDialog dialog = new AlertDialog_();
					Bundle bundle = new Bundle();
					bundle.putString("title", "抽奖结果");
					// Maps the event's index 0 to 8 to a rank numeral for the prompt, so the index
					// must stay in that range.
					String[] info = { "一", "二", "三", "四", "五", "六", "七", "八", "九" };
					try {
						bundle.putString(
								"content",
								"确定[" + jsonObject.getString("result") + "]为"
										+ info[jsonObject.getInt("index")]
										+ "等奖得主吗？");
						dialog.setArguments(bundle);
						// On confirm, sends the prize index, the session's special id and the
						// drawn name back as "send_luck".
						dialog.setCallback(new AlertDialog.DialogOkCallback() {
							@Override
							public void ok() {
								JSONObject obj = new JSONObject();
								try {
									obj.put("index", jsonObject.getInt("index"));
									obj.put("id", nextBig.getSpecial());
									obj.put("user", jsonObject.getString("result"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								socket.emit("send_luck", obj);
								dialog.dismiss();
							}
						});
						dialog.show(getSupportFragmentManager(), "dialog");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).on("over", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					JSONObject object = (JSONObject) args[0];
					try {
						JSONArray options = object.getJSONArray("options");
						// Socket listeners run off the main thread, so the chart update is handed
						// to mHandler1.
						mHandler1.obtainMessage(0, options).sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).on("luck_to_all", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					JSONObject jsonObject = (JSONObject) args[0];
					try {
						int index = jsonObject.getInt("index");
						String name = jsonObject.getString("result");
						// update is @UiThread, so this call is reposted to the main thread before
						// touching the list.
						update(index, name);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			socket.connect();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		title.setText(from_title);
		results = Arrays.asList(nextBig.getResults());

		adapter = new NextBigResultListAdapter(this,
				Arrays.asList(nextBig.getPrize()), results, nextBig.isAdmin());
		list.setAdapter(adapter);

		// Each row button's tag holds its prize index, which is sent with the special id to
		// request a draw.
		adapter.setButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("index", v.getTag());
					obj.put("id", nextBig.getSpecial());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				socket.emit("luck", obj);
			}
		});

		if (!Strings.isNullOrEmpty(nextBig.getGift())){
			gift.setText("冠军奖品： " + nextBig.getGift());
		}

		// Changing the background can reset a view's padding, so both branches reapply the same 10
		// dp horizontal padding.
		int padding = Utils.dp2px(this, 10);
		// A finished session shows the chart at once. A running one shows the countdown frame with
		// a status text at 20 sp until the first countdown tick enlarges it to 110 sp.
		if (nextBig.isOver()){
			stop.setEnabled(false);
			stop.setBackgroundColor(getResources().getColor(R.color.gray3));
			stop.setPadding(padding, 0, padding, 0);
			lay1.setVisibility(View.GONE);
			chart.setVisibility(View.VISIBLE);
		} else {
			stop.setEnabled(true);
			stop.setBackgroundResource(R.drawable.button);
			stop.setPadding(padding, 0, padding, 0);
			lay1.setVisibility(View.VISIBLE);
			chart.setVisibility(View.GONE);
			num.setText("投票进行中");
			num.setTextSize(20);
		}

		// Passes the last option index, so setData draws one slice per option.
		setData(nextBig.getOptions().length - 1, 100);
	}

	@UiThread
	void update(int index, String name) {
		// Replaces the row with a longer copy, e.g. ["A"] plus "B" gives ["A", "B"]. The index
		// must be a valid row.
		String[] strings = results.get(index);
		results.set(index, append(strings, name));
		adapter.notifyDataSetChanged();
	}

	<T> T[] append(T[] arr, T element) {
		final int N = arr.length;
		// copyOf leaves the new last slot null until it is filled below.
		arr = Arrays.copyOf(arr, N + 1);
		arr[N] = element;
		return arr;
	}

	@Click
	void stop() {
		// Disables the button, then asks the server to complete the session with a time of 10.
		stop.setEnabled(false);
		stop.setBackgroundColor(getResources().getColor(R.color.gray3));
		JSONObject obj = new JSONObject();
		try {
			obj.put("time", 10);
			obj.put("id", nextBig.getSpecial());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		socket.emit("complete", obj);
	}

	/**
	 * count is the highest option index, so both loops run count + 1 times. Each slice's value is
	 * that option's poll count, with x index i.
	 */
	private void setData(int count, float range) {
		chart.setHoleRadius(60f);
		chart.setDescription("");
		chart.setDrawYValues(false);
		chart.setDrawCenterText(true);
		chart.setDrawHoleEnabled(true);
		chart.setRotationAngle(0);
		chart.setDrawXValues(false);
		chart.setRotationEnabled(true);
		chart.setUsePercentValues(false);
		chart.setTouchEnabled(false);
		chart.setCenterText(from_title);
		chart.animateXY(1500, 1500);

		ArrayList<Entry> yVals1 = new ArrayList<Entry>();

		for (int i = 0; i < count + 1; i++) {
			yVals1.add(new Entry(nextBig.getOptions()[i].getPollNums(), i));
		}

		ArrayList<String> xVals = new ArrayList<String>();

		// Since i never exceeds the last index, i % length equals i and each label matches its
		// slice.
		for (int i = 0; i < count + 1; i++)
			xVals.add(nextBig.getOptions()[i % nextBig.getOptions().length]
					.getName());

		PieDataSet set1 = new PieDataSet(yVals1, "");
		set1.setSliceSpace(3f);

		// Six slice colors; options beyond six reuse them in turn.
		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(getResources().getColor(R.color.chart_red));
		colors.add(getResources().getColor(R.color.chart_blue));
		colors.add(getResources().getColor(R.color.chart_orange));
		colors.add(getResources().getColor(R.color.chart_gray));
		colors.add(getResources().getColor(R.color.chart_black));
		colors.add(getResources().getColor(R.color.chart_grown));

		set1.setColors(colors);

		PieData data = new PieData(xVals, set1);
		chart.setData(data);
		chart.highlightValues(null);
		chart.invalidate();
	}

	@Click(R.id.header_left)
	void back(){
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the socket together with the activity; there is none when init returned early.
		if (socket != null) {
			socket.disconnect();
		}
	}
}
