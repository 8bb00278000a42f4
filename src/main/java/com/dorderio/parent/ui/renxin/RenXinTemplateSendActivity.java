/*
 * Builds the template's form as one row per field and turns the filled form into a taskmsg/send
 * request. Text-kind fields keep their value in their EditText. Picker fields keep theirs in
 * values by field id. Date fields keep theirs only as the text the date picker writes. Voice,
 * location, photos and files are held in their own fields and shown through rows. Each field's
 * picker returns to onActivityResult under a request code of REQUEST_FIELD plus the field's
 * position. When extras are present, they fill values, sendinfo and the file lists before the rows
 * are first drawn, and onSend reads them all back into a single request.
 */
package com.dorderio.parent.ui.renxin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.common.DateTimePickDialogUtil;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.map.ActivityLocationMap;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fills in a template's form and sends it as a 任信 (taskmsg/send with template_id and data, the
 * values keyed "field_<id>" as RenXinTemplateDetailActivity reads them). Extras: id and name of the
 * template; to forward a message also template, data_list, fields, sendinfo, attach and photo.
 * Without fields, the template's fields come from taskmsg/getTemplate. As on the detail screen,
 * the user fields 接收人/抄送/密送 are the receivers, 主题 the title, 内容 the content and the datetime
 * 要求完成时间 the required finish time; voice, location, barcode, photos and files are the
 * message's own.
 */
public class RenXinTemplateSendActivity extends BaseActivity {
	/**
	 * Field i uses request code 100 + i. For example, the third field picks with 102, and
	 * onActivityResult maps that back to the field at position 2.
	 */
	private static final int REQUEST_FIELD = 100;

