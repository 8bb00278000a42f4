/*
 * Turns a press-and-hold button into a voice recorder. A press starts the injected RecordStrategy
 * and a timer thread. Sliding the finger up marks the take as cancelled. Release either deletes
 * the file or passes its path and whole seconds to the RecordListener. The timer thread adds 0.1 s
 * every 100 ms, samples amplitude and messages recordHandler, which redraws the level image and
 * counts down the last ten seconds. recordState, recodeTime, isCanceled and voiceValue are written
 * from both the UI thread and the timer thread.
 */
package com.dorderio.parent.audio;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.util.ServiceHelper;

/**
 * 录音Button
 */
public class RecordButton extends Button {
    private static final int RECORD_OFF = 0; // 不在录音
    private static final int RECORD_ON = 1; // 正在录音
    /**
     * Read by the timer thread, which ends the take itself once reached, and by recordHandler for
     * the final ten-second countdown.
     */
    private static final int MAX_RECORD_TIME = 60; // 最长录音时间，单位秒
    /**
     * Release compares the unrounded float, so a 1.9 s take fails while 2.0 s passes and reports 2
     * seconds.
     */
    private static final int MIN_RECORD_TIME = 2; // 最短录音时间，单位秒
    private Context mContext;
    private Dialog mRecordDialog;
    private RecordListener listener;
    private RecordStrategy mAudioRecorder;
    private Thread mRecordThread; // 录音线程
    /**
     * The timer loop keeps running only while this stays RECORD_ON, so setting it off is what ends
     * the thread.
     */
    private int recordState = RECORD_OFF; // 录音状态
    /**
     * Grows in 0.1 steps on the timer thread and is reset to 0 when each take ends or a new thread
     * starts.
     */
    private float recodeTime = 0.0f; // 录音时长，如果录音时间太短则录音失败
    /**
     * Last amplitude sampled by the timer thread, converted to a level frame by setDialogImage.
     */
    private double voiceValue = 0.0; // 录音的音量值
    private ImageView dialogImg;
    private float downY; // 用户按下时的Y坐标
    /**
     * While true, the timer thread also stops sampling amplitude, so the cancel image is not
     * overwritten.
     */
    private boolean isCanceled = false; // 根据滑动距离判断是否取消了本次录音任务
    private TextView dialogTextView;

