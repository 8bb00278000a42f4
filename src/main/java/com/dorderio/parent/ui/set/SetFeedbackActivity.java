/*
 * Collects feedback text with a phone number, an optional email and a QQ field, and validates them
 * on the UI thread. It then posts them to the "suggest/addInfo" service under "minva" on a worker
 * thread. Phone and email start from the current user's values, and on success both are written
 * back to the user's database row and in-memory object before a toast and finish. The static regex
 * checks isMobile and isEmail serve the validation chain.
 */
package com.dorderio.parent.ui.set;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetFeedbackActivity extends BaseActivity {

	EditText editContent;
	EditText editMobile;
	EditText editEmail;

	/**
	 * Sent as typed with no check, and may be empty.
	 */
	EditText editQq;

	/**
	 * Bound to the UI thread in onCreate; the worker thread posts the success toast through it.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_feedback);

		handler = new Handler();

		((TextView) findViewById(R.id.txt_title)).setText("意见反馈");

		((Button) findViewById(R.id.btn_ok)).setText("确定");

		editContent = (EditText) findViewById(R.id.edit_content);

		editMobile = (EditText) findViewById(R.id.edit_mobile);
		editMobile.setText(app.getCurrentUser(false).getMobile());

		editEmail = (EditText) findViewById(R.id.edit_email);
		editEmail.setText(app.getCurrentUser(false).getEmail());

		editMobile.requestFocus();

		editQq = (EditText) findViewById(R.id.edit_qq);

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
		// All four fields are read on the UI thread, so the worker uses only these final copies.
		final String content = editContent.getText().toString();
		final String mobile = editMobile.getText().toString();
		final String email = editEmail.getText().toString();
		final String qq = editQq.getText().toString();
		// Checks stop at the first failure in this order: content, phone present, phone format,
		// then email format only when an email was typed. For example, empty content with a bad
		// phone flags only the content field.
		if (TextUtils.isEmpty(content)) {
			editContent.setError("请输入反馈内容");
			editContent.requestFocus();
		}else if (TextUtils.isEmpty(mobile)) {
			editMobile.setError("请输入手机号码");
			editMobile.requestFocus();
		}else if(!isMobile(mobile)){
			ApplicationHelper.Alert(this,"请输入正确的手机号码");
		}else if(!TextUtils.isEmpty(email) && !isEmail(email)){
			ApplicationHelper.Alert(this,"请输入正确的邮箱");
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {


					HashMap<String, Object> argsMap = new HashMap<>();
					argsMap.put("content", content);
					// The server field is named phone, while the stored user field is mobile.
					argsMap.put("phone", mobile);
					argsMap.put("email", email);
					argsMap.put("qq", qq);

					HashMap<String, Object> resMap;
					try {
						resMap = ServerHelper.RequestService(
								"minva",
								"suggest/addInfo",
								argsMap, app);
						if (!resMap.get("code").toString().equals("0")) {
							String message = "反馈失败";
							if (resMap.containsKey(("message")) && !resMap.get("message").toString().equals("")) {
								message = resMap.get("message").toString();
							}
							// The failure message is shown with ";" appended.
							ApplicationHelper.Alert(SetFeedbackActivity.this, message+";");
						} else {

							// Successful feedback also overwrites the user's saved mobile and
							// email with the values typed here; a database error is logged and the
							// in-memory user is still updated.
							Local_user currentUser = app.getCurrentUser(false);
							try{
								Local_userDao userDao = DBHelper.getSession(SetFeedbackActivity.this,true).getLocal_userDao();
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
									Toast.makeText(SetFeedbackActivity.this, "反馈成功", Toast.LENGTH_SHORT).show();
								}
							});

							finish();
						}
					} catch (Exception e) {
						// Exceptions are only printed, and the user gets no message.
						e.printStackTrace();
					}

				}
			}).start();
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	public static boolean isMobile(String mobiles){
		// Accepts 11 digits starting 13, 14, 15, 17, 18 or 19, for example "13812345678"; numbers
		// with other prefixes, spaces or a "+86" are rejected.
		Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	public static boolean isEmail(String mail){
		Pattern pattern = Pattern.compile("^([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+)+$");
		Matcher matcher = pattern.matcher(mail);
		return matcher.matches();
	}
}
