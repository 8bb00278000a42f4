/*
 * Plays a single video. A String "video_path" extra is wrapped in a one-item list with "ID" 0
 * before BrowseVideoActivity reads them, and MediaService is stopped when the screen is destroyed.
 */
package com.dorderio.parent.video;

import android.content.Intent;
import android.os.Bundle;

import com.dorderio.parent.ui.webrtc.MediaService;

import java.util.ArrayList;

/**
 * 播放一个视频：extra "video_path" 为视频路径（String），交给 BrowseVideoActivity 作为只有一页的列表循环播放，
 * 轻点关闭；关闭时停止打开前启动的 MediaService。
 */
public class VideoPlayActivity extends BrowseVideoActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		Object path = intent.getExtras() == null ? null : intent.getExtras().get("video_path");
		// A list already stored under "video_path", as after recreation, is not a String and
		// passes through unchanged.
		if (path instanceof String) {
			ArrayList<String> paths = new ArrayList<String>();
			paths.add((String) path);
			intent.putStringArrayListExtra("video_path", paths);
			intent.putExtra("ID", 0);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		stopService(new Intent(this, MediaService.class));
		super.onDestroy();
	}
}
