/*
 * Shows one task message, loaded from the server by the id in the launching intent. It displays
 * the sender, the receivers split into three name lines, the body as plain text or HTML, location,
 * voice, photos, attachments, tag and folders, and a paged discussion thread. Replies of text,
 * voice, photo, file or location are sent from the emoticon keyboard bar. Server calls run on
 * plain threads and hand results to the main thread through a Handler, so fields such as sendinfo,
 * curReceiveInfo, receivers and discusses are written in the background and read in posted
 * runnables. Each time the data is applied, the top-right menu is rebuilt from permission checks;
 * a chosen action goes through renxinService, which calls the server, reloads, and appends a local
 * note. A broadcast receiver handles pushed updates, deletion and voice-download progress, and
 * goBack reports through the "refresh" extra whether anything changed.
 */
package com.dorderio.parent.ui.renxin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.audio.AudioRecorder;
import com.dorderio.parent.audio.RecordButton;
import com.dorderio.parent.audio.VoicePlayListener;
import com.dorderio.parent.common.DateTimePickDialogUtil;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.File_record;
import com.dorderio.parent.db.File_recordDao;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.db.Msg_groupDao;
import com.dorderio.parent.keyboard.XhsEmoticonsKeyBoardBar;
import com.dorderio.parent.keyboard.bean.EmoticonBean;
import com.dorderio.parent.keyboard.view.EmoticonsToolBarView;
import com.dorderio.parent.keyboard.view.I.IView;
import com.dorderio.parent.plugin.MeansWebview;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.chat.AppBean;
import com.dorderio.parent.ui.chat.AppsAdapter;
import com.dorderio.parent.ui.chat.EmoticonsUtils;
import com.dorderio.parent.ui.mail.MailSendActivity;
import com.dorderio.parent.ui.more.App;
import com.dorderio.parent.ui.widget.MeansListView;
import com.dorderio.parent.ui.widget.NoScrollGridView;
import com.dorderio.parent.ui.workcircle.WorkcircleImageGridAdapter;
import com.dorderio.parent.ui.workcircle.WorkcircleImagePagerActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DateHelper;
import com.dorderio.parent.util.DensityHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.LocationHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;
import com.dorderio.parent.util.WebHelper;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps all state for the single message whose id arrives as the "msgId" extra. loadData and
 * refresh fill the fields; the view-building methods read them on the main thread.
 */
public class RenXinDetailActivity extends BaseActivity {
    //region 变量

    //region 提示文字定义
    public static final String TO = "接收人";
    /**
     * TO, CC and BCC are sent as the "flag" extra by onLineToClick, onLineCCClick and
     * onLineBCCClick, so ReceiversActivity can tell which of the three receiver lines was tapped.
     */
    public static final String CC = "抄送人";
    public static final String BCC = "密送人";
    //endregion

    //region 控件
    private TextView tv_title;
    private TextView tv_to;
    private TextView tv_cc;
    private TextView tv_bcc;
    private TextView tv_content;
    private TextView tv_location;
    private TextView tv_second;
    private TextView tv_attach;
    private TextView tv_requireFinishTime;
    private TextView tv_actualFinishTime;
    private TextView sender_name;
    private TextView sender_status;
    private TextView sender_time;
    private TextView tv_reply_sum;
    private TextView load_more;
    private ImageView iv_voice;
    private LinearLayout ll_attach;
    private LinearLayout ll_location;
    private LinearLayout ll_voice;
    private LinearLayout ll_content;
    private LinearLayout ll_text;
    private LinearLayout ll_discuss;
    private LinearLayout ll_bcc;
    private LinearLayout ll_cc;
    private LinearLayout ll_requireFinishTime;
    private LinearLayout ll_actualFinishTime;
    private LinearLayout ll_image;
    private RelativeLayout rl_tag;
    private LinearLayout ll_folder;
    private LinearLayout ll_dir;
    private TextView tagName;
    private TextView dirName;
    private View tagColor;
    private ScrollView scrollView;
    private NoScrollGridView gv_img;
    private FrameLayout loading;

    //endregion

    //region 变量定义

    private DaoSession session;
    /**
     * Message DAO taken from the same session as recordDao when the activity is created.
     */
    private MsgDao dao;
    /**
     * Progress dialog for the header voice download. The Receiver reacts to download broadcasts
     * only while this dialog exists and is showing.
     */
    private ProgressDialog downloadDialog;
    /**
     * Shared loading dialog. loadData and getDiscuss(false) open it, and getDiscuss always
     * dismisses it in its finally block. The dialog opened by loadData therefore closes when the
     * first discussion page request ends, or earlier if loadData itself fails.
     */
    ProgressDialog pd;
    /**
     * Built only when the menu has two or more entries; onToolButtonClick shows it under the more
     * button.
     */
    PopupWindow popMoreMenu;

    private MeansWebview webView;
    private Handler handler;
    /**
     * Registered in initReceiver for the app-message and attachment-download actions, and
     * unregistered in onDestroy.
     */
    private RenXinDetailActivity.Receiver receiver;
    /**
     * Title from the launching intent. It is shown in the toolbar, passed to the receiver and
     * attachment screens, and stored as the group name of file records.
     */
    private String title;
    /**
     * Status label chosen in onUpdateData; it is set only when the message asks for finish
     * confirmation.
     */
    private String renxinType;
    /**
     * Wired and Bluetooth headset states recorded by changeAudioModel; playAudioFile reads both to
     * pick the playback mode.
     */
    private boolean isInsertEar;
    private boolean isBloothEar;
    /**
     * Id of the displayed message; it defaults to 0 when the extra is absent. Every server request
     * and local database lookup in this class is keyed by it.
     */
    private int msgId;
    /**
     * Current user captured in onCreate, used by onMessage, renxinService and the local notes it
     * appends.
     */
    private Local_user currentUser;
    /**
     * Parsed from the "sendInfo" part of the taskmsg/get response. It stays null until the first
     * load succeeds, and every permission check tests it first.
     */
    private SendInfo sendinfo;
    /**
     * Raw "group" map from the load response, kept as returned.
     */
    private HashMap<String, Object> group;
    /**
     * The current user's own receiver entry, parsed only when the response carries a non-null
     * "curReceiver". While it is null, every receiver-side menu action is hidden.
     */
    private ReceiverInfo curReceiveInfo;

    /**
     * Resets the header voice icon and the playing flag when MediaHelper finishes playback.
     */
    private VoicePlayListener voicePlayListener;
    /**
     * True while the header voice plays; playAudioFile uses it to make a second tap stop playback.
     */
    private boolean playing;

    //region 列表相关
    private MeansListView listview;
    /**
     * The adapter holds the same discusses list object, so every change to that list is followed
     * by notifyDataSetChanged on the main thread.
     */
    private RenxinDiscussAdapter adapter;
    /**
     * Replaced by a newly parsed list on each load rather than refilled. The onLine*Click handlers
     * serialize whatever list is current at tap time.
     */
    private List<ReceiverInfo> receivers = new ArrayList<ReceiverInfo>();
    /**
     * Attachments and photos are parsed on each full load. They are passed on when forwarding and
     * when opening the attachment screen.
     */
    private List<Info> attachs = new ArrayList<>();
    private List<Info> photos = new ArrayList<>();
    /**
     * Discussion entries in display order. Loaded pages are inserted at the front, and new replies
     * or notes are appended at the end.
     */
    private List<Discuss> discusses = new ArrayList<>();
    /**
     * Folders that currently hold the message. It is rebuilt from the load response, from the move
     * screen's result, or from currentDirs after a removal.
     */
    private List<RenXinFolderElement> dirInfoList = new ArrayList<>();
    /**
     * Folders the user chose to keep in onDirDeleteClick. They are copied into dirInfoList only
     * after the server confirms the removal.
     */
    private List<RenXinFolderElement> currentDirs = new ArrayList<>();
    //endregion

    //region 发送人、接受人
    private String to = "";
    /**
     * The to, cc and bcc strings are comma-joined receiver names. onUpdateData appends to them, so
     * they must be empty before it runs, which is why refresh resets all three. bcc is also used
     * to decide who may see blind-copy data and to filter discussion entries.
     */
    private String cc = "";
    private String bcc = "";
    //endregion

    //endregion

    //region 键盘
    private XhsEmoticonsKeyBoardBar kv_bar;
    /**
     * Set to 1 by the circulate action and 0 by the assign action, and sent as "receiverType" with
     * taskmsg/addReceiver.
     */
    private int receiverType;
    //endregion

    //region 标记文件夹相关
    private boolean isRefresh = false;
    /**
     * Both ids are derived in onUpdateTagOrDir and passed as the "value" extra to
     * RenXinMoveActivity. currentDirsIds is a comma-joined list.
     */
    private String currentTagId = "";
    private String currentDirsIds = "";
    /**
     * Current tag. It is cleared after a tag removal and rebuilt from the move screen's result.
     */
    private RenXinFolderElement tagInfo;
    //endregion

    //region 分页
    private int pageSize = 30;
    /**
     * Paging: pageSize is 30, toPage counts pages already loaded (the request asks for toPage +
     * 1), and pageCount comes from the server's dataPage.
     */
    private int toPage = 0;
    private int pageCount = 0;
    //endregion

