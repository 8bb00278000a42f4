/*
 * Shows another user's profile and lets the current user either send a friend request or accept
 * one, depending on the "mode" extra. onCreate reads the "userid" extra and shows any locally
 * stored Sys_user at once. It then starts a background thread that fetches the same user from the
 * server, fills or creates the shared user field, and calls showUser again. showUser and the
 * broadcast Receiver both post to the handler, so image and text views are changed on the thread
 * that created the activity. The friend button runs applyAddFriend or agreeAddFriend; each sends
 * its request on a new thread behind a loading dialog and reports the outcome in a toast.
 */
package com.dorderio.parent.ui.contact;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Sys_user;
import com.dorderio.parent.db.Sys_userDao;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.io.File;
import java.util.HashMap;

public class ViewFriendUserActivity extends BaseActivity {
	ImageView photo;
	TextView textUserName;
	TextView textViewDepName;
	TextView textViewMobile;
	TextView textViewMotto;
	Button btn_friend;

	/**
	 * Server-side id of the viewed user, taken from the "userid" extra. It stays -1 when the extra
	 * is missing and is sent as is to the profile fetch and to both friend requests.
	 */
	int userId = -1;
	Handler handler;
	/**
	 * Local record for the viewed user. It is null until found in the database or built from a
	 * successful server reply. The fetch thread writes it, while the click handlers and the
	 * receiver read it.
	 */
	Sys_user user;
	
