/*
 * Lets the current user edit the mobile number and email on file, with both fields prefilled from
 * the in-memory user. A save sends both values to the "user/updateSelfContact" service on a new
 * thread. A code other than "0" shows the server message or a default. A code of "0" writes the
 * values to the stored user row and then to the in-memory user, posts a toast through the handler
 * and closes the screen. No input checks are made before sending.
 */
package com.dorderio.parent.ui.set;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Local_userDao;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;

public class SetContactActivity extends BaseActivity {

	/**
	 * Created in onCreate on the UI thread so the worker thread can post the toast back to it.
	 */
	Handler handler;

	EditText editMobile;
	EditText editEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_contact);

		handler = new Handler();

		((TextView) findViewById(R.id.txt_title)).setText("联系方式");

		((Button) findViewById(R.id.btn_ok)).setText("确定");

		editMobile = (EditText) findViewById(R.id.edit_mobile);
		editMobile.setText(app.getCurrentUser(false).getMobile());

		editEmail = (EditText) findViewById(R.id.edit_email);
		editEmail.setText(app.getCurrentUser(false).getEmail());

		editMobile.requestFocus();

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
				// Field text is read on the worker thread as it starts.
				final String mobile = editMobile.getText().toString();
				final String email = editEmail.getText().toString();

				HashMap<String, Object> argsMap = new HashMap<>();
				argsMap.put("mobile", mobile);
				argsMap.put("email", email);

				HashMap<String, Object> resMap;
				try {
					resMap = ServerHelper.RequestService(
							"sys",
							"user/updateSelfContact",
							argsMap, app);
					// Only a response code of "0" counts as success.
					if (!resMap.get("code").toString().equals("0")) {
						String message = "保存失败";
						// An absent or empty message keeps the default text.
						if (resMap.containsKey(("message")) && !resMap.get("message").toString().equals("")) {
							message = resMap.get("message").toString();
						}
						ApplicationHelper.Alert(SetContactActivity.this, message);
					} else {

						Local_user currentUser = app.getCurrentUser(false);
						try{
							Local_userDao userDao = DBHelper.getSession(SetContactActivity.this,true).getLocal_userDao();
							// Reloads the row by the in-memory user's id so only mobile and email
							// change in the stored record; a database error is logged and the
							// in-memory user is still updated.
							Local_user userTemp = userDao.load(currentUser.getId());
							userTemp.setMobile(mobile);
							userTemp.setEmail(email);
							userDao.update(userTemp);
						}catch (Exception ex){
							Utility.DebugError(ex);
						}
						currentUser.setMobile(mobile);
						currentUser.setEmail(email);

						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(SetContactActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
							}
						});

						finish();
					}
				} catch (Exception e) {
					// Network or parsing exceptions are only printed, so the user sees nothing and
					// the screen stays open.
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
