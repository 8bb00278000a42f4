/*
 * Builds and shows the app's dialogs in two styles. Instance methods inflate custom layouts into
 * an AlertDialog using the Context, content strings and title set before the call, and report taps
 * through the nested listener interfaces. Static methods build standard alert, progress and
 * loading dialogs. The static AlertDialog overloads prepare and run a Looper when called from a
 * thread that has none, and quitLooperOnDismiss ends that loop when the dialog closes so the
 * caller returns. dialogLoading and dismissLoading share one static ProgressDialog, and each new
 * loading dialog replaces the one before it.
 */
package com.dorderio.parent.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.common.DateTimePickDialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogHelper {
	// 正在加载的dialog
	private static ProgressDialog pdLoading = null;
	/**
	 * Read only by the list dialogs, and read when the dialog is built, so it must be set before
	 * showDialogList is called. Null or empty hides the title row.
	 */
	private String dialogTitle;
	private Context context;
	/**
	 * Text for the first row; content1 is the second row, used only by showChoiceDialog. Both are
	 * set only through the constructors.
	 */
	private String content;
	private String content1;

	public DialogHelper(Context context) {
		super();
		this.context = context;
	}

	public DialogHelper(Context context, String content) {
		super();
		this.context = context;
		this.content = content;
	}

	public DialogHelper(Context context, String content, String content1) {
		super();
		this.context = context;
		this.content = content;
		this.content1 = content1;
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	/**
	 * Shows content in a one-message dialog; a tap anywhere on msg_dialog closes it and then calls
	 * the listener. show() comes before setContentView because AlertDialog installs its own layout
	 * when first shown and would replace a view set earlier. A null content keeps the layout's own
	 * text.
	 */
	public void showDialog(final OnDialogListener listener) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.workcircle_changebg_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setContentView(view);
		RelativeLayout layout = (RelativeLayout) view
				.findViewById(R.id.msg_dialog);
		TextView text = (TextView) view.findViewById(R.id.msg_text);
		if (content != null)
			text.setText(content);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick();
				}
			}
		});
	}

	/**
	 * Reuses the message layout as a two-choice picker: the msg_text row reports 0 and the text
	 * row reports 1, and either tap closes the dialog first. Unlike showDialog, content is set
	 * without a null check, so a null content shows an empty row.
	 */
	public void showChoiceDialog(final OnChoiceDialogListener listener) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.workcircle_changebg_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setContentView(view);
		TextView text = (TextView) view.findViewById(R.id.msg_text);
		TextView text1 = (TextView) view.findViewById(R.id.text);

		text.setText(content);
		text1.setText(content1);
		// Only this method makes the second row visible; the other dialogs on this layout leave it
		// as the layout defines it.
		text1.setVisibility(View.VISIBLE);
		text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(0);
				}
			}
		});

		text1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(1);
				}
			}
		});
	}

	/**
	 * Confirm-delete dialog on the delete_item layout. Cancel only closes it; OK closes it and
	 * then calls the listener. Null or empty content keeps the layout's default message.
	 */
	public void showDelDialog(final OnDialogListener listener) {
		View view = LayoutInflater.from(context).inflate(R.layout.delete_item,
				null);
		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		TextView ok = (TextView) view.findViewById(R.id.ok);
		final AlertDialog dialog;
		dialog = new AlertDialog.Builder(context).create();

		dialog.show();
		dialog.setContentView(view);
		TextView text = (TextView) view.findViewById(R.id.msg_text);
		if (!TextUtils.isEmpty(content))
			text.setText(content);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick();
				}
			}
		});
	}

	/**
	 * Wraps each string in a one-key map so SimpleAdapter can bind "text" to R.id.text in
	 * listview_item. For example, {"A", "B"} gives two rows, and tapping "B" closes the dialog and
	 * reports 1. texts must not be null. The title row is shown in blue at 18 only when
	 * dialogTitle is non-empty.
	 */
	public void showDialogList(String[] texts,
			final OnChoiceDialogListener listener) {
		List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < texts.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", texts[i]);
			lists.add(map);
		}
		View view = LayoutInflater.from(context).inflate(
				R.layout.workcircle_changebg_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setContentView(view);
		TextView text = (TextView) view.findViewById(R.id.msg_text);
		View line = view.findViewById(R.id.line);
		if (TextUtils.isEmpty(dialogTitle)) {
			line.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
		} else {
			text.setText(dialogTitle);
			text.setTextSize(18);
			text.setTextColor(Color.parseColor("#0081ff"));
			line.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
		}

		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setVisibility(View.VISIBLE);
		SimpleAdapter adp = new SimpleAdapter(context, lists,
				R.layout.listview_item, new String[] { "text" },
				new int[] { R.id.text });
		listView.setAdapter(adp);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(position);
				}
			}
		});

	}

	/**
	 * Same list as the other overload, with two differences. Row taps do not close the dialog; the
	 * listener receives the dialog and decides when to dismiss it. The title is drawn at 16 and is
	 * clickable.
	 */
	public void showDialogList(String[] texts,
			final OnDialogTitleListener listener) {
		List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < texts.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", texts[i]);
			lists.add(map);
		}
		View view = LayoutInflater.from(context).inflate(
				R.layout.workcircle_changebg_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setContentView(view);
		final TextView text = (TextView) view.findViewById(R.id.msg_text);
		View line = view.findViewById(R.id.line);
		if (TextUtils.isEmpty(dialogTitle)) {
			line.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
		} else {
			// The tag holds the last picked value and starts empty. It is passed to the
			// DateTimePickDialogUtil constructor on each title click.
			text.setTag("");
			text.setText(dialogTitle);
			text.setTextSize(16);
			text.setTextColor(Color.parseColor("#0081ff"));
			line.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
			text.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Only titles containing "时间" react to clicks. Here context must be an
					// Activity, or the cast throws ClassCastException.
					if (dialogTitle.contains("时间")) {
						DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
								(Activity) context, text.getTag().toString());
						dateTimePicKDialog.dateTimePicKDialog(text);
						// When the callback runs, and only if a listener was given, the title's
						// current text goes to onText. Empty text restores dialogTitle and clears
						// the tag; otherwise the tag keeps the text so the next click passes it to
						// the picker.
						dateTimePicKDialog.getTime(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.onText(text.getText().toString());
									if (TextUtils.isEmpty(text.getText()
											.toString())) {
										text.setText(dialogTitle);
										text.setTag("");
									} else {
										text.setTag(text.getText().toString());
									}

								}
							}

						});
					}
				}
			});

		}

		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setVisibility(View.VISIBLE);
		SimpleAdapter adp = new SimpleAdapter(context, lists,
				R.layout.listview_item, new String[] { "text" },
				new int[] { R.id.text });
		listView.setAdapter(adp);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// No dismiss here, unlike the other list dialogs; the dialog stays open until the
				// listener closes it.
				if (listener != null) {
					listener.onClick(position, dialog);
				}
			}
		});

	}

	/**
	 * Folder picker under the fixed header "移动邮件至". Each name is matched exactly to a folder icon,
	 * and any other name gets set_mail_file. For example, {"收件箱", "Work"} gives the receive icon
	 * and then the file icon. A tap closes the dialog and reports the row index.
	 */
	public void showDialogWithImgList(String[] texts,
			final OnChoiceDialogListener listener) {
		List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < texts.length; i++) {
			String text = texts[i];
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", text);
			if (text.equals("收件箱")) {
				map.put("img", R.drawable.set_mail_receive);
			} else if (text.equals("已发送")) {
				map.put("img", R.drawable.set_mail_send);
			} else if (text.equals("草稿箱")) {
				map.put("img", R.drawable.set_mail_save);
			} else if (text.equals("已删除")) {
				map.put("img", R.drawable.set_mail_del);
			} else if (text.equals("垃圾箱")) {
				map.put("img", R.drawable.set_mail_laji);
			} else {
				map.put("img", R.drawable.set_mail_file);
			}
			lists.add(map);
		}
		View view = LayoutInflater.from(context).inflate(
				R.layout.workcircle_changebg_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setContentView(view);
		// The divider is always shown because this dialog always has a header.
		view.findViewById(R.id.line).setVisibility(View.VISIBLE);
		TextView text = (TextView) view.findViewById(R.id.msg_text);

		text.setText("移动邮件至");
		text.setTextSize(18);
		text.setTextColor(Color.parseColor("#0081ff"));
		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setVisibility(View.VISIBLE);
		SimpleAdapter adp = new SimpleAdapter(context, lists,
				R.layout.mail_folder_item, new String[] { "text", "img" },
				new int[] { R.id.tv_name, R.id.img });
		listView.setAdapter(adp);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(position);
				}
			}
		});
	}

	/**
	 * 创建正在加载进行Progress对话框
	 * 
	 * @param message
	 *            为空则不设置
	 * @param isCancel
	 *            对话框是否可以关闭
	 */
	public static ProgressDialog showDialog(Context context, String message,
			boolean isCancel) {
		// Uses R.style.dialog with the progress_custom layout. As with AlertDialog, show() must
		// come before setContentView. The refreshImage background must be an AnimationDrawable, or
		// the cast throws. A dimAmount of 0.2 keeps the backdrop only lightly darkened. The caller
		// owns the returned dialog and must dismiss it, because it is not stored in pdLoading.
		ProgressDialog dialog = new ProgressDialog(context, R.style.dialog);
		dialog.show();
		dialog.setContentView(R.layout.progress_custom);
		TextView textMessage = (TextView) dialog.findViewById(R.id.message);
		if (!TextUtils.isEmpty(message))
			textMessage.setText(message);
		ImageView imageView = (ImageView) dialog.findViewById(R.id.refreshImage);
		AnimationDrawable spinner = (AnimationDrawable) imageView.getBackground();
		spinner.start();
		dialog.setCancelable(isCancel);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		dialog.getWindow().setAttributes(lp);
		return dialog;
	}

	/**
	 * Message dialog with the fixed title "提示", an optional custom view and a single OK button. It
	 * is not cancelable, so the back key does not close it; only OK does.
	 */
	public static void AlertDialog(Context mContext, View view, String message) {
		// If called off the main thread, a looper is prepared so the dialog can be built.
		// Looper.loop() below then blocks that thread and does not return while the loop runs;
		// a thread that has its own looper is not blocked.
		boolean ownLooper = Looper.myLooper() == null;
		if (ownLooper)
			Looper.prepare();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// 设置警告标题
		builder.setTitle("提示");
		if (view != null)
			builder.setView(view);
		// 设置提示显示的信息
		builder.setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			// 此提示框的"是"按钮监听事件
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		// The quit hook is installed before show(), so closing the dialog ends Looper.loop()
		// below. The main looper is never touched because ownLooper is false there.
		if (ownLooper)
			quitLooperOnDismiss(dialog);
		try {
			dialog.show();
		} catch (Exception e) {
			Utility.DebugError(e);
			// If show() fails, quitting first makes the Looper.loop() call below return at once
			// instead of waiting for a dismiss that will never come.
			if (ownLooper)
				Looper.myLooper().quit();
		}
		try {
			if (ownLooper)
				Looper.loop();
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}

	}

	/**
	 * 弹出确定取消对话框
	 */
	public static void AlertDialog(Context mContext, String title,
			String message, DialogInterface.OnClickListener listener) {
		// Same looper handling as the message-only overload, with a caller-given title. OK runs
		// the caller's listener, which may be null, and Cancel just dismisses.
		boolean ownLooper = Looper.myLooper() == null;
		if (ownLooper)
			Looper.prepare();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// 设置警告标题
		builder.setTitle(title);
		// 设置提示显示的信息
		builder.setMessage(message);
		// 此提示框的"是"按钮监听事件
		builder.setPositiveButton("确定", listener);
		// 此提示框的"否"按钮监听事件
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// 取消显示对话框
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		if (ownLooper)
			quitLooperOnDismiss(dialog);
		try {
			dialog.show();
		} catch (Exception e) {
			Utility.DebugError(e);
			if (ownLooper)
				Looper.myLooper().quit();
		}
		try {
			if (ownLooper)
				Looper.loop();
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}

	/**
	 * 弹出确定取消对话框
	 */
	public static void AlertDialog(Context mContext, String message,
			DialogInterface.OnClickListener listener) {
		// Delegates with isCancel set to true, so the Cancel button is shown.
		AlertDialog(mContext, message, true, listener);
	}

	/**
	 * 弹出确定取消对话框
	 * 
	 * @param isCancel
	 *            true显示取消按钮 false隐藏取消按钮
	 */
	public static void AlertDialog(Context mContext, String message,
			boolean isCancel, DialogInterface.OnClickListener listener) {
		// isCancel only decides whether the Cancel button exists. The dialog itself stays
		// non-cancelable either way, so the back key never closes it.
		boolean ownLooper = Looper.myLooper() == null;
		if (ownLooper)
			Looper.prepare();

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// 设置警告标题
		builder.setTitle("提示");
		// 设置提示显示的信息
		builder.setMessage(message);
		// 此提示框的"是"按钮监听事件
		builder.setPositiveButton("确定", listener);
		// 此提示框的"否"按钮监听事件
		if (isCancel) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// 取消显示对话框
					dialog.dismiss();
				}
			});
		}
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		if (ownLooper)
			quitLooperOnDismiss(dialog);
		try {
			dialog.show();
		} catch (Exception e) {
			Utility.DebugError(e);
			if (ownLooper)
				Looper.myLooper().quit();
		}
		try {
			if (ownLooper)
				Looper.loop();
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}

	public static void AlertDialog(Context mContext, String message,
			DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
		// Both buttons are wired to the caller's listeners, and the title is fixed to "提示". The
		// looper handling matches the other overloads.
		boolean ownLooper = Looper.myLooper() == null;
		if (ownLooper)
			Looper.prepare();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// 设置警告标题
		builder.setTitle("提示");
		// 设置提示显示的信息
		builder.setMessage(message);
		// 此提示框的"是"按钮监听事件
		builder.setPositiveButton("确定", okListener);
		// 此提示框的"否"按钮监听事件
		builder.setNegativeButton("取消", cancelListener);
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		if (ownLooper)
			quitLooperOnDismiss(dialog);
		try {
			dialog.show();
		} catch (Exception e) {
			Utility.DebugError(e);
			if (ownLooper)
				Looper.myLooper().quit();
		}
		try {
			if (ownLooper)
				Looper.loop();
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}

	/**
	 * 对话框关闭后结束为它准备的Looper，调用线程从Looper.loop返回
	 */
	static void quitLooperOnDismiss(AlertDialog dialog) {
		// The dialog's callbacks run on the looper of the thread that created it. Because this is
		// only called when that thread prepared its own looper, myLooper() here is that looper,
		// and quitting it lets the blocked Looper.loop() call return.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				Looper.myLooper().quit();
			}
		});
	}

	public static void dialogLoading(Handler handler, final Context context,
			final String msg) {
		// Posting to the handler creates the dialog on the handler's thread. Any previous loading
		// dialog is dismissed first, so only the newest is tracked.
		handler.post(new Runnable() {

			@Override
			public void run() {
				DialogHelper.dismissLoading();
				try {
					pdLoading = new ProgressDialog(context);

					pdLoading.setMessage(msg);
					pdLoading.setCancelable(false);
					pdLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {

							// setCancelable(false) blocks the default back handling, so the back
							// key cancels the dialog here explicitly. Returning false leaves the
							// key unconsumed. pdLoading keeps its reference after such a cancel
							// until dismissLoading runs.
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.cancel();
							}
							return false;
						}

					});
					pdLoading.show();
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}
		});

	}

	/**
	 * 取消正在加载的对话框
	 */
	public static void dismissLoading() {
		// Runs on the caller's thread, not through a handler. The finally block clears the field
		// even if dismiss throws, so a second call does nothing.
		if (pdLoading != null) {
			try {
				pdLoading.dismiss();
			} catch (Exception e) {
				Utility.DebugError(e);
			} finally {
				pdLoading = null;
			}
		}
	}

	/**
	 * Horizontal, determinate progress dialog; the caller updates its progress through the
	 * returned object. Back never closes it. The Cancel button exists only when isCancel is true,
	 * and -2 is the value of DialogInterface.BUTTON_NEGATIVE.
	 */
	public ProgressDialog uploadDialog(String fileName, String title,
									   boolean isCancel, final OnProgressDialogListener listener) {
		ProgressDialog uploadDialog = new ProgressDialog(context);
		uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		uploadDialog.setTitle(title);
		uploadDialog.setMessage(fileName);
		uploadDialog.setIcon(R.drawable.icon_attach);
		uploadDialog.setIndeterminate(false);
		uploadDialog.setCancelable(false);
		if (isCancel) {
			uploadDialog.setButton(-2, "取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
		}
		uploadDialog.show();
		return uploadDialog;
	}

	public interface OnChoiceDialogListener {
		void onClick(int which);
	}

	public interface OnDialogListener {
		void onClick();
	}

	/**
	 * onClick receives the dialog because that list does not close itself. onText receives the
	 * title text after the date-time picker callback.
	 */
	public interface OnDialogTitleListener {
		void onClick(int position, AlertDialog dialog);

		void onText(String string);
	}

	public interface OnProgressDialogListener {
		void onClick(DialogInterface dialog, int which);
	}
}
