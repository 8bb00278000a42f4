package com.dorderio.parent.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import com.dorderio.parent.audio.VoicePlayListener;
import com.dorderio.parent.ui.AudioRecorderActivity;
import com.dorderio.parent.ui.FileSelectorActivity;
import com.dorderio.parent.ui.ScanActivity;
import com.dorderio.parent.video.VideoActivity;

import java.io.File;

/**
 * 多媒体帮助类：打开选图、选文件、拍照、扫码、录音、录像等界面，播放语音，打开文件
 */
public class MediaHelper {

    /**
     * startActivityForResult 的请求码，取值 2001 起，不与代码中直接写的 1000-1005、1990 重复
     */
    public enum ActivityRequestCode {
        PhotoSelector(2001),
        ImageCapture(2002),
        ImageCaptureCompress(2003),
        FilesSelector(2004),
        ClipPhoto(2005),
        BarScanner(2006),
        QiaoMaSelector(2007),
        AudioRecorder(2008),
        VideoRecord(2009),
        AudioCall(2010),
        VideoCall(2011),
        LocationMap(2012),
        TreeData(2013),
        ChangePwSelector(2014),
        DownloadAttach(2015),
        UploadAttach(2016),
        UploadAttachs(2017);

        private final int value;

        ActivityRequestCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * 最近一次拍照的图片地址（媒体库中的 content Uri），用 CommonUtils.query 转为文件路径
     */
    public static Uri PicturePath;

    private static MediaPlayer player;
    private static boolean bluetoothSco;

    /**
     * 选择图片，结果 "photos"（List&lt;PhotoModel&gt;）
     *
     * @param maxCount 最多选几张
     * @param compress 不使用：返回的是原图路径，由调用方按需压缩
     */
    public static void SelectorPhoto(Activity activity, int maxCount, boolean compress) {
        Intent intent = new Intent(activity, FileSelectorActivity.class);
        intent.putExtra("photo", true);
        intent.putExtra("max", maxCount);
        activity.startActivityForResult(intent, ActivityRequestCode.PhotoSelector.value());
    }