	TextView tv_content;
	EditText et_content;
	/**
	 * Value of the "mode" extra; it selects the button text, the prompt, and which request
	 * onFriendClick sends.
	 */
	String mode;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewfinduser);

		// Created on the main thread, so runnables posted from the fetch thread or the receiver
		// run there.
		handler = new Handler();

		TextView etTitle = (TextView) findViewById(R.id.txt_title);
		etTitle.setText("用户信息");

		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setVisibility(View.GONE);

		btn_friend = (Button) findViewById(R.id.btn_friend);

		photo = (ImageView) findViewById(R.id.photo);

		textUserName = (TextView) findViewById(R.id.username);
		textViewDepName = (TextView) findViewById(R.id.dep);

		textViewMobile = (TextView) findViewById(R.id.mobile);
		textViewMotto = (TextView) findViewById(R.id.motto);
		
		tv_content = (TextView) findViewById(R.id.tv_content);
		et_content = (EditText) findViewById(R.id.et_content);
		
		Intent data = getIntent();
		this.userId = data.getIntExtra("userid", -1);
		this.mode = data.getStringExtra("mode");
		// In "apply" mode the message box is pre-filled with text built from the current user's
		// name; in any other mode the box starts empty and serves as a label field.
		if (this.mode.equals("apply")) {
			this.btn_friend.setText("申请加为好友");
			tv_content.setText("申请内容：");
			et_content.setText("我是" + app.getCurrentUser(false).getName());
		}
		else {
			this.btn_friend.setText("同意加为好友");
			tv_content.setText("设置标签：");
		}
		try {
			Sys_userDao dao = DBHelper.getSession(this,false).getSys_userDao();
			// Looks up by server id, not local id. unique() yields null when no row matches, and
			// then nothing is shown until the server reply arrives.
			this.user = dao.queryBuilder().where(Sys_userDao.Properties.Server_id.eq(this.userId)).unique();
			if(this.user !=null){
				showUser();
			}
			// 后台线程从服务器获取用户信息
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Runs off the main thread so the server request does not block the UI.
						// Failures are only printed, leaving any cached profile on screen.
						getUserFromServer(userId,dao);
					} catch (Exception ec) {
						ec.printStackTrace();
					}
				}
			}).start();
		}
		catch (Exception e) {
			Utility.DebugError(e);
		}
		// Listens for finished attachment downloads so the avatar can be redrawn once a head image
		// arrives.
		this.initReceiver();
	}

	/**
	 * 获取用户信息
	 * 
	 * @param id
	 * @param dao 数据访问
	 */
	private void getUserFromServer(int id, Sys_userDao dao) throws Exception {
		// The request carries only the user id. A reply whose "code" reads "0" counts as success,
		// and its "user" map holds the profile fields.
		HashMap<String, Object> argsMap = new HashMap<String, Object>();
		argsMap.put("userId", id);// 传递给后台的参数列表
		HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/get", argsMap, app);
		// 约定返回的code为0，表示获得用户信息成功
		if (resMap.get("code").toString().equals("0")) {
			// 如果用户信息为null，则添加，否则更新用户信息
			if (user == null) {
				// With no local record yet, a new Sys_user gets a fresh GUID as its local id and
				// the requested server id.
				user = new Sys_user();
				user.setId(Utility.GetGUID());
				user.setServer_id(id);
			}
			@SuppressWarnings("unchecked")
			HashMap<String, Object> userMap = (HashMap<String, Object>) resMap.get("user");
			// code and name are read without null checks, so the reply must include both. Each
			// optional field is copied only when present; otherwise any cached value is left
			// untouched. Numeric fields are parsed through their string form, e.g. a sex value of
			// 1 becomes Integer 1.
			user.setCode(userMap.get("code").toString());
			user.setName(userMap.get("name").toString());
			if (userMap.get("post") != null)
				user.setPost(userMap.get("post").toString());
			if (userMap.get("motto") != null)
				user.setMotto(userMap.get("motto").toString());
			if (userMap.get("email") != null)
				user.setEmail(userMap.get("email").toString());
			if (userMap.get("mobile") != null)
				user.setMobile(userMap.get("mobile").toString());
			if (userMap.get("sex") != null)
				user.setSex(Integer.valueOf(userMap.get("sex").toString()));
			if (userMap.get("dep_id") != null)
				user.setDep_id(Integer.valueOf(userMap.get("dep_id").toString()));
			if (userMap.get("dep_name") != null)
				user.setDep_name(userMap.get("dep_name").toString());
			if (userMap.get("head_id") != null) {
				// CheckUserHead receives the whole reply map for this user id. Receiver redraws
				// the photo when a download broadcast names this head id.
				user.setHead_id(Integer.valueOf(userMap.get("head_id").toString()));
				// 检查并下载头像
				ServerHelper.CheckUserHead(app, "" + id, userMap);
			}
			// Called on the background thread; showUser itself posts the view updates to the
			// handler.
			showUser();
		}
	}

	/**
	 * 显示个人成员信息
	 */
	private void showUser() {
		// Sex 0 picks online_0 as the fallback avatar; any other value picks online_1.
		final int defaultPhoto = user.getSex() == 0 ? R.drawable.online_0 : R.drawable.online_1;

		if (this.user != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 显示头像
					String headPath = FileHelper.getCacheDir("users/head") + "/" + user.getHead_id() + ".timg";
					File headFile = new File(headPath);
					if (headFile.exists()) {
						Bitmap bm = BitmapHelper.getRoundedCornerBitmap(
								BitmapHelper.zoomBitmap(headPath, 96, 96, false), 2f);
						if (bm == null)
							photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(
									BitmapHelper.zoomBitmap(getResources(), defaultPhoto, 96, 96, false), 2f));
						else {
							photo.setImageBitmap(bm);
						}
					}
					else {
						photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(
								BitmapHelper.zoomBitmap(getResources(), defaultPhoto, 96, 96, false), 2f));
					}
					// 显示手机号码
					textViewMobile.setText(user.getMobile());
					// 显示部门
					textViewDepName.setText(user.getDep_name());
					// 显示格言
					textViewMotto.setText(user.getMotto());
					textUserName.setText(user.getName());
				}
			});
		}
	}

	private void goBack() {
		this.finish();
	}

	/**
	 * 点击工具栏按钮：返回按钮
	 * 
	 * @param view
	 */
	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back)
			goBack();
	}

	/**
	 * 点击 拨打电话部分，拨打电话
	 * 
	 * @param view
	 */
	public void onMobileClick(View view) {
		// Does nothing until a user with a non-empty mobile number is known.
		if (this.user == null || TextUtils.isEmpty(this.user.getMobile()))
			return;
		// ACTION_DIAL opens the dialer with the number filled in, without placing the call.
		Intent intent = new Intent(Intent.ACTION_DIAL,
				Uri.parse("tel:" + this.user.getMobile()));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	
	/**
	 * 点击 好友按钮，申请或同意加好友
	 * @param view
	 */
	public void onFriendClick(View view){
		// A mode other than "apply" or "agree" makes the button do nothing. The text box content
		// is sent as the request message or the label.
		if(mode.equals("apply")){
			this.applyAddFriend(userId, et_content.getText().toString());
		} else if(mode.equals("agree")){
			this.agreeAddFriend(userId, et_content.getText().toString());
		}
	}

	@Override
	public void onBackKey() {
		this.goBack();
	}

	/**
	 * Kept so that onDestroy can unregister the same instance.
	 */
	private Receiver receiver;

	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorderio.parent.attachmentDownloadFinishById");
		BroadcastHelper.registerAppReceiver(this, receiver, filter);
	}

	/**
	 * 广播接收工作
	 */
	public class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.dorderio.parent.attachmentDownloadFinishById")) {
				String args = intent.getStringExtra("args");
				// Only a broadcast whose args string equals the shown user's head id triggers a
				// redraw; e.g. head id 42 matches args "42".
				if (user != null && !TextUtils.isEmpty(args) && user.getHead_id() == Integer.parseInt(args)) {
					final int defaultPhoto = user.getSex() == 0 ? R.drawable.online_0 : R.drawable.online_1;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Uses the same cache path and fallback rules as showUser, but only
							// the photo is refreshed.
							String headPath = FileHelper.getCacheDir("users/head") + "/" + user.getHead_id() + ".timg";
							File headFile = new File(headPath);
							if (headFile.exists()) {
								Bitmap bm = BitmapHelper.getRoundedCornerBitmap(
										BitmapHelper.zoomBitmap(headPath, 96, 96, false), 2f);
								if (bm == null)
									photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(BitmapHelper
											.zoomBitmap(getResources(), defaultPhoto, 96, 96, false), 2f));
								else
									photo.setImageBitmap(bm);
							}
							else {
								photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(
										BitmapHelper.zoomBitmap(getResources(), defaultPhoto, 96, 96, false), 2f));
							}
						}
					});
				}
			}
		}
	}

	/**
	 * 同意添加好友
	 * @param userId
	 * @param comment
	 */
	public void agreeAddFriend(final int userId,final String comment) {
		// The dialog is shown on the calling thread and dismissed in finally, so it closes on
		// success, on a server refusal, or on an exception.
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg = null;
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("userId", userId);
					reqMap.put("comment", comment);

					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/agreeAddFriend", reqMap,
							app);
					// On success, the organisation data is resynced and an orgStructChange
					// broadcast is sent once the sync call returns.
					if (resMap.get("code").toString().equals("0")) {
						msg = "验证成功";
						ServerHelper.syncOrgInfo(app,ViewFriendUserActivity.this,false);		
						BroadcastHelper.getInstance().sendNativeBroadcast(ViewFriendUserActivity.this, "com.dorderio.parent.orgStructChange", "");
					}
					else {
						// A server "message", when present, replaces the generic failure text.
						msg = "验证失败";
						if (resMap.containsKey("message"))
							msg = resMap.get("message").toString();
					}
				}
				catch (Exception e) {
					msg = "验证失败";
					Utility.DebugError(e);
				}
				finally {
					UIHelper.dismissLoadingDialog(pd, ViewFriendUserActivity.this);
					// msg is set on every path that ends normally or through an Exception, so in
					// those cases a toast appears.
					if (msg != null)
						ApplicationHelper.toastShort(ViewFriendUserActivity.this, msg);
				}
			}
		}).start();
	}

	/**
	 * 申请加好友
	 * @param userId
	 * @param content
	 */
	public void applyAddFriend(final int userId, final String content) {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg = null;
				try {
					// Same request, dialog and toast pattern as agreeAddFriend, but success only
					// reports that the request awaits the other side, and no sync follows.
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("userId", userId);
					reqMap.put("content", content);

					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/applyAddFriend", reqMap,
							app);
					if (resMap.get("code").toString().equals("0")) {
						msg = "申请成功，等待对方验证";
					}
					else {
						msg = "申请失败";
						if (resMap.containsKey("message"))
							msg = resMap.get("message").toString();
					}
				}
				catch (Exception e) {
					msg = "申请失败";
					Utility.DebugError(e);
				}
				finally {
					UIHelper.dismissLoadingDialog(pd, ViewFriendUserActivity.this);
					if (msg != null)
						ApplicationHelper.toastShort(ViewFriendUserActivity.this, msg);
				}
			}
		}).start();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // receiver is null only if onCreate never reached initReceiver.
        if (receiver!=null)
            unregisterReceiver(receiver);
    }
}
