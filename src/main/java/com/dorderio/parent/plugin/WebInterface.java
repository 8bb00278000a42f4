/*
 * Connects a web page in a WebView to native Android features. Each @JavascriptInterface method
 * takes its input from script, usually a JSON string that Gson parses into a map with a default
 * for each missing key. The method then either returns a value at once or starts native work whose
 * result reaches the page when WebHelper.CallJs evaluates a named JavaScript callback. For screens
 * that answer through startActivityForResult, the callback name is first stored in the host
 * activity's resultProcessor, keyed by the request code the screen is launched with. UI work is
 * posted to the Handler made in the constructor, and database, network and menu parsing run on new
 * threads. Many methods cast the Context to BlankActivity or TaskmsgActivity, so the bridge must
 * be hosted by one of them.
 */
package com.dorderio.parent.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.common.DateTimePickDialogUtil;
import com.dorderio.parent.common.WebLocationListener;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.im.messages.AppMsg;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.BlankActivity;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.map.ActivityLocationMap;
import com.dorderio.parent.ui.qiaoma.QmConnetActivity;
import com.dorderio.parent.ui.qiaoma.QmDetailActivity;
import com.dorderio.parent.ui.set.ChangePassActivity;
import com.dorderio.parent.ui.task.TaskDetailActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DeviceHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.FileCacheHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.HttpUtil;
import com.dorderio.parent.util.LocationHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.ShareUtil;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.dorderio.parent.util.WebHelper;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView前端JS调用原生接口
 * 
 * @文件名:WebInterface.java
 */
public class WebInterface {
	/**
	 * The host passed at construction. Methods cast it to BlankActivity, TaskmsgActivity,
	 * BaseActivity or Activity as they need, so it must be the hosting activity; any other type
	 * fails the cast when such a method is called.
	 */
	Context context;
	/**
	 * The page's WebView. Results go back to it as script text through WebHelper.CallJs, and
	 * extra-menu clicks load javascript: URLs into it.
	 */
	WebView webView;
	/**
	 * Application object resolved once in the constructor. It supplies the session, current user,
	 * Gson map type token, app map, activity list and QIAOMA_TOKEN that the methods below read or
	 * change.
	 */
	MeansApplication app;
	/**
	 * Made with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that builds this bridge. Dialogs, toasts and title changes posted through it run on the UI
	 * thread only if the bridge is built there.
	 */
	Handler handler;

	/**
	 * Keeps the host and WebView and caches the application and Handler. Nothing else is set up,
	 * so every later call depends only on these four fields.
	 */
	public WebInterface(Context c, WebView wv) {
		this.context = c;
		this.webView = wv;
		app = Utility.GetApplication(context);
		handler = new Handler();
	}

	/**
	 * 取消通知
	 * 
	 * @param tag
	 * @param id
	 */
	@JavascriptInterface
	public void cancelNotification(String tag, int id) {
		MessageHelper.cancelNotification(context, tag, id);
	}

	/**
	 * 获取当前用户的session
	 * 
	 * @return 返回session值
	 */
	@JavascriptInterface
	public String getSessionId() {
		return app.getSessionId();
	}

	/**
	 * 获取当前用户的缓存路径
	 * 
	 * @return 返回路径
	 */
	@JavascriptInterface
	public String getUserDir() {
		// The directory key is the user id turned into text by string concatenation, so user 42
		// gives "42". getCurrentUser(false) must return a user, or the getUser_id call throws.
		return FileHelper.getCacheDir("" + app.getCurrentUser(false).getUser_id());
	}

