/*
 * Applies group-change system messages to the current user's in-memory groups and stored chat
 * data, then informs the rest of the app through native broadcasts. processGroupMsg accepts only
 * messages with app code sys and a data type starting with group/. It splits the content into
 * group type, name and member ids, then branches on add, remove, rename, dissolve or quit.
 * Membership changes rewrite the cached member array, and removals and dissolves also notify an
 * active group call through onGroupCallUpdate. Add, removal of others, rename and quit write a
 * notice message, and every accepted message ends with an organisation-change broadcast.
 */
package com.dorderio.parent.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.db.Msg_groupDao;
import com.dorderio.parent.im.messages.AppMsg;
import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.im.model.User;
import com.dorderio.parent.ui.webrtc.AndroidWebRtcClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AppHelper {

	/*更新群组信息*/
	public static boolean processGroupMsg(final AppMsg appMsg, final MeansApplication app) throws Exception {
		// Returns false for anything else, leaving the message untouched. Content is expected as
		// type,name,id,id,...; for example, t,n,5,7 gives type t, name n and member ids 5 and 7.
		if(appMsg.getAppCode().equals("sys")&&appMsg.getAppDataType()!=null&&appMsg.getAppDataType().startsWith("group/")){
			
			Local_user cu = app.getCurrentUser(false);
			String[] contents = appMsg.getContent().split(",");
			// Kept as a string because the user's groups map is keyed by the id in string form.
			final String groupId = appMsg.getAppDataId()+"";
			Group group = new Group();
			group.setId(appMsg.getAppDataId());
			group.setType(contents[0]);
			group.setName(contents[1]);
			
			if(appMsg.getAppDataType().equals("group/addUser")){//新增用户
				// Both arrays skip the type and name, so content with k fields yields k-2 ids. The
				// sender's own id is left out of addIds (its slot stays null), so the notice names
				// only the people added, while addUsers keeps every id.
				String[] addIds = new String[contents.length-2];
				int[] addUsers = new int[contents.length-2];
				for(int i=2;i<contents.length;i++){
					if(appMsg.getSenderId()!=Integer.parseInt(contents[i])){
						addIds[i-2] = contents[i];
					}
					addUsers[i-2] = Integer.parseInt(contents[i]);
				}

				// Only a group already held in memory is updated; the notice below is written
				// either way.
				if(cu.getGroups()!=null&&cu.getGroups().get(group.getId()+"")!=null){
					int[] users  = ((Group)cu.getGroups().get(group.getId()+"")).getUsers();
					// Added ids are appended only when not already present, so each member
					// appears once.
					int[] newUsers = new int[addUsers.length+users.length];
					System.arraycopy(users,0,newUsers,0,users.length);
					int n = users.length;
					for(int add:addUsers){
						boolean exists = false;
						for(int j=0;j<n;j++){
							if(newUsers[j]==add){
								exists = true;
								break;
							}
						}
						if(!exists){
							newUsers[n++] = add;
						}
					}
					// Trims the spare slots. For example, members {1,2} plus added {2,3}: 1 and 2
					// are copied, 2 is skipped as already present, and 3 is appended, giving
					// {1,2,3}.
					newUsers = Arrays.copyOf(newUsers, n);
					
					Group gp = (Group)cu.getGroups().get(group.getId()+"");
					gp.setUsers(newUsers);
					gp.setName(group.getName());
				}
				 
				String userNames = UserHelper.getUserNamesByIds(addIds, app.getApplicationContext(),false,true);
				String senderName = UserHelper.getUserNameById(appMsg.getSenderId(),app.getApplicationContext(), null);
				MessageHelper.insertNoticeMessage(app, appMsg.getSendtime(), senderName+"将"+userNames+"加入群聊", group.getType(), group.getId(),group.getName(),null);
			
			}else if(appMsg.getAppDataType().equals("group/deleteUser")){//删除用户
				String[] deleteIds = new String[contents.length-2];
				for(int i=2;i<contents.length;i++){
					deleteIds[i-2] = contents[i];
				}

				//更新用户人数
				onGroupCallUpdate(app, groupId, appMsg.getAppDataType(), deleteIds);

				// True when the current user is among the removed ids, which switches from writing
				// a notice to deleting the group's local data.
				boolean deleteMe = false;
				for(int i=0;i<deleteIds.length;i++){
					if(Integer.parseInt(deleteIds[i])==cu.getUser_id().intValue()){
						deleteMe = true;
						break;
					}
				}
				
				if(cu.getGroups()!=null&&cu.getGroups().get(group.getId()+"")!=null){
					int[] users  = ((Group)cu.getGroups().get(group.getId()+"")).getUsers();
					// The array is sized for all current members and trimmed afterwards to the
					// members that remain.
					int[] newUsers = new int[users.length];
					int i=0;
					for(int user:users){
						boolean delete = false;
						for(String deleteItem:deleteIds){
							if(Integer.parseInt(deleteItem)==user){
								delete  = true;
								break;
							}
						}
						if(!delete){
							newUsers[i++] = user;
						}
					}
					// For example, members {1,2,3} with removed id 2 leave {1,3}.
					newUsers = Arrays.copyOf(newUsers, i);

					Group gp = (Group)cu.getGroups().get(group.getId()+"");
					gp.setUsers(newUsers);
					gp.setName(group.getName());
				}


				
				if(deleteMe){//如果是删除自已,删除群聊记录
					//删除聊天内容
					if(cu.getGroups()!=null&&cu.getGroups().get(group.getId()+"")!=null){
						cu.getGroups().remove(groupId);
					}
					DaoSession session = DBHelper.getSession(app.getApplicationContext(), true);
					// Deletes this user's stored messages and conversation rows matching the group
					// type from the content and the group id.
					session.getMsgDao().queryBuilder().where(MsgDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id())
							,MsgDao.Properties.Group_type.eq(contents[0])
							,MsgDao.Properties.Group_id.eq(Integer.valueOf(groupId))).buildDelete().executeDeleteWithoutDetachingEntities();
					session.getMsg_groupDao().queryBuilder().where(Msg_groupDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id())
							,Msg_groupDao.Properties.Group_type.eq(contents[0])
							,Msg_groupDao.Properties.Group_id.eq(Integer.valueOf(groupId))).buildDelete().executeDeleteWithoutDetachingEntities();
					//发送广播通知群已删除
					BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.groupDelete","");
				}else{
					String userNames = UserHelper.getUserNamesByIds(deleteIds, app.getApplicationContext(),false,true);
					String senderName = UserHelper.getUserNameById(appMsg.getSenderId(),app.getApplicationContext(), null);
					MessageHelper.insertNoticeMessage(app, appMsg.getSendtime(), senderName+"将"+userNames+"移出群聊", group.getType(),  group.getId(),group.getName(),null);
				}
			}else if(appMsg.getAppDataType().equals("group/update")){//更新群组
				if(cu.getGroups()!=null&&cu.getGroups().get(group.getId()+"")!=null){
					Group gp = (Group)cu.getGroups().get(groupId);
					gp.setName(group.getName());
				}

				String senderName = UserHelper.getUserNameById(appMsg.getSenderId(),app.getApplicationContext(), null);
				MessageHelper.insertNoticeMessage(app, appMsg.getSendtime(), senderName+"将群名称改为"+group.getName(), group.getType(), group.getId(),group.getName(),null);
			}else if(appMsg.getAppDataType().equals("group/delete")){//删除群聊
				if(cu.getGroups()!=null&&cu.getGroups().get(group.getId()+"")!=null){
					cu.getGroups().remove(groupId);
				}

				//群解散,更新人数
				onGroupCallUpdate(app, groupId, appMsg.getAppDataType(), null);
				//删除聊天内容
				DaoSession session = DBHelper.getSession(app.getApplicationContext(), true);
				session.getMsgDao().queryBuilder().where(MsgDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id())
						,MsgDao.Properties.Group_type.eq(contents[0])
						,MsgDao.Properties.Group_id.eq(Integer.valueOf(groupId))).buildDelete().executeDeleteWithoutDetachingEntities();
				session.getMsg_groupDao().queryBuilder().where(Msg_groupDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id())
						,Msg_groupDao.Properties.Group_type.eq(contents[0])
						,Msg_groupDao.Properties.Group_id.eq(Integer.valueOf(groupId))).buildDelete().executeDeleteWithoutDetachingEntities();
				//发送广播通知群已删除
				BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.groupDelete","");
			}else if(appMsg.getAppDataType().equals("group/quit")){//退出群组

				if(cu.getGroups()!=null&&cu.getGroups().get(group.getId()+"")!=null){
					int[] users  = ((Group)cu.getGroups().get(group.getId()+"")).getUsers();
					// One slot fewer than the current members, for the sender who leaves. Each
					// member is compared with the sender's id, and every other id is copied in
					// order.
					int[] newUsers = new int[users.length-1];
					int k = 0;
					for(int j=0;j<users.length;j++){
						try{
							if(users[j]!=appMsg.getSenderId()){
								newUsers[k++]=users[j];
							}
						}catch (Exception e){
							e.printStackTrace();
							break;
						}

					}

					Group gp = (Group)cu.getGroups().get(groupId);
					gp.setName(group.getName());
					gp.setUsers(newUsers);
				}
				String senderName = UserHelper.getUserNameById(appMsg.getSenderId(),app.getApplicationContext(), null);
				MessageHelper.insertNoticeMessage(app, appMsg.getSendtime(), senderName+"退出群聊", group.getType(), group.getId(),group.getName(),null);
			}

			//组织结构改变广播
			BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.orgStructChange","");
			return true;
		}else{
			return false;
		}
	}

	private static void getUsers(final MeansApplication app, final String groupId) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app,
						true);

				reqMap.put("groupId", groupId);
				try {
					HashMap<String, Object> resMap = ServerHelper
							.RequestService("sys",
									"group/getUserList", reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						Gson gson = Utility.CreateGson();
						List<User> users = gson
								.fromJson(gson.toJson(resMap.get("users")),
										new TypeToken<ArrayList<User>>() {}.getType());
						if (users != null) {
							int[] userId = new int[users.size()];
							for(int i=0;i<users.size();i++){
								userId[i] = users.get(i).getId();
							}
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}
		}).start();

	}

	/**
	 * Acts only while a WebRTC call is alive and that call is a group call whose other id equals
	 * groupId. It joins the removed ids with commas, so {5,7} becomes 5,7, and broadcasts them
	 * together with the change type.
	 */
	private static void onGroupCallUpdate(MeansApplication app, String groupId, String type, String[] dels){
		//通话中的群发生变化时通知通话界面
		if(AndroidWebRtcClient.isWebRtcAlive()){
			final Context context = app.getApplicationContext();
			AndroidWebRtcClient awrc = new AndroidWebRtcClient();
			if(!TextUtils.isEmpty(awrc.getGroupType())
					&&awrc.getOtherId()==Integer.parseInt(groupId)){
				int delayed = 1;
				String content = "";
				if(dels!=null) {
					for (String del : dels) {
						if(!content.equals("")) content+=",";
						content += del;
					}
				}
				// If the floating call window is running, the full call screen is reopened and the
				// window stopped, and the broadcast delay rises from 1 ms to 1000 ms so it arrives
				// a second after the reopen.
				if(ServiceHelper.isServiceWork(context, "com.dorderio.parent.ui.webrtc.FloatService")){
					delayed = 1000;
					ApplicationHelper.openConverse(context,
							awrc.getType(),
							awrc.getOtherId(), awrc.getServerId(), awrc.getSendId(), awrc.getRoom(), awrc.getPub(), awrc.getGroupType(), awrc.getUsersId(),
							awrc.isIsReceiver(),
							false,
							true);
					ServiceHelper.stopFloatService(context);
				}
				final String finalContent = content;
				final MeansApplication finalApp = app;
				// new Handler() needs a Looper on the calling thread, so this path must run on a
				// thread that has one, such as the main thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						BroadcastHelper.getInstance().sendNativeBroadcast(finalApp,
								"com.dorderio.parent.chatMsgCallQuit",
								new String[]{"args", "content"}, new String[]{type, finalContent});
					}
				},delayed*1);
			}
		}
	}
}
