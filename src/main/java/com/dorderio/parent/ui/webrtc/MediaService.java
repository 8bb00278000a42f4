/*
 * Pauses other audio while the service runs: on each start, if music is already playing, it asks
 * AudioManager for transient audio focus on the music stream, and on destroy it gives that focus
 * back. The request result is only logged, and the focus listener ignores every change.
 */
package com.dorderio.parent.ui.webrtc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

import com.dorderio.parent.util.Utility;

public class MediaService extends Service {
    private AudioManager mAudioManager;
    private MyOnAudioFocusChangeListener mListener;
    /**
     * Static, so the value from the latest start is shared by all instances; onDestroy abandons
     * focus only when it is true.
     */
    private static boolean isActive = false;
    private final String TAG="MediaService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utility.DebugMsg("----------------------------onStartCommand");
        mAudioManager=(AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        isActive=mAudioManager.isMusicActive(); // 判断是否有后台音乐播放
        // Each start replaces the listener, so onDestroy abandons focus for the listener created
        // by the last start.
        mListener=new MyOnAudioFocusChangeListener();
        if(isActive) // 如果有其他音乐软件在播放音乐，则暂停
        {
            // 请求音频焦点
            int result = mAudioManager.requestAudioFocus(mListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Utility.DebugMsg("----------------------------requestAudioFocus successfully.");
            } else {
                Utility.DebugMsg("----------------------------requestAudioFocus failed.");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(isActive)
            mAudioManager.abandonAudioFocus(mListener);
        Utility.DebugMsg("----------------------------onDestroy");
    }
    public class MyOnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {

        }

    }
}
