/*
 * Shows the attachments of the notice whose id comes in the "noticeId" extra, and opens or
 * downloads them on tap. loadData fetches the list on a worker thread and swaps it into elements,
 * which the adapter also reads. A tapped file is opened from the current user's cache under
 * "attach/<code>/<name>" if present; otherwise a progress dialog is shown and IMHelper starts a
 * download. Download progress, finish and failure arrive as broadcasts handled by Receiver, which
 * acts only for the code stored in fileCode. The receiver is registered at the end of onCreate and
 * unregistered in onDestroy.
 */
package com.dorderio.parent.ui.notice;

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
import com.dorderio.parent.ui.task.AttachmentListAdapter;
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

//列出公告附件列表
public class NoticeAttachmentListActivity extends BaseActivity {
	private String noticeId;
	private ListView listView;
	/**
	 * Shared with the adapter; its contents are replaced only inside a runnable posted to the list
	 * view.
	 */
	private List<AttachmentElement> elements;
	private AttachmentListAdapter attachmentListAdapter;
	private Handler handler;
	/**
	 * Only one download is tracked at a time: a new tap replaces this dialog and fileCode, and
	 * broadcasts for other codes are ignored.
	 */
	private ProgressDialog downloadDialog;
	private NoticeAttachmentListActivity.Receiver receiver;
	private String fileCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listattachment);
		handler=new Handler();
		noticeId=this.getIntent().getStringExtra("noticeId");
		String title="附件列表";
		TextView titleView=(TextView)this.findViewById(R.id.txt_title);
		titleView.setText(title);
		 
		elements=new ArrayList<AttachmentElement>();
		listView=(ListView)this.findViewById(R.id.lv_attachment);
		attachmentListAdapter =new AttachmentListAdapter(this, elements);
		listView.setAdapter(attachmentListAdapter);
		loadData();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				final AttachmentElement attachment=elements.get(position);
				// For code "a1" and name "x.pdf" the target is <cacheDir>attach/a1/x.pdf.
				String attachDir=app.getCurrentUser(false).getCacheDir() + "attach/";
				File file=new File(attachDir+attachment.getCode()+"/"+attachment.getName());
				// Code and name come from the server; a name such as "../../x" would resolve
				// outside the attach folder, so such files are neither opened nor downloaded.
				if(!isInsideFolder(new File(attachDir), file)){
					ApplicationHelper.toastShort(NoticeAttachmentListActivity.this, "无法打开该附件");
					return;
				}
				if(file.exists()){
					Intent intent=MediaHelper.openFile(file.getPath());
					if(intent!=null){
						try{
							// A file type no installed app can open throws here, and the user is
							// told to install a suitable program.
							startActivity(intent);
						}catch(Exception ex){
							ex.printStackTrace();
							ApplicationHelper.toastShort(NoticeAttachmentListActivity.this, "没有找到适合的程序打开该文件，请先安装");
						}
					}
				}else{
					// 显示对话框 
					fileCode=attachment.getCode();
                    // Not cancelable, so it stays until a finish or fail broadcast for the same
                    // code dismisses it.
                    downloadDialog = new ProgressDialog(NoticeAttachmentListActivity.this);
                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    downloadDialog.setTitle("正在下载附件");
                    downloadDialog.setMessage(attachment.getName());
                    downloadDialog.setIcon(R.drawable.icon_attach);
                    downloadDialog.setIndeterminate(false);
                    downloadDialog.setCancelable(false);
                    downloadDialog.show();
					// noticeId must be numeric here; a non-numeric extra makes parseInt throw
					// before any download starts.
					IMHelper.downloadAttach(app, 0, attachment.getCode(), file.getPath(), "notice", Integer.parseInt(noticeId));
				}
			}
		});
		initReceiver();
	} 
	
	//判断文件是否位于指定目录之下
	private static boolean isInsideFolder(File base, File file){
		try{
			String basePath=base.getCanonicalPath();
			String filePath=file.getCanonicalPath();
			// Canonical paths resolve ".." and links before comparing; adding the separator keeps
			// "/c/attach" from matching a sibling like "/c/attachX/f".
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		}catch(IOException e){
			// A path that cannot be resolved is treated as outside the folder.
			return false;
		}
	}
	
	
	
	//加载数据
	private void loadData(){
		final ProgressDialog pd=UIHelper.showLoadingDialog(this);
		new Thread(new Runnable(){
			public void run(){
				// Read by the finally block to decide whether to show the failure toast.
				boolean bError=false;
				try{
					HashMap<String,Object> reqMap=ServerHelper.createArgsMap(app, true);
					reqMap.put("noticeId", noticeId);
					HashMap<String,Object> resMap=ServerHelper.RequestService("notice", "getAttachList", reqMap, app);
					if(!resMap.get("code").toString().equals("0"))
					{
						bError=true;
						// Returning inside try still runs finally, so a non-zero code also
						// dismisses the dialog and shows "加载数据失败".
						return;
					}
					// The raw array is written back to JSON and read again with a typed token,
					// turning the server's generic values into AttachmentElement objects.
					Object[] dataMap=(Object[])resMap.get("attachList");
					Gson gson = Utility.CreateGson(); 
					String dataStr=Utility.CreateGson().toJson(dataMap);
					// The new list is built on this worker thread and swapped in on the list
					// view's thread, where the adapter is told of the change.
					final List<AttachmentElement> loaded=new ArrayList<AttachmentElement>((ArrayList<AttachmentElement>)gson.fromJson(dataStr,new TypeToken<ArrayList<AttachmentElement>>(){}.getType()));
					listView.post(new Runnable(){
						public void run(){
							elements.clear();
							elements.addAll(loaded);
							attachmentListAdapter.notifyDataSetChanged();
						}
					});
					// Parsing has succeeded at this point, so no failure toast is shown.
					bError=false;
				}catch(Exception e){
					Utility.DebugError(e);
					bError=true;
				}finally{
					UIHelper.dismissLoadingDialog(pd, NoticeAttachmentListActivity.this);
					if(bError){ 
						ApplicationHelper.toastShort(NoticeAttachmentListActivity.this, "加载数据失败");
					}
				}
			}
		}).start();
	}
	
	//点击返回按钮
		private void goBack(){
			finish();
		}
		
		//点击顶部工具栏上的按钮
		public void onToolButtonClick(View v){
			if(v.getId()==R.id.btn_back){
				goBack();
			}
		}
	
	//实现按下返回键
		public void onBackKey(){
			goBack();
		}
		
		//初始化接收消息广播
		private void initReceiver(){
			receiver=new Receiver();
			IntentFilter filter=new IntentFilter();
			filter.addAction("com.dorderio.parent.attachmentDownloadStart");
			filter.addAction("com.dorderio.parent.attachmentDownloadProgress");
			filter.addAction("com.dorderio.parent.attachmentDownloadFinish");
			filter.addAction("com.dorderio.parent.attachmentDownloadFail");
			// Covers four stages of an attachment download; the start stage is received but does
			// nothing.
			BroadcastHelper.registerAppReceiver(this, receiver, filter);
		}
		
		// 在销毁时候要释放Receiver
		@Override
		protected void onDestroy() {
			super.onDestroy();
			if (receiver != null)
				unregisterReceiver(receiver);
		};
				
		//接收广播
		public class Receiver extends BroadcastReceiver {
					// 接收到广播后就会执行此方法
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();						
						if (action.equals("com.dorderio.parent.attachmentDownloadStart")) {
							
						}else if (action.equals("com.dorderio.parent.attachmentDownloadProgress")) {
							if(downloadDialog!=null && downloadDialog.isShowing()){
								// The extra holds "code,progress", e.g. "a1,42.7" gives code "a1"
								// and progress 42 after truncation.
								final String[] args=intent.getStringExtra("args").split(",");
								String fc=args[0];
								// Progress is applied only while the dialog is showing and only
								// for the attachment tapped last.
								if(fileCode!=null && fc.equals(fileCode)){
									handler.post(new Runnable(){
										public void run(){
											downloadDialog.setProgress(Double.valueOf(args[1]).intValue());
										}
									});
								}
							}
						}else if (action.equals("com.dorderio.parent.attachmentDownloadFinish")) {
							if(downloadDialog!=null && downloadDialog.isShowing()){
								String fc=intent.getStringExtra("args");
								if(fileCode!=null && fc.equals(fileCode)){
									handler.post(new Runnable(){
										public void run(){
											downloadDialog.dismiss();
											// The file now exists, so the list is redrawn and the
											// next tap opens it directly.
											attachmentListAdapter.notifyDataSetChanged();
										}
									});
								}
							}
						}else if (action.equals("com.dorderio.parent.attachmentDownloadFail")) {
							if(downloadDialog!=null && downloadDialog.isShowing()){
								String fc=intent.getStringExtra("args");
								if(fileCode!=null && fc.equals(fileCode)){
									handler.post(new Runnable(){
										public void run(){
											// On failure only the dialog closes; the file is still
											// missing, so tapping again starts a new download.
											downloadDialog.dismiss();
										}
									});
								}
							}
						}
					}
				}
}
