/*
 * Shows one level of an album in a grid, loading it from the minva album/list service on a worker
 * thread and swapping the result into the adapter on the main thread. Tapping a folder opens
 * another instance of this screen for that folder, passing lookAuth along. Tapping a photo opens
 * the image pager over every photo in the current listing, starting at the tapped one.
 */
package com.dorderio.parent.ui.album;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.workcircle.WorkcircleImagePagerActivity;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 相册内容：lookAuth "0" 为个人相册、"1" 为公共相册，folderId 为空时列出顶层。
 * 点相册夹进入该夹，点照片全屏查看。
 */
public class ShowAlbumActivity extends BaseActivity {
	/**
	 * Shared with the adapter; it is changed only on the main thread, followed by
	 * notifyDataSetChanged.
	 */
	private List<AlbumElement> elements = new ArrayList<AlbumElement>();
	private ShowAlbumAdapter adapter;
	private TextView tv_empty;
	private Handler handler = new Handler();
	private String lookAuth;
	private String folderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity_show_album);

		lookAuth = getIntent().getStringExtra("lookAuth");
		folderId = getIntent().getStringExtra("folderId");
		String title = getIntent().getStringExtra("folderName");
		if (TextUtils.isEmpty(title)) {
			// Without a folder name, lookAuth "1" gives the public album title; any other value,
			// null included, gives the personal album title.
			title = "1".equals(lookAuth) ? "公共相册" : "个人相册";
		}
		((TextView) findViewById(R.id.txt_title)).setText(title);
		tv_empty = (TextView) findViewById(R.id.tv_empty);

		GridView gv_album = (GridView) findViewById(R.id.gv_album);
		adapter = new ShowAlbumAdapter(this, elements, app);
		gv_album.setAdapter(adapter);
		gv_album.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onElementClick(elements.get(position));
			}
		});

		loadData();
	}

	private void onElementClick(AlbumElement element) {
		if ("folders".equals(element.getType())) {
			Intent intent = new Intent(this, ShowAlbumActivity.class);
			intent.putExtra("lookAuth", lookAuth);
			// The id is sent as a string because the new screen reads folderId with
			// getStringExtra.
			intent.putExtra("folderId", String.valueOf(element.getId()));
			intent.putExtra("folderName", element.getName());
			startActivity(intent);
		} else {
			// Only photos are paged, so the index comes from this filtered list, not from
			// elements; if two photos share a file code, indexOf returns the first.
			List<String> codes = new ArrayList<String>();
			for (AlbumElement item : elements) {
				if ("photos".equals(item.getType())) {
					codes.add(item.getFile_code());
				}
			}
			Intent intent = new Intent(this, WorkcircleImagePagerActivity.class);
			intent.putExtra("image_urls", (Serializable) codes);
			intent.putExtra("image_index", codes.indexOf(element.getFile_code()));
			intent.putExtra("image_flag", "web");
			startActivity(intent);
		}
	}

	private void loadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				List<AlbumElement> list = new ArrayList<AlbumElement>();
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
				reqMap.put("lookAuth", lookAuth);
				// An empty folderId is left out of the request, which is how the top level is
				// listed.
				if (!TextUtils.isEmpty(folderId)) {
					reqMap.put("folderId", folderId);
				}
				try {
					HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "album/list", reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						Gson gson = Utility.CreateGson();
						List<AlbumElement> items = gson.fromJson(gson.toJson(resMap.get("list")), new TypeToken<List<AlbumElement>>() {
						}.getType());
						// A missing list parses to null, and the result then stays empty.
						if (items != null) {
							list.addAll(items);
						}
					} else {
						// Uses the server's message when there is one, or a generic failure text.
						error = resMap.containsKey("message") ? resMap.get("message").toString() : "获取相册失败";
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					error = "获取相册失败：" + ex.getMessage();
				}
				final String message = error;
				final List<AlbumElement> result = list;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// On error the grid is cleared, and the empty label shows the error
						// instead of the no-photos text.
						elements.clear();
						elements.addAll(result);
						adapter.notifyDataSetChanged();
						tv_empty.setText(message != null ? message : "暂无照片");
						tv_empty.setVisibility(elements.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		}).start();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
