/*
 * Handles taps on rows of the list backed by RenxinAdapter, in one of two modes chosen by
 * adapter.getShow(). In selection mode a tap only flips the row's check flag and redraws the list.
 * Otherwise it opens a detail screen for the message, plain or template by template_id, as an
 * activity for result with request code 1002. It then looks through the unread groups given at
 * construction for the one whose record id matches, marks that app's messages read in the local
 * msg table, calls MessageHelper.saveMsgGroup and broadcasts a refresh. A message whose receive
 * status is 1 is then switched to 2 after a short delay.
 */
package com.dorderio.parent.ui.renxin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.ui.more.App;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.List;

public class RenxinItemClickListener implements AdapterView.OnItemClickListener {

	private RenxinAdapter adapter;
	private Context context;
	private Handler handler;
    /**
     * Supplied by the caller and only read here, to find the group that belongs to the tapped
     * message.
     */
    private List<Msg_group> unReadLists;

    /**
     * context must be an Activity, because onItemClick casts it to start the detail screen for a
     * result.
     */
    public RenxinItemClickListener(Context context,RenxinAdapter adapter,List<Msg_group> unReadLists){
		this.context = context;
		this.adapter = adapter;
        this.unReadLists = unReadLists;
		// Bound to the looper of the thread that builds the listener; the adapter updates posted
		// below run there.
		this.handler = new Handler();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		final RenXinElement element = (RenXinElement) adapter.getItem(position);
		if (adapter.getShow()) {
			handler.post(new Runnable() {
				public void run() {
					element.setCheck(!element.isCheck());
					adapter.notifyDataSetChanged();
				}

			});
		} else {
				Intent intent;
				// A template_id of 0 selects the plain detail screen; any other value selects the
				// template screen.
				if(element.getTemplate_id().intValue()==0){
			    	intent = new Intent(context, RenXinDetailActivity.class);
				}else{
					intent = new Intent(context, RenXinTemplateDetailActivity.class);
				}
				intent.putExtra("msgId", element.getId());
				intent.putExtra("title", element.getTitle());

                CommonUtils.launchActivityForResult((Activity)context,intent,1002);

                //将该消息对应的应用消息标记为已读并通知刷新
                try {
                    MeansApplication app = Utility.GetApplication(view.getContext());
                    // Stops at the first group whose record id equals the message id; groups
                    // without a record id are skipped.
                    for(Msg_group msg : unReadLists) {
                        if(msg.getRecord_id() != null && msg.getRecord_id().intValue() == element.getId().intValue()) {
                            App theapp = app.appMap.get(msg.getApp_code());
                            MessageHelper.cancelNotification(view.getContext(), MessageHelper.NotificationTag_APPBASE + theapp.getApp_code(), theapp.getId());
                            // Limits the update to the current user and this group's app; for apps
                            // that don't group messages the record id narrows it to this one
                            // message, otherwise every message of that app is marked read.
                            String where = " user_id=" + app.getCurrentUser(false).getUser_id()+ " and app_code='" + theapp.getApp_code() + "'";
                            if(!theapp.isMsgGroup() && msg.getRecord_id()!=null) {
                                where += " and record_id=" + msg.getRecord_id();
                            }
                            DBHelper.executeSql(app.getApplicationContext(), "update msg set view_status = 1 where " + where,null);
                            MessageHelper.saveMsgGroup("app_msg", theapp.getApp_code(), theapp.isMsgGroup(), msg.getRecord_id(), null, null, msg.getName(), null, app);
                            BroadcastHelper.getInstance().sendNativeBroadcast(app.getApplicationContext(), "com.dorderio.parent.chatMsgView", "taskmsg");
                            break;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

				// Status 1 becomes 2 after 300 ms, in memory only, and the list is then redrawn;
				// no server call is made here.
				if (element.getReceive_status().intValue() == 1) {
					handler.postDelayed(new Runnable() {
						public void run() {
							element.setReceive_status(2);
							adapter.notifyDataSetChanged();
						}
					}, 300);

				}
		}
	}

}