    public RecordButton(Context context) {
        super(context);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Shared by all three constructors; the same idle label is restored after every take.
     */
    private void init(Context context)
    {
    	
    	this.mContext = context;
    	setText("按住 说话");
    }
	/**
	 * Until a recorder is set, a press shows the dialog but never enters RECORD_ON.
	 */
	public void setAudioRecord(RecordStrategy record)
	{
		this.mAudioRecorder = record;
	}
	
  //录音监听
  	public interface RecordListener {
  		/**
  		 * Called right after the recorder has been started.
  		 */
  		void recordStart();
  		/**
  		 * 
  		 * @param filepath	文件路径
  		 * @param seconds	录音时长
  		 */
  		void recordEnd(String filepath,int seconds);
  	}
  	
	/**
	 * Optional; every callback site checks for null first.
	 */
	public void setRecordListener(RecordListener recordListener) {
		this.listener = recordListener;
	}

    /**
     * 显示对话框
     * 
     * @param flag 1 表示取消录音状态，其他表示正常录音状态
     */
    private void showVoiceDialog(int flag)
    {
        // The dialog is built once, reused for every take, and its image and text views are
        // cached.
        if (mRecordDialog == null)
        {
            mRecordDialog = new Dialog(mContext,
                    R.style.Dialogstyle);
            mRecordDialog.setContentView(R.layout.dialog_record);
            dialogImg = (ImageView) mRecordDialog
                    .findViewById(R.id.record_dialog_img);
            dialogTextView = (TextView) mRecordDialog
                    .findViewById(R.id.record_dialog_txt);
        }

        switch (flag)
        {
            case 1:
                dialogImg.setImageResource(R.drawable.record_cancel);
                dialogTextView.setText("松开手指可取消录音");
                this.setText("松开手指 取消录音");
                break;
            default:
	                // An image already shown is left in place; the next timer tick replaces it
	                // with a level frame.
	                if (dialogImg.getDrawable() == null) {
						dialogImg.setImageResource(R.drawable.record_animate_01);
					}
	                // Carries the countdown text set by recordHandler, so redrawing the normal
	                // state does not lose it.
	                dialogTextView.setText(dialogTextNomore);
                this.setText("松开手指 完成录音");
                break;
        }
        dialogTextView.setTextSize(14);
        mRecordDialog.show();
    }

    /**
     * Inflates the toast_warn layout into a custom Toast centred on screen.
     */
    private void showWarnToast(String toastText)
    {
        Toast toast = new Toast(mContext );
        View warnView = LayoutInflater.from(mContext )
                .inflate(R.layout.toast_warn, null);
        toast.setView(warnView);
        toast.setGravity(Gravity.CENTER, 0, 0);// 起点位置为中间
        toast.show();
    }

    private void callRecordTimeThread()
    {
        // A new thread per take; the previous one has already left its loop because recordState
        // went off.
        mRecordThread = new Thread(recordThread);
        mRecordThread.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Always returns true so the button keeps receiving MOVE, UP and CANCEL for the gesture.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                setBackgroundResource(R.drawable.btn_voice_press);
                //如果正在通话，则无法使用录音功能
                if(ServiceHelper.isServiceWork(this.getContext(),"com.dorderio.parent.ui.webrtc.FloatService")){
                    Toast.makeText(getContext(),"当前正在通话中,无法使用此功能",Toast.LENGTH_SHORT).show();
                }else {
                    // Ignores a second DOWN while a take is running.
                    if (recordState != RECORD_ON) {
                        showVoiceDialog(0);
                        downY = event.getY();
                        if (mAudioRecorder != null) {
                            mAudioRecorder.ready();
                            // The state must be ON before the thread starts, because its loop
                            // condition reads it immediately.
                            recordState = RECORD_ON;
                            mAudioRecorder.start();
                            if (listener != null) {
                                listener.recordStart();
                            }
                            // 开线程监听录音时间，判断是否是手指滑动的距离
                            callRecordTimeThread();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                setBackgroundResource(R.drawable.btn_voice_nomal);
                // After the timer auto-stops at the limit, the state is already off, so release
                // only resets the background.
                if (recordState == RECORD_ON)
                {
                    recordState = RECORD_OFF;
                    if (mRecordDialog.isShowing())
                    {
                        mRecordDialog.dismiss();
                    }

                    mAudioRecorder.stop();
                    // Interrupting wakes the thread from its sleep; it catches the exception, sees
                    // RECORD_OFF and exits.
                    mRecordThread.interrupt();
                    voiceValue = 0.0;
                    // 销毁录音资源，停止录音
                    if (isCanceled)
                    {
                        // Cancel wins over the length check. A 1.5 s take shows the toast and
                        // deletes the file, while a 12.3 s take reaches recordEnd(path, 12).
                        mAudioRecorder.deleteOldFile();
                    } else if (recodeTime < MIN_RECORD_TIME)
                    {
                        showWarnToast("时间太短  录音失败");
                        mAudioRecorder.deleteOldFile();
                    } else
                    {
                        if (listener != null)
                            listener.recordEnd(mAudioRecorder.getFilePath(), (int) recodeTime);
                    }

                    isCanceled = false;
                    this.setText("按住 说话");
                    // Resets the hint so the next dialog does not start with an old countdown.
                    dialogTextNomore = "向上滑动可取消录音";
                    recodeTime = 0.0f;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (recordState == RECORD_ON)
                {
                    float moveY = event.getY();
                    // The gap between 50 and 80 keeps the previous state. With downY 400, moveY
                    // 300 (rise 100) cancels, 340 (rise 60) changes nothing, and 360 (rise 40)
                    // restores normal recording.
                    if (downY - moveY > 80)
                    {
                        isCanceled = true;
                        showVoiceDialog(1);
                    }
                    if (downY - moveY < 50)
                    {
                        isCanceled = false;
                        showVoiceDialog(0);
                    }
                }
                break;
            // A system cancel always discards the file, whatever the duration.
            case MotionEvent.ACTION_CANCEL:
                setBackgroundResource(R.drawable.btn_voice_nomal);
                if (recordState == RECORD_ON)
                {
                    recordState = RECORD_OFF;
                    if (mRecordDialog.isShowing())
                    {
                        mRecordDialog.dismiss();
                    }

                    mAudioRecorder.stop();
                    mRecordThread.interrupt();
                    voiceValue = 0.0;
                    mAudioRecorder.deleteOldFile();

                    isCanceled = false;
                    this.setText("按住 说话");
                    dialogTextNomore = "向上滑动可取消录音";
                    recodeTime = 0.0f;
                }
                break;
        }
        return true;
    }

    /**
     * 录音时长
     */
    private Runnable recordThread = new Runnable()
    {

        @Override
        public void run()
        {
            recodeTime = 0.0f;
            dialogTextNomore = "向上滑动可取消录音";
            while (recordState == RECORD_ON)
            {
                try
                {
                    Thread.sleep(100);
                    // One tick per 100 ms sleep, so about 100 ticks make 10 s.
                    recodeTime = (float) (recodeTime + 0.1);
                    Message msg = new Message();
                    Bundle data = new Bundle();

                    // 达到最长录音时间自动停止
                    if (recodeTime >= MAX_RECORD_TIME)
                    {
                        // Finishes the take from the timer thread. No too-short check is needed at
                        // this length, and the loop exits after this iteration.
                        recordState = RECORD_OFF;
                        if (mRecordDialog.isShowing())
                            mRecordDialog.dismiss();
                        mAudioRecorder.stop();
                        voiceValue = 0.0;
                        // 销毁录音资源，停止录音
                        if (isCanceled)
                        {
                            mAudioRecorder.deleteOldFile();
                        } else  {
                            if (listener != null)
                                listener.recordEnd(mAudioRecorder.getFilePath(), (int) recodeTime);
                        }

                        isCanceled = false;

                        // The label is changed through handler.post so the view is touched on the
                        // thread that owns it.
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                RecordButton.this.setText("按住 说话");
                            }
                        });
                    }

                    if (!isCanceled)
                    {
                        voiceValue = mAudioRecorder.getAmplitude();
                        // recordHandler ignores the message contents; each message just triggers
                        // one redraw.
                        recordHandler.sendEmptyMessage(1);
                    }

                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 用于刷新界面
     */
    private Handler handler = new Handler();
    /**
     * Shared between recordHandler, which writes the countdown, and showVoiceDialog, which
     * displays it.
     */
    private String dialogTextNomore = "向上滑动可取消录音";

    /**
     * Bound to the Looper of the thread that constructs the button, so timer-thread messages are
     * handled there.
     */
    @SuppressLint("HandlerLeak")
	private Handler recordHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            setDialogImage();
            // At 52.3 s, 7.7 s remain and the text becomes "还可以录制7秒". Above 10 s remaining, the
            // default hint is kept.
            if (!isCanceled)
                if (MAX_RECORD_TIME - recodeTime <= 10)
                {
                    dialogTextNomore = "还可以录制"
                            + (int) (MAX_RECORD_TIME - recodeTime)
                            + "秒";
                    dialogTextView.setText(dialogTextNomore);
                } else
                {
                    dialogTextNomore = "向上滑动可取消录音";
                }
        }

    };
    /**
     * Records the last level frame chosen by setDialogImage.
     */
    int lastVImgId = R.drawable.record_animate_01;

    private void setDialogImage()
    {
        // 分贝 = 20log(声压值 / 参考声压值)
        double ratio = voiceValue / 600;
        // Only amplitudes above 600 give a positive value. For example, 6000 gives ratio 10 and 20
        // dB, which selects frame 09. Anything at or below 600 gives 0 and frame 01.
        int db = 0;// 分贝
        if (ratio > 1){
            db = (int) (20 * Math.log10(ratio));
        }
        int vImgId = R.drawable.record_animate_01;

        // Two dB per frame from 5 upward, so 14 frames cover 0 to 29 and above.
        if (db < 5){
	            vImgId = R.drawable.record_animate_01;
	        } else if (db >= 5 && db < 7){
            vImgId = R.drawable.record_animate_02;
        } else if (db >= 7 && db < 9) {
            vImgId = R.drawable.record_animate_03;
        } else if (db >= 9 && db < 11) {
            vImgId = R.drawable.record_animate_04;
        } else if (db >=11 && db < 13) {
            vImgId = R.drawable.record_animate_05;
        } else if (db >= 13 && db < 15) {
            vImgId = R.drawable.record_animate_06;
        } else if (db >= 15 && db < 17) {
            vImgId = R.drawable.record_animate_07;
        } else if (db >= 17 && db < 19) {
            vImgId = R.drawable.record_animate_08;
        } else if (db >= 19 && db < 21) {
            vImgId = R.drawable.record_animate_09;
        } else if (db >= 21 && db < 23) {
            vImgId = R.drawable.record_animate_10;
        } else if (db >= 23 && db < 25) {
            vImgId = R.drawable.record_animate_11;
        } else if (db >= 25 && db < 27) {
            vImgId = R.drawable.record_animate_12;
        } else if (db >= 27 && db < 29) {
            vImgId = R.drawable.record_animate_13;
        } else if (db >= 29) {
            vImgId = R.drawable.record_animate_14;
        }

        dialogImg.setImageResource(vImgId);
        lastVImgId = vImgId;
    }
    
}
