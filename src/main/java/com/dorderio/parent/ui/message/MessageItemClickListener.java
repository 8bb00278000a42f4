/*
 * Opens the target of a tapped conversation row. IM rows open a chat, known app codes start fixed
 * activities, and other registered apps open a web window built from the app's URL template. Some
 * app rows are also marked read through clearNotice, which updates the database, re-saves the
 * group row and sends a local broadcast. On every path, even after a caught exception, the
 * fragment's updateUi(null) runs 1500 ms later through the Handler.
 */
package com.dorderio.parent.ui.message;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.ui.contact.FriendApplyListActivity;
import com.dorderio.parent.ui.contact.RoleApplyListActivity;
import com.dorderio.parent.ui.more.App;
import com.dorderio.parent.ui.netdisc.MyShareActivity;
import com.dorderio.parent.ui.notice.NoticeListActivity;
import com.dorderio.parent.ui.task.TaskListActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.photoselector.util.CommonUtils;

public class MessageItemClickListener implements AdapterView.OnItemClickListener {

	private MessageAdapter adapter;
	private MessageTabFragment fragment;
	private Handler handler;
	
	public MessageItemClickListener(MessageAdapter adapter,MessageTabFragment fragment) {
		super();
		this.adapter = adapter;
		this.fragment = fragment;
		
		// The no-argument Handler binds to the constructing thread's Looper, and the delayed
		// refresh runs on that thread.
		handler = new Handler();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Msg_group msg = (Msg_group) adapter.getItem(position);
		try {
			MeansApplication app = Utility.GetApplication(view.getContext());
			// Chat rows pass ids as strings and keep null for missing ids; group_id goes in the
			// fromID slot and record_id in toID.
			if(msg.getType().equals("im_msg")||msg.getType().equals("im_file")){
				String fromID = msg.getGroup_id()==null?null:msg.getGroup_id().toString();
				String title = msg.getName();
				String toID = (msg.getRecord_id()==null?null:msg.getRecord_id().toString());
				String otherId = msg.getOther_id()==null?null:msg.getOther_id().toString();
				ApplicationHelper.openChat(view.getContext(),otherId,msg.getGroup_type(),fromID,title,msg.getApp_code(),toID);
			}else if(msg.getType().equals("app_msg")){
				if(msg.getApp_code().equals("task")){
					CommonUtils.launchActivity(view.getContext(), TaskListActivity.class);
				}else if(msg.getApp_code().equals("notice")){
					CommonUtils.launchActivity(view.getContext(),NoticeListActivity.class);
				}else if(msg.getApp_code().equals("sys_friend")){
					CommonUtils.launchActivity(view.getContext(),FriendApplyListActivity.class);
				}else if(msg.getApp_code().equals("sys_applyRole")){
					CommonUtils.launchActivity(view.getContext(),RoleApplyListActivity.class);
				}else if(msg.getApp_code().equals("netdisk.share")){
					Intent intent = new Intent(view.getContext(), MyShareActivity.class);
					intent.putExtra("type", UserHelper.getUserNameById(msg.getSender_id(), view.getContext(), "") + "的共享");
					intent.putExtra("create_uid", msg.getSender_id());
					intent.putExtra("curType", msg.getApp_data_type());
					intent.putExtra("dataId",msg.getRecord_id());
    				view.getContext().startActivity(intent);
				}else if(msg.getApp_code().equals("taskmsg")){
					// A positive template id opens the template view; a null, zero or negative id
					// opens openRenXin instead.
					if(msg.getTemplateId()!=null && msg.getTemplateId()>0) {
						ApplicationHelper.openTemplate(view.getContext(),msg.getRecord_id(),msg.getName());
					}else{
						ApplicationHelper.openRenXin(view.getContext(),msg.getRecord_id(),msg.getName(),false);
					}
					// Here only rows with unread messages are cleared, while the generic app
					// branch below clears on every tap.
					if(msg.getUnread_count()!=null && msg.getUnread_count()>0) {
						clearNotice(view,app,msg);
					}
				}else {
					// Other app codes need a registered App; an unknown code does nothing beyond
					// the delayed refresh.
					App theApp = app.appMap.get(msg.getApp_code());
					if(theApp!=null){
						String oldUrl = theApp.getUrl();
						
						// Non-grouped apps with a detail URL use it instead of the main URL.
						// Placeholders are then filled: "view?id={appDataId}" with record 12
						// becomes "view?id=12", and a missing value leaves the placeholder empty.
						if(!theApp.isMsgGroup()&&!TextUtils.isEmpty(theApp.getDetailUrl())){
							oldUrl  = theApp.getDetailUrl();
						}
						if(msg.getRecord_id()!=null){
							oldUrl = oldUrl.replace("{appDataId}", ""+msg.getRecord_id());
						}else{
							oldUrl = oldUrl.replace("{appDataId}", "");
						}
						if(!TextUtils.isEmpty(msg.getApp_data_type())){
							oldUrl = oldUrl.replace("{appDataType}", msg.getApp_data_type());
						}else{
							oldUrl = oldUrl.replace("{appDataType}", "");
						}
						
						ApplicationHelper.openBlankWindow(view.getContext(), oldUrl, "返回", theApp.getApp_name(), true);
						clearNotice(view,app,msg);
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				fragment.updateUi(null);
			}
		}, 1500);
	}

	/**
	 * Cancels the app's notification and sets view_status to 1 on the current user's rows for this
	 * app code. For a non-grouped app with a record id, the update is narrowed to that one record.
	 * The group row is then re-saved and a local broadcast sent. The app code must be present in
	 * appMap.
	 */
	public void clearNotice(View view,MeansApplication app, Msg_group msg){
		App theApp = app.appMap.get(msg.getApp_code());
		MessageHelper.cancelNotification(view.getContext(),MessageHelper.NotificationTag_APPBASE+theApp.getApp_code(),theApp.getId());
		String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id() + " and app_code='"+theApp.getApp_code()+"'";
		if(!theApp.isMsgGroup()&&msg.getRecord_id()!=null){
			whereStr = whereStr+" and record_id="+msg.getRecord_id();
		}
		// 将相关消息标记为已读
		DBHelper.executeSql(app.getApplicationContext(), "update msg set view_status = 1 where "+whereStr, null);
		MessageHelper.saveMsgGroup("app_msg", theApp.getApp_code(),theApp.isMsgGroup(),msg.getRecord_id(),
				msg.getApp_data_type(),null, null, msg.getName(), null, app);
        BroadcastHelper.getInstance().sendNativeBroadcast(app.getApplicationContext(), "com.dorderio.parent.chatMsgView", "");
	}
}
