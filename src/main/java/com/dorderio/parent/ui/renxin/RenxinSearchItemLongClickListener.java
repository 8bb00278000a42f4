/*
 * Lets a long press on a row of the search results, backed by RenXinSearchAdapter, take the
 * message out of the current tag or folder after the user confirms. msgType chooses the dialog
 * title and the service: the tag value calls taskmsg/tag/deleteMsg, and the folder value calls
 * taskmsg/dir/deleteMsg and adds dir_id from msgTypeId. delete sends the request on a new thread
 * and posts every UI step back through the Handler created in the constructor. A reply code of 0
 * triggers onLoad on the owning RenXinActivity; otherwise the server's message is alerted, or a
 * toast reports the failure.
 */
package com.dorderio.parent.ui.renxin;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;

public class RenxinSearchItemLongClickListener implements AdapterView.OnItemLongClickListener {
	private RenXinSearchAdapter adapter;
	private Handler handler;
	MeansApplication app;
	RenXinActivity renXinActivity;
	private String msgType;
	private int msgTypeId;
	
	public RenxinSearchItemLongClickListener(RenXinActivity renXinActivity,RenXinSearchAdapter adapter, String msgType,int msgTypeId) {
		this.adapter = adapter;
		this.msgType = msgType;
		this.msgTypeId = msgTypeId;
		this.renXinActivity = renXinActivity;
		// Created on the constructing thread, so the runnables posted from the worker thread run
		// on that thread's looper.
		this.handler = new Handler();
		app = Utility.GetApplication(renXinActivity);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
		final Context context = view.getContext();
		final RenXinElement element = (RenXinElement) adapter.getItem(position);
		String title = "";
		// Rows get no dialog for any other msgType, but true is still returned below.
		if  (msgType.equals("标签") || msgType.equals("文件夹")) {
			if (msgType.equals("标签")) {
				title = "取消标签";
			} else if (msgType.equals("文件夹")) {
				title = "移除文件夹";
			}	
			DialogHelper dialog = new DialogHelper(context, title);
			
			dialog.showDialog(new DialogHelper.OnDialogListener() {
				public void onClick() {
					delete(view.getContext(), element.getId());
					
				}
			});
		}
		// True consumes the long press, so a plain click is not also delivered for it.
		return true;
	}
	
	public void delete(final Context context, final int msgId) {
		Thread checkUpdateTask = new Thread(new Runnable() {
			public void run() {
				String error = null;
				String serviceName = null;
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
				reqMap.put("msg_id", msgId);
				// Only the folder service needs dir_id; the tag service receives just msg_id and
				// the common arguments.
				if  (msgType.equals("标签")) {
					serviceName = "taskmsg/tag/deleteMsg";
				} else if (msgType.equals("文件夹")) {
					serviceName = "taskmsg/dir/deleteMsg";
					reqMap.put("dir_id", msgTypeId);
				}
				
				try {
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, app);
					// The string comparison accepts a numeric or text 0; a missing code throws and
					// falls into the catch below.
					if (resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {
							public void run() {
								renXinActivity.onLoad();
							}
						});
					} else {	
						if (resMap.containsKey("message")){
							final String message = resMap.get("message").toString();
							handler.post(new Runnable() {
								public void run() {
									ApplicationHelper.Alert(context, message);
								}
							});
						} else {
							// Reached only when the server gave neither success nor a message;
							// this text is shown as a toast.
							error = msgType + "取消失败";
						}
					}					
				} catch (Exception ex) {
					Utility.DebugError(ex);
					error = msgType + "取消失败：" + ex.getMessage();
				} finally {
					// Copied into a final local so the posted runnable can read it; an empty or
					// null value shows nothing.
					final String finalError = error;
					handler.post(new Runnable() {
						public void run() {
							if (!TextUtils.isEmpty(finalError)) {
								Toast.makeText(context, finalError, 
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});		
		checkUpdateTask.start();
	}
}