	/**
	 * 调用选择用户控件
	 * 
	 * 在JS中调取该方法的示例：
	 * 
	 * <pre>
	 * <code>
	 * application.showUserPicker({title:'选择用户',defaultValue:'1,2,3',range:'5,6,7',canSelectSelf:true,callback:'testCallback'});//参数range="5,6,7"  表示只能选择id为5，6，7的用户
	 * 
	 * testCallback(ids){
	 * 	//入参ids是选择的用户id字符串的数组，并以英文逗号分隔每条记录
	 * }
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 *            josn字符串
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showUserPicker(String args) {
		// Gson turns the argument JSON into a map, and each option below falls back when its key
		// is absent. For example, {callback:'f'} gives the default title, no preselection, no
		// range, no self-selection, single select and request code 1000.
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson()
				.fromJson(args, app.mapTypeToken);
		String title;
		if (argsMap.containsKey("title")) {
			title = argsMap.get("title").toString();
		} else {
			title = "选择用户";
		}
		String ids;
		if (argsMap.containsKey("defaultValue")) {
			ids = argsMap.get("defaultValue").toString();
		} else {
			ids = null;
		}
		String limitIds;
		if (argsMap.containsKey("range")) {
			limitIds = argsMap.get("range").toString();
		} else {
			limitIds = null;
		}
		boolean canSelectSelf;
		if (argsMap.containsKey("canSelectSelf")) {
			canSelectSelf = Boolean.parseBoolean(argsMap.get("canSelectSelf").toString());
		} else {
			canSelectSelf = false;
		}
		boolean isMutiSelect;
		if (argsMap.containsKey("isMutiSelect")) {
			isMutiSelect = Boolean.parseBoolean(argsMap.get("isMutiSelect").toString());
		} else {
			isMutiSelect = false;
		}
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onSelectUsers";
		}
		int requestCode;
		if (argsMap.containsKey("requestCode")) {
			requestCode = Integer.parseInt(argsMap.get("requestCode").toString());
		} else {
			requestCode = 1000;
		}
		// The host must be a BlankActivity. The callback name is stored under the request code
		// before the selector opens, so the entry exists when that code's result comes back. A
		// later put with the same code replaces it, and 1000 is also the default code for the
		// department and role pickers.
		BlankActivity bAct = (BlankActivity) context;
		bAct.resultProcessor.put(requestCode, callbackFunction);
		ApplicationHelper.openUserSelector(context, title, ids, limitIds, false, canSelectSelf, isMutiSelect, true, requestCode);
	}

	/**
	 * 调用选择部门控件
	 * 
	 * 在JS中调取该方法的示例：
	 * 
	 * <pre>
	 * <code>
	 * application.showDepPicker({title:'选择部门',defaultValue:'1,2,3',isMutiSelect:true,callback:'testCallback'});
	 * 
	 * testCallback(ids){
	 * 	//入参ids是选择的部门id字符串的数组，并以英文逗号分隔每条记录
	 * }
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 *            josn字符串
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showDepPicker(String args) {
		// Same parsing scheme as the user picker, but without range or self-selection. The default
		// callback is onSelectDeps and the request code again defaults to 1000.
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson()
				.fromJson(args, app.mapTypeToken);
		String title;
		if (argsMap.containsKey("title")) {
			title = argsMap.get("title").toString();
		} else {
			title = "选择部门";
		}
		String ids;
		if (argsMap.containsKey("defaultValue")) {
			ids = argsMap.get("defaultValue").toString();
		} else {
			ids = null;
		}
		boolean isMutiSelect;
		if (argsMap.containsKey("isMutiSelect")) {
			isMutiSelect = Boolean.parseBoolean(argsMap.get("isMutiSelect").toString());
		} else {
			isMutiSelect = false;
		}
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onSelectDeps";
		}
		int requestCode;
		if (argsMap.containsKey("requestCode")) {
			requestCode = Integer.parseInt(argsMap.get("requestCode").toString());
		} else {
			requestCode = 1000;
		}
		// The callback is registered before the selector starts, for the same reason as in the
		// user picker.
		BlankActivity bAct = (BlankActivity) context;
		bAct.resultProcessor.put(requestCode, callbackFunction);
		ApplicationHelper.openDepSelector(context, title, ids, isMutiSelect, true, requestCode);
	}

	/**
	 * 调用选择角色控件
	 * 
	 * 在JS中调取该方法的示例：
	 * 
	 * <pre>
	 * <code>
	 * application.showRolePicker({title:'选择角色',defaultValue:'1,2,3',isMutiSelect:true,callback:'testCallback'});
	 * 
	 * testCallback(ids){
	 * 	//入参ids是选择的角色id字符串的数组，并以英文逗号分隔每条记录
	 * }
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 *            josn字符串
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showRolePicker(String args) {
		// Role variant of the picker parsing. The default callback is onSelectRoles and the
		// request code defaults to 1000.
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson()
				.fromJson(args, app.mapTypeToken);
		String title;
		if (argsMap.containsKey("title")) {
			title = argsMap.get("title").toString();
		} else {
			title = "选择角色";
		}
		String ids;
		if (argsMap.containsKey("defaultValue")) {
			ids = argsMap.get("defaultValue").toString();
		} else {
			ids = null;
		}
		boolean isMutiSelect;
		if (argsMap.containsKey("isMutiSelect")) {
			isMutiSelect = Boolean.parseBoolean(argsMap.get("isMutiSelect").toString());
		} else {
			isMutiSelect = false;
		}
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onSelectRoles";
		}
		int requestCode;
		if (argsMap.containsKey("requestCode")) {
			requestCode = Integer.parseInt(argsMap.get("requestCode").toString());
		} else {
			requestCode = 1000;
		}
		BlankActivity bAct = (BlankActivity) context;
		bAct.resultProcessor.put(requestCode, callbackFunction);
		ApplicationHelper.openRoleSelector(context, title, ids, isMutiSelect, true, requestCode);
	}

	/**
	 * 调用日期选择控件
	 * 
	 * 在JS中调取该方法的示例：
	 * 
	 * <pre>
	 * <code>
	 * application.showDateTimePicker({dateType:'date',defaultValue:'2000-01-01',callback:'testCallback'});
	 * 
	 * testCallback(value){
	 * 	//入参value是选择的日期/时间字符串，点击清空时为空字符串
	 * }
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 *            josn字符串 dateType[可以:date,time,datetime]
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showDateTimePicker(String args) {
		// Reads callback, dateType and defaultValue. dateType chooses one of three dialogs:
		// "date", "time", or anything else, including the default "datetime", which goes to
		// DateTimePickDialogUtil.
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson()
				.fromJson(args, app.mapTypeToken);
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onSelectDateTime";
		}
		String dateType;
		if (argsMap.containsKey("dateType")) {
			dateType = argsMap.get("dateType").toString();
		} else {
			dateType = "datetime";
		}
		String defaultValue;
		if (argsMap.containsKey("defaultValue")) {
			defaultValue = argsMap.get("defaultValue").toString();
		} else {
			defaultValue = null;
		}

		// The match is exact and case-sensitive, so a value such as "Date" falls through to the
		// combined date-time dialog.
		if (dateType.equals("date")) {
			Calendar	calendar = Calendar.getInstance();
			// defaultValue must have three dash-separated numbers (year, month, day). The month
			// part is reduced by one because Calendar months start at 0, so a month part of 01
			// becomes index 0. An empty or missing value leaves today.
			if (!TextUtils.isEmpty(defaultValue)) {
				String[] dStrs = defaultValue.split("-");
				calendar.set(Integer.valueOf(dStrs[0]), Integer.valueOf(dStrs[1]) - 1, Integer.valueOf(dStrs[2]));
			}
			// The date-set listener is null: the result is not taken from the dialog's own
			// callback but read from its DatePicker in the custom positive button below.
			final DatePickerDialog mDialog = new DatePickerDialog(context, null, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

			// callbackFunction is assigned in branches, so it is not effectively final. This final
			// copy is what lets the anonymous listeners capture it.
			final String callbackName = callbackFunction;

			mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reads the picker's fields and formats them as yyyy-MM-dd. Month index 2 and
					// day 5 print as "03" and "05". The text is passed in single quotes, e.g.
					// f('…').
					DatePicker datePicker = mDialog.getDatePicker();
					int year = datePicker.getYear();
					int month = datePicker.getMonth();
					int day = datePicker.getDayOfMonth();
					Calendar resultC = Calendar.getInstance();
					resultC.set(year, month, day);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					WebHelper.CallJs(webView, callbackName + "('" + sdf.format(resultC.getTime()) + "')");
				}
			});
			// The negative button is relabelled as a clear action. It calls the callback with an
			// empty string instead of a value.
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "清空", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					WebHelper.CallJs(webView, callbackName + "('')");
				}
			});
			mDialog.show();
		} else if (dateType.equals("time")) {
			Calendar	calendar = Calendar.getInstance();
			if (!TextUtils.isEmpty(defaultValue)) {
				// defaultValue must be "HH:mm"-like. For example, "08:30" sets hour 8 and minute
				// 30 on the current Calendar. Missing or empty text leaves the current time.
				String[] dStrs = defaultValue.split(":");
				calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(dStrs[0]));
				calendar.set(Calendar.MINUTE, Integer.valueOf(dStrs[1]));
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The picker is built in code and set as the dialog's view. 24-hour mode keeps the
			// shown hour the same as HOUR_OF_DAY.
			final TimePicker timePicker = new TimePicker(context);
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			builder.setView(timePicker);
			final String callbackName = callbackFunction;

			builder.setPositiveButton("完成", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Formats the chosen hour and minute with "HH:mm", so hour 9 and minute 5
					// become "09:05".
					int hour = timePicker.getCurrentHour();
					int minute = timePicker.getCurrentMinute();
					Calendar resultC = Calendar.getInstance();
					resultC.set(Calendar.HOUR_OF_DAY, hour);
					resultC.set(Calendar.MINUTE, minute);
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					WebHelper.CallJs(webView, callbackName + "('" + sdf.format(resultC.getTime()) + "')");
				}
			});

			builder.setNegativeButton("清空", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					WebHelper.CallJs(webView, callbackName + "('')");
				}
			});
			builder.show();
		} else {
			// The host must be an Activity. The helper receives the WebView and callback name
			// itself, so the combined picker answers the page directly and uses no resultProcessor
			// entry.
			DateTimePickDialogUtil dtpd = new DateTimePickDialogUtil((Activity) context, defaultValue);
			dtpd.dateTimePicKDialog(webView, callbackFunction);
		}
	}

	/**
	 * 调用二维码扫描控件
	 * 
	 * @param args
	 *            josn字符串
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showBarcodeScanner(String args) {
		// Scanner options default to callback onScanBarcode, single scan, no repetition, no album
		// and codeType 0.
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson()
				.fromJson(args, app.mapTypeToken);

		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onScanBarcode";
		}

		boolean isMulti;
		if (argsMap.containsKey("isMulti")) {
			isMulti = Boolean.parseBoolean(argsMap.get("isMulti").toString());
		} else {
			isMulti = false;
		}

		boolean isRepetition;
		if (argsMap.containsKey("isRepetition")) {
			isRepetition = Boolean.parseBoolean(argsMap.get("isRepetition").toString());
		} else {
			isRepetition = false;
		}

		boolean canAlbum;
		if (argsMap.containsKey("canAlbum")) {
			canAlbum = Boolean.parseBoolean(argsMap.get("canAlbum").toString());
		} else {
			canAlbum = false;
		}

		int codeType;
		if (argsMap.containsKey("codeType")) {
			codeType = Integer.parseInt(argsMap.get("codeType").toString());
		} else {
			codeType = 0;
		}

		// Either host type is accepted, and any other context fails the cast. The callback is
		// stored under the fixed BarScanner code, which showProductBarCodeScanner and
		// qiaomaBindingToken also use, so the latest registration replaces earlier ones.
		BaseActivity bAct;
		if (context instanceof TaskmsgActivity) {
			bAct = (TaskmsgActivity) context;
		} else {
			bAct = (BlankActivity) context;
		}
		bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.BarScanner.value(), callbackFunction);
		MediaHelper.BarcodeScanner(bAct, codeType, isMulti, isRepetition, canAlbum);
	}

	/**
	 * 调用商品二维码扫描控件
	 * 
	 * @param args
	 *            josn字符串
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showProductBarCodeScanner(String args) {
		// Only the callback name is read as an option. The product list is read after the callback
		// is registered.
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson()
				.fromJson(args, app.mapTypeToken);

		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onScanBarcode";
		}

		BlankActivity bAct = (BlankActivity) context;
		bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.BarScanner.value(), callbackFunction);

		// The callback is registered before this check. With no list, the entry stays in
		// resultProcessor but no scanner is started.
		if (!argsMap.containsKey("list") || argsMap.get("list") == null) {
			return;
		}

		// The list is serialized back to JSON text, which is the form MediaHelper.BarcodeScanner
		// takes here.
		Object[] obs = (Object[]) argsMap.get("list");
		String json = Utility.CreateGson().toJson(obs);
		MediaHelper.BarcodeScanner(bAct, json);
	}

	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void getQiaomaInfo(String args) {
	}

	/**
	 * 执行在线课程
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void qiaomaLesson(String args) {
		// Writes the raw arguments through the app's debug logger before parsing.
		Utility.DebugMsg("-----------------" + args);
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);

		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "callback";
		}
		// The "qiaoma" object is serialized back to JSON and sent as the "qm" extra. If the key is
		// missing, Gson serializes null as the text "null".
		HashMap<String, Object> msg = (HashMap<String, Object>) argsMap.get("qiaoma");
		String rowsStr = Utility.CreateGson().toJson(msg);
		BaseActivity bAct;
		if (context instanceof TaskmsgActivity) {
			bAct = (TaskmsgActivity) context;
		} else {
			bAct = (BlankActivity) context;
		}
		// Registers the callback under the QiaoMaSelector code and then starts QmDetailActivity
		// with that same code, so the stored name and the result share one key.
		bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.QiaoMaSelector.value(), callbackFunction);

		Intent intent = new Intent(context, QmDetailActivity.class);
		intent.putExtra("qm", rowsStr);
		bAct.startActivityForResult(intent, MediaHelper.ActivityRequestCode.QiaoMaSelector.value());
	}

	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void qiaomaDisconnection() {
	}

	/**
	 * 解除绑定
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void qiaomaRelieveToken(String args) {
		// Clears the stored key and the in-memory token before parsing the arguments, so the token
		// is gone even if parsing then throws.
		Utility.DebugMsg("-------JavascriptInterface---------" + args);
		ShareUtil.remove(context, "QIAOMA_KEY");
		app.QIAOMA_TOKEN = null;
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "callback";
		}
		String token = "";
		// Always reports an empty token, e.g. callback(''), to confirm the unbinding to the page.
		WebHelper.CallJs(webView, callbackFunction + "('" + token + "');");
	}

	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void qiaomaGetToken(String args) {
		Utility.DebugMsg("-------JavascriptInterface---------" + args);
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "callback";
		}
		// A null or empty token becomes "" and is quoted by toJsString, so the page gets
		// callback("") rather than callback(null).
		String token = app.QIAOMA_TOKEN;
		if (TextUtils.isEmpty(token)) {
			token = "";
		}
		WebHelper.CallJs(webView, callbackFunction + "(" + toJsString(token) + ");");
	}

	/**
	 * 调用桥码绑定
	 * 
	 */
	@JavascriptInterface
	public void qiaomaBindingToken(String args) {
		Utility.DebugMsg("-------JavascriptInterface---------" + args);

		// The whole body is in a try block, so bad JSON or a host that fails the cast is printed
		// as a stack trace instead of reaching the bridge caller.
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
					app.mapTypeToken);

