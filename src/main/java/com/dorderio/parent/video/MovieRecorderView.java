/*
 * Records a short MP4 clip from Camera.open's default camera beneath a live preview, with a
 * horizontal progress bar counting seconds. The camera opens when the preview surface is created
 * and is freed when it is destroyed. record() opens it if needed and hands it to a MediaRecorder.
 * It then starts a timer that ticks each second and, at MAX_SECONDS ticks, posts stop() and the
 * finish callback to the main thread. stop() ends the recording, then releases the recorder, then
 * the camera.
 */
package com.dorderio.parent.video;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dorderio.parent.util.Utility;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 小视频录制视图：上面是摄像头预览，下面是录制进度；record() 开始录一个 MP4，
 * 每秒计时一次，录满 MAX_SECONDS 秒自动停止并通知 OnRecordFinishListener。
 */
public class MovieRecorderView extends LinearLayout implements MediaRecorder.OnErrorListener {
	/**
	 * Also the progress bar's maximum, so each timer tick moves the bar one step.
	 */
	private static final int MAX_SECONDS = 10;

	private Context context;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private ProgressBar mProgressBar;
	private MediaRecorder mMediaRecorder;
	private Camera mCamera;
	private Timer mTimer;
	private OnRecordFinishListener mOnRecordFinishListener;
	private int mTimeCount;
	private File mRecordFile;
	/**
	 * Bound to the main looper so the timer thread can hand the stop back to the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public MovieRecorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOrientation(VERTICAL);
		mSurfaceView = new SurfaceView(context);
		// Weight 1 with zero height lets the preview take all the height the progress bar leaves.
		addView(mSurfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setMax(MAX_SECONDS);
		addView(mProgressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				try {
					initCamera();
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				freeCameraResource();
			}
		});
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public interface OnRecordFinishListener {
		void onRecordFinish();
	}

	/**
	 * Opens the camera only once; a later call while it is held returns at once. The preview is
	 * rotated 90 degrees for a portrait screen.
	 */
	private void initCamera() throws Exception {
		if (mCamera != null) {
			return;
		}
		mCamera = Camera.open();
		if (mCamera == null) {
			return;
		}
		mCamera.setDisplayOrientation(90);
		mCamera.setPreviewDisplay(mSurfaceHolder);
		mCamera.startPreview();
	}

	/**
	 * lock() takes the camera back from the recorder, which initRecord unlocked. Errors are only
	 * logged, and the field is cleared regardless, so the next initCamera opens a fresh camera.
	 */
	private void freeCameraResource() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
				mCamera.lock();
				mCamera.release();
			} catch (Exception e) {
				Utility.DebugError(e);
			}
			mCamera = null;
		}
	}

	/**
	 * 在 dir 下新建视频文件并开始录制。
	 */
	public void record(String dir, OnRecordFinishListener onRecordFinishListener) {
		this.mOnRecordFinishListener = onRecordFinishListener;
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// Named from the current millisecond clock, so each take gets a new file.
		mRecordFile = new File(folder, "video_" + System.currentTimeMillis() + ".mp4");
		mTimeCount = 0;
		mProgressBar.setProgress(0);
		try {
			initCamera();
			initRecord();
		} catch (Exception e) {
			Utility.DebugError(e);
			releaseRecord();
			return;
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread; the first tick comes one second after start, so the
				// tenth tick lands about ten seconds in.
				mTimeCount++;
				mProgressBar.setProgress(mTimeCount);
				if (mTimeCount >= MAX_SECONDS) {
					// stop() touches the recorder and camera, so it is posted to the main thread
					// instead of running on the timer thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							stop();
							if (mOnRecordFinishListener != null) {
								mOnRecordFinishListener.onRecordFinish();
							}
						}
					});
				}
			}
		}, 1000, 1000);
	}

	/**
	 * The calls follow MediaRecorder's required order: camera and sources, then output format,
	 * then encoders, size and bit rate, then output file, prepare and start. The camera must be
	 * unlocked before setCamera hands it over. 1024 * 1024 is about 1 Mbit/s.
	 */
	private void initRecord() throws Exception {
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.reset();
		if (mCamera != null) {
			mCamera.unlock();
			mMediaRecorder.setCamera(mCamera);
		}
		mMediaRecorder.setOnErrorListener(this);
		mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mMediaRecorder.setVideoSize(640, 480);
		mMediaRecorder.setVideoEncodingBitRate(1024 * 1024);
		// Tags the file so players rotate it by 90 degrees, matching the rotated preview.
		mMediaRecorder.setOrientationHint(90);
		mMediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
		mMediaRecorder.prepare();
		mMediaRecorder.start();
	}

	/**
	 * 停止录制并释放录制器与摄像头。
	 */
	public void stop() {
		stopRecord();
		releaseRecord();
		freeCameraResource();
	}

	/**
	 * Stops the timer and the recorder but keeps the recorder object for releaseRecord. A failing
	 * stop, such as one right after start with no data, is only logged.
	 */
	public void stopRecord() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mMediaRecorder != null) {
			mMediaRecorder.setOnErrorListener(null);
			try {
				mMediaRecorder.stop();
			} catch (Exception e) {
				Utility.DebugError(e);
			}
		}
	}

	public void releaseRecord() {
		if (mMediaRecorder != null) {
			mMediaRecorder.setOnErrorListener(null);
			try {
				mMediaRecorder.release();
			} catch (Exception e) {
				Utility.DebugError(e);
			}
			mMediaRecorder = null;
		}
	}

	/**
	 * 已录制的秒数。
	 */
	public int getTimeCount() {
		// Counts whole timer ticks; each record() resets it to 0.
		return mTimeCount;
	}

	public File getmRecordFile() {
		return mRecordFile;
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		try {
			if (mr != null) {
				mr.reset();
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}
}
