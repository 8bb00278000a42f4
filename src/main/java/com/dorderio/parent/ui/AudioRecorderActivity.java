/*
 * Hosts a hold-to-record button and returns the finished recording to the caller. The RecordButton
 * drives an AudioRecorder that writes under the current user's cache directory. When a recording
 * ends, the callback puts the file path and its length in seconds into the activity result and
 * closes the screen.
 */
package com.dorderio.parent.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.audio.AudioRecorder;
import com.dorderio.parent.audio.RecordButton;

/**
 * 录一段语音：按住按钮录音，松开后把文件路径(path)与秒数(second)返回给调用方。
 */
public class AudioRecorderActivity extends BaseActivity {
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_audio_recorder);
        ((TextView) findViewById(R.id.txt_title)).setText("录音");

        RecordButton btnRecord = (RecordButton) findViewById(R.id.btn_record);
        // Recordings go into a voice/ folder under the current user's cache directory, and
        // getCurrentUser(false) is dereferenced directly here.
        btnRecord.setAudioRecord(new AudioRecorder(app.getCurrentUser(false).getCacheDir() + "voice/", this));
        btnRecord.setRecordListener(new RecordButton.RecordListener() {
            @Override
            public void recordStart() {
            }

            @Override
            public void recordEnd(final String filePath, final int seconds) {
                // The end callback is posted through the handler, so setResult and finish run on
                // the main thread, where the handler was created with the activity.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        // The extra keys path and second are the whole result contract, and
                        // renaming them changes what callers receive.
                        data.putExtra("path", filePath);
                        data.putExtra("second", seconds);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        });
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
