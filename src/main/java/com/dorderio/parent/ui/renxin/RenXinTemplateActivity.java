/*
 * Shows the user's templates grouped under their categories and opens the send screen for the one
 * tapped. loadData fetches categories, then templates, on a background thread and flattens them
 * into one list. In that list each category row is followed by its own templates. The shared
 * elements list backs the adapter and is replaced only on the main thread. A successful send from
 * the opened screen closes this chooser as well.
 */
package com.dorderio.parent.ui.renxin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import android.app.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 自定义模板: the user's templates under their categories (taskmsg/getCategorys and
 * taskmsg/getMyTemplates, as on the home screen); a template opens RenXinTemplateSendActivity.
 */
public class RenXinTemplateActivity extends BaseActivity {

	/**
	 * One flat list, so a row is a category header or a template depending on whether category_id
	 * is set.
	 */
	private List<RenXinFolderElement> elements = new ArrayList<RenXinFolderElement>();
	private RenxinNewTabAdapter adapter;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listattachment);
		handler = new Handler();
		((TextView) findViewById(R.id.txt_title)).setText("选择模板");
		findViewById(R.id.btn_more).setVisibility(View.INVISIBLE);
		ListView listview = (ListView) findViewById(R.id.lv_attachment);
		adapter = new RenxinNewTabAdapter(this, elements);
		adapter.setLook(3);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RenXinFolderElement element = elements.get(position);
				// Category headers have no category_id.
				if (element.getCategory_id() != null) {
					Intent intent = new Intent(RenXinTemplateActivity.this, RenXinTemplateSendActivity.class);
					// Only template rows reach this point. Their id is the template id that
					// RenXinTemplateSendActivity sends.
					intent.putExtra("id", element.getId().intValue());
					intent.putExtra("name", element.getName());
					// 1001 is matched in onActivityResult to spot a finished send.
					startActivityForResult(intent, 1001);
				}
			}
		});
		loadData();
	}

	private void loadData() {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				try {
					Gson gson = Utility.CreateGson();
					// The categories are fetched first because the templates are grouped under
					// them. A failure at either step ends the load.
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/getCategorys", ServerHelper.createArgsMap(app, true), app);
					if (!resMap.get("code").toString().equals("0")) {
						error = resMap.containsKey("message") ? resMap.get("message").toString() : "获取模板列表数据失败";
						// Returning inside try still runs finally, which posts the error set just
						// above.
						return;
					}
					List<RenXinFolderElement> categorys = gson.fromJson(gson.toJson(resMap.get("categorys")), new TypeToken<ArrayList<RenXinFolderElement>>() {
					}.getType());
					resMap = ServerHelper.RequestService("sys", "taskmsg/getMyTemplates", ServerHelper.createArgsMap(app, true), app);
					if (!resMap.get("code").toString().equals("0")) {
						error = resMap.containsKey("message") ? resMap.get("message").toString() : "获取模板列表数据失败";
						return;
					}
					List<RenXinFolderElement> templates = gson.fromJson(gson.toJson(resMap.get("templates")), new TypeToken<ArrayList<RenXinFolderElement>>() {
					}.getType());
					// Each category is followed by its templates.
					final List<RenXinFolderElement> lists = new ArrayList<RenXinFolderElement>();
					// If either list is null, nothing is shown. A template appears only under a
					// category whose id equals its category_id, so templates of unlisted
					// categories are dropped. For example, categories 1 and 2 with templates
					// (1,a), (2,b), (1,c) give 1, a, c, 2, b.
					if (categorys != null && templates != null) {
						for (RenXinFolderElement category : categorys) {
							lists.add(category);
							for (RenXinFolderElement template : templates) {
								if (template.getCategory_id() != null && template.getCategory_id().intValue() == category.getId().intValue())
									lists.add(template);
							}
						}
					}
					// Even an empty result is posted, which clears the list, and the alert says
					// there are no templates yet.
					if (lists.isEmpty())
						error = "还没有配置模板数据";
					handler.post(new Runnable() {
						public void run() {
							elements.clear();
							elements.addAll(lists);
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception ex) {
					Utility.DebugError(ex);
					error = "获取模板列表数据失败: " + ex.getMessage();
				} finally {
					// On every path the dialog is dismissed, and an alert appears only if some
					// step set an error.
					final String finalError = error;
					handler.post(new Runnable() {
						public void run() {
							UIHelper.dismissLoadingDialog(pd, RenXinTemplateActivity.this);
							if (finalError != null)
								ApplicationHelper.Alert(RenXinTemplateActivity.this, finalError);
						}
					});
				}
			}
		}).start();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A sent message closes the chooser too and tells the home screen to refresh.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
