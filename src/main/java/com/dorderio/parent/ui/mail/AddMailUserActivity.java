/*
 * Lets the user pick mail accounts from the server's list and returns the picked addresses to the
 * caller as a result. onCreate binds the list view to a shared elements list and starts a
 * background fetch. The fetch parses the rows into MailAccount objects and posts them to the main
 * thread, where elements is refilled and the adapter refreshed. Tapping a row toggles its checked
 * flag. The add button joins the checked accounts and finishes with RESULT_OK, passing the
 * caller's "type" extra back unchanged.
 */
package com.dorderio.parent.ui.mail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 添加联系人
 */
public class AddMailUserActivity extends BaseActivity{

	/**
	 * Shared with the adapter, so change it only on the main thread and follow each change with
	 * notifyDataSetChanged.
	 */
	private List<MailAccount> elements;
	private AddMailUserAdapter adapter;
	private ListView listView;
	private Button btnOk;
	private TextView notice;
	private Handler handler;
	private String type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.add_mailuser_activity);
		listView = (ListView)findViewById(R.id.listview);
		notice = (TextView)findViewById(R.id.notice);
		
		((TextView)findViewById(R.id.txt_title)).setText("添加联系人");
		btnOk = (Button)findViewById(R.id.btn_more);
		btnOk.setText("添加");
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		// Created on the main thread, so runnables posted from the fetch thread run there.
		handler = new Handler();
		
		elements = new ArrayList<MailAccount>();
		
		type = getIntent().getStringExtra("type");
		
		adapter = new AddMailUserAdapter(this, elements);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index straight into elements, the same list the adapter reads, so the
				// flipped flag shows on the next redraw.
				MailAccount element = elements.get(position);
				element.setChecked(!element.isChecked());
				adapter.notifyDataSetChanged();
			}
		});
		
		getAccountDatas();
	}
	
	private void getAccountDatas() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
				try {
					HashMap<String, Object> resMap = ServerHelper.RequestService("mail", "getList", reqMap, app);
					// A missing code throws here and is logged by the catch below. Any code other
					// than "0" is only logged, and the list stays empty.
					if (!resMap.get("code").toString().equals("0")) {
						String message;
						if (resMap.containsKey("message") && !resMap.get("message").toString().equals("")) {
							message = resMap.get("message").toString();
						} else {
							message = "保存失败";
						}
						Utility.DebugMsg(message);
					} else {
						// The rows arrive as generic objects. Serializing them to JSON and parsing
						// that again with a TypeToken turns them into typed MailAccount instances.
						Object[] rowsMap =  (Object[]) resMap.get("rows");
						Gson gson = Utility.CreateGson();
						String rowsStr = gson.toJson(rowsMap);
						final ArrayList<MailAccount> dataList = gson.fromJson(rowsStr,
								new TypeToken<ArrayList<MailAccount>>() {
								}.getType());
						
						// The list is refilled on the main thread, right before the adapter is
						// notified.
						handler.post(new Runnable() {

							@Override
							public void run() {
								// 视图只能在主线程中修改
								elements.clear();
								elements.addAll(dataList);
								// This is the only place the notice is made visible; nothing hides
								// it again.
								if(elements.size() < 1) {
									notice.setVisibility(View.VISIBLE);
								}
								adapter.notifyDataSetChanged();
							}
						});
					}
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}
		}).start();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			onAdd();
		}
	}

	private void onAdd() {
		String value = "";
		for(MailAccount element:elements){
			if(element.isChecked()){
				if(!value.equals("")){
					value += ";";
				}
				value += element.getAccount();
			}
		}
		
		Intent intent = new Intent();
		intent.putExtra("data", value);
		intent.putExtra("type", type);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void goBack() {
		finish();
	}
}
