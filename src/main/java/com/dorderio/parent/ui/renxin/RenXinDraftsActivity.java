/*
 * Reuses the RenXinActivity screen for drafts. It fixes msgType, uses its own tap and long-press
 * handlers, and has no menu, so there is no selection mode. Loading and searching still go through
 * the parent's onLoad and keyword handling. A delete runs on a worker thread and reloads the
 * current list on success.
 */
package com.dorderio.parent.ui.renxin;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 草稿箱: the drafts saved from RenXinSendActivity (taskmsg/getList with msgType 草稿箱). A tap
 * goes on writing the draft; a long press deletes it (taskmsg/delete).
 */
public class RenXinDraftsActivity extends RenXinActivity {

	@Override
	protected void initExtras(Intent intent) {
		// Writes the title into the intent that the parent's onCreate reads on the next line;
		// msgTypeId and templateId stay 0, so onLoad does not send them.
		intent.putExtra("title", "草稿箱");
		msgType = "草稿箱";
	}

	@Override
	protected void showList() {
		// Taken when showList binds; the parent calls showList again whenever the keyword changes,
		// so taps always resolve against the adapter on screen.
		final RenxinAdapter shown = TextUtils.isEmpty(keyword) ? adapter : searchAdapter;
		if (TextUtils.isEmpty(keyword)) {
			listview.setAdapter(adapter);
		} else {
			searchAdapter.setKeyword(keyword);
			listview.setAdapter(searchAdapter);
		}
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RenXinElement element = (RenXinElement) shown.getItem(position);
				Intent intent = new Intent(RenXinDraftsActivity.this, RenXinSendActivity.class);
				// Request code 1002, so the parent's onActivityResult reloads when the draft
				// screen returns, whatever its result.
				intent.putExtra("draftId", element.getId().intValue());
				startActivityForResult(intent, 1002);
			}
		});
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final RenXinElement element = (RenXinElement) shown.getItem(position);
				// The delete runs only after the dialog is confirmed.
				new DialogHelper(RenXinDraftsActivity.this, "删除草稿").showDialog(new DialogHelper.OnDialogListener() {
					public void onClick() {
						delete(element.getId().intValue());
					}
				});
				// Returning true consumes the long press, so no tap follows it.
				return true;
			}
		});
	}

	@Override
	protected void menuTitle() {
		// An empty menu hides the more button, but it still creates popMoreMenu, which the
		// parent's onToolButtonClick expects.
		createMoreMenu(new ArrayList<Map<String, Object>>());
	}

	private void delete(final int id) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("id", id);
					// The request runs on the worker thread; the reply is checked on the UI thread
					// through handler.
					final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/delete", reqMap, app);
					handler.post(new Runnable() {
						public void run() {
							// On success the shown list is reloaded through onLoad; any other code
							// alerts with the server's message, or 删除失败 when there is none.
							if (resMap.get("code").toString().equals("0"))
								onLoad();
							else
								ApplicationHelper.Alert(RenXinDraftsActivity.this, resMap.containsKey("message") ? resMap.get("message").toString() : "删除失败");
						}
					});
				} catch (final Exception ex) {
					// A thrown exception gets its own alert on the UI thread and the list is left
					// as it was.
					Utility.DebugError(ex);
					handler.post(new Runnable() {
						public void run() {
							ApplicationHelper.Alert(RenXinDraftsActivity.this, "删除失败：" + ex.getMessage());
						}
					});
				}
			}
		}).start();
	}
}
