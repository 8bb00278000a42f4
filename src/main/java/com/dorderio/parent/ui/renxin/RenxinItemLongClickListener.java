/*
 * Offers, on a long press of a list row, to take the message out of the current tag or folder,
 * then asks the server to do so and reloads the screen. msgType picks the dialog title and the
 * service: the tag value calls taskmsg/tag/deleteMsg with msg_id, and the folder value calls
 * taskmsg/dir/deleteMsg with msg_id plus dir_id set to msgTypeId. The request runs on a new
 * thread, and results come back to the UI through a Handler made in the constructor. On code 0 the
 * activity's onLoad reloads the list; a server message becomes an alert, and other failures become
 * a toast.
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

public class RenxinItemLongClickListener implements AdapterView.OnItemLongClickListener {
	private RenxinAdapter adapter;
	private Handler handler;
	MeansApplication app;
	RenXinActivity renXinActivity;
	private String msgType;
	private int msgTypeId;
	
	public RenxinItemLongClickListener(RenXinActivity renXinActivity,RenxinAdapter adapter, String msgType,int msgTypeId) {
		this.adapter = adapter;
		this.msgType = msgType;
		this.msgTypeId = msgTypeId;
		this.renXinActivity = renXinActivity;
		this.handler = new Handler();
		app = Utility.GetApplication(renXinActivity);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
		final Context context = view.getContext();
		final RenXinElement element = (RenXinElement) adapter.getItem(position);
		String title = "";
		// Any other msgType shows no dialog, yet the press is still consumed below.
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
		// Returning true marks the long press as handled, so the row's click listener does not
		// also fire.
		return true;
	}
	
	public void delete(final Context context, final int msgId) {
		Thread checkUpdateTask = new Thread(new Runnable() {
			public void run() {
				String error = null;
				String serviceName = null;
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
				reqMap.put("msg_id", msgId);
				// serviceName stays null for any other msgType; delete is reached only from the
				// dialog, which shows only for the two values.
				if  (msgType.equals("标签")) {
					serviceName = "taskmsg/tag/deleteMsg";
				} else if (msgType.equals("文件夹")) {
					serviceName = "taskmsg/dir/deleteMsg";
					reqMap.put("dir_id", msgTypeId);
				}
				
				try {
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, app);
					// code is compared as a string, so a numeric or text 0 both count as success;
					// a reply without code throws and is handled as a failure below.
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
							// Only a failure without a server message sets error; the alert branch
							// leaves it null.
							error = msgType + "取消失败";
						}
					}					
				} catch (Exception ex) {
					Utility.DebugError(ex);
					error = msgType + "取消失败：" + ex.getMessage();
				} finally {
					// The finally block always posts, but the toast appears only when error was
					// set, so success and alerted failures stay silent.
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
