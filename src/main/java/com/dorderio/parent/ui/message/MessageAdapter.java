/*
 * Renders conversation summaries (Msg_group rows) as list rows, each with an icon, a title, a
 * one-line preview, a time and an unread badge. getView reuses row views through a ViewHolder kept
 * in each row's tag. Because of that reuse, view state set on one branch carries over to a later
 * row unless that row's path sets it again. Icons come from one shared ImageLoader, using one of
 * two option sets. Incoming voice previews run a database query per row to colour unplayed voice.
 * The click and long-click listeners read items through getItem, and deletion goes through remove,
 * which changes the caller's list in place.
 */
package com.dorderio.parent.ui.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.keyboard.utils.EmoticonsRexgexUtils;
import com.dorderio.parent.ui.more.App;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DateHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

	/**
	 * Backing list is held by reference, so positions index straight into the caller's list and
	 * remove() changes that list in place.
	 */
	private List<Msg_group> msgList;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Options for local drawables: cached in memory only, drawn as circles and stretched to fill
	 * the view.
	 */
	private DisplayImageOptions defaultDisplayImageOptions;
	private DisplayImageOptions remoteAppImageOptions;
	private ImageLoader imageLoader;
	
	public MessageAdapter(List<Msg_group> list,Context context) {
		super();
		this.msgList = list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		defaultDisplayImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true).cacheOnDisk(false).displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();
		// Options for remote app icons: also cached on disk, with a placeholder drawable shown
		// while loading and another shown on failure.
		remoteAppImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.app_loading).showImageOnFail(R.drawable.app_default)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();
		// One loader serves both option sets, and each displayImage call picks the options it
		// needs.
		imageLoader = BitmapHelper.getImageLoader(context,BitmapHelper.ImageLoaderType_userHead);
	}
	
	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not stay with an item after a removal.
		return position;
	}
	
	/**
	 * Called after the row's data has been deleted, so the list, and the indexes the listeners
	 * read, stay in step with what is shown.
	 */
	public void remove(int position) {
		msgList.remove(position);
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflated with a null parent, so the layout root's layout params are not applied; the
		// holder is cached in the tag and findViewById runs only here.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listview_message, null);
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
			holder.txtContent = (TextView) convertView.findViewById(R.id.text_content);
			holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
			holder.txtDraft = (TextView) convertView.findViewById(R.id.point);
			holder.txtBadge = (TextView) convertView.findViewById(R.id.text_badge);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		final Msg_group msg = msgList.get(position);
		// Any exception while binding is printed, and the partly bound row is still returned.
		try {
			// 置顶时
			if (msg.getTop_time() == null) {
				convertView.setBackgroundResource(R.drawable.list_message_bg);
			} else {
				convertView.setBackgroundResource(R.drawable.list_message_bg_top);
			}
			holder.txtTitle.setTag(msg.hashCode());
			// The draft marker is hidden first and shown again only in the draft branch, so a
			// reused draft row does not keep its marker.
			holder.txtDraft.setVisibility(View.GONE);
			// App rows take their icon and title from the App registered in the application's
			// appMap under this app code; an unknown code falls back to the group's own name and a
			// fixed drawable.
			if (msg.getType().equals("app_msg")) {
				App theApp = Utility.GetApplication(context).appMap.get(msg.getApp_code());
				if(theApp ==null){
					holder.txtTitle.setText(msg.getName());
					imageLoader.displayImage("drawable://2130837602", holder.imgIcon, defaultDisplayImageOptions);
				}else{
					 String appPathPrex="";
					 if(theApp.getIcon_path()==null){
						 appPathPrex="drawable://";
					 }
					imageLoader.displayImage(appPathPrex+(theApp.getIcon_path()==null?theApp.getIcon_id():theApp.getIcon_path()), holder.imgIcon,(theApp.getIcon_path()==null? defaultDisplayImageOptions :remoteAppImageOptions));
					 // Grouped apps show the app name, and non-grouped apps show the row's own
					 // name.
					 if(theApp.isMsgGroup()){
						 holder.txtTitle.setText(theApp.getApp_name());
					 }else{
						 holder.txtTitle.setText(msg.getName());
					 }
				}
			} else {
				// title
				if(TextUtils.isEmpty(msg.getName())){
					// With no stored name, the title comes from UserHelper using the other party's
					// id, with sender_name passed as the fallback argument.
					holder.txtTitle.setText(UserHelper.getUserNameById(msg.getOther_id(), context, msg.getSender_name()));
				}else{
					holder.txtTitle.setText(msg.getName());
				}
				// A blank group_type marks a one-to-one chat, which shows the other user's head
				// image; any group type gets a fixed drawable.
				if(TextUtils.isEmpty(msg.getGroup_type())){
					imageLoader.displayImage(UserHelper.getUserHeadPath(msg.getOther_id(),Utility.GetApplication(context)), holder.imgIcon,
							defaultDisplayImageOptions);
				}else{
					imageLoader.displayImage("drawable://2130838023", holder.imgIcon,
							defaultDisplayImageOptions);
				}
			}
			// content
			holder.txtContent.setTextColor(Color.parseColor("#999999"));
			// Group previews get a "Name: " prefix only when the sender is not the current user.
			// One-to-one chats and the user's own messages get no prefix, and so does a lookup
			// that returns an empty name. Sender 7 named X, seen by user 3, gives "X: ".
			String senderName="";
			if(!TextUtils.isEmpty(msg.getGroup_type())&&msg.getSender_id()!=null && msg.getSender_id().intValue()!=Utility.GetApplication(context).getCurrentUser(false).getUser_id().intValue()){
				senderName = UserHelper.getUserNameById(msg.getSender_id(), context, msg.getSender_name());
				if(!TextUtils.isEmpty(senderName)){
					senderName = senderName+": ";
				}
			}
			// Media types show a bracketed label instead of content. File rows also append the
			// content, while notice and call rows show the raw content with no sender prefix.
			if (msg.getContent_type().equals("image")) {
				holder.txtContent.setText(senderName+"[图片]");
			} else if (msg.getContent_type().equals("location")) {
				holder.txtContent.setText(senderName+"[位置]");
			} else if (msg.getContent_type().equals("voice")) {
				holder.txtContent.setText(senderName+"[语音]");
				// For incoming voice, the newest non-app message in the same conversation is
				// fetched, using the same one-to-one or group filter as the long-click delete. A
				// play_status of 0 on that message turns the preview green; a null status leaves
				// it grey.
				if (msg.getDirectiond().equals("in")) {
					MeansApplication app = Utility.GetApplication(context);
					DaoSession session = DBHelper.getSession(app.getApplicationContext(), true);
					MsgDao msgDao = session.getMsgDao();
			        QueryBuilder<Msg> qb = msgDao.queryBuilder();
			        WhereCondition where = MsgDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id());
			        where = qb.and(where,MsgDao.Properties.Type.notEq("app_msg"));
			        if(TextUtils.isEmpty(msg.getGroup_type())){
						where=qb.and(where, qb.or(MsgDao.Properties.Receiver_id.eq(msg.getOther_id()),MsgDao.Properties.Sender_id.eq(msg.getOther_id())),MsgDao.Properties.Group_type.isNull());
					}else{
						where = qb.and(where,MsgDao.Properties.Group_type.eq(msg.getGroup_type()),MsgDao.Properties.Group_id.eq(msg.getGroup_id()));
					}
			        // Sorted by msg_time and then create_time, both descending, so a tie on
			        // msg_time goes to the later creation. limit(1) keeps unique() to at most one
			        // row.
			        Msg lastMsg = qb.where(where).orderDesc(MsgDao.Properties.Msg_time,MsgDao.Properties.Create_time).limit(1).unique();
			        if (lastMsg != null && lastMsg.getPlay_status() != null&& lastMsg.getPlay_status().intValue() == 0) {
			        	holder.txtContent.setTextColor(Color.parseColor("#008B00"));
					}
				}
			} else if (msg.getContent_type().equals("file")) {
				holder.txtContent.setText(senderName+"[文件]" + msg.getContent());
			} else if (msg.getContent_type().equals("notice")) {
				holder.txtContent.setText(msg.getContent());
			} else if (msg.getContent_type().equals("text")) {
				// Text goes through setContent so that emoticon codes are shown as images.
				setContent(holder.txtContent, senderName+msg.getContent());
			} else if (msg.getContent_type().equals("video")) {
				holder.txtContent.setText(senderName+"[小视频]");
			} else if (msg.getContent_type().equals("call")) {
				holder.txtContent.setText(msg.getContent());
			}else if (msg.getContent_type().equals("draft")){
				// Drafts show the marker view beside the draft text, which is also parsed for
				// emoticons.
				holder.txtDraft.setText("[草稿]");
				holder.txtDraft.setTextSize(13);
				holder.txtDraft.setVisibility(View.VISIBLE);
				setContent(holder.txtContent, msg.getContent());//添加文字编辑数据
			}
			// 发送失败的出错标记
			if (msg.getDirectiond() != null&&msg.getDirectiond().equals("out") && msg.getTransfer_status() != null && msg.getTransfer_status().intValue() == MessageHelper.Transfer_status_fail &&!msg.getContent_type().equals("text")&&!msg.getContent_type().equals("call")) {
				// Only failed outgoing rows that are neither text nor call reach this point; the
				// preview set above gets a "! " prefix and turns red.
				holder.txtContent.setText("! "+holder.txtContent.getText());
				
				holder.txtContent.setTextColor(Color.parseColor("#EE0000"));
			}

			holder.txtTime.setText(DateHelper.HumanDate(msg.getMsg_time(), false, false));
			// The badge is hidden for a null or zero count. Above 99 it is capped: 100 shows "99+"
			// at size 9, while 42 shows "42" at size 11.
			if (msg.getUnread_count() != null && msg.getUnread_count().intValue() > 0) {
				holder.txtBadge.setVisibility(View.VISIBLE);
				if (msg.getUnread_count().intValue() > 99) {
					holder.txtBadge.setText("99+");
					holder.txtBadge.setTextSize(9);
				} else {
					holder.txtBadge.setText(msg.getUnread_count().toString());
					holder.txtBadge.setTextSize(11);
				}
			} else {
				holder.txtBadge.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return convertView;
	}
	/**
	 * Child views of one row, stored in its tag.
	 */
	public static class ViewHolder{
		ImageView imgIcon ;
		TextView txtTitle ;
		TextView txtContent ;
		TextView txtTime ;
		TextView txtDraft;
		TextView txtBadge ;
	}
	// 显示带表情的文字内容
	public void setContent(TextView tv_content, String content) {
		// Sets the plain text first, copies it into a builder stripped of spans, and lets
		// EmoticonsRexgexUtils add emoticon spans from the raw content. The styled builder then
		// replaces the plain text.
		tv_content.setText(content);
		CharSequence text = tv_content.getText();
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		style.clearSpans();// should clear old spans
		EmoticonsRexgexUtils.setTextFace(context, tv_content, content, style, -2, -2);
		tv_content.setText(style);
	}
}
