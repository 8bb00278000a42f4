/*
 * Shows one contact's profile screen. It takes a server user id from the launching intent and
 * fills the views from a locally stored record if one exists. It then fetches fresh data from the
 * server on a background thread, saves it locally and redraws. All view updates go through
 * showUser, which posts to a Handler so the fetch thread can trigger them. Long-pressing a phone
 * or email row offers to copy it, tapping a phone row opens the dialer, and flags on the signed-in
 * user decide which of chat, task message and email stay visible. A broadcast receiver redraws the
 * avatar when a broadcast's args match the user's head id.
 */
package com.dorderio.parent.ui.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Sys_user;
import com.dorderio.parent.db.Sys_userDao;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.mail.MailBean;
import com.dorderio.parent.ui.mail.MailHomeActivity;
import com.dorderio.parent.ui.mail.MailSendActivity;
import com.dorderio.parent.ui.mail.MailUtil;
import com.dorderio.parent.ui.renxin.RenXinSendActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the displayed record in user, which the UI thread assigns in onCreate and the fetch thread
 * may assign or modify; handler carries redraws from that thread back to the views.
 */
public class ViewUserActivity extends BaseActivity {

	private ImageView photo;
	private TextView textUserName;
	private TextView textViewDepName;
	private TextView textViewEmail;
	private TextView textViewMobile;
	private TextView textViewPost;
	private TextView textViewMotto;
	private TextView tv_tel_short;
	private TextView tv_tel_work;
	private TextView tv_tel_home;
	private TextView tv_tel_other;
	private LinearLayout otherPhone;
	private LinearLayout homePhone;
	private LinearLayout workPhone;
	private LinearLayout mobileShortPhone;
	private LinearLayout meail;
	private LinearLayout mobilePhone;
	/**
	 * Server-side id of the contact; stays -1 when the intent lacks the "userid" extra, and then
	 * both the local query and the server request use -1.
	 */
	private int userId = -1;
	private LinearLayout line_set_chat;
	private LinearLayout ll_chat;
	private LinearLayout ll_sendMsg;
	private LinearLayout line_bootom;
	/**
	 * Built only when createMoreMenu receives two or more entries; with the single share entry set
	 * up in onCreate it stays null.
	 */
	private PopupWindow popMoreMenu;

	private TextView tv_netstatus;

