/*
 * Runs a compose form whose fields can be filled from three sources: the extras, a draft fetched
 * from the server, or pickers that return through onActivityResult. Receiver ids live in the tags
 * of the to/cc/bcc views, and the chosen voice, files and photos live in fields. onSave reads both
 * into a single taskmsg/send request. Both network calls run on a plain Thread and post every UI
 * change back through handler, so views are touched only on the main thread. goBack is the one
 * exit for the back button, the toolbar and a successful save.
 */
package com.dorderio.parent.ui.renxin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.common.DateTimePickDialogUtil;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.photoselector.model.PhotoModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Writes and sends a plain 任信 (taskmsg/send) or keeps it as a draft (taskmsg/send with draft 1).
 * Extras: sendinfo, attach and photo (a message forwarded from RenXinDetailActivity), chatMsg (a chat
 * message: its text or file), draftId (a draft, read with taskmsg/get) and isRebackMessage (back
 * returns the main screen to its message tab). Files are uploaded as soon as they are chosen and
 * the message names them by their codes.
 */
public class RenXinSendActivity extends BaseActivity {
	/**
	 * Each receiver picker gets its own request code so that onActivityResult can tell which
	 * line's ids came back.
	 */
	private static final int REQUEST_TO = 1000, REQUEST_CC = 1001, REQUEST_BCC = 1002;

