/*
 * Lists mail for the account stored under the signed-in user's id: at the top level the account's
 * folders, and in a copy of the same screen started with a folder name, that folder's messages.
 * Every server call runs on a new thread and hands its result back through handler, which was made
 * on the main thread, so rows, the adapter and dialogs are touched only there. onResume reloads
 * the list each time the screen comes back, or sends the user to MailHomeActivity when no account
 * is stored.
 */
package com.dorderio.parent.ui.mail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.renxin.RenXinFolderElement;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The mailbox of the signed-in account: without the extra "folder" its folders with their unread
 * counts, with it that folder's newest messages (unread ones marked ●). Tapping a message shows
 * it, to reply to or move to another folder; "写邮件" opens MailSendActivity.
 */
public class MailActivity extends BaseActivity {
	/**
	 * null means the folder list; otherwise it holds the name of the open folder.
	 */
	private String folder;
	private MailBean bean;
	/**
	 * Backs the SimpleAdapter. Each row maps "title" and "info" to the two text lines, plus "name"
	 * for folders or the message fields for messages.
	 */
	private List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter;
	private TextView notice;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_mailuser_activity);
		folder = getIntent().getStringExtra("folder");
		bean = MailUtil.getData(this, app.getCurrentUser(false).getUser_id() + "_mail");
		((TextView) findViewById(R.id.txt_title)).setText(folder == null ? (bean == null ? "邮件" : bean.getAccount()) : folder);
		Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setText("写邮件");
		btnMore.setVisibility(View.VISIBLE);
		notice = (TextView) findViewById(R.id.notice);
		handler = new Handler();
		ListView listView = (ListView) findViewById(R.id.listview);
		adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[]{"title", "info"}, new int[]{android.R.id.text1, android.R.id.text2});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (folder == null) {
					Intent intent = new Intent(MailActivity.this, MailActivity.class);
					intent.putExtra("folder", rows.get(position).get("name"));
					startActivity(intent);
				} else {
					// A message row must carry "number", which is parsed as an int and used to
					// fetch and move that message.
					showMessage(Integer.parseInt(rows.get(position).get("number")));
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without a stored account the screen hands over to MailHomeActivity and closes.
		if (bean == null) {
			startActivity(new Intent(this, MailHomeActivity.class));
			finish();
		} else {
			load();
		}
	}

	private void load() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The new rows are built apart from rows and swapped in on the main thread, so the
				// adapter never sees a list changed off that thread.
				final List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				String error = null;
				try {
					if (folder == null) {
						for (RenXinFolderElement element : MailUtil.getFolders(bean)) {
							HashMap<String, String> row = new HashMap<String, String>();
							row.put("name", element.getName());
							row.put("title", element.getName());
							row.put("info", element.getUnread_num() > 0 ? "未读 " + element.getUnread_num() : "");
							list.add(row);
						}
					} else {
						for (HashMap<String, String> row : MailUtil.getMessages(bean, folder)) {
							// A "seen" value other than "true" prefixes the subject with ●.
							row.put("title", (row.get("seen").equals("true") ? "" : "● ") + row.get("subject"));
							row.put("info", row.get("from") + "  " + row.get("date"));
							list.add(row);
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					// Rows built before a failure are still shown; the error text appears only
					// when no rows were built.
					error = "读取邮件失败:" + e.getMessage();
				}
				final String finalError = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						rows.clear();
						rows.addAll(list);
						adapter.notifyDataSetChanged();
						// notice is shown only for an empty list, with the error text if there was
						// one and the no-mail text otherwise.
						notice.setText(finalError != null ? finalError : "暂无邮件");
						notice.setVisibility(rows.size() == 0 ? View.VISIBLE : View.GONE);
					}
				});
			}
		}).start();
	}

	private void showMessage(final int number) {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> mail = null;
				String error = null;
				try {
					mail = MailUtil.getMessage(bean, folder, number);
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "读取邮件失败:" + e.getMessage();
				}
				final HashMap<String, String> finalMail = mail;
				final String finalError = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The loading dialog is closed before either the error alert or the
						// message dialog is shown.
						UIHelper.dismissLoadingDialog(pd, MailActivity.this);
						if (finalError != null) {
							ApplicationHelper.Alert(MailActivity.this, finalError);
							return;
						}
						String text = "发件人:" + finalMail.get("from") + "\n收件人:" + finalMail.get("to")
								+ "\n时间:" + finalMail.get("date");
						// The attachments line is added only when that field is non-empty.
						if (!TextUtils.isEmpty(finalMail.get("attachments")))
							text += "\n附件:" + finalMail.get("attachments");
						new AlertDialog.Builder(MailActivity.this).setTitle(finalMail.get("subject"))
								.setMessage(text + "\n\n" + finalMail.get("text"))
								.setPositiveButton("回复", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String from = finalMail.get("from");
										Intent intent = new Intent(MailActivity.this, MailSendActivity.class);
										// A sender of the form name <address> yields the text
										// between the angle brackets; a bare address is passed
										// whole.
										intent.putExtra("email", from.contains("<") ? from.substring(from.indexOf('<') + 1, from.indexOf('>')) : from);
										startActivity(intent);
									}
								}).setNeutralButton("移动", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										move(number);
									}
								}).setNegativeButton("关闭", null).show();
						// The list reloads while the dialog is still open, whatever button is
						// later pressed.
						load();
					}
				});
			}
		}).start();
	}

	/** Moves a message to a folder chosen from the account's folders. */
	private void move(final int number) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final List<String> names = new ArrayList<String>();
					// The current folder is left out of the choices.
					for (RenXinFolderElement element : MailUtil.getFolders(bean)) {
						if (!element.getName().equals(folder))
							names.add(element.getName());
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							new DialogHelper(MailActivity.this).showDialogWithImgList(names.toArray(new String[0]), new DialogHelper.OnChoiceDialogListener() {
								@Override
								public void onClick(final int index) {
									new Thread(new Runnable() {
										@Override
										public void run() {
											String error = null;
											try {
												// index is a position in names, so the folder moved
												// to is the name that was shown.
												MailUtil.moveMessage(bean, folder, number, names.get(index));
											} catch (Exception e) {
												Utility.DebugError(e);
												error = "移动失败:" + e.getMessage();
											}
											final String finalError = error;
											handler.post(new Runnable() {
												@Override
												public void run() {
													if (finalError != null)
														ApplicationHelper.Alert(MailActivity.this, finalError);
													// The list reloads after the move whether or not it
													// failed.
													load();
												}
											});
										}
									}).start();
								}
							});
						}
					});
				} catch (Exception e) {
					// A failure reading the folders is only logged, and no choice dialog appears.
					Utility.DebugError(e);
				}
			}
		}).start();
	}

	public void onToolButtonClick(View v) {
		// Back closes this screen; btn_more starts MailSendActivity with no email extra, unlike
		// the reply button.
		if (v.getId() == R.id.btn_back)
			finish();
		else if (v.getId() == R.id.btn_more)
			startActivity(new Intent(this, MailSendActivity.class));
	}
}
