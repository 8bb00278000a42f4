/*
 * Press-and-hold video recorder that returns the recorded file's path and time count to its
 * caller. Touch events on the shoot button drive MovieRecorderView: pressing starts recording into
 * the user's cache video folder, and sliding up arms a cancel. Releasing either discards the file
 * or posts to the handler, whose finishActivity stops recording and sets the result. MediaService
 * is started in onCreate and stopped in onDestroy.
 */
package com.dorderio.parent.video;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.webrtc.MediaService;
import com.dorderio.parent.util.ServiceHelper;
import com.dorderio.parent.util.Utility;

public class VideoActivity extends BaseActivity {

	private MovieRecorderView mRecorderView;

	private boolean isCanceled = false;
	private Button mShootBtn;
	private float downY;

	private TextView notice, cancel;

	private Local_user currentUser;

	private MeansApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_record);

		mRecorderView = (MovieRecorderView) findViewById(R.id.movieRecorderView);
		mRecorderView.setContext(this);
		mShootBtn = (Button) findViewById(R.id.shoot_button);
		notice = (TextView) findViewById(R.id.notice);
		cancel = (TextView) findViewById(R.id.cancel);
		app = Utility.GetApplication(this);
		currentUser = app.getCurrentUser(false);

		mShootBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downY = (event.getY());
					notice.setVisibility(View.VISIBLE);
					cancel.setVisibility(View.GONE);
					mRecorderView.record(currentUser.getCacheDir() + "video/",
							new MovieRecorderView.OnRecordFinishListener() {
								@Override
								public void onRecordFinish() {
									// If the recorder finishes on its own, the activity also ends
									// with a result, unless the user has armed cancel.
									if (!isCanceled) {
										handler.sendEmptyMessage(1);
									}
								}
							});
					break;

				case MotionEvent.ACTION_UP:
					notice.setVisibility(View.GONE);
					cancel.setVisibility(View.GONE);
					if (isCanceled) {
						onCancelVideo();
					} else {
						// Recordings with a time count of 2 or less are discarded as too short
						// rather than returned.
						if (mRecorderView.getTimeCount() > 2) {
							handler.sendEmptyMessage(1);
						} else {
							Toast.makeText(VideoActivity.this, "录制时间太短", Toast.LENGTH_SHORT).show();
							onCancelVideo();
						}
					}
					break;

				case MotionEvent.ACTION_MOVE:
					float moveY = event.getY();
					// The upward drag uses hysteresis. From a press at y=600, y=480 (120 up) arms
					// cancel, y=560 (40 up) disarms it, and y=520 (80 up) keeps whichever state
					// was last set.
					if (downY - moveY > 110) {
						isCanceled = true;
						cancel.setVisibility(View.VISIBLE);
						notice.setVisibility(View.GONE);
					} 
					if (downY - moveY < 50) {
						isCanceled = false;
						notice.setVisibility(View.VISIBLE);
						cancel.setVisibility(View.GONE);
					}
					break;
				}
				return true;
			}
		});
		ServiceHelper.startMediaService(this);
	}

	public void onCancelVideo() {
		// Resets the flag so the next press starts un-cancelled, then deletes any partial file
		// before stopping and releasing the recorder.
		isCanceled = false;
		if (mRecorderView.getmRecordFile() != null) {
			mRecorderView.getmRecordFile().delete();
		}
		mRecorderView.stopRecord();
		mRecorderView.releaseRecord();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Any message ends the activity. Posting here gives the recorder callback and the touch
	 * handler one finish path, run on the thread that created this Handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finishActivity();
		}
	};

	@Override
	public void onDestroy() {
		stopService(new Intent(this, MediaService.class));
		super.onDestroy();
	}

	private void finishActivity() {
		mRecorderView.stop();
		// A result is set only when the file exists; otherwise the caller gets the default
		// cancelled result.
		if (mRecorderView.getmRecordFile().exists()) {
			Intent intent = new Intent();
			Log.d("TAG", mRecorderView.getmRecordFile().getAbsolutePath());
			intent.putExtra("path", mRecorderView.getmRecordFile()
					.getAbsolutePath());
			intent.putExtra("second", mRecorderView.getTimeCount());
			setResult(RESULT_OK, intent);
		}
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Stops recording and leaves without setting a result, so the caller sees a cancelled outcome.
	 */
	public void onToolButtonClick(View v) {
		mRecorderView.stop();
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
