/*
 * Binds a list of Discuss entries to recycled rows, each showing the poster's avatar, name and
 * time plus one section chosen by the entry's type: text, location, voice, photo, file or html.
 * Taps on voice and file rows either use a file already on disk or start an IMHelper download and
 * show a progress dialog. The inner Receiver, registered in the constructor, follows the download
 * broadcasts, updates or closes that dialog, and plays or opens the finished file. Handlers and
 * receiver share the pending download through audioCode/audioFilePath and
 * fileCode/filePath/fileType, so only one download of each kind is tracked at a time.
 */
package com.dorderio.parent.ui.renxin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.audio.VoicePlayListener;
import com.dorderio.parent.keyboard.utils.EmoticonsRexgexUtils;
import com.dorderio.parent.ui.workcircle.WorkcircleImagePagerActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.DateHelper;
import com.dorderio.parent.util.DensityHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.LocationHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The owner must call unregisterReceiver when done, because the constructor registers a broadcast
 * receiver that holds this adapter.
 */
public class RenxinDiscussAdapter extends BaseAdapter {

    private Context context;
    private List<Discuss> discussList;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private MeansApplication app;
    /**
     * Avatar options: cached in memory only, drawn as a circle by CircleBitmapDisplayer and
     * stretched to the view size.
     */
    private DisplayImageOptions defaultDisplayImageOptions;
    /**
     * Message image options: cached in memory and on disk, with default_image shown when loading
     * fails.
     */
    private DisplayImageOptions displayImageOptions;
    private Handler handler;
    /**
     * Shared by the voice and file download paths and dismissed by Receiver, so only the latest
     * dialog is reachable from here.
     */
    private ProgressDialog downloadDialog;
    private Receiver receiver;
    /**
     * File code of the voice download in progress; Receiver plays audio only when a finish
     * broadcast carries this same code, then sets it back to null.
     */
    private String audioCode;
    /**
     * Path that the pending voice download writes to, read back by Receiver when the finish
     * broadcast arrives.
     */
    private String audioFilePath;
    /**
     * Wired and Bluetooth flags choose the playback route; both setters also stop playback and
     * clear playing.
     */
    private boolean isInsertEar;
    private boolean isBloothEar;
    /**
     * One flag for the whole list, so tapping any voice row while audio plays stops it instead of
     * starting the new clip.
     */
    private boolean playing;
    /**
     * Code of the pending attachment download, checked and cleared by Receiver the same way as
     * audioCode.
     */
    private String fileCode;
    private String fileName;
    private String filePath;
    /**
     * Rebuilt on each voice tap; its onFinish resets the icon of the row that was tapped last and
     * clears playing.
     */
    private VoicePlayListener voicePlayListener;
    /**
     * Category passed to setFileRecord after a download: "file", "image" or "video", set together
     * with filePath.
     */
    private String fileType;

    /**
     * Registers the receiver right away, so download broadcasts reach this adapter as soon as it
     * exists.
     */
    public RenxinDiscussAdapter(Context context, List<Discuss> discusses, MeansApplication app) {
        this.context = context;
        this.discussList = discusses;
        this.app = app;
        this.handler = new Handler();
        initReceiver();
        this.inflater = LayoutInflater.from(context);
        this.defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        this.displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.default_image)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        // One loader of the user-head type serves both avatars and photo messages; the options
        // passed per call set the look.
        this.imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getCount() {
        return discussList.size();
    }

    @Override
    public Object getItem(int position) {
        return discussList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when the list changes.
        return position;
    }