	private LinearLayout template_layout;
	private Handler handler;
	private int templateId;
	private List<TemplateBean> fields = new ArrayList<TemplateBean>();
	/** The value of each field by its id (pickers); text fields are read from their EditText. */
	private HashMap<Integer, String> values = new HashMap<Integer, String>();
	/**
	 * The row view for each field id. showValue and valueOf find the field's views through it, so
	 * it must be filled before either runs.
	 */
	private HashMap<Integer, View> rows = new HashMap<Integer, View>();
	/**
	 * Set only when forwarding. It supplies the allow flags, confirm_finish and the default
	 * required finish time.
	 */
	private SendInfo sendinfo;
	/**
	 * location is a JSON object string with longitude, latitude and addr, the same form the
	 * location picker returns.
	 */
	private String voiceCode, barcode, location;
	private int voiceSeconds;
	private List<Info> attachs = new ArrayList<Info>();
	private List<Info> photos = new ArrayList<Info>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renxin_template_send);
		handler = new Handler();
		template_layout = (LinearLayout) findViewById(R.id.template_layout);
		Intent intent = getIntent();
		templateId = intent.getIntExtra("id", 0);
		((TextView) findViewById(R.id.txt_title)).setText(intent.getStringExtra("name"));
		if (intent.hasExtra("sendinfo")) {
			sendinfo = (SendInfo) intent.getSerializableExtra("sendinfo");
			voiceCode = sendinfo.getVoice_code();
			voiceSeconds = sendinfo.getVoice_seconds() == null ? 0 : sendinfo.getVoice_seconds();
			barcode = sendinfo.getBarcode();
			if (!TextUtils.isEmpty(sendinfo.getLocation_address())) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("longitude", sendinfo.getLocation_longitude());
				map.put("latitude", sendinfo.getLocation_latitude());
				map.put("addr", sendinfo.getLocation_address());
				// The forwarded location is stored in the same JSON form so that showValue and
				// onSend read both sources alike.
				location = Utility.CreateGson().toJson(map);
			}
		}
		if (intent.hasExtra("attach"))
			attachs.addAll((List<Info>) intent.getSerializableExtra("attach"));
		if (intent.hasExtra("photo"))
			photos.addAll((List<Info>) intent.getSerializableExtra("photo"));
		if (intent.hasExtra("data_list")) {
			// The keys are "field_<id>". substring(6) drops the six-character prefix, for example
			// "field_12" becomes 12. Null values are skipped.
			HashMap<String, Object> data = (HashMap<String, Object>) intent.getSerializableExtra("data_list");
			for (String key : data.keySet()) {
				if (key.startsWith("field_") && data.get(key) != null)
					values.put(Integer.parseInt(key.substring(6)), data.get(key).toString());
			}
		}
		// Fields passed along with a forward are drawn at once. Otherwise they are fetched and
		// drawn when the reply comes back.
		if (intent.hasExtra("fields")) {
			fields.addAll((List<TemplateBean>) intent.getSerializableExtra("fields"));
			showFields();
		} else {
			loadFields();
		}
	}

	private void loadFields() {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("id", templateId);
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/getTemplate", reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						Gson gson = Utility.CreateGson();
						final List<TemplateBean> list = gson.fromJson(gson.toJson(resMap.get("fields")), new TypeToken<ArrayList<TemplateBean>>() {
						}.getType());
						handler.post(new Runnable() {
							public void run() {
								// The list is replaced on the main thread, and showFields rebuilds
								// every row from it.
								fields.clear();
								if (list != null)
									fields.addAll(list);
								showFields();
							}
						});
					} else {
						error = resMap.containsKey("message") ? resMap.get("message").toString() : "模板加载失败";
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					error = "模板加载失败：" + ex.getMessage();
				} finally {
					final String finalError = error;
					handler.post(new Runnable() {
						public void run() {
							UIHelper.dismissLoadingDialog(pd, RenXinTemplateSendActivity.this);
							if (finalError != null)
								ApplicationHelper.Alert(RenXinTemplateSendActivity.this, finalError);
						}
					});
				}
			}
		}).start();
	}

	private static boolean isDate(String type) {
		return type.equals("date") || type.equals("time") || type.equals("datetime");
	}

	/**
	 * Any type not named here, including an unknown one, gets a text box, for example "text",
	 * "textarea" or "barcode".
	 */
	private static boolean isText(String type) {
		return !(isDate(type) || type.equals("user")
				|| type.equals("dep") || type.equals("location") || type.equals("voice") || type.equals("list")
				|| type.equals("switch") || type.equals("photo") || type.equals("camera") || type.equals("file"));
	}

	/** One row per field: an input box for the text kinds, a tappable value for the others. */
	private void showFields() {
		template_layout.removeAllViews();
		rows.clear();
		for (int i = 0; i < fields.size(); i++) {
			final TemplateBean bean = fields.get(i);
			// The code is fixed at build time by position, so fields and rows must keep the same
			// order until a result returns.
			final int request = REQUEST_FIELD + i;
			View row = getLayoutInflater().inflate(R.layout.renxin_template_field, null);
			((TextView) row.findViewById(R.id.tv_label)).setText(bean.getName());
			EditText et_value = (EditText) row.findViewById(R.id.et_value);
			TextView tv_value = (TextView) row.findViewById(R.id.tv_value);
			String type = bean.getType();
			if (isText(type)) {
				tv_value.setVisibility(View.GONE);
				// A barcode field shows the message's barcode rather than any value from
				// data_list.
				if (type.equals("barcode"))
					et_value.setText(barcode);
				else if (values.containsKey(bean.getId()))
					et_value.setText(values.get(bean.getId()));
				if (type.equals("textarea")) {
					et_value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					et_value.setMinLines(3);
				} else if (type.equals("number") || type.equals("money")) {
					et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				} else if (type.equals("password")) {
					et_value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else if (type.equals("mobile") || type.equals("tel")) {
					et_value.setInputType(InputType.TYPE_CLASS_PHONE);
				}
			} else {
				et_value.setVisibility(View.GONE);
				tv_value.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onFieldClick(bean, request, (TextView) v);
					}
				});
			}
			// The row is stored before showValue, which looks it up by field id.
			rows.put(bean.getId(), row);
			template_layout.addView(row);
			showValue(bean);
		}
	}

	private void onFieldClick(TemplateBean bean, int request, TextView tv) {
		String type = bean.getType();
		String value = values.get(bean.getId());
		if (isDate(type)) {
			// The date picker writes straight into tv and never into values. valueOf therefore
			// reads dates from the view.
			new DateTimePickDialogUtil(this, value == null ? "" : value).dateTimePicKDialog(tv);
		} else if (type.equals("user")) {
			// The ids already picked are passed in so that the selector opens with them chosen.
			ApplicationHelper.openUserSelector(this, bean.getName(), idsOf(value), null, false, false, true, true, request);
		} else if (type.equals("dep")) {
			ApplicationHelper.openDepSelector(this, bean.getName(), idsOf(value), true, true, request);
		} else if (type.equals("list") || type.equals("switch")) {
			// The list screen gets the field itself and the comma-joined values already checked.
			Intent intent = new Intent(this, RenXinDataListActivity.class);
			intent.putExtra("data_list", bean);
			intent.putExtra("check_values", value);
			startActivityForResult(intent, request);
		} else if (type.equals("location")) {
			// Location, voice, photo and file use the shared MediaHelper codes, so their results
			// do not depend on the field's position.
			CommonUtils.launchActivityForResult(this, new Intent(this, ActivityLocationMap.class), MediaHelper.ActivityRequestCode.LocationMap.value());
		} else if (type.equals("voice")) {
			MediaHelper.OpenAudioRecorder(this);
		} else if (type.equals("photo") || type.equals("camera")) {
			MediaHelper.SelectorPhoto(this, 9, false);
		} else if (type.equals("file")) {
			MediaHelper.SelectorFiles(this, 9, false, false);
		}
	}

	/** The ids of a user or department value (a JSON array of {id, name}), joined with ",". */
	private static String idsOf(String value) {
		// For example, items with ids a and b give "a,b", and an empty value gives "".
		String ids = "";
		for (HashMap<String, Object> item : itemsOf(value))
			ids += (ids.equals("") ? "" : ",") + item.get("id");
		return ids;
	}

	private static List<HashMap<String, Object>> itemsOf(String value) {
		// A null or empty value gives an empty list, so callers can loop without a check.
		if (TextUtils.isEmpty(value))
			return new ArrayList<HashMap<String, Object>>();
		return Utility.CreateGson().fromJson(value, new TypeToken<ArrayList<HashMap<String, Object>>>() {
		}.getType());
	}

	/** Shows a picker field's value as its texts, names, seconds or file count. */
	private void showValue(TemplateBean bean) {
		String type = bean.getType();
		if (isText(type))
			return;
		TextView tv = (TextView) rows.get(bean.getId()).findViewById(R.id.tv_value);
		String value = values.get(bean.getId());
		String text = "";
		// The forwarded required finish time is shown only while no value for this field came from
		// data_list.
		if (type.equals("datetime") && bean.getName().equals("要求完成时间") && sendinfo != null && sendinfo.getRequire_finish_time() != null && value == null) {
			text = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(sendinfo.getRequire_finish_time());
		} else if (type.equals("user") || type.equals("dep")) {
			for (HashMap<String, Object> item : itemsOf(value))
				text += (text.equals("") ? "" : "、") + item.get("name");
		} else if ((type.equals("list") || type.equals("switch")) && value != null) {
			// The stored value is comma-joined values, and each is shown as the text at the same
			// index. For example, values "1,2,3", texts "A,B,C" and value "3,1" show "C、A". A
			// value with no match is dropped.
			String[] texts = bean.getTexts().split(",");
			String[] vals = bean.getValues().split(",");
			for (String v : value.split(","))
				for (int i = 0; i < vals.length && i < texts.length; i++)
					if (vals[i].equals(v))
						text += (text.equals("") ? "" : "、") + texts[i];
		} else if (type.equals("location")) {
			if (location != null) {
				HashMap<String, Object> map = Utility.CreateGson().fromJson(location, app.mapTypeToken);
				text = String.valueOf(map.get("addr"));
			}
		} else if (type.equals("voice")) {
			text = TextUtils.isEmpty(voiceCode) ? "" : voiceSeconds + "″";
		} else if (type.equals("photo") || type.equals("camera")) {
			// Photos and files show only their count, for example "3张" or "2个".
			text = photos.isEmpty() ? "" : photos.size() + "张";
		} else if (type.equals("file")) {
			text = attachs.isEmpty() ? "" : attachs.size() + "个";
		} else if (value != null) {
			// Any remaining picker type shows its raw stored value.
			text = value;
		}
		tv.setText(text);
	}

	/** The value of a field now: the text typed, the picked value or the date shown. */
	private String valueOf(TemplateBean bean) {
		View row = rows.get(bean.getId());
		if (isText(bean.getType()))
			return ((EditText) row.findViewById(R.id.et_value)).getText().toString().trim();
		if (isDate(bean.getType())) {
			// The picker text is "yyyy-MM-dd HH:mm", which is 16 characters. A date field keeps
			// the first 10 and a time field keeps HH:mm from 11 to 16. Shorter text is returned as
			// it is.
			String text = ((TextView) row.findViewById(R.id.tv_value)).getText().toString();
			if (text.length() >= 16 && bean.getType().equals("date"))
				return text.substring(0, 10);
			if (text.length() >= 16 && bean.getType().equals("time"))
				return text.substring(11, 16);
			return text;
		}
		return values.get(bean.getId());
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		} else if (v.getId() == R.id.btn_ok) {
			onSend();
		}
	}

	private void onSend() {
		final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The template name is the title unless a 主题 field has a value.
		String title = getIntent().getStringExtra("name");
		String to = "", cc = "", bcc = "";
		for (TemplateBean bean : fields) {
			String value = valueOf(bean);
			String type = bean.getType();
			String name = bean.getName();
			// These three user fields become receiver id lists and are kept out of data.
			if (type.equals("user") && (name.equals("接收人") || name.equals("抄送") || name.equals("密送"))) {
				if (name.equals("接收人"))
					to = idsOf(value);
				else if (name.equals("抄送"))
					cc = idsOf(value);
				else
					bcc = idsOf(value);
			} else if (type.equals("datetime") && name.equals("要求完成时间")) {
				// The seconds are added to match the server's format. An empty time is left out.
				if (!TextUtils.isEmpty(value))
					reqMap.put("require_finish_time", value + ":00");
			} else if (type.equals("barcode")) {
				// The barcode is always sent, even when empty.
				reqMap.put("barcode", value);
			} else if (!TextUtils.isEmpty(value)) {
				data.put("field_" + bean.getId(), value);
				if (name.equals("主题"))
					title = value;
				else if (name.equals("内容"))
					reqMap.put("content", value);
			}
		}
		// The check runs after the loop because the receiver field can sit anywhere in the form.
		if (TextUtils.isEmpty(to)) {
			ApplicationHelper.Alert(this, "请选择接收人");
			return;
		}
		reqMap.put("template_id", templateId);
		reqMap.put("draft", 0);
		reqMap.put("title", title);
		reqMap.put("receiversId", to);
		reqMap.put("ccId", cc);
		reqMap.put("bccId", bcc);
		reqMap.put("data", data);
		// Without a forwarded message every allow flag is 1. With one, only an explicit 0 turns a
		// flag off.
		reqMap.put("allow_reply", sendinfo == null || !Integer.valueOf(0).equals(sendinfo.getAllow_reply()) ? 1 : 0);
		reqMap.put("allow_forward", sendinfo == null || !Integer.valueOf(0).equals(sendinfo.getAllow_forward()) ? 1 : 0);
		reqMap.put("allow_circulate", sendinfo == null || !Integer.valueOf(0).equals(sendinfo.getAllow_circulate()) ? 1 : 0);
		reqMap.put("allow_assign", sendinfo == null || !Integer.valueOf(0).equals(sendinfo.getAllow_assign()) ? 1 : 0);
		// confirm_finish is copied as it is, and 0 is used when there is no forwarded value.
		reqMap.put("confirm_finish", sendinfo == null || sendinfo.getConfirm_finish() == null ? 0 : sendinfo.getConfirm_finish());
		if (!TextUtils.isEmpty(voiceCode)) {
			reqMap.put("voice_code", voiceCode);
			reqMap.put("voice_seconds", voiceSeconds);
		}
		if (location != null) {
			// The stored JSON is split into three string parameters, each taken with
			// String.valueOf.
			HashMap<String, Object> map = Utility.CreateGson().fromJson(location, app.mapTypeToken);
			reqMap.put("location_longitude", String.valueOf(map.get("longitude")));
			reqMap.put("location_latitude", String.valueOf(map.get("latitude")));
			reqMap.put("location_address", String.valueOf(map.get("addr")));
		}
		reqMap.put("attachs", attachs);
		reqMap.put("photos", photos);
		final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在发送，请稍候...");
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				try {
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/send", reqMap, app);
					// A null error means success, and the posted runnable chooses between the
					// alert and closing with RESULT_OK.
					if (!resMap.get("code").toString().equals("0"))
						error = resMap.containsKey("message") ? resMap.get("message").toString() : "发送失败";
				} catch (Exception ex) {
					Utility.DebugError(ex);
					error = "发送失败：" + ex.getMessage();
				}
				final String finalError = error;
				handler.post(new Runnable() {
					public void run() {
						UIHelper.dismissLoadingDialog(pd, RenXinTemplateSendActivity.this);
						if (finalError != null) {
							ApplicationHelper.Alert(RenXinTemplateSendActivity.this, finalError);
						} else {
							Toast.makeText(RenXinTemplateSendActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK);
							finish();
						}
					}
				});
			}
		}).start();
	}

	private void addFile(String path, boolean isPhoto) {
		// Same as on the plain send screen: a code is made on the device, the file is uploaded
		// under it, and its Info is kept for the request.
		File file = new File(path);
		String code = Utility.GetGUID();
		IMHelper.uploadAttach(app, isPhoto ? "taskmsg.photo" : "taskmsg.file", path, code, 0, true);
		(isPhoto ? photos : attachs).add(new Info(code, file.getName(), file.length()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null)
			return;
		// A code in the field range gives that field's new value. The list screen returns it as
		// "values" and the selectors as "args".
		if (requestCode >= REQUEST_FIELD && requestCode < REQUEST_FIELD + fields.size()) {
			TemplateBean bean = fields.get(requestCode - REQUEST_FIELD);
			values.put(bean.getId(), data.getStringExtra(data.hasExtra("values") ? "values" : "args"));
		} else if (requestCode == MediaHelper.ActivityRequestCode.LocationMap.value()) {
			if (data.getStringExtra("location") != null)
				location = data.getStringExtra("location");
		} else if (requestCode == MediaHelper.ActivityRequestCode.AudioRecorder.value()) {
			// A new recording replaces the earlier voice code, so only the last clip is sent.
			voiceCode = Utility.GetGUID();
			voiceSeconds = data.getIntExtra("second", 0);
			IMHelper.uploadAttach(app, "taskmsg.voice", data.getStringExtra("path"), voiceCode, 0, true);
		} else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
			List<PhotoModel> list = (List<PhotoModel>) data.getSerializableExtra("photos");
			if (list != null)
				for (PhotoModel photo : list)
					addFile(photo.getOriginalPath(), true);
		} else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
			List<String> paths = (List<String>) data.getSerializableExtra("data");
			if (paths != null)
				for (String path : paths)
					addFile(path, false);
		}
		// Date fields are skipped because showValue would replace the text their picker wrote with
		// the empty stored value.
		for (TemplateBean bean : fields)
			if (!isDate(bean.getType()))
				showValue(bean);
	}
}
