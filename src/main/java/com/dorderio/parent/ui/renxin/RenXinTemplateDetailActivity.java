/*
 * Shows one task message ("taskmsg") as a read-only form built from server template fields, with a
 * discussion thread, a reply keyboard and a permission-based action menu beneath it. onCreate
 * wires the views, broadcast receiver and keyboard, then loadData fetches "taskmsg/get" on a
 * worker thread and posts updateUi, which inflates one row per field and registers reusable views
 * in widgetMap. getDiscussList then pages comments in. Later refreshes (onRefreshUi,
 * playAudioFile, onUpdateTagOrDirUi) find their views only through widgetMap, so they depend on
 * updateUi having run first. Network calls run on bare threads and every UI change is posted
 * through handler; child activities report back through onActivityResult request codes.
 */
package com.dorderio.parent.ui.renxin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.audio.AudioRecorder;
import com.dorderio.parent.audio.RecordButton;
import com.dorderio.parent.audio.VoicePlayListener;
import com.dorderio.parent.common.DateTimePickDialogUtil;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.File_record;
import com.dorderio.parent.db.File_recordDao;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.db.Msg_groupDao;
import com.dorderio.parent.keyboard.XhsEmoticonsKeyBoardBar;
import com.dorderio.parent.keyboard.bean.EmoticonBean;
import com.dorderio.parent.keyboard.view.EmoticonsToolBarView;
import com.dorderio.parent.keyboard.view.I.IView;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.chat.AppBean;
import com.dorderio.parent.ui.chat.AppsAdapter;
import com.dorderio.parent.ui.chat.EmoticonsUtils;
import com.dorderio.parent.ui.more.App;
import com.dorderio.parent.ui.widget.MeansListView;
import com.dorderio.parent.ui.widget.NoScrollGridView;
import com.dorderio.parent.ui.workcircle.WorkcircleImageGridAdapter;
import com.dorderio.parent.ui.workcircle.WorkcircleImagePagerActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DateHelper;
import com.dorderio.parent.util.DensityHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.LocationHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity relies on members inherited from BaseActivity, such as app, and overrides its
 * changeAudioModel, createMoreMenu and onBackKey hooks.
 */
