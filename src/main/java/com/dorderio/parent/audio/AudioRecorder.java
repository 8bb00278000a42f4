/*
 * Records microphone audio to AMR-NB files with MediaRecorder, in a new timestamp-named file in
 * the constructor's folder on each ready call. Calls go ready, start, then stop. stop releases the
 * recorder, so the next recording needs ready again, and getAmplitude reports 0 unless recording.
 */
package com.dorderio.parent.audio;

import android.content.Context;
import android.media.MediaRecorder;

import com.dorderio.parent.util.Utility;

import java.io.File;

/**
 * 用 MediaRecorder 把麦克风录成 AMR 文件，每次录音一个新文件，放在构造时给的目录下。
 */
public class AudioRecorder implements RecordStrategy {
    private MediaRecorder recorder;
    private String fileFolder;
    private String fileName;
    private boolean isRecording = false;

    public AudioRecorder(String fileFolder, Context context) {
        // A trailing slash is added so getFilePath can append the file name directly.
        this.fileFolder = fileFolder.endsWith("/") ? fileFolder : fileFolder + "/";
    }

    @Override
    public void ready() {
        File folder = new File(fileFolder);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The name is "voice_" plus the current milliseconds, so each ready call makes a new file.
        fileName = "voice_" + System.currentTimeMillis() + ".amr";
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(getFilePath());
    }

    @Override
    public void start() {
        // Does nothing without ready, or when already recording. A failed prepare or start leaves
        // isRecording false.
        if (!isRecording && recorder != null) {
            try {
                recorder.prepare();
                recorder.start();
                isRecording = true;
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }
    }

    @Override
    public void stop() {
        if (recorder != null) {
            // MediaRecorder.stop is called only after a successful start.
            if (isRecording) {
                try {
                    recorder.stop();
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
            recorder.release();
            recorder = null;
        }
        isRecording = false;
    }

    @Override
    public String getFilePath() {
        return fileFolder + fileName;
    }

    @Override
    public double getAmplitude() {
        if (!isRecording) {
            return 0;
        }
        // Returns the peak level since the previous call.
        return recorder.getMaxAmplitude();
    }

    @Override
    public void deleteOldFile() {
        // Deletes only the file of the latest ready call.
        File file = new File(getFilePath());
        if (file.exists()) {
            file.delete();
        }
    }
}