    //region 文件类型
    private String fileCode;
    /**
     * Writes a File_record row for each voice, photo or file exchanged here, through
     * setFileRecord.
     */
    private File_recordDao recordDao;
    //endregion
    private String currentMenu;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout must be inflated before initView looks up views. The listeners set there read
        // kv_bar, but they only fire on user touches, after initKeyboard has run.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.renxin_detail);
        initView();
        // The handler is created on the main thread before initKeyboard and hideKeyBoard, both of
        // which post through it.
        handler = new Handler();
        this.currentUser = app.getCurrentUser(false);
        this.session = DBHelper.getSession(this, true);
        this.dao = session.getMsgDao();
        this.recordDao = session.getFile_recordDao();
        initReceiver();
        initKeyboard();
        // The keyboard stays hidden until onUpdateData decides from allow_reply whether replies
        // are allowed.
        hideKeyBoard();
        Intent intent = getIntent();
        this.msgId = intent.getIntExtra("msgId", 0);
        this.title = intent.getStringExtra("title");
        TextView titleView = (android.widget.TextView) this.findViewById(R.id.txt_title);
        titleView.setText(this.title);
        //region 显示任信被删除
        if (intent.hasExtra("delete")) {
            Toast.makeText(this, "此条任信已被删除!", Toast.LENGTH_LONG).show();
        } else {
            // Opening from a notification first clears this message's unread state and
            // notification.
            if (intent.hasExtra("notice")) {
                this.noticeIntoClear();
            }
            // sendinfo is still null here, so the list is empty and createMoreMenu hides the more
            // button until onUpdateData rebuilds the menu.
            this.menuTitle();
            loadData();
        }
        //endregion
    }

    /**
     * Builds the action list for the more button. Each entry is a map with "text", an "onClick"
     * listener and an optional "img" drawable id, and each action is included only if its
     * permission check passes at call time. For example, the sender of a status-0 message gets
     * eight entries: tag, archive, circulate, assign, forward, confirm, pause and cancel.
     */
    public void menuTitle() {
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        //region 进入详情页面
        if (sendinfo != null) {
            //region 标记、移动到文件夹的标题按钮
            Map<String, Object> tagMap = new HashMap<>();
            tagMap.put("img", R.drawable.icon_add);
            // The padding spaces are only for the popup list; createMoreMenu strips them when a
            // single entry is shown as button text.
            tagMap.put("text", "标        记");
            tagMap.put("onClick", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    currentMenu = "标签";
                    // Tag and archive share request code 1003. onActivityResult reads currentMenu
                    // to choose which success toast to show.
                    onTagOrDir(currentMenu, 1003);
                }
            });
            moreMenuList.add(tagMap);
            Map<String, Object> moveMap = new HashMap<>();
            moveMap.put("img", R.drawable.icon_add);
            moveMap.put("text", "归        档");
            moveMap.put("onClick", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    currentMenu = "文件夹";
                    onTagOrDir(currentMenu, 1003);
                }
            });
            moreMenuList.add(moveMap);
            //endregion
            //传阅按钮
            if (isCirculate()) {

                Map<String, Object> circulateMap = new HashMap<>();
                circulateMap.put("img", R.drawable.icon_add);
                circulateMap.put("text", "传        阅");
                circulateMap.put("onClick", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        currentMenu = "传阅";
                        //接受人为传阅
                        receiverType = 1;
                        // The picked users come back under request code 1001, where currentMenu
                        // becomes the type passed to renxinService.
                        ApplicationHelper.openUserSelector(RenXinDetailActivity.this, "选择传阅人", null, null, false, false, true, true, 1001);
                    }
                });
                moreMenuList.add(circulateMap);
            }
            //交办按钮
            if (isAssign()) {
                Map<String, Object> circulateMap = new HashMap<>();
                circulateMap.put("img", R.drawable.icon_add);
                circulateMap.put("text", "交        办");
                circulateMap.put("onClick", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        currentMenu = "交办";
                        // Assign uses receiver type 0, whereas circulate above uses 1; the value
                        // rides along in the addReceiver request.
                        receiverType = 0;
                        ApplicationHelper.openUserSelector(RenXinDetailActivity.this, "选择交办人", null, null, false, false, true, true, 1001);
                    }
                });
                moreMenuList.add(circulateMap);
            }

            //region 转发按钮
            if (isForward()) {
                Map<String, Object> forwardMap = new HashMap<>();
                forwardMap.put("text", "转        发");
                forwardMap.put("onClick", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final DialogHelper helper = new DialogHelper(RenXinDetailActivity.this,
                                "转发任信", "转为邮件");
                        helper.showChoiceDialog(new DialogHelper.OnChoiceDialogListener() {
                            @Override
                            public void onClick(int index) {
                                // Index 0 forwards as a new task message with attachments and
                                // photos, and index 1 opens the mail composer with the attachments
                                // and the message.
                                switch (index) {
                                    case 0:
                                        Intent intent = new Intent(RenXinDetailActivity.this, RenXinSendActivity.class);
                                        intent.putExtra("sendinfo", sendinfo);
                                        intent.putExtra("attach", (Serializable) attachs);
                                        intent.putExtra("photo", (Serializable) photos);
                                        RenXinDetailActivity.this.startActivity(intent);
                                        break;
                                    case 1:
                                        Intent taskmsgIntent = new Intent(RenXinDetailActivity.this, MailSendActivity.class);
                                        taskmsgIntent.putExtra("taskmsg", (Serializable) attachs);
                                        taskmsgIntent.putExtra("data", sendinfo);
                                        RenXinDetailActivity.this.startActivity(taskmsgIntent);
                                        break;
                                }
                            }
                        });
                    }
                });
                moreMenuList.add(forwardMap);
            }

            //endregion
            //办结按钮
            if (isConfirm()) {
                Map<String, Object> handMap = new HashMap<>();
                handMap.put("text", "办        结");
                handMap.put("onClick", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog's time field is prefilled with the current time in the same
                        // yyyy-MM-dd HH:mm format used for the finish times. Tapping the field
                        // opens a picker that writes back into it, and the positive button sends
                        // that text as finish_time.
                        final View v1 = LayoutInflater.from(RenXinDetailActivity.this).inflate(R.layout.confirm_dialog, null);
                        final TextView tv = (TextView) v1.findViewById(R.id.text_time);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        String time = sdf.format(new java.util.Date());
                        tv.setText(time);
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
                                        RenXinDetailActivity.this, tv.getText().toString());
                                dateTimePicKDialog.dateTimePicKDialog(tv);
                            }
                        });

                        new AlertDialog.Builder(RenXinDetailActivity.this).setTitle("办结确认").setIcon(
                                android.R.drawable.ic_dialog_info).setView(
                                v1).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //办结事件
                                kv_bar.hideAutoView();
                                // The time text could be empty only if the picker cleared it. In
                                // that case nothing is sent and a toast explains why.
                                if (!TextUtils.isEmpty(tv.getText().toString()))
                                    renxinService("办结", tv.getText().toString());
                                else
                                    Toast.makeText(RenXinDetailActivity.this, "办结失败,还没有设置完成时间!", Toast.LENGTH_SHORT).show();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                kv_bar.hideAutoView();
                            }
                        }).show();

                    }
                });
                moreMenuList.add(handMap);
            }
            //已办按钮
            if (isFinished()) {
                Map<String, Object> finishMap = new HashMap<>();
                finishMap.put("img", R.drawable.icon_add);
                finishMap.put("text", "已        办");
                finishMap.put("onClick", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Marking as handled reuses the confirm service, but without a finish
                        // time.
                        renxinService("已办", null);
                    }
                });
                moreMenuList.add(finishMap);
            }
            //搁置按钮
            if (isPause()) {
                Map<String, Object> pauseMap = new HashMap<>();
                pauseMap.put("img", R.drawable.icon_add);
                pauseMap.put("text", "搁        置");
                pauseMap.put("onClick", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        renxinService("搁置", null);
                    }
                });
                moreMenuList.add(pauseMap);
            }
            //启用按钮
            if (isRestore()) {
                Map<String, Object> restoreMap = new HashMap<>();
                restoreMap.put("img", R.drawable.icon_add);
                restoreMap.put("text", "启        用");
                restoreMap.put("onClick", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        renxinService("启用", null);
                    }
                });
                moreMenuList.add(restoreMap);
            }

            //取消按钮
            if (isCancel()) {
                Map<String, Object> cancelMap = new HashMap<>();
                cancelMap.put("img", R.drawable.icon_add);
                cancelMap.put("text", "取        消");
                cancelMap.put("onClick", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        renxinService("取消", null);
                    }
                });
                moreMenuList.add(cancelMap);
            }
        }
        //endregion
        this.createMoreMenu(moreMenuList);
    }

    /**
     * 初始化视图
     */
    public void initView() {
        //region 初始化变量
        this.ll_folder = (LinearLayout) this.findViewById(R.id.ll_folder);
        this.ll_dir = (LinearLayout) this.findViewById(R.id.ll_dir);
        this.rl_tag = (RelativeLayout) this.findViewById(R.id.rl_tag);
        this.loading = (FrameLayout) this.findViewById(R.id.loading);
        this.ll_image = (LinearLayout) this.findViewById(R.id.ll_image);
        this.ll_cc = (LinearLayout) this.findViewById(R.id.ll_cc);
        this.ll_bcc = (LinearLayout) this.findViewById(R.id.ll_bcc);
        this.ll_content = (LinearLayout) this.findViewById(R.id.ll_content);
        this.ll_location = (LinearLayout) this.findViewById(R.id.ll_location);
        this.ll_voice = (LinearLayout) this.findViewById(R.id.ll_voice);
        this.ll_attach = (LinearLayout) this.findViewById(R.id.ll_attach);
        this.ll_requireFinishTime = (LinearLayout) this.findViewById(R.id.ll_requireFinishTime);
        this.ll_actualFinishTime = (LinearLayout) this.findViewById(R.id.ll_actualFinishTime);
        this.ll_discuss = (LinearLayout) this.findViewById(R.id.ll_discuss);
        this.ll_text = (LinearLayout) this.findViewById(R.id.ll_text);
        this.iv_voice = (ImageView) this.findViewById(R.id.iv_voice);
        this.scrollView = (ScrollView) this.findViewById(R.id.scrollview);
        this.tv_title = (TextView) this.findViewById(R.id.tv_title);
        this.tv_to = (TextView) this.findViewById(R.id.tv_to);
        this.tv_cc = (TextView) this.findViewById(R.id.tv_cc);
        this.tv_bcc = (TextView) this.findViewById(R.id.tv_bcc);
        this.tv_content = (TextView) this.findViewById(R.id.tv_content);
        this.tv_location = (TextView) this.findViewById(R.id.tv_location);
        this.tv_second = (TextView) this.findViewById(R.id.tv_second);
        this.tv_attach = (TextView) this.findViewById(R.id.tv_attach);
        this.tv_reply_sum = (TextView) this.findViewById(R.id.tv_reply_sum);
        this.load_more = (TextView) this.findViewById(R.id.load_more);
        this.sender_name = (TextView) this.findViewById(R.id.sender_name);
        this.sender_status = (TextView) this.findViewById(R.id.sender_status);
        this.sender_time = (TextView) this.findViewById(R.id.sender_time);
        this.tv_requireFinishTime = (TextView) this.findViewById(R.id.tv_requireFinishTime);
        this.tv_actualFinishTime = (TextView) this.findViewById(R.id.tv_actualFinishTime);
        this.tagName = (TextView) this.findViewById(R.id.tagName);
        this.dirName = (TextView) this.findViewById(R.id.dirName);
        this.tagColor = this.findViewById(R.id.tag_color);
        this.webView = (MeansWebview) this.findViewById(R.id.webView);
        // The web view is set up here and again in onUpdateData just before HTML content is loaded
        // into it.
        WebHelper.InitWebView(webView, this);
        this.gv_img = (NoScrollGridView) this.findViewById(R.id.gv_img);
        //endregion
        //region 列表
        this.listview = (MeansListView) this.findViewById(R.id.listview);
        // The adapter is handed the shared discusses list, which later code changes in place
        // before calling notifyDataSetChanged.
        this.adapter = new RenxinDiscussAdapter(this, discusses, app);
        listview.setAdapter(adapter);
        // Both touch listeners close the keyboard panel and return false, so scrolling and clicks
        // still reach the views.
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                kv_bar.hideAutoView();
                return false;
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                kv_bar.hideAutoView();
                return false;
            }
        });
        //endregion
        //region 语音播放监听
        voicePlayListener = new VoicePlayListener() {
            @Override
            public void onFinish(String path) {
                iv_voice.setImageResource(R.drawable.voice_play_left_3);
                playing = false;
            }
        };
        //endregion
        //region 语音点击事件
        this.iv_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local file path is cacheDir + "taskmsg/voice/<code>/<code>.amr". The
                // Receiver rebuilds the same path on download finish, so the two must stay in
                // sync.
                fileCode = sendinfo.getVoice_code();
                final String audioPath = app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/" + fileCode + "/" + fileCode + ".amr";
                final File file = new File(audioPath);
                //下载语音
                if (!file.exists()) {
                    // When the file is missing, a download starts; playback then begins from the
                    // finish broadcast, which matches on fileCode.
                    downloadDialog = new ProgressDialog(RenXinDetailActivity.this);
                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    downloadDialog.setTitle("正在下载语言文件");
                    downloadDialog.setMessage(fileCode);
                    downloadDialog.setIcon(R.drawable.icon_attach);
                    downloadDialog.setIndeterminate(false);
                    downloadDialog.setCancelable(false);
                    // The dialog cannot be cancelled, so it closes only on the finish or fail
                    // broadcast for this file code.
                    downloadDialog.show();
                    IMHelper.downloadAttach(app, 0, fileCode, file.getPath(), null, 0);
                } else {
                    playAudioFile(audioPath);
                }
            }
        });
        //endregion
    }

    /**
     * The registered actions are told apart in Receiver.onReceive. Registration goes through
     * BroadcastHelper, and onDestroy unregisters with the activity.
     */
    private void initReceiver() {
        this.receiver = new Receiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorderio.parent.appMsg");
        filter.addAction("com.dorderio.parent.attachmentDownloadStart");
        filter.addAction("com.dorderio.parent.attachmentDownloadProgress");
        filter.addAction("com.dorderio.parent.attachmentDownloadFinish");
        filter.addAction("com.dorderio.parent.attachmentDownloadFail");
        BroadcastHelper.registerAppReceiver(this, this.receiver, filter);
    }

    /**
     * 初始化键盘
     */
    public void initKeyboard() {
        // The bar needs the emoticon builder before its panels are added. showMultimedia and
        // showAudioRecorder below attach the app grid and the voice recorder.
        kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
        kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Fixed tool button that deletes from the edit field through kv_bar.del().
        View toolBtnView = inflater.inflate(R.layout.view_toolbtn_right_simple, null);
        toolBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kv_bar.del();
            }
        });

        //设置底部键盘工具栏背景色
        kv_bar.getKeyboardLayout().setBackgroundColor(Color.parseColor("#f1f1f1"));
        kv_bar.setVideoVisibility(true);
        kv_bar.setMultimediaVisibility(true);
        kv_bar.addFixedView(toolBtnView, true);
        kv_bar.setFaceVisibility(true);
        showMultimedia(inflater);
        showAudioRecorder();

        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
                // Toolbar positions 3 to 5 open the panel with the same index; other positions are
                // left to the bar itself.
                if (position == 3) {
                    kv_bar.show(3);
                } else if (position == 4) {
                    kv_bar.show(4);
                } else if (position == 5) {
                    kv_bar.show(5);
                }
            }
        });
        kv_bar.getEmoticonsPageView().addIViewListener(new IView() {
            @Override
            public void onItemDisplay(EmoticonBean bean) {

            }

            @Override
            public void onPageChangeTo(int position) {

            }

            @Override
            public void onItemClick(EmoticonBean bean) {
                if (bean.getEventType() == 2L) {
                }
            }
        });
        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
            @Override
            public void OnKeyBoardStateChange(int state, int height) {

            }

            // The text is read from the edit field rather than from the msg argument, and empty
            // text is ignored. Clearing the field is left to the delayed step in sendDiscuss.
            @Override
            public void OnSendBtnClick(String msg) {
                //在这里调用发送信息的方法，发送到服务器
                String content = kv_bar.getEt_chat().getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("type", "text");
                    map.put("content", content);
                    sendDiscuss(map);
                }
            }

            @Override
            public void OnVideoBtnClick() {

            }

            @Override
            public void OnMultimediaBtnClick() {
            }
        });
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    /**
     * Unregisters the adapter's own receiver and returns RESULT_OK with "refresh" set to whether
     * any change succeeded here, so the caller can decide whether to reload.
     */
    private void goBack() {
        adapter.unregisterReceiver();
        Intent intent = new Intent();
        intent.putExtra("refresh", isRefresh);
        RenXinDetailActivity.this.setResult(RESULT_OK, intent);
        RenXinDetailActivity.this.finish();
    }

    /**
     * Reached for btn_more only when the menu has several entries: with exactly one,
     * createMoreMenu replaces the button's listener with that entry's action, and with none the
     * button is hidden.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            kv_bar.hideAutoView();
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * Fetches the whole message on a background thread. On code "0", each part of the response is
     * turned into typed beans by serializing the raw map back to JSON and parsing it with Gson. UI
     * work is then posted to the handler.
     */
    public void loadData() {
        pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("id", msgId);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/get", reqMap, app);
                    // Any code other than "0" is an error. The server's "message" text is
                    // preferred over the generic one.
                    if (resMap.get("code").toString().equals("0")) {
                        group = (HashMap<String, Object>) resMap.get("group");
                        HashMap<String, Object> msg = (HashMap<String, Object>) resMap.get("sendInfo");
                        Gson gson = Utility.CreateGson();
                        String rowsStr = Utility.CreateGson().toJson(msg);
                        Utility.DebugMsg(rowsStr);
                        sendinfo = gson.fromJson(rowsStr, SendInfo.class);
                        // curReceiver, tag and dirs are replaced only when their keys are present,
                        // so an absent key keeps the earlier value.
                        if (resMap.containsKey("curReceiver") && resMap.get("curReceiver") != null) {
                            HashMap<String, Object> crMap = (HashMap<String, Object>) resMap.get("curReceiver");
                            Gson gsonCr = Utility.CreateGson();
                            String rowsCr = gsonCr.toJson(crMap);
                            Utility.DebugMsg(rowsCr);
                            curReceiveInfo = gsonCr.fromJson(rowsCr, ReceiverInfo.class);
                        }
                        if (resMap.containsKey("tag")) {
                            HashMap<String, Object> tagMap = (HashMap<String, Object>) resMap.get("tag");

                            Gson tagGson = Utility.CreateGson();
                            String tagStr = tagGson.toJson(tagMap);

                            Utility.DebugMsg(tagStr);
                            tagInfo = tagGson.fromJson(tagStr, RenXinFolderElement.class);
                        }
                        if (resMap.containsKey("dirs")) {
                            Object[] dirList = (Object[]) resMap.get("dirs");
                            Gson dirGson = Utility.CreateGson();
                            String dirStr = dirGson.toJson(dirList);
                            Utility.DebugMsg(dirStr);
                            // clear() empties the old list object, and the parsed list then
                            // replaces the field.
                            dirInfoList.clear();
                            dirInfoList = dirGson.fromJson(dirStr, new TypeToken<ArrayList<RenXinFolderElement>>() {
                            }.getType());
                        }
                        Object[] receiverList = (Object[]) resMap.get("receiversInfo");
                        Gson receiversGson = Utility.CreateGson();
                        String receiversJson = Utility.CreateGson().toJson(receiverList);
                        receivers.clear();
                        receivers = receiversGson.fromJson(receiversJson, new TypeToken<ArrayList<ReceiverInfo>>() {
                        }.getType());

                        Object[] photoList = (Object[]) resMap.get("photos");
                        Gson photosGson = Utility.CreateGson();
                        String photosJson = Utility.CreateGson().toJson(photoList);
                        photos.clear();
                        photos = photosGson.fromJson(photosJson, new TypeToken<ArrayList<Info>>() {
                        }.getType());
                        Object[] attachList = (Object[]) resMap.get("attachs");
                        Gson attachsGson = Utility.CreateGson();
                        String attachsJson = Utility.CreateGson().toJson(attachList);
                        attachs.clear();
                        attachs = attachsGson.fromJson(attachsJson, new TypeToken<ArrayList<Info>>() {
                        }.getType());

                        // Order matters: onUpdateData builds the bcc string that getDiscuss uses
                        // for filtering, and getDiscuss(true) both replaces the thread and
                        // dismisses the dialog opened above.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loading.setVisibility(View.GONE);
                                try {
                                    onUpdateData();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                onUpdateImage();
                                getDiscuss(true);
                            }
                        });
                    } else if (resMap.containsKey("message"))
                        error = resMap.get("message").toString();
                    else
                        error = "加载数据失败";
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "加载数据失败：" + ex.getMessage();
                } finally {
                    // This finally runnable dismisses the dialog only on error. On success,
                    // dismissal is left to getDiscuss.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(finalError)) {
                                Toast.makeText(RenXinDetailActivity.this, finalError, Toast.LENGTH_SHORT).show();
                                UIHelper.dismissLoadingDialog(pd, RenXinDetailActivity.this);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Loads the next discussion page. With clear set, the thread is replaced, which loadData and
     * refresh(true) rely on after resetting toPage; without it, a further page is added to the top
     * and a loading dialog is shown.
     */
    public void getDiscuss(final boolean clear) {

        if (!clear)
            pd = UIHelper.showLoadingDialog(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("msgId", msgId);
                    reqMap.put("pageSize", pageSize);
                    // toPage grows only after a successful reply. For example, with 70 replies
                    // pageCount is 3: the first load leaves toPage at 1, and two taps on load more
                    // bring it to 3, which hides the button.
                    reqMap.put("toPage", toPage + 1);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/getDiscussList", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        toPage++;
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap.get("dataPage");
                        pageCount = Integer.parseInt(dataPage.get("pageCount").toString());
                        Object[] discussList = (Object[]) dataPage.get("rows");
                        final Gson gson = Utility.CreateGson();
                        String rowsStr = gson.toJson(discussList);
                        Utility.DebugMsg(rowsStr);
                        final ArrayList<Discuss> lists = gson.fromJson(rowsStr, new TypeToken<ArrayList<Discuss>>() {
                        }.getType());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (clear)
                                        discusses.clear();
                                    // The sender and blind-copy receivers see every entry. For
                                    // others, entries with an empty creator name, or whose name
                                    // occurs anywhere in the bcc string, are dropped. Both
                                    // branches reverse the page and put it in front of what is
                                    // loaded, so each further page lands above earlier ones.
                                    if (isBccVisible()) {
                                        Collections.reverse(lists);
                                        discusses.addAll(0, lists);
                                    } else {
                                        for (Discuss d : lists) {
                                            if (!TextUtils.isEmpty(d.getCreater_name()) && !bcc.contains(d.getCreater_name())) {
                                                discusses.add(0, d);
                                            }
                                        }
                                    }
                                    if (discusses != null && discusses.size() > 0) {
                                        ll_discuss.setVisibility(View.VISIBLE);
                                        tv_reply_sum.setText("(" + discusses.size() + ")");
                                        adapter.notifyDataSetChanged();
                                        // When the last page is in, the list scrolls to the end
                                        // and load more is hidden.
                                        if (pageCount == toPage) {
                                            scrollToEnd();
                                            load_more.setVisibility(View.GONE);
                                        } else {
                                            load_more.setVisibility(View.VISIBLE);
                                        }
                                    } else
                                        load_more.setVisibility(View.GONE);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (resMap.containsKey("message"))
                        error = resMap.get("message").toString();
                    else
                        error = "加载数据失败";
                } catch (Exception ex) {
                    error = "加载数据失败：" + ex.getMessage();
                } finally {
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Always dismisses pd, including the dialog opened by loadData,
                            // whether or not this request failed.
                            UIHelper.dismissLoadingDialog(pd, RenXinDetailActivity.this);
                            if (!TextUtils.isEmpty(finalError)) {
                                Utility.DebugMsg(finalError);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /** The list of discussions is changed on the main thread only, where its adapter is told of it. */
    private void post(final Discuss discuss) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // sendDiscuss adds its entry here before the server request starts, so the reply
                // is visible at once.
                discusses.add(discuss);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds both the request and a local Discuss entry from messageMap and shows the entry at
     * once. It then tidies the UI 200 ms later and sends the request. Keys per type: text needs
     * "content"; location needs "longitude", "latitude" and "address"; file, photo and voice need
     * "code", "name", "size" and "path", plus "second" for voice. Callers upload the file itself
     * before calling this.
     */
    public void sendDiscuss(final HashMap<String, Object> messageMap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                reqMap.put("id", msgId);
                final String type = messageMap.get("type").toString();
                reqMap.put("type", type);
                try {
                    if (type.equals("text")) {
                        reqMap.put("content", messageMap.get("content").toString());
                        final Discuss discuss = new Discuss();
                        discuss.setCreatetime(new Date());
                        discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
                        discuss.setCreater_name(app.getCurrentUser(false).getName());
                        discuss.setContent(messageMap.get("content").toString());
                        discuss.setType("text");
                        // The entry's id is set to the message id, not to a reply id.
                        discuss.setId(msgId);
                        post(discuss);
                    } else if (type.equals("location")) {
                        reqMap.put("location_longitude", messageMap.get("longitude").toString());
                        reqMap.put("location_latitude", messageMap.get("latitude").toString());
                        reqMap.put("location_address", messageMap.get("address").toString());
                        final Discuss discuss = new Discuss();
                        discuss.setCreatetime(new Date());
                        discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
                        discuss.setCreater_name(app.getCurrentUser(false).getName());
                        discuss.setType("location");
                        discuss.setLocation_address(messageMap.get("address").toString());
                        discuss.setLocation_latitude(Double.parseDouble(messageMap.get("latitude").toString()));
                        discuss.setLocation_longitude(Double.parseDouble(messageMap.get("longitude").toString()));
                        discuss.setId(msgId);
                        post(discuss);
                    } else if (type.equals("file") || type.equals("photo") || type.equals("voice")) {
                        reqMap.put("file_code", messageMap.get("code").toString());
                        reqMap.put("file_name", messageMap.get("name").toString());
                        // The size is parsed as a long from its string form, since callers put a
                        // File.length() value in the map.
                        long size = Long.parseLong(messageMap.get("size").toString());
                        reqMap.put("file_size", size);
                        if (type.equals("voice"))
                            reqMap.put("voice_seconds", Integer.parseInt(messageMap.get("second").toString()));
                        final Discuss discuss = new Discuss();
                        discuss.setCreatetime(new Date());
                        discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
                        discuss.setCreater_name(app.getCurrentUser(false).getName());
                        discuss.setType(type);
                        discuss.setFile_code(messageMap.get("code").toString());
                        discuss.setFile_name(messageMap.get("name").toString());
                        discuss.setFile_size(size);
                        discuss.setFile_path(messageMap.get("path").toString());
                        if (type.equals("voice")) {
                            int second = Integer.parseInt(messageMap.get("second").toString());
                            discuss.setVoice_seconds(second);
                        }
                        discuss.setId(msgId);
                        post(discuss);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The adding runnable was posted first on the same handler, so this runs after the
                // new entry is in the list. It runs even if building the entry failed above.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (discusses.size() > 0) {
                            ll_discuss.setVisibility(View.VISIBLE);
                            tv_reply_sum.setText("(" + discusses.size() + ")");
                            adapter.notifyDataSetChanged();
                            scrollToEnd();
                            kv_bar.clearEditText();
                            kv_bar.hideAutoView();
                        }
                    }
                }, 200);

                try {
                    // The server request is made only after the local entry is shown. On failure
                    // only a toast is shown.
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/discuss", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        isRefresh = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The last entry in the list is taken as the reply to
                                    // summarise in the conversation list.
                                    onMessage(discusses.get(discusses.size() - 1), type, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // A failed reply with no "message" key throws with an empty message; it is
                        // logged and the same toast is shown.
                        throw new Exception(resMap.containsKey("message") ? resMap.get("message").toString() : "");
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RenXinDetailActivity.this, "回复发送失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 更新会话列表的最后一条消息并记录文件
     */
    private void onMessage(Discuss ds, String type, boolean isMore) throws Exception {
        // Finds this user's "app_msg" conversation row for the message. When none exists, only the
        // file record below is written.
        Msg_group msgGroup = RenXinDetailActivity.loadMsgGroup("app_msg", "taskmsg", msgId, currentUser.getUser_id(), this);
        if (msgGroup != null) {
            msgGroup.setMsg_time(ds.getCreatetime());
            // Replies get the "[name]" prefix plus the reply marker; status notes (isMore) get the
            // prefix alone. Text that already contains both brackets is stored as is. For example,
            // "ok" becomes "[user]回复：ok", while a circulate note starting with "[user]" stays
            // unchanged.
            String senderName = "[" + currentUser.getName() + "]";
            String reply = senderName;
            if (!isMore) {
                reply += "回复：";
            }
            if (type.equals("text")) {
                if (ds.getContent().contains("[") && ds.getContent().contains("]")) {
                    msgGroup.setContent(ds.getContent());
                } else {
                    msgGroup.setContent(reply + ds.getContent());
                }
            } else if (type.equals("location")) {
                msgGroup.setContent(reply + "位置");
            } else if (type.equals("voice")) {
                msgGroup.setContent(reply + "语音");
            } else if (type.equals("file")) {
                msgGroup.setContent(reply + "文件");
            } else if (type.equals("photo")) {
                msgGroup.setContent(reply + "图片");
            }
            // The row is updated, then a "com.dorderio.parent.chatMsgView" broadcast is sent with
            // an empty argument.
            session.getMsg_groupDao().update(msgGroup);
            BroadcastHelper.getInstance().sendNativeBroadcast(RenXinDetailActivity.this,
                    "com.dorderio.parent.chatMsgView", "");
        }
        // Photos are recorded as "image", voices and files under their own type, and text and
        // location not at all.
        if (type.equals("photo")) {
            setFileRecord("image", ds);
        } else if (!type.equals("text") && !type.equals("location")) {
            setFileRecord(type, ds);
        }
    }

    //region 任信服务
    public void renxinService(final String type, final String content) {
        // Used by menu actions that do not pick users; the display names argument is null.
        renxinService(type, content, null);
    }

    /**
     * Runs a status action on the server. type chooses both the service and the note text, content
     * carries the finish time or receiver ids, and s holds the display names of the chosen users.
     * On success it reloads the message, appends the note as a local text entry, and updates the
     * conversation summary.
     */
    public void renxinService(final String type, final String content, final String s) {

        final ProgressDialog diaolog = UIHelper.showLoadingDialog(this, "数据保存中,请稍后......");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                String serviceName = null;
                String message = "";
                // Circulate and assign share taskmsg/addReceiver. Their note names the picked
                // users, for example "[user]传阅给：A、B".
                if (type.equals("传阅") || type.equals("交办")) {
                    message = "[" + currentUser.getName() + "]" + type + "给：" + s;
                    serviceName = "taskmsg/addReceiver";
                } else if (type.equals("办结") || type.equals("已办")) {
                    message = "确认已办结";
                    serviceName = "taskmsg/confirm";
                } else if (type.equals("搁置")) {
                    message = "已搁置该任信";
                    serviceName = "taskmsg/pause";
                } else if (type.equals("启用")) {
                    message = "已重新启用该任信";
                    serviceName = "taskmsg/restore";
                } else if (type.equals("取消")) {
                    message = "取消该任信";
                    serviceName = "taskmsg/cancel";
                } else if (type.equals("删除")) {
                    serviceName = "taskmsg/delete";
                }
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    // Delete sends the id as "id", while all other actions send it as "msgId".
                    if (type.equals("删除"))
                        reqMap.put("id", msgId);
                    else
                        reqMap.put("msgId", msgId);
                    // Empty content sends no extra field. This is the case for actions started
                    // without a time or receiver ids.
                    if (!TextUtils.isEmpty(content)) {
                        if (type.equals("办结")) {
                            reqMap.put("finish_time", content);
                        } else if (type.equals("传阅") || type.equals("交办")) {
                            reqMap.put("receiversId", content);
                            reqMap.put("receiverType", receiverType);
                        }
                    }
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        final String finalMessage = message;
                        // On success, refresh(false) reloads the message without reloading the
                        // thread. The nested post runs after this runnable, so the local note is
                        // appended after refresh has started on its thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isRefresh = true;
                                if (type.equals("删除")) {
                                    goBack();
                                    Toast.makeText(RenXinDetailActivity.this, "删除成功!", Toast.LENGTH_SHORT).show();
                                } else {
                                    refresh(false);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Discuss discuss = new Discuss();
                                                discuss.setCreatetime(new Date());
                                                discuss.setCreater_id(currentUser.getUser_id());
                                                discuss.setCreater_name(currentUser.getName());
                                                discuss.setContent(finalMessage);
                                                discuss.setType("text");
                                                discuss.setId(msgId);
                                                discusses.add(discuss);
                                                if (discusses.size() > 0) {
                                                    ll_discuss.setVisibility(View.VISIBLE);
                                                    tv_reply_sum.setText("(" + discusses.size() + ")");
                                                    adapter.notifyDataSetChanged();
                                                    scrollToEnd();
                                                    kv_bar.hideAutoView();
                                                }
                                                // isMore is true, so the summary gets only the
                                                // "[name]" prefix in front of the note.
                                                onMessage(discuss, "text", true);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else if (resMap.containsKey("message")) {
                        // A server message is shown as an alert. The finally block then dismisses
                        // the dialog again and shows no toast, because error is still null.
                        final String info = resMap.get("message").toString();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(diaolog, RenXinDetailActivity.this);
                                ApplicationHelper.Alert(RenXinDetailActivity.this, info);
                            }
                        });
                    } else
                        error = type + "失败";
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = type + "失败：" + ex.getMessage();
                } finally {
                    // Always dismisses the saving dialog; a toast appears only for the generic or
                    // exception errors.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(diaolog, RenXinDetailActivity.this);
                            if (!TextUtils.isEmpty(finalError)) {
                                Toast.makeText(RenXinDetailActivity.this, finalError, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }
    //endregion

    //region 标记、移动到文件夹
    public void delete(final String type, final String dirIds) {

        // Removes the message from its tag ("标签") or from the given folders ("文件夹"). The tag call
        // sends only msg_id, while the folder call also sends the comma-joined dir_id list.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this, "数据保存中,请稍后......");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                String serviceName = null;
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                reqMap.put("msg_id", msgId);
                if (type.equals("标签")) {
                    serviceName = "taskmsg/tag/deleteMsg";
                } else if (type.equals("文件夹")) {
                    serviceName = "taskmsg/dir/deleteMsg";
                    reqMap.put("dir_id", dirIds);
                }
                try {

                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RenXinDetailActivity.this, type + "取消成功", Toast.LENGTH_SHORT).show();
                                isRefresh = true;
                                // After a folder removal, dirInfoList becomes the folders kept in
                                // currentDirs, so onDirDeleteClick must fill currentDirs before
                                // calling this.
                                if (type.equals("标签")) {
                                    tagInfo = null;
                                } else if (type.equals("文件夹")) {
                                    dirInfoList.clear();
                                    dirInfoList.addAll(currentDirs);
                                }
                                try {
                                    onUpdateTagOrDir();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (resMap.containsKey("message")) {
                        final String message = resMap.get("message").toString();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                ApplicationHelper.Alert(RenXinDetailActivity.this, message);
                            }
                        });

                    } else
                        error = type + "取消失败";
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = type + "取消失败：" + ex.getMessage();
                } finally {
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinDetailActivity.this);
                            if (!TextUtils.isEmpty(finalError))
                                Toast.makeText(RenXinDetailActivity.this, finalError, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Lists all current folders, each pre-checked; checked folders are removed. For example, with
     * folders A, B and C and B unchecked, ids becomes "idA,idC" and currentDirs holds B, which
     * becomes the only folder after success.
     */
    private void onDirDeleteClick() {
        final String[] items = new String[dirInfoList.size()];
        final boolean[] itemChecks = new boolean[dirInfoList.size()];
        int i = 0;
        for (RenXinFolderElement e : dirInfoList) {
            items[i] = e.getName();
            itemChecks[i] = true;
            i++;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("取消文件夹").setMultiChoiceItems(items, itemChecks, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                itemChecks[which] = isChecked;
            }
        });
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                String ids = "";
                currentDirs.clear();
                try {
                    for (int i = 0; i < itemChecks.length; ++i) {
                        boolean currentCheck = itemChecks[i];
                        if (currentCheck) {
                            if (!ids.equals(""))
                                ids += ",";
                            ids += dirInfoList.get(i).getId();
                        } else {
                            currentDirs.add(dirInfoList.get(i));
                        }
                    }
                    // When every box is unchecked nothing is sent, and a toast says no folder was
                    // chosen.
                    if (!TextUtils.isEmpty(ids)) {
                        delete("文件夹", ids);
                    } else {
                        Toast.makeText(RenXinDetailActivity.this, "还没有选择要取消的文件夹", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    //endregion

    public void onPageLoadClick(View view) {
        // Another page is requested only while fewer pages are loaded than the server reported.
        if (pageCount > toPage) {
            this.getDiscuss(false);
        } else {
            Toast.makeText(RenXinDetailActivity.this, "回复数据已全部加载完成", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示接受人界面
     *
     * @param view
     */
    public void onLineToClick(View view) {
        // Each receiver screen gets the full receivers list; only the "flag" extra differs between
        // the three handlers.
        this.kv_bar.hideAutoView();
        Intent intent = new Intent(this, ReceiversActivity.class);
        intent.putExtra("receivers", (Serializable) receivers);
        intent.putExtra("flag", TO);
        intent.putExtra("title", title);
        intent.putExtra("msgId", msgId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(intent);
    }

    /**
     * 显示抄送人界面
     *
     * @param view
     */
    public void onLineCCClick(View view) {
        this.kv_bar.hideAutoView();
        Intent intent = new Intent(this, ReceiversActivity.class);
        intent.putExtra("receivers", (Serializable) receivers);
        intent.putExtra("flag", CC);
        intent.putExtra("title", title);
        intent.putExtra("msgId", msgId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(intent);
    }

    /**
     * 显示密送人界面
     *
     * @param view
     */
    public void onLineBCCClick(View view) {
        this.kv_bar.hideAutoView();
        Intent intent = new Intent(this, ReceiversActivity.class);
        intent.putExtra("receivers", (Serializable) receivers);
        intent.putExtra("flag", BCC);
        intent.putExtra("title", title);
        intent.putExtra("msgId", msgId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(intent);
    }

    /**
     * 位置点击事件
     *
     * @param view
     */
    public void onLocationClick(View view) {
        this.kv_bar.hideAutoView();
        // The stored coordinates are strings; they are converted by LocationHelper.convertLocation
        // before the map opens.
        double longitude = Double.parseDouble(sendinfo.getLocation_longitude());
        double latitude = Double.parseDouble(sendinfo.getLocation_latitude());
        LatLng ll = LocationHelper.convertLocation(longitude, latitude, null);
        ApplicationHelper.openMap(this, ll.longitude, ll.latitude);
    }

    /**
     * 附件点击事件
     *
     * @param view
     */
    public void onAttachClick(View view) {
        this.kv_bar.hideAutoView();
        // Passes the attachment list together with the sender's id and name, and a templateId of
        // 0.
        Intent intent = new Intent(this, RenxinAttchActivity.class);
        intent.putExtra("msgId", msgId);
        intent.putExtra("msgName", title);
        intent.putExtra("templateId", 0);
        intent.putExtra("attach", (Serializable) attachs);
        intent.putExtra("sender_id", sendinfo.getSender_id());
        intent.putExtra("sender_name", sendinfo.getSender_name());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(intent);
    }

    /**
     * Offers two choices: index 0 opens the tag picker under request code 1004, and index 1
     * removes the tag on the server.
     */
    public void onTagClick(View view) {
        this.kv_bar.hideAutoView();

        String[] items = {"更换标签", "取消标签"};
        DialogHelper dialog = new DialogHelper(view.getContext());
        dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int which) {
                switch (which) {
                    case 0:
                        onTagOrDir("标签", 1004);
                        break;
                    case 1:
                        delete("标签", null);
                        break;
                }
            }
        });
    }

    /**
     * Offers two choices: index 0 opens the folder picker under request code 1004, and index 1
     * opens the removal dialog.
     */
    public void onDirClick(View view) {
        this.kv_bar.hideAutoView();

        String[] items = {"添加文件夹", "移除文件夹"};
        DialogHelper dialog = new DialogHelper(view.getContext());
        dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int which) {
                switch (which) {
                    case 0:
                        onTagOrDir("文件夹", 1004);
                        break;
                    case 1:
                        onDirDeleteClick();
                        break;
                }
            }
        });
    }

    /**
     * The move screen gets the type, the single message id as "msgIds", and the current selection
     * as "value" when one exists.
     */
    private void onTagOrDir(String type, int requestCode) {
        Intent intent = new Intent(this, RenXinMoveActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("msgIds", "" + msgId);
        if (type.equals("标签") && !TextUtils.isEmpty(currentTagId)) {
            intent.putExtra("value", currentTagId);
        }
        if (type.equals("文件夹") && !TextUtils.isEmpty(currentDirsIds)) {
            intent.putExtra("value", currentDirsIds);
        }
        this.startActivityForResult(intent, requestCode);
    }

    /**
     * Copies sendinfo, receivers, attachments and the tag and folder state into the views, then
     * rebuilds the menu for the new permissions. It must run on the main thread, and to, cc and
     * bcc must be empty on entry because they are appended to.
     */
    private void onUpdateData() throws Exception {
        if (sendinfo != null) {
            //标题、发送者名称
            this.tv_title.setText(sendinfo.getTitle());
            setTextMsgLongClick(this.tv_title, sendinfo.getTitle());
            this.sender_name.setText(sendinfo.getSender_name());

            this.sender_time.setText(DateHelper.HumanDate(this.sendinfo.getSendtime(), true, false));

            //region 判断接收人是否可回复
            if (sendinfo.getAllow_reply() != null && sendinfo.getAllow_reply() == 0) {
                hideKeyBoard();
            } else {
                showKeyBoard();
            }
            //endregion

            if (this.sendinfo.getConfirm_finish() != null && this.sendinfo.getConfirm_finish() == 1) {
                int status = sendinfo.getStatus();
                if (status == 0) {
                    renxinType = "未完成";
                    this.sender_status.setText(renxinType);
                    this.sender_status.setTextColor(Color.parseColor("#D32F2F"));
                } else if (status == 1) {
                    renxinType = "已完成";
                    this.sender_status.setText(renxinType);
                    this.sender_status.setTextColor(Color.parseColor("#949494"));
                } else if (status == 2) {
                    renxinType = "已搁置";
                    this.sender_status.setText(renxinType);
                    this.sender_status.setTextColor(Color.parseColor("#949494"));
                } else if (status == 3) {
                    renxinType = "已取消";
                    this.sender_status.setText(renxinType);
                    this.sender_status.setTextColor(Color.parseColor("#949494"));
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // The actual finish time is shown only when a required finish time exists.
            if (this.sendinfo.getRequire_finish_time() != null) {

                this.ll_requireFinishTime.setVisibility(View.VISIBLE);
                this.tv_requireFinishTime.setText(sdf.format(this.sendinfo.getRequire_finish_time()));
                if (this.sendinfo.getActual_finish_time() != null) {
                    this.ll_actualFinishTime.setVisibility(View.VISIBLE);
                    this.tv_actualFinishTime.setText(sdf.format(this.sendinfo.getActual_finish_time()));
                } else {
                    this.ll_actualFinishTime.setVisibility(View.GONE);
                }
            } else {
                this.ll_requireFinishTime.setVisibility(View.GONE);
            }
            try {
                onUpdateTagOrDir();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Receiver type 0 goes to the to line, 1 to cc and 2 to bcc. For example, entries [0
            // A, 0 B, 1 C] give to "A,B" and cc "C".
            for (ReceiverInfo info : receivers) {
                if (info.getReceiver_type().intValue() == 0) {
                    if (!TextUtils.isEmpty(to))
                        to += ",";
                    to += info.getReceiver_name();
                } else if (info.getReceiver_type().intValue() == 1) {
                    if (!TextUtils.isEmpty(cc))
                        cc += ",";
                    cc += info.getReceiver_name();
                } else if (info.getReceiver_type().intValue() == 2) {
                    if (!TextUtils.isEmpty(bcc))
                        bcc += ",";
                    bcc += info.getReceiver_name();
                }
            }
            this.tv_to.setText(to);
            if (!TextUtils.isEmpty(cc)) {
                this.tv_cc.setText(cc);
                this.ll_cc.setVisibility(View.VISIBLE);
            } else {
                this.ll_cc.setVisibility(View.GONE);
            }
            // The bcc line appears only when it is non-empty and the user is the sender or is
            // named in it.
            if (!TextUtils.isEmpty(bcc) && isBccVisible()) {
                this.tv_bcc.setText(bcc);
                this.ll_bcc.setVisibility(View.VISIBLE);
            } else {
                this.ll_bcc.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(sendinfo.getContent())) {
                this.ll_content.setVisibility(View.VISIBLE);
                // An is_html of "Y" loads the body into the web view as UTF-8 HTML and hides the
                // text block. Any other value shows plain text with copy on long press.
                if (sendinfo.getIs_html() != null && sendinfo.getIs_html().equals("Y")) {
                    WebHelper.InitWebView(webView, this);
                    ll_text.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    webView.getSettings().setDefaultTextEncodingName("utf-8");
                    webView.loadData(sendinfo.getContent(), "text/html; charset=utf-8", "utf-8");
                } else {
                    this.tv_content.setText(sendinfo.getContent());
                    setTextMsgLongClick(this.tv_content, sendinfo.getContent());
                }
            } else {
                this.ll_content.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(sendinfo.getLocation_address())) {
                this.tv_location.setText(sendinfo.getLocation_address());
                this.ll_location.setVisibility(View.VISIBLE);
            } else {
                this.ll_location.setVisibility(View.GONE);
            }
            //region 语音
            if (!TextUtils.isEmpty(sendinfo.getVoice_code())) {
                //region 语音长度
                int second = sendinfo.getVoice_seconds();
                // The bubble width grows 10 dp per second, less 5 dp, and is capped at 150 dp. For
                // example, 8 s gives 75 dp, while 20 s would give 195 dp and is capped.
                int padding = DensityHelper.dip2px(this, second * 10) - DensityHelper.dip2px(this, 5.0F);
                if (padding > DensityHelper.dip2px(this, 150.0F)) {
                    padding = DensityHelper.dip2px(this, 150.0F);
                }
                iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(), padding, iv_voice.getPaddingBottom());
                tv_second.setText(second + "″");
                //endregion
                ll_voice.setVisibility(View.VISIBLE);
            } else {
                ll_voice.setVisibility(View.GONE);
            }
            //endregion

            //region 附件
            if (attachs.size() > 0) {
                // The attachment line shows the count, for example "3个".
                this.tv_attach.setText(attachs.size() + "个");
                this.ll_attach.setVisibility(View.VISIBLE);
            } else {
                this.ll_attach.setVisibility(View.GONE);
            }
            //endregion

            menuTitle();
        }
    }

    /**
     * Shows or hides the tag and folder row and refreshes currentTagId and currentDirsIds, which
     * later go to the move screen. With no tag and no folders, the whole row is hidden and both
     * ids are cleared.
     */
    private void onUpdateTagOrDir() throws Exception {
        if (tagInfo == null && dirInfoList.size() <= 0) {
            ll_folder.setVisibility(View.GONE);
            currentDirsIds = "";
            currentTagId = "";
        } else {
            ll_folder.setVisibility(View.VISIBLE);
            if (tagInfo != null) {
                rl_tag.setVisibility(View.VISIBLE);
                currentTagId = tagInfo.getId() + "";
                tagName.setText(tagInfo.getName());
                GradientDrawable myGrad = (GradientDrawable) tagColor.getBackground();
                String color = tagInfo.getColor();
                // Accepts "rgb(r,g,b)", falling back to red when fewer than three parts are given,
                // and seven-character "#RRGGBB" as is. Otherwise each character after the first is
                // followed by "0", so "#f80" becomes "#f08000". A result Color.parseColor rejects
                // throws, and the callers catch it.
                if (color.toLowerCase().startsWith("rgb(")) {
                    String[] rgbs = color.toLowerCase().replace("rgb(", "").replace(")", "").split(",");
                    if (rgbs.length < 3) {
                        myGrad.setColor(Color.RED);
                    } else {
                        myGrad.setColor(Color.rgb(Integer.parseInt(rgbs[0].trim()), Integer.parseInt(rgbs[1].trim()), Integer.parseInt(rgbs[2].trim())));
                    }
                } else if (color.length() == 7) {
                    myGrad.setColor(Color.parseColor(color));
                } else {
                    StringBuffer colorBuffer = new StringBuffer();
                    colorBuffer.append("#");
                    for (int i = 1; i < tagInfo.getColor().length(); i++) {
                        colorBuffer.append(String.valueOf(color.charAt(i)));
                        colorBuffer.append("0");
                    }
                    myGrad.setColor(Color.parseColor(colorBuffer.toString()));
                }
            } else {
                rl_tag.setVisibility(View.GONE);
                currentTagId = "";
            }
            // Names are joined with "、" for display and ids with "," for the picker. For example,
            // folders X(3) and Y(9) give "X、Y" and "3,9".
            if (dirInfoList.size() > 0) {
                ll_dir.setVisibility(View.VISIBLE);
                String name = "";
                currentDirsIds = "";
                for (RenXinFolderElement element : dirInfoList) {

                    if (!name.equals("")) {
                        name += "、";
                        currentDirsIds += ",";
                    }
                    name += element.getName();
                    currentDirsIds += element.getId();
                }
                dirName.setText(name);
            } else {
                ll_dir.setVisibility(View.GONE);
                currentDirsIds = "";
            }
        }
    }

    /**
     * Shows the photos by code: a single image takes one column, two or more take four. Tapping
     * one opens the pager at that position.
     */
    private void onUpdateImage() {
        if (photos != null) {
            final List<String> images = new ArrayList<>();
            for (Info info : photos) {
                images.add(info.getCode());
            }
            if (images.size() > 0) {
                this.ll_image.setVisibility(View.VISIBLE);
                if (images.size() == 1) {
                    gv_img.setNumColumns(1);
                } else {
                    gv_img.setNumColumns(4);
                }
                gv_img.setAdapter(new WorkcircleImageGridAdapter(images, this));
                gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        kv_bar.hideAutoView();
                        imageBrower(position, images);
                    }
                });
            } else {
                this.ll_image.setVisibility(View.GONE);
            }
        }
    }
    //endregion

    //region 重写createMoreMenu方法

    /**
     * 重写于父类
     *
     * @param dataList
     */
    @SuppressWarnings("unchecked")
    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {

        // Every call first resets the button to an icon that routes to onToolButtonClick, and
        // makes it INVISIBLE so it still holds its place. An empty list leaves it that way.
        final Button btnMore = (Button) RenXinDetailActivity.this.findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });

        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        if (dataList.size() == 0)
            return;
        // With exactly one entry, the button shows that entry's icon, or its text with spaces
        // removed, and runs its listener directly; no popup is built.
        if (dataList.size() == 1) {
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
            Integer iconId = (Integer) menu.get("img");
            if (iconId == null) {
                String name = menu.get("text").toString().replaceAll(" ", "");
                btnMore.setText(name);
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable icon = getResources().getDrawable(iconId);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }
            View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            //创建popup menu
            LayoutInflater layoutInflater = (LayoutInflater) this.getApplicationContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View contentView = layoutInflater.inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            // Two or more entries go into a popup list bound to the "img" and "text" keys of each
            // map.
            SimpleAdapter adp = new SimpleAdapter(this, dataList,
                    R.layout.listview_moremenu, new String[]{"img", "text"},
                    new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(adp);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Map<String, Object> menu = dataList.get(position);
                    View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
                    onClickListener.onClick(view);
                    // The popup is closed after the entry's own listener has run, unless the
                    // activity is already finishing.
                    if (RenXinDetailActivity.this != null && !RenXinDetailActivity.this.isFinishing()) {
                        popMoreMenu.dismiss();
                    }
                }
            });

            popMoreMenu = new PopupWindow(contentView,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);

            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //region 广播接收
    public class Receiver extends BroadcastReceiver {

        /**
         * Dispatches on the action. For download actions, broadcasts are ignored unless the voice
         * dialog is showing and the file code matches fileCode.
         */
        @Override
        public void onReceive(Context arg0, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.dorderio.parent.attachmentDownloadStart")) {

            } else if (action.equals("com.dorderio.parent.appMsg")) {
                String args = intent.getStringExtra("args");
                Msg msg = Utility.CreateGson().fromJson(args, Msg.class);
                // Only pushes for this task message count. A "delete" data type cancels the app
                // notification and leaves; any other push reloads the message and thread, then
                // clears unread state.
                if (msg.getApp_code().equals("taskmsg") && msg.getRecord_id() == msgId) {
                    if (msg.getApp_data_type().equals("delete")) {
                        App theApp = app.appMap.get(msg.getApp_code());
                        MessageHelper.cancelNotification(RenXinDetailActivity.this,
                                MessageHelper.NotificationTag_APPBASE + theApp.getApp_code(), theApp.getId());
                        Toast.makeText(RenXinDetailActivity.this, "此条任信已被删除!", Toast.LENGTH_LONG).show();
                        goBack();
                    } else {
                        isRefresh = true;
                        refresh(true);
                        noticeIntoClear();
                    }
                }
            } else if (action.equals("com.dorderio.parent.attachmentDownloadProgress")) {
                if (downloadDialog == null)
                    return;
                if (!downloadDialog.isShowing())
                    return;
                // Progress args are "code,percent"; the percent is parsed as a double and
                // truncated, so "X,42.7" sets the bar to 42.
                final String[] args = intent.getStringExtra("args").split(",");
                String fc = args[0];
                if (fileCode != null && fc.equals(fileCode)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadDialog.setProgress(Double.valueOf(args[1]).intValue());
                        }
                    });
                }
            } else if (action.equals("com.dorderio.parent.attachmentDownloadFinish")) {
                if (downloadDialog == null)
                    return;
                if (!downloadDialog.isShowing())
                    return;
                // Finish and fail broadcasts carry the file code alone.
                String fc = intent.getStringExtra("args");
                if (fileCode != null && fc.equals(fileCode)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadDialog.dismiss();
                            final String audioPath = app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/" + fileCode + "/" + fileCode + ".amr";
                            playAudioFile(audioPath);
                            // fileCode is cleared after playback starts, so later broadcasts for
                            // the same download are ignored. The downloaded voice is also recorded
                            // as a file.
                            fileCode = null;
                            setFileRecord("voice", audioPath);
                        }
                    });
                }

            } else if (action.equals("com.dorderio.parent.attachmentDownloadFail")) {
                if (downloadDialog == null)
                    return;
                if (!downloadDialog.isShowing())
                    return;
                String fc = intent.getStringExtra("args");
                if (fileCode != null && fc.equals(fileCode)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadDialog.dismiss();
                            Toast.makeText(RenXinDetailActivity.this, "语音文件下载失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        }
    }
    //endregion

    //region 其他

    @Override
    protected void onDestroy() {
        // Unregisters the activity's receiver and, when the adapter exists, stops any voice
        // playback.
        super.onDestroy();
        if (this.receiver != null) {
            unregisterReceiver(this.receiver);
        }
        if (adapter != null)
            stopAudio();
    }

    /**
     * Records headset changes and forwards them to the adapter. Screen and Background events stop
     * the adapter's playback. In every case the header voice stops.
     */
    @Override
    public void changeAudioModel(String type, boolean isConnected) {
        if (adapter != null) {
            if (type.equals("InsertEar")) {
                isInsertEar = isConnected;
                adapter.setInsertEar(isConnected);
            } else if (type.equals("BloothEar")) {
                isBloothEar = isConnected;
                adapter.setBloothEar(isConnected);
            } else if (type.equals("Screen")) {
                adapter.stopAudio();
            } else if (type.equals("Background")) {
                adapter.stopAudio();
            }
            stopAudio();
        }
    }
    //endregion

    private void stopAudio() {
        // Stops playback through MediaHelper and resets the header icon and flag;
        // voicePlayListener does the same reset when playback ends on its own.
        MediaHelper.StopVoicePlay(this);
        iv_voice.setImageResource(R.drawable.voice_play_left_3);
        playing = false;
    }

    //region 消息复制事件
    private void setTextMsgLongClick(final TextView tv, final String content) {
        // A long press offers copying the given text and returns true, which consumes the event. A
        // plain tap only closes the keyboard panel.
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
                return true;
            }
        });
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kv_bar.hideAutoView();
            }
        });
    }
    //endregion

    /**
     * 查看图片
     *
     * @param position
     * @param urls
     */
    protected void imageBrower(int position, List<String> urls) {
        // Opens the full-screen pager on the tapped image; "image_flag" is "web" because the list
        // holds codes rather than local paths.
        Intent intent = new Intent(this, WorkcircleImagePagerActivity.class);
        intent.putExtra("image_urls", (Serializable) urls);
        intent.putExtra("image_index", position);
        intent.putExtra("image_flag", "web");
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Posted to the main thread and acts as a toggle: if audio is playing it stops; otherwise it
     * picks mode 2 for Bluetooth, 1 for a wired headset or the user's "chatVoiceCall" setting,
     * else 0, then starts the animation and playback.
     */
    private void playAudioFile(final String audioPath) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (playing) {
                    stopAudio();
                } else {
                    try {
                        int mode = 0;
                        if (isBloothEar) {
                            mode = 2;
                        } else if (isInsertEar || Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())) {
                            mode = 1;
                        }
                        iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                        // The animation is started from a post on the view, so it begins after the
                        // new drawable is attached.
                        final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                        iv_voice.post(new Runnable() {
                            @Override
                            public void run() {
                                anim.start();
                            }
                        });
                        MediaHelper.PlayVoiceFile(audioPath, mode, RenXinDetailActivity.this, voicePlayListener);
                        playing = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Only makes the keyboard layout visible; hideKeyBoard reverses it.
     */
    public void showKeyBoard() {
        this.kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
    }

    /**
     * The app grid shows every function entry except the last four of the resource arrays; for
     * example, 8 entries give 4 buttons. Positions 0 to 3 start photo picking, camera, file
     * picking and a location fix; the results come back through onActivityResult or
     * ChatLocationListener.
     */
    public void showMultimedia(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.view_apps, null);
        kv_bar.add(view);

        GridView gv_apps = (GridView) view.findViewById(R.id.gv_apps);
        ArrayList<AppBean> mAppBeanList = new ArrayList<>();
        String[] funcArray = getResources().getStringArray(R.array.apps_func);
        String[] funcIconArray = getResources().getStringArray(R.array.apps_func_icon);

        for (int i = 0; i < funcArray.length - 4; i++) {
            AppBean bean = new AppBean();
            bean.setId(i);
            bean.setIcon(funcIconArray[i]);
            bean.setFuncName(funcArray[i]);
            mAppBeanList.add(bean);
        }
        gv_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        MediaHelper.SelectorPhoto(RenXinDetailActivity.this, 1, true);
                        break;
                    case 1:
                        MediaHelper.CatchPicture(RenXinDetailActivity.this, true);
                        break;
                    case 2:
                        MediaHelper.SelectorFiles(RenXinDetailActivity.this,
                                9, false, false);
                        break;
                    case 3:
                        // Each tap creates a location client and a loading dialog; the listener
                        // dismisses the dialog and stops the client after its first callback.
                        LocationClient locationClient = LocationHelper.GetLocationClient(RenXinDetailActivity.this, 0, true);
                        RenXinDetailActivity.ChatLocationListener cll = new RenXinDetailActivity.ChatLocationListener(locationClient,
                                UIHelper.showLoadingDialog(RenXinDetailActivity.this, "正在获取位置，请稍候....")
                        );
                        locationClient.registerLocationListener(cll);
                        locationClient.start();
                        break;
                    default:
                        break;
                }
            }
        });

        AppsAdapter adapter = new AppsAdapter(this, mAppBeanList);
        gv_apps.setAdapter(adapter);
    }

    /**
     * Recordings are saved under the user's cache "taskmsg/voice" folder. A recording with a path
     * and at least one second is uploaded under a new GUID code and sent as a voice reply that
     * references that code.
     */
    public void showAudioRecorder() {
        Local_user currentUser = app.getCurrentUser(false);
        kv_bar.setAudioRecorder(new AudioRecorder(currentUser.getCacheDir() + "taskmsg/voice", this));
        kv_bar.setRecordListener(new RecordButton.RecordListener() {
            @Override
            public void recordEnd(final String filePath, final int second) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(filePath) && second > 0) {
                            String filecode = Utility.GetGUID();
                            IMHelper.uploadAttach(app, "taskmsg.voice", filePath, filecode, 0, true);
                            File file = new File(filePath);
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("type", "voice");
                            map.put("code", filecode);
                            map.put("name", file.getName());
                            map.put("size", file.length());
                            map.put("second", second);
                            map.put("path", filePath);
                            sendDiscuss(map);
                        }
                    }
                });
            }

            @Override
            public void recordStart() {

            }
        });
    }

    /***
     * 隐藏键盘
     */
    public void hideKeyBoard() {
        // Posted through the handler, so it also works when called from a background thread or
        // before the layout is ready.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                kv_bar.hideAutoView();
                kv_bar.getKeyboardLayout().setVisibility(View.GONE);
            }
        });
    }

    /**
     * 滑动到最底端
     */
    private void scrollToEnd() {
        // Posted so the scroll runs after the list changes already queued on the handler.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);//滚动到底
            }
        });
    }

    /**
     * Scrolls to the reply-count label, using the top of its visible rectangle in window
     * coordinates as the offset.
     */
    private void scrollToLocation() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                int[] location = {-1, -1};
                Rect r = new Rect();//取得回复数在全局中的坐标位置
                tv_reply_sum.getGlobalVisibleRect(r);
                scrollView.smoothScrollTo(0, r.top);  //滚动到回复数所在位置
            }
        });
    }

    /**
     * True for the sender or for a user whose name occurs in the bcc string. It reads sendinfo
     * without a null check, so it is called only after the message has loaded.
     */
    public boolean isBccVisible() {
        int currentUserId = app.getCurrentUser(false).getUser_id();
        String currentName = app.getCurrentUser(false).getName();
        return (currentUserId == sendinfo.getSender_id() || this.bcc.contains(currentName));
    }

    /**
     * Only RESULT_OK results are handled. 1001 carries picked users, 1003 and 1004 carry a tag or
     * folder choice, and the MediaHelper codes carry photos, a camera shot or files to send as
     * replies.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                String userIds = "";
                String userNames = "";
                String userData = data.getStringExtra("args");
                // The picker returns a JSON list of user maps. Ids are joined with "," for the
                // server and names with "、" for the note, and the action type is the currentMenu
                // set when the picker opened.
                ArrayList<HashMap<String, Object>> users = Utility.CreateGson().fromJson(userData, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                }.getType());
                for (HashMap<String, Object> user : users) {
                    if (!userIds.equals("")) {
                        userIds += ",";
                        userNames += "、";
                    }
                    userIds += user.get("id");
                    userNames += user.get("name");
                }

                if (!TextUtils.isEmpty(userIds)) {
                    renxinService(currentMenu, userIds, userNames);
                }
            } else if (requestCode == 1002) {
                this.kv_bar.hideAutoView();
                Toast.makeText(this, "办结确认成功!", Toast.LENGTH_SHORT).show();
                // Reloads the message and its discussion from the first page.
                refresh(true);
            } else if (requestCode == 1003 || requestCode == 1004) {
                if (requestCode == 1003) {
                    if (currentMenu.equals("文件夹")) {
                        Toast.makeText(this, "消息归档成功", Toast.LENGTH_SHORT).show();
                    } else if (currentMenu.equals("标签")) {
                        Toast.makeText(this, "消息标记成功", Toast.LENGTH_SHORT).show();
                    }
                }
                String type = data.getStringExtra("type");
                String name = data.getStringExtra("name");
                isRefresh = true;
                // A tag result builds tagInfo from the returned name, numeric id and color. A
                // folder result keeps only the checked entries of the returned "info" list.
                if (type.equals("标签")) {
                    String color = data.getStringExtra("color");
                    String id = data.getStringExtra("id");
                    tagInfo = new RenXinFolderElement(name, Integer.parseInt(id), color);
                } else if (type.equals("文件夹")) {
                    dirInfoList.clear();
                    List<RenXinFolderElement> lists = (List<RenXinFolderElement>) data.getSerializableExtra("info");
                    for (RenXinFolderElement e : lists) {
                        if (e.isChecked()) {
                            dirInfoList.add(e);
                        }
                    }
                }
                try {
                    onUpdateTagOrDir();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                if (data != null && data.getExtras() != null) {
                    data.getExtras().getString("type");

                    // Each selected photo is uploaded under its own GUID and sent as its own photo
                    // reply.
                    List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                    if (photos == null || photos.isEmpty()) {
                        return;
                    } else {
                        for (PhotoModel photo : photos) {
                            String imgCode = Utility.GetGUID();
                            IMHelper.uploadAttach(app, "taskmsg.photo", photo.getOriginalPath(), imgCode, 0, true);
                            File file = new File(photo.getOriginalPath());
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("type", "photo");
                            map.put("code", imgCode);
                            map.put("name", file.getName());
                            map.put("size", file.length());
                            map.put("path", photo.getOriginalPath());
                            sendDiscuss(map);
                        }
                    }

                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress.value()) {
                // The camera shot is compressed to at most 1024 by 1024 JPEG before upload; an
                // empty result path sends nothing.
                String path = BitmapHelper.compressBitmap(this, app.getCurrentUser(false).getUser_id().toString(),
                        CommonUtils.query(app.getApplicationContext(), MediaHelper.PicturePath), "jpg", 1024, 1024, false);
                if (!TextUtils.isEmpty(path)) {
                    String imgCode = Utility.GetGUID();
                    IMHelper.uploadAttach(app, "taskmsg.photo", path, imgCode, 0, true);
                    File file = new File(path);
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("type", "photo");
                    map.put("code", imgCode);
                    map.put("name", file.getName());
                    map.put("size", file.length());
                    map.put("path", path);
                    sendDiscuss(map);
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                if (data != null) {
                    List<String> filePathArray = (List<String>) data
                            .getSerializableExtra("data");
                    // Each picked file is uploaded under its own GUID and sent as a file reply
                    // with its on-disk size.
                    for (String path : filePathArray) {
                        File file = new File(path);
                        String fileCode = Utility.GetGUID();
                        IMHelper.uploadAttach(app, "taskmsg.file", path, fileCode, 0, true);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("type", "file");
                        map.put("code", fileCode);
                        map.put("name", file.getName());
                        map.put("size", file.length());
                        map.put("path", path);
                        sendDiscuss(map);
                    }
                }
            }
        }
    }

    /**
     * Reloads only sendInfo, curReceiver and the receivers, leaving tag, folders, photos and
     * attachments as they were. The name strings are reset before onUpdateData, and isConfirm also
     * restarts the discussion from page 1. Errors are only logged.
     */
    public void refresh(final boolean isConfirm) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("id", msgId);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/get", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        HashMap<String, Object> msg = (HashMap<String, Object>) resMap.get("sendInfo");
                        Gson gson = Utility.CreateGson();
                        sendinfo = gson.fromJson(gson.toJson(msg), SendInfo.class);

                        if (resMap.containsKey("curReceiver") && resMap.get("curReceiver") != null) {
                            HashMap<String, Object> crMap = (HashMap<String, Object>) resMap.get("curReceiver");
                            Gson gsonCr = Utility.CreateGson();
                            String rowsCr = gsonCr.toJson(crMap);
                            Utility.DebugMsg(rowsCr);
                            curReceiveInfo = gsonCr.fromJson(rowsCr, ReceiverInfo.class);
                        }

                        Object[] receiverList = (Object[]) resMap.get("receiversInfo");
                        Gson receiversGson = Utility.CreateGson();
                        receivers = receiversGson.fromJson(receiversGson.toJson(receiverList), new TypeToken<ArrayList<ReceiverInfo>>() {
                        }.getType());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                to = "";
                                cc = "";
                                bcc = "";
                                try {
                                    onUpdateData();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (isConfirm) {
                                    toPage = 0;
                                    getDiscuss(true);
                                }
                            }
                        });
                    } else if (resMap.containsKey("message")) {
                        String message = resMap.get("message").toString();
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                }
            }
        }).start();
    }

    /**
     * Finds this user's unread conversation rows, newest first, and handles only the first one for
     * this task message. It cancels its notification, marks matching msg rows as viewed with raw
     * SQL, resaves the group and broadcasts the change. For an ungrouped app the update is limited
     * to the record, for example " user_id=7 and app_code='taskmsg' and record_id=42".
     */
    public void noticeIntoClear() {
        try {
            Msg_groupDao dao = DBHelper.getSession(this, false).getMsg_groupDao();
            QueryBuilder<Msg_group> qb = dao.queryBuilder();
            WhereCondition where = Msg_groupDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id());
            List<Msg_group> tempList = qb.where(where, Msg_groupDao.Properties.Unread_count.gt(0)).
                    orderDesc(Msg_groupDao.Properties.Top_time, Msg_groupDao.Properties.Msg_time).
                    orderAsc(Msg_groupDao.Properties.Create_time, Msg_groupDao.Properties.Sender_name).list();
            for (Msg_group msg : tempList) {
                if (!TextUtils.isEmpty(msg.getApp_code()) && msg.getApp_code().equals("taskmsg") && msg.getRecord_id() == msgId) {
                    App theApp = app.appMap.get(msg.getApp_code());

                    MessageHelper.cancelNotification(RenXinDetailActivity.this, MessageHelper.NotificationTag_APPBASE + theApp.getApp_code(), theApp.getId());

                    String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id()
                            + " and app_code='" + theApp.getApp_code() + "'";
                    if (!theApp.isMsgGroup() && msg.getRecord_id() != null)
                        whereStr += " and record_id=" + msg.getRecord_id();
                    DBHelper.executeSql(app.getApplicationContext(), "update msg set view_status = 1 where " + whereStr, null);
                    MessageHelper.saveMsgGroup("app_msg", theApp.getApp_code(),
                            theApp.isMsgGroup(), msg.getRecord_id(), null, null, msg.getName(), null, app);
                    BroadcastHelper.getInstance().sendNativeBroadcast(app.getApplicationContext(), "com.dorderio.parent.chatMsgView", "taskmsg");
                    break;
                }
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * 已办
     */
    public boolean isFinished() {
        // Handled: the message has status 0, the user is a type-0 receiver whose own status is
        // below 4, and the user is not the sender.
        return sendinfo != null && sendinfo.getStatus() == 0 && curReceiveInfo != null && isCurMainer()
                && curReceiveInfo.getStatus() < 4 && !isCurSender();
    }

    /**
     * 办结
     */
    public boolean isConfirm() {
        // Confirm shares its condition with isCancel: the sender, on a message with status 0 or 2.
        return sendinfo != null && isCurSender()
                && (sendinfo.getStatus() == 0 || sendinfo.getStatus() == 2);
    }

    /**
     * 传阅
     */
    public boolean isCirculate() {
        // Circulate: the sender always, or a type-0 receiver when allow_circulate is 1.
        return sendinfo != null && (isCurSender()
                || ((curReceiveInfo != null && isCurMainer()) && sendinfo.getAllow_circulate() == 1));
    }

    /**
     * 转发
     */
    public boolean isForward() {
        // Forward: the sender always, or anyone when allow_forward is 1.
        return sendinfo != null && (isCurSender()
                || (sendinfo.getAllow_forward() != null && sendinfo.getAllow_forward() == 1));
    }

    /**
     * 交办
     */
    public boolean isAssign() {
        // Assign requires status 0, plus either the sender, or a type-0 receiver with allow_assign
        // 1 and own status below 4.
        return sendinfo != null && sendinfo.getStatus() == 0
                && (isCurSender() ||
                (curReceiveInfo != null && isCurMainer()
                        && sendinfo.getAllow_assign() == 1 && curReceiveInfo.getStatus() < 4));
    }

    /**
     * 搁置
     */
    public boolean isPause() {
        // Pause requires status 0, plus either the sender, or a type-0 receiver whose own status
        // is below 4.
        return sendinfo != null && (sendinfo.getStatus() == 0
                && (isCurSender()
                || ((curReceiveInfo != null && isCurMainer() && curReceiveInfo.getStatus() < 4))));
    }

    /**
     * 启用
     */
    public boolean isRestore() {
        // Restore: the sender on a status-2 message, or a type-0 receiver on a status-0 message
        // whose own status is 5.
        return sendinfo != null && ((isCurSender() && sendinfo.getStatus() == 2)
                || (curReceiveInfo != null && sendinfo.getStatus() == 0 && isCurMainer() && curReceiveInfo.getStatus() == 5));
    }

    /**
     * 取消
     */
    public boolean isCancel() {
        return sendinfo != null && isCurSender()
                && (sendinfo.getStatus() == 0 || sendinfo.getStatus() == 2);
    }

    /**
     * Compares the logged-in user id with the sender id; false while sendinfo is null.
     */
    public boolean isCurSender() {
        int curId = app.getCurrentUser(false).getUser_id();
        return (sendinfo != null && curId == sendinfo.getSender_id());
    }

    /**
     * True when the user's own receiver entry has type 0, the same type onUpdateData places on the
     * to line.
     */
    public boolean isCurMainer() {
        return curReceiveInfo != null && curReceiveInfo.getReceiver_type() == 0;
    }

    /**
     * For the "app_msg" type the query also matches type, app code and record id; any other type
     * filters by user alone. At most one row is returned, and exceptions are logged with null
     * returned.
     */
    public static Msg_group loadMsgGroup(String type, String appCode, Integer recordId, Integer userId, Context context) {
        Msg_group msgGroup = null;
        try {
            Msg_groupDao dao = DBHelper.getSession(context.getApplicationContext(), false).getMsg_groupDao();
            QueryBuilder<Msg_group> qb = dao.queryBuilder();
            WhereCondition where = Msg_groupDao.Properties.User_id.eq(userId);
            if (type.equals("app_msg"))
                where = qb.and(where, Msg_groupDao.Properties.Type.eq(type), Msg_groupDao.Properties.App_code.eq(appCode),
                        Msg_groupDao.Properties.Record_id.eq(recordId));
            msgGroup = qb.where(where).limit(1).unique();
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        return msgGroup;
    }

    /**
     * Records a sent photo, voice or file using the path, size and name held in the discussion
     * entry.
     */
    public void setFileRecord(String type, Discuss ds) {
        File_record file_record = createFileRecordMsg();
        file_record.setType(type);
        file_record.setFile_path(ds.getFile_path());
        file_record.setFile_size(ds.getFile_size());
        file_record.setFile_name(ds.getFile_name());
        recordDao.insert(file_record);
    }

    /**
     * Records a downloaded file, reading its size and name from disk.
     */
    public void setFileRecord(String type, String path) {
        File file = new File(path);
        File_record file_record = createFileRecordMsg();
        file_record.setType(type);
        file_record.setFile_path(path);
        file_record.setFile_size(file.length());
        file_record.setFile_name(file.getName());
        recordDao.insert(file_record);
    }

    /**
     * Shared fields for every record: a new GUID id, the user's org and user ids, other_id 0, the
     * message id and title as the group, the current time, and the category "任信".
     */
    public File_record createFileRecordMsg() {
        File_record file_record = new File_record();
        file_record.setId(Utility.GetGUID());
        file_record.setOrg_id(app.getCurrentUser(false).getOrg_id());
        file_record.setUser_id(app.getCurrentUser(false).getUser_id());
        file_record.setOther_id(0);
        file_record.setGroup_id(msgId);
        file_record.setGroup_name(title);
        file_record.setCreate_time(new Date());
        file_record.setCategory("任信");
        return file_record;
    }

    //endregion

    class ChatLocationListener implements BDLocationListener {
        /**
         * Holds the client to stop and the loading dialog to close once a fix arrives.
         */
        LocationClient client;
        private ProgressDialog pd;

        public ChatLocationListener(LocationClient client, ProgressDialog pd) {
            this.client = client;
            this.pd = pd;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onReceiveLocation(final BDLocation bdLocation) {
            try {
                if (pd != null)
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinDetailActivity.this);
                        }
                    });
                // A fix with both coordinates at Double.MIN_VALUE, or both at 0, is rejected. The
                // digit and comma that start each exception message appear in the failure toast.
                if ((bdLocation.getLatitude() == Double.MIN_VALUE
                        && bdLocation.getLongitude() == Double.MIN_VALUE)
                        || (bdLocation.getLatitude() == 0 && bdLocation.getLongitude() == 0)) {
                    throw new Exception("0,位置返回结果无效");
                }
                int locType = bdLocation.getLocType();
                // Only GPS, offline, network and cached fixes are accepted; the address string
                // goes into the location reply as is.
                if (!(locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeOffLineLocation || locType == BDLocation.TypeNetWorkLocation || locType == BDLocation.TypeCacheLocation)) {
                    throw new Exception("1,位置信息类型无效");
                }
                HashMap<String, Object> map = new HashMap<>();
                map.put("type", "location");
                map.put("longitude", bdLocation.getLongitude() + "");
                map.put("latitude", bdLocation.getLatitude() + "");
                map.put("address", bdLocation.getAddrStr());
                sendDiscuss(map);
            } catch (Exception ex) {
                try {
                    ApplicationHelper.toastLong(RenXinDetailActivity.this, "获取位置信息失败：" + ex.getMessage());
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            } finally {
                // The client is stopped after every callback, success or failure, so each tap
                // yields at most one location reply.
                try {
                    client.stop();
                } catch (Exception e) {
                }
            }
        }
    }

}
