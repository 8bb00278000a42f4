/*
 * Shows a list of chat images and videos as the pages of BrowseVideoActivity. onCreate rewrites
 * its own extras into the ones the parent reads, then calls the parent. For each page whose path
 * has the image file type, it hides the video view and adds an ImageView loaded from the file;
 * tapping such a page closes the screen with a fade. playVideo skips image pages.
 */
package com.dorderio.parent.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorderio.parent.R;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 浏览聊天中的图片和视频：extra "path" 为路径列表，"page" 为先显示的一页。
 * 翻页与视频播放沿用 BrowseVideoActivity，图片页改为显示图片；轻点关闭。
 */
public class BrowseActivity extends BrowseVideoActivity {
	private List<String> paths;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The "path" list is rewritten as "video_path", and "page" as "ID", before super.onCreate
		// reads them. Removing "path" makes a recreated activity take the else branch and read
		// "video_path" back.
		if (intent.hasExtra("path")) {
			paths = (List<String>) intent.getSerializableExtra("path");
			intent.removeExtra("path");
			intent.putStringArrayListExtra("video_path", new ArrayList<String>(paths));
			intent.putExtra("ID", intent.getIntExtra("page", 0));
		} else {
			paths = intent.getStringArrayListExtra("video_path");
		}
		super.onCreate(savedInstanceState);

		for (int i = 0; i < listViews.size(); i++) {
			if (isImage(i)) {
				View page = listViews.get(i);
				page.findViewById(R.id.video_view).setVisibility(View.GONE);
				FrameLayout video = (FrameLayout) page.findViewById(R.id.video);
				ImageView imageView = new ImageView(this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				video.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_gallery).displayImage("file://" + paths.get(i), imageView);
				video.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
				});
			}
		}
	}

	private boolean isImage(int position) {
		// Only the type label Utility.getFileType gives for an image counts, so any other file
		// stays a video page and is played.
		return "图片".equals(Utility.getFileType(paths.get(position)));
	}

	@Override
	public void playVideo(int position) {
		if (!isImage(position)) {
			super.playVideo(position);
		}
	}
}