			String callbackFunction;
			if (argsMap.containsKey("callback")) {
				callbackFunction = argsMap.get("callback").toString();
			} else {
				callbackFunction = "callback";
			}

			BaseActivity bAct;
			if (context instanceof TaskmsgActivity) {
				bAct = (TaskmsgActivity) context;
			} else {
				bAct = (BlankActivity) context;
			}
			// Uses the BarScanner request code shared with the barcode scanners, so a pending
			// scanner callback is replaced by this one.
			bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.BarScanner.value(), callbackFunction);

			Intent intent = new Intent(context, QmConnetActivity.class);
			bAct.startActivityForResult(intent, MediaHelper.ActivityRequestCode.BarScanner.value());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 登录桥妈
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void qiaomaLogin(String args) {
		Utility.DebugMsg("--------S-QiaomaLogin---------" + args);
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);

		// Both keys are required, because toString on a missing key throws. The values go
		// unchanged to the host's qiaomaLogin.
		String name = argsMap.get("loginName").toString();
		String password = argsMap.get("password").toString();

		BlankActivity bAct = (BlankActivity) context;
		bAct.qiaomaLogin(name, password);
	}

	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void weixinShare(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		// url is required. It is shared as plain text with an empty subject through the system
		// chooser.
		String url = argsMap.get("url").toString();
		String subject = "";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// 添加分享内容主题
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// 添加分享内容
		shareIntent.putExtra(Intent.EXTRA_TEXT, url);
		// NEW_TASK is set on the inner send intent, and the chooser wrapping it is started from
		// the host context.
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 创建分享的Dialog
		context.startActivity(Intent.createChooser(shareIntent, "分享到"));
	}

	/**
	 * 打开APP设置
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void openSetting(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		// type chooses the action. The callback name is used only by "updateHead", and a missing
		// type does nothing.
		String type;
		if (argsMap.containsKey("type")) {
			type = argsMap.get("type").toString();
		} else {
			type = null;
		}

		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "callback";
		}
		if (type != null) {
			BaseActivity bAct;
			if (context instanceof TaskmsgActivity) {
				bAct = (TaskmsgActivity) context;
			} else {
				bAct = (BlankActivity) context;
			}
			// Exact matches only: "exit" logs out, "updatePassword" opens ChangePassActivity for a
			// result, "updateVersion" runs checkPhoneVersion, and "updateHead" registers the
			// callback under PhotoSelector before cropping. Any other type is ignored.
			if (type.equals("exit")) {
				app.logout(true, null);
			} else if (type.equals("updatePassword")) {
				Intent intent = new Intent(context, ChangePassActivity.class);
				bAct.startActivityForResult(intent, MediaHelper.ActivityRequestCode.ChangePwSelector.value());
			} else if (type.equals("updateVersion")) {
				checkPhoneVersion();
			} else if (type.equals("updateHead")) {
				bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.PhotoSelector.value(), callbackFunction);
				MediaHelper.ClipPhoto(bAct);
			}
		}

	}

	/**
	 * JS中调取该方法的示例：
	 * 
	 * <pre>
	 * <code>
	 * application.showFilePicker({isMutiSelect:true,callback:'testCallback'});
	 * 
	 * testCallback(files){
	 * 	//入参files是相对路径的数组，相对完整路径为fileRootPath + files[0].path，如果是多选，格式：path1,path2,...,pathn
	 * }
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 *            josn字符串
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showFilePicker(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		// The default callback is onSelectFiles and selection is single unless isMutiSelect is
		// true. The host must be a BlankActivity.
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onSelectFiles";
		}
		boolean isMutiSelect;
		if (argsMap.containsKey("isMutiSelect")) {
			isMutiSelect = Boolean.parseBoolean(argsMap.get("isMutiSelect").toString());
		} else {
			isMutiSelect = false;
		}
		BlankActivity bAct = (BlankActivity) context;
		// Registered under FilesSelector before the picker is opened, so the selection result can
		// be matched to the callback name.
		bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.FilesSelector.value(), callbackFunction);
		MediaHelper.SelectorAttachs((Activity) context, isMutiSelect, false);
	}

	/**
	 * * JS中调取该方法的示例：
	 * 
	 * <pre>
	 * <code>
	 * application.showImagePicker({isCompress:true,isMutiSelect:true,callback:'testCallback'});
	 * 
	 * testCallback(files){
	 * 	//入参files是压缩后绝对路径的数组，如果是多选，格式：path1,path2,...,pathn
	 * }
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showImagePicker(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		// Image picker options: callback defaults to onSelectImages, compression is on unless
		// isCompress is false, and maxCount defaults to 9.
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onSelectImages";
		}
		boolean isCompress;
		if (argsMap.containsKey("isCompress")) {
			isCompress = Boolean.parseBoolean(argsMap.get("isCompress").toString());
		} else {
			isCompress = true;
		}
		int maxCount;
		if (argsMap.containsKey("maxCount")) {
			maxCount = Integer.valueOf(argsMap.get("maxCount").toString());
		} else {
			maxCount = 9;
		}
		// maxCount applies only when isMutiSelect is explicitly true. {maxCount:5} gives 1,
		// {maxCount:5,isMutiSelect:true} gives 5, and with neither key the count is 1 even though
		// the default was 9.
		if (!(argsMap.containsKey("isMutiSelect")) || !Boolean.parseBoolean(argsMap.get("isMutiSelect").toString())) {
			maxCount = 1;
		}
		BlankActivity bAct = (BlankActivity) context;
		// The picker result comes back under the PhotoSelector code, which openSetting's
		// "updateHead" also uses, so the two share one callback slot.
		bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.PhotoSelector.value(), callbackFunction);
		MediaHelper.SelectorPhoto(bAct, maxCount, isCompress);
	}

	/**
	 * JS中调取该方法的示例：
	 * 
	 * <pre>
	 * <code>
	 * application.takePhoto({isCompress:true,callback:'testCallback'});
	 * 
	 * testCallback(paths){
	 * 	//入参paths是拍照片后压缩返回的绝对路径，如果是多选，格式：path1,path2,...,pathn
	 * }
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void takePhoto(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);

		// The default callback is onTakePhoto, compression is on by default, and watermark is null
		// when not given.
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onTakePhoto";
		}

		boolean isCompress;
		if (argsMap.containsKey("isCompress")) {
			isCompress = Boolean.parseBoolean(argsMap.get("isCompress").toString());
		} else {
			isCompress = true;
		}

		String watermark;
		if (argsMap.containsKey("watermark")) {
			watermark = argsMap.get("watermark").toString();
		} else {
			watermark = null;
		}
		BlankActivity bAct = (BlankActivity) context;
		// The request code follows isCompress, so the callback is stored under the same code as
		// the capture mode passed to CatchPicture. A compressed and an uncompressed capture
		// therefore use different keys.
		int captureRequest = isCompress ? MediaHelper.ActivityRequestCode.ImageCaptureCompress.value()
				: MediaHelper.ActivityRequestCode.ImageCapture.value();
		bAct.resultProcessor.put(captureRequest, callbackFunction);
		// The watermark text is kept in the same map under the fixed key 1001, next to the
		// callback name. It is null when no watermark was given.
		bAct.resultProcessor.put(1001, watermark);
		MediaHelper.CatchPicture(bAct, isCompress);
	}

	/**
	 * 获取位置信息 JS中调取该方法的示例：
	 * 
	 * <pre>
	 * <code>
	 * application.getLocation({callback:'testCallback'});
	 * 
	 * testCallback(location){
	 * 	//入参location是位置的json对象
	 * }
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void getLocation(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		// Declared final because the posted Runnable captures it. The default callback is
		// onGetLocation.
		final String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onGetLocation";
		}

		// The new thread only posts back to the Handler, so the loading dialog, client setup and
		// start all run on the Handler's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {

						ProgressDialog pd = UIHelper.showLoadingDialog(context);
						LocationClient locationClient = LocationHelper.GetLocationClient(context, 0, false);
						// The listener receives the client, WebView, callback name, Handler,
						// dialog and context, so everything needed to answer the page and end the
						// wait goes with it.
						WebLocationListener webLocationListener = new WebLocationListener(locationClient, webView,
								callbackFunction, handler, pd, context);
						// The listener is registered before start, so it is in place before any
						// location result arrives.
						locationClient.registerLocationListener(webLocationListener);
						locationClient.start();
						// On the intranet an offline location request is made as well as the
						// normal start.
						if (app.isIntranet()) {
							locationClient.requestOfflineLocation();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 打开录音控件 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.showAudioRecorder({callback:'testCallback'});
	 * 
	 * testCallback(file){
	 * 	//入参file是文件路径的完整RUL
	 * }
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showAudioRecorder(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);

		// The default callback is onAudioRecord. It is registered under AudioRecorder before the
		// recorder opens.
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onAudioRecord";
		}
		BlankActivity bAct = (BlankActivity) context;
		bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.AudioRecorder.value(), callbackFunction);
		MediaHelper.OpenAudioRecorder(bAct);
	}

	/**
	 * 播放语音 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.playAudio(filePath);
	 * 
	 * filePath是文件路径的完整RUL
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@JavascriptInterface
	public void playAudio(String args) {

		// Passes the raw argument string to the host's playAudio, so the page sends a path or URL,
		// not JSON.
		BlankActivity bAct = (BlankActivity) context;
		bAct.playAudio(args);
	}

	/**
	 * 播放视频 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.playVideo(filePath);
	 * 
	 * filePath是文件路径的完整RUL
	 * </code>
	 * </pre>
	 * 
	 * @param url
	 */
	@JavascriptInterface
	public void playVideo(String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);

		Uri uri;
		// The check is a prefix match, so both http and https URLs are parsed directly. Anything
		// else is treated as a local file path.
		if (url.startsWith("http")) {
			uri = Uri.parse(url);
		} else {
			File file = new File(url);
			if (Build.VERSION.SDK_INT >= 24) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				uri = FileProvider.getUriForFile(context, "com.dorderio.parent.fileprovider", file);
			} else {
				uri = Uri.fromFile(file);
				// setFlags replaces earlier flags, so each branch ends with only its own flag: the
				// read grant on API 24 and later, NEW_TASK below that. Remote URLs get no flag.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		intent.setDataAndType(uri, "video/*");
		context.startActivity(intent);
	}

	/**
	 * 显示图片 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.showImage(filePath);//如果filePath为空，则取appCode，appDataId，fileName文件
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@JavascriptInterface
	public void showImage(String args) {
		// Sends the argument to whichever host type is present. A context that is neither type
		// fails the BlankActivity cast.
		if (context instanceof TaskmsgActivity) {
			TaskmsgActivity bAct = (TaskmsgActivity) context;
			bAct.showImage(args);
		} else {
			BlankActivity bAct = (BlankActivity) context;
			bAct.showImage(args);
		}
	}

	/**
	 * 打开文件 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.openFile({filePath:'filePath'});
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void openFile(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		// filePath is required. MediaHelper.openFile may return null, in which case nothing
		// happens. If no app can handle the intent, the failure is caught and a toast is shown.
		String filePath = argsMap.get("filePath").toString();
		Intent intent = MediaHelper.openFile(filePath);
		if (intent != null) {
			try {
				context.startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
				showToast("没有找到适合的程序打开该文件");
			}
		}
	}

	/**
	 * 打开H5网页 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.openWebPage({
	 *		url:'http://www.sample.example',//完整的url地址为rootUrl附url;如：http://www.sample.example/taskmsg.html,;如果isRemotePath==false，url为本地路径，将忽略rootUrl的设置。
	 *		isRemotePath:false,//是否远程路径；默认true,此处值为false
	 *		openBySysBrowser:false,//由系统浏览器打开；默认false
	 *		title:'',//标题
	 *		leftNavButtonTitle:'',//返回按钮文本
	 *		callback:'testCallback'//回调函数
	 *	});
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void openWebPage(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		// url is required. isRemotePath defaults to true and openBySysBrowser to false; title,
		// back-button text and callback default to null.
		String url = argsMap.get("url").toString();
		boolean isRemotePath;
		if (argsMap.containsKey("isRemotePath")) {
			isRemotePath = Boolean.parseBoolean(argsMap.get("isRemotePath").toString());
		} else {
			isRemotePath = true;
		}
		boolean openBySysBrowser;
		if (argsMap.containsKey("openBySysBrowser")) {
			openBySysBrowser = Boolean.parseBoolean(argsMap.get("openBySysBrowser").toString());
		} else {
			openBySysBrowser = false;
		}
		String title;
		if (argsMap.containsKey("title")) {
			title = argsMap.get("title").toString();
		} else {
			title = null;
		}
		String leftNavButtonTitle;
		if (argsMap.containsKey("leftNavButtonTitle")) {
			leftNavButtonTitle = argsMap.get("leftNavButtonTitle").toString();
		} else {
			leftNavButtonTitle = null;
		}
		String callback;
		if (argsMap.containsKey("callback")) {
			callback = argsMap.get("callback").toString();
		} else {
			callback = null;
		}
		// Three routes: the system browser with ACTION_VIEW and no callback, an in-app window with
		// no callback, or an in-app window for a result when a callback is given.
		if (openBySysBrowser) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			context.startActivity(intent);
		} else {
			if (TextUtils.isEmpty(callback)) {
				ApplicationHelper.openBlankWindow(context, url, leftNavButtonTitle, title, isRemotePath);
			} else {
				int requestCode;
				if (argsMap.containsKey("requestCode")) {
					requestCode = Integer.parseInt(argsMap.get("requestCode").toString());
				} else {
					// The default code 1000 is the same default the pickers use.
					requestCode = 1000;
				}
				ApplicationHelper.openBlankWindowForResult(context, url, leftNavButtonTitle, title, isRemotePath,
						requestCode, callback);
			}
		}
	}

	/**
	 * 
	 * 在JS中调取该方法的示例：
	 * 
	 * <pre>
	 * <code>
	 * //以窗口结果值formData为入参，调用opener页面、回调函数onSelectUsers
	 * application.invokeOpenerCallbackFunc(formData);
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 *            josn字符串
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void invokeOpenerCallbackFunc(String args) {
		// Passes the raw argument string to the host's result method. The host must be a
		// BlankActivity.
		BlankActivity bAct = (BlankActivity) context;
		bAct.result(args);
	}

	/**
	 * 
	 * 在JS中调取该方法的示例：
	 * 
	 * <pre>
	 * <code>
	 * //在opener页面中执行脚本
	 * application.evalOpenerScript("testCallback('" + ids + "')");
	 * </code>
	 * </pre>
	 * 
	 * @param js
	 *            脚本字符串
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	@JavascriptInterface
	public void evalOpenerScript(String js) {
		BlankActivity bAct = (BlankActivity) context;
		try {
			// The opener is the entry just before this activity in app.activities. With [A, B, C]
			// and a call from C at index 2, the script runs in B. An index of 0, or -1 when not
			// found, does nothing.
			int currentIndex = app.activities.indexOf(bAct);
			if (currentIndex > 0) {
				Activity openerActivity = app.activities.get(currentIndex - 1);
				// A BlankActivity opener gets the script straight into its WebView, a
				// TaskmsgActivity opener runs it through its own evalOpenerScript, and other types
				// are skipped. Any exception is logged.
				if (openerActivity instanceof BlankActivity) {
					BlankActivity oAct = (BlankActivity) openerActivity;
					WebHelper.CallJs(oAct.webView, js);
				}else if(openerActivity instanceof TaskmsgActivity) {
					TaskmsgActivity oAct = (TaskmsgActivity) openerActivity;
					oAct.evalOpenerScript(js);
				}
			}
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}

	/**
	 * 在JS中调取该方法的示例：
	 * 
	 * <pre>
	 * <code>
	 * //该方法对应的返回结果的应用场景为需要跟文件服务器交互，但不想在js直接绑定实体类的情况
	 * application.uploadAttach({fileCode:'',filePath:'',appCode:'',appDataId:0},callback:'testCallback});
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 *            josn字符串
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void uploadAttach(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		// The default callback is onUploadFile. retainExt defaults to false and appDataId to 0.
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onUploadFile";
		}

		// filePath and appCode are read without defaults, so a missing key throws at toString.
		String filePath = argsMap.get("filePath").toString();

		String appCode = argsMap.get("appCode").toString();

		boolean retainExt;
		if (argsMap.containsKey("retainExt")) {
			retainExt = Boolean.parseBoolean(argsMap.get("retainExt").toString());
		} else {
			retainExt = false;
		}

		int appDataId;
		if (argsMap.containsKey("appDataId")) {
			appDataId = Integer.parseInt(argsMap.get("appDataId").toString());
		} else {
			appDataId = 0;
		}

		BlankActivity bAct = (BlankActivity) context;
		// A new GUID is made for each call as the file code. No fileCode in the arguments is read.
		String fileCode = Utility.GetGUID();
		bAct.uploadAttach(fileCode, filePath, appCode, appDataId, retainExt, callbackFunction);
	}

	/**
	 * 在JS中调取该方法的示例：
	 * 
	 * <pre>
	 * <code>
	 * //该方法对应的返回结果的应用场景为需要跟文件服务器交互，但不想在js直接绑定实体类的情况
	 * application.uploadToUrl({url:'',filePath:'',callback:'testCallback',isShowProgress:true});
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 *            josn字符串
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void uploadToUrl(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		// url may be missing and is then passed as null. filePath is required, and the progress
		// display is on unless isShowProgress is false.
		String url;
		if (argsMap.containsKey("url")) {
			url = argsMap.get("url").toString();
		} else {
			url = null;
		}
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onUploadToUrl";
		}

		String filePath = argsMap.get("filePath").toString();

		boolean isShowProgress;
		if (argsMap.containsKey("isShowProgress")) {
			isShowProgress = Boolean.parseBoolean(argsMap.get("isShowProgress").toString());
		} else {
			isShowProgress = true;
		}
		BlankActivity bAct = (BlankActivity) context;
		// As in uploadAttach, the file code is a fresh GUID for each call.
		String fileCode = Utility.GetGUID();
		bAct.uploadToUrl(url, fileCode, filePath, isShowProgress, callbackFunction);

	}

	/**
	 * 
	 * 在JS中调取该方法的示例：
	 * 
	 * <pre>
	 * <code>
	 * application.uploadAttachs({isShowProgress:false, callback:'testCallback',files:[{appCode:'taskmsg',appDataId:1,fileCode:'1c2860d1-b306-4eb8-8d51-8cb370bac335',filePath:'/storage/sdcard/image/DCIM/Camera/IMG_20170916_165103.jpg'}]});//isShowProgress:是否显示分析进度；files:上传文件的数组列表
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 *            josn字符串
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void uploadAttachs(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);

		// The default callback is onUploadFiles.
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onUploadFiles";
		}
		// isShowProgress and files are read without defaults, so both keys must be present. The
		// files value is passed on as an array.
		boolean isShowProgress = Boolean.parseBoolean(argsMap.get("isShowProgress").toString());
		Object[] files = (Object[]) argsMap.get("files");
		BlankActivity bAct = (BlankActivity) context;
		bAct.uploadAttachs(callbackFunction, files, isShowProgress);
	}

	/**
	 * 在JS中调取该方法的示例：
	 * 
	 * <pre>
	 * <code>
	 * //该方法对应的返回结果的应用场景为需要跟文件服务器交互，但不想在js直接绑定实体类的情况
	 * application.getAttachPath({fileCode:'',fileName:''});
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 *            josn字符串
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public String getAttachPath(String args) {
		// Answers synchronously: the page gets the path as the return value, not through a
		// callback.
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		String fileCode = argsMap.get("fileCode").toString();
		String fileName = argsMap.get("fileName").toString();
		// The path is the user cache directory followed by "attach/", the code and the name. For
		// fileCode "abc" and fileName "a.pdf" it ends in "attach/abc/a.pdf". If no such file
		// exists, an empty string is returned.
		String filePath = app.getCurrentUser(false).getCacheDir() + "attach/" + fileCode + "/" + fileName;
		File file = new File(filePath);
		if (!file.exists()) {
			filePath = "";
		}
		return filePath;
	}

	/**
	 * JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.downAttach({fileCode:'', fileName:'', appCode:'', appDataId:1, progressCallback:'', callback:'testCallback'});//根据三个参数，直接在控件内判断文件是否存在，如果不存在则自动去服务器下载并返回fileFath;如果下载了，会覆盖原文件
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void downAttach(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);

		// The default callback is onDownFile. fileName is required; fileCode and appCode default
		// to null and appDataId to 0.
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onDownFile";
		}
		String fileName = argsMap.get("fileName").toString();
		String fileCode;
		if (argsMap.containsKey("fileCode")) {
			fileCode = argsMap.get("fileCode").toString();
		} else {
			fileCode = null;
		}
		String appCode;
		if (argsMap.containsKey("appCode")) {
			appCode = argsMap.get("appCode").toString();
		} else {
			appCode = null;
		}
		int appDataId;
		if (argsMap.containsKey("appDataId")) {
			appDataId = Integer.parseInt(argsMap.get("appDataId").toString());
		} else {
			appDataId = 0;
		}
		if (argsMap.containsKey("progressCallback")) {
			argsMap.get("progressCallback").toString();
		}
		BlankActivity bAct = (BlankActivity) context;
		// The callback is registered under DownloadAttach before the download starts, so it is
		// there when that code's result is handled.
		bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.DownloadAttach.value(), callbackFunction);
		bAct.downloadAttach(fileCode, fileName, appCode, appDataId);
	}

	/**
	 * JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.downFromUrl({url:'', fileName:'', appCode:'', appDataId:1, remoteFileCode:'', callback:'testCallback', isShowProgress:true });//根据三个参数，直接从指定的url去下载文件，如果下载了，可以替换或产生新的文件版本
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void downFromUrl(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		// url and fileCode default to null, fileName is required, appCode defaults to null and the
		// progress display defaults to on.
		String url;
		if (argsMap.containsKey("url")) {
			url = argsMap.get("url").toString();
		} else {
			url = null;
		}
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = "onDownFromUrl";
		}
		String fileCode;
		if (argsMap.containsKey("fileCode")) {
			fileCode = argsMap.get("fileCode").toString();
		} else {
			fileCode = null;
		}

		String fileName = argsMap.get("fileName").toString();
		String appCode;
		if (argsMap.containsKey("appCode")) {
			appCode = argsMap.get("appCode").toString();
		} else {
			appCode = null;
		}
		boolean isShowProgress;
		if (argsMap.containsKey("isShowProgress")) {
			isShowProgress = Boolean.parseBoolean(argsMap.get("isShowProgress").toString());
		} else {
			isShowProgress = true;
		}

		int appDataId = 0;
		if (argsMap.containsKey("appDataId")) {
			appDataId = Integer.parseInt(argsMap.get("appDataId").toString());
		}
		BlankActivity bAct = (BlankActivity) context;
		// The callback name goes straight to the host's download call instead of resultProcessor.
		bAct.downloadFromUrl(url, fileCode, fileName, appCode, appDataId, isShowProgress, callbackFunction);
	}

	/**
	 * 显示PDF JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.showPdf({fileCode:'', fileName:'', filePath:'', appCode:'', appDataId:1, remoteFileCode:'', callback:'testCallback', isShowProgress:true });//先本地后远程去查找文件优先使用filePath，如果filePath为空，直接从appCode，appDataId，fileCode等参数查找文件；检测有文件后，打开PDF
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@JavascriptInterface
	public void showPdf(String args) {
		// Passes the raw argument string to the host, which does all parsing and lookup.
		BlankActivity bAct = (BlankActivity) context;
		bAct.showPdf(args);
	}

	/**
	 * 添加通知 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.addAppMsg({appCode:'', appDataId:1, appDataType:'', detail:'', title:'',receiversId:'', sendtime:});//撰写appMessage,在桌面状态栏和消息栏显示信息
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void addAppMsg(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		// receiversId, appCode, title and detail are required. appDataId, appDataType and sendtime
		// are optional and also skipped when the key holds null.
		String receiversId = argsMap.get("receiversId").toString();
		String appCode = argsMap.get("appCode").toString();
		String title = argsMap.get("title").toString();
		String detail = argsMap.get("detail").toString();
		int appDataId = 0;
		if (argsMap.containsKey("appDataId") && argsMap.get("appDataId") != null) {
			appDataId = Integer.parseInt(argsMap.get("appDataId").toString());
		}
		String appDataType = null;
		if (argsMap.containsKey("appDataType") && argsMap.get("appDataType") != null) {
			appDataType = argsMap.get("appDataType").toString();
		}
		// sendtime defaults to now. It must match "yyyy-MM-dd HH:mm:ss"; a parse failure is
		// printed and leaves the current time.
		Date sendtime = new Date();
		if (argsMap.containsKey("sendtime") && argsMap.get("sendtime") != null) {
			try {
				sendtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(argsMap.get("sendtime").toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// title is stored as the AppMsg content and detail as its message.
		AppMsg appMsg = new AppMsg();
		appMsg.setAppCode(appCode);
		appMsg.setAppDataId(appDataId);
		appMsg.setAppDataType(appDataType);
		appMsg.setMessage(detail);
		appMsg.setContent(title);
		appMsg.setReceiversId(receiversId);
		appMsg.setSendtime(sendtime);

		// An unknown appCode triggers syncApps on a background thread. It is not awaited, so the
		// code below runs with the current app map.
		if (!app.appMap.containsKey(appMsg.getAppCode())) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					app.syncApps();
				}
			}).start();
		}

		// Only a non-empty detail is stored. Otherwise the method ends with nothing stored or
		// broadcast.
		if (!TextUtils.isEmpty(appMsg.getMessage())) {
			DaoSession session = DBHelper.getSession(app.getApplicationContext(), true);
			MsgDao dao = session.getMsgDao();
			Msg cMsg = new Msg();
			cMsg.setContent(appMsg.getMessage());
			cMsg.setContent_type("text");
			cMsg.setCreate_time(new Date());
			// Stored as an incoming "app_msg" text marked viewed (view status 1). The current user
			// is both sender and receiver.
			cMsg.setDirectiond("in");
			cMsg.setId(Utility.GetGUID());
			cMsg.setMsg_time(appMsg.getSendtime());
			cMsg.setOrg_id(app.getCurrentUser(false).getOrg_id());
			cMsg.setReceiver_id(app.getCurrentUser(false).getUser_id());
			cMsg.setServer_id(appMsg.getId());
			cMsg.setSender_id(app.getCurrentUser(false).getUser_id());
			cMsg.setType("app_msg");
			cMsg.setUser_id(app.getCurrentUser(false).getUser_id());
			cMsg.setTransfer_status(MessageHelper.Transfer_status_success);
			cMsg.setView_status(1);
			cMsg.setApp_code(appMsg.getAppCode());
			cMsg.setRecord_id(appMsg.getAppDataId());
			// 标识是任务消息内容
			if (cMsg.getApp_code().equals("taskmsg")) {
				// For "taskmsg", template 1 is set and the title is kept as the group name.
				// appCode is required above, so getApp_code is not null here.
				cMsg.setTemplateId(1);
				cMsg.setGroup_name(appMsg.getContent());
			}

			cMsg.setPlay_status(0);
			// The row is inserted before the group is saved and the broadcast is sent, so it
			// already exists when either of them runs.
			dao.insert(cMsg);
			if(cMsg.getApp_code().equals("taskmsg")){
				// Task messages save a group keyed by record id and title. Other apps use the
				// shorter saveMsgGroup overload.
				MessageHelper.saveMsgGroup("app_msg", cMsg.getApp_code(), false, cMsg.getRecord_id(), null, null, appMsg.getContent(),cMsg.getReceiver_id(), app);
			}else{
				MessageHelper.saveMsgGroup("app_msg", cMsg.getApp_code(), null, null, null, null, app);
			}
			// Announces the new message with its JSON form as the broadcast payload.
			BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.appMsg",
					Utility.CreateGson().toJson(cMsg));
		}
	}

	/**
	 * 刷新更多界面应用消息未读数 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.refreshAppBadge(appCode);
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void refreshAppBadge(String args) {
		// 获取到更新的数量，以appCode来查找，直接刷新该应用的未读数
		HashMap<String, Object> resMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		// appCode is required. Only that code is broadcast; no count is computed here.
		String appCode = resMap.get("appCode").toString();
		BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.appUnreadCountChange", appCode);
	}

	/**
	 * 发送文本聊天消息 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.sendTextChatMsg({msgGroupType:'', msgGroupId:'', title:'', content:''});
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void sendTextChatMsg(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);

		// msgGroupType and title are optional and default to null; msgGroupId and content are
		// required.
		String msgGroupType;
		if (argsMap.containsKey("msgGroupType")) {
			msgGroupType = argsMap.get("msgGroupType").toString();
		} else {
			msgGroupType = null;
		}

		final String msgGroupId = argsMap.get("msgGroupId").toString();
		final String content = argsMap.get("content").toString();
		String title;
		if (argsMap.containsKey("title")) {
			title = argsMap.get("title").toString();
		} else {
			title = null;
		}

		final String groupType = msgGroupType;
		final String groupName = title;
		// Runs on its own thread because it builds the message, writes the database and starts the
		// send.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Local_user currentUser = app.getCurrentUser(false);

				Msg textMsg = new Msg();

				// With a group type the message goes to a group, and msgGroupId is the group id.
				// Without one it is a direct message, and msgGroupId is the receiver's user id.
				// Either way msgGroupId must parse as an integer.
				if (!TextUtils.isEmpty(groupType)) {
					textMsg.setGroup_type(groupType);
					textMsg.setGroup_id(Integer.valueOf(msgGroupId));
					textMsg.setGroup_name(groupName);
				} else {
					textMsg.setReceiver_id(Integer.valueOf(msgGroupId));
				}

				textMsg.setCreate_time(new Date());
				textMsg.setDirectiond("out");
				textMsg.setId(Utility.GetGUID());
				// The message time comes from ServerHelper.GetServerTime, not the device clock.
				textMsg.setMsg_time(ServerHelper.GetServerTime(app));
				textMsg.setOrg_id(currentUser.getOrg_id());
				textMsg.setSender_id(currentUser.getUser_id());
				textMsg.setTransfer_status(MessageHelper.Transfer_status_working);
				textMsg.setUser_id(currentUser.getUser_id());
				textMsg.setView_status(1);
				textMsg.setPlay_status(2);
				textMsg.setType("im_msg");
				textMsg.setContent(content);
				textMsg.setContent_type("text");
				DaoSession session = DBHelper.getSession(context, true);
				MsgDao dao = session.getMsgDao();
				// Saved with the working transfer status before sendChatMsg, so the outgoing row
				// exists while it is being sent.
				dao.insert(textMsg);
				MessageHelper.sendChatMsg(app, textMsg);
			}
		}).start();
	}

	/**
	 * 显示地图定位信息，因为考虑从内部http内部和外部的地址都不同，所以这里打开的是地图app JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.showLocation(longitude, latitude);
	 * </code>
	 * </pre>
	 * 
	 * @param longitude
	 * @param latitude
	 */
	@JavascriptInterface
	public void showLocation(double longitude, double latitude) {
		// Converts the given coordinates with LocationHelper.convertLocation before handing them
		// to the map app.
		LatLng ll = LocationHelper.convertLocation(longitude, latitude, null);
		ApplicationHelper.openMap(context, ll.longitude, ll.latitude);
	}

	/**
	 * 显示地图定位信息 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.showLocation({longitude:11,latitude:11,callback:'onShowLocationResult(loc)'});//如果没有提供回调函数，则使用系统对应的地图app打开
	 * 或者：
	 * application.showLocation({longitude:11,latitude:11,tolerance:5000,addr:'xxx',callback:'onShowLocation'});
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showLocation(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		String callbackFunction;
		if (argsMap.containsKey("callback")) {
			callbackFunction = argsMap.get("callback").toString();
		} else {
			callbackFunction = null;
		}
		// Without a callback, the map app is opened for the coordinates. With a callback,
		// ActivityLocationMap is started for a result.
		if (TextUtils.isEmpty(callbackFunction)) {
			String longitude;
			if (argsMap.containsKey("longitude")) {
				longitude = argsMap.get("longitude").toString();
			} else {
				longitude = null;
			}
			String latitude;
			if (argsMap.containsKey("latitude")) {
				latitude = argsMap.get("latitude").toString();
			} else {
				latitude = null;
			}
			// Both values must be non-empty and parse as doubles; otherwise a toast asks for
			// coordinates.
			if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
				LatLng ll = LocationHelper.convertLocation(Double.parseDouble(longitude),
						Double.parseDouble(latitude), null);
				ApplicationHelper.openMap(context, ll.longitude, ll.latitude);
			} else {
				showToast("请提供经纬度");
			}
		} else {
			// The host must be a BlankActivity. The callback is registered under LocationMap
			// before the map screen starts.
			BlankActivity bAct = (BlankActivity) context;
			bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.LocationMap.value(), callbackFunction);
			// 标记点与误差的半径范围，单位为米
			Intent intent = new Intent(context, ActivityLocationMap.class);
			// tolerance must be an integer string. Without it no radius extra is added.
			if (argsMap.containsKey("tolerance")) {
				intent.putExtra("radius", Integer.parseInt(argsMap.get("tolerance").toString()));
			}
			CommonUtils.launchActivityForResult(bAct, intent, MediaHelper.ActivityRequestCode.LocationMap.value());
		}
	}

	/**
	 * 查看用户信息 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.showUserInfo({userId:1});
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showUserInfo(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		// userId is required and must parse as an int.
		int userId = Integer.parseInt(argsMap.get("userId").toString());
		ApplicationHelper.viewUser(context, userId);
	}

	/**
	 * 显示聊天界面 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.showChatView({msgGroupType:'',msgGroupId:''}});
	 * 或者:
	 * application.showChatView({msgGroupType:'',msgGroupId:'',title:'自定义标题'}});
	 * </code>
	 * </pre>
	 * 
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showChatView(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		String msgGroupType;
		if (argsMap.containsKey("msgGroupType")) {
			msgGroupType = argsMap.get("msgGroupType").toString();
		} else {
			msgGroupType = null;
		}
		// msgGroupId is required. It is passed as both the first and third argument of openChat,
		// and type and title may be null.
		String msgGroupId = argsMap.get("msgGroupId").toString();
		String title;
		if (argsMap.containsKey("title")) {
			title = argsMap.get("title").toString();
		} else {
			title = null;
		}
		ApplicationHelper.openChat(context, msgGroupId, msgGroupType, msgGroupId, title, null, null);
	}

	/**
	 * 关闭当前页面 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.close();
	 * </code>
	 * </pre>
	 */
	@JavascriptInterface
	public void close() {
		((Activity) context).finish();
	}

	/**
	 * 禁用返回后退按钮 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.disableGoBack();
	 * </code>
	 * </pre>
	 */
	@JavascriptInterface
	public void disableGoBack() {
		// Only a BlankActivity host has the flag; for any other host the call does nothing.
		if (context instanceof BlankActivity) {
			BlankActivity act = (BlankActivity) context;
			act.enableBack = false;
		}
	}

	/**
	 * 启用返回后退按钮 JS中调取该方法的示例：
	 * 
	 * 
	 * <pre>
	 * <code>
	 * application.enableGoBack();
	 * </code>
	 * </pre>
	 */
	@JavascriptInterface
	public void enableGoBack() {
		// Same check as disableGoBack: only a BlankActivity host is changed.
		if (context instanceof BlankActivity) {
			BlankActivity act = (BlankActivity) context;
			act.enableBack = true;
		}
	}

	/**
	 * 
	 * 重写硬件返回按钮的点击事件，如果js函数有返回，且结果是false，则阻止跳转上一页，否则按默认事件执行
	 * 
	 * @param callback
	 *            josn字符串
	 */
	@JavascriptInterface
	public void setBackKeyOnClickCallback(final String callback) {
		// Only assigns the listener's function name on a new thread. Any other host type is
		// ignored.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (context instanceof BlankActivity) {
					BlankActivity act = (BlankActivity) context;
					act.backKeyJsListener = callback;
				}
			}
		}).start();
	}

	/**
	 * 改变导航条标题
	 * 
	 * @param title
	 * 
	 */

	@JavascriptInterface
	public void setTitle(final String title) {
		// The thread only posts to the Handler, so changeTitle runs on the Handler's thread. A
		// host that is not a BaseActivity is ignored.
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Activity activity = (Activity) context;
						if (activity instanceof BaseActivity) {
							BaseActivity act = (BaseActivity) activity;
							act.changeTitle(title);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 创建附加菜单 args:json字符列表，例如：
	 * 
	 * <pre>
	 * <code>
	 * [{img:'Plus,text:'菜单1',jsStatement:'alert(‘菜单1被点击）'},
	 *  {img:'Plus,text:'菜单2',jsStatement:'alert(‘菜单2被点击）'},
	 *  {img:'Plus,text:'菜单3',jsStatement:'alert(‘菜单3被点击）'},
	 *  {img:'Plus,text:'菜单4',jsStatement:'alert(‘菜单4被点击）'},
	 *  {img:'Plus,text:'菜单5',jsStatement:'alert(‘菜单5被点击）'},
	 *  {img:'Plus,text:'菜单6',jsStatement:'alert(‘菜单6被点击）'}]
	 * </code>
	 * </pre>
	 * 
	 * @param menusJson
	 */
	@JavascriptInterface
	public void setMoreMenu(final String menusJson) {
		// Parses the menu JSON off the bridge thread, then posts the finished list to the Handler
		// for createMoreMenu.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray arr = new JSONArray(menusJson);
					final ArrayList<Map<String, Object>> moreMenuList = new ArrayList<>();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject temp = (JSONObject) arr.get(i);
						Map<String, Object> map = new HashMap<>();
						Integer icon = null;
						try {
							// An unknown or missing img key leaves the icon null instead of
							// failing the entry.
							icon = Utility.IconLibrary.get(temp.getString("img"));
						} catch (Exception ex) {
						}
						map.put("img", icon);
						map.put("text", temp.getString("text"));
						// A missing "text" or "jsStatement" throws JSONException. The whole menu
						// is then dropped and the format toast is shown.
						final String jsStatement = temp.getString("jsStatement");
						map.put("onClick", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Each click runs its statement by loading a "javascript:" URL
								// into the same WebView.
								webView.loadUrl("javascript:" + jsStatement);
							}
						});
						moreMenuList.add(map);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							Activity activity = (Activity) context;
							if (activity instanceof BaseActivity) {
								BaseActivity act = (BaseActivity) activity;
								act.createMoreMenu(moreMenuList);
							}
						}
					});
				} catch (JSONException e) {
					showToast("参数格式不正确");
					Utility.DebugError(e);
				}
			}
		}).start();
	}

	/**
	 * Waits 200 ms on a new thread, then asks the input method manager to show the soft keyboard
	 * for the WebView's focused view using SHOW_IMPLICIT.
	 */
	@JavascriptInterface
	public void showKeyboard() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.currentThread().sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				InputMethodManager mgr = (InputMethodManager) ((Activity)context).getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(webView.findFocus(), InputMethodManager.SHOW_IMPLICIT);
			}
		}).start();
	}

	@JavascriptInterface
	public void hideKeyboard() {
		// Delegates to UIHelper with the Handler, so the helper can schedule the hide itself.
		UIHelper.HideKeyboard(context, webView, handler);
	}

	/**
	 * 获取运营商名称
	 * 
	 * @param callback
	 *            josn字符串
	 */
	@JavascriptInterface
	public String getOperatorName(String callback) {
		// Sends the value both ways: quoted into callback(...) and as the return value. For
		// example, a"b arrives as "a\"b".
		String operatorName = DeviceHelper.GetOperatorName(context);
		WebHelper.CallJs(webView, callback + "(" + toJsString(operatorName) + ");");
		return operatorName;
	}

	/**
	 * 获取网络状态名称
	 * 
	 * @param callback
	 *            josn字符串
	 */
	@JavascriptInterface
	public String getNetState(String callback) {
		// Same two-way reply as getOperatorName, with the network state text.
		String netState = DeviceHelper.GetNetState(context);
		WebHelper.CallJs(webView, callback + "(" + toJsString(netState) + ");");
		return netState;
	}

	/**
	 * 获取设备ID
	 * 
	 * @param callback
	 *            josn字符串
	 */
	@JavascriptInterface
	public String getDeviceId(String callback) {
		// Same two-way reply as getOperatorName, with the device id.
		String deviceId = DeviceHelper.GetDeviceId(context);
		WebHelper.CallJs(webView, callback + "(" + toJsString(deviceId) + ");");
		return deviceId;
	}

	/**
	 * 获取wifi信息
	 * 
	 * 
	 */
	@JavascriptInterface
	public void getWifiInfo(boolean inUse, String callback) {
		// Passes the flag and callback name to the host. The host must be a BlankActivity.
		BlankActivity bAct = (BlankActivity) context;
		bAct.getWifiInfo(inUse, callback);
	}

	/**
	 * 获取当前用户信息
	 * 
	 * @param callback
	 *            josn字符串
	 */
	@JavascriptInterface
	public void getCurUserInfo(final String callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reads the user on a worker thread and posts the script call back through the
				// Handler.
				Local_user cu = app.getCurrentUser(false);
				final String callbackFunction;
				final String msg;
				if (cu != null) {
					// Builds an object literal with unquoted keys. For user 5 the result looks
					// like {id:5,name:"x",code:"y",sex:1}, with name and code quoted by
					// toJsString.
					String cuJson = "{id:" + cu.getUser_id() + ",name:" + toJsString(cu.getName()) + ",code:"
							+ toJsString(cu.getUser_code()) + ",sex:" + cu.getSex() + "}";
					callbackFunction = callback;
					msg = cuJson;
				} else {
					// When no user exists, the page's callback is skipped and alert is called with
					// the failure text instead.
					callbackFunction = "alert";
					msg = "'获取当前用户失败'";
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						WebHelper.CallJs(webView, callbackFunction + "(" + msg + ");");
					}
				});
			}
		}).start();
	}

	/**
	 * 获取当前组织结构信息
	 * 
	 * @param callback
	 *            josn字符串
	 */
	@JavascriptInterface
	public void getOrgInfo(final String callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The org structure is inserted unquoted as the callback argument, so it must
				// itself be a valid script expression such as JSON. An empty result calls alert
				// instead.
				String orgStruct = app.getOrgStruct(true);
				final String callbackFunction;
				final String msg;
				if (TextUtils.isEmpty(orgStruct)) {
					callbackFunction = "alert";
					msg = "'组织结构为空'";
				} else {
					callbackFunction = callback;
					msg = orgStruct;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						WebHelper.CallJs(webView, callbackFunction + "(" + msg + ");");

					}
				});
			}
		}).start();
	}

	/**
	 * 从本地路径获取图片Base64字符串
	 * 
	 * 
	 * @param imagePath
	 *            图片本地路径
	 * 
	 */
	@JavascriptInterface
	public String getLocalImageBase64Str(String imagePath) {
		// Scales the image with 500 by 500 bounds and re-encodes it as JPEG at quality 100.
		Bitmap bitmap = BitmapHelper.compressBitmap(imagePath, 500, 500);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		byte[] datas = outputStream.toByteArray();
		// Base64.DEFAULT wraps the output with line breaks. The result is prefixed as a data URL
		// with the jpg type.
		String imageStr = Base64.encodeToString(datas, android.util.Base64.DEFAULT);
		return "data:image/jpg;base64," + imageStr;
	}

	/**
	 * 获取用户头像Base64字符串
	 * 
	 * 
	 * @param userId
	 *            用户id
	 * 
	 */
	@JavascriptInterface
	public String getUserHeadBase64Str(int userId) {
		// Fetches a 96 by 96 avatar and returns null when there is none. Otherwise it is encoded
		// the same way as a local image.
		Bitmap bitmap = UserHelper.getUserHeader(userId, app, 96, 96);
		if (bitmap == null) {
			return null;
		} else {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			byte[] datas = outputStream.toByteArray();
			String imageStr = Base64.encodeToString(datas, android.util.Base64.DEFAULT);
			return "data:image/jpg;base64," + imageStr;
		}
	}

	/**
	 * 复制文字到剪切板
	 * 
	 * 
	 * @param str
	 *            需要复制的文字
	 * 
	 */
	@JavascriptInterface
	public void copyToClipBoard(String str) {
		Utility.CopyText(str, context);
	}

	/**
	 * 禁用右上角标题按钮
	 */
	@JavascriptInterface
	public void disableTitleButton() {
		((BlankActivity) context).setTitleButtonEnable(false);
	}

	/**
	 * 启用右上角标题按钮
	 */
	@JavascriptInterface
	public void enableTitleButton() {
		((BlankActivity) context).setTitleButtonEnable(true);
	}

	/**
	 * 显示附件列表界面
	 * 
	 * @param args
	 *            josn字符串
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showAttachList(String args) {
		// appCode defaults to null and appDataId to the text "0".
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		String appCode;
		if (argsMap.containsKey("appCode")) {
			appCode = argsMap.get("appCode").toString();
		} else {
			appCode = null;
		}
		String appDataIdStr;
		if (argsMap.containsKey("appDataId")) {
			appDataIdStr = argsMap.get("appDataId").toString();
		} else {
			appDataIdStr = "0";
		}

		Intent intent = new Intent(context, AttachmentListActivity.class);
		intent.putExtra("appCode", appCode);

		// With the "0" default, the appDataId extra is present in every case except an explicit
		// empty string. Any non-empty value must parse as an int.
		if (!TextUtils.isEmpty(appDataIdStr)) {
			intent.putExtra("appDataId", Integer.parseInt(appDataIdStr));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
	}

	/**
	 * Called both from the page and from other methods here. It always posts through the Handler,
	 * so the toast is shown on the Handler's thread whatever thread calls it.
	 */
	@JavascriptInterface
	public void showToast(final String msg) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	@JavascriptInterface
	public void showMultiFuncsInputBar(String option) {
		// Passes the option string to the host unparsed. The host must be a BlankActivity.
		BlankActivity bAct = (BlankActivity) context;
		bAct.showMultiFuncsInputBar(option);
	}

	@JavascriptInterface
	public void registerShakeCallback(final String callback) {
		// The host keeps the callback name. This bridge stores nothing for it.
		BlankActivity bAct = (BlankActivity) context;
		bAct.registerShakeCallback(callback);
	}

	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void setMsgHaveRead(String args) {
		// The whole update is in a try block, so a missing appCode or appDataId, or a failure
		// below, is logged and does not propagate.
		try {
			HashMap<String, Object> appMsgRet = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			String appCode = appMsgRet.get("appCode").toString();
			int appDataId = Integer.parseInt(appMsgRet.get("appDataId").toString());
			String appDataType = null;
			if (appMsgRet.containsKey("appDataType")) {
				appDataType = appMsgRet.get("appDataType").toString();
			}
			DaoSession daoSession = DBHelper.getSession(app.getApplicationContext(), false);
			MsgDao dao = daoSession.getMsgDao();
			QueryBuilder<Msg> qb = dao.queryBuilder();
			// Takes at most one unread message, matched only by record id. Other unread rows with
			// the same record id stay unread.
			Msg msg = qb.where(MsgDao.Properties.Record_id.eq(appDataId),
					MsgDao.Properties.View_status.eq(0)).limit(1).unique();
			if (msg != null) {
				msg.setView_status(1);
				dao.update(msg);
				// An unknown app code is synced synchronously here, before appMap.get is called on
				// it.
				if (!app.appMap.containsKey(appCode)) {
					app.syncApps();
				}
				MessageHelper.saveMsgGroup("app_msg", app.appMap.get(appCode).getApp_code(),
						true, appDataId, appDataType, null, null,msg.getGroup_name(), null, app);
				BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.chatMsgView", "");
			}
			// Sent even when no unread message matched, so listeners refresh in every case that
			// gets this far.
			BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.appUnreadCountChange", "more");
		} catch (Exception ee) {
			Utility.DebugError(ee);
		}

	}

	/**
	 * 调用选择组织机构控件
	 * 
	 * @param args
	 *            josn字符串
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showTreePicker(String args) {
		HashMap<String, Object> resMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args,
				app.mapTypeToken);
		// isMutiSelect and isSelectAll default to false, title to an empty string and defaultValue
		// to null.
		boolean isMutiSelect;
		if (resMap.containsKey("isMutiSelect")) {
			isMutiSelect = Boolean.parseBoolean(resMap.get("isMutiSelect").toString());
		} else {
			isMutiSelect = false;
		}
		boolean isSelectAll;
		if (resMap.containsKey("isSelectAll")) {
			isSelectAll = Boolean.parseBoolean(resMap.get("isSelectAll").toString());
		} else {
			isSelectAll = false;
		}

		String title;
		if (resMap.containsKey("title")) {
			title = resMap.get("title").toString();
		} else {
			title = "";
		}
		String ids;
		if (resMap.containsKey("defaultValue")) {
			ids = resMap.get("defaultValue").toString();
		} else {
			ids = null;
		}
		// callback is read without a default, so the key is required.
		final String callbackFunction = resMap.get("callback").toString();
		// The picker opens only when "dep" is non-null. The whole argument map goes along as the
		// "data" extra, with the title, ids and flags beside it.
		if (resMap.get("dep") != null) {
			BlankActivity bAct = (BlankActivity) context;
			bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.TreeData.value(), callbackFunction);
			Intent intent = new Intent(context, TreeDataActivity.class);
			intent.putExtra("data", resMap);
			intent.putExtra("title", title);
			intent.putExtra("ids", ids);
			intent.putExtra("isMutiSelect", isMutiSelect);
			intent.putExtra("isSelectAll", isSelectAll);
			CommonUtils.launchActivityForResult(bAct, intent, MediaHelper.ActivityRequestCode.TreeData.value());
		}
	}

	/**
	 * 组织机构数据接口存储本地
	 * 
	 * @param key
	 *            数据键
	 * @param source
	 *            数据内容
	 */
	@JavascriptInterface
	public void setLocalSource(String key, String source) {
		// 获取当前用户id
		String userId = Utility.GetApplication(context).getCurrentUser(false).getUser_id().toString();
		// Cached data is kept per user in the namespace "treedata_" plus the user id, so user 42
		// uses "treedata_42". Save failures are only printed.
		FileCacheHelper treeHelper = new FileCacheHelper(context);
		try {
			treeHelper.save("treedata_" + userId, key, source);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 获取黄页数据
	@JavascriptInterface
	public void getLocalSource(String key, String callback) {
		// 获取当前用户id
		String userId = Utility.GetApplication(context).getCurrentUser(false).getUser_id().toString();
		// Reads from the same per-user namespace as setLocalSource.
		FileCacheHelper treeHelper = new FileCacheHelper(context);
		String json = "";
		try {
			if (treeHelper.isExist("treedata_" + userId, key)) {
				json = treeHelper.get("treedata_" + userId, key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A missing key or a read error leaves json empty, so the page gets callback("").
		WebHelper.CallJs(webView, callback + "(" + toJsString(json) + ");");
	}

	/**
	 * 查看任务详情
	 * 
	 * @param taskid
	 *            任务id
	 * @param canLookAll
	 *            为1时请求所有人查看权限
	 */
	@JavascriptInterface
	public void showTaskDetail(int taskid, int canLookAll) {
		// The task id is sent as text. canLookAll is added only when it equals 1.
		Intent intent = new Intent(context, TaskDetailActivity.class);
		intent.putExtra("taskId", "" + taskid);
		if (canLookAll == 1) {
			intent.putExtra("canLookAll", canLookAll);
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
	}

	/**
	 * 手机微信支付
	 * 
	 * @param args参数
	 */
	@JavascriptInterface
	public void showWxPayByMobile(String args) {
		// Passes the raw arguments to the host. The host must be a BlankActivity.
		BlankActivity bAct = (BlankActivity) context;
		bAct.showWxPayByMobile(args);
	}

	/**
	 * 服务器生成微信支付签名
	 * 
	 * @param args
	 */
	@JavascriptInterface
	public void showWxPayByServer(String args) {
		// Same pass-through to the host as the mobile variant.
		BlankActivity bAct = (BlankActivity) context;
		bAct.showWxPayByServer(args);
	}

	/**
	 * 切换横竖屏
	 */
	@JavascriptInterface
	public void showScreenRotation() {
		// Delegates to the host. The host must be a BlankActivity.
		BlankActivity bAct = (BlankActivity) context;
		bAct.showScreenRotation();
	}

	/**
	 * 将值转换为JS字符串字面量
	 */
	private static String toJsString(Object value) {
		// Quotes any value as a JSON string literal, so it can be pasted into script as one
		// argument. null becomes the text "null" inside quotes.
		return JSONObject.quote(String.valueOf(value));
	}

	/**
	 * 获取最新版本
	 */
	private void checkPhoneVersion() {
		// The loading dialog is shown on the calling thread before the request. Every later path
		// dismisses it from a Handler post.
		final ProgressDialog pd = UIHelper.showLoadingDialog(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					String versionUrl = app.getServerUrl() + "app/dorderio/AndroidParentVersion.html";
					String versionStr = HttpUtil.RequestService(versionUrl);
					Utility.DebugMsg(versionStr);
					HashMap<String, Object> resMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(versionStr,
							app.mapTypeToken);
					String curVer = app.getVersionCode();
					// Any difference from the installed version code triggers the update prompt.
					// Versions are compared as strings for equality, not order.
					if (!curVer.equals(resMap.get("version").toString())) {
						final String downAddress = resMap.get("url").toString();
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, context);
								DialogHelper.AlertDialog(context, "发现新版本,是否进行更新?", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(downAddress));
										context.startActivity(intent);
									}
								});
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, context);
								DialogHelper.AlertDialog(context, "当前已是最新版本!", false, null);
							}
						});

					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "获取版本失败";
				} finally {
					final String finalError = error;
					// Posted in every case but acts only when an error was recorded. On success
					// the earlier post has already dismissed the dialog, and this one does
					// nothing.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!TextUtils.isEmpty(finalError)) {
								UIHelper.dismissLoadingDialog(pd, context);
								ApplicationHelper.Alert(context, finalError);
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 检查更新
	 * 
	 * @param callbackFunction
	 *            回调
	 */
	@JavascriptInterface
	public void onCheckUpdateClick(final String callbackFunction) {
		// Same flow as checkPhoneVersion, but the version comes from the "sys/getClientVersion"
		// service with clientType "androidphone".
		final ProgressDialog pd = UIHelper.showLoadingDialog(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("clientType", "androidphone");
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "getClientVersion", reqMap, app);
					// Code "0" means success. Any other code turns the server's "message" into the
					// error shown by the finally post.
					if (resMap.get("code").toString().equals("0")) {
						final String version = resMap.get("version").toString();
						if (version != null && !version.equals(app.getVersionCode())) {
							final String downAddress = resMap.get("downAddress").toString();
							Utility.DebugMsg(version + "," + downAddress);
							String description = "";
							if (resMap.containsKey("description")) {
								description = resMap.get("description").toString();
							}
							final String finalDescription = description;

							handler.post(new Runnable() {
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd, context);
									DialogHelper.AlertDialog(context, "发现新版本" + version, finalDescription,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int i) {
													// The prompt is dismissed before the download
													// address opens in the browser.
													dialog.dismiss();
													Intent intent = new Intent();
													intent.setAction(Intent.ACTION_VIEW);
													intent.setData(Uri.parse(downAddress));
													context.startActivity(intent);
												}
											});
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd, context);
									ApplicationHelper.Alert(context, "您使用的是最新版本，无需升级");
								}
							});
						}
					} else {
						error = resMap.get("message").toString();
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "获取版本失败";
				} finally {
					// As in checkPhoneVersion, this post dismisses the dialog and alerts only when
					// an error was set.
					final String finalError = error;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!TextUtils.isEmpty(finalError)) {
								UIHelper.dismissLoadingDialog(pd, context);
								ApplicationHelper.Alert(context, finalError);
							}
						}
					});
				}
			}
		}).start();
	}
}
