/*
 * Shows the attachments of one message passed in through the launching Intent. An attachment that
 * is already cached is opened; otherwise it is downloaded while a progress dialog is shown.
 * Download progress, completion and failure arrive as app broadcasts, which Receiver matches
 * against the code of the current download before updating the dialog through handler. On finish,
 * the file is opened and a File_record row is written. A long press saves the attachment to the
 * net disk: the code is remembered, a folder picker is started, and onActivityResult passes the
 * chosen folder to NetdiskUtil.
 */
package com.dorderio.parent.ui.renxin;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.File_record;
import com.dorderio.parent.db.File_recordDao;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.netdisc.NetdiskUtil;
import com.dorderio.parent.ui.netdisc.SelectDiskFileActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RenxinAttchActivity extends BaseActivity {
	private ListView listView;
	private RenxinAttachAdapter adapter;
	private List<Info> attachs = new ArrayList<Info>();
	
	private ProgressDialog downloadDialog;
	private Handler handler;
	/**
	 * fileCode, filePath and fileType describe the latest clicked download and are read later by
	 * Receiver and setFileRecord, so only one download is tracked at a time.
	 */
	private String fileCode;
	private String filePath;
	private String fileName;
	private String fileType;
	
	private int msgId;
	private String msgName;
	private String saveCode;
	private int templateId;
	private int senderId;
	private String senderName;
	
	private Receiver receiver;
	
	private DaoSession session;
	private File_recordDao recordDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listattachment);
		
		((TextView)findViewById(R.id.txt_title)).setText("附件列表");
		
		Intent intent = getIntent();
		attachs.clear();
		// The list is replaced by the "attach" extra, and this object is the one handed to the
		// adapter in initView.
		attachs = (List<Info>) intent.getSerializableExtra("attach");
	
		msgId = intent.getIntExtra("msgId", 0);
		msgName = intent.getStringExtra("msgName");
		templateId = intent.getIntExtra("templateId", 0);
		senderId = intent.getIntExtra("sender_id", 0);
		senderName = intent.getStringExtra("sender_name");
		
		initView();
		
		handler = new Handler();
		initReceiver();
		
		// recordDao is used only by setFileRecord after a finished download.
		session = DBHelper.getSession(this, true);
		recordDao = session.getFile_recordDao();
	}
	
	public void initView() {		
		listView = (ListView) findViewById(R.id.lv_attachment);
		adapter = new RenxinAttachAdapter(this, attachs, senderId, senderName);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Info info = attachs.get(position);		

				fileName = info.getName();
				if (info.getName().toLowerCase().endsWith(".jpg") || info.getName().toLowerCase().endsWith(".png")) {
					fileName = FileHelper.getFileNameNoEx(info.getName()) + ".timg";
				}
				// fileType starts as "file" and follows the same image and video checks as the
				// path. It later names both the containment folder and the record type.
				filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/file/" + info.getCode() + "/" + fileName;
				fileType = "file";
				if (Utility.getFileType(info.getName()).equals("图片")) {
					filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/image/" + info.getCode() + "/" + fileName;
					fileType = "image";
				} else if (Utility.getFileType(info.getName()).equals("视频")) {
					filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/video/" + info.getCode() + "/" + fileName;
					fileType = "video";
				}

				File file = new File(filePath);
				// Clicks whose resolved path leaves cacheDir/taskmsg/<fileType> are ignored. For
				// example, a code of "../x" resolves "taskmsg/file/../x/name" to "taskmsg/x/name",
				// which is outside taskmsg/file, so nothing happens.
				File folder = new File(app.getCurrentUser(false).getCacheDir() + "taskmsg/" + fileType);
				if (!isInsideFolder(folder, file)) {
					return;
				}
				if (file.exists()) {
					openFile(file);
				} else {
					// fileCode is set only when a download starts, and Receiver drops broadcasts
					// for any other code.
					fileCode = info.getCode();

					// 显示进展
					downloadDialog = new ProgressDialog(RenxinAttchActivity.this);
					downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					downloadDialog.setTitle("正在下载附件");
					downloadDialog.setMessage(info.getName());
					downloadDialog.setIcon(R.drawable.icon_attach);
					downloadDialog.setIndeterminate(false);
					// The dialog cannot be cancelled, so only a finish or fail broadcast carrying
					// this code dismisses it.
					downloadDialog.setCancelable(false);
					downloadDialog.show();
					IMHelper.downloadAttach(app, 0, info.getCode(), file.getPath(), null, 0);
				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The attachment is captured as final, so the dialog callback can pass its code to
				// saveAs.
				final Info info = attachs.get(position);
				DialogHelper dialogHelper = new DialogHelper(RenxinAttchActivity.this, "保存到网盘");
				dialogHelper.showDialog(new DialogHelper.OnDialogListener() {
					@Override
					public void onClick() {
						saveAs(info.getCode());
					}
				});
				return true;
			}
		});
	}
	
	private static boolean isInsideFolder(File folder, File file) {
		try {
			// A separator is appended, so a sibling folder with a longer name, such as
			// taskmsg/imagex next to taskmsg/image, does not pass the prefix test. A resolution
			// error counts as outside.
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void saveAs(String code) {
		// The code is kept in a field because onActivityResult needs it once the picker returns.
		this.saveCode = code;		
		Intent item_intent = new Intent(RenxinAttchActivity.this, SelectDiskFileActivity.class);
		item_intent.putExtra("type", "saveFile");
		// Request code 1001 is the one onActivityResult checks for.
		startActivityForResult(item_intent, 1001);
	}
	
	private void goBack() {
		finish();
	}
	
	public void onToolButtonClick(View view) {		
		int id = view.getId();	
		if (id == R.id.btn_back) {
			goBack();
		}
	}
	
	@Override 
	public void onBackKey() {
		goBack();
	}
	
	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		// Receiver handles the start, progress, finish and fail actions registered here.
		filter.addAction("com.dorderio.parent.attachmentDownloadStart");
		filter.addAction("com.dorderio.parent.attachmentDownloadProgress");
		filter.addAction("com.dorderio.parent.attachmentDownloadFinish");
		filter.addAction("com.dorderio.parent.attachmentDownloadFail");
		BroadcastHelper.registerAppReceiver(this, receiver, filter);	
	}

	public class Receiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(action.equals("com.dorderio.parent.attachmentDownloadStart")){
				// nothing to do when a download starts
			}else if(action.equals("com.dorderio.parent.attachmentDownloadProgress")){
				if(downloadDialog != null && downloadDialog.isShowing()){				
					// Progress args are "code,percent". For example, "c1,42.7" sets the dialog to
					// 42 after Double parsing and truncation.
					String[] args = intent.getStringExtra("args").split(",");
					final String file_code = args[0];
					if(fileCode != null && file_code.equals(fileCode)){
						final String[] fargs = args;
						// UI changes are posted to the handler created in onCreate.
						handler.post(new Runnable(){
							@Override
							public void run() {
								downloadDialog.setProgress(Double.valueOf(fargs[1]).intValue());
							}
						});
					}
				}	
			}else if(action.equals("com.dorderio.parent.attachmentDownloadFinish")){
				if(downloadDialog != null && downloadDialog.isShowing()){	
					// Finish and fail broadcasts carry only the code in "args", unlike progress.
					final String file_code = intent.getStringExtra("args");
					if(fileCode != null && file_code.equals(fileCode)){
						handler.post(new Runnable(){
							@Override
							public void run() {
								downloadDialog.dismiss();
								// Refreshing the adapter flips the row's status label, now that
								// the file exists.
								adapter.notifyDataSetChanged();
			
								// 自动打开文件						
								File file = new File(filePath);
								openFile(file);
								
								// 创建文件记录
								setFileRecord(filePath);
							}
						});
					}
				}
			}else if(action.equals("com.dorderio.parent.attachmentDownloadFail")){
				if(downloadDialog != null && downloadDialog.isShowing()){					
					final String file_code = intent.getStringExtra("args");
					if(fileCode != null && file_code.equals(fileCode)){
						handler.post(new Runnable(){
							@Override
							public void run() {
								downloadDialog.dismiss();
							}
						});
					}
				}
			}
		}
	}
	
	public void openFile(File file) {		
		String type = FileHelper.getExtensionName(file.getPath());
		// Images, including the .timg names used for cached jpg and png files, go to the image
		// viewer. Other files go to an external app.
		if(type.equals("jpg") || type.equals("gif") || type.equals("png") || type.equals("jpeg") 
				|| type.equals("bmp") || type.equals("timg")){
			ApplicationHelper.openImage(RenxinAttchActivity.this, file.getPath());
		}else{
			Intent intent = MediaHelper.openFile(file.getPath());
			// Nothing happens when MediaHelper gives no intent. If no app can handle the intent, a
			// toast is shown instead of a crash.
			if(intent != null){
				try{
					startActivity(intent);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1001) {
				// The picker returns the net disk "look" value and the target folder id, each
				// defaulting to 0.
				int iRole = data.getIntExtra("look", 0);
				int parentId = data.getIntExtra("folderId", 0);
				
				NetdiskUtil netdiskUtil = new NetdiskUtil(this);
				netdiskUtil.saveAsNetdisk(iRole, parentId, saveCode, new NetdiskUtil.OnNetdiskResultListener() {
					@Override
					public void onResult(final int code, final String msg) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Result 0 shows a success toast, -1 shows an alert, and -2 shows
								// a toast only if msg is non-empty. Any other code shows nothing.
								if (code == 0) {
									Toast.makeText(RenxinAttchActivity.this, "已成功保存到网盘", Toast.LENGTH_SHORT).show();
								} else if (code == -1) {
									ApplicationHelper.Alert(RenxinAttchActivity.this, msg);
								} else if (code == -2) {
									if (!TextUtils.isEmpty(msg))
										Toast.makeText(RenxinAttchActivity.this, msg, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				});
			}
		}
	}
	
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();

		 // The receiver is unregistered only if initReceiver created it.
		 if(receiver != null){
			 unregisterReceiver(receiver);
		 }
	 }
	 
	 private void setFileRecord(String filePath) {
		 File file = new File(filePath);				
		 File_record fileRecordMsg = createFileRecordMsg();
		 fileRecordMsg.setType(fileType);
		 fileRecordMsg.setFile_path(filePath);
		 // The size is read from disk after the download has finished. File.length gives 0 if the
		 // file is missing.
		 fileRecordMsg.setFile_size(file.length());
		 fileRecordMsg.setFile_name(file.getName());
		 recordDao.insert(fileRecordMsg);
	 }	
	 
	 /**
	  * The record is keyed by a new GUID and tied to the current user and organisation. other_id
	  * is the template id, the group is the message id and name, and the category is fixed to 任信.
	  */
	 private File_record createFileRecordMsg() {
			File_record fileRecordMsg = new File_record();
			fileRecordMsg.setId(Utility.GetGUID());
			fileRecordMsg.setOrg_id(app.getCurrentUser(false).getOrg_id());
			fileRecordMsg.setUser_id(app.getCurrentUser(false).getUser_id());
			fileRecordMsg.setOther_id(templateId);
			fileRecordMsg.setGroup_id(msgId);
			fileRecordMsg.setGroup_name(msgName);
			fileRecordMsg.setCreate_time(new Date());
			fileRecordMsg.setCategory("任信");
			return fileRecordMsg;
		}
	 
}
