/*
 * Shows a two-choice dialog on a long press of a conversation row: delete the conversation, or
 * toggle its pin. Delete removes the matching Msg rows and the Msg_group row, drops the row from
 * the adapter, updates the fragment and recounts badges. Pin sets or clears top_time and then
 * reloads the fragment. Returning true consumes the long press, so no click follows it.
 */
package com.dorderio.parent.ui.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.Date;

public class MessageItemLongClickListener implements AdapterView.OnItemLongClickListener {

	private MessageAdapter adapter;
	private MessageTabFragment fragment;
	
	public MessageItemLongClickListener(MessageAdapter adapter,MessageTabFragment fragment) {
		super();
		this.adapter = adapter;
		this.fragment = fragment;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent,
			final View view, final int position, long id) {
		final Context context = view.getContext();
		final Msg_group msg = (Msg_group) adapter.getItem(position);

		try {
			// The second label follows the current pin state; the switch below acts on its index,
			// 1.
			String[] arrays = new String[] { "删除消息", msg.getTop_time() == null ? "置顶" : "取消置顶" };

			DialogHelper dialog = new DialogHelper(context);
			dialog.showDialogList(arrays, new DialogHelper.OnChoiceDialogListener() {
				@Override
				public void onClick(int which) {
					switch (which) {
					case 0:
						try {
							DaoSession session = DBHelper.getSession(context, true);
							
							/* 某些表不是用外键进行管理，直接手动删除 */
							MsgDao msgDao = session.getMsgDao();
					        QueryBuilder<Msg> qb = msgDao.queryBuilder();
					        WhereCondition where = MsgDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id());
					        // App rows match on type and app code. Other rows use the same
					        // one-to-one or group filter as the adapter's voice query. Both are
					        // scoped to the current user.
					        if(msg.getType().equals("app_msg")){
					        	where=qb.and(where, MsgDao.Properties.Type.eq(msg.getType()),MsgDao.Properties.App_code.eq(msg.getApp_code()));
					        }else{
					        	where = qb.and(where,MsgDao.Properties.Type.notEq("app_msg"));
					        	if(TextUtils.isEmpty(msg.getGroup_type())){
									where=qb.and(where, qb.or(MsgDao.Properties.Receiver_id.eq(msg.getOther_id()),MsgDao.Properties.Sender_id.eq(msg.getOther_id())),MsgDao.Properties.Group_type.isNull());
								}else{
									where = qb.and(where,MsgDao.Properties.Group_type.eq(msg.getGroup_type()),MsgDao.Properties.Group_id.eq(msg.getGroup_id()));
								}
					        }
					        //调用QueryBuilder.buildDelete()构造器删除数据的查询对象
					        qb.where(where).buildDelete().executeDeleteWithoutDetachingEntities();
							
							session.getMsg_groupDao().delete(msg);

							// The adapter row is removed only after both deletes succeed; a
							// failure jumps to the catch and leaves the row in the list.
							adapter.remove(position);
							fragment.updateUi(msg);
							
							MessageHelper.badgeMsg(Utility.GetApplication(context));
						} catch (Exception ex) {
							Utility.DebugError(ex);
						}
						break;
					case 1:
						try {
							DaoSession session = DBHelper.getSession(context, true);
							// Pinning stamps the current time and unpinning clears it; the adapter
							// chooses the row background from this field.
							msg.setTop_time(msg.getTop_time() == null ? new Date() : null);
							session.getMsg_groupDao().update(msg);
							
							// Data is reloaded before the UI update, so the refresh shows the new
							// pin order.
							fragment.loadData(null, null);
							fragment.updateUi(null);
						} catch (Exception ex) {
							Utility.DebugError(ex);
						}
						break;
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// 这个地方是返回值，如果为true的话，表示对长按事件处理完后，不会再继续向下传递
		return true;
	}
}
