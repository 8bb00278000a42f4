/*
 * Loads the user's mail accounts on a worker thread and shows them with a trailing "添加邮箱账号" row.
 * That row is appended even when loading fails, so an address can still be added. Tapping a listed
 * account turns it into a MailBean through MailUtil.fromAccount, while the add row asks for an
 * address and password. Both paths meet in signIn, which opens and closes an IMAP connection as a
 * check and only then saves the bean under "<user id>_mail". MailActivity then starts and this
 * screen finishes with RESULT_OK.
 */
package com.dorderio.parent.ui.mail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 邮箱: signing in to a mail account. Lists the user's accounts (mail:getList) and a row
 * "添加邮箱账号" for another address of the providers EmailServiceEnity knows. Once the server
 * takes the account's name and password it is kept as the user's mail account and the mailbox
 * (MailActivity) opens.
 */
public class MailHomeActivity extends BaseActivity {
	/**
	 * Clicks are told apart by comparing a row's account with this text, so a server account with
	 * exactly this name would open the add dialog.
	 */
	private static final String ADD = "添加邮箱账号";
	/**
	 * Backing list of the adapter; its contents are replaced only on the main thread.
	 */
	private List<MailAccount> elements = new ArrayList<MailAccount>();
	private MailAccountAdapter adapter;
	private TextView notice;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_mailuser_activity);
		((TextView) findViewById(R.id.txt_title)).setText("邮箱账号");
		notice = (TextView) findViewById(R.id.notice);
		handler = new Handler();
		ListView listView = (ListView) findViewById(R.id.listview);
		adapter = new MailAccountAdapter(this, elements);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MailAccount account = elements.get(position);
				if (account.getAccount().equals(ADD))
					onAddAccount();
				else
					signIn(MailUtil.fromAccount(account));
			}
		});
		getAccountDatas();
	}

	/**
	 * On a non-zero code the server's message is shown in the notice, and on any exception a fixed
	 * text is shown.
	 */
	private void getAccountDatas() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<MailAccount> accounts = new ArrayList<MailAccount>();
				String message = null;
				try {
					HashMap<String, Object> resMap = ServerHelper.RequestService("mail", "getList", ServerHelper.createArgsMap(app, true), app);
					if (resMap.get("code").toString().equals("0")) {
						Gson gson = Utility.CreateGson();
						List<MailAccount> rows = gson.fromJson(gson.toJson(resMap.get("rows")),
								new TypeToken<ArrayList<MailAccount>>() {
								}.getType());
						// The rows arrive as generic maps, so they are written back to JSON and
						// read again as MailAccount objects.
						accounts.addAll(rows);
					} else {
						message = resMap.get("message").toString();
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					message = "获取邮箱账号失败";
				}
				// Added after the fetched rows in every case, so the add row is always last and
				// the list is never empty.
				MailAccount add = new MailAccount();
				add.setAccount(ADD);
				accounts.add(add);
				final String finalMessage = message;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Replaces the contents rather than the list object, because the adapter
						// holds this same list.
						elements.clear();
						elements.addAll(accounts);
						adapter.notifyDataSetChanged();
						if (finalMessage != null) {
							notice.setText(finalMessage);
							notice.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();
	}

	/** Another address and its password; its servers follow its provider. */
	private void onAddAccount() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText editAccount = new EditText(this);
		editAccount.setHint("邮箱地址");
		editAccount.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		final EditText editPassword = new EditText(this);
		editPassword.setHint("密码");
		editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		layout.addView(editAccount);
		layout.addView(editPassword);
		new AlertDialog.Builder(this).setTitle(ADD).setView(layout)
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String account = editAccount.getText().toString().trim();
						// Takes everything after the first "@", e.g. "x@y" gives "y"; without "@"
						// indexOf is -1 and the whole text is taken, which the next check rejects.
						String domain = account.substring(account.indexOf('@') + 1);
						// The domain must equal one of the comma-separated entries of
						// EmailServiceEnity.allowMail exactly; case and subdomains are not
						// normalised.
						if (!account.contains("@") || !Arrays.asList(EmailServiceEnity.allowMail.split(",")).contains(domain)) {
							ApplicationHelper.Alert(MailHomeActivity.this, "暂不支持该邮箱,支持的邮箱有:" + EmailServiceEnity.allowMail);
						} else if (TextUtils.isEmpty(editPassword.getText().toString())) {
							ApplicationHelper.Alert(MailHomeActivity.this, "请输入密码");
						} else {
							// The bean gets only address and password, so getService falls back to
							// the provider's servers.
							MailBean bean = new MailBean();
							bean.setAccount(account);
							bean.setPassword(editPassword.getText().toString());
							signIn(bean);
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	private void signIn(final MailBean bean) {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在登录邮箱...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					// Connecting is the credential check; the store is closed at once because only
					// success matters.
					MailUtil.connectStore(bean).close();
					// Saved only after the connection worked, so a failed sign-in leaves any
					// earlier saved account in place.
					MailUtil.saveData(app, app.getCurrentUser(false).getUser_id() + "_mail", bean);
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "登录邮箱失败:" + e.getMessage();
				}
				final String finalError = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						UIHelper.dismissLoadingDialog(pd, MailHomeActivity.this);
						if (finalError != null) {
							ApplicationHelper.Alert(MailHomeActivity.this, finalError);
						} else {
							// The mailbox starts before this screen finishes, and RESULT_OK tells
							// the caller an account is now saved.
							startActivity(new Intent(MailHomeActivity.this, MailActivity.class));
							setResult(RESULT_OK);
							finish();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Only the back button is handled on this screen.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back)
			finish();
	}
}
