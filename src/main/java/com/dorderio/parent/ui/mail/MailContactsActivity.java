/*
 * Edits one outside contact and saves it to the server from a background thread. onCreate fills
 * the fields from the "update" extra when the type is "修改". The non-null update field then picks
 * the service call (update instead of add) and whether the id comes from the request or from the
 * response. On success the request map is turned into a ContactsElement through Gson, and it
 * replaces the cached row with the same id or is appended. That cache change and the closing of
 * the screen are both posted to the main thread, in that order.
 */
package com.dorderio.parent.ui.mail;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.contact.ContactsElement;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;
import java.util.List;

/**
 * Adds an outside contact (contacts:add), or with type "修改" edits the one in the extra "update"
 * (contacts:update): name, group, phones and email. The saved contact replaces its row in the
 * app's contact cache, from which the contacts tab rebuilds on RESULT_OK.
 */
public class MailContactsActivity extends BaseActivity {
	/**
	 * Null when adding, and set only for an edit; save() tests it to choose between add and
	 * update.
	 */
	private ContactsElement update;
	/**
	 * Starts at 0 for a new contact; showGroup falls back to "我的好友" when no cached group has this
	 * id.
	 */
	private int groupId;
	private EditText editName, editMobile, editTelShort, editTelWork, editEmail;
	private TextView tvGroup;
	/**
	 * Created on the main thread so the worker in save() can post both the cache change and the
	 * result back to it.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calls_mail_contacts);
		// Any other or missing type opens the screen for adding.
		boolean isUpdate = "修改".equals(getIntent().getStringExtra("type"));
		((TextView) findViewById(R.id.txt_title)).setText(isUpdate ? "修改联系人" : "添加联系人");
		Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setText("保存");
		btnMore.setVisibility(View.VISIBLE);
		editName = (EditText) findViewById(R.id.et_name);
		tvGroup = (TextView) findViewById(R.id.tv_group);
		editMobile = (EditText) findViewById(R.id.et_mobile);
		editTelShort = (EditText) findViewById(R.id.et_tel_short);
		editTelWork = (EditText) findViewById(R.id.et_tel_work);
		editEmail = (EditText) findViewById(R.id.et_email);
		handler = new Handler();
		if (isUpdate) {
			// For an edit this extra must be present, since every field and the group are read
			// from it at once.
			update = (ContactsElement) getIntent().getSerializableExtra("update");
			editName.setText(update.getName());
			editMobile.setText(update.getMobile());
			editTelShort.setText(update.getTel_short());
			editTelWork.setText(update.getTel_work());
			editEmail.setText(update.getEmail());
			groupId = update.getGroup_id();
		}
		showGroup();
	}

	/**
	 * Shows the default label first, then overwrites it with the name of each cached group whose
	 * id matches; with duplicate ids the last match wins.
	 */
	private void showGroup() {
		tvGroup.setText("我的好友");
		for (ContactsElement group : app.contactsGroups) {
			if (group.getId() == groupId)
				tvGroup.setText(group.getName());
		}
	}

	/**
	 * Names are listed in cache order, so the chosen index maps straight back to the same entry of
	 * groups.
	 */
	public void onGroupClick(View v) {
		final List<ContactsElement> groups = app.contactsGroups;
		String[] names = new String[groups.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = groups.get(i).getName();
		new DialogHelper(this).showDialogList(names, new DialogHelper.OnChoiceDialogListener() {
			@Override
			public void onClick(int index) {
				groupId = groups.get(index).getId();
				showGroup();
			}
		});
	}

	private void save() {
		String name = editName.getText().toString().trim();
		// Only the name is required; phones and email may be sent as empty strings.
		if (TextUtils.isEmpty(name)) {
			editName.setError("请输入姓名");
			editName.requestFocus();
			return;
		}
		// The sessionId entry is removed again before the map becomes the cached contact.
		final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
		// For an edit the id goes into the request so the server knows which contact to change.
		if (update != null)
			reqMap.put("id", update.getId());
		reqMap.put("name", name);
		reqMap.put("group_id", groupId);
		reqMap.put("mobile", editMobile.getText().toString().trim());
		reqMap.put("tel_short", editTelShort.getText().toString().trim());
		reqMap.put("tel_work", editTelWork.getText().toString().trim());
		reqMap.put("email", editEmail.getText().toString().trim());
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					// Runs off the main thread; any exception, including a response without
					// "code", lands in the catch with its message appended.
					HashMap<String, Object> resMap = ServerHelper.RequestService("contacts", update == null ? "add" : "update", reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						if (update == null)
							reqMap.put("id", Integer.parseInt(resMap.get("id").toString()));
						reqMap.remove("sessionId");
						Gson gson = Utility.CreateGson();
						// Round-trips the request map through JSON so its keys (name, group_id,
						// mobile and so on) fill the matching ContactsElement fields.
						final ContactsElement contact = gson.fromJson(gson.toJson(reqMap), ContactsElement.class);
						contact.setLevel(1);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The shared cache is changed only here on the main thread.
								List<ContactsElement> cache = app.contactsUsers;
								int index = -1;
								// An edited contact with id 12 replaces the old row with id 12,
								// while a new id matches nothing and is appended.
								for (int i = 0; i < cache.size(); i++) {
									if (cache.get(i).getId() == contact.getId())
										index = i;
								}
								if (index >= 0)
									cache.set(index, contact);
								else
									cache.add(contact);
							}
						});
					} else {
						// Uses the server's message when there is one, else a generic failure
						// text.
						error = resMap.containsKey("message") ? resMap.get("message").toString() : "保存失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "保存失败:" + e.getMessage();
				}
				final String finalError = error;
				// Posted after the cache change, so the cache already holds the contact when
				// RESULT_OK reaches the caller.
				handler.post(new Runnable() {
					@Override
					public void run() {
						UIHelper.dismissLoadingDialog(pd, MailContactsActivity.this);
						if (finalError != null) {
							ApplicationHelper.Alert(MailContactsActivity.this, finalError);
						} else {
							setResult(RESULT_OK);
							finish();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Back closes without a result, and the "保存" button saves.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back)
			finish();
		else if (v.getId() == R.id.btn_more)
			save();
	}
}
