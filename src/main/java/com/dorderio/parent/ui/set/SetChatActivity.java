/*
 * Shows the chat preferences screen for the current user, where one switch mirrors a stored
 * "chatVoiceCall" setting and a button wipes chat messages. onCreate reads the user's settings
 * with sort "chat" into the switch before it attaches the change listener, so restoring the saved
 * value does not write it back. Each toggle goes through onVertify, which updates or creates the
 * setting row and then broadcasts "com.dorderio.parent.localSettingChange" with the code. Clearing
 * runs two deletes in one transaction, then broadcasts, refreshes badges and removes the user's
 * cached voice and image folders.
 */
package com.dorderio.parent.ui.set;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.Local_setting;
import com.dorderio.parent.db.Local_settingDao;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class SetChatActivity extends BaseActivity {

	Switch switchChatVoiceCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_chat);
		((TextView) findViewById(R.id.txt_title)).setText("聊天设置");

		((Button) findViewById(R.id.btn_ok)).setVisibility(View.GONE);

		switchChatVoiceCall = (Switch) findViewById(R.id.switch_chatVoiceCall);

		// Any failure while reading settings is only logged, and the switch keeps its layout
		// default.
		try {
			Local_settingDao settingDao = DBHelper
					.getSession(this, true)
					.getLocal_settingDao();
			List<Local_setting> settingList = settingDao
					.queryBuilder()
					.where(Local_settingDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),
							Local_settingDao.Properties.Sort.eq("chat")
							).list();
			// Rows other than chatVoiceCall are ignored; if several match, the last one read
			// decides the state.
			for (Local_setting st : settingList) {
				// A row with a null code throws here and is logged without stopping the rest of
				// the loop.
				try {
					String code = st.getCode();
					String value = st.getValue();
					if (code.equals("chatVoiceCall")) {
						// Boolean.parseBoolean ignores case and gives false for null or any text
						// but "true": "TRUE" checks the switch, while "1" leaves it unchecked.
						switchChatVoiceCall.setChecked(Boolean.parseBoolean(value));

					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
				}
			}
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}

		// Attached after the initial setChecked so that restoring the stored value neither saves
		// nor broadcasts.
		switchChatVoiceCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The value is stored as text: a checked switch saves "true" and an unchecked one
				// saves "false".
				onVertify("chatVoiceCall","使用听筒播放语音",String.valueOf(isChecked).toLowerCase());
			}
		});

	}

	/**
	 * Upserts one setting keyed by code plus current user id, then announces the change; errors
	 * are logged and swallowed.
	 */
	private void onVertify(String code,String remark,String value){

		try {
			Local_settingDao settingDao = DBHelper
					.getSession(this, true)
					.getLocal_settingDao();
			QueryBuilder<Local_setting> queryBuilder = settingDao
					.queryBuilder();
			// limit(1) keeps unique() from throwing when duplicate rows exist for this code and
			// user.
			Local_setting setting = queryBuilder
					.where(Local_settingDao.Properties.Code.eq(code),Local_settingDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id())).limit(1).unique();
			if(setting==null){
				// With no row yet, the setting is created under sort "chat", the same sort
				// onCreate filters on.
				app.addUserSetting(settingDao, app.getCurrentUser(false), "chat", code,remark, value);
			}else{
				setting.setValue(value);
				settingDao.insertOrReplace(setting);
				// Keeps the user's in-memory settings map in step with the database on the update
				// path.
				app.getCurrentUser(false).settings.put(code, setting);
			}
			// Blocks the calling thread, the UI thread when reached from the listener, for 100 ms
			// before the broadcast.
			Thread.sleep(100);
			// Receivers get only the setting code, not the new value.
			BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.dorderio.parent.localSettingChange", code);
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		}

	}

	@Override
	public void onBackKey() {
		goBack();
	}

	/**
	 * Lets a tap on the whole row flip the switch; toggle fires the listener, so this also saves.
	 */
	public void onLineVoiceCallClick(View v){

		switchChatVoiceCall.toggle();

	}

	/**
	 * Asks for confirmation first; only the positive button deletes anything.
	 */
	public void onClearChatButtonClick(View view) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("清空的聊天记录无法恢复，确定要执行此操作吗？");
		dialog.setTitle("提示");
		dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Only rows of type im_msg and im_file for the current user are removed from msg
				// and msg_group; other types remain.
				String sql = "delete from msg where user_id=" + app.getCurrentUser(false).getUser_id() +
						" and type in ('im_msg','im_file')";
				String centerSql = "delete from msg_group where user_id=" + app.getCurrentUser(false).getUser_id() +
						" and type in ('im_msg','im_file')";
				DaoSession daoSession = null;
				ProgressDialog p = UIHelper.showLoadingDialog(SetChatActivity.this, "正在删除消息");
				try {
					daoSession = DBHelper.getSession(SetChatActivity.this, true);
					// Both deletes share one transaction, which the finally block ends; it commits
					// only if setTransactionSuccessful was reached.
					daoSession.getDatabase().beginTransaction();
					daoSession.getDatabase().execSQL(sql);
					daoSession.getDatabase().execSQL(centerSql);
					daoSession.getDatabase().setTransactionSuccessful();
					Toast.makeText(SetChatActivity.this, "清除成功", Toast.LENGTH_SHORT).show();
					// Chat views are notified with no payload, and badges are recounted after the
					// deletion.
					BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.chatMsgView", null);
					MessageHelper.badgeMsg(app);
					// A failure deleting cache folders is logged on its own, after success was
					// already reported.
					try {
						FileHelper.deleteGeneralFile(app.getCurrentUser(false).getCacheDir() + "voice/");
						FileHelper.deleteGeneralFile(app.getCurrentUser(false).getCacheDir() + "image/");
					} catch (Exception ex) {
						Utility.DebugError(ex);

					}
				} catch (Exception ex) {
					Utility.DebugError(ex);

				} finally {
					UIHelper.dismissLoadingDialog(p, SetChatActivity.this);
					try {
						// Any exception here is swallowed, including the one raised when
						// getSession threw and daoSession is still null.
						daoSession.getDatabase().endTransaction();
					} catch (Exception ex) {
					}
				}
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create().show();
	}
}
