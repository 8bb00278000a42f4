/*
 * Full-screen pager that shows one video per page from the "video_path" list, reusing the photo
 * layout with its photo overlay hidden. Only the selected page plays, looping until the user taps
 * the video to close the screen. onCreate inflates one view per path and the adapter keeps them
 * all attached. The page-change listener stops the previous VideoView before playVideo starts the
 * new one, so mVideoView holds the view that is currently playing.
 */
package com.dorderio.parent.video;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;

import java.util.ArrayList;

public class BrowseVideoActivity extends BaseActivity {

	private ViewPager pager;
	private MyPageAdapter adapter;
	/**
	 * Set only while the start-up jump to page 1 is pending, so onPageSelected skips playing that
	 * transient page.
	 */
	private boolean isFirst;
	protected ArrayList<View> listViews = new ArrayList<View>();
	private ArrayList<String> videos = new ArrayList<String>();
	private VideoView mVideoView;
	private RelativeLayout photo_relativeLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		photo_relativeLayout = (RelativeLayout) findViewById(R.id.photo_relativeLayout);
		photo_relativeLayout.setVisibility(View.GONE);

		Intent intent = getIntent();
		int id = intent.getIntExtra("ID", 0);
		videos = intent.getStringArrayListExtra("video_path");
		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setOnPageChangeListener(pageChangeListener);
		for (int i = 0; i < videos.size(); i++) {
			View localView = LayoutInflater.from(this).inflate(
					R.layout.video_play, null);
			listViews.add(localView);
		}
		adapter = new MyPageAdapter(listViews);
		pager.setAdapter(adapter);
		// With ID 0 and several pages, selecting page 1 and then page 0 makes the current item
		// actually change. The listener then receives page 0 as selected, which starts its
		// playback. A lone page never gets a selection change, so instantiateItem plays it
		// instead.
		if(id == 0){
			if(listViews.size() > 1){
				isFirst = true;
				pager.setCurrentItem(1);
			}
			pager.setCurrentItem(0);
		}else{
			pager.setCurrentItem(id);
		}
	}

	/**
	 * 每次滑动的时候生成的组件
	 */
	class MyPageAdapter extends PagerAdapter {

		private ArrayList<View> lists;
		private int size;

		public MyPageAdapter(ArrayList<View> lists) {
			this.lists = lists;
			size = lists == null ? 0 : lists.size();
		}

		@Override public int getCount() {
			return size;
		}

		@Override public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Destroying a page leaves its view in the container, so every inflated video view lives
		 * as long as the activity.
		 */
		@Override public void destroyItem(ViewGroup container, int position,
				Object object) {
			
		}

		@Override public Object instantiateItem(ViewGroup container,
				int position) {
			if (position == 0 && lists.size() == 1) {
				playVideo(position);
			}
			// Removing before adding keeps addView from failing on a view still attached from an
			// earlier instantiation, since destroyItem never detaches it.
			container.removeView(lists.get(position));
			container.addView(lists.get(position));
			return lists.get(position);
		}

	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageScrollStateChanged(int arg0) {
			
		}

		/**
		 * 改变页面的响应
		 */
		public void onPageSelected(int arg0) {
			
			// Stops the previous page first so only the newly selected page plays.
			if(mVideoView != null){
				mVideoView.stopPlayback();
				mVideoView = null;
			}
			if (arg0 == 1 && isFirst) {
				isFirst = false;
			} else {
				playVideo(arg0);
			}
		}
	};

	/**
	 * 使得播放的视频可以循环播放
	 */
	public void playVideo(int position) {
		final int index = position;
		View view = listViews.get(position);
		mVideoView = (VideoView) view.findViewById(R.id.video_view);
		FrameLayout video = (FrameLayout) view.findViewById(R.id.video);
		mVideoView.setVideoURI(Uri.parse(videos.get(position)));
		// Playback starts once the media is prepared and loops from then on. The completion
		// listener reloads and restarts the same index as a second way to repeat.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override public void onPrepared(MediaPlayer mp) {
				mp.start();
				mp.setLooping(true);
			}
		});
		mVideoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override public void onCompletion(MediaPlayer mp) {
						mVideoView.setVideoURI(Uri.parse(videos.get(index)));
						mVideoView.start();
					}
				});
		// Returning true marks every playback error as handled, so VideoView shows no error dialog
		// and the page stays still.
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override public boolean onError(MediaPlayer mp, int what,
					int extra) {
				return true;
			}
		});
		video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mVideoView.stopPlayback();
				BrowseVideoActivity.this.finish();
				BrowseVideoActivity.this.overridePendingTransition(
						R.anim.fade_in, R.anim.fade_out);
			}
		});
	}
}
