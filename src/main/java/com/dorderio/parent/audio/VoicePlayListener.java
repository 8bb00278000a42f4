/*
 * Callback whose single method, onFinish, is passed a url string.
 */
package com.dorderio.parent.audio;

/**
 * 语音播放监听
 */
public interface VoicePlayListener {
    public void onFinish(String url);
}
