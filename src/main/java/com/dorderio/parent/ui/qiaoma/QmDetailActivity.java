/*
 * Shows one lesson passed in as JSON and drives video playback of its steps on a box reached over
 * Wi-Fi through a QmClient socket. onCreate saves the current network name, switches to the box's
 * network, and fills stepList plus the header cards from the lesson. startPlay either plays a step
 * at once or, when no client exists yet, gets a token (from QmConnetActivity for result) and
 * connects after a delay. Replies arrive through onResult and onReconnect and are re-posted
 * through handler, which was created on the main thread, so the panel buttons and the client
 * status change there. Leaving logs out, rejoins the saved network and finishes with RESULT_OK.
 */
package com.dorderio.parent.ui.qiaoma;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.widget.MeansListView;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.ShareUtil;
import com.dorderio.parent.util.Utility;
import com.dorderio.parent.util.WifiHelper;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class QmDetailActivity extends BaseActivity implements
		QmClient.ResultListener {

	private MeansListView listview_lesson;
	/**
	 * Shared with lessonAdapter, so it is cleared and refilled in place rather than replaced; the
	 * list shows changes only after notifyDataSetChanged.
	 */
	private List<Step> stepList = new ArrayList<Step>();

	/**
	 * Stays null until the delayed runnable in socketConnect creates it; startPlay uses null to
	 * decide between playing and connecting.
	 */
	private QmClient qmClient;
	private Lesson qmLesson;
	/**
	 * Set only by startPlay, so the RegSN reply in onResult replays whatever step was last tapped.
	 */
	private Step curStep;
	/**
	 * Index into stepList moved by startPlay, prePlay and nextPlay.
	 */
	private int curPosition;

	private Handler handler;
	private Receiver receiver;
	private ProgressDialog loadingPd;

	private QmLessonAdapter lessonAdapter;

	private TextView tvTitle;
	private LinearLayout ll_lesson;
	private RelativeLayout control_bg, titlebar;
	/**
	 * The control panel is built lazily by onControlDia; the more-menu popup is created only when
	 * createMoreMenu gets two or more entries.
	 */
	private PopupWindow QmControlPopw, popMoreMenu;

	private Vibrator mVibrator;
	private WifiManager manager;

	/**
	 * Bound only when the control panel is built; each selected flag mirrors the last state the
	 * box confirmed, not the last tap.
	 */
	private ImageView btn_play, btn_black, btn_loop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qm_detail_activity);
		titlebar = (RelativeLayout) findViewById(R.id.rl_titlebar);
		control_bg = (RelativeLayout) findViewById(R.id.control_bg);
		ll_lesson = (LinearLayout) findViewById(R.id.ll_lesson);
		tvTitle = (TextView) findViewById(R.id.txt_title);

		manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		WifiHelper.openWifi(QmDetailActivity.this);

		// Read after Wi-Fi is turned on and before switching networks, then stored under "ssid" so
		// connectOtherWiFi can rejoin it on exit.
		String essid = manager.getConnectionInfo().getSSID();
		ShareUtil.putString(QmDetailActivity.this, "ssid", essid);

		// app.SSID keeps the box network from an earlier scan, so a later visit rejoins it without
		// scanning again.
		if (!TextUtils.isEmpty(app.SSID)) {
			connectQiaoMaWiFi(app.SSID);
		}

		// Created before initData, which posts its view updates to it.
		handler = new Handler();
		initMoreMenu();

		Intent intent = getIntent();
		if (intent.hasExtra("qm")) {
			String json = intent.getStringExtra("qm");
			// initData runs before the adapter exists, but its posted runnable runs only after
			// onCreate returns, so lessonAdapter is set by then.
			initData(json);
		}

		listview_lesson = (MeansListView) findViewById(R.id.listview_lesson);
		lessonAdapter = new QmLessonAdapter(this, stepList);
		listview_lesson.setAdapter(lessonAdapter);
		listview_lesson.setFocusable(false);
	}

	/**
	 * Parses the lesson with Gson and copies its steps. stepList is cleared before parsing, so any
	 * exception, including a parse error or null steps, is only printed and leaves the list empty.
	 * An empty json string changes nothing.
	 */
	private void initData(final String json) {
		try {
			if (!TextUtils.isEmpty(json)) {
				stepList.clear();
				qmLesson = Utility.CreateGson().fromJson(json, Lesson.class);
				stepList.addAll(qmLesson.getSteps());

				handler.post(new Runnable() {
					@Override
					public void run() {
						tvTitle.setText(qmLesson.getName());

						// Each optional section gets a card only when its text is non-empty, added
						// in order summary, resource, goal, preparations.
						if (!TextUtils.isEmpty(qmLesson.getSummary())) {
							updateUi("简介", qmLesson.getSummary());
						}

						if (!TextUtils.isEmpty(qmLesson.getResource())) {
							updateUi("教案", qmLesson.getResource());
						}

						if (!TextUtils.isEmpty(qmLesson.getGoal())) {
							updateUi("教学目标", qmLesson.getGoal());
						}

						if (!TextUtils.isEmpty(qmLesson.getPreparations())) {
							updateUi("课前准备", qmLesson.getPreparations());
						}

						lessonAdapter.notifyDataSetChanged();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates one header card, appends it to ll_lesson with a 20-pixel bottom margin and makes
	 * the container visible; the label is drawn in fake bold.
	 */
	private void updateUi(String type, String content) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		View view = getLayoutInflater().inflate(R.layout.qm_lesson_top, null);
		lp.setMargins(0, 0, 0, 20);
		ll_lesson.addView(view, lp);
		ll_lesson.setVisibility(View.VISIBLE);

		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		TextView tv_desc = (TextView) view.findViewById(R.id.tv_desc);

		tv_desc.setText(content);
		tv_name.setText(type);
		tv_name.getPaint().setFakeBoldText(true);
	}

	/**
	 * Steps back one position, wrapping from 0 to the last step, then searches backward from there
	 * for a video step with a source. From 3 the search starts at 2; if 2 is not a video it moves
	 * on to 1. With an empty list, curPosition becomes -1 and nothing plays.
	 */
	private void prePlay() {
		try {
			if (curPosition == 0) {
				curPosition = stepList.size() - 1;
			} else {
				curPosition -= 1;
			}

			// The search never wraps, so no video at or before the start position means nothing
			// plays.
			for (int i = curPosition; i >= 0; i--) {
				Step sp = stepList.get(i);
				if (sp.getAction().equals("video")
						&& !TextUtils.isEmpty(sp.getSrc())) {
					curPosition = i;
					qmClient.play(qmLesson.getName(), sp.getSrc());
					break;
				} else {
					continue;
				}
			}
		} catch (Exception e) {
			// A step with a null action throws here and is only printed, and playback stays as it
			// was.
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors prePlay: it advances one, wrapping from the last index to 0, then searches forward
	 * only. With five steps at 4 it restarts at 0. If no video with a source lies between the
	 * start and the end, nothing plays. With an empty list curPosition goes from 0 to 1 and the
	 * loop never runs.
	 */
	private void nextPlay() {
		try {
			if (curPosition == (stepList.size() - 1)) {
				curPosition = 0;
			} else {
				curPosition += 1;
			}

			for (int i = curPosition; i < stepList.size(); i++) {
				Step sp = stepList.get(i);
				if (sp.getAction().equals("video")
						&& !TextUtils.isEmpty(sp.getSrc())) {
					curPosition = i;
					qmClient.play(qmLesson.getName(), sp.getSrc());
					break;
				} else {
					continue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Vibrates for 50 ms as feedback and records the step even when it cannot play. Without a
	 * client it either opens QmConnetActivity with request 1001 when no token exists, or connects
	 * with the stored token. The tapped step then plays from the RegSN reply in onResult, not
	 * here.
	 */
	public void startPlay(int position) {
		mVibrator.vibrate(50L);
		curPosition = position;
		curStep = stepList.get(position);

		if (qmClient != null) {
			if (TextUtils.isEmpty(qmLesson.getName())
					|| TextUtils.isEmpty(curStep.getSrc())) {
				Toast.makeText(QmDetailActivity.this, "该视频不存在,暂时无法播放!",
						Toast.LENGTH_SHORT).show();

				return;
			}

			qmClient.play(qmLesson.getName(), curStep.getSrc());

		} else {
			if (TextUtils.isEmpty(app.QIAOMA_TOKEN)) {
				Intent qmIntent = new Intent(QmDetailActivity.this,
						QmConnetActivity.class);
				startActivityForResult(qmIntent, 1001);
			} else {
				socketConnect();
			}
		}
	}

	/**
	 * btn_more reaches this only through the listener set first in createMoreMenu; with a single
	 * entry that listener is replaced by the entry's own.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	/**
	 * Commands are chosen from the selected flags, which onResult sets only after the box
	 * confirms. A selected play button means paused, so it sends Play. No button changes here.
	 */
	public void onVideoClick(View v) {
		mVibrator.vibrate(50L);

		switch (v.getId()) {
		case R.id.qm_btn_play:
			if (btn_play.isSelected()) {
				qmClient.control("Play");
			} else {
				qmClient.control("Pause");
			}

			break;
		case R.id.qm_btn_stop:
			qmClient.control("Stop");
			break;
		case R.id.qm_btn_loop:
			if (btn_loop.isSelected()) {
				qmClient.control("StopLoop");
			} else {
				qmClient.control("Loop");
			}

			break;
		case R.id.qm_btn_black:
			if (btn_black.isSelected()) {
				qmClient.control("Cancel");
			} else {
				qmClient.control("Black");
			}

			break;
		case R.id.qm_btn_pre:
			prePlay();
			break;
		case R.id.qm_btn_next:
			nextPlay();
			break;
		case R.id.qm_btn_add:
			qmClient.control("Increase");
			break;
		case R.id.qm_btn_reduce:
			qmClient.control("Reduce");
			break;
		case R.id.qm_btn_arrow:
			onPopDiss();
			break;
		// Tapping the collapsed bar reopens the full panel below the title bar and hides the bar
		// until onPopDiss restores it.
		case R.id.control_bg:
			QmControlPopw.showAsDropDown(titlebar, 0, 0);
			control_bg.setVisibility(View.INVISIBLE);
			break;

		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	/**
	 * Back first closes an open panel. While a session is active it asks before stopping the video
	 * and leaving. Otherwise it leaves at once.
	 */
	private void goBack() {
		if ((QmControlPopw != null) && QmControlPopw.isShowing()) {
			onPopDiss();
		} else if (control_bg.getVisibility() != View.GONE) {
			DialogHelper dialog = new DialogHelper(QmDetailActivity.this,
					"视频将停止播放,确定要退出吗?");
			dialog.showDelDialog(new DialogHelper.OnDialogListener() {
				@Override
				public void onClick() {
					qmClient.control("Stop");
					onDeal();
				}
			});
		} else {
			onDeal();
		}
	}

	/**
	 * Logout is requested at once; rejoining the saved network and finishing run 600 ms later on
	 * the handler.
	 */
	private void onDeal() {
		if (qmClient != null) {
			qmClient.logout();
		}

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				connectOtherWiFi();

				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		}, 600);
	}

	/**
	 * Builds the control panel on the first "Play" result and binds btn_play, btn_black and
	 * btn_loop to its views; later results keep that panel, with its play button set back to 暂停.
	 */
	private void onControlDia() {
		if (QmControlPopw != null) {
			btn_play.setSelected(false);
			btn_play.setImageResource(R.drawable.qm_video_pause);
			return;
		}

		View contentView = LayoutInflater.from(this).inflate(
				R.layout.qm_control_page, null);

		btn_play = (ImageView) contentView.findViewById(R.id.qm_btn_play);
		btn_black = (ImageView) contentView.findViewById(R.id.qm_btn_black);
		btn_loop = (ImageView) contentView.findViewById(R.id.qm_btn_loop);

		// Full-screen popup, shown only when control_bg is tapped.
		QmControlPopw = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		QmControlPopw.setAnimationStyle(R.style.AnimationFade);
	}

	@Override
	public void onResult(final String methodName, final String type, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The reply is the chunk's first JSON text; a refusal (result other than "0") only
				// shows its content, and a chunk that can't be read or holds no JSON is dropped.
				HashMap<String, Object> reply;
				try {
					reply = Utility.CreateGson().fromJson(new JsonReader(new StringReader(message)), app.mapTypeToken);
				} catch (Exception ex) {
					Utility.DebugError(ex);
					return;
				}
				if (reply == null)
					return;

				if (!"0".equals(reply.get("result"))) {
					Toast.makeText(QmDetailActivity.this, String.valueOf(reply.get("content")),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// A non-empty type is the reply to a control command: the matching button takes
				// the confirmed state and the type becomes the client status. An empty type is the
				// reply to a method call instead.
				if (!TextUtils.isEmpty(type)) {
					if (type.equals("Pause")) {
						btn_play.setSelected(true);
						btn_play.setImageResource(R.drawable.qm_video_play);
					} else if (type.equals("Play")) {
						btn_play.setSelected(false);
						btn_play.setImageResource(R.drawable.qm_video_pause);
					} else if (type.equals("Loop")) {
						btn_loop.setSelected(true);
						btn_loop.setImageResource(R.drawable.qm_loop_stop);
					} else if (type.equals("StopLoop")) {
						btn_loop.setSelected(false);
						btn_loop.setImageResource(R.drawable.qm_loop);
					} else if (type.equals("Black")) {
						btn_black.setSelected(true);
						btn_black.setImageResource(R.drawable.qm_black_recover);
					} else if (type.equals("Cancel")) {
						btn_black.setSelected(false);
						btn_black.setImageResource(R.drawable.qm_black);
					} else if (type.equals("Stop")) {
						// GONE, not INVISIBLE, marks the session as over, so onPopDiss keeps the
						// bar hidden and goBack exits without asking.
						control_bg.setVisibility(View.GONE);

						onPopDiss();
					}

					qmClient.setStatus(type);
				} else {
					if (methodName.equals("Play")) {
						qmClient.setStatus(methodName);

						onControlDia();
						control_bg.setVisibility(View.VISIBLE);
					} else if (methodName.equals("LogOut")) {
						qmClient.setStatus(methodName);
					} else if (methodName.equals("RegSN")) {
						// Registration confirmed, so the step recorded by startPlay is sent for
						// playback.
						qmClient.setStatus(methodName);

						qmClient.play(qmLesson.getName(), curStep.getSrc());
					}
				}
			}

		});

	}

	@Override
	public void onReconnect(final int connectStatus) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connectStatus == 0) {
					Toast.makeText(QmDetailActivity.this, "连接已断开，正在重连...",
							Toast.LENGTH_SHORT).show();
				}

				else {
					qmClient.register(qmLesson.getUserName(),
							qmLesson.getClassName(), qmLesson.getSchoolName(),
							qmLesson.getPercentage());
				}
			}
		});
	}

	/**
	 * Listens for connectivity changes through BroadcastHelper; onDestroy unregisters the receiver
	 * and ignores any failure.
	 */
	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		BroadcastHelper.registerAppReceiver(this, receiver, filter);
	}

	/**
	 * Holds a single scan entry, so the more button becomes that entry. While the control panel is
	 * open the entry only closes it; otherwise scanning returns under the BarScanner request code.
	 */
	private void initMoreMenu() {
		List<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();

		Map<String, Object> scanMap = new HashMap<String, Object>();
		scanMap.put("img", R.drawable.qiaoma_scan);
		scanMap.put("text", "扫一扫");
		scanMap.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ((QmControlPopw != null) && QmControlPopw.isShowing()) {
					onPopDiss();
				} else {
					Intent qmIntent = new Intent(QmDetailActivity.this,
							QmConnetActivity.class);
					startActivityForResult(qmIntent,
							MediaHelper.ActivityRequestCode.BarScanner.value());
				}
			}
		});

		moreMenuList.add(scanMap);

		createMoreMenu(moreMenuList);
	}

	@Override
	@SuppressWarnings({ "deprecation", "unchecked" })
	public void createMoreMenu(final List<Map<String, Object>> dataList) {
		final Button btnMore = (Button) findViewById(R.id.btn_more);

		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});

		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);

		if (dataList.size() == 0)
			return;

		if (dataList.size() == 1) {
			// The cast needs HashMap entries, which initMoreMenu supplies.
			HashMap<String, Object> menu = (HashMap<String, Object>) dataList
					.get(0);

			Integer iconId = (Integer) menu.get("img");
			if (iconId == null) {
				btnMore.setText(menu.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable icon = getResources().getDrawable(iconId.intValue());
				icon.setBounds(0, 0, icon.getMinimumWidth(),
						icon.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, icon, null);
			}

			OnClickListener onClickListener = (OnClickListener) menu
					.get("onClick");
			btnMore.setOnClickListener(onClickListener);
			btnMore.setVisibility(View.VISIBLE);
		} else {
			View contentView = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.popupwindow_moremenu, null);

			ListView listView = (ListView) contentView
					.findViewById(R.id.list_moremenu);
			SimpleAdapter adp = new SimpleAdapter(this, dataList,
					R.layout.listview_moremenu, new String[] { "img", "text" },
					new int[] { R.id.img_mormenu, R.id.txt_mormenu });
			listView.setAdapter(adp);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					OnClickListener onClickListener = (OnClickListener) ((Map<String, Object>) dataList
							.get(position)).get("onClick");
					onClickListener.onClick(view);

					if (QmDetailActivity.this != null
							&& !QmDetailActivity.this.isFinishing()) {
						popMoreMenu.dismiss();
					}
				}
			});

			popMoreMenu = new PopupWindow(contentView,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			// A background drawable lets outside touches dismiss the popup on older Android
			// versions.
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (qmClient != null) {
			qmClient.setExit(true);
			qmClient.close();
		}

		try {
			if (receiver != null) {
				// unregisterReceiver throws when the receiver was never registered with this
				// context; that exception is ignored.
				unregisterReceiver(receiver);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Both request codes return a "value" extra shaped "token&ssid". For "abc&box1" the token
		// is abc and the SSID is box1. For "abc" the SSID stays empty, so connectQiaoMaWiFi uses
		// its default name. The raw value is also saved under "QIAOMA_KEY". A null intent throws
		// and is only printed.
		if (resultCode == RESULT_OK) {
			try {
				if (requestCode == MediaHelper.ActivityRequestCode.BarScanner
						.value()) {
					String value = data.getExtras().getString("value");
					if (!TextUtils.isEmpty(value)) {
						Utility.DebugMsg("--------------");

						ShareUtil.putString(QmDetailActivity.this, "QIAOMA_KEY",
								value);

						String[] item = value.split("&");

						app.QIAOMA_TOKEN = item[0];

						String ssid = "";
						if (item.length > 1) {
							app.SSID = item[1];
							ssid = app.SSID;
						}

						if (connectQiaoMaWiFi(ssid)) {
							// After a rescan, only an existing client is pointed at the new box
							// through socketConnect's scanConnect branch; the 1001 path below
							// connects in every case.
							if (qmClient != null)
								socketConnect();
						}
					}
				} else if (requestCode == 1001) {
					String value = data.getExtras().getString("value");
					if (!TextUtils.isEmpty(value)) {
						Utility.DebugMsg("--------------");

						ShareUtil.putString(QmDetailActivity.this, "QIAOMA_KEY",
								value);

						String[] item = value.split("&");

						app.QIAOMA_TOKEN = item[0];

						String ssid = "";
						if (item.length > 1) {
							app.SSID = item[1];
							ssid = app.SSID;
						}

						if (connectQiaoMaWiFi(ssid)) {
							socketConnect();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// Back is always consumed here and handled by goBack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * 连接巧马WiFi
	 * 
	 */
	@SuppressWarnings("deprecation")
	private boolean connectQiaoMaWiFi(String SSID) {
		// Returns WifiHelper's result; callers connect the socket only when it is true.
		return WifiHelper.connWifi(QmDetailActivity.this,
				TextUtils.isEmpty(SSID) ? "qiaoma" : SSID, null, 0);
	}

	/**
	 * 连接原来的WiFi
	 * 
	 */
	private void connectOtherWiFi() {
		// getConfiguredNetworks can return null, for example while Wi-Fi is off, and the method
		// then does nothing. The stored SSID is matched with plain equals, and only the first
		// match is enabled, and only while Wi-Fi is on.
		List<WifiConfiguration> existingConfigs = manager
				.getConfiguredNetworks();
		String ssid = ShareUtil.getString(QmDetailActivity.this, "ssid");

		if (TextUtils.isEmpty(ssid) || existingConfigs == null) {
			return;
		}

		for (WifiConfiguration existingConfig : existingConfigs) {
			String essid = existingConfig.SSID;

			if (essid.equals(ssid)) {
				if (manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					manager.enableNetwork(existingConfig.networkId, true);
					break;
				}
			}
		}
	}

	/**
	 * Shows the loading dialog, then connects after 3 seconds. The first call creates the client
	 * and starts it; later calls reuse it through scanConnect with the current server address and
	 * token.
	 */
	private void socketConnect() {
		showLoadingDialog();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// Dismissed before connecting, so the dialog covers only the wait.
					hideLoadingDialog();

					String serverAddress = WifiHelper
							.getWifiServerAddress(QmDetailActivity.this);
					if (serverAddress.equals("0.0.0.0")) {
					}

					if (qmClient == null) {
						qmClient = new QmClient(serverAddress,
								app.QIAOMA_TOKEN, QmDetailActivity.this);
						qmClient.start(false);
					} else {
						qmClient.scanConnect(serverAddress, app.QIAOMA_TOKEN);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 3000);
	}

	/**
	 * Posted, so the dialog is created on the main thread; the hide call 3 seconds later finds
	 * loadingPd set.
	 */
	private void showLoadingDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadingPd = DialogHelper.showDialog(QmDetailActivity.this,
						"正在连接盒子...", true);
			}
		});
	}

	/**
	 * Clears the reference so the next show makes a new dialog; a failed dismiss also drops it.
	 */
	private void hideLoadingDialog() {
		try {
			if ((loadingPd != null) && loadingPd.isShowing()) {
				loadingPd.dismiss();
				loadingPd = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			loadingPd = null;
		}
	}

	/**
	 * Posted so it runs on the main thread after pending updates. An INVISIBLE bar, which means
	 * the panel is open, becomes VISIBLE again, while a GONE bar stays hidden; then the panel
	 * closes.
	 */
	private void onPopDiss() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (control_bg.getVisibility() != View.GONE) {
					control_bg.setVisibility(View.VISIBLE);
				}

				if ((QmControlPopw != null) && QmControlPopw.isShowing()) {
					QmControlPopw.dismiss();
				}
			}
		});
	}

	/**
	 * Handles CONNECTIVITY_ACTION broadcasts by reading the current connection info.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				manager.getConnectionInfo().getSSID();
			}
		}
	}

}
