/*
 * Loads the current month's schedule entries on a worker thread and shows them in a list backed by
 * SchedulePlanAdapter. onCreate hands the adapter the shared elements list once; loadData posts
 * the reply back through handler, which refills that same list in place, so notifyDataSetChanged
 * is enough to redraw. The activity also forwards audio-route changes to the adapter, and on
 * destroy stops playback and unregisters the adapter's receiver.
 */
package com.dorderio.parent.ui.schedule;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 日程列表：本月所有人可见的日程（minva schedule/getList，onlySelf 为 0），每行带头像、姓名、聊天入口、
 * 语音和图片
 */
public class SchedulePlanActivity extends BaseActivity {
	/**
	 * Shared with the adapter: it is cleared and refilled, never replaced, or the adapter would
	 * keep showing the old list.
	 */
	private List<ScheduleElement> elements = new ArrayList<ScheduleElement>();
	private SchedulePlanAdapter adapter;
	private TextView notice;
	private Handler handler;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disk_list_activity);
		// Made on the main thread, so each runnable posted to it runs where views may be touched.
		handler = new Handler();
		((TextView) findViewById(R.id.txt_title)).setText("日程列表");
		notice = (TextView) findViewById(R.id.notice);
		adapter = new SchedulePlanAdapter(this, app, handler);
		adapter.setData(elements);
		((ListView) findViewById(R.id.listview)).setAdapter(adapter);
		loadData();
	}

	private void loadData() {
		// Starts at day 1, 00:00:00 of the current month; milliseconds are left as they are, but
		// the format below has no field for them.
		Calendar begin = Calendar.getInstance();
		begin.set(Calendar.DAY_OF_MONTH, 1);
		begin.set(Calendar.HOUR_OF_DAY, 0);
		begin.set(Calendar.MINUTE, 0);
		begin.set(Calendar.SECOND, 0);
		Calendar end = (Calendar) begin.clone();
		// One month on, minus one second, is the month's last second: a 30-day month gives the
		// 30th at 23:59:59.
		end.add(Calendar.MONTH, 1);
		end.add(Calendar.SECOND, -1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
		reqMap.put("onlySelf", 0);
		reqMap.put("beginTime", sdf.format(begin.getTime()));
		reqMap.put("endTime", sdf.format(end.getTime()));
		pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The blocking request runs on this worker thread, off the main thread.
					final HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "schedule/getList", reqMap, app);
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, SchedulePlanActivity.this);
							// Only a code of "0" counts as success; on failure the old rows stay
							// on screen.
							if (!resMap.get("code").toString().equals("0")) {
								ApplicationHelper.toastShort(SchedulePlanActivity.this, "加载数据失败");
								return;
							}
							elements.clear();
							if (resMap.get("things") != null) {
								Gson gson = Utility.CreateGson();
								// Round-tripping through JSON turns the generic map and list
								// structure of the reply into typed ScheduleElement objects.
								List<ScheduleElement> list = gson.fromJson(gson.toJson(resMap.get("things")),
										new TypeToken<ArrayList<ScheduleElement>>() {
										}.getType());
								elements.addAll(list);
							}
							adapter.notifyDataSetChanged();
							// The notice is shown only when the month has no entries.
							notice.setVisibility(elements.isEmpty() ? View.VISIBLE : View.GONE);
						}
					});
				} catch (final Exception e) {
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, SchedulePlanActivity.this);
							ApplicationHelper.toastShort(SchedulePlanActivity.this, "加载数据失败：" + e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}

	@Override
	public void changeAudioModel(String type, boolean isConnected) {
		// Audio events can come in before onCreate has created the adapter.
		if (adapter == null)
			return;
		if (type.equals("InsertEar"))
			adapter.setInsertEar(isConnected);
		else if (type.equals("BloothEar"))
			adapter.setBloothEar(isConnected);
		else if (type.equals("Screen") || type.equals("Background"))
			adapter.stopAudio();
		// Redraws the rows after any type, including a type that matches none of the branches.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Playback and the receiver belong to the adapter and are released here, when the list
		// goes away.
		if (adapter != null) {
			adapter.stopAudio();
			adapter.unregisterReceiver();
		}
	}
}
