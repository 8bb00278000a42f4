/*
 * Composes a mail and sends it through MailUtil.send, using the account saved under "<user
 * id>_mail". onCreate prefills the receiver, subject, text and attachment list from the extras.
 * The picker screens return addresses through onActivityResult, which appends them to the To or Cc
 * field. send() checks the account and receiver on the main thread, then on a worker downloads any
 * attachment missing from the cache, sends, and reports back through the handler.
 */
package com.dorderio.parent.ui.mail;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.renxin.Info;
import com.dorderio.parent.ui.renxin.SendInfo;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 写邮件 from the signed-in account. Extras: email (the first receiver), or a 任信 to forward:
 * data (SendInfo: its title and content) and taskmsg (its attachments, List of Info, fetched from
 * the server and attached). Receivers are typed, or picked from the org (SelectMailContactsActivity)
 * or the mail accounts (AddMailUserActivity); several are split by ";".
 */
public class MailSendActivity extends BaseActivity {
	private EditText editTo, editCc, editSubject, editContent;
	/**
	 * Empty unless the "taskmsg" extra replaces it; send() reads it from the worker thread.
	 */
	private List<Info> attachs = new ArrayList<Info>();
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calls_mail_send);
		((TextView) findViewById(R.id.txt_title)).setText("写邮件");
		Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setText("发送");
		btnMore.setVisibility(View.VISIBLE);
		editTo = (EditText) findViewById(R.id.et_to);
		editCc = (EditText) findViewById(R.id.et_cc);
		editSubject = (EditText) findViewById(R.id.et_subject);
		editContent = (EditText) findViewById(R.id.et_content);
		handler = new Handler();

		Intent intent = getIntent();
		if (intent.hasExtra("email"))
			editTo.setText(intent.getStringExtra("email"));
		if (intent.hasExtra("data")) {
			SendInfo info = (SendInfo) intent.getSerializableExtra("data");
			editSubject.setText(info.getTitle());
			if (info.getContent() != null)
				editContent.setText("1".equals(info.getIs_html()) ? Html.fromHtml(info.getContent()).toString() : info.getContent());
		}
		if (intent.hasExtra("taskmsg")) {
			attachs = (List<Info>) intent.getSerializableExtra("taskmsg");
			String names = "";
			for (Info attach : attachs)
				names += (names.equals("") ? "" : ", ") + attach.getName();
			TextView tvAttach = (TextView) findViewById(R.id.tv_attach);
			tvAttach.setText("附件:" + names);
			// An empty attachment list hides the line.
			tvAttach.setVisibility(attachs.size() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/** Picks receivers for the row of the tapped button. */
	public void onAddClick(View v) {
		// The cc button fills Cc and any other button fills To; the type travels to the picker and
		// comes back with its result.
		final String type = v.getId() == R.id.btn_add_cc ? "cc" : "to";
		new DialogHelper(this, "从通讯录选择", "从邮箱账号选择").showChoiceDialog(new DialogHelper.OnChoiceDialogListener() {
			@Override
			public void onClick(int index) {
				// Choice 0 opens the org picker and any other choice opens the account picker;
				// both answer with request code 1001.
				Intent intent = new Intent(MailSendActivity.this, index == 0 ? SelectMailContactsActivity.class : AddMailUserActivity.class);
				intent.putExtra("type", type);
				startActivityForResult(intent, 1001);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores cancelled picks and empty results; the picker must return the chosen addresses
		// in "data".
		if (requestCode == 1001 && resultCode == RESULT_OK && !TextUtils.isEmpty(data.getStringExtra("data"))) {
			// The returned "type" chooses the field, so a result without it goes to To.
			EditText edit = "cc".equals(data.getStringExtra("type")) ? editCc : editTo;
			String value = edit.getText().toString().trim();
			// Adds ";" only when the field has text that doesn't already end in one: "A" plus "B"
			// gives "A;B", and "A;" plus "B" also gives "A;B".
			edit.setText(value.equals("") || value.endsWith(";") ? value + data.getStringExtra("data") : value + ";" + data.getStringExtra("data"));
		}
	}

	private void send() {
		// Without a saved account the user is sent to sign in and nothing is sent; the typed mail
		// stays on screen.
		final MailBean bean = MailUtil.getData(this, app.getCurrentUser(false).getUser_id() + "_mail");
		if (bean == null) {
			startActivity(new Intent(this, MailHomeActivity.class));
			return;
		}
		final String to = editTo.getText().toString().trim();
		if (TextUtils.isEmpty(to)) {
			editTo.setError("请输入收件人");
			editTo.requestFocus();
			return;
		}
		final String cc = editCc.getText().toString().trim();
		// Subject and text are not trimmed; only the address fields are.
		final String subject = editSubject.getText().toString();
		final String content = editContent.getText().toString();
		final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在发送...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					List<String> files = new ArrayList<String>();
					for (Info attach : attachs) {
						// Each attachment is cached under its own code, so a file already
						// downloaded is reused and same-named files with different codes don't
						// collide.
						String path = FileHelper.getCacheDir("attach/" + attach.getCode() + "/") + attach.getName();
						if (!new File(path).exists()) {
							// The download URL carries the session id; a non-zero code stops the
							// whole send, with the attachment's name in the error.
							HashMap<String, Object> resMap = ServerHelper.downloadFromUrl(app.getServerUrl() + "TaskMsgDownload?fileCode="
									+ attach.getCode() + "&sessionId=" + app.getSessionId(), path, app, null);
							if (!resMap.get("code").toString().equals("0"))
								throw new Exception("附件" + attach.getName() + "下载失败");
						}
						files.add(path);
					}
					// Runs only after every attachment is local, with files in the same order as
					// attachs.
					MailUtil.send(bean, to, cc, subject, content, files);
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "发送失败:" + e.getMessage();
				}
				final String finalError = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						UIHelper.dismissLoadingDialog(pd, MailSendActivity.this);
						if (finalError != null) {
							ApplicationHelper.Alert(MailSendActivity.this, finalError);
						} else {
							// On success a toast shows and the screen closes; on failure it stays
							// open with the text kept.
							ApplicationHelper.toastShort(MailSendActivity.this, "发送成功");
							finish();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Back closes the screen, and the "发送" button sends.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back)
			finish();
		else if (v.getId() == R.id.btn_more)
			send();
	}
}
