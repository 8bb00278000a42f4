/*
 * Edits the organisation code and auto-login flag of the local user with the latest Lastlogintime.
 * Save rejects an empty code. Otherwise it updates that row if one was found, broadcasts the typed
 * code as "com.dorderio.parent.changeLoginOrgCode" and closes the screen.
 */
package com.dorderio.parent.ui.set;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Local_userDao;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;

public class SetLoginActivity extends BaseActivity {

	EditText editOrgode;

	LinearLayout lineAuto;

	Switch switchAuto;

	/**
	 * Null until onCreate finds a stored user; save writes to the database only when it is set.
	 */
	Local_user user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_login);

		((TextView) findViewById(R.id.txt_title)).setText("登录设置");

		((Button) findViewById(R.id.btn_ok)).setText("确定");

		editOrgode = (EditText) findViewById(R.id.edit_orgcode);

		switchAuto = (Switch) findViewById(R.id.switch_auto);

		lineAuto = (LinearLayout) findViewById(R.id.line_auto);

		try {
			Local_userDao userDao = DBHelper.getSession(this, false).getLocal_userDao();
			QueryBuilder<Local_user> queryBuilder = userDao
					.queryBuilder()
					.orderDesc(Local_userDao.Properties.Lastlogintime).limit(1);
			// count() guards unique(); with no rows the fields keep their layout defaults.
			if (queryBuilder.count() > 0) {
				user = queryBuilder.unique();
				editOrgode.setText(user.getOrg_code());
				// Autologin is stored as an int: 1 checks the switch, and any other value leaves
				// it off.
				if (user.getAutologin() == 1) {
					switchAuto.setChecked(true);
				}
			}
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
		} else if (v.getId() == R.id.btn_ok) {
			save();
		}

	}

	public void onSaveClick(View v) {
		save();
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	public void onLineAutoClick(View v){

		switchAuto.toggle();

	}

	public void save() {

		String orgcode = editOrgode.getText().toString();
		// Converts the switch to the stored form, with checked as 1 and unchecked as 0.
		int auto = 0;
		if (switchAuto.isChecked()) {
			auto = 1;
		}

		if (TextUtils.isEmpty(orgcode)) {
			editOrgode.setError("请输入组织代码");
			editOrgode.requestFocus();
		} else {
			try {
				if (user != null) {

					user.setOrg_code(orgcode);
					user.setAutologin(auto);
					Local_userDao userDao = DBHelper.getSession(
							this, false).getLocal_userDao();
					userDao.update(user);
				}
				// Sent even when user is null, so the typed code still reaches listeners.
				BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.dorderio.parent.changeLoginOrgCode", orgcode);
				finish();
			} catch (Exception ex) {
				// If the update or broadcast throws, the error is logged and the screen stays
				// open.
				Utility.DebugError(ex);
			}

		}
	}

}
