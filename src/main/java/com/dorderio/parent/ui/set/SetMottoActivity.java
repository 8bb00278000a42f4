/*
 * Edits the current user's signature text, prefilled from the in-memory user with the keyboard
 * forced visible. Saving sends the text to "user/updateSelfMotto" on a worker thread. A response
 * code of "0" updates the stored user row and the in-memory user, broadcasts
 * "com.dorderio.parent.changeSelfMotto" with the new text and closes the screen. Any other code
 * shows the server message or a default.
 */
package com.dorderio.parent.ui.set;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Local_userDao;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;

public class SetMottoActivity extends BaseActivity {

	EditText editMotto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_motto);

		((TextView) findViewById(R.id.txt_title)).setText("修改签名");

		((Button) findViewById(R.id.btn_ok)).setText("确定");

		editMotto = (EditText) findViewById(R.id.edit_motto);
		editMotto.setText(app.getCurrentUser(false).getMotto());

		editMotto.requestFocus();
		// Forces the soft keyboard open alongside the focus request above.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_ok) {
			onSave();
		}

	}

	public void onSaveClick(View v) {
		onSave();
	}

	private void onSave() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Read on the worker thread; an empty motto is sent as it is.
				final String motto = editMotto.getText().toString();

				HashMap<String, Object> argsMap = new HashMap<>();
				argsMap.put("motto", motto);

				HashMap<String, Object> resMap;
				try {
					resMap = ServerHelper.RequestService(
							"sys",
							"user/updateSelfMotto",
							argsMap, app);
					// Only the string "0" counts as success; an absent or empty message keeps the
					// default text.
					if (!resMap.get("code").toString().equals("0")) {
						String message = "保存失败";
						if (resMap.containsKey(("message")) && !resMap.get("message").toString().equals("")) {
							message = resMap.get("message").toString();
						}
						ApplicationHelper.Alert(SetMottoActivity.this, message);
					} else {

						Local_user currentUser = app.getCurrentUser(false);
						try{
							Local_userDao userDao = DBHelper.getSession(SetMottoActivity.this,true).getLocal_userDao();
							// Reloads the row by id so only the motto changes; a database error is
							// logged, and the in-memory update and broadcast still follow.
							Local_user userTemp = userDao.load(currentUser.getId());
							userTemp.setMotto(motto);
							userDao.update(userTemp);
						}catch (Exception ex){
							Utility.DebugError(ex);
						}
						currentUser.setMotto(motto);
						// Sent through the application context and carries the new motto as its
						// payload.
						BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.changeSelfMotto", motto);

						finish();
					}
				} catch (Exception e) {
					// Exceptions are only printed, and no message is shown.
					e.printStackTrace();
				}

			}
		}).start();
	}

	@Override
	public void onBackKey() {
		goBack();
	}
}