public class RenXinTemplateDetailActivity extends BaseActivity {
	private LinearLayout linearLayout_root, template_layout, ll_discuss;// 整体布局,动态添加消息详情布局,动态添加区域消息
	private String fileCode, statusType;// 语音文件CODE, 状态文字
	private MeansListView listview;
	/**
	 * loadData replaces these four lists by assigning a new Gson-built list to each field. The
	 * clear() call that comes first empties the old instance, so code still holding the old
	 * reference sees an empty list.
	 */
	private List<TemplateBean> fieldLists = new ArrayList<TemplateBean>();
	private List<ReceiverInfo> receivers = new ArrayList<ReceiverInfo>();
	private List<Info> attachs = new ArrayList<Info>();
	private List<Info> photos = new ArrayList<Info>();
	/**
	 * discusses is shared with adapter and is never reassigned. It is only changed inside
	 * runnables posted to handler, so the adapter always reads it on the main thread.
	 */
	private List<Discuss> discusses = new ArrayList<Discuss>();
	private RenxinDiscussAdapter adapter;
	private TextView tv_reply_sum, load_more;
	private SendInfo sendinfo;
	/**
	 * Defaults to 0 when the launching intent carries no "msgId". The same id is sent in every
	 * request and matched against incoming appMsg broadcasts.
	 */
	private int msgId;
	private String title;
	private TemplateInfo templateInfo;
	/**
	 * Raw field values keyed "field_<id>". It stays null when the response has no "data", and
	 * onValues then returns null for every custom field.
	 */
	private HashMap<String, Object> data;
	private DaoSession session;
	private File_recordDao recordDao;
	private ScrollView scrollView;
	private ProgressDialog disPd, downloadDialog;
	/**
	 * Values for the "flag" extra sent to ReceiversActivity, chosen by which receiver row was
	 * tapped.
	 */
	public static final String TO = "接收人";
	public static final String CC = "抄送人";
	public static final String BCC = "密送人";
	/**
	 * Toggled by playAudioFile. voicePlayListener.onFinish and stopAudio reset it to false.
	 */
	private boolean playing;// 是否正在播放
	private Local_user currentUser;
	/**
	 * dirInfoList holds the folders the message is filed in now. currentDirs holds the folders
	 * left unchecked in the removal dialog, and it becomes the new dirInfoList only after the
	 * server confirms the removal.
	 */
	private List<RenXinFolderElement> dirInfoList = new ArrayList<RenXinFolderElement>(),
			currentDirs = new ArrayList<RenXinFolderElement>();
	private RenXinFolderElement tagInfo;
	/**
	 * The current user's own receiver entry. It is null when the response has no "curReceiver",
	 * and every permission check that uses it tests for null first.
	 */
	private ReceiverInfo curReceiveInfo;
	private XhsEmoticonsKeyBoardBar kv_bar;
	private VoicePlayListener voicePlayListener;
	private PopupWindow popMoreMenu;
	/**
	 * Label of the last more-menu action. onActivityResult reads it to pick the service for code
	 * 1001 and the toast for code 1003.
	 */
	private String currentMenu;
	/**
	 * 插入耳机
	 */
	private boolean isInsertEar;
	/**
	 * 蓝牙耳机
	 */
	private boolean isBloothEar;
	/**
	 * Key scheme: "status"+index holds the status TextView, "to"+index the recipient text,
	 * "cc_*"+index the cc views, and the bare index string holds either the subject row, a voice
	 * ImageView or the required-time LinearLayout. These bare-index entries are told apart only by
	 * the field index, and each reader casts to its own type.
	 */
	private HashMap<String, Object> widgetMap = new HashMap<String, Object>();
	/**
	 * toPage counts the pages already loaded and is incremented only on success. Requests ask for
	 * toPage + 1, and pageCount comes from the server.
	 */
	private int pageSize = 30, toPage = 0, pageCount = 0;
	/**
	 * Returned to the caller as the "refresh" extra in goBack. Any successful change sets it.
	 */
	private boolean isRefresh = false;
	/**
	 * The bcc names joined with "、", rebuilt in updateUi. isBccVisible and the discussion filter
	 * test it with String.contains, so they match substrings, not whole names.
	 */
	private String bcc = "";
	/**
	 * Indexes of the rows whose views later code needs again. videoIndex is set when a voice icon
	 * is tapped, so playback animates that row.
	 */
	private int toIndex = 0, ccIndex = 0, timeIndex = 0, videoIndex = 0, statusIndex = 0, folderIndex = 0;
	/**
	 * Comma-separated ids passed as "value" to RenXinMoveActivity so the current tag and folders
	 * come preselected. They are reset to "" when nothing is shown.
	 */
	private String currentTagId = "", currentDirsIds = "";
	private Receiver receiver;
	private Handler handler;
	/**
	 * Makes only the first photo or camera field show the photo grid. Any later such field
	 * collapses its spacing instead.
	 */
	private boolean isHave=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renxin_template_detail);

		linearLayout_root = (LinearLayout) findViewById(R.id.linearLayout_root);
		template_layout = (LinearLayout) findViewById(R.id.template_layout);
		ll_discuss = (LinearLayout) findViewById(R.id.ll_discuss);
		tv_reply_sum = (TextView) findViewById(R.id.tv_reply_sum);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		load_more = (TextView) findViewById(R.id.load_more);

		Intent intent = this.getIntent();
		// With no extra the id is 0, and the server request is made with that id.
		msgId = intent.getIntExtra("msgId", 0);
		title = intent.getStringExtra("title");
		// A message already known to be deleted skips all setup, so kv_bar, adapter and receiver
		// stay null. onDestroy and goBack check adapter and receiver for null for this path.
		if (intent.hasExtra("delete")) {
			Toast.makeText(this, "此模板信息已被删除!", Toast.LENGTH_LONG).show();
		} else {
			// Opened from a notification: clears the unread state for this message before anything
			// loads. It opens its own DB session, so it does not need the one created below.
			if (intent.hasExtra("notice")) {
				noticeIntoClear();
			}

			TextView titleView = (TextView) findViewById(R.id.txt_title);
			titleView.setText(title);

			currentUser = app.getCurrentUser(false);
			this.session = DBHelper.getSession(this, true);
			recordDao = session.getFile_recordDao();
			// handler must exist before initKeyboard, because hideKeyBoard posts through it. It is
			// created on the main thread, so posted runnables run there.
			handler = new Handler();

			initListView();
			initReceiver();
			initKeyboard();
			// Keyboard setup comes before loadData because updateUi may call showKeyBoard on
			// kv_bar.
			loadData();
		}
	}

	private void initListView() {
		listview = (MeansListView) findViewById(R.id.listview);

		adapter = new RenxinDiscussAdapter(this, discusses, app);
		listview.setAdapter(adapter);
		// Any touch on the comment list collapses the emoticon or keyboard panel. Returning false
		// lets the list still scroll and handle clicks.
		listview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				kv_bar.hideAutoView();
				return false;
			}

		});
	}

	/**
	 * 加载人信详情数据
	 */
	public void loadData() {
		// The dialog is dismissed inside the runnables posted below, on the main thread.
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				HashMap<String, Object> resMap;
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("id", msgId);
					resMap = ServerHelper.RequestService("sys", "taskmsg/get", reqMap, app);
					// A "code" of "0" means success. Other codes show the server "message" when
					// there is one.
					if (resMap.get("code").toString().equals("0")) {
						// The key is spelled "discusssCount" as the server sends it. The count
						// only decides, after the UI is built, whether the first comment page is
						// fetched.
						final int discussCount = Integer.parseInt(resMap.get("discusssCount").toString());

						HashMap<String, Object> msg = (HashMap<String, Object>) resMap.get("sendInfo");
						Gson gson = Utility.CreateGson();
						String rowsStr = Utility.CreateGson().toJson(msg);
						// Gson round trip: the decoded map is serialised back to JSON and then
						// parsed into the typed SendInfo.
						sendinfo = gson.fromJson(rowsStr, SendInfo.class);

						HashMap<String, Object> tem = (HashMap<String, Object>) resMap.get("template");
						templateInfo = gson.fromJson(gson.toJson(tem), TemplateInfo.class);

						if (resMap.containsKey("data") && resMap.get("data") != null) {
							data = (HashMap<String, Object>) resMap.get("data");
						}

						if (resMap.containsKey("curReceiver") && resMap.get("curReceiver") != null) {
							HashMap<String, Object> crMap = (HashMap<String, Object>) resMap.get("curReceiver");
							Gson gsonCr = Utility.CreateGson();
							String rowsCr = gsonCr.toJson(crMap);
							curReceiveInfo = gsonCr.fromJson(rowsCr, ReceiverInfo.class);
						}

						// A present but null "tag" serialises to "null", and Gson turns that back
						// into null, so tagInfo ends up null and the tag area stays hidden.
						if (resMap.containsKey("tag")) {
							HashMap<String, Object> tagMap = (HashMap<String, Object>) resMap.get("tag");
							Gson tagGson = Utility.CreateGson();
							String tagStr = tagGson.toJson(tagMap);
							tagInfo = tagGson.fromJson(tagStr, RenXinFolderElement.class);
						}

						if (resMap.containsKey("dirs")) {
							Object[] dirList = (Object[]) resMap.get("dirs");
							Gson dirGson = Utility.CreateGson();
							String dirStr = dirGson.toJson(dirList);
							dirInfoList.clear();
							dirInfoList = dirGson.fromJson(dirStr, new TypeToken<ArrayList<RenXinFolderElement>>() {
							}.getType());
						}

						// These lists are written on the worker thread before the post below, so
						// updateUi reads the finished lists.
						Object[] receiverList = (Object[]) resMap.get("receiversInfo");
						gson = Utility.CreateGson();
						rowsStr = Utility.CreateGson().toJson(receiverList);
						receivers.clear();
						receivers = gson.fromJson(rowsStr, new TypeToken<ArrayList<ReceiverInfo>>() {
						}.getType());

						Object[] fields = (Object[]) resMap.get("fields");
						String fieldStr = gson.toJson(fields);
						fieldLists.clear();
						fieldLists = gson.fromJson(fieldStr, new TypeToken<ArrayList<TemplateBean>>() {
						}.getType());

						Object[] photoList = (Object[]) resMap.get("photos");
						gson = Utility.CreateGson();
						rowsStr = Utility.CreateGson().toJson(photoList);
						photos.clear();
						photos = gson.fromJson(rowsStr, new TypeToken<ArrayList<Info>>() {
						}.getType());

						Object[] attachList = (Object[]) resMap.get("attachs");
						gson = Utility.CreateGson();
						rowsStr = Utility.CreateGson().toJson(attachList);
						attachs.clear();
						attachs = gson.fromJson(rowsStr, new TypeToken<ArrayList<Info>>() {
						}.getType());

						// Rows are built on the main thread. An exception in updateUi is only
						// printed, so the comment list still loads even if some rows were not
						// built.
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);

								try {
									updateUi();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// toPage is reset so the request asks for page 1, and clear=true
								// replaces any existing comments.
								if (discussCount > 0) {
									toPage = 0;
									getDiscussList(true, true);
								}
							}
						});

					} else if (resMap.containsKey("message")) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
								ApplicationHelper.Alert(RenXinTemplateDetailActivity.this, resMap.get("message")
										.toString());
							}
						});
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					// Parsing or network failures are shown as a short toast that carries the
					// exception message.
					final String error = "加载数据失败：" + e.getMessage();
					handler.post(new Runnable() {

						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
							if (error != null)
								ApplicationHelper.toastShort(RenXinTemplateDetailActivity.this, error);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 
	 * @param refresh
	 *            是否需要显示加载讯息
	 * @param clear
	 *            是否需要清楚原有的数据
	 */
	private void getDiscussList(boolean refresh, final boolean clear) {
		// disPd is a field read by the posted callbacks. Setting it to null when refresh is false
		// makes them skip dismissal for silent reloads.
		disPd = null;
		if (refresh) {
			disPd = UIHelper.showLoadingDialog(this, "正在获取消息评论列表数据...");
		}

		new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				HashMap<String, Object> resMap;
				try {

					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("msgId", msgId);
					reqMap.put("pageSize", pageSize);
					// Server pages start at 1 while toPage counts loaded pages. For example, after
					// the first load toPage is 1 and the next request asks for page 2.
					reqMap.put("toPage", toPage + 1);
					resMap = ServerHelper.RequestService("sys", "taskmsg/getDiscussList", reqMap, app);

					if (resMap.get("code").toString().equals("0")) {
						toPage += 1;
						HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap.get("dataPage");
						pageCount = Integer.parseInt(dataPage.get("pageCount").toString());
						Object[] discussList = (Object[]) dataPage.get("rows");

						Gson gson = Utility.CreateGson();
						String rowsStr = gson.toJson(discussList);
						// Rows are parsed on the worker thread and handed to the main thread as a
						// final local list.
						final ArrayList<Discuss> lists = gson.fromJson(rowsStr, new TypeToken<ArrayList<Discuss>>() {
						}.getType());
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (disPd != null)
									UIHelper.dismissLoadingDialog(disPd, RenXinTemplateDetailActivity.this);
								if (clear)
									discusses.clear();
								// Both paths put the page reversed in front of what is already
								// shown. Example: existing [X, Y], new rows [A, B, C] gives [C, B,
								// A, X, Y]. The add(0, …) loop reverses one row at a time. For
								// users who are neither sender nor bcc, rows with an empty creator
								// name, or whose creator name appears inside bcc, are dropped.
								if (isBccVisible()) {
									Collections.reverse(lists);
									discusses.addAll(0, lists);
								} else {
									for (Discuss d : lists) {
										if (!TextUtils.isEmpty(d.getCreater_name())) {
											if (!bcc.contains(d.getCreater_name())) {
												discusses.add(0, d);
											}
										}
									}
								}

								if (discusses != null && discusses.size() > 0) {
									ll_discuss.setVisibility(View.VISIBLE);
									tv_reply_sum.setText("(" + discusses.size() + ")");
									adapter.notifyDataSetChanged();

									// After the last page (pageCount == toPage) the view scrolls
									// to the newest comment and "load more" is hidden. Otherwise
									// "load more" stays visible.
									if (pageCount == toPage) {
										scrollToEnd();
										load_more.setVisibility(View.GONE);
									} else {
										load_more.setVisibility(View.VISIBLE);
									}
								}
							}
						});
					} else {
						// Failure shows an alert only when the server sent a message.
						final String message = resMap.containsKey("message") ? resMap.get("message").toString() : null;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (disPd != null)
									UIHelper.dismissLoadingDialog(disPd, RenXinTemplateDetailActivity.this);
								if (message != null)
									ApplicationHelper.Alert(RenXinTemplateDetailActivity.this, message);
							}
						});
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (disPd != null)
								UIHelper.dismissLoadingDialog(disPd, RenXinTemplateDetailActivity.this);
						}
					});
				}
			}
		}).start();
	}

	public void onPageLoadClick(View view) {// 加载更多的评论
		// More pages remain only while pageCount > toPage. The next page is added without clearing
		// the list.
		if (pageCount > toPage) {
			getDiscussList(true, false);
		} else {
			Toast.makeText(this, "评论数据已全部加载完成", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 根据后台获取后的数据，重新更新页面
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void updateUi() throws Exception {

		// Replies are allowed only when allow_reply is 1. Otherwise the keyboard layout stays
		// hidden from initKeyboard.
		if (sendinfo.getAllow_reply() != null && sendinfo.getAllow_reply().intValue() == 1) {
			showKeyBoard();
		}

		// While the soft keyboard is raised (keyHight > 200) a touch on the page hides it and
		// consumes the event, so the page does not scroll. This is the same threshold onCheckKey
		// uses.
		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE
						|| event.getAction() == MotionEvent.ACTION_SCROLL) { // 隐藏软键盘
					if (kv_bar != null && kv_bar.keyHight > 200) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								kv_bar.hideAutoView();
							}
						});
						return true;
					}
				}
				return false;
			}
		});

		// One inflated row per template field, tagged with its index. The branch for the field
		// type shows only the section it needs.
		for (final TemplateBean bean : fieldLists) {
			View view = getLayoutInflater().inflate(R.layout.renxin_detial_common, null);
			view.setTag(bean.getIndex());
			template_layout.addView(view);

			final View upper_space = view.findViewById(R.id.upper_space);
			final View lower_space = view.findViewById(R.id.lower_space);

			// A flag of 1 shows a spacer. Every empty-value branch below sets both spacers back to
			// GONE, so an empty field leaves no gap.
			if (bean.getTop_spacing() == 1) {// 显示上间距的
				upper_space.setVisibility(View.VISIBLE);
			}

			if (bean.getBottom_spacing() == 1) {// 显示下间距的
				lower_space.setVisibility(View.VISIBLE);
			}

			final String type = bean.getType();
			if (type.equals("text")) {// 单行文本消息
				LinearLayout ll_single_text = (LinearLayout) view.findViewById(R.id.ll_single);
				LinearLayout ll_title = (LinearLayout) view.findViewById(R.id.ll_title);
				TextView tv_label = (TextView) view.findViewById(R.id.tv_single_label);
				TextView tv1 = (TextView) view.findViewById(R.id.tv_single1);
				TextView tv2 = (TextView) view.findViewById(R.id.tv_single2);

				// The sender header views belong to this row.
				final TextView sender_name = (TextView) view.findViewById(R.id.sender_name);
				final TextView sender_status = (TextView) view.findViewById(R.id.sender_status);
				final TextView sender_time = (TextView) view.findViewById(R.id.sender_time);

				String value;
				// The built-in subject field ("主题") takes its text from sendinfo, not from data.
				// Its row also carries the sender header, the status badge and the tag/folder
				// strip, so statusIndex and folderIndex both point at this row.
				if (bean.getName().equals("主题")) {
					if (!TextUtils.isEmpty(sendinfo.getTitle())) {
						ll_single_text.setVisibility(View.VISIBLE);
						// show_label 0 shows the value alone in tv1. Otherwise the label is shown
						// with the value in tv2.
						if (bean.getShow_label() == 0) {
							tv1.setVisibility(View.VISIBLE);

							setTextMsgLongClick(tv1, sendinfo.getTitle());
							tv1.setText(sendinfo.getTitle());
						} else {
							tv_label.setVisibility(View.VISIBLE);
							tv2.setVisibility(View.VISIBLE);

							setTextMsgLongClick(tv2, sendinfo.getTitle());
							tv2.setText(sendinfo.getTitle());
							tv_label.setText(bean.getName());
						}
					}
					statusIndex = bean.getIndex();
					// Registered so onRefreshUi can recolour the status badge after an action
					// without rebuilding rows.
					widgetMap.put("status" + statusIndex, sender_status);

					ll_title.setVisibility(View.VISIBLE);
					sender_name.setText(sendinfo.getSender_name());
					sender_time.setText(DateHelper.HumanDate(sendinfo.getSendtime(), true, false));

					// The status badge is filled only when confirm_finish is 1. Status 0 shows
					// red, 1, 2 and 3 show grey, and any other value leaves the badge text as it
					// is in the layout.
					if (sendinfo.getConfirm_finish() != null && sendinfo.getConfirm_finish().intValue() == 1) {
						int status = sendinfo.getStatus();
						if (status == 0) {
							statusType = "未完成";
							sender_status.setText(statusType);
							sender_status.setTextColor(Color.parseColor("#D32F2F"));
						} else if (status == 1) {
							statusType = "已完成";
							sender_status.setText(statusType);
							sender_status.setTextColor(Color.parseColor("#949494"));
						} else if (status == 2) {
							statusType = "已搁置";
							sender_status.setText(statusType);
							sender_status.setTextColor(Color.parseColor("#949494"));
						} else if (status == 3) {
							statusType = "已取消";
							sender_status.setText(statusType);
							sender_status.setTextColor(Color.parseColor("#949494"));
						}
					}

					folderIndex = bean.getIndex();
					// The whole row is stored because onUpdateTagOrDirUi looks up several child
					// views of the strip.
					widgetMap.put("" + folderIndex, view);

					onUpdateTagOrDirUi();

				} else {// 自定义的内容
					// onValues returns null for a missing or empty value, and the row then
					// collapses.
					value = onValues(bean.getId());
					if (value != null) {
						ll_single_text.setVisibility(View.VISIBLE);

						setTextMsgLongClick(tv1, sendinfo.getTitle());
						if (bean.getShow_label() == 0) {
							tv1.setVisibility(View.VISIBLE);

							setTextMsgLongClick(tv1, value);
							tv1.setText(value);
						} else {
							tv_label.setVisibility(View.VISIBLE);
							tv2.setVisibility(View.VISIBLE);

							setTextMsgLongClick(tv2, value);
							tv_label.setText(bean.getName());
							tv2.setText(value);
						}
					} else {
						upper_space.setVisibility(View.GONE);
						lower_space.setVisibility(View.GONE);
					}
				}
			} else if (type.equals("textarea")) {// 区域文本消息
				LinearLayout ll_area = (LinearLayout) view.findViewById(R.id.ll_area);
				TextView tv_area = (TextView) view.findViewById(R.id.tv_area);

				String value;
				// The built-in content field ("内容") reads sendinfo content, and collapses when
				// that content is empty.
				if (bean.getName().equals("内容")) {
					if (!TextUtils.isEmpty(sendinfo.getContent())) {
						ll_area.setVisibility(View.VISIBLE);

						setTextMsgLongClick(tv_area, sendinfo.getContent());
						tv_area.setText(sendinfo.getContent());
					} else {
						upper_space.setVisibility(View.GONE);
						lower_space.setVisibility(View.GONE);
					}
				} else {// 自定义的区域内容
					value = onValues(bean.getId());
					if (value != null) {

						ll_area.setVisibility(View.VISIBLE);
						setTextMsgLongClick(tv_area, value);
						tv_area.setText(value);

					} else {
						upper_space.setVisibility(View.GONE);
						lower_space.setVisibility(View.GONE);
					}
				}
			} else if (type.equals("photo") || type.equals("camera")) {
				LinearLayout ll_image = (LinearLayout) view.findViewById(R.id.ll_image);
				NoScrollGridView gv_img = (NoScrollGridView) view.findViewById(R.id.gv_img);

				// All photos go into the first photo or camera field, identified by their codes. A
				// single image gets one column, and two or more get four columns.
				if (photos.size() > 0&&!isHave) {
					isHave=true;
					final List<String> images = new ArrayList<String>();

					for (Info info : photos) {
						images.add(info.getCode());
					}
					if (images.size() > 0) {
						ll_image.setVisibility(View.VISIBLE);
						if (images.size() == 1) {
							gv_img.setNumColumns(1);
						} else {
							gv_img.setNumColumns(4);
						}
						gv_img.setAdapter(new WorkcircleImageGridAdapter(images, this));
						gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// When the keyboard is up, the first tap only hides it and the
								// image pager opens on a later tap.
								if (onCheckKey()) {
									imageBrower(position, images);
								}
							}
						});
					}
				} else {
					upper_space.setVisibility(View.GONE);
					lower_space.setVisibility(View.GONE);
				}

			} else {// 区域内容以外的消息
				LinearLayout ll_widget = (LinearLayout) view.findViewById(R.id.ll_widget);
				final ImageView icon = (ImageView) view.findViewById(R.id.icon);
				TextView label = (TextView) view.findViewById(R.id.label);
				final TextView text = (TextView) view.findViewById(R.id.text);
				final ImageView iv_voice = (ImageView) view.findViewById(R.id.iv_voice);
				final TextView tv_second = (TextView) view.findViewById(R.id.tv_second);
				final ImageView arrow = (ImageView) view.findViewById(R.id.arrow);

				// show_icon 0 hides the icon. Types not listed keep the layout's default image.
				if (bean.getShow_icon() == 0) {
					icon.setVisibility(View.GONE);
				} else {
					if (type.equals("user")) {
						icon.setImageResource(R.drawable.renxin_person);
					} else if (type.equals("dep")) {
						icon.setImageResource(R.drawable.renxin_depart);
					} else if (type.equals("location")) {
						icon.setImageResource(R.drawable.renxin_location);
					} else if (type.equals("barcode")) {
						icon.setImageResource(R.drawable.renxin_scan);
					} else if (type.equals("voice")) {
						icon.setImageResource(R.drawable.renxin_voice);
					} else if (type.equals("file")) {
						icon.setImageResource(R.drawable.renxin_attach);
					}
				}
				// Single-value types show the raw value. Every type except date and time also gets
				// the message background and long-press copy.
				if (type.equals("number") || type.equals("money")
						|| type.equals("password") || type.equals("email")
						|| type.equals("mobile") || type.equals("tel")
						|| type.equals("postCode") || type.equals("idCard")
						|| type.equals("date") || type.equals("time")) {
					String value = onValues(bean.getId());
					if (value != null) {
						ll_widget.setVisibility(View.VISIBLE);
						label.setText(bean.getName());
						text.setText(value);
						if (!type.equals("date") && !type.equals("time")) {
							text.setBackgroundResource(R.drawable.list_message_bg);
							setTextMsgLongClick(text, value);
						}
					} else {
						upper_space.setVisibility(View.GONE);
						lower_space.setVisibility(View.GONE);
					}
				} else if (type.equals("user")) {
					// The recipient, cc and bcc fields ("接收人", "抄送", "密送") all split receivers by
					// receiver_type: 0 recipient, 1 cc, 2 bcc, joined by "、". Example: receivers
					// A(0), B(0), C(1) give to "A、B" and cc "C". The bcc field is reset each time
					// this runs.
					if (bean.getName().equals("接收人") || bean.getName().equals("抄送") || bean.getName().equals("密送")) {
						String to = "";
						String cc = "";
						bcc = "";
						for (ReceiverInfo info : receivers) {
							if (info.getReceiver_type() == 0) {
								if (!TextUtils.isEmpty(to)) {
									to += "、";
								}
								to += info.getReceiver_name();
							} else if (info.getReceiver_type() == 1) {
								if (!TextUtils.isEmpty(cc)) {
									cc += "、";
								}
								cc += info.getReceiver_name();
							} else if (info.getReceiver_type() == 2) {
								if (!TextUtils.isEmpty(bcc)) {
									bcc += "、";
								}
								bcc += info.getReceiver_name();
							}
						}

						// The recipient row is always shown, even when the name list is empty, and
						// its text view is registered for onRefreshUi.
						if (bean.getName().equals("接收人")) {
							ll_widget.setVisibility(View.VISIBLE);
							arrow.setVisibility(View.VISIBLE);
							label.setText(bean.getName());
							text.setText(to);

							toIndex = bean.getIndex();
							widgetMap.put("to" + toIndex, text);
						} else if (bean.getName().equals("抄送")) {
							// The cc views are registered even when hidden, so onRefreshUi can
							// reveal them after circulation adds cc receivers.
							ccIndex = bean.getIndex();
							widgetMap.put("cc_ll" + ccIndex, ll_widget);
							widgetMap.put("cc_arrow" + ccIndex, arrow);
							widgetMap.put("cc_text" + ccIndex, text);
							widgetMap.put("cc_text1" + ccIndex, label);

							if (!TextUtils.isEmpty(cc)) {
								ll_widget.setVisibility(View.VISIBLE);
								arrow.setVisibility(View.VISIBLE);
								label.setText(bean.getName());
								text.setText(cc);
							} else {
								upper_space.setVisibility(View.GONE);
								lower_space.setVisibility(View.GONE);
							}
						} else if (bean.getName().equals("密送")) {
							// The bcc names are shown only to the sender or to a user whose name
							// appears in bcc.
							if (!TextUtils.isEmpty(bcc) && isBccVisible()) {
								ll_widget.setVisibility(View.VISIBLE);
								arrow.setVisibility(View.VISIBLE);
								label.setText(bean.getName());
								text.setText(bcc);
							} else {
								upper_space.setVisibility(View.GONE);

								lower_space.setVisibility(View.GONE);
							}
						}

						// The click opens ReceiversActivity with the full receivers list and a
						// flag naming which role was tapped.
						ll_widget.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								if (onCheckKey()) {
									Intent intent = new Intent(RenXinTemplateDetailActivity.this,
											ReceiversActivity.class);
									intent.putExtra("receivers", (Serializable) receivers);
									if (bean.getName().equals("接收人")) {
										intent.putExtra("flag", TO);
									} else if (bean.getName().equals("抄送")) {
										intent.putExtra("flag", CC);
									} else if (bean.getName().equals("密送")) {
										intent.putExtra("flag", BCC);
									}
									intent.putExtra("title", title);
									intent.putExtra("msgId", msgId);
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									RenXinTemplateDetailActivity.this.startActivity(intent);
								}
							}
						});

					} else {
						// A custom user value is JSON: a list of {id, name} objects when it
						// contains both brackets, otherwise a single object. Example:
						// [{"id":"a","name":"X"},{"id":"b","name":"Y"}] gives ids "a,b" and text
						// "X、Y".
						String value = onValues(bean.getId());
						if (value != null) {

							ll_widget.setVisibility(View.VISIBLE);
							arrow.setVisibility(View.VISIBLE);
							label.setText(bean.getName());
							String userIds = "";
							String userNames = "";
							if (value.contains("[") && value.contains("]")) {
								ArrayList<HashMap<String, Object>> users = Utility.CreateGson().fromJson(value,
										new TypeToken<ArrayList<HashMap<String, Object>>>() {
										}.getType());
								for (HashMap<String, Object> dep : users) {
									if (!userIds.equals("")) {
										userIds += ",";
										userNames += "、";
									}
									userIds += dep.get("id");
									userNames += dep.get("name");
								}
							} else {
								HashMap<String, Object> map = Utility.CreateGson().fromJson(value, app.mapTypeToken);
								userIds += map.get("id");
								userNames += map.get("name");
							}
							text.setText(userNames);

							// Captured in a final local so the click listener can pass the ids to
							// the user selector.
							final String finalUserIds = userIds;
							ll_widget.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (onCheckKey()) {
										ApplicationHelper.openUserSelector(RenXinTemplateDetailActivity.this, "查看人员",
												finalUserIds, null, false, false, true, true, 10000);
									}
								}
							});
						} else {
							upper_space.setVisibility(View.GONE);
							lower_space.setVisibility(View.GONE);
						}
					}

				} else if (type.equals("dep")) {
					// Departments use the same single-or-list JSON shape as users, and the click
					// opens the department selector with those ids.
					String value = onValues(bean.getId());
					if (value != null) {

						ll_widget.setVisibility(View.VISIBLE);
						arrow.setVisibility(View.VISIBLE);
						label.setText(bean.getName());
						String depIds = "";
						String depNames = "";
						if (value.contains("[") && value.contains("]")) {
							ArrayList<HashMap<String, Object>> deps = Utility.CreateGson().fromJson(value,
									new TypeToken<ArrayList<HashMap<String, Object>>>() {
									}.getType());
							for (HashMap<String, Object> dep : deps) {
								if (!depIds.equals("")) {
									depIds += ",";
									depNames += "、";
								}
								depIds += dep.get("id");
								depNames += dep.get("name");
							}
						} else {
							HashMap<String, Object> map = Utility.CreateGson().fromJson(value, app.mapTypeToken);
							depIds += map.get("id");
							depNames += map.get("name");
						}
						text.setText(depNames);

						final String finalDepIds = depIds;
						ll_widget.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								if (onCheckKey()) {
									ApplicationHelper.openDepSelector(RenXinTemplateDetailActivity.this, "查看部门",
											finalDepIds, true, false, 10000);
								}

							}
						});
					} else {
						upper_space.setVisibility(View.GONE);
						lower_space.setVisibility(View.GONE);
					}
				} else if (type.equals("location")) {
					// The location comes from sendinfo. The click parses the stored longitude and
					// latitude strings, converts them with LocationHelper, and opens the map at
					// the converted point.
					if (!TextUtils.isEmpty(sendinfo.getLocation_address())) {
						ll_widget.setVisibility(View.VISIBLE);
						arrow.setVisibility(View.VISIBLE);
						label.setText(bean.getName());
						text.setText(sendinfo.getLocation_address());

						ll_widget.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								if (onCheckKey()) {
									double longitude = Double.parseDouble(sendinfo.getLocation_longitude());
									double latitude = Double.parseDouble(sendinfo.getLocation_latitude());
									LatLng ll = LocationHelper.convertLocation(longitude, latitude, null);
									ApplicationHelper.openMap(RenXinTemplateDetailActivity.this, ll.longitude,
											ll.latitude);
								}
							}
						});
					} else {
						upper_space.setVisibility(View.GONE);
						lower_space.setVisibility(View.GONE);
					}
				} else if (type.equals("voice")) {
					// Registered even when there is no voice code, so playAudioFile can find the
					// icon through videoIndex.
					widgetMap.put("" + bean.getIndex(), iv_voice);
					if (!TextUtils.isEmpty(sendinfo.getVoice_code())) {
						int second = sendinfo.getVoice_seconds();
						// The bubble widens with duration: dip(second × 10) − dip(5), capped at
						// dip(150). Example: 4 s gives about 35 dp, and 20 s would give 195 dp but
						// is capped at 150 dp.
						int padding = DensityHelper.dip2px(this, second * 10) - DensityHelper.dip2px(this, 5);

						if (padding > DensityHelper.dip2px(this, 150)) {
							padding = DensityHelper.dip2px(this, 150);
						}
						iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(), padding,
								iv_voice.getPaddingBottom());

						tv_second.setText(second + "″");

						ll_widget.setVisibility(View.VISIBLE);
						iv_voice.setVisibility(View.VISIBLE);
						label.setText(bean.getName());

						// Resets the icon and the playing flag when playback ends.
						voicePlayListener = new VoicePlayListener() {
							@Override
							public void onFinish(String path) {
								iv_voice.setImageResource(R.drawable.voice_play_left_3);
								playing = false;
							}
						};
						iv_voice.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// videoIndex and fileCode are set before any download, so the
								// download broadcasts can be matched to this file and played into
								// this icon.
								videoIndex = bean.getIndex();

								fileCode = sendinfo.getVoice_code();
								// Cached voice files live at cacheDir +
								// "taskmsg/voice/<code>/<code>.amr". The download-finish handler
								// rebuilds the same path.
								String audioPath = app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/"
										+ fileCode + "/" + fileCode + ".amr";
								File file = new File(audioPath);

								if (file.exists()) {
									playAudioFile(audioPath);
								} else {
									// A non-cancelable horizontal dialog is shown. Receiver moves
									// it with progress broadcasts and closes it on finish or
									// failure.
									downloadDialog = new ProgressDialog(RenXinTemplateDetailActivity.this);
									downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									downloadDialog.setTitle("正在下载语言文件");
									downloadDialog.setMessage(fileCode);
									downloadDialog.setIcon(R.drawable.icon_attach);
									downloadDialog.setIndeterminate(false);
									downloadDialog.setCancelable(false);
									downloadDialog.show();

									// The download runs asynchronously. Playback starts from the
									// attachmentDownloadFinish broadcast, not here.
									IMHelper.downloadAttach(app, 0, fileCode, file.getPath(), null, 0);

								}
							}
						});
					} else {
						upper_space.setVisibility(View.GONE);
						lower_space.setVisibility(View.GONE);
					}
				} else if (type.equals("barcode")) {

					// A second common row is inflated inside the widget to show the code with copy
					// and open actions. Open treats the text as a URI for ACTION_VIEW, and when no
					// app handles it, the text is only toasted.
					if (!TextUtils.isEmpty(sendinfo.getBarcode())) {
						ll_widget.setVisibility(View.VISIBLE);
						label.setText(bean.getName());
						View barcode_view = getLayoutInflater().inflate(R.layout.renxin_detial_common, null);
						ll_widget.setTag(sendinfo.getBarcode());
						barcode_view.setTag(bean.getIndex());
						ll_widget.addView(barcode_view);

						LinearLayout ll_barcode = (LinearLayout) barcode_view.findViewById(R.id.ll_barcode);
						TextView code_text = (TextView) barcode_view.findViewById(R.id.code_text);
						TextView copy = (TextView) barcode_view.findViewById(R.id.copy);
						TextView open = (TextView) barcode_view.findViewById(R.id.open);

						ll_barcode.setVisibility(View.VISIBLE);
						code_text.setText(sendinfo.getBarcode());
						ll_barcode.setOnClickListener(null);
						copy.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Utility.CopyText(sendinfo.getBarcode(), RenXinTemplateDetailActivity.this);
							}
						});
						open.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(sendinfo.getBarcode());
								intent.setData(content_url);
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(RenXinTemplateDetailActivity.this, sendinfo.getBarcode(),
											Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else {
						upper_space.setVisibility(View.GONE);
						lower_space.setVisibility(View.GONE);
					}
				} else if (type.equals("list") || type.equals("switch")) {
					String value = onValues(bean.getId());
					if (value != null) {

						ll_widget.setVisibility(View.VISIBLE);
						label.setText(bean.getName());
						// Selected values map to display texts by position. Example: values
						// "1,2,3", texts "Red,Green,Blue" and value "3,1" give "Blue、Red", in the
						// order of the selection.
						String[] texts = bean.getTexts().split(",");
						String[] values = bean.getValues().split(",");
						String[] selects = value.split(",");

						String content = "";
						for (String select : selects) {
							for (int i = 0; i < values.length; i++) {
								if (values[i].equals(select)) {
									if (!content.equals("")) {
										content += "、";
									}
									content += texts[i];
								}
							}
						}
						text.setText(content);
						// Only "list" fields open RenXinDataListActivity in view mode with the
						// current selection, and "switch" fields are not clickable.
						if (type.equals("list")) {
							arrow.setVisibility(View.VISIBLE);
							ll_widget.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (onCheckKey()) {
										Intent intent = new Intent(RenXinTemplateDetailActivity.this,
												RenXinDataListActivity.class);
										intent.putExtra("data_list", bean);
										intent.putExtra("check_values", value);
										intent.putExtra("isScan", true);
										RenXinTemplateDetailActivity.this.startActivity(intent);
									}
								}
							});
						}
					} else {
						upper_space.setVisibility(View.GONE);
						lower_space.setVisibility(View.GONE);
					}
				} else if (type.equals("datetime")) {
					// The built-in required completion time comes from sendinfo. Its widget is
					// registered under the bare index so onRefreshUi can add the actual completion
					// time later. The nested row is added now if the message was already
					// completed.
					if (bean.getName().equals("要求完成时间")) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						if (sendinfo.getRequire_finish_time() != null) {
							timeIndex = bean.getIndex();
							widgetMap.put("" + timeIndex, ll_widget);

							ll_widget.setVisibility(View.VISIBLE);
							label.setText(bean.getName());
							text.setText(sdf.format(sendinfo.getRequire_finish_time()));

							if (sendinfo.getActual_finish_time() != null) {
								View time_view = getLayoutInflater().inflate(R.layout.renxin_detial_common, null);
								ll_widget.addView(time_view);

								LinearLayout ll_widget1 = (LinearLayout) time_view.findViewById(R.id.ll_widget1);
								TextView tv_label = (TextView) time_view.findViewById(R.id.tv_label);
								TextView tv_content = (TextView) time_view.findViewById(R.id.tv_content);

								ll_widget1.setVisibility(View.VISIBLE);
								tv_label.setText("实际完成时间");
								tv_content.setText(sdf.format(sendinfo.getActual_finish_time()));
							}
						} else {
							upper_space.setVisibility(View.GONE);
							lower_space.setVisibility(View.GONE);
						}
					} else {
						// Other datetime fields show the stored string as it is.
						String value = onValues(bean.getId());
						if (value != null) {
							ll_widget.setVisibility(View.VISIBLE);
							label.setText(bean.getName());
							text.setText(value);
						} else {
							upper_space.setVisibility(View.GONE);
							lower_space.setVisibility(View.GONE);
						}
					}
				} else if (type.equals("file")) {
					// Shows the attachment count, and the click opens RenxinAttchActivity with the
					// attachment list and sender details.
					if (attachs.size() > 0) {
						ll_widget.setVisibility(View.VISIBLE);
						arrow.setVisibility(View.VISIBLE);
						label.setText(bean.getName());
						text.setText((attachs.size() + "个"));

						ll_widget.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (onCheckKey()) {
									Intent intent = new Intent(RenXinTemplateDetailActivity.this,
											RenxinAttchActivity.class);
									intent.putExtra("msgId", msgId);
									intent.putExtra("msgName", title);
									intent.putExtra("templateId", 1);
									intent.putExtra("attach", (Serializable) attachs);
									intent.putExtra("sender_id", sendinfo.getSender_id());
									intent.putExtra("sender_name", sendinfo.getSender_name());
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									RenXinTemplateDetailActivity.this.startActivity(intent);
								}
							}
						});
					} else {
						upper_space.setVisibility(View.GONE);
						lower_space.setVisibility(View.GONE);
					}

				}

			}
		}

		// Built last, so the permission checks see the loaded sendinfo and curReceiveInfo.
		onMenuTitle();
	}

	/**
	 * 总结模板自定义布局的值
	 * 
	 * @param id
	 * @throws Exception
	 */
	private String onValues(int id) throws Exception {

		// Scans keys containing "field_", strips that text and parses the rest, so "field_12"
		// matches id 12. A matching key with an empty value ends the scan and returns null. A
		// non-numeric remainder throws, which stops updateUi for the remaining rows.
		if (data != null) {
			for (String key : data.keySet()) {
				if (key.contains("field_") && data.get(key) != null) {
					String s = data.get(key).toString();
					int field_id = Integer.parseInt(key.replace("field_", ""));
					if (id == field_id) {

						if (!TextUtils.isEmpty(s)) {
							return s;
						}
						break;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 更新标签和文件夹的UI
	 * 
	 * @throws Exception
	 */
	private void onUpdateTagOrDirUi() throws Exception {

		// Needs the subject row registered by updateUi. It is also called after tag or folder
		// changes to redraw the strip in place.
		View view = (View) widgetMap.get("" + folderIndex);

		LinearLayout ll_folder = (LinearLayout) view.findViewById(R.id.ll_folder);
		// With no tag and no folders the strip is hidden and both id strings are cleared, so
		// RenXinMoveActivity opens with nothing preselected.
		if (tagInfo == null && dirInfoList.size() <= 0) {
			ll_folder.setVisibility(View.GONE);
			currentDirsIds = "";
			currentTagId = "";
		} else {
			ll_folder.setVisibility(View.VISIBLE);

			RelativeLayout rl_tag = (RelativeLayout) view.findViewById(R.id.rl_tag);
			// tagName and dirName are looked up on the subject row, as the strip's other views.
			TextView tagName = (TextView) view.findViewById(R.id.tagName);
			View tag_color = view.findViewById(R.id.tag_color);

			LinearLayout ll_dir = (LinearLayout) view.findViewById(R.id.ll_dir);
			TextView dirName = (TextView) view.findViewById(R.id.dirName);

			if (tagInfo != null) {
				rl_tag.setVisibility(View.VISIBLE);

				currentTagId = tagInfo.getId() + "";
				tagName.setText(tagInfo.getName());

				// The colour dot's background is recoloured in place.
				GradientDrawable myGrad = (GradientDrawable) tag_color.getBackground();
				String color = tagInfo.getColor();
				// Three colour forms are handled. "rgb(r,g,b)" is parsed, and falls back to red
				// when it has fewer than three parts. A 7-character "#rrggbb" is parsed directly.
				// Any other form has a '0' appended after each character past the first, so "#abc"
				// becomes "#a0b0c0".
				if (color.toLowerCase().startsWith("rgb(")) {
					String rgbString = color.toLowerCase().replace("rgb(", "").replace(")", "");
					String[] rgbs = rgbString.split(",");
					int red, green, blue;
					if (rgbs.length < 3) {
						myGrad.setColor(Color.RED);
					} else {
						red = Integer.parseInt(rgbs[0].trim());
						green = Integer.parseInt(rgbs[1].trim());
						blue = Integer.parseInt(rgbs[2].trim());
						myGrad.setColor(Color.rgb(red, green, blue));
					}
				} else if (color.length() == 7) {
					myGrad.setColor(Color.parseColor(color));
				} else {
					StringBuffer colorBuffer = new StringBuffer();
					colorBuffer.append("#");
					for (int i = 1; i < tagInfo.getColor().length(); i++) {
						colorBuffer.append(String.valueOf(color.charAt(i)));
						colorBuffer.append("0");
					}
					myGrad.setColor(Color.parseColor(colorBuffer.toString()));
				}

				rl_tag.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (onCheckKey()) {
							// Change reopens the move screen with code 1004. Cancel removes the
							// tag on the server.
							String[] items = new String[] { "更换标签", "取消标签" };
							DialogHelper dialog = new DialogHelper(RenXinTemplateDetailActivity.this);
							dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
								@Override
								public void onClick(int i) {
									switch (i) {
									case 0:
										onTagOrDir("标签", 1004);
										break;
									case 1:
										delete("标签", null);
										break;
									}
								}
							});
						}
					}
				});
			} else {
				rl_tag.setVisibility(View.GONE);
				currentTagId = "";
			}

			if (dirInfoList.size() > 0) {
				ll_dir.setVisibility(View.VISIBLE);

				// Names are joined with "、" and ids with ",". Example: folders 4 "A" and 9 "B"
				// give "A、B" and "4,9".
				String name = "";
				currentDirsIds = "";
				for (RenXinFolderElement element : dirInfoList) {
					if (!name.equals("")) {
						name += "、";
						currentDirsIds += ",";
					}
					name += element.getName();
					currentDirsIds += element.getId();
				}
				dirName.setText(name);

				ll_dir.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (onCheckKey()) {
							String[] items = new String[] { "添加文件夹", "移除文件夹" };
							DialogHelper dialog = new DialogHelper(RenXinTemplateDetailActivity.this);
							dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
								@Override
								public void onClick(int i) {

									switch (i) {
									case 0:
										onTagOrDir("文件夹", 1004);
										break;
									case 1:
										onDirDeleteClick();
										break;
									}
								}
							});
						}
					}
				});
			} else {
				ll_dir.setVisibility(View.GONE);
				currentDirsIds = "";
			}
		}
	}

	private void onTagOrDir(String type, int requestCode) {
		Intent intent = new Intent(this, RenXinMoveActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("msgIds", msgId + "");
		// The current selection goes out as "value" only when there is one. Code 1004 comes from
		// the strip and 1003 from the more menu.
		if (type.equals("标签") && !TextUtils.isEmpty(currentTagId)) {
			intent.putExtra("value", currentTagId);
		}

		if (type.equals("文件夹") && !TextUtils.isEmpty(currentDirsIds)) {
			intent.putExtra("value", currentDirsIds);
		}

		this.startActivityForResult(intent, requestCode);
	}

	private void onDirDeleteClick() {
		// Every folder starts checked. Checked folders are removed and unchecked ones are kept in
		// currentDirs. Example: with three folders and the second unchecked, the request sends the
		// first and third ids, and only the second remains after success.
		int i = 0;
		final String[] items = new String[dirInfoList.size()];
		final boolean[] itemChecks = new boolean[dirInfoList.size()];
		for (RenXinFolderElement e : dirInfoList) {
			items[i] = e.getName();
			itemChecks[i] = true;
			i++;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(RenXinTemplateDetailActivity.this);
		dialog.setTitle("移除文件夹").setMultiChoiceItems(items, itemChecks, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				itemChecks[which] = isChecked;
			}
		});

		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String ids = "";
				currentDirs.clear();
				try {
					for (int i = 0; i < itemChecks.length; i++) {
						if (itemChecks[i]) {
							if (!ids.equals("")) {
								ids += ",";
							}
							ids += dirInfoList.get(i).getId();
						} else {
							currentDirs.add(dirInfoList.get(i));
						}
					}

					// If everything was unchecked, no request is sent and a toast is shown.
					if (!TextUtils.isEmpty(ids)) {
						delete("文件夹", ids);
					} else {
						Toast.makeText(RenXinTemplateDetailActivity.this, "还没有选择要取消的文件夹", Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();

		// appMsg carries server-side changes to messages. The four download actions drive the
		// voice download dialog.
		filter.addAction("com.dorderio.parent.appMsg");
		filter.addAction("com.dorderio.parent.attachmentDownloadStart");
		filter.addAction("com.dorderio.parent.attachmentDownloadProgress");
		filter.addAction("com.dorderio.parent.attachmentDownloadFinish");
		filter.addAction("com.dorderio.parent.attachmentDownloadFail");

		BroadcastHelper.registerAppReceiver(this, receiver, filter);
	}

	public void initKeyboard() {
		kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
		kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// An extra fixed button on the keyboard bar, whose click calls del() on the input.
		View toolBtnView = inflater.inflate(R.layout.view_toolbtn_right_simple, null);
		toolBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				kv_bar.del();
			}
		});
		kv_bar.getKeyboardLayout().setBackgroundColor(Color.parseColor("#f1f1f1"));
		kv_bar.setVideoVisibility(true);
		kv_bar.setMultimediaVisibility(true);
		kv_bar.addFixedView(toolBtnView, true);
		kv_bar.setFaceVisibility(true);

		// The hide is posted, so it runs after onCreate returns. showMultimedia and
		// showAudioRecorder add the attachment grid and the recorder.
		hideKeyBoard();
		showMultimedia(inflater);
		showAudioRecorder();

		kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(
				new EmoticonsToolBarView.OnToolBarItemClickListener() {
					@Override
					public void onToolBarItemClick(int position) {
						// Only toolbar positions 3 to 5 switch panels. Other positions are ignored
						// here.
						if (position == 3) {
							kv_bar.show(3);
						} else if (position == 4) {
							kv_bar.show(4);
						} else if (position == 5) {
							kv_bar.show(5);
						}
					}
				});
		kv_bar.getEmoticonsPageView().addIViewListener(new IView() {
			@Override
			public void onItemClick(EmoticonBean bean) {
				if (bean.getEventType() == 2) {
				}
			}

			@Override
			public void onItemDisplay(EmoticonBean bean) {
			}

			@Override
			public void onPageChangeTo(int position) {
			}
		});
		kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
			@Override
			public void OnKeyBoardStateChange(int state, int height) {
			}

			@Override
			public void OnSendBtnClick(String msg) {
				// The text is read straight from the edit box. Empty text sends nothing. Otherwise
				// the text is posted as a discussion and the box is cleared.
				String content = kv_bar.getEt_chat().getText().toString();
				if (!TextUtils.isEmpty(content)) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("type", "text");
					map.put("content", content);
					sendDiscuss(map);
					kv_bar.clearEditText();
				}
			}

			@Override
			public void OnVideoBtnClick() {
			}

			@Override
			public void OnMultimediaBtnClick() {
			}
		});
	}

	/**
	 * 根据当前用户的权限生成更多菜单
	 */
	public void onMenuTitle() {
		// Each entry is a map with "img", "text" and "onClick" read by createMoreMenu. Mark and
		// archive appear whenever sendinfo is loaded, and the rest are permission-gated. Forward
		// and conclude have no "img", which matters when the menu has a single item.
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		if (sendinfo != null) {
			Map<String, Object> tagMap = new HashMap<String, Object>();
			tagMap.put("img", R.drawable.icon_add);
			tagMap.put("text", "标        记");
			tagMap.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					currentMenu = "标签";
					// Code 1003 makes onActivityResult show a success toast before redrawing the
					// strip.
					onTagOrDir(currentMenu, 1003);
				}
			});
			moreMenuList.add(tagMap);

			Map<String, Object> moveMap = new HashMap<String, Object>();
			moveMap.put("img", R.drawable.icon_add);
			moveMap.put("text", "归        档");
			moveMap.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					currentMenu = "文件夹";
					onTagOrDir(currentMenu, 1003);
				}
			});
			moreMenuList.add(moveMap);

			if (isCirculate()) {
				Map<String, Object> circulateMap = new HashMap<String, Object>();
				circulateMap.put("img", R.drawable.icon_add);
				circulateMap.put("text", "传        阅");
				circulateMap.put("onClick", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Circulate and assign share request code 1001. currentMenu tells
						// onMoreItemService which one it is.
						currentMenu = "传阅";
						ApplicationHelper.openUserSelector(RenXinTemplateDetailActivity.this, "选择传阅人", null, null,
								false, false, true, true, 1001);
					}
				});
				moreMenuList.add(circulateMap);
			}

			if (isAssign()) {
				Map<String, Object> circulateMap = new HashMap<String, Object>();
				circulateMap.put("img", R.drawable.icon_add);
				circulateMap.put("text", "交        办");
				circulateMap.put("onClick", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						currentMenu = "交办";
						ApplicationHelper.openUserSelector(RenXinTemplateDetailActivity.this, "选择交办人", null, null,
								false, false, true, true, 1001);
					}
				});
				moreMenuList.add(circulateMap);
			}

			if (isForward()) {
				Map<String, Object> forwardMap = new HashMap<String, Object>();
				forwardMap.put("text", "转        发");
				forwardMap.put("onClick", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Forwarding hands all loaded template data to the send screen. A
						// successful return (1002) only marks isRefresh.
						Intent intent = new Intent(RenXinTemplateDetailActivity.this, RenXinTemplateSendActivity.class);
						intent.putExtra("id", templateInfo.getId());
						intent.putExtra("name", templateInfo.getName());
						intent.putExtra("template", templateInfo);
						if (data != null) {
							intent.putExtra("data_list", data);
						}
						intent.putExtra("fields", (Serializable) fieldLists);
						intent.putExtra("sendinfo", sendinfo);
						intent.putExtra("attach", (Serializable) attachs);
						intent.putExtra("photo", (Serializable) photos);
						startActivityForResult(intent, 1002);
					}
				});
				moreMenuList.add(forwardMap);
			}

			if (isConfirm()) {
				Map<String, Object> handMap = new HashMap<String, Object>();
				handMap.put("text", "办        结");
				handMap.put("onClick", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The confirm dialog defaults to the current time in "yyyy-MM-dd HH:mm"
						// and is tappable to pick another. The chosen text is sent as finish_time.
						View dialogView = LayoutInflater.from(RenXinTemplateDetailActivity.this).inflate(
								R.layout.confirm_dialog, null);
						final TextView tv = (TextView) dialogView.findViewById(R.id.text_time);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String time = sdf.format(new Date());
						tv.setText(time);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
										RenXinTemplateDetailActivity.this, tv.getText().toString());
								dateTimePicKDialog.dateTimePicKDialog(tv);
							}
						});

						new AlertDialog.Builder(RenXinTemplateDetailActivity.this).setTitle("办结确认")
								.setIcon(android.R.drawable.ic_dialog_info).setView(dialogView)
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										kv_bar.hideAutoView();
										if (!TextUtils.isEmpty(tv.getText().toString())) {
											onMoreItemService("办结", tv.getText().toString());
										} else {
											Toast.makeText(RenXinTemplateDetailActivity.this, "办结失败,还没有设置完成时间!",
													Toast.LENGTH_SHORT).show();
										}
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										kv_bar.hideAutoView();
									}
								}).show();
					}
				});
				moreMenuList.add(handMap);
			}

			if (isFinished()) {
				Map<String, Object> finishMap = new HashMap<String, Object>();
				finishMap.put("img", R.drawable.icon_add);
				finishMap.put("text", "已        办");
				finishMap.put("onClick", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// "已办" posts to the same confirm service as conclude, but without a finish
						// time.
						onMoreItemService("已办", null);
					}
				});
				moreMenuList.add(finishMap);
			}

			if (isPause()) {
				Map<String, Object> pauseMap = new HashMap<String, Object>();
				pauseMap.put("img", R.drawable.icon_add);
				pauseMap.put("text", "搁        置");
				pauseMap.put("onClick", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onMoreItemService("搁置", null);
					}
				});
				moreMenuList.add(pauseMap);
			}

			if (isRestore()) {
				Map<String, Object> restoreMap = new HashMap<String, Object>();
				restoreMap.put("img", R.drawable.icon_add);
				restoreMap.put("text", "启        用");
				restoreMap.put("onClick", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onMoreItemService("启用", null);
					}
				});
				moreMenuList.add(restoreMap);
			}

			if (isCancel()) {
				Map<String, Object> cancelMap = new HashMap<String, Object>();
				cancelMap.put("img", R.drawable.icon_add);
				cancelMap.put("text", "取        消");
				cancelMap.put("onClick", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onMoreItemService("取消", null);
					}
				});
				moreMenuList.add(cancelMap);
			}
		}
		createMoreMenu(moreMenuList);
	}

	/**
	 * 界面监听改变广播接收器
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Download start needs no handling.
			if (action.equals("com.dorderio.parent.attachmentDownloadStart")) {
			} else if (action.equals("com.dorderio.parent.appMsg")) {
				String args = intent.getStringExtra("args");
				Msg msg = Utility.CreateGson().fromJson(args, Msg.class);

				// Only updates for this message are handled: app code "taskmsg" with the same
				// record id.
				if (msg.getApp_code().equals("taskmsg") && msg.getRecord_id() == msgId) {

					// On server-side deletion the notification is cancelled and the screen closes
					// through goBack.
					if (msg.getApp_data_type().equals("delete")) {
						App theApp = app.appMap.get(msg.getApp_code());
						MessageHelper.cancelNotification(RenXinTemplateDetailActivity.this,
								MessageHelper.NotificationTag_APPBASE + theApp.getApp_code(), theApp.getId());
						Toast.makeText(RenXinTemplateDetailActivity.this, "此模板信息已被删除!", Toast.LENGTH_LONG).show();
						goBack();
					} else {
						// Any other update reloads the message state and the first comment page,
						// marks isRefresh, and clears unread. The "confirm" data type maps to
						// "办结", so onRefreshUi also adds the actual completion time row.
						toPage = 0;
						String type = "";
						if (msg.getApp_data_type() != null) {
							if (msg.getApp_data_type().equals("confirm")) {
								type = "办结";
							}
						}

						onRefreshUi(type);
						getDiscussList(false, true);
						isRefresh = true;

						noticeIntoClear();
					}

				}
			} else if (action.equals("com.dorderio.parent.attachmentDownloadProgress")) {
				if (downloadDialog != null && downloadDialog.isShowing()) {
					// Progress args are "code,percent". Example: "x,42.5" sets 42. They are
					// ignored unless the dialog is showing and the code matches the file being
					// fetched.
					final String[] args = intent.getStringExtra("args").split(",");
					String fc = args[0];
					if (fileCode != null && fc.equals(fileCode)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								downloadDialog.setProgress((int) Double.valueOf(args[1]).intValue());
							}
						});
					}
				}
			} else if (action.equals("com.dorderio.parent.attachmentDownloadFinish")) {
				if (downloadDialog != null && downloadDialog.isShowing()) {
					String fc = intent.getStringExtra("args");
					if (fileCode != null && fc.equals(fileCode)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								downloadDialog.dismiss();
								String audioPath = app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/"
										+ fileCode + "/" + fileCode + ".amr";

								playAudioFile(audioPath);
								// Clearing fileCode makes later broadcasts for the same code
								// no-ops. The downloaded file is then logged as a "voice" file
								// record.
								fileCode = null;// 释放点击缓存
								// 保存文件记录
								setFileRecord("voice", audioPath);

							}
						});

					}
				}
			} else if (action.equals("com.dorderio.parent.attachmentDownloadFail")) {
				if (downloadDialog != null && downloadDialog.isShowing()) {
					String fc = intent.getStringExtra("args");
					if (fileCode != null && fc.equals(fileCode)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								downloadDialog.dismiss();
								Toast.makeText(RenXinTemplateDetailActivity.this, "语音文件下载失败", Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// receiver is still null when onCreate took the deleted-message path.
		if (receiver != null)
			unregisterReceiver(receiver);

		// 关闭窗口的时候停止播放
		if (adapter != null) {
			// adapter is non-null only after normal setup, and only then is playback stopped.
			stopAudio();
		}
	}

	@Override
	public void changeAudioModel(String type, boolean isConnected) {
		if (adapter != null) {
			if (type.equals("InsertEar")) {
				isInsertEar = isConnected;
				adapter.setInsertEar(isConnected);
			} else if (type.equals("BloothEar")) {
				isBloothEar = isConnected;
				adapter.setBloothEar(isConnected);
			} else if (type.equals("Screen")) {
				adapter.stopAudio();
			} else if (type.equals("Background")) {
				adapter.stopAudio();
			}
			// 每次改变模式之后，都需要关闭播放器的播放
			stopAudio();
		}
	}

	private void stopAudio() {
		MediaHelper.StopVoicePlay(this);
		playing = false;
	}

	@Override
	public void createMoreMenu(List<Map<String, Object>> dataList) {
		// The button starts invisible, so an empty menu leaves it hidden. One item runs directly
		// from the button. Two or more open a popup through onToolButtonClick. Each call rebuilds
		// the popup and replaces popMoreMenu.
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);

		if (dataList.size() != 0) {
			if (dataList.size() == 1) {
				HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
				Integer iconId = (Integer) menu.get("img");
				if (iconId == null) {
					// A single item with no icon shows its text with the padding spaces removed,
					// so "转        发" becomes "转发".
					String name = menu.get("text").toString().replaceAll(" ", "");
					btnMore.setText(name);
					btnMore.setCompoundDrawables(null, null, null, null);
				} else {
					btnMore.setText("");
					Drawable icon = getResources().getDrawable(iconId);
					icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
					btnMore.setCompoundDrawables(null, null, icon, null);
				}

				View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
				btnMore.setOnClickListener(onClickListener);

				btnMore.setVisibility(View.VISIBLE);
			} else {
				View contentView = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.popupwindow_moremenu, null);
				ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
				SimpleAdapter adp = new SimpleAdapter(this, dataList, R.layout.listview_moremenu, new String[] { "img",
						"text" }, new int[] { R.id.img_mormenu, R.id.txt_mormenu });
				listView.setAdapter(adp);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Runs the chosen item's own listener, then closes the popup.
						View.OnClickListener onClickListener = (View.OnClickListener) ((Map<String, Object>) dataList
								.get(position)).get("onClick");
						onClickListener.onClick(view);
						if (RenXinTemplateDetailActivity.this != null && !RenXinTemplateDetailActivity.this.isFinishing()) {
							popMoreMenu.dismiss();
						}

					}
				});
				popMoreMenu = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				popMoreMenu.setFocusable(true);
				popMoreMenu.setOutsideTouchable(true);
				// A background drawable is set so that touches outside the popup dismiss it.
				popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
				btnMore.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	private void goBack() {
		// The adapter's own receiver is released before finishing (there is none when the message
		// was deleted). The result extra tells the caller whether the list needs reloading.
		if (adapter != null) adapter.unregisterReceiver();

		Intent intent = new Intent();
		intent.putExtra("refresh", isRefresh);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	public void onToolButtonClick(View v) {
		// Back always leaves. More opens the popup only when no keyboard is raised.
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			if (onCheckKey()) {
				popMoreMenu.showAsDropDown(v, 0, 0);
			}
		}
	}

	private void setTextMsgLongClick(final TextView tv, final String content) {
		// Long-press offers to copy content. A short tap only dismisses a raised keyboard. A later
		// call on the same view replaces both listeners, so the last content passed is the one
		// copied.
		tv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				DialogHelper dialog = new DialogHelper(tv.getContext(), "复制");
				dialog.showDialog(new DialogHelper.OnDialogListener() {
					@Override
					public void onClick() {
						Utility.CopyText(content, tv.getContext());
					}
				});
				return true;
			}
		});
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCheckKey();
			}
		});
	}

	protected void imageBrower(int position, List<String> urls) {
		// Images are passed as codes with the "web" flag, and the pager opens at the tapped
		// position.
		Intent intent = new Intent(this, WorkcircleImagePagerActivity.class);
		intent.putExtra("image_urls", (Serializable) urls);
		intent.putExtra("image_index", position);
		intent.putExtra("image_flag", "web");
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * 语音播放文件
	 * 
	 * @param audioPath
	 */
	private void playAudioFile(String audioPath) {

		// The icon is the one registered under videoIndex, which the voice click set.
		final ImageView iv_voice = (ImageView) widgetMap.get("" + videoIndex);
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// A tap while playing stops playback. Otherwise the route is chosen: 2 for a
					// Bluetooth headset, else 1 for a wired headset or when the user's
					// "chatVoiceCall" setting is true, else 0.
					if (playing) {
						MediaHelper.StopVoicePlay(RenXinTemplateDetailActivity.this);
						iv_voice.setImageResource(R.drawable.voice_play_left_3);
						playing = false;
					} else {
						int mode = 0;
						if (isBloothEar) {
							mode = 2;
						} else if (isInsertEar
								|| Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall")
										.getValue())) {
							mode = 1;
						}

						iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
						final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
						// The animation start is posted to the view's queue, so it runs after the
						// new drawable is set.
						iv_voice.post(new Runnable() {
							@Override
							public void run() {
								anim.start();
							}
						});

						MediaHelper.PlayVoiceFile(audioPath, mode, RenXinTemplateDetailActivity.this,
								voicePlayListener);
						playing = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	public void showMultimedia(LayoutInflater inflater) {

		View view = inflater.inflate(R.layout.view_apps, null);
		kv_bar.add(view);
		GridView gv_apps = (GridView) view.findViewById(R.id.gv_apps);
		ArrayList<AppBean> mAppBeanList = new ArrayList<AppBean>();
		String[] funcArray = getResources().getStringArray(R.array.apps_func);
		String[] funcIconArray = getResources().getStringArray(R.array.apps_func_icon);
		// The last four entries of the function arrays are left out. Example: eight entries show
		// the first four.
		for (int i = 0; i < funcArray.length - 4; i++) {
			AppBean bean = new AppBean();
			bean.setId(i);
			bean.setIcon(funcIconArray[i]);
			bean.setFuncName(funcArray[i]);
			mAppBeanList.add(bean);
		}
		gv_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Grid positions: 0 picks one photo, 1 takes a picture, 2 picks up to 9 files, 3
				// requests a one-off location that ChatLocationListener sends as a comment.
				switch (i) {
				case 0:
					MediaHelper.SelectorPhoto(RenXinTemplateDetailActivity.this, 1, true);
					break;
				case 1:
					MediaHelper.CatchPicture(RenXinTemplateDetailActivity.this, true);
					break;
				case 2:
					MediaHelper.SelectorFiles(RenXinTemplateDetailActivity.this, 9, false, false);
					break;
				case 3:
					LocationClient locationClient = LocationHelper.GetLocationClient(RenXinTemplateDetailActivity.this,
							0, true);
					ChatLocationListener cll = new ChatLocationListener(locationClient, UIHelper.showLoadingDialog(
							RenXinTemplateDetailActivity.this, "正在获取位置，请稍候...."));
					locationClient.registerLocationListener(cll);
					locationClient.start();
					break;
				}
			}
		});
		AppsAdapter adapter = new AppsAdapter(this, mAppBeanList);
		gv_apps.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK is ignored.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1001) {
				String userIds = "", userNames = "";
				// The user selector returns a JSON array of {id, name}. Ids are joined with ","
				// and names with "、". An empty selection sends nothing.
				String userData = data.getStringExtra("args");

				ArrayList<HashMap<String, Object>> users = Utility.CreateGson().fromJson(userData,
						new TypeToken<ArrayList<HashMap<String, Object>>>() {
						}.getType());

				for (HashMap<String, Object> user : users) {
					if (!userIds.equals("")) {
						userIds += ",";
						userNames += "、";
					}
					userIds += user.get("id");
					userNames += user.get("name");
				}

				if (!TextUtils.isEmpty(userIds)) {
					onMoreItemService(currentMenu, userIds, userNames);
				}

			} else if (requestCode == 1002) {
				isRefresh = true;
			} else if (requestCode == 1004// 移动文件夹或者标签按钮
					|| requestCode == 1003) {

				if (requestCode == 1003) {
					if (currentMenu.equals("文件夹")) {
						Toast.makeText(RenXinTemplateDetailActivity.this, "消息归档成功", Toast.LENGTH_SHORT).show();
					} else if (currentMenu.equals("标签")) {
						Toast.makeText(RenXinTemplateDetailActivity.this, "消息标记成功", Toast.LENGTH_SHORT).show();
					}
				}

				// Tag results carry name, id and colour, which become a new tagInfo. Folder
				// results carry the full list with check flags, and only the checked folders are
				// kept. Both cases then redraw the strip.
				String type = data.getStringExtra("type");
				String name = data.getStringExtra("name");

				isRefresh = true;
				if (type.equals("标签")) {
					String color = data.getStringExtra("color");
					String id = data.getStringExtra("id");

					tagInfo = new RenXinFolderElement(name, Integer.parseInt(id), color);
				} else if (type.equals("文件夹")) {
					dirInfoList.clear();
					List<RenXinFolderElement> lists = (List<RenXinFolderElement>) data
							.getSerializableExtra("info");
					for (RenXinFolderElement e : lists) {
						if (e.isChecked()) {
							dirInfoList.add(e);
						}
					}
				}
				try {
					onUpdateTagOrDirUi();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {// 从相册进行选择的图片
				if (data != null && data.getExtras() != null) {
					data.getExtras().getString("type");

					@SuppressWarnings("unchecked")
					List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
					// Each photo is uploaded under a new GUID and posted as a photo comment with
					// the same code, so the comment refers to the upload.
					if (photos != null && !photos.isEmpty()) {
						for (PhotoModel photo : photos) {
							String imgCode = Utility.GetGUID();
							IMHelper.uploadAttach(app, "taskmsg.photo", photo.getOriginalPath(), imgCode, 0, true);
							File file = new File(photo.getOriginalPath());

							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("type", "photo");
							map.put("code", imgCode);
							map.put("name", file.getName());
							map.put("size", file.length());
							map.put("path", photo.getOriginalPath());

							sendDiscuss(map);

						}
					}
				}
			} else if (requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress.value()) {
				// The captured picture is compressed to jpg within 1024×1024 under the user's id.
				// An empty path means nothing is sent.
				String path = BitmapHelper.compressBitmap(RenXinTemplateDetailActivity.this, app
						.getCurrentUser(false).getUser_id().toString(), CommonUtils.query(app.getApplicationContext(),
						MediaHelper.PicturePath), "jpg", 1024, 1024, false);

				if (!TextUtils.isEmpty(path)) {// 拍照的图片
					String imgCode = Utility.GetGUID();
					IMHelper.uploadAttach(app, "taskmsg.photo", path, imgCode, 0, true);
					File file = new File(path);

					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("type", "photo");
					map.put("code", imgCode);
					map.put("name", file.getName());
					map.put("size", file.length());
					map.put("path", path);

					sendDiscuss(map);

				}
			} else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {// 选择本地文件
				if (data != null) {

					@SuppressWarnings("unchecked")
					List<String> filepaths = (List<String>) data.getSerializableExtra("data");
					// Each selected file is uploaded and posted as a file comment under its own
					// new GUID.
					for (String path : filepaths) {
						File file = new File(path);
						String fileCode = Utility.GetGUID();
						IMHelper.uploadAttach(app, "taskmsg.file", path, fileCode, 0, true);

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("type", "file");
						map.put("code", fileCode);
						map.put("name", file.getName());
						map.put("size", file.length());
						map.put("path", path);

						sendDiscuss(map);
					}
				}
			}
		}
	}

	public void showAudioRecorder() {
		Local_user currentUser = app.getCurrentUser(false);
		// Recordings are written under the same "taskmsg/voice" cache root that voice downloads
		// use.
		kv_bar.setAudioRecorder(new AudioRecorder(currentUser.getCacheDir() + "taskmsg/voice", this));
		kv_bar.setRecordListener(new RecordButton.RecordListener() {
			@Override
			public void recordStart() {
			}

			@Override
			public void recordEnd(final String filePath, final int second) {
				handler.post(new Runnable() {// 线程更新
					@Override
					public void run() {
						// A recording with an empty path or zero seconds is ignored.
						if (!TextUtils.isEmpty(filePath) && second > 0) {

							String filecode = Utility.GetGUID();
							IMHelper.uploadAttach(app, "taskmsg.voice", filePath, filecode, 0, true);
							File file = new File(filePath);

							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("type", "voice");
							map.put("code", filecode);
							map.put("name", file.getName());
							map.put("size", file.length());
							map.put("second", second);
							map.put("path", filePath);

							sendDiscuss(map);
						}
					}
				});
			}
		});
	}

	private void addDiscussOnUi(final Discuss d) {
		// The add is posted so discusses changes only on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				discusses.add(d);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void sendDiscuss(final HashMap<String, Object> messageMap) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The comment is shown right away, built from the current user and local time,
				// before the server answers. It stays shown whether or not the request succeeds.
				final Discuss discuss = new Discuss();
				discuss.setId(msgId);
				discuss.setCreatetime(new Date());
				discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
				discuss.setCreater_name(app.getCurrentUser(false).getName());

				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
				reqMap.put("id", msgId);
				final String type = messageMap.get("type").toString();
				reqMap.put("type", type);
				try {

					if (type.equals("text")) {
						reqMap.put("content", messageMap.get("content").toString());
						discuss.setContent(messageMap.get("content").toString());
						discuss.setType(type);
						// The comment is added to discusses on the main thread, where the
						// adapter reads it.
						addDiscussOnUi(discuss);
					} else if (type.equals("location")) {
						reqMap.put("location_longitude", messageMap.get("longitude").toString());
						reqMap.put("location_latitude", messageMap.get("latitude").toString());
						reqMap.put("location_address", messageMap.get("address").toString());
						discuss.setType(type);
						discuss.setLocation_address(messageMap.get("address").toString());// 详细地址
						discuss.setLocation_latitude(Double
								.parseDouble(messageMap.get("latitude").toString()));
						discuss.setLocation_longitude(Double.parseDouble(messageMap.get(
								"longitude").toString()));// 位置的经纬度

						addDiscussOnUi(discuss);
					} else if (type.equals("file") || type.equals("photo") || type.equals("voice")) {
						reqMap.put("file_code", messageMap.get("code").toString());
						reqMap.put("file_name", messageMap.get("name").toString());
						long size = Long.parseLong(messageMap.get("size").toString());
						reqMap.put("file_size", size);

						if (type.equals("voice")) {
							reqMap.put("voice_seconds", Integer.parseInt(messageMap.get("second").toString()));
						}

						discuss.setType(type);
						discuss.setFile_code(messageMap.get("code").toString());
						discuss.setFile_name(messageMap.get("name").toString());
						discuss.setFile_size(size);
						discuss.setFile_path(messageMap.get("path").toString());

						if (type.equals("voice")) {
							int second = Integer.parseInt(messageMap.get("second").toString());
							discuss.setVoice_seconds(second);
						}

						addDiscussOnUi(discuss);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Delayed 200 ms so it runs after the posted add. It then updates the count,
				// scrolls down and collapses the keyboard.
				handler.postDelayed(new Runnable() {// 更新评论出来
					@Override
					public void run() {
						if (discusses.size() > 0) {
							ll_discuss.setVisibility(View.VISIBLE);
							tv_reply_sum.setText("(" + discusses.size() + ")");
							adapter.notifyDataSetChanged();
							scrollToEnd();
							kv_bar.hideAutoView();
						}
					}
				}, 200);

				try {
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/discuss", reqMap, app);
					// On success the local conversation summary is updated from the last comment
					// in discusses, which the add posted above places at the end.
					if (resMap.get("code").toString().equals("0")) {
						isRefresh = true;
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									onMessage(discusses.get(discusses.size() - 1), type, false);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else if (resMap.containsKey("message")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(RenXinTemplateDetailActivity.this, resMap.get("message")
										.toString());
							}

						});
					}
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}
		}).start();
	}

	/**
	 * 
	 * @param type
	 *            操作类型
	 * @param value
	 *            值的id
	 */
	private void onMoreItemService(final String type, final String value) {
		// Overload for actions that have no display names.
		onMoreItemService(type, value, null);
	}

	/**
	 * 
	 * @param type
	 *            操作类型
	 * @param value
	 *            值的id
	 * @param value_names
	 *            值的names
	 */
	private void onMoreItemService(final String type, final String value, final String value_names) {
		final ProgressDialog dialog = UIHelper.showLoadingDialog(this, "数据保存中,请稍后......");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message = "", serviceName = null;
				try {
					// Each action maps to a service and a comment text. Circulate and assign both
					// use addReceiver. Conclude and done use confirm. Delete has no comment text.
					if (type.equals("传阅") || type.equals("交办")) {
						 message = "[" + currentUser.getName() + "]" +type+ "给：" + value_names;
						serviceName = "taskmsg/addReceiver";
					} else if (type.equals("办结") || type.equals("已办")) {
						message = "确认已办结";
						serviceName = "taskmsg/confirm";
					} else if (type.equals("搁置")) {
						message = "已搁置该任信";
						serviceName = "taskmsg/pause";
					} else if (type.equals("启用")) {
						message = "已重新启用该任信";
						serviceName = "taskmsg/restore";
					} else if (type.equals("取消")) {
						message = "取消该任信";
						serviceName = "taskmsg/cancel";
					} else if (type.equals("删除")) {
						serviceName = "taskmsg/delete";
					}

					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					// Delete sends the message id as "id", and every other action sends "msgId".
					if (type.equals("删除")) {
						reqMap.put("id", msgId);
					} else {
						reqMap.put("msgId", msgId);
					}

					// The value's meaning depends on the action: finish_time for conclude,
					// receiver ids for circulate (receiverType 1) or assign (receiverType 0).
					if (!TextUtils.isEmpty(value)) {
						if (type.equals("办结")) {
							reqMap.put("finish_time", value);
						} else if (type.equals("传阅") || type.equals("交办")) {
							reqMap.put("receiversId", value);
							if (type.equals("传阅")) {
								reqMap.put("receiverType", 1);
							} else {
								reqMap.put("receiverType", 0);
							}
						}
					}

					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						final String finalMessage = message;
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(dialog, RenXinTemplateDetailActivity.this);
								isRefresh = true;
								if (type.equals("删除")) {
									goBack();
									Toast.makeText(RenXinTemplateDetailActivity.this, "删除成功!", Toast.LENGTH_SHORT)
											.show();
								} else {
									// After the state reload, the action is logged as a local text
									// comment and stored in the conversation summary with isMore
									// true. That omits the "回复：" prefix, and circulate texts
									// already start with "[name]".
									onRefreshUi(type);

									handler.post(new Runnable() {

										@Override
										public void run() {
											try {
												Discuss discuss = new Discuss();
												discuss.setCreatetime(new Date());
												discuss.setCreater_id(currentUser.getUser_id());
												discuss.setCreater_name(currentUser.getName());

												discuss.setContent(finalMessage);
												discuss.setType("text");
												discuss.setId(msgId);
												discusses.add(discuss);
												if (discusses.size() > 0) {
													ll_discuss.setVisibility(View.VISIBLE);
													tv_reply_sum.setText("(" + discusses.size() + ")");
													adapter.notifyDataSetChanged();
													scrollToEnd();
													kv_bar.hideAutoView();
												}
												onMessage(discuss, "text", true);
											} catch (Exception e) {
												e.printStackTrace();
											}

										}
									});
								}
							}
						});
					} else if (resMap.containsKey("message")) {
						final String info = resMap.get("message").toString();
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(dialog, RenXinTemplateDetailActivity.this);
								ApplicationHelper.Alert(RenXinTemplateDetailActivity.this, info);
							}
						});
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(dialog, RenXinTemplateDetailActivity.this);
							Toast.makeText(RenXinTemplateDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Re-fetches "taskmsg/get" but replaces only sendinfo, curReceiveInfo and receivers. It then
	 * updates only the views registered in widgetMap and rebuilds the more menu for the new state.
	 */
	public void onRefreshUi(final String type) {
		new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				HashMap<String, Object> resMap = null;
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("id", msgId);

					resMap = ServerHelper.RequestService("sys", "taskmsg/get", reqMap, app);
					if (resMap.get("code").toString().equals("0")) {

						Gson gson = Utility.CreateGson();
						HashMap<String, Object> msg = (HashMap<String, Object>) resMap.get("sendInfo");
						sendinfo = gson.fromJson(gson.toJson(msg), SendInfo.class);

						if (resMap.containsKey("curReceiver") && resMap.get("curReceiver") != null) {
							HashMap<String, Object> crMap = (HashMap<String, Object>) resMap.get("curReceiver");
							curReceiveInfo = gson.fromJson(gson.toJson(crMap), ReceiverInfo.class);
						}

						Object[] receiverList = (Object[]) resMap.get("receiversInfo");
						receivers = gson.fromJson(gson.toJson(receiverList), new TypeToken<ArrayList<ReceiverInfo>>() {
						}.getType());

						handler.post(new Runnable() {
							@Override
							public void run() {
								try {

									// 更新办理状态
									if (sendinfo.getConfirm_finish() != null && sendinfo.getConfirm_finish() == 1) {
										TextView sender_status = (TextView) widgetMap.get("status" + statusIndex);
										int status = sendinfo.getStatus();
										if (status == 0) {
											statusType = "未完成";
											sender_status.setText(statusType);
											sender_status.setTextColor(Color.parseColor("#D32F2F"));// 红色
										} else if (status == 1) {
											statusType = "已完成";
											sender_status.setText(statusType);
											sender_status.setTextColor(Color.parseColor("#949494"));// 灰色
										} else if (status == 2) {
											statusType = "已搁置";
											sender_status.setText(statusType);
											sender_status.setTextColor(Color.parseColor("#949494"));// 灰色
										} else if (status == 3) {
											statusType = "已取消";
											sender_status.setText(statusType);
											sender_status.setTextColor(Color.parseColor("#949494"));// 灰色
										}
									}
									// After circulate or assign, the recipient and cc texts are
									// rebuilt from the new receivers, and the hidden cc row is
									// revealed once cc is non-empty.
									if (type.equals("传阅") || type.equals("交办")) {
										String to = "";
										String cc = "";
										for (ReceiverInfo info : receivers) {
											if (info.getReceiver_type() == 0) {
												if (!TextUtils.isEmpty(to)) {
													to += "、";
												}
												to += info.getReceiver_name();
											} else if (info.getReceiver_type() == 1) {
												if (!TextUtils.isEmpty(cc)) {
													cc += "、";
												}
												cc += info.getReceiver_name();
											}
										}

										TextView toText = (TextView) widgetMap.get("to" + toIndex);
										toText.setText(to);

										if (!TextUtils.isEmpty(cc)) {
											LinearLayout ll = (LinearLayout) widgetMap.get("cc_ll" + ccIndex);
											TextView ccText = (TextView) widgetMap.get("cc_text" + ccIndex);
											TextView ccLabelText = (TextView) widgetMap.get("cc_text1" + ccIndex);
											final ImageView arrow = (ImageView) widgetMap.get("cc_arrow" + ccIndex);

											ll.setVisibility(View.VISIBLE);
											arrow.setVisibility(View.VISIBLE);
											ccText.setText(cc);
											ccLabelText.setText("抄送");
										}
									} else if ((type.equals("办结") || type.equals("已办"))
											&& sendinfo.getRequire_finish_time() != null
											&& sendinfo.getActual_finish_time() != null) {
										// Each call adds another actual-completion-time row to the
										// required-time widget.
										LinearLayout ll = (LinearLayout) widgetMap.get("" + timeIndex);
										View time_view = getLayoutInflater().inflate(R.layout.renxin_detial_common,
												null);
										ll.addView(time_view);

										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

										LinearLayout ll_widget = (LinearLayout) time_view
												.findViewById(R.id.ll_widget1);
										TextView tv_label = (TextView) time_view.findViewById(R.id.tv_label);
										TextView tv_content = (TextView) time_view.findViewById(R.id.tv_content);

										ll_widget.setVisibility(View.VISIBLE);
										tv_label.setText("实际完成时间");
										tv_content.setText(sdf.format(sendinfo.getActual_finish_time()));
									}
									onMenuTitle();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}

						});
					} else if (resMap.containsKey("message")) {
						Utility.DebugMsg(resMap.get("message").toString());
					}
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}
		}).start();
	}

	/**
	 * 取消标签或移除文件夹
	 */
	public void delete(final String type, final String dirIds) {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this, "数据保存中,请稍后......");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				String serviceName = null;
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
				// The message id goes under "msg_id". Folder removal also sends the
				// comma-separated "dir_id" list from onDirDeleteClick.
				reqMap.put("msg_id", msgId);
				if (type.equals("标签")) {
					serviceName = "taskmsg/tag/deleteMsg";
				} else if (type.equals("文件夹")) {
					serviceName = "taskmsg/dir/deleteMsg";
					reqMap.put("dir_id", dirIds);
				}

				try {
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(RenXinTemplateDetailActivity.this, type + "取消成功", Toast.LENGTH_SHORT)
										.show();
								isRefresh = true;

								// 改变标签或文件夹的UI信息
								if (type.equals("标签")) {
									tagInfo = null;
								} else if (type.equals("文件夹")) {

									dirInfoList.clear();
									dirInfoList.addAll(currentDirs);
								}

								try {
									onUpdateTagOrDirUi();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

					} else if (resMap.containsKey("message")) {
						final String message = resMap.get("message").toString();
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(RenXinTemplateDetailActivity.this, message);
							}
						});
					} else {
						// A non-zero code without a message gets a generic failure text. The
						// finally block dismisses the dialog and toasts any error in every case.
						error = type + "取消失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = type + "取消失败：" + e.getMessage();
				} finally {
					final String finalError = error;
					handler.post(new Runnable() {
						public void run() {
							UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
							if (!TextUtils.isEmpty(finalError))
								Toast.makeText(RenXinTemplateDetailActivity.this, finalError, Toast.LENGTH_SHORT)
										.show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 发送成功之后对消息记录的添加
	 * 
	 * @param ds
	 * @param type
	 * @param isMore
	 * @throws Exception
	 */
	private void onMessage(Discuss ds, String type, boolean isMore) throws Exception {
		// Updates the local conversation summary for this message and broadcasts a list refresh.
		// Photo, file and voice comments are also logged as file records, with photos stored as
		// type "image".
		DaoSession session = DBHelper.getSession(this, true);

		Msg_group msgGroup = loadMsgGroup("app_msg", "taskmsg", msgId, currentUser.getUser_id(), this);
		if (msgGroup != null) {
			msgGroup.setMsg_time(ds.getCreatetime());

			String senderName = "[" + currentUser.getName() + "]";
			String reply = senderName;
			if (!isMore) {
				reply += "回复：";
			}

			if (type.equals("text")) {
				// Text containing both brackets is stored as it is. Other text gets the
				// "[name]回复：" prefix, or just "[name]" when isMore is true. Non-text types store a
				// fixed label.
				if (ds.getContent().contains("[") && ds.getContent().contains("]")) {
					msgGroup.setContent(ds.getContent());
				} else {
					msgGroup.setContent(reply + ds.getContent());
				}

			} else if (type.equals("location")) {
				msgGroup.setContent(reply + "位置");
			} else if (type.equals("voice")) {
				msgGroup.setContent(reply + "语音");
			} else if (type.equals("file")) {
				msgGroup.setContent(reply + "文件");
			} else if (type.equals("photo")) {
				msgGroup.setContent(reply + "图片");
			}

			session.getMsg_groupDao().update(msgGroup);
			// 通知会话列表刷新
			BroadcastHelper.getInstance().sendNativeBroadcast(RenXinTemplateDetailActivity.this,
					"com.dorderio.parent.chatMsgView", "");
		}

		// 本地信息进行保存
		if (type.equals("photo")) {
			setFileRecord("image", ds);
		} else if (!type.equals("text") && !type.equals("location")) {
			setFileRecord(type, ds);
		}
	}

	public static Msg_group loadMsgGroup(String type, String appCode, Integer recordId, Integer userId, Context context) {
		Msg_group msgGroup = null;
		try {
			DaoSession session = DBHelper.getSession(context.getApplicationContext(), false);
			Msg_groupDao dao = session.getMsg_groupDao();
			QueryBuilder<Msg_group> qb = dao.queryBuilder();
			WhereCondition where = Msg_groupDao.Properties.User_id.eq(userId);
			// Every query filters by user. "app_msg" also narrows by type, app code and record id.
			// Errors are logged and the method returns null.
			if (type.equals("app_msg")) {
				where = qb.and(where, Msg_groupDao.Properties.Type.eq(type),
						Msg_groupDao.Properties.App_code.eq(appCode), Msg_groupDao.Properties.Record_id.eq(recordId));
			}
			msgGroup = qb.where(where).limit(1).unique();
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		return msgGroup;
	}

	/**
	 * A one-shot listener: it dismisses the waiting dialog, sends the location as a comment, and
	 * stops the client in finally whatever the outcome.
	 */
	class ChatLocationListener implements BDLocationListener {
		LocationClient client;
		private ProgressDialog pd;

		public ChatLocationListener(LocationClient client, ProgressDialog pd) {
			this.client = client;
			this.pd = pd;
		}

		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			try {
				if (pd != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
						}
					});

				// Coordinates of MIN_VALUE/MIN_VALUE or 0/0 are rejected. Only GPS, network,
				// offline and cache fix types are accepted, and every other case is toasted as a
				// failure.
				if (!((bdLocation.getLatitude() == Double.MIN_VALUE && bdLocation.getLongitude() == Double.MIN_VALUE)
						|| (bdLocation.getLatitude() == 0 && bdLocation.getLongitude() == 0))) {
					int locType = bdLocation.getLocType();
					if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation || locType == BDLocation.TypeOffLineLocation || locType == BDLocation.TypeCacheLocation) {

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("type", "location");
						map.put("longitude", bdLocation.getLongitude() + "");
						map.put("latitude", bdLocation.getLatitude() + "");
						map.put("address", bdLocation.getAddrStr());// 详细地址

						sendDiscuss(map);
					} else {
						throw new Exception("1,位置信息类型无效");
					}
				} else {
					throw new Exception("0,位置返回结果无效");
				}
			} catch (Exception e) {
				try {
					ApplicationHelper.toastLong(RenXinTemplateDetailActivity.this, "获取位置信息失败：" + e.getMessage());
				} catch (Exception ex) {
					Utility.DebugError(ex);
				}
			} finally {
				try {
					client.stop();
				} catch (Exception ex) {
				}
			}
		}
	}

	public void showKeyBoard() {
		kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
	}

	public void hideKeyBoard() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				kv_bar.hideAutoView();
				kv_bar.getKeyboardLayout().setVisibility(View.GONE);
			}
		});
	}

	public boolean isBccVisible() {
		int currentUserId = app.getCurrentUser(false).getUser_id();
		String currentName = app.getCurrentUser(false).getName();
		// True for the sender, or for a user whose name is a substring of the bcc names.
		return currentUserId == sendinfo.getSender_id() || bcc.contains(currentName);
	}

	/**
	 * 已办信息可显示
	 * 
	 * @return
	 */
	public boolean isFinished() {
		// "Done" needs an open message (status 0) and a non-sender main receiver (type 0) whose
		// own status is below 4.
		return sendinfo != null && sendinfo.getStatus() == 0 && curReceiveInfo != null && isCurMainer()
				&& curReceiveInfo.getStatus() < 4 && !isCurSender();// 不是信息发送人
	}

	/**
	 * 办结信息可显示
	 * 
	 * @return
	 */
	public boolean isConfirm() {
		// Conclude is for the sender while the message is open (0) or shelved (2). isCancel uses
		// the same rule.
		return sendinfo != null && isCurSender() && (sendinfo.getStatus() == 0 || sendinfo.getStatus() == 2);// 未完成或已搁置
	}

	/**
	 * 传阅
	 * 
	 * @return
	 */
	public boolean isCirculate() {
		// The sender may always circulate. A main receiver may circulate only when allow_circulate
		// is 1.
		return sendinfo != null
				&& (isCurSender() || (curReceiveInfo != null && isCurMainer() && sendinfo.getAllow_circulate() == 1));
	}

	/**
	 * 允许转发的信息
	 * 
	 * @return
	 */
	public boolean isForward() {
		return sendinfo != null && (isCurSender() || (sendinfo.getAllow_forward() != null && sendinfo.getAllow_forward() == 1));
	}

	public boolean isAssign() {
		// Assign needs an open message, and either the sender or a main receiver with allow_assign
		// 1 and own status below 4.
		return sendinfo != null
				&& sendinfo.getStatus() == 0
				&& (isCurSender() || (curReceiveInfo != null && isCurMainer() && sendinfo.getAllow_assign() == 1 && curReceiveInfo
						.getStatus() < 4));
	}

	public boolean isPause() {
		return sendinfo != null
				&& sendinfo.getStatus() == 0// 未完成状态
				&& (isCurSender() || (curReceiveInfo != null && isCurMainer() && curReceiveInfo.getStatus() < 4));
	}

	public boolean isRestore() {
		// The sender restores a shelved message. A main receiver restores when the message is open
		// but their own status is 5.
		return sendinfo != null
				&& ((isCurSender() && sendinfo.getStatus() == 2) || (curReceiveInfo != null
						&& sendinfo.getStatus() == 0 && isCurMainer() && curReceiveInfo.getStatus() == 5));
	}

	public boolean isCancel() {
		return sendinfo != null && isCurSender() && (sendinfo.getStatus() == 0 || sendinfo.getStatus() == 2);
	}

	/**
	 * 当前用户是否为信息发送人
	 * 
	 * @return
	 */
	public boolean isCurSender() {
		int curId = app.getCurrentUser(false).getUser_id();
		return sendinfo != null && curId == sendinfo.getSender_id();
	}

	public boolean isCurMainer() {
		return curReceiveInfo != null && curReceiveInfo.getReceiver_type() == 0;
	}

	public boolean onCheckKey() {
		// When the soft keyboard is up (keyHight > 200) the tap only hides it and returns false,
		// so callers skip their action for that tap.
		if (kv_bar != null && kv_bar.keyHight > 200) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					kv_bar.hideAutoView();
				}
			});
			return false;
		} else {
			return true;
		}
	}

	private void scrollToEnd() {
		// Posted so the scroll happens after pending list updates are laid out.
		handler.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);// 整个layout滑动到下边端
			}
		});
	}

	public void noticeIntoClear() {
		try {
			DaoSession session = DBHelper.getSession(this, false);
			Msg_groupDao dao = session.getMsg_groupDao();
			QueryBuilder<Msg_group> qb = dao.queryBuilder();
			WhereCondition where = Msg_groupDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id());
			// Of the user's unread groups, only the first one matching this taskmsg record is
			// handled, and the loop breaks after it.
			List<Msg_group> tempList = qb.where(where, Msg_groupDao.Properties.Unread_count.gt(0))
					.orderDesc(Msg_groupDao.Properties.Top_time, Msg_groupDao.Properties.Msg_time)
					.orderAsc(Msg_groupDao.Properties.Create_time, Msg_groupDao.Properties.Sender_name).list();

			for (Msg_group msg : tempList) {
				if (TextUtils.isEmpty(msg.getApp_code()) || !msg.getApp_code().equals("taskmsg")
						|| msg.getRecord_id() != msgId) {
					continue;
				}
				App theApp = app.appMap.get(msg.getApp_code());
				MessageHelper
						.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + theApp.getApp_code(),
								theApp.getId());

				String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id() + " and app_code='"
						+ theApp.getApp_code() + "'";
				// For an app without message grouping, marking as viewed is limited to this
				// record. Otherwise all of the app's messages for the user are marked viewed.
				if (!theApp.isMsgGroup() && msg.getRecord_id() != null) {
					whereStr += " and record_id=" + msg.getRecord_id();
				}
				DBHelper.executeSql(app.getApplicationContext(), "update msg set view_status = 1 where " + whereStr,
						null);

				MessageHelper.saveMsgGroup("app_msg", theApp.getApp_code(), theApp.isMsgGroup(), msg.getRecord_id(),
						null, null, msg.getName(), null, app);
				BroadcastHelper.getInstance().sendNativeBroadcast(app.getApplicationContext(),
						"com.dorderio.parent.chatMsgView", "taskmsg");
				break;
			}

		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}

	/**
	 * Logs a sent or received file under this message, copying path, size and name from the
	 * comment.
	 */
	public void setFileRecord(String type, Discuss ds) {
		File_record file_record = createFileRecordMsg();

		file_record.setType(type);
		file_record.setFile_path(ds.getFile_path());
		file_record.setFile_size(ds.getFile_size());
		file_record.setFile_name(ds.getFile_name());

		recordDao.insert(file_record);
	}

	/**
	 * Variant for a file on disk, with size and name taken from the file itself.
	 */
	public void setFileRecord(String type, String path) {
		File file = new File(path);
		File_record file_record = createFileRecordMsg();

		file_record.setType(type);
		file_record.setFile_path(path);
		file_record.setFile_size(file.length());
		file_record.setFile_name(file.getName());

		recordDao.insert(file_record);
	}

	private File_record createFileRecordMsg() {
		File_record file_record = new File_record();

		file_record.setId(Utility.GetGUID());
		file_record.setOrg_id(app.getCurrentUser(false).getOrg_id());
		file_record.setUser_id(app.getCurrentUser(false).getUser_id());

		// Shared fields: a new GUID, the current user and org, this message as the group, other_id
		// 1, and the "任信" category.
		file_record.setOther_id(1);
		file_record.setGroup_id(msgId);
		file_record.setGroup_name(title);

		file_record.setCreate_time(new Date());
		file_record.setCategory("任信");// 添加分类
		return file_record;
	}

}