    /**
     * Reuses the ViewHolder from the view's tag when a view is recycled, then rebinds every field
     * and listener, since the old values belong to another entry.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Views are looked up once, when the row is inflated, and stored in the holder so that
            // recycled rows skip findViewById.
            convertView = this.inflater.inflate(R.layout.renxin_discuss, null);

            holder.ll_text_location = (LinearLayout) convertView
                    .findViewById(R.id.ll_text_location);
            holder.ll_voice = (LinearLayout) convertView
                    .findViewById(R.id.ll_voice);
            holder.ll_photo = (LinearLayout) convertView
                    .findViewById(R.id.ll_photo);
            holder.ll_attach = (LinearLayout) convertView
                    .findViewById(R.id.ll_attach);
            holder.ll_html = (LinearLayout) convertView
                    .findViewById(R.id.ll_html);

            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);//头像图片
            holder.text_html = (TextView) convertView.findViewById(R.id.text_html);

            holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);//用户名
            holder.txtContent = (TextView) convertView.findViewById(R.id.text_content);//文本内容、地址

            holder.tv_path = (TextView) convertView.findViewById(R.id.tv_path);//文件路径

            holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);//时间

            holder.iv_voice = (ImageView) convertView.findViewById(R.id.iv_voice);//语音播放
            holder.tv_second = (TextView) convertView.findViewById(R.id.tv_second);//语音秒数

            holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);//消息图片

            holder.file_img = (ImageView) convertView.findViewById(R.id.file_img);//文件图片

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Discuss discuss = discussList.get(position);

        holder.txtTitle.setText(discuss.getCreater_name());
        // The avatar URL is built from the creator id by UserHelper and shown with the circular,
        // memory-only options.
        this.imageLoader.displayImage(
                UserHelper.getUserHeadPath(discuss.getCreater_id(),
                        Utility.GetApplication(context)), holder.imgIcon,
                defaultDisplayImageOptions);
        holder.txtTime.setText(DateHelper.HumanDate(
                discuss.getCreatetime(), true));
        // Set on every bind, but it acts only on "location" entries; taps on text of other types
        // do nothing.
        holder.txtContent.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!TextUtils.isEmpty(discuss.getType())) {
                            if (discuss.getType().equals("location")) {
                                // The stored longitude and latitude are converted by
                                // LocationHelper before the map opens; the null third argument is
                                // passed through as it stands.
                                LatLng ll = LocationHelper
                                        .convertLocation(discuss.getLocation_longitude(),
                                                discuss.getLocation_latitude(), null);
                                ApplicationHelper.openMap(context, ll.longitude, ll.latitude);
                            }
                        }
                    }
                });

        // Convert views are reused, so all sections are hidden first and then re-shown for this
        // item.
        holder.ll_text_location.setVisibility(View.GONE);
        holder.ll_html.setVisibility(View.GONE);
        holder.ll_voice.setVisibility(View.GONE);
        holder.ll_photo.setVisibility(View.GONE);
        holder.ll_attach.setVisibility(View.GONE);

        // Any non-empty content is shown first whatever the type; the type branches below may then
        // restyle it or overwrite the text.
        if (!TextUtils.isEmpty(discuss.getContent())) {
            holder.ll_text_location.setVisibility(View.VISIBLE);
            holder.txtContent.setText(discuss.getContent());
        }

        if (!TextUtils.isEmpty(discuss.getType())) {
            // Type checks are exact, case-sensitive string matches; an unknown type keeps only the
            // content section, if any.
            if (discuss.getType().equals("text")) {
                holder.ll_text_location.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(discuss.getContent())) {
                    // Text is grey and goes through setContent so that bracketed emoticon codes
                    // become images; long press offers a copy.
                    holder.txtContent.setTextColor(Color.parseColor("#777777"));
                    setContent(holder.txtContent, discuss.getContent());
                    setTextMsgLongClick(holder.txtContent, discuss.getContent());
                }
            } else if (discuss.getType().equals("location")) {
                holder.ll_text_location.setVisibility(View.VISIBLE);
                // Location rows show the address in blue in place of the content, and the click
                // listener above opens the map.
                holder.txtContent.setTextColor(Color.parseColor("#0081ff"));
                holder.txtContent.setText(discuss.getLocation_address());
            } else if (discuss.getType().equals("voice")) {
                holder.ll_voice.setVisibility(View.VISIBLE);
                holder.tv_second.setText(discuss.getVoice_seconds() + "″");
                // The right padding grows with the clip length to widen the bubble: 10 dp per
                // second minus 5 dp. For 8 seconds that is 80 − 5 = 75 dp; for 20 seconds it is
                // 195 dp, which the next check caps at 150 dp.
                int padding = DensityHelper.dip2px(context, discuss.getVoice_seconds() * 10) - DensityHelper.dip2px(context, 5);
                if (padding > DensityHelper.dip2px(context, 150)) {
                    padding = DensityHelper.dip2px(context, 150);
                }
                holder.iv_voice.setPadding(holder.iv_voice.getPaddingLeft(), holder.iv_voice.getPaddingTop(), padding, holder.iv_voice.getPaddingBottom());

                final ViewHolder finalHolder = holder;
                holder.iv_voice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A new listener is made on each tap and shared through the field, so
                        // playback started from Receiver also reports to the last tapped row.
                        voicePlayListener = new VoicePlayListener() {
                            @Override
                            public void onFinish(String code) {
                                finalHolder.iv_voice.setImageResource(R.drawable.voice_play_left_3);
                                playing = false;

                            }
                        };
                        audioCode = discuss.getFile_code();
                        String path;
                        // With no local path, the clip is expected at
                        // cacheDir/taskmsg/voice/<code>/<code>.amr; a code that resolves outside
                        // that folder clears audioCode and ends the tap.
                        if (TextUtils.isEmpty(discuss.getFile_path())) {
                            path = app.getCurrentUser(false).getCacheDir()
                                    + "taskmsg/voice/"
                                    + audioCode + "/"
                                    + audioCode + ".amr";
                            if (!isInsideDir(new File(path), app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/")) {
                                audioCode = null;
                                return;
                            }
                        } else {
                            path = discuss.getFile_path();
                        }
                        final String audioPath = path;
                        // Stored so that Receiver can play the same path once the download
                        // finishes.
                        audioFilePath = path;
                        File file = new File(audioPath);
                        // A file already on disk is toggled at once; otherwise a download starts
                        // and playback waits for the finish broadcast.
                        if (file.exists()) {
                            playAudioFile(finalHolder.iv_voice, audioPath);
                        } else {
                            // The dialog is posted to the handler while the download call below
                            // runs straight away, so broadcasts may arrive before the dialog
                            // shows; Receiver's isShowing checks allow for that.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    downloadDialog = new ProgressDialog(context);
                                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    downloadDialog.setTitle("正在下载语音文件");
                                    downloadDialog.setMessage(discuss.getFile_name());
                                    downloadDialog.setIcon(R.drawable.icon_attach);
                                    downloadDialog.setIndeterminate(false);
                                    downloadDialog.setCancelable(false);
                                    downloadDialog.show();
                                }
                            });

                            IMHelper.downloadAttach(app, 0, audioCode, file.getPath(), null, 0);
                        }

                    }
                });
            } else if (discuss.getType().equals("photo")) {
                holder.ll_photo.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(discuss.getFile_path())) {
                    imageLoader.displayImage(app.getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode="
                            + discuss.getFile_code() + "&sessionId=" + app.getSessionId(), holder.iv_img, displayImageOptions);
                } else {
                    imageLoader.displayImage("file://" + discuss.getFile_path(), holder.iv_img, displayImageOptions);
                }
                holder.iv_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remote photos open in the image pager with their file code; local ones
                        // open directly from their path.
                        if (TextUtils.isEmpty(discuss.getFile_path())) {
                            browseNetImage(discuss.getFile_code());
                        } else {
                            ApplicationHelper.openImage(context, discuss.getFile_path());
                        }
                    }
                });

            } else if (discuss.getType().equals("file")) {
                holder.ll_attach.setVisibility(View.VISIBLE);
                holder.tv_path.setText(discuss.getFile_name());
                holder.file_img.setImageResource(Utility.showFileIcon(discuss.getFile_name()));
                holder.ll_attach.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        File file;
                        // With no local path, the cache location is built from the name and code,
                        // under taskmsg/file, taskmsg/image or taskmsg/video depending on what
                        // Utility.getFileType reports.
                        if (TextUtils.isEmpty(discuss.getFile_path())) {
                            fileName = discuss.getFile_name();
                            // Names ending in .jpg or .png (in any case) are saved with a .timg
                            // extension: for "A.JPG" the name is getFileNameNoEx("A.JPG") +
                            // ".timg"; openFile still treats .timg as an image.
                            if (discuss.getFile_name().toLowerCase().endsWith(".jpg") || discuss.getFile_name().toLowerCase().endsWith(".png")) {
                                fileName = FileHelper.getFileNameNoEx(discuss.getFile_name()) + ".timg";
                            }

                            filePath = app.getCurrentUser(false).getCacheDir()
                                    + "taskmsg/file/"
                                    + discuss.getFile_code() + "/"
                                    + fileName;
                            fileType = "file";
                            // "图片" means picture and "视频" means video; these two results switch
                            // the folder and the category later sent to setFileRecord.
                            if (Utility.getFileType(discuss.getFile_name()).equals("图片")) {
                                filePath = app.getCurrentUser(false).getCacheDir()
                                        + "taskmsg/image/"
                                        + discuss.getFile_code() + "/"
                                        + fileName;
                                fileType = "image";
                            } else if (Utility.getFileType(discuss.getFile_name()).equals("视频")) {
                                filePath = app.getCurrentUser(false).getCacheDir()
                                        + "taskmsg/video/"
                                        + discuss.getFile_code() + "/"
                                        + fileName;
                                fileType = "video";
                            }
                            file = new File(filePath);
                            // The built path must resolve inside cacheDir/taskmsg/, so a code or
                            // name holding ".." segments that climb out of it ends the tap with
                            // fileCode cleared.
                            if (!isInsideDir(file, app.getCurrentUser(false).getCacheDir() + "taskmsg/")) {
                                fileCode = null;
                                return;
                            }
                        } else {
                            file = new File(discuss.getFile_path());
                        }
                        // An existing file opens at once and no record is made; only a download
                        // goes through Receiver, which opens the file and calls setFileRecord.
                        if (file.exists()) {
                            openFile(file);
                        } else {
                            // fileCode and filePath are set before the download starts so that
                            // Receiver can match the finish broadcast and open this path.
                            fileCode = discuss.getFile_code();
                            filePath = file.getPath();
                            downloadDialog = new ProgressDialog(context);
                            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            downloadDialog.setTitle("正在下载附件");
                            downloadDialog.setMessage(discuss.getFile_name());
                            downloadDialog.setIcon(R.drawable.icon_attach);
                            downloadDialog.setIndeterminate(false);
                            downloadDialog.setCancelable(false);
                            downloadDialog.show();

                            IMHelper.downloadAttach(app, 0, discuss.getFile_code(), file.getPath(), null, 0);
                        }
                    }
                });
            } else if (discuss.getType().equals("html")) {
                // The html section opens the same fixed address for every entry in a blank window
                // with a "返回" (back) button; nothing from the entry is used.
                holder.ll_html.setVisibility(View.VISIBLE);
                holder.text_html.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String url = "http://baidu.com";

                        ApplicationHelper.openBlankWindow(context, url, "返回", "", false);

                    }
                });
            }
        }

        return convertView;
    }

    /**
     * Sets the plain text first and rebuilds it with emoticon spans only when it holds both "["
     * and "]"; other text stays as plain text.
     */
    private void setContent(TextView tv_content, String content) {

        tv_content.setText(content);
        if (content.contains("[") && content.contains("]")) {

            CharSequence cs = tv_content.getText();
            SpannableStringBuilder style = new SpannableStringBuilder(cs);
            // Spans carried over from the current text are cleared so that EmoticonsRexgexUtils
            // writes onto plain text; the -2, -2 arguments are passed through as they stand.
            style.clearSpans();
            EmoticonsRexgexUtils.setTextFace(context, tv_content,
                    content, style, -2, -2);
            // 设置指定位置textview的显示内容
            tv_content.setText(style);
        }
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. With base
     * "/c/taskmsg/voice", "/c/taskmsg/voice/../file/x" becomes "/c/taskmsg/file/x" and fails.
     */
    private static boolean isInsideDir(File file, String baseDir) {
        try {
            // The added separator keeps a sibling such as "/c/taskmsg/voice2/x" from matching
            // "/c/taskmsg/voice", and it makes the base folder itself fail too.
            String base = new File(baseDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the caller stops.
            return false;
        }
    }

    /**
     * Subscribes to the four attachment download broadcasts that Receiver handles; registration
     * goes through BroadcastHelper.
     */
    private void initReceiver() {
        this.receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorderio.parent.attachmentDownloadStart");
        filter.addAction("com.dorderio.parent.attachmentDownloadProgress");
        filter.addAction("com.dorderio.parent.attachmentDownloadFinish");
        filter.addAction("com.dorderio.parent.attachmentDownloadFail");
        BroadcastHelper.registerAppReceiver(context, receiver, filter);
    }

    /**
     * Image extensions, .timg included, open in the app's image viewer; any other file goes to an
     * outside app through the intent built by MediaHelper.
     */
    public void openFile(File file) {
        String type = FileHelper.getExtensionName(file.getPath());
        // The extension check is case-sensitive, so for example "JPG" takes the intent path.
        if (type.equals("jpg") || type.equals("gif") || type.equals("png")
                || type.equals("jpeg") || type.equals("bmp") || type.equals("timg")) {
            ApplicationHelper.openImage(context, file.getPath());
        } else {
            Intent intent = MediaHelper.openFile(file.getPath());
            // A null intent leaves the tap without any effect or message.
            if (intent != null) {
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Cached child views of one row, made once per inflated row and stored in its tag.
     */
    public static class ViewHolder {
        LinearLayout ll_text_location;
        LinearLayout ll_voice;
        LinearLayout ll_photo;
        LinearLayout ll_attach;
        LinearLayout ll_html;
        ImageView imgIcon;
        ImageView iv_voice;
        ImageView iv_img;
        ImageView file_img;
        TextView txtTitle;
        TextView text_html;
        TextView txtContent;
        TextView tv_path;
        TextView txtTime;
        TextView tv_second;
    }

    /**
     * Posts the whole toggle to the handler: a second tap stops playback and restores the idle
     * icon, a first tap starts the animation and plays the file.
     */
    private void playAudioFile(final ImageView iv_voice, final String audioPath) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playing) {
                    MediaHelper.StopVoicePlay(context);
                    iv_voice.setImageResource(R.drawable.voice_play_left_3);
                    playing = false;
                } else {
                    try {
                        // 播放方式：0 默认，1 耳机或听筒，2 蓝牙耳机
                        int voiceCall = 0;
                        // Bluetooth takes precedence over the wired earphone; with neither, the
                        // user's "chatVoiceCall" setting chooses the earpiece route (1) over the
                        // default (0).
                        if (isBloothEar) {
                            voiceCall = 2;
                        } else {
                            if (isInsertEar) {
                                voiceCall = 1;
                            } else {
                                if (Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())) {
                                    voiceCall = 1;
                                }
                            }
                        }
                        iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                        // The animation is started in a later post, after the drawable has been
                        // set on the view.
                        final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                anim.start();
                            }
                        });
                        // playing is set only after PlayVoiceFile returns; if it throws, the
                        // exception is printed and playing stays false.
                        MediaHelper.PlayVoiceFile(audioPath, voiceCall, context, voicePlayListener);
                        playing = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Runs on broadcast delivery and posts dialog and playback work to the adapter's handler.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Start broadcasts are accepted but ignored; the dialog is already created by the tap.
            if (action.equals("com.dorderio.parent.attachmentDownloadStart")) {

            } else if (action.equals("com.dorderio.parent.attachmentDownloadProgress")) {

                // The "args" extra is split on commas and its second field parsed as a decimal,
                // then truncated: "x,42.7" sets progress 42. Progress is skipped when no dialog is
                // showing.
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    final String[] args = intent.getStringExtra("args").split(",");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadDialog.setProgress(Double.valueOf(args[1]).intValue());
                        }
                    });
                }
            } else if (action.equals("com.dorderio.parent.attachmentDownloadFinish")) {
                // For a finish, "args" holds the file code alone, which is compared with the
                // pending voice or attachment code.
                final String code = intent.getStringExtra("args");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadDialog != null && downloadDialog.isShowing()) {
                            downloadDialog.dismiss();
                        }
                        // One receiver serves both voice and attachment downloads; each branch
                        // acts only on the finish of its own code, and clears it after use.
                        if (!TextUtils.isEmpty(audioCode) && audioCode.equals(code)) {
                            try {
                                // The path is the one that was tapped and downloaded to.
                                String audioPath = audioFilePath;
                                // Same route choice as in playAudioFile, made again because this
                                // path skips the toggle.
                                int voiceCall = 0;
                                if (isBloothEar) {
                                    voiceCall = 2;
                                } else {
                                    if (isInsertEar) {
                                        voiceCall = 1;
                                    } else {
                                        if (Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())) {
                                            voiceCall = 1;
                                        }
                                    }
                                }
                                MediaHelper.PlayVoiceFile(audioPath, voiceCall, context, voicePlayListener);
                                // Cleared after playback starts so that a repeated finish for the
                                // same code does not play the clip again.
                                audioCode = null;
                                // The file record goes to whichever of the two detail screens owns
                                // this adapter; any other context type throws, and the catch below
                                // prints it.
                                if (context instanceof RenXinDetailActivity) {
                                    ((RenXinDetailActivity) context).setFileRecord("voice", audioPath);
                                } else {
                                    ((RenXinTemplateDetailActivity) context).setFileRecord("voice", audioPath);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // fileCode is only set when a download starts, so opening a file
                            // already present locally never triggers this branch.
                            if (!TextUtils.isEmpty(fileCode) && fileCode.equals(code)) {
                                // Cleared before opening so that a repeated broadcast for this
                                // code opens the file only once.
                                fileCode = null;
                                File file = new File(filePath);
                                openFile(file);
                                if (context instanceof RenXinDetailActivity) {
                                    ((RenXinDetailActivity) context).setFileRecord(fileType, filePath);
                                } else {
                                    ((RenXinTemplateDetailActivity) context).setFileRecord(fileType, filePath);
                                }
                            }
                        }
                    }
                });
            } else if (action.equals("com.dorderio.parent.attachmentDownloadFail")) {
                // A failure only closes the dialog; audioCode and fileCode stay set, so a later
                // finish with the same code still plays or opens the file.
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadDialog.dismiss();
                        }
                    });
                }
            }
        }
    }

    /**
     * Opens the image pager on a single entry, the file code, at index 0 with the "web" flag; the
     * context must be an Activity because of the transition cast.
     */
    public void browseNetImage(String fileCode) {
        List<String> netImages = new ArrayList<String>();
        netImages.add(fileCode);
        Intent intent = new Intent(context, WorkcircleImagePagerActivity.class);
        intent.putExtra("image_urls", (Serializable) netImages);
        intent.putExtra("image_index", 0);
        intent.putExtra("image_flag", "web");
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Long press shows a "复制" (copy) dialog; confirming puts the full message text on the
     * clipboard.
     */
    private void setTextMsgLongClick(final TextView tv, final String content) {
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogHelper dialog = new DialogHelper(tv.getContext(), "复制");
                dialog.showDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        Utility.CopyText(content, tv.getContext());
                    }
                });

                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    /**
     * Needed because the constructor registers the receiver; errors such as a receiver that is no
     * longer registered are printed and ignored.
     */
    public void unregisterReceiver() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stops playback and clears playing when the earphone state changes, so the next tap starts
     * fresh on the new route.
     */
    public void setInsertEar(boolean insertEar) {
        isInsertEar = insertEar;
        playing = false;
        MediaHelper.StopVoicePlay(context);
    }

    /**
     * Same reset as setInsertEar, for the Bluetooth route.
     */
    public void setBloothEar(boolean bloothEar) {
        isBloothEar = bloothEar;
        playing = false;
        MediaHelper.StopVoicePlay(context);
    }

    /**
     * Stops playback through MediaHelper and leaves the playing flag and row icons as they are.
     */
    public void stopAudio(){
        MediaHelper.StopVoicePlay(context);
    }
}