	private EditText et_title, et_content;
	private TextView tv_to, tv_cc, tv_bcc, tv_requireFinishTime, tv_voice, tv_attach;
	private Switch sw_reply, sw_forward, sw_circulate, sw_assign, sw_confirm;
	private Handler handler;
	/**
	 * 0 means a new message. Any other value is sent as "id" so that the server stores the result
	 * under that draft.
	 */
	private int draftId;
	private boolean isRebackMessage;
	/**
	 * Code under which the recorded clip was uploaded. Empty or null means there is no voice, and
	 * it is then left out of the request.
	 */
	private String voiceCode;
	private int voiceSeconds;
	/**
	 * Each entry holds the upload code, the file name and the size of one chosen file or photo.
	 * These lists are sent as they stand in "attachs" and "photos".
	 */
	private List<Info> attachs = new ArrayList<Info>();
	private List<Info> photos = new ArrayList<Info>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renxin_send);
		handler = new Handler();
		((TextView) findViewById(R.id.txt_title)).setText("写任信");
		et_title = (EditText) findViewById(R.id.et_title);
		et_content = (EditText) findViewById(R.id.et_content);
		tv_to = (TextView) findViewById(R.id.tv_to);
		tv_cc = (TextView) findViewById(R.id.tv_cc);
		tv_bcc = (TextView) findViewById(R.id.tv_bcc);
		tv_requireFinishTime = (TextView) findViewById(R.id.tv_requireFinishTime);
		tv_voice = (TextView) findViewById(R.id.tv_voice);
		tv_attach = (TextView) findViewById(R.id.tv_attach);
		sw_reply = (Switch) findViewById(R.id.sw_reply);
		sw_forward = (Switch) findViewById(R.id.sw_forward);
		sw_circulate = (Switch) findViewById(R.id.sw_circulate);
		sw_assign = (Switch) findViewById(R.id.sw_assign);
		sw_confirm = (Switch) findViewById(R.id.sw_confirm);
		// The tags hold comma-joined receiver ids. Starting them at "" lets onSave and the pickers
		// call getTag().toString() before anything is chosen.
		tv_to.setTag("");
		tv_cc.setTag("");
		tv_bcc.setTag("");

		Intent intent = getIntent();
		isRebackMessage = intent.getBooleanExtra("isRebackMessage", false);
		if (intent.hasExtra("sendinfo")) {
			SendInfo sendinfo = (SendInfo) intent.getSerializableExtra("sendinfo");
			// showSendInfo copies the forwarded title first. The next line then replaces it with
			// the "转发：" prefixed form.
			showSendInfo(sendinfo, (List<Info>) intent.getSerializableExtra("attach"), (List<Info>) intent.getSerializableExtra("photo"));
			et_title.setText("转发：" + sendinfo.getTitle());
		}
		if (intent.hasExtra("chatMsg")) {
			Msg msg = (Msg) intent.getSerializableExtra("chatMsg");
			// A chat file is uploaded again as a new attachment, and it counts as a photo only
			// when its content_type is "image". Other chat messages give only their text.
			if (msg.getType().equals("im_file")) {
				addFile(msg.getFile_path(), "image".equals(msg.getContent_type()));
			} else {
				et_content.setText(msg.getContent());
			}
		}
		draftId = intent.getIntExtra("draftId", 0);
		if (draftId != 0) {
			// The draft arrives later on the handler. Its showSendInfo therefore replaces whatever
			// the extras put into the form.
			loadDraft();
		}
		// Shows whatever voice and files the extras gave. loadDraft calls this again once its
		// reply is in.
		showFiles();
	}

	/** Fills the form from a message: its text, voice clip, files and photos, and its flags. */
	private void showSendInfo(SendInfo sendinfo, List<Info> attach, List<Info> photo) {
		et_title.setText(sendinfo.getTitle());
		et_content.setText(sendinfo.getContent());
		if (!TextUtils.isEmpty(sendinfo.getVoice_code())) {
			voiceCode = sendinfo.getVoice_code();
			voiceSeconds = sendinfo.getVoice_seconds() == null ? 0 : sendinfo.getVoice_seconds();
		}
		if (sendinfo.getRequire_finish_time() != null)
			tv_requireFinishTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(sendinfo.getRequire_finish_time()));
		// Only an explicit 0 turns an allow switch off, so null counts as allowed. confirm_finish
		// works the other way: it is on only when the value is exactly 1.
		sw_reply.setChecked(!Integer.valueOf(0).equals(sendinfo.getAllow_reply()));
		sw_forward.setChecked(!Integer.valueOf(0).equals(sendinfo.getAllow_forward()));
		sw_circulate.setChecked(!Integer.valueOf(0).equals(sendinfo.getAllow_circulate()));
		sw_assign.setChecked(!Integer.valueOf(0).equals(sendinfo.getAllow_assign()));
		sw_confirm.setChecked(Integer.valueOf(1).equals(sendinfo.getConfirm_finish()));
		// Clearing first makes a loaded message replace the lists rather than add to them.
		attachs.clear();
		photos.clear();
		if (attach != null)
			attachs.addAll(attach);
		if (photo != null)
			photos.addAll(photo);
	}

	private void showFiles() {
		// The voice shows as its length in seconds, for example 12 gives "12″". The names are
		// joined with "、", files first and then photos.
		tv_voice.setText(TextUtils.isEmpty(voiceCode) ? "" : voiceSeconds + "″");
		String names = "";
		for (Info info : attachs) {
			names += (names.equals("") ? "" : "、") + info.getName();
		}
		for (Info info : photos) {
			names += (names.equals("") ? "" : "、") + info.getName();
		}
		tv_attach.setText(names);
	}

	private void showReceivers(TextView tv, String ids) {
		// The tag keeps the ids for onSave and the text shows their names. setError(null) clears
		// an earlier "请选择接收人" mark.
		tv.setTag(ids == null ? "" : ids);
		tv.setText(TextUtils.isEmpty(ids) ? "" : UserHelper.getUserNamesByIds(ids, this, false, false));
		tv.setError(null);
	}

	/** A draft is read back with taskmsg/get: its text, receivers, voice, files and photos. */
	private void loadDraft() {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			public void run() {
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("id", draftId);
					final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/get", reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						Gson gson = Utility.CreateGson();
						final SendInfo sendinfo = gson.fromJson(gson.toJson(resMap.get("sendInfo")), SendInfo.class);
						final List<ReceiverInfo> receivers = gson.fromJson(gson.toJson(resMap.get("receiversInfo")), new TypeToken<ArrayList<ReceiverInfo>>() {
						}.getType());
						final List<Info> attach = gson.fromJson(gson.toJson(resMap.get("attachs")), new TypeToken<ArrayList<Info>>() {
						}.getType());
						final List<Info> photo = gson.fromJson(gson.toJson(resMap.get("photos")), new TypeToken<ArrayList<Info>>() {
						}.getType());
						handler.post(new Runnable() {
							public void run() {
								showSendInfo(sendinfo, attach, photo);
								// Each receiver is bucketed by receiver_type: 0 is to, 1 is cc and
								// 2 is bcc. For example, (0,5), (0,7), (1,9) give "5,7", "9" and
								// "".
								String[] ids = {"", "", ""};
								if (receivers != null) {
									for (ReceiverInfo r : receivers) {
										int type = r.getReceiver_type();
										ids[type] += (ids[type].equals("") ? "" : ",") + r.getReceiver_id();
									}
								}
								showReceivers(tv_to, ids[0]);
								showReceivers(tv_cc, ids[1]);
								showReceivers(tv_bcc, ids[2]);
								showFiles();
							}
						});
					} else {
						// alert posts to the handler because this code runs off the main thread.
						alert(resMap.containsKey("message") ? resMap.get("message").toString() : "加载草稿失败");
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					alert("加载草稿失败：" + ex.getMessage());
				} finally {
					// The finally block dismisses the dialog on success, server error and
					// exception alike. It is posted after the fill runnable, so the form is filled
					// before the dialog closes.
					handler.post(new Runnable() {
						public void run() {
							UIHelper.dismissLoadingDialog(pd, RenXinSendActivity.this);
						}
					});
				}
			}
		}).start();
	}

	private void alert(final String message) {
		handler.post(new Runnable() {
			public void run() {
				ApplicationHelper.Alert(RenXinSendActivity.this, message);
			}
		});
	}

	/** Uploads a chosen file at once (taskmsg.photo or taskmsg.file) and keeps its code. */
	private void addFile(String path, boolean isPhoto) {
		// The code is made on the device and given to the upload. The message later names the file
		// only by this code and the recorded name and size.
		File file = new File(path);
		String code = Utility.GetGUID();
		IMHelper.uploadAttach(app, isPhoto ? "taskmsg.photo" : "taskmsg.file", path, code, 0, true);
		(isPhoto ? photos : attachs).add(new Info(code, file.getName(), file.length()));
	}

	public void onLineToClick(View v) {
		// The current tag is passed in so that the picker opens with the ids already chosen.
		ApplicationHelper.openUserSelector(this, "选择接收人", tv_to.getTag().toString(), null, false, false, REQUEST_TO);
	}

	public void onLineCCClick(View v) {
		ApplicationHelper.openUserSelector(this, "选择抄送人", tv_cc.getTag().toString(), null, false, false, REQUEST_CC);
	}

	public void onLineBCCClick(View v) {
		ApplicationHelper.openUserSelector(this, "选择密送人", tv_bcc.getTag().toString(), null, false, false, REQUEST_BCC);
	}

	public void onLineRequireFinishTimeClick(View v) {
		// The picker writes "yyyy-MM-dd HH:mm" straight into the view. onSave reads it back from
		// there and adds ":00".
		new DateTimePickDialogUtil(this, tv_requireFinishTime.getText().toString()).dateTimePicKDialog(tv_requireFinishTime);
	}

	public void onRecordClick(View v) {
		MediaHelper.OpenAudioRecorder(this);
	}

	public void onPhotoClick(View v) {
		// Up to 9 photos, or 9 files below, per pick. Every pick adds to the lists already held.
		MediaHelper.SelectorPhoto(this, 9, false);
	}

	public void onAttachClick(View v) {
		MediaHelper.SelectorFiles(this, 9, false, false);
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_ok) {
			onSave(0);
		}
	}

	public void onDraftClick(View v) {
		onSave(1);
	}

	/** draft 0 sends the message, draft 1 keeps it as a draft (which needs only a title). */
	private void onSave(final int draft) {
		// Only the title is trimmed, so content made of spaces still counts as content.
		final String title = et_title.getText().toString().trim();
		final String content = et_content.getText().toString();
		final String finishTime = tv_requireFinishTime.getText().toString();
		if (TextUtils.isEmpty(title)) {
			et_title.setError("请输入标题");
			et_title.requestFocus();
			return;
		}
		// Sending needs a receiver and at least one of text, voice, file or photo. A draft needs
		// only the title.
		if (draft == 0 && TextUtils.isEmpty(tv_to.getTag().toString())) {
			tv_to.setError("请选择接收人");
			tv_to.requestFocus();
			return;
		}
		if (draft == 0 && TextUtils.isEmpty(content) && TextUtils.isEmpty(voiceCode) && attachs.isEmpty() && photos.isEmpty()) {
			et_content.setError("请输入内容");
			et_content.requestFocus();
			return;
		}
		final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
		if (draftId != 0)
			reqMap.put("id", draftId);
		reqMap.put("draft", draft);
		reqMap.put("title", title);
		reqMap.put("content", content);
		reqMap.put("receiversId", tv_to.getTag().toString());
		reqMap.put("ccId", tv_cc.getTag().toString());
		reqMap.put("bccId", tv_bcc.getTag().toString());
		if (!TextUtils.isEmpty(finishTime))
			reqMap.put("require_finish_time", finishTime + ":00");
		reqMap.put("allow_reply", sw_reply.isChecked() ? 1 : 0);
		reqMap.put("allow_forward", sw_forward.isChecked() ? 1 : 0);
		reqMap.put("allow_circulate", sw_circulate.isChecked() ? 1 : 0);
		reqMap.put("allow_assign", sw_assign.isChecked() ? 1 : 0);
		reqMap.put("confirm_finish", sw_confirm.isChecked() ? 1 : 0);
		if (!TextUtils.isEmpty(voiceCode)) {
			reqMap.put("voice_code", voiceCode);
			reqMap.put("voice_seconds", voiceSeconds);
		}
		reqMap.put("attachs", attachs);
		reqMap.put("photos", photos);
		// The dialog stays up until one of the two posted runnables below dismisses it.
		final ProgressDialog pd = UIHelper.showLoadingDialog(this, draft == 0 ? "正在发送，请稍候..." : "正在保存，请稍候...");
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				try {
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/send", reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {
							public void run() {
								UIHelper.dismissLoadingDialog(pd, RenXinSendActivity.this);
								Toast.makeText(RenXinSendActivity.this, draft == 0 ? "发送成功" : "已存草稿", Toast.LENGTH_SHORT).show();
								// The result is set before goBack finishes the activity, so the
								// caller receives RESULT_OK only after a save succeeds.
								setResult(RESULT_OK);
								goBack();
							}
						});
						// This return skips the error post, because the success runnable has
						// already dismissed the dialog.
						return;
					}
					// The server's own message is preferred. Otherwise a generic text is used,
					// chosen by whether this was a send or a draft.
					error = resMap.containsKey("message") ? resMap.get("message").toString() : (draft == 0 ? "发送失败" : "保存失败");
				} catch (Exception ex) {
					Utility.DebugError(ex);
					error = (draft == 0 ? "发送失败：" : "保存失败：") + ex.getMessage();
				}
				final String finalError = error;
				handler.post(new Runnable() {
					public void run() {
						UIHelper.dismissLoadingDialog(pd, RenXinSendActivity.this);
						ApplicationHelper.Alert(RenXinSendActivity.this, finalError);
					}
				});
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void goBack() {
		// The broadcast is sent before finish, and only when the screen was opened with
		// isRebackMessage.
		if (isRebackMessage)
			BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.dorderio.parent.rebackMessageTab", "");
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or one that returns no data, changes nothing.
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == REQUEST_TO) {
			showReceivers(tv_to, data.getStringExtra("args"));
		} else if (requestCode == REQUEST_CC) {
			showReceivers(tv_cc, data.getStringExtra("args"));
		} else if (requestCode == REQUEST_BCC) {
			showReceivers(tv_bcc, data.getStringExtra("args"));
		} else if (requestCode == MediaHelper.ActivityRequestCode.AudioRecorder.value()) {
			// A new recording gets a new code and replaces the previous voice. Only the last clip
			// is sent.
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
		// Refreshes the voice and file line after every handled result, whichever picker it came
		// from.
		showFiles();
	}
}