	/**
	 * Null until the local query finds a row or a successful server response creates one; the
	 * click and copy handlers check it before reading fields.
	 */
	private Sys_user user;
	/**
	 * Created on the UI thread in onCreate, so runnables posted from the fetch thread run where
	 * views may be touched.
	 */
	private Handler handler;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_viewuser);

		this.meail = (LinearLayout) this.findViewById(R.id.line_set_message);
		this.otherPhone = (LinearLayout) this.findViewById(R.id.ll_tel_other);
		this.homePhone = (LinearLayout) this.findViewById(R.id.ll_tel_home);
		this.workPhone = (LinearLayout) this.findViewById(R.id.ll_tel_work);
		this.mobileShortPhone = (LinearLayout) this.findViewById(R.id.ll_tel_short);
		this.mobilePhone = (LinearLayout) this.findViewById(R.id.ll_mobile);
		this.photo = (ImageView) this.findViewById(R.id.photo);
		this.textUserName = (TextView) this.findViewById(R.id.username);
		this.textViewDepName = (TextView) this.findViewById(R.id.dep);
		this.textViewEmail = (TextView) this.findViewById(R.id.email);
		this.textViewMobile = (TextView) this.findViewById(R.id.mobile);
		this.textViewPost = (TextView) this.findViewById(R.id.post);
		this.textViewMotto = (TextView) this.findViewById(R.id.motto);
		this.tv_tel_short = (TextView) this.findViewById(R.id.tv_tel_short);
		this.tv_tel_work = (TextView) this.findViewById(R.id.tv_tel_work);
		this.tv_tel_home = (TextView) this.findViewById(R.id.tv_tel_home);
		this.tv_tel_other = (TextView) this.findViewById(R.id.tv_tel_other);
		this.tv_netstatus =(TextView) this.findViewById(R.id.netstatus);
		
		this.line_set_chat = (LinearLayout) this.findViewById(R.id.line_set_chat);
		this.line_bootom = (LinearLayout) this.findViewById(R.id.line_bootom);
		this.ll_chat = (LinearLayout) this.findViewById(R.id.ll_chat);
		this.ll_sendMsg = (LinearLayout) this.findViewById(R.id.ll_sendMsg);
		
		final TextView txt_title = (TextView) this.findViewById(R.id.txt_title);
		txt_title.setText("用户信息");

		// Indices 0 to 5 must match the switch in setTextMsgLongClick: mobile, short number, work,
		// home, other, email.
		setTextMsgLongClick(mobilePhone,0);
		setTextMsgLongClick(mobileShortPhone,1);
		setTextMsgLongClick(workPhone,2);
		setTextMsgLongClick(homePhone,3);
		setTextMsgLongClick(otherPhone,4);
		setTextMsgLongClick(meail,5);

		// Must exist before the showUser call below, because showUser posts its work to this
		// handler.
		this.handler = new Handler();

		this.userId = this.getIntent().getIntExtra("userid", -1);
		try {

			Sys_userDao dao = DBHelper.getSession(this, false).getSys_userDao();
			// The row is matched on Server_id because the intent carries the server id; unique()
			// yields null when nothing is stored, so a first visit shows an empty card until the
			// server answers.
			this.user = (Sys_user) dao.queryBuilder()
					.where(Sys_userDao.Properties.Server_id.eq(this.userId)).limit(1).unique();
			if (this.user != null) {
				showUser();
			}

			// Runs the network request off the UI thread; on failure the exception is printed and
			// whatever the local record showed stays on screen.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						getUserFromServer(ViewUserActivity.this.userId, dao);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		// Registered here and removed in onDestroy.
		this.initReceiver();

		setBottomView();
		// Each menu entry is a map with "text", an optional "img" drawable id and an "onClick"
		// listener, which createMoreMenu reads; with this one entry btn_more becomes a labeled
		// button that calls shareCard directly.
		final ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		Map<String, Object> newTaskMap = new HashMap<String, Object>();
		newTaskMap.put("text", "分享名片");
		newTaskMap.put("onClick", new View.OnClickListener() {
			// 分享名片点击事件
			@Override
			public void onClick(View v) {
				try {
					shareCard();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		moreMenuList.add(newTaskMap);
		this.createMoreMenu(moreMenuList);
	}

	/**
	 * Hides parts of the bottom bar from three flags on the signed-in user. The chat row is hidden
	 * when the message center is disabled, when the contact is the signed-in user, or when chat is
	 * disabled; in those cases the whole bar goes if task messages are also disabled, otherwise
	 * only ll_chat. Example: message center 0, another user, chat 0, task messages 1 keeps chat
	 * and hides only ll_sendMsg.
	 */
	private void setBottomView() {
		Local_user curUser = this.app.getCurrentUser(false);
		Integer disable_taskmsg = curUser.getDisable_taskmsg();// 通信录任务消息
		Integer disable_chat = curUser.getDisable_chat();// 代表在用户消息弹出聊天就有详情页面消失
		Integer disable_msg_center = curUser.getDisable_msg_center();// 代表通信录详情页面的消息中心消失
		// Comparing an Integer with == 1 unboxes it, so disable_msg_center and disable_chat must
		// be non-null here; disable_taskmsg is null-checked and a null counts as enabled.
		if (disable_msg_center == 1)// 消息中心
		{
			this.line_set_chat.setVisibility(View.GONE);
			if (disable_taskmsg != null && disable_taskmsg == 1) {
				this.line_bootom.setVisibility(View.GONE);
			} else {
				ll_chat.setVisibility(View.GONE);
			}
		} else {// 消息中心
			// The int and the Integer from getUser_id are compared numerically after unboxing.
			if (userId == curUser.getUser_id()) { // 代表自己点击自己的用户详情
				this.line_set_chat.setVisibility(View.GONE);
				if (disable_taskmsg != null && disable_taskmsg == 1) {
					this.line_bootom.setVisibility(View.GONE);
				} else {
					ll_chat.setVisibility(View.GONE);
				}

			} else {

				if (disable_chat == 1) {// 通信录的端口下

					this.line_set_chat.setVisibility(View.GONE);
					if (disable_taskmsg != null && disable_taskmsg == 1) {
						this.line_bootom.setVisibility(View.GONE);
					} else {
						ll_chat.setVisibility(View.GONE);
					}
				} else { // 去除任务消息
					if (disable_taskmsg != null && disable_taskmsg == 1) {
						this.ll_sendMsg.setVisibility(View.GONE);
					}
				}

			}
		}

	}

	/**
	 * Attaches a long-press that opens a copy dialog. The field is read from user only when the
	 * dialog is confirmed, so data refreshed by the fetch in the meantime is what gets copied.
	 * Null or empty fields copy nothing. Returning true consumes the long press so the row's click
	 * does not also fire.
	 */
	private void setTextMsgLongClick(LinearLayout tv, final int index) {
		tv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				DialogHelper dialog = new DialogHelper(tv.getContext(), "复制");
				dialog.showDialog(new DialogHelper.OnDialogListener() {

					@Override
					public void onClick() {

						if (ViewUserActivity.this.user != null) {
							switch (index) {
							case 0: {
								if (!TextUtils.isEmpty(ViewUserActivity.this.user.getMobile())) {
									Utility.CopyText(ViewUserActivity.this.user.getMobile(), tv.getContext());
								}
								break;
							}

							case 1: {
								if (!TextUtils.isEmpty(ViewUserActivity.this.user.getTel_short())) {
									Utility.CopyText(ViewUserActivity.this.user.getTel_short(), tv.getContext());
								}
								break;
							}
							case 2: {
								if (!TextUtils.isEmpty(ViewUserActivity.this.user.getTel_work())) {
									Utility.CopyText(ViewUserActivity.this.user.getTel_work(), tv.getContext());
								}
								break;
							}
							case 3: {

								if (!TextUtils.isEmpty(ViewUserActivity.this.user.getTel_home())) {
									Utility.CopyText(ViewUserActivity.this.user.getTel_home(), tv.getContext());

								}

								break;
							}

							case 4: {
								if (!TextUtils.isEmpty(ViewUserActivity.this.user.getTel_other())) {
									Utility.CopyText(ViewUserActivity.this.user.getTel_other(), tv.getContext());
								}
								break;
							}
							case 5: {
								if (!TextUtils.isEmpty(ViewUserActivity.this.user.getEmail())) {
									Utility.CopyText(ViewUserActivity.this.user.getEmail(), tv.getContext());
								}
								break;
							}
							}
						}

					}
				});

				return true;
			}
		});

	}

	/**
	 * Requests user/get for the id and applies the result only when "code" is "0". Fields present
	 * in the "user" map overwrite the record and absent ones keep their stored values; the record
	 * is then upserted, redrawn, and its summary copied into the in-memory org cache.
	 */
	private void getUserFromServer(int userId, Sys_userDao dao) throws Exception {
		HashMap<String, Object> argsMap = new HashMap<String, Object>();
		argsMap.put("userId", userId);
		HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/get", argsMap, this.app);
		if (resMap.get("code").toString().equals("0")) {
			// With nothing stored locally, a new record gets a fresh GUID as its own id plus the
			// server id, so insertOrReplace inserts a new row.
			if (this.user == null) {
				this.user = new Sys_user();
				this.user.setId(Utility.GetGUID());
				this.user.setServer_id(userId);
			}
			// The top-level dep_name is set first; a dep_name inside the user map, checked further
			// down, overrides it.
			if (resMap.get("dep_name") != null) {
				this.user.setDep_name(resMap.get("dep_name").toString());
			}
			@SuppressWarnings("unchecked")
			HashMap<String, Object> userMap = (HashMap<String, Object>) resMap.get("user");
			// code and name are read without null checks, so the response must contain both; a
			// missing one throws out of this method before anything is saved.
			this.user.setCode(userMap.get("code").toString());
			this.user.setName(userMap.get("name").toString());

			if (userMap.get("post") != null) {
				this.user.setPost(userMap.get("post").toString());
			}
			if (userMap.get("motto") != null) {
				this.user.setMotto(userMap.get("motto").toString());
			}
			if (userMap.get("email") != null) {
				this.user.setEmail(userMap.get("email").toString());
			}
			if (userMap.get("mobile") != null) {
				this.user.setMobile(userMap.get("mobile").toString());
			}
			if (userMap.get("tel_short") != null) {
				this.user.setTel_short(userMap.get("tel_short").toString());
			}
			if (userMap.get("tel_work") != null) {
				this.user.setTel_work(userMap.get("tel_work").toString());
			}
			if (userMap.get("tel_home") != null) {
				this.user.setTel_home(userMap.get("tel_home").toString());
			}
			if (userMap.get("tel_other") != null) {
				this.user.setTel_other(userMap.get("tel_other").toString());
			}
			if (userMap.get("sex") != null) {
				// Values go through toString and Integer.valueOf, so 1 or "1" both work, while a
				// string such as "1.0" throws NumberFormatException.
				this.user.setSex(Integer.valueOf(userMap.get("sex").toString()));
			}
			if (userMap.get("dep_id") != null) {
				this.user.setDep_id(Integer.valueOf(userMap.get("dep_id").toString()));
			}
			if (userMap.get("dep_name") != null) {
				this.user.setDep_name(userMap.get("dep_name").toString());
			}
			if (userMap.get("head_id") != null) {
				int headId = Integer.valueOf(userMap.get("head_id").toString());
				this.user.setHead_id(headId);
				// The head id is stored first so the Receiver can later match a broadcast's args
				// against user.getHead_id().
				ServerHelper.CheckUserHead(this.app, "" + userId, userMap);
			}
			if(userMap.get("netstatus") != null)
				this.user.setNetstatus(userMap.get("netstatus").toString());

			// Saved before redrawing so the local table holds what the screen shows, and the next
			// visit's query in onCreate finds it.
			dao.insertOrReplace(this.user);

			showUser();

			// The "users" map of the org structure is keyed by the id as a string; when the id is
			// absent there, the "friends" map is tried if present. Only code, name, sex and
			// head_id are copied back before SaveOrgStruct is called; if neither map holds the id,
			// the cache is left unchanged.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> users = (HashMap<String, Object>) this.app.getOrg().get("users");
			HashMap<String, Object> cacheUser = null;
			if (users.containsKey("" + userId)) {
				cacheUser = (HashMap<String, Object>) users.get("" + userId);
			} else {
				if (this.app.getOrg().containsKey("friends")) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> friends = (HashMap<String, Object>) this.app.getOrg().get("friends");
					cacheUser = (HashMap<String, Object>) friends.get("" + userId);
				}
			}

			if (cacheUser != null) {
				cacheUser.put("code", this.user.getCode());
				cacheUser.put("name", this.user.getName());
				cacheUser.put("sex", this.user.getSex());
				cacheUser.put("head_id", this.user.getHead_id());
				this.app.SaveOrgStruct();
			}
		}
	}

	/**
	 * Chooses a fallback avatar from sex (0 gives online_0, any other value online_1). On the
	 * handler's thread it loads the cached head file, rounds it, and uses the fallback when the
	 * file is missing or the decode chain returns null, then fills every text view; TextView shows
	 * a null field as empty text.
	 */
	private void showUser() {
		final int defaultPhoto = (this.user.getSex() == 0 ? R.drawable.online_0 : R.drawable.online_1);
		if (this.user != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					String headPath = FileHelper.getCacheDir("users/head") + "/" + ViewUserActivity.this.user.getHead_id() + ".timg";
					// For the signed-in user's own profile the image is read from users/selfHead
					// and named by user id rather than head id.
					if((""+ViewUserActivity.this.userId).equals(app.getCurrentUser(false).getUser_id().toString()))
						headPath = FileHelper.getCacheDir("users/selfHead/") + ViewUserActivity.this.userId + ".timg";
					File headFile = new File(headPath);
					if (headFile.exists()) {
						Bitmap bm = BitmapHelper.getRoundedCornerBitmap(BitmapHelper.zoomBitmap(headPath, 96, 96, false), 2);
						if (bm == null) {
							ViewUserActivity.this.photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(
									BitmapHelper.zoomBitmap(ViewUserActivity.this.getResources(), defaultPhoto, 96, 96, false), 2));
						} else {
							ViewUserActivity.this.photo.setImageBitmap(bm);
						}
					} else {
						ViewUserActivity.this.photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(
								BitmapHelper.zoomBitmap(ViewUserActivity.this.getResources(), defaultPhoto, 96, 96, false), 2));
					}
					ViewUserActivity.this.textViewMobile.setText(ViewUserActivity.this.user.getMobile());
					ViewUserActivity.this.tv_tel_short.setText(ViewUserActivity.this.user.getTel_short());
					ViewUserActivity.this.tv_tel_work.setText(ViewUserActivity.this.user.getTel_work());
					ViewUserActivity.this.tv_tel_home.setText(ViewUserActivity.this.user.getTel_home());
					ViewUserActivity.this.tv_tel_other.setText(ViewUserActivity.this.user.getTel_other());
					ViewUserActivity.this.textViewPost.setText(ViewUserActivity.this.user.getPost());
					ViewUserActivity.this.textViewDepName.setText(ViewUserActivity.this.user.getDep_name());
					ViewUserActivity.this.textViewEmail.setText(ViewUserActivity.this.user.getEmail());
					ViewUserActivity.this.textViewMotto.setText(ViewUserActivity.this.user.getMotto());
					ViewUserActivity.this.textUserName.setText(ViewUserActivity.this.user.getName());

					ViewUserActivity.this.tv_netstatus.setText(ViewUserActivity.this.user.getNetstatus());

				}
			});
		}
	}

	/**
	 * 按钮点击事件
	 * 
	 * @param v
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			// The result is set before finishing so the caller receives RESULT_OK.
			setResult(RESULT_OK);
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			// With the single share entry, createMoreMenu replaces btn_more's listener with that
			// entry's, so taps on the button run shareCard instead of reaching here.
			this.popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	/**
	 * 拨打电话点击事件
	 * 
	 * @param v
	 */
	public void onMobileClick(View v) {
		// Maps the tapped row's id to its number; an unrecognised id or an empty number opens
		// nothing. ACTION_DIAL only opens the dialer with the number filled in and does not place
		// the call.
		if (this.user != null) {
			String tel = null;
			if (v.getId() == R.id.ll_mobile) {
				tel = this.user.getMobile();
			} else if (v.getId() == R.id.ll_tel_short) {
				tel = this.user.getTel_short();
			} else if (v.getId() == R.id.ll_tel_work) {
				tel = this.user.getTel_work();
			} else if (v.getId() == R.id.ll_tel_home) {
				tel = this.user.getTel_home();
			} else if (v.getId() == R.id.ll_tel_other) {
				tel = this.user.getTel_other();
			}
			if (tel != null && !TextUtils.isEmpty(tel)) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		}
	}

	public void onChatClick(View v) {
		// The id is passed as a string; finishing afterwards means back from the chat does not
		// return to this card.
		ApplicationHelper.openChat(this, "" + userId, null, null, null, null, null);
		finish();
	}

	public void onTaskClick(View v) {
		// Only the isRebackMessage flag is passed, and this screen then finishes.
		Intent intent = new Intent(this, RenXinSendActivity.class);
		intent.putExtra("isRebackMessage", true);
		this.startActivity(intent);
		this.finish();
	}

	/**
	 * 发送电子邮件
	 * 
	 * @param v
	 */
	public void onEmailClick(View v) {
		// The mail account is looked up under "<signed-in user id>_mail"; a null result sends the
		// user to the mail home screen instead of composing.
		MailBean bean = MailUtil.getData(this, this.app.getCurrentUser(false).getUser_id() + "_mail");
		//是否开通校内邮箱
		if(bean==null)
		{
			Intent intent = new Intent(this, MailHomeActivity.class);
			this.startActivity(intent);
		}
		else if (this.user != null) {
			// With an account but no email on the contact, the tap does nothing.
			if (!TextUtils.isEmpty(this.user.getEmail())) {
				Intent intent = new Intent(this, MailSendActivity.class);
				intent.putExtra("name", this.user.getName());// 收件人的用户名
				intent.putExtra("email", this.user.getEmail());// 收件人邮箱
				this.startActivity(intent);
			}
		}
	}

	/**
	 * 分享名片
	 * 
	 * @throws Exception
	 */
	public void shareCard() throws Exception {
		// Builds one "label：value" line per non-empty field, in the order name, department, post,
		// mobile, email, short number; a contact with only a name and a mobile gives two lines.
		// The text goes into sms_body of an smsto: intent with no recipient, so the user picks
		// one; a null user still opens the SMS screen with an empty body.
		StringBuffer buffer = new StringBuffer();
		if (this.user != null) {
			if (!TextUtils.isEmpty(this.user.getName())) {
				buffer.append("姓名：").append(this.user.getName()).append("\n");
			}
			if (!TextUtils.isEmpty(this.user.getDep_name())) {
				buffer.append("部门：").append(this.user.getDep_name()).append("\n");
			}
			if (!TextUtils.isEmpty(this.user.getPost())) {
				buffer.append("职务：").append(this.user.getPost()).append("\n");
			}
			if (!TextUtils.isEmpty(this.user.getMobile())) {
				buffer.append("电话：").append(this.user.getMobile()).append("\n");
			}
			if (!TextUtils.isEmpty(this.user.getEmail())) {
				buffer.append("邮箱：").append(this.user.getEmail()).append("\n");
			}
			if (!TextUtils.isEmpty(this.user.getTel_short())) {
				buffer.append("内部小号：").append(this.user.getTel_short()).append("\n");
			}
		}
		Uri smsToUri = Uri.parse("smsto:");
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
		sendIntent.putExtra("sms_body", buffer.toString());
		startActivity(sendIntent);
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	/**
	 * Only finishes; unlike btn_back, the back-key path sets no result.
	 */
	private void goBack() {
		this.finish();
	}

	private ViewUserActivity.Receiver receiver;

	/**
	 * The filter holds a single action, which is also the only one the Receiver acts on.
	 */
	private void initReceiver() {
		this.receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorderio.parent.attachmentDownloadFinishById");
		BroadcastHelper.registerAppReceiver(this, this.receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers a destroy that happens before initReceiver ran.
		if (this.receiver != null) {
			this.unregisterReceiver(this.receiver);
		}
	}

	/**
	 * Parses the "args" extra as an int and compares it with the current head id, so a non-numeric
	 * value throws NumberFormatException. On a match it redraws only the avatar, using the
	 * fallback when the file is missing or fails to decode. It always reads the users/head path
	 * named by head id.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.dorderio.parent.attachmentDownloadFinishById")) {
				String args = intent.getStringExtra("args");
				if (ViewUserActivity.this.user != null && !TextUtils.isEmpty(args)
						&& ViewUserActivity.this.user.getHead_id() == Integer.parseInt(args)) {
					final int defaultPhoto = (ViewUserActivity.this.user.getSex() == 0 ? R.drawable.online_0 : R.drawable.online_1);
					ViewUserActivity.this.handler.post(new Runnable() {
						@Override
						public void run() {
							String headPath = FileHelper.getCacheDir("users/head") + "/" + ViewUserActivity.this.user.getHead_id() + ".timg";
							File headFile = new File(headPath);
							if (headFile.exists()) {
								Bitmap bm = BitmapHelper
										.getRoundedCornerBitmap(BitmapHelper.zoomBitmap(headPath, 96, 96, false), 2);
								if (bm == null) {
									ViewUserActivity.this.photo
											.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(BitmapHelper.zoomBitmap(
													ViewUserActivity.this.getResources(), defaultPhoto, 96, 96, false), 2));
								} else {
									ViewUserActivity.this.photo.setImageBitmap(bm);
								}
							} else {
								ViewUserActivity.this.photo.setImageBitmap(
										BitmapHelper.getRoundedCornerBitmap(BitmapHelper.zoomBitmap(
												ViewUserActivity.this.getResources(), defaultPhoto, 96, 96, false), 2));
							}
						}
					});
				}
			}
		}
	}

	
	@SuppressWarnings("deprecation")
	@Override
	public void createMoreMenu(List<Map<String, Object>> dataList) {
		final Button btnMore = (Button) this.findViewById(R.id.btn_more);
		// This default route to onToolButtonClick is replaced by the entry's own listener in the
		// single-entry branch.
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUserActivity.this.onToolButtonClick(btnMore);
			}
		});

		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		if (dataList.size() == 0) {
			return;
		} else if (dataList.size() == 1) {
			HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
			Integer iconId = (Integer) menu.get("img");
			if (iconId == null) {
				String name = menu.get("text").toString().replaceAll(" ", "");
				btnMore.setText(name);
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable icon = getResources().getDrawable(iconId);
				// setCompoundDrawables draws nothing unless bounds are set first, unlike the
				// WithIntrinsicBounds variant used above.
				icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, icon, null);
			}
			View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
			btnMore.setOnClickListener(onClickListener);

			btnMore.setVisibility(View.VISIBLE);
		} else {
			// 定义弹出菜单内容
			View contentView = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
			ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);

			SimpleAdapter adp = new SimpleAdapter(this, dataList, R.layout.listview_moremenu, new String[] { "img", "text" },
					new int[] { R.id.img_mormenu, R.id.txt_mormenu });
			listView.setAdapter(adp);
			listView.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Runs the tapped entry's listener, then dismisses the popup unless that
					// action has begun finishing the activity.
					Map<String, Object> t = dataList.get(position);
					View.OnClickListener onClickListener = (View.OnClickListener) t.get("onClick");
					onClickListener.onClick(view);
					if (ViewUserActivity.this != null && ViewUserActivity.this.isFinishing() == false) {
						ViewUserActivity.this.popMoreMenu.dismiss();
					}
				}
			});

			// 创建pop对象
			this.popMoreMenu = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// 设置pop的属性
			this.popMoreMenu.setFocusable(true);
			// Focus, outside touch and a non-null background together let a tap outside or the
			// back key close the popup; some Android versions ignore outside touches when no
			// background is set, hence the empty BitmapDrawable.
			this.popMoreMenu.setOutsideTouchable(true);
			this.popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}
	}
}
