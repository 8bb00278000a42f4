/*
 * Shows the attachments of one app record, downloads a tapped attachment into the user's cache and
 * opens it with another app. onCreate reads appCode and appDataId, binds the adapter to the shared
 * elements list, starts loadData on a worker thread and registers the Receiver. A tap on a row
 * either opens the cached file at once or shows a progress dialog and asks IMHelper to download
 * it. The Receiver then matches download broadcasts against fileCode to move that dialog and to
 * open the file when the download finishes.
 */
package com.dorderio.parent.plugin;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.common.AttachmentElement;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AttachmentListActivity extends BaseActivity {
	private ListView listView;
	private AttachmentListAdapter attachmentListAdapter;
	/**
	 * Must be changed in place rather than reassigned, because the adapter keeps a reference to
	 * this instance.
	 */
	private List<AttachmentElement> elements;
	
	/**
	 * Stays 0 when the intent has no such extra; loadData sends it to the server only when it is
	 * above 0.
	 */
	private int appDataId;
	private String appCode;
	
	private ProgressDialog downloadDialog;
	/**
	 * Code and name of the download in flight; the Receiver ignores broadcasts for any other code
	 * and rebuilds the file path from these two when the download finishes.
	 */
	private String fileCode;
	private String fileName;

	private Handler handler;
	private Receiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listattachment);
		handler = new Handler();
		
		Intent intent = getIntent();
		
		if(intent.hasExtra("appDataId"))
			appDataId = intent.getIntExtra("appDataId", 0);
			
		appCode = intent.getStringExtra("appCode");
		
		String title = "附件列表";
		
		TextView titleView = (TextView)findViewById(R.id.txt_title);
		titleView.setText(title);
		
		elements = new ArrayList<AttachmentElement>();
		
		listView = (ListView)findViewById(R.id.lv_attachment);
		attachmentListAdapter = new AttachmentListAdapter(this, elements);
		listView.setAdapter(attachmentListAdapter);
		
		loadData();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				final AttachmentElement attachment = elements.get(position);
				
				// The path is cacheDir + "attach/" + code + "/" + name; the adapter and the finish
				// handler build the same string, so all three must change together.
				File file = new File(app.getCurrentUser(false).getCacheDir()+"attach/"+attachment.getCode()+"/"+attachment.getName());
				// Checked before anything is opened or downloaded, so a name that resolves outside
				// the attach directory is refused with a toast.
				if(!isInsideAttachDir(file)) {
					ApplicationHelper.toastShort(AttachmentListActivity.this, "附件名称无效");
					return;
				}
				if(file.exists()) {
					Intent intent = MediaHelper.openFile(file.getPath());
					if(intent != null) {
						try {
							startActivity(intent);
						} catch(Exception ex) {
							ex.printStackTrace();
							ApplicationHelper.toastShort(AttachmentListActivity.this, "没有找到适合的程序打开该文件，请先安装");
						}
					}
				} else {
					fileCode = attachment.getCode();
					fileName = attachment.getName();
					
					downloadDialog = new ProgressDialog(AttachmentListActivity.this);
					downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					downloadDialog.setTitle("正在下载附件");
					downloadDialog.setMessage(attachment.getName());
					downloadDialog.setIcon(R.drawable.icon_attach);
					downloadDialog.setIndeterminate(false);
					// Cannot be cancelled by the user; only a finish or fail broadcast for
					// fileCode dismisses it.
					downloadDialog.setCancelable(false);
					downloadDialog.show();
					
					IMHelper.downloadAttach(app, 0, attachment.getCode(), file.getPath(), appCode, appDataId);
				}
			}
		});
		
		initReceiver();
	}
	
	/**
	 * Compares canonical paths, which resolve "." and ".." segments, and requires the target to
	 * start with the base plus a separator. Example: with base /c/attach, /c/attach/7/a.pdf
	 * passes, /c/attach/../x becomes /c/x and fails, and /c/attachX/a fails. The base itself fails
	 * too, and an IOException counts as outside.
	 */
	private boolean isInsideAttachDir(File file) {
		try {
			String base = new File(app.getCurrentUser(false).getCacheDir()+"attach/").getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The "app/getAttachList" request runs off the UI thread. A code other than "0" or any
	 * exception leads to a failure toast. The loading dialog is dismissed in finally on every
	 * path.
	 */
	private void loadData() {
		final ProgressDialog loadDialog = UIHelper.showLoadingDialog(this);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message = null;
				
				try {
					HashMap<String, Object> args = ServerHelper.createArgsMap(AttachmentListActivity.this.app, true);

					if(appDataId > 0)
						args.put("appDataId", appDataId);
					
					args.put("appCode", appCode);
					
					HashMap<String, Object> resultMap = ServerHelper.RequestService("sys", "app/getAttachList", args, AttachmentListActivity.this.app);
					if (resultMap.get("code").toString().equals("0")) {
						// The list arrives as an untyped Object[], so it is written back to JSON
						// and parsed with a TypeToken to get typed AttachmentElement objects.
						Object[] attachLists = (Object[])resultMap.get("attachList");
						
						Gson gson = Utility.CreateGson();
						String json = Utility.CreateGson().toJson(attachLists);

						// The list is parsed on the worker thread and swapped in on the UI thread
						// together with the adapter notice; the adapter shares this same list instance.
						final ArrayList<AttachmentElement> loaded = (ArrayList<AttachmentElement>)gson.fromJson(json, new TypeToken<ArrayList<AttachmentElement>>() {
						}.getType());
						
						listView.post(new Runnable() {
							@Override
							public void run() {
								elements.clear();
								elements.addAll(loaded);
								attachmentListAdapter.notifyDataSetChanged();
							}
						});
					} else {
						message = "加载数据失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					
					message = "加载数据失败";
				} finally {
					UIHelper.dismissLoadingDialog(loadDialog, AttachmentListActivity.this);
					
					// The toast text is fixed; message only records that a failure happened.
					if(message != null)
						ApplicationHelper.toastShort(AttachmentListActivity.this, "加载数据失败");
				}
			}
		}).start();
	}
	
	private void goBack() {
		finish();
	}
	
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		}
	}
	
	@Override
	public void onBackKey() {
		goBack();
	}
	
	/**
	 * Each branch except the start one returns at once when no download dialog is showing, so
	 * broadcasts that arrive after it is dismissed are dropped. UI work is posted through the
	 * handler made in onCreate.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {			
			String action = intent.getAction();
			
			if (action.equals("com.dorderio.parent.attachmentDownloadStart"))
			{
				// 附件下载开始
			} 
			else if (action.equals("com.dorderio.parent.attachmentDownloadProgress")) 
			{
				// 附件下载进度
				if(downloadDialog == null || !downloadDialog.isShowing())
					return;

				// Progress args are "code,percent". For example "a1,42.7" gives code a1 and
				// progress 42, because the percent is parsed as a double and truncated to int.
				final String[] args = intent.getStringExtra("args").split(",");
				final String fc = args[0];

				if(fileCode != null && fc.equals(fileCode))
					handler.post(new Runnable() {
						@Override
						public void run() {
							downloadDialog.setProgress(Double.valueOf(args[1]).intValue());
						}
					});
			} 
			else if (action.equals("com.dorderio.parent.attachmentDownloadFinish")) 
			{
				// 附件下载完成
				if(downloadDialog == null || !downloadDialog.isShowing())
					return;
				
				final String fc = intent.getStringExtra("args");

				if(fileCode != null && fc.equals(fileCode))
				handler.post(new Runnable() {
					@Override
					public void run() {
						downloadDialog.dismiss();
						
						// The adapter checks for the file on every bind, so this refresh marks the
						// row as downloaded.
						attachmentListAdapter.notifyDataSetChanged();
						
						File file = new File(app.getCurrentUser(false).getCacheDir()+"attach/"+fileCode+"/"+fileName);
						Intent oIntent = MediaHelper.openFile(file.getPath());
						if(oIntent != null) {
							try {
								startActivity(oIntent);
							} catch(Exception ex) {
								ex.printStackTrace();
								ApplicationHelper.toastShort(AttachmentListActivity.this, "没有找到适合的程序打开该文件，请先安装");
							}
						}
					}
				});
			} 
			else if (action.equals("com.dorderio.parent.attachmentDownloadFail")) 
			{
				// 附件下载失败
				if(downloadDialog == null || !downloadDialog.isShowing())
					return;
				
				final String fc = intent.getStringExtra("args");
				
				if(fileCode != null && fc.equals(fileCode))
				handler.post(new Runnable() {
					@Override
					public void run() {
						downloadDialog.dismiss();
					}
				});
			}
		}
	}

	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorderio.parent.attachmentDownloadStart");
		filter.addAction("com.dorderio.parent.attachmentDownloadProgress");
		filter.addAction("com.dorderio.parent.attachmentDownloadFinish");
		filter.addAction("com.dorderio.parent.attachmentDownloadFail");
		BroadcastHelper.registerAppReceiver(this, receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (receiver != null)
			unregisterReceiver(receiver);
	}
}