    /**
     * 拍照，照片存入媒体库，地址在 PicturePath；请求码为 ImageCaptureCompress 或 ImageCapture
     */
    public static void CatchPicture(Activity activity, boolean compress) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            PicturePath = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, PicturePath);
            activity.startActivityForResult(intent, compress ? ActivityRequestCode.ImageCaptureCompress.value()
                    : ActivityRequestCode.ImageCapture.value());
        } catch (Exception ex) {
            Utility.DebugError(ex);
            Toast.makeText(activity, "无法打开相机", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 选择文件，结果 "data"（List&lt;String&gt; 路径）
     *
     * @param maxCount 最多选几个，0 为不限
     *                 （flag1、flag2 的含义在调用处看不出，选文件界面不使用）
     */
    public static void SelectorFiles(Activity activity, int maxCount, boolean flag1, boolean flag2) {
        SelectorFiles(activity, maxCount, flag1, flag2, false);
    }

    /**
     * @param flag3 同时列出"我的网盘"，选中的网盘文件另在结果 "netdisk"（List&lt;NetDiskInfo&gt;）中
     */
    public static void SelectorFiles(Activity activity, int maxCount, boolean flag1, boolean flag2, boolean flag3) {
        Intent intent = new Intent(activity, FileSelectorActivity.class);
        intent.putExtra("max", maxCount);
        intent.putExtra("netdisk", flag3);
        activity.startActivityForResult(intent, ActivityRequestCode.FilesSelector.value());
    }

    /**
     * 选择附件：多选时不限个数，否则一个；结果同 SelectorFiles
     */
    public static void SelectorAttachs(Activity activity, boolean isMulti, boolean flag) {
        SelectorFiles(activity, isMulti ? 0 : 1, false, flag);
    }

    /**
     * 扫描二维码/条码（ScanActivity），结果 "value"
     */
    public static void BarcodeScanner(Activity activity) {
        BarcodeScanner(activity, 0, false, false, false);
    }

    /**
     * 扫描商品二维码（商品列表 json 扫码界面不使用）
     */
    public static void BarcodeScanner(Activity activity, String json) {
        BarcodeScanner(activity, 0, false, false, false);
    }

    /**
     * @param codeType 1 只识别二维码，2 只识别条码，其他为全部
     * @param canAlbum 可否从相册选图识别（一次只识别一个码，isMulti、isRepetition 不使用）
     */
    public static void BarcodeScanner(Activity activity, int codeType, boolean isMulti, boolean isRepetition, boolean canAlbum) {
        Intent intent = new Intent(activity, ScanActivity.class);
        intent.putExtra("codeType", codeType);
        intent.putExtra("canAlbum", canAlbum);
        activity.startActivityForResult(intent, ActivityRequestCode.BarScanner.value());
    }

    /**
     * 选一张图片去裁剪：选图结果（请求码 PhotoSelector，"type" 为 "clip"）由调用方交给裁剪界面
     */
    public static void ClipPhoto(Activity activity) {
        activity.startActivityForResult(clipIntent(activity), ActivityRequestCode.PhotoSelector.value());
    }

    public static void ClipPhoto(Fragment fragment) {
        fragment.startActivityForResult(clipIntent(fragment.getActivity()), ActivityRequestCode.PhotoSelector.value());
    }

    private static Intent clipIntent(Context context) {
        Intent intent = new Intent(context, FileSelectorActivity.class);
        intent.putExtra("photo", true);
        intent.putExtra("max", 1);
        intent.putExtra("type", "clip");
        return intent;
    }

    /**
     * 录音（AudioRecorderActivity），结果 "path"、"second"
     */
    public static void OpenAudioRecorder(Activity activity) {
        activity.startActivityForResult(new Intent(activity, AudioRecorderActivity.class),
                ActivityRequestCode.AudioRecorder.value());
    }

    /**
     * 拍摄小视频（VideoActivity），结果 "path"、"second"
     */
    public static void VideoRecord(Activity activity) {
        activity.startActivityForResult(new Intent(activity, VideoActivity.class),
                ActivityRequestCode.VideoRecord.value());
    }

    /**
     * 网页窗口中没有登记回调的返回结果：无页面等待它，只记录
     */
    public static void OnActivityResult(int requestCode, int resultCode, Intent data, Activity activity, WebView webView) {
        Utility.DebugMsg("未处理的返回结果 requestCode=" + requestCode + " resultCode=" + resultCode);
    }

    /**
     * 播放语音文件，同时只播一个
     *
     * @param mode     0 扬声器，1 听筒/耳机，2 蓝牙耳机
     * @param listener 播放结束（或无法播放）时回调，可为空
     */
    public static synchronized void PlayVoiceFile(final String path, int mode, final Context context, final VoicePlayListener listener) {
        StopVoicePlay(context);
        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            if (mode == 0) {
                am.setMode(AudioManager.MODE_NORMAL);
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } else {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.setSpeakerphoneOn(false);
                if (mode == 2) {
                    am.startBluetoothSco();
                    am.setBluetoothScoOn(true);
                    bluetoothSco = true;
                }
                mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    finishPlay(mp, context, path, listener);
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    finishPlay(mp, context, path, listener);
                    return true;
                }
            });
            mp.setDataSource(path);
            mp.prepare();
            mp.start();
        } catch (Exception ex) {
            Utility.DebugError(ex);
            finishPlay(mp, context, path, listener);
        }
    }

    private static synchronized void finishPlay(MediaPlayer mp, Context context, String path, VoicePlayListener listener) {
        if (player == mp) {
            StopVoicePlay(context);
        } else {
            mp.release();
        }
        if (listener != null) {
            listener.onFinish(path);
        }
    }

    /**
     * 停止播放语音（不回调）
     */
    public static synchronized void StopVoicePlay(Context context) {
        if (player == null) {
            return;
        }
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        player.release();
        player = null;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (bluetoothSco) {
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
            bluetoothSco = false;
        }
        am.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * 用系统中的程序打开文件，文件不存在时返回 null
     */
    public static Intent openFile(String path) {
        return openFile(path, FileHelper.getExtensionName(path));
    }

    /**
     * 按给定扩展名的类型打开文件
     */
    public static Intent openFile(String path, String suffix) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        String ext = suffix == null ? "" : suffix.toLowerCase();
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        String type = ext.equals("timg") ? "image/*" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null) {
            type = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), type);
        return intent;
    }
}
