/*
 * Runs one conversation screen, either one-to-one with a peer (otherId, no groupType) or a group
 * (groupType plus groupId), backed by the local greenDAO Msg table. Messages load newest-first in
 * pages of 20 into msgList, the list the ChattingListAdapter shows; pulling down fetches the next
 * older page. Outgoing messages are inserted locally, added to the list, then sent on a worker
 * thread through MessageHelper. Broadcasts handled by the inner Receiver update the status,
 * progress and content of entries in msgList. Incoming unread messages get read receipts through
 * readMsg, held back while the screen is off or the app is in the background.
 */
package com.dorderio.parent.ui.chat;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.audio.AudioRecorder;
import com.dorderio.parent.audio.RecordButton;
import com.dorderio.parent.audio.VoicePlayListener;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.File_record;
import com.dorderio.parent.db.File_recordDao;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.db.Msg_read;
import com.dorderio.parent.db.Msg_readDao;
import com.dorderio.parent.db.Sys_user;
import com.dorderio.parent.db.Sys_userDao;
import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.keyboard.XhsEmoticonsKeyBoardBar;
import com.dorderio.parent.keyboard.bean.EmoticonBean;
import com.dorderio.parent.keyboard.view.EmoticonsToolBarView;
import com.dorderio.parent.keyboard.view.I.IView;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.contact.NewGroupActivity;
import com.dorderio.parent.ui.contact.VIewGroupChat;
import com.dorderio.parent.ui.netdisc.NetDiskInfo;
import com.dorderio.parent.ui.netdisc.NetdiskUtil;
import com.dorderio.parent.ui.netdisc.SelectDiskFileActivity;
import com.dorderio.parent.ui.renxin.RenXinSendActivity;
import com.dorderio.parent.ui.task.TaskDetailActivity;
import com.dorderio.parent.ui.webrtc.ConverseActivity;
import com.dorderio.parent.ui.webrtc.SelectCallerListActivity;
import com.dorderio.parent.ui.workcircle.WorkcircleImagePagerActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DensityHelper;
import com.dorderio.parent.util.DeviceHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.LocationHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ScreenListenerHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.ServiceHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.dorderio.parent.video.BrowseActivity;
import com.dorderio.parent.video.VideoActivity;
import com.dorderio.parent.video.VideoPlayActivity;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnRefreshListener so the pull-down gesture on the swipe container reaches onRefresh,
 * which loads the next older page of messages.
 */
public class ChatActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private MeansApplication app;
    private Local_user currentUser;
    /**
     * Row of this conversation whose content_type is "draft". loadData reads it, onCreate puts its
     * text back into the input box, and clearTextDraft updates, inserts or deletes it on exit.
     */
    private Msg draftMsg;// 草稿消息

    /**
     * Parsed from the "otherId" extra only when that extra is non-empty. One-to-one paths unbox it
     * (intValue, int assignment), so a chat without groupType needs it set.
     */
    private Integer otherId;// 对方用户id
    /**
     * Null or empty means a one-to-one chat; any other value switches queries, notifications, the
     * menu icon, calls and net-disk sends to group mode.
     */
    public String groupType;// 组类型
    private String groupName;
    private Integer groupId;// 组id
    private String appCode;// 应用编码
    /**
     * Copied into every outgoing message by createNewSendMsg; forwarded messages clear it again.
     */
    private Integer recordId;// 记录id

    private TextView titleView;// 标题控件
    private String title;// 群或个人的标题

    private SwipeRefreshLayout swipeRefreshLayout;
    private XhsEmoticonsKeyBoardBar kv_bar;// 键盘控件

    private ListView lv_chat;// 聊天记录列表控件
    private ChattingListAdapter chatListAdapter;// 聊天数据列表适配器
    /**
     * The same list instance is handed to ChattingListAdapter in findView. Receiver branches find
     * entries by id and change them in place, and position arguments from the list view index
     * straight into it.
     */
    private List<Msg> msgList;// 聊天的记录
    /**
     * True while the user flings or touch-scrolls; scrollToEnd then leaves the list where it is.
     */
    private boolean isLvChatScrolling;// 聊天记录列表是否在滚动
    /**
     * True for about 1.2 seconds after onCreate; during that time refreshEnd keeps jumping to the
     * bottom.
     */
    private boolean isOpening;// 是否正在打开窗口中
    private boolean isInsertEar = false;// 是否插上了有线耳机
    private boolean isBloothEar = false;// 是否连接上了蓝芽耳机
    /**
     * In this class play_status 0 marks an incoming message not yet read, 1 a voice message that
     * is playing, and 2 one that is read or finished. This field holds the voice message last
     * started so it can be stopped on lock, headset changes, a new recording or destroy.
     */
    private Msg lastPlayMsg;// 上一个播放语音的消息
    /**
     * Set by forwardMsg and read when SelectChatActivity returns with request code 1000.
     */
    private Msg lastForwardMsg;
    /**
     * Set when the user taps an incoming image that is not ready; when that download finishes, the
     * chatFileFinish branch opens the viewer at once. Each new chatMsg broadcast clears it.
     */
    private boolean isCurPageImg = false;
    /**
     * Message chosen in saveAsNetdisk; its server id goes into the save request built when request
     * code 1002 returns.
     */
    private Msg currentAsMsg;

    private ChatActivity.Receiver receiver = null;

    private VoicePlayListener voicePlayListener;// 音频播放监听器

    /**
     * Set by the screen listener; a locked screen makes incoming messages wait in screenMsgList
     * instead of getting a receipt.
     */
    private boolean isScreen = false;// 是否锁屏
    /**
     * Incoming messages that got no read receipt because the screen was off or the app was in the
     * background. read() sends them on unlock (onUserPresent) or in onResume, and the list is then
     * cleared.
     */
    private List<Msg> screenMsgList;// 锁屏时来的消息
    /**
     * Set only by the chatMsg branch of Receiver, when a message arrives while the app is in the
     * background; onResume clears it after sending the queued receipts.
     */
    private boolean isBackground = false;// 是否处于后台运行状态
    private ScreenListenerHelper screenHelper;// 锁屏/开屏/解屏监听器

    /**
     * Thread that plays consecutive unread voice messages. Its posted steps check this field, so
     * after onDestroy nulls it no further message starts.
     */
    private Thread voiceThread;

    private DaoSession session;
    private MsgDao dao;
    private File_recordDao recordDao;

    /**
     * Built while the activity is constructed on the main thread, so it posts to the main looper;
     * worker threads route list and dialog updates through it.
     */
    private Handler handler = new Handler();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before changeTitle and findView look up views.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_chat);

        app = Utility.GetApplication(this);
        currentUser = app.getCurrentUser(false);
        // Opens the DAO session once; dao and recordDao are reused by most methods, while loadData
        // and getUserFromServer fetch their own session.
        session = DBHelper.getSession(ChatActivity.this, true);
        dao = session.getMsgDao();
        recordDao = session.getFile_recordDao();

        // 接收参数
        Intent intent = getIntent();
        // Extras arrive as strings; Integer.valueOf throws NumberFormatException on a non-numeric
        // value, and an empty value leaves the field null.
        if (!TextUtils.isEmpty(intent.getStringExtra("otherId"))) {
            otherId = Integer.valueOf(intent.getStringExtra("otherId"));
        }
        groupType = intent.getStringExtra("groupType");
        groupName = intent.getStringExtra("groupName");
        if(!TextUtils.isEmpty(intent.getStringExtra("groupId"))){
            groupId = Integer.valueOf(intent.getStringExtra("groupId"));
        }
        appCode = intent.getStringExtra("appCode");
        if(!TextUtils.isEmpty(intent.getStringExtra("recordId"))){
            recordId = Integer.valueOf(intent.getStringExtra("recordId"));
        }

        // 初始化
        msgList = new ArrayList<Msg>();
        // Created here so the chatMsg branch of Receiver and the screen listener can queue
        // messages into it before any other call touches it.
        screenMsgList = new ArrayList<Msg>();

        // Sets isBloothEar asynchronously when a connected Bluetooth audio device is found, so
        // voice playback can pick its output mode.
        getConnectBt();

        // Marks this conversation read and cancels its notification; it touches no views, so it
        // can run before findView.
        initData();

        changeTitle();

        // Creates swipeRefreshLayout, lv_chat and chatListAdapter; loadData below uses all three,
        // so this call must come first.
        findView();

        // First load: offset 0, newest 20 rows, and read receipts for unread incoming text,
        // location and image messages.
        loadData(false);

        // 打开窗口期间自动滚动到底部
        isOpening = true;
        // Posts a jump to the bottom that runs once the list has laid out the first page.
        scrollToEnd();
        // Background timer that clears isOpening after 1200 ms, ending the period in which
        // refreshEnd keeps scrolling to the bottom.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1200);
                } catch (InterruptedException e) {
                    Utility.DebugError(e);
                }
                isOpening = false;
            }
        }).start();

        // 初始化广播接收器
        initReceiver();

        initScreen();// 锁屏/开屏/解屏监听器

        // Called when a voice file stops playing. The message is marked played (2) only if the
        // finished path matches lastPlayMsg, but the list is redrawn either way.
        voicePlayListener = new VoicePlayListener() {
            @Override
            public void onFinish(String file_path) {
                if (lastPlayMsg != null) {
                    if (lastPlayMsg.getFile_path().equals(file_path)) {
                        lastPlayMsg.setPlay_status(2);
                        dao.update(lastPlayMsg);
                    }
                    chatListAdapter.notifyDataSetChanged();
                }
            }
        };// 初始化音频播放监听器

        // 右上菜单
        createMenu();

        // Only one-to-one chats refresh the peer's profile from the server.
        if (TextUtils.isEmpty(groupType) && otherId != null) {
            getUserFromServer();
        }

        // 加载草稿
        if (draftMsg != null) {
            // draftMsg was filled by loadData above, so the saved draft text can be restored into
            // the input box here.
            kv_bar.getEt_chat().setText(draftMsg.getContent());
        }
    }

    // 改变标题
    @SuppressWarnings("deprecation")
    private void changeTitle() {
        // Title comes from MessageHelper using the group type, id, passed-in name and peer id.
        title = MessageHelper.getMsgGroupName(app, groupType, groupId, groupName, otherId);
        titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(title);

        // For "app" groups the group is fetched from the server on a worker thread; when it
        // belongs to the "task" app and carries a data id, tapping the title opens that task's
        // detail screen.
        if(groupType!=null && groupType.equals("app")){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // true asks createArgsMap for its standard arguments; the request also carries
                    // the groupId.
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("groupId", groupId);
                    try {
                        HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/get", reqMap, app);
                        // Any code other than "0" leaves the title without a click handler;
                        // exceptions are only logged.
                        if (resMap.get("code").toString().equals("0")) {
                            Gson gson = Utility.CreateGson();
                            // Converts the untyped response map into a Group by serializing it
                            // back to JSON and parsing it with the Group type token.
                            final Group group = gson.fromJson(gson.toJson(resMap.get("group")), new TypeToken<Group>() {
                            }.getType());
                            if(group!=null && group.getApp_code()!=null && group.getApp_code().equals("task") && group.getApp_data_id()!=null) {
                                titleView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        CommonUtils.launchActivity(ChatActivity.this, TaskDetailActivity.class, "taskId", group.getApp_data_id().toString());
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        Utility.DebugError(ex);
                    }
                }
            }).start();
        }
    }

    // 创建右上菜单
    private void createMenu() {
        final ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();

        // Only users whose create_group is 1 get the chat-info entry; otherwise the list stays
        // empty and createMoreMenu hides the button.
        if (currentUser.getCreate_group() == 1) {
            Map<String, Object> mapAdd = new HashMap<String, Object>();
            // One-to-one chats pick an icon from the peer's sex (value "1" gives icon_chat_1,
            // anything else or an unknown user icon_chat_0); groups always use icon_chat_2.
            if (TextUtils.isEmpty(groupType)) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> map = (HashMap<String, Object>) app.getOrg().get("users");
                HashMap<String, Object> user = UserHelper.getUserMap(app, otherId.toString());
                if (user != null && user.get("sex").toString().equals("1")) {
                    mapAdd.put("img", R.drawable.icon_chat_1);
                } else {
                    mapAdd.put("img", R.drawable.icon_chat_0);
                }
            } else {
                mapAdd.put("img", R.drawable.icon_chat_2);
            }
            mapAdd.put("text", "聊天信息");
            mapAdd.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // One-to-one: opens NewGroupActivity in "temp" mode with the peer id. Group:
                    // opens VIewGroupChat with request code 1001, whose result can finish this
                    // screen.
                    if (TextUtils.isEmpty(groupType)) {
                        Intent intent = new Intent(ChatActivity.this, NewGroupActivity.class);
                        intent.putExtra("type", "temp");
                        intent.putExtra("otherId", otherId);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ChatActivity.this, VIewGroupChat.class);
                        intent.putExtra("groupId", groupId.toString());
                        intent.putExtra("groupType", groupType);
                        startActivityForResult(intent, 1001);
                    }
                }
            });
            moreMenuList.add(mapAdd);
        }

        // Called even with an empty list, so the more button is always set up and then hidden or
        // shown.
        createMoreMenu(moreMenuList);
    }

    // 取消通知
    private void cancelNotify() {
        // Notification id is otherId for one-to-one chats and groupId for groups, with a tag that
        // is a fixed one-to-one constant or the group base tag plus groupType. Both ids are
        // unboxed to int, so the matching one must be non-null.
        String notifyTag;
        int notifyId;
        if (TextUtils.isEmpty(groupType)) {
            notifyId = otherId;
            notifyTag = MessageHelper.NotificationTag_Chat_Group_No;
        } else {
            notifyId = groupId;
            notifyTag = MessageHelper.NotificationTag_Chat_GROUPBASE + groupType;
        }
        MessageHelper.cancelNotification(this, notifyTag, notifyId);
    }

    /**
     * Marks the conversation read in the database, updates its conversation summary, and announces
     * the view so listeners can refresh.
     */
    private void initData() {
        // 取消通知
        cancelNotify();

        // 更新群或个人组状态为已读
        String whereStr = " user_id=" + currentUser.getUser_id();
        // Its result is not used; db access below goes through dao.
        DBHelper.getSession(app.getApplicationContext(), true);
        // Rows of type app_msg are left alone here, as they are excluded from loadData's query.
        whereStr += " and type<>'app_msg'";
        Object[] whereArgs;
        // One-to-one rows are those where the peer is sender or receiver and group_type is null;
        // group rows match type and id. Example: user 3 chatting with 12 gives " user_id=3 and
        // type<>'app_msg' and (receiver_id=12 or sender_id=12) and group_type is null".
        if (TextUtils.isEmpty(groupType)) {
            whereStr += " and (receiver_id=" + otherId + " or sender_id=" + otherId + ") and group_type is null";
            whereArgs = new Object[0];
        } else {
            whereStr += " and group_type=? and group_id=" + groupId;
            whereArgs = new Object[]{groupType};
        }
        // One raw UPDATE sets view_status to 1 for every matching row at once; only groupType is
        // passed as a bound argument, the numeric ids are concatenated.
        dao.getDatabase().execSQL("update msg set view_status = 1 where " + whereStr, whereArgs);
        // Refreshes the stored conversation entry for this chat as an "im_msg" conversation.
        MessageHelper.saveMsgGroup("im_msg", appCode, groupType, groupId, groupName, otherId, app);

        String[] argsNames = new String[]{"groupType", "groupId", "otherId", "userId"};
        // Null ids are sent as null strings rather than "null" so receivers can tell group and
        // one-to-one apart.
        String[] argsValues = new String[]{groupType, groupId == null ? null : groupId.toString(), otherId == null ? null : otherId.toString(), currentUser.getUser_id().toString()};
        BroadcastHelper.getInstance().sendNativeBroadcast(ChatActivity.this, "com.dorderio.parent.chatMsgView", argsNames, argsValues);
    }

    // 加载消息数据
    private void loadData(boolean isRec) {
        // Offset equals the rows already held in msgList, so each call reaches further back.
        // Example: after the first page of 20, a pull-down queries offset 20 and gets rows 21 to
        // 40 in newest-first order.
        int currentCount = msgList == null ? 0 : msgList.size();

        // Base filter: rows owned by the current user, excluding app_msg rows.
        WhereCondition msgWhere = MsgDao.Properties.User_id.eq(currentUser.getUser_id());
        DaoSession session = DBHelper.getSession(app.getApplicationContext(), true);
        MsgDao msgDao = session.getMsgDao();
        QueryBuilder<Msg> qb = msgDao.queryBuilder();
        msgWhere = qb.and(msgWhere, MsgDao.Properties.Type.notEq("app_msg"));

        if (TextUtils.isEmpty(groupType)) {
            // One-to-one: peer is receiver or sender and the row has no group type.
            msgWhere = qb.and(msgWhere,
                    qb.or(MsgDao.Properties.Receiver_id.eq(otherId),
                            MsgDao.Properties.Sender_id.eq(otherId.intValue())),
                    MsgDao.Properties.Group_type.isNull());
        } else {
            // Group: same group type and group id.
            msgWhere = qb.and(msgWhere, MsgDao.Properties.Group_type.eq(groupType),
                    MsgDao.Properties.Group_id.eq(groupId));
        }

        // 读取草稿消息
        draftMsg = msgDao.queryBuilder().where(msgWhere, MsgDao.Properties.Content_type.eq("draft")).limit(1).unique();

        // Just before this, the draft row is read as the first row that also has content_type
        // "draft". The page is sorted by msg_time, then create_time, then server_id, all
        // descending, so the newest rows come first and ties are broken by the later two fields.
        List<Msg> datas = qb.where(msgWhere).orderDesc(MsgDao.Properties.Msg_time, MsgDao.Properties.Create_time, MsgDao.Properties.Server_id).limit(20).offset(currentCount).list();

        // Hands the new batch to the adapter, which was built over msgList.
        chatListAdapter.addData(datas, true);

        // An empty page leaves the scroll position alone.
        if(datas.size()>0) {
            // Selects position datas.size() (20 for a full page) 50dp below the top edge,
            // anchoring the view by the number of rows just loaded.
            lv_chat.setSelectionFromTop(datas.size(), DensityHelper.dip2px(ChatActivity.this, 50));
        }

        // Ends the pull-down spinner started by onRefresh, and is harmless on other calls.
        swipeRefreshLayout.setRefreshing(false);

        // isRec is true when the chatMsg receiver reloads; that branch handles the receipt for the
        // new message itself.
        if(!isRec) {
            // 读取消息
            read(datas);
        }
    }

    // 读取消息
    private void read(List<Msg> datas) {
        // 更新为已读状态
        List<Msg> reads = new ArrayList<>();
        // Only incoming messages still at play_status 0 and of type text, location or image are
        // acknowledged here; voice, file and video receipts are sent when the user opens them.
        for (Msg msg : datas) {
            String type = msg.getContent_type();
            if (msg.getDirectiond().equals("in") && msg.getPlay_status() == 0
                    && (type.equals("text") || type.equals("location") || type.equals("image"))) {
                reads.add(msg);
            }
        }
        if (reads.size() > 0) {
            // Sorts ascending by server id so receipts go out oldest first.
            Collections.sort(reads, new Comparator<Msg>() {
                @Override
                public int compare(Msg lhs, Msg rhs) {
                    return lhs.getServer_id().intValue() > rhs.getServer_id().intValue() ? 1 : -1;
                }
            });

            // In a group, readMsg sends one receiverId per request (the last item's sender), so
            // unread messages are split into one batch per sender.
            if (!TextUtils.isEmpty(groupType)) {
                // 分人读取
                List<Integer> senders = new ArrayList<Integer>();
                // Starts at 0 so the first message normally starts a new sender entry.
                Integer senderId = 0;
                // Records a sender each time it differs from the previous message's sender in the
                // sorted list.
                for (Msg msg : reads) {
                    if (senderId.intValue() != msg.getSender_id().intValue()) {
                        senderId = msg.getSender_id();
                        senders.add(senderId);
                    }
                }
                List<Msg> sendReads;
                for (Integer sender : senders) {
                    sendReads = new ArrayList<Msg>();
                    for (Msg msg : reads) {
                        if (sender.intValue() == msg.getSender_id().intValue()) {
                            sendReads.add(msg);
                        }
                    }
                    // Batch form of readMsg: msg is null and the list carries the server ids.
                    readMsg(null, sendReads);
                }
            } else {
                // In a one-to-one chat every incoming message comes from the peer, so one batch is
                // enough.
                readMsg(null, reads);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Waits 1000 ms before loading the next older page, with the spinner visible; loadData
        // then stops it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData(false);
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isBackground is set only when a message arrived while the app was in the background;
        // returning sends the receipts that were held back and empties the queue.
        if (isBackground) {
            Utility.DebugMsg("应用回到前台运行");
            isBackground = false;
            if (screenMsgList.size() > 0) {
                read(screenMsgList);
            }
            screenMsgList.clear();
        }

        // 取消通知
        cancelNotify();
    }

    /**
     * Tracks screen state: off pauses receipts and stops voice, on clears the locked flag, and
     * unlock sends held receipts.
     */
    private void initScreen() {
        screenHelper = new ScreenListenerHelper(this);
        screenHelper.begin(new ScreenListenerHelper.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                Utility.DebugMsg("开屏");
                isScreen = false;
            }

            @Override
            public void onScreenOff() {
                Utility.DebugMsg("锁屏");
                // From now until onScreenOn or onUserPresent, incoming messages in the foreground
                // are queued instead of acknowledged.
                isScreen = true;
                // Playback stops when the screen turns off.
                stopAudio();
            }

            @Override
            public void onUserPresent() {
                Utility.DebugMsg("解锁");
                isScreen = false;
                // When the app is also in the background, onResume sends the queue instead, so it
                // is not sent twice.
                if (!isBackground && screenMsgList.size() > 0) {
                    read(screenMsgList);
                    screenMsgList.clear();
                }
            }
        });
    }

    // 初始化广播接收器
    private void initReceiver() {
        // A single receiver handles every chat broadcast plus headset and Bluetooth events;
        // onDestroy unregisters it.
        receiver = new ChatActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorderio.parent.orgStructChange");// 组织结构改变
        filter.addAction("com.dorderio.parent.sendChatMsgSuccess");// 消息发送成功，更新并保存消息id
        filter.addAction("com.dorderio.parent.sendChatMsgFail");// 消息发送失败
        filter.addAction("com.dorderio.parent.chatMsg");// 聊天消息
        filter.addAction("com.dorderio.parent.chatMsgView");// 聊天消息查看
        filter.addAction("com.dorderio.parent.chatMsgCall");// 通话消息
        filter.addAction("com.dorderio.parent.chatFileStart");// 聊天文件发送开始
        filter.addAction("com.dorderio.parent.chatFileProgress");// 聊天文件发送中
        filter.addAction("com.dorderio.parent.chatFileFinish");// 聊天文件发送完成
        filter.addAction("com.dorderio.parent.chatFileFail");// 聊天文件发送失败
        filter.addAction("com.dorderio.parent.attachmentDownloadFinishById");// 附件下载完成
        filter.addAction("com.dorderio.parent.groupDelete");// 组被删除
        filter.addAction(Intent.ACTION_HEADSET_PLUG);// 有线耳机
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);// 音频输出设备断开
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);// 蓝芽已连接
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);// 蓝芽已断开
        // Registered through BroadcastHelper with the filter built above.
        BroadcastHelper.registerAppReceiver(this, receiver, filter);
    }

    // 是否连接上蓝芽耳机
    private void getConnectBt() {
        // Null on a device with no Bluetooth, in which case isBloothEar keeps its false default.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Utility.DebugMsg("蓝牙没开启");
        } else {
            int a2dp = adapter.getProfileConnectionState(BluetoothProfile.A2DP); // 蓝牙多媒体设备
            int headset = adapter.getProfileConnectionState(BluetoothProfile.HEADSET); // 蓝牙耳机
            int health = adapter.getProfileConnectionState(BluetoothProfile.HEALTH); // 蓝牙穿戴式设备

            // 查看蓝牙是否连接到三种设备中的一种
            int flag = -1;
            // Takes the first of the three profiles that reports STATE_CONNECTED; if none does,
            // flag stays -1 and no proxy is requested.
            if (a2dp == BluetoothProfile.STATE_CONNECTED) {
                flag = a2dp;
            } else if (headset == BluetoothProfile.STATE_CONNECTED) {
                flag = headset;
            } else if (health == BluetoothProfile.STATE_CONNECTED) {
                flag = health;
            }

            if (flag != -1) {
                // The proxy callback lists connected devices; any device in that list sets
                // isBloothEar.
                adapter.getProfileProxy(ChatActivity.this, new BluetoothProfile.ServiceListener() {
                    // 查看已经连接的设备
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        List<BluetoothDevice> mDevices = proxy.getConnectedDevices(); // 当前已经连接到手机上的设备
                        // An empty or null device list only logs and leaves isBloothEar unchanged.
                        if (mDevices != null && mDevices.size() > 0) {
                            for (BluetoothDevice bluetoothDevice : mDevices) {
                                Utility.DebugMsg("蓝牙设备已连接");
                                isBloothEar = true;
                            }
                        } else {
                            Utility.DebugMsg("蓝牙设备未连接");
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {

                    }
                }, flag);
            }

        }
    }

    // 关闭声音
    private void stopAudio() {
        // Acts only when the last started voice message is still at play_status 1: it is marked 2,
        // saved, the player is stopped, and the list redrawn.
        if (lastPlayMsg != null && lastPlayMsg.getPlay_status() != null && lastPlayMsg.getPlay_status() == 1) {
            Utility.DebugMsg("关闭语音");
            lastPlayMsg.setPlay_status(2);
            dao.update(lastPlayMsg);
            MediaHelper.StopVoicePlay(ChatActivity.this);
            chatListAdapter.notifyDataSetChanged();
        }
    }

    // 广播接收器
    public class Receiver extends BroadcastReceiver {
        /**
         * Dispatches on the action name; every branch that changes a message looks it up in
         * msgList by its local id and stops at the first match.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.dorderio.parent.orgStructChange")) {
                String gpName = MessageHelper.getMsgGroupName(app, groupType, groupId, null, otherId);
                if (!TextUtils.isEmpty(gpName)) {

                }
            } else if (action.equals("com.dorderio.parent.sendChatMsgSuccess")) {
                // "args" carries the local message id; serverId and receiversCount go through
                // Integer.parseInt, which throws on null or non-numeric text. Only the entry in
                // msgList is changed here.
                String msgId = intent.getStringExtra("args");
                String server_id = intent.getStringExtra("serverId");
                String receiversCount = intent.getStringExtra("receiversCount");
                for (Msg msg : msgList) {
                    if (msg.getId().equals(msgId)) {
                        msg.setServer_id(Integer.parseInt(server_id));
                        msg.setReceivers_count(Integer.parseInt(receiversCount));
                        msg.setTransfer_status(MessageHelper.Transfer_status_success);
                        chatListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else if (action.equals("com.dorderio.parent.sendChatMsgFail")) {
                // An empty id matches no message and is skipped.
                String msgId = intent.getStringExtra("args");
                if (!TextUtils.isEmpty(msgId)) {
                    for (Msg msg : msgList) {
                        if (msg.getId().equals(msgId)) {
                            msg.setTransfer_status(MessageHelper.Transfer_status_fail);
                            chatListAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            } else if (action.equals("com.dorderio.parent.chatMsg")) {
                // A new message resets the pending open-on-download state for images.
                isCurPageImg = false;
                String args = intent.getStringExtra("args");
                // The extra holds the message as JSON in Gson form.
                Msg msg = Utility.CreateGson().fromJson(args, Msg.class);
                // True when the message belongs to this conversation.
                boolean isOut = false;
                if (TextUtils.isEmpty(groupType)) {
                    // One-to-one match: no group type and either the peer sent it, or the current
                    // user sent it to the peer. Example with peer 12 and user 3: sender 12
                    // matches; sender 3 to receiver 12 matches; sender 3 to receiver 40 does not.
                    if (TextUtils.isEmpty(msg.getGroup_type()) && (otherId.intValue() == msg.getSender_id().intValue()
                            || msg.getSender_id().intValue() == currentUser.getUser_id().intValue()
                            && msg.getReceiver_id().intValue() == otherId.intValue())) {
                        // 他的单人消息
                        isOut = true;
                    }
                } else {
                    // 某群消息
                    if (msg.getGroup_type() != null && msg.getGroup_type().equals(groupType) && groupId.intValue() == msg.getGroup_id().intValue()) {
                        // Group match needs the same group type and group id.
                        isOut = true;
                    }
                }
                if (isOut) {
                    String type = msg.getContent_type();
                    String directiond = msg.getDirectiond();
                    // Foreground with the screen on: unread incoming text, location or image gets
                    // a receipt at once. Background: the message is queued and isBackground set so
                    // onResume sends it. Screen off in the foreground: queued for onUserPresent.
                    if (!isScreen && !ApplicationHelper.isBackground(ChatActivity.this)) {
                        if (directiond.equals("in") && msg.getPlay_status() == 0
                                && (type.equals("text") || type.equals("location") || type.equals("image"))) {
                            readMsg(msg);
                        }
                    }else if(ApplicationHelper.isBackground(ChatActivity.this)){
                        // 后台运行
                        Utility.DebugMsg("当前应用处于后台运行中");
                        screenMsgList.add(msg);
                        isBackground = true;
                    }else{
                        // 锁屏
                        Utility.DebugMsg("当前应用处于锁屏状态");
                        screenMsgList.add(msg);
                    }

                    // 改变标题
                    if (!TextUtils.isEmpty(msg.getGroup_name())) {
                        // A group message carrying a name also renames the screen title.
                        title = msg.getGroup_name();
                        titleView.setText(title);
                    }
                    // Clearing msgList makes loadData's offset 0, so the newest page, now
                    // including this message, is loaded again.
                    msgList.clear();
                    // true skips the receipt pass, which was handled above for this message.
                    loadData(true);

                    // Waits 200 ms on a worker thread, then scrollToEnd posts the jump onto the
                    // list's own thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }
                            scrollToEnd();
                        }
                    }).start();

                    // The message counts as viewed because this screen is open.
                    msg.setView_status(1);
                    dao.update(msg);
                    // Updates the conversation entry with the message's own type and the current
                    // title.
                    MessageHelper.saveMsgGroup(msg.getType(), appCode, groupType, groupId, title, otherId, app);
                    String[] argsNames = new String[]{"groupType", "groupId", "otherId", "userId"};
                    String[] argsValues = new String[]{groupType, groupId == null ? null : groupId.toString(), otherId == null ? null : otherId.toString(), currentUser.getUser_id().toString()};
                    // Same four arguments initData broadcasts, so listeners treat it as this
                    // conversation being viewed.
                    BroadcastHelper.getInstance().sendNativeBroadcast(ChatActivity.this, "com.dorderio.parent.chatMsgView", argsNames, argsValues);
                }

            } else if (action.equals("com.dorderio.parent.chatMsgView")) {
                String args = intent.getStringExtra("args");
                // Without arguments the broadcast only means list data changed, and the list is
                // just redrawn below.
                if (args == null || TextUtils.isEmpty(args)) {
                    // 聊天列表数据更新
                } else {
                    // With a message in the arguments, its content type and content replace those
                    // of the matching entry, which is then saved as viewed.
                    Msg dbmsg = Utility.CreateGson().fromJson(args, Msg.class);
                    for (Msg msg : msgList) {
                        if (msg.getId().equals(dbmsg.getId())) {
                            msg.setContent_type(dbmsg.getContent_type());
                            msg.setContent(dbmsg.getContent());
                            chatListAdapter.notifyDataSetChanged();
                            msg.setView_status(1);
                            dao.update(msg);
                            MessageHelper.saveMsgGroup(msg.getType(), appCode, groupType, groupId, title, otherId, app);
                            // Re-announces a change with an empty argument after the row is saved.
                            BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.chatMsgView", "");

                            try{
                                // For file messages, the local copy at file_path is deleted after
                                // the update; failures are only logged.
                                if(msg.getType().equals("im_file")) {
                                    // 删除存储于本地的文件
                                    if(!TextUtils.isEmpty(msg.getFile_path())) {
                                        File file = new File(msg.getFile_path());
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                }
                            }catch (Exception e){
                                Utility.DebugError(e);
                            }

                            break;
                        }
                    }
                }
                // Redraws in every case, including the no-argument one.
                chatListAdapter.notifyDataSetChanged();
            } else if (action.equals("com.dorderio.parent.chatMsgCall")) {
                String args = intent.getStringExtra("args");
                // updateCall broadcasts this action with an empty argument, which matches nothing
                // here.
                if (!TextUtils.isEmpty(args)) {
                    // "group_call" means the message is in the "value" extra and is appended to
                    // the list.
                    if(args.equals("group_call")){
                        String value = intent.getStringExtra("value");
                        Msg groupMsg = Utility.CreateGson().fromJson(value, Msg.class);
                        chatListAdapter.addData(groupMsg, true, false);
                    }else {
                        // Otherwise args is the call message itself, whose content and play_status
                        // replace the matching entry's.
                        Msg tMsg = Utility.CreateGson().fromJson(args, Msg.class);
                        for (Msg msg : msgList) {
                            if (msg.getId().equals(tMsg.getId())) {
                                msg.setContent(tMsg.getContent());
                                msg.setPlay_status(tMsg.getPlay_status());
                                chatListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            } else if (action.equals("com.dorderio.parent.chatFileStart")) {
                // Transfer start: file size and status come from the broadcast and the transferred
                // count restarts at 0, so progress is drawn from zero.
                String args = intent.getStringExtra("args");
                Msg bMsg = Utility.CreateGson().fromJson(args, Msg.class);
                for (Msg msg : msgList) {
                    if (msg.getId().equals(bMsg.getId())) {
                        msg.setFile_size(bMsg.getFile_size());
                        msg.setTransfer_status(bMsg.getTransfer_status());
                        msg.setFile_transferred_size(0L);
                        chatListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else if (action.equals("com.dorderio.parent.chatFileProgress")) {
                // Progress: only the transferred byte count is copied, and the adapter draws
                // progress from it.
                String args = intent.getStringExtra("args");
                Msg bMsg = Utility.CreateGson().fromJson(args, Msg.class);
                for (Msg msg : msgList) {
                    if (msg.getId().equals(bMsg.getId())) {
                        msg.setFile_transferred_size(bMsg.getFile_transferred_size());
                        chatListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else if (action.equals("com.dorderio.parent.chatFileFinish")) {
                String args = intent.getStringExtra("args");
                Msg bMsg = Utility.CreateGson().fromJson(args, Msg.class);
                // Counts the position of the matching entry so onImageClick can open the viewer at
                // the right index.
                int i = 0;
                for (Msg msg : msgList) {
                    if (msg.getId().equals(bMsg.getId())) {
                        // Server id and receiver count are copied first so later receipts and
                        // revokes can use them.
                        msg.setServer_id(bMsg.getServer_id());
                        msg.setReceivers_count(bMsg.getReceivers_count());
                        // A full file transfer success wins; otherwise a thumbnail success is
                        // recorded on its own, which leaves transfer_status unchanged.
                        if (bMsg.getTransfer_status() == MessageHelper.Transfer_status_success) {
                            msg.setFile_transferred_size(bMsg.getFile_transferred_size());
                            msg.setTransfer_status(MessageHelper.Transfer_status_success);
                        } else if (bMsg.getThumbnail_transfer_status() == MessageHelper.Transfer_status_success) {
                            msg.setThumbnail_transferred_size(bMsg.getThumbnail_transferred_size());
                            msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_success);
                        }
                        // For incoming messages, an image opens in the viewer only if the user
                        // tapped it while downloading (isCurPageImg), and any finished file
                        // attachment opens directly.
                        if (msg.getDirectiond().equals("in")) {
                            if (msg.getContent_type().equals("image") && isCurPageImg) {
                                // 图片直接显示
                                onImageClick(i);
                            } else if (msg.getContent_type().equals("file")) {
                                // 其它类型文件直接打开
                                onMsgClick(msg);
                            }
                        }

                        // 保存到文件表
                        if (msg.getTransfer_status() == MessageHelper.Transfer_status_success) {
                            // Only complete transfers are recorded in the file table, tagged with
                            // this conversation and the file's name, path and size.
                            File_record file_record = createFileRecordMsg();
                            file_record.setType(msg.getContent_type());
                            file_record.setFile_path(msg.getFile_path());
                            file_record.setFile_size(msg.getFile_transferred_size());
                            file_record.setFile_name(FileHelper.getFileName(msg.getFile_path()));
                            // A new record with a fresh GUID is inserted for each finished
                            // transfer.
                            recordDao.insert(file_record);
                        }

                        // Redraws after all status changes and possible auto-open.
                        chatListAdapter.notifyDataSetChanged();

                        break;
                    }
                    i++;
                }
            } else if (action.equals("com.dorderio.parent.chatFileFail")) {
                // Transfer failure: the entry shows as failed, which offers a retry through
                // reSendMsg or downloadMsgFile.
                String args = intent.getStringExtra("args");
                Msg bMsg = Utility.CreateGson().fromJson(args, Msg.class);
                for (Msg msg : msgList) {
                    if (msg.getId().equals(bMsg.getId())) {
                        msg.setTransfer_status(MessageHelper.Transfer_status_fail);
                        chatListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else if (action.equals("com.dorderio.parent.attachmentDownloadFinishById")) {
                // A download elsewhere finished; redrawing makes the adapter reread file state.
                chatListAdapter.notifyDataSetChanged();
            } else if (action.equals("com.dorderio.parent.groupDelete")) {
                // Closes the screen; the broadcast's extras are not read.
                finish();
            } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                //判断是否插上了耳机
                int state = intent.getIntExtra("state", 0);
                // "state" 0 means unplugged; any other value means plugged, which also stops
                // playing voice. isInsertEar later selects playback mode 1.
                if (state == 0) {
                    isInsertEar = false;
                } else {
                    isInsertEar = true;
                    // Stops playback when a wired headset is plugged in.
                    stopAudio();// 关闭声音
                }
            } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // 音频输出设备断开
                isInsertEar = false;
                // The audio output was removed, so playback stops.
                stopAudio();// 关闭声音
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                //蓝牙连接广播
                Utility.DebugMsg("蓝牙已连接");
                // Any ACL connect or disconnect toggles isBloothEar, which makes the next voice
                // playback use mode 2.
                isBloothEar = true;
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                //蓝牙未连接广播
                Utility.DebugMsg("蓝牙连接已断开");
                isBloothEar = false;
            }
        }
    }

    // 百度定位监听器
    class ChatLocationListener implements BDLocationListener {
        /**
         * Loading dialog shown while locating; it is dismissed on the main thread when a fix
         * arrives.
         */
        private ProgressDialog pd;
        LocationClient client;

        /**
         * Holds the client so it can be stopped after one result, even a failing one.
         */
        public ChatLocationListener(LocationClient client, ProgressDialog pd) {
            this.client = client;
            this.pd = pd;
        }

        /**
         * Validates one location fix and sends it as a location message; any failure is shown as a
         * toast carrying the exception text.
         */
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            try {
                // The inner try turns validation errors into a toast; the outer try exists so the
                // finally block always stops the client.
                try {
                    if (pd != null) {
                        // Dialog dismissal is posted to the main looper.
                        ChatActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, ChatActivity.this);
                            }
                        });
                    }
                    // Coordinates that are both Double.MIN_VALUE, or both 0, count as no fix; the
                    // exception text starts with "0," for this case.
                    if ((bdLocation.getLatitude() == Double.MIN_VALUE && bdLocation.getLongitude() == Double.MIN_VALUE) || (bdLocation.getLatitude() == 0 && bdLocation.getLongitude() == 0)) {
                        throw new Exception("0,位置返回结果无效");
                    }
                    int locType = bdLocation.getLocType();
                    // Only GPS, network, offline and cache results are accepted; any other type
                    // throws with text starting "1,".
                    if (locType == BDLocation.TypeGpsLocation // GPS定位结果
                            || locType == BDLocation.TypeNetWorkLocation // 网络定位结果
                            || locType == BDLocation.TypeOffLineLocation// 离线定位结果
                            || locType == BDLocation.TypeCacheLocation
                            ) {
                        // 正确的定位类型：161=网络定位结果，66=离线定位结果，61=GPS定位结果，65=定位缓存
                    } else {
                        throw new Exception("1,位置信息类型无效");
                    }

                    // Content format is "longitude,latitude,android"; onMsgClick splits on commas
                    // and reads the parts back in this order. Example: longitude 116.4, latitude
                    // 39.9 gives "116.4,39.9,android".
                    String locMsg = bdLocation.getLongitude() + "," + bdLocation.getLatitude() + ",android";// 经度和纬度

                    // Reuses the normal send path, so the location is stored, listed and sent like
                    // text.
                    sendLocationMsg(locMsg);
                } catch (Exception e) {
                    try {
                        ApplicationHelper.toastLong(ChatActivity.this, "获取位置信息失败：" + e.getMessage());
                    } catch (Exception ex) {
                        Utility.DebugError(ex);
                    }
                }
            } finally {
                // 无论中间是否出错，都要结束，不然无法获取下一次
                try {
                    // Stop errors are ignored so they cannot escape the callback.
                    client.stop();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Wires the keyboard bar (input, emoticons, voice recording, apps grid) and the message list
     * with its adapter; onCreate calls this before loadData.
     */
    public void findView() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Pull-down reaches onRefresh on this activity.
        swipeRefreshLayout.setOnRefreshListener(this);

        kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
        // 配置键盘
        kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));

        LayoutInflater inflater = (LayoutInflater) ChatActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Fixed button in the bottom-right of the keyboard bar; its click calls kv_bar.del().
        View toolBtnView = inflater.inflate(R.layout.view_toolbtn_right_simple, null);
        toolBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kv_bar.del();
            }
        });

        kv_bar.addFixedView(toolBtnView, true);// 右下角固定按钮

        // 设置语音录制
        kv_bar.setAudioRecorder(new AudioRecorder(currentUser.getCacheDir() + "voice/", this));
        // 设置回调
        kv_bar.setRecordListener(new RecordButton.RecordListener() {
            // A finished recording arrives with its file path and length in seconds.
            @Override
            public void recordEnd(final String filePath, final int second) {
                // Posted to the main looper so list and view updates in sendFileMsg run on the
                // main thread whatever thread calls recordEnd.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendFileMsg(filePath, "voice", second);
                    }
                });
            }

            @Override
            public void recordStart() {
                // 停之前播放的语音
                if (lastPlayMsg != null && lastPlayMsg.getPlay_status() != null && lastPlayMsg.getPlay_status() == 1) {
                    // Starting a recording stops any voice message that is playing, in the same
                    // way stopAudio does.
                    lastPlayMsg.setPlay_status(2);
                    dao.update(lastPlayMsg);
                    MediaHelper.StopVoicePlay(ChatActivity.this);
                    chatListAdapter.notifyDataSetChanged();
                }
            }
        });

        // 添加应用在+号中
        View view = inflater.inflate(R.layout.view_apps, null);
        // Adds the apps panel shown behind the + button.
        kv_bar.add(view);

        GridView gv_apps = (GridView) view.findViewById(R.id.gv_apps);
        gv_apps.setNumColumns(4);
        ArrayList<AppBean> mAppBeanList = new ArrayList<AppBean>();
        // Names and icons come from parallel resource arrays; item index i uses entry i of each.
        String[] funcArray = getResources().getStringArray(R.array.apps_func);
        String[] funcIconArray = getResources().getStringArray(R.array.apps_func_icon);
        int size = funcArray.length;
        // Group chats show one item fewer and give the new last item the "group_call" icon.
        // Example: with 8 entries, a group sees 7, and index 6 gets the group-call icon.
        if (!TextUtils.isEmpty(groupType)) {
            size = funcArray.length - 1; // 群聊去掉最后一项
            funcIconArray[size - 1] = "group_call";// 群聊使用群呼图标
        }
        for (int i = 0; i < size; i++) {
            AppBean bean = new AppBean();
            bean.setId(i);
            bean.setIcon(funcIconArray[i]);
            bean.setFuncName(funcArray[i]);
            mAppBeanList.add(bean);
        }
        gv_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions must follow the order of the apps_func array: photo, camera, file,
                // location, scan, video, voice call or group call, video call.
                switch (position) {
                    case 0://照片
                        // Photo picker with at most 9 selections; results come back through the
                        // PhotoSelector request code.
                        MediaHelper.SelectorPhoto(ChatActivity.this, 9, true);
                        break;
                    case 1://相机
                        // Camera, scanner, video recording and calls are refused while a call is
                        // in progress; isWorking shows a toast.
                        if (!isWorking()) {
                            MediaHelper.CatchPicture(ChatActivity.this, true);
                        }
                        break;
                    case 2://文件
                        // File picker with at most 9 files; its result can also carry net-disk
                        // items.
                        MediaHelper.SelectorFiles(ChatActivity.this, 9, true, false, true);
                        break;
                    case 3://位置
                        // A new location client per tap; the listener stops it after one result.
                        LocationClient locationClient = LocationHelper.GetLocationClient(ChatActivity.this, 0, true);
                        ChatLocationListener cll = new ChatLocationListener(locationClient, UIHelper.showLoadingDialog(ChatActivity.this, "正在获取位置，请稍候...."));
                        locationClient.registerLocationListener(cll);
                        // The result arrives in ChatLocationListener.onReceiveLocation.
                        locationClient.start();
                        break;
                    case 4://扫描
                        if (!isWorking()) {
                            MediaHelper.BarcodeScanner(ChatActivity.this);
                        }
                        break;
                    case 5: {// 拍摄视频
                        if (!isWorking()) {
                            Intent intent = new Intent(ChatActivity.this, VideoActivity.class);
                            // The recorded video returns through the VideoRecord request code and
                            // is sent only if its length is non-zero.
                            startActivityForResult(intent, MediaHelper.ActivityRequestCode.VideoRecord.value());
                            ChatActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);// 渐渐显示
                        }
                        break;
                    }
                    case 6://语音通话或群呼
                        // Network state "no" blocks calls with an alert.
                        if (DeviceHelper.GetNetState(app.getApplicationContext()).equals("no")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(ChatActivity.this, "当前网络不可用,请检查网络设置");
                                }
                            });
                            // Leaves the click handler without starting a call.
                            return;
                        }
                        if (TextUtils.isEmpty(groupType)) {
                            // One-to-one position 6 is a voice call started through onConverse.
                            onConverse("语音");
                        } else {
                            if (!isWorking()) {
                                // In a group, a prepared message (not saved here) goes to the
                                // caller picker, which chooses group members to ring.
                                final Msg msg = createNewSendMsg();
                                Intent intent = new Intent(ChatActivity.this, SelectCallerListActivity.class);
                                intent.putExtra("groupId", groupId.toString());
                                intent.putExtra("groupType", groupType);
                                intent.putExtra("type", "selectUsers");
                                intent.putExtra("msg", msg);
                                startActivity(intent);
                            }
                        }
                        break;
                    case 7://视频通话
                        if (DeviceHelper.GetNetState(app.getApplicationContext()).equals("no")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(ChatActivity.this, "当前网络不可用,请检查网络设置");
                                }
                            });
                            return;
                        }
                        // Video call; only reachable when the group chat has not dropped the last
                        // item.
                        onConverse("视频");
                        break;
                }
            }
        });
        // The adapter takes the bean list built above, so the grid shows the trimmed list in group
        // chats.
        AppsAdapter adapter = new AppsAdapter(this, mAppBeanList);
        gv_apps.setAdapter(adapter);

        // 表情工具栏点击
        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
                // Toolbar positions 3, 4 and 5 open the matching extension page; other positions
                // are left to the bar itself.
                if (position == 3) {
                    // 扩展区域
                    kv_bar.show(3);
                } else if (position == 4) {
                    // 扩展区域
                    kv_bar.show(4);
                } else if (position == 5) {
                    // 扩展区域
                    kv_bar.show(5);
                }
            }
        });
        // 表情翻页
        kv_bar.getEmoticonsPageView().addIViewListener(
                new IView() {
                    @Override
                    public void onItemDisplay(EmoticonBean bean) {
                    }

                    @Override
                    public void onItemClick(EmoticonBean bean) {
                        // Event type 2 marks a custom emoticon, for which nothing is done yet.
                        if (bean.getEventType() == 2L) {
                            // 自定义表情
                        }
                    }

                    @Override
                    public void onPageChangeTo(int position) {

                    }
                });
        // 表情盘监听
        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {

            @Override
            public void OnKeyBoardStateChange(int state, int height) {
                // Opening or closing the keyboard or panel changes the list height, so it jumps
                // back to the newest message.
                scrollToEnd();
            }

            @Override
            public void OnSendBtnClick(String msg) {
                // The send button passes the typed text; sendTextMsg ignores an empty string.
                sendTextMsg(msg);
            }

            @Override
            public void OnVideoBtnClick() {
            }

            @Override
            public void OnMultimediaBtnClick() {
            }
        });

        // 聊天列表
        lv_chat = (ListView) findViewById(R.id.list_msg);

        // 监听正在滚动
        lv_chat.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fling and touch scroll both mark the list as scrolling so scrollToEnd leaves it
                // alone; idle clears the flag.
                switch (scrollState) {
                    case SCROLL_STATE_FLING:
                        // 滑动
                        isLvChatScrolling = true;
                        break;
                    case SCROLL_STATE_IDLE:
                        // 停止
                        isLvChatScrolling = false;
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        // 正在触摸滚动
                        isLvChatScrolling = true;
                        // Touch scrolling also closes the emoticon or apps panel.
                        kv_bar.hideAutoView();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The adapter gets msgList itself, so in-place changes by Receiver branches appear after
        // notifyDataSetChanged.
        chatListAdapter = new ChattingListAdapter(this, msgList);
        lv_chat.setAdapter(chatListAdapter);
    }

    // 聊天列表中的通话消息点击
    public void onConverse(String type, int position) {
        // Called from a call entry in the list. An unread call message (play_status 0) is marked 2
        // before the call starts.
        if (!isWorking()) {
            Msg tMsg = msgList.get(position);
            if (tMsg.getPlay_status() == 0) {
                tMsg.setPlay_status(2);
                dao.update(tMsg);
                chatListAdapter.notifyDataSetChanged();
            }
            onConverse(type);
        }
    }

    // 发起通话
    public void onConverse(String type) {
        // Records an outgoing "call" message, then opens ConverseActivity as caller; the request
        // code picks the audio or video result branch.
        if (!isWorking()) {
            // Content is "发起" + type + "通话", e.g. type "语音" gives "发起语音通话".
            Msg callMsg = updateCall("发起" + type + "通话");

            Intent intent = new Intent(ChatActivity.this, ConverseActivity.class);
            // The otherId extra holds the peer id in one-to-one chats and the group id in groups.
            intent.putExtra("otherId", TextUtils.isEmpty(groupType) ? otherId : groupId);
            intent.putExtra("sendId", callMsg.getId());
            intent.putExtra("type", type);
            intent.putExtra("groupType", groupType);
            intent.putExtra("isReceiver", false);
            // "视频" selects VideoCall; any other type uses AudioCall.
            int requestCode = MediaHelper.ActivityRequestCode.AudioCall.value();
            if (type.equals("视频")) {
                requestCode = MediaHelper.ActivityRequestCode.VideoCall.value();
            }
            startActivityForResult(intent, requestCode);
            ChatActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);// 渐渐显示
            kv_bar.hideAutoView();
        }
    }

    // 是否正在通话中
    private boolean isWorking() {
        // A call is treated as in progress while the FloatService is running; callers skip their
        // action when this returns true.
        boolean working = false;
        if (ServiceHelper.isServiceWork(ChatActivity.this, "com.dorderio.parent.ui.webrtc.FloatService")) {
            Toast.makeText(ChatActivity.this, "当前正在通话中,无法使用此功能", Toast.LENGTH_SHORT).show();
            working = true;
        }

        return working;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            // Forward target chosen: a new outgoing message copies content, type and file data
            // from lastForwardMsg and is addressed to the returned group or user.
            if (requestCode == 1000) {
                final String rGroupType = data.getStringExtra("groupType");
                String rGroupId = data.getStringExtra("groupId");
                String rGroupName = data.getStringExtra("groupName");
                String rOtherId = data.getStringExtra("otherId");
                final Msg msg = createNewSendMsg();
                msg.setGroup_name(rGroupName);
                msg.setType(lastForwardMsg.getType());
                // App code and record id belong to this screen's context, so they are cleared for
                // the forwarded copy.
                msg.setApp_code(null);
                msg.setRecord_id(null);
                msg.setContent(lastForwardMsg.getContent());
                msg.setContent_type(lastForwardMsg.getContent_type());
                msg.setGroup_id(TextUtils.isEmpty(rGroupId) ? null : Integer.valueOf(rGroupId));
                msg.setGroup_type(rGroupType);
                msg.setReceiver_id(TextUtils.isEmpty(rOtherId) ? null : Integer.valueOf(rOtherId));
                msg.setTransfer_status(MessageHelper.Transfer_status_working);
                msg.setFile_transferred_size(0L);
                msg.setFile_path(lastForwardMsg.getFile_path());
                msg.setFile_size(lastForwardMsg.getFile_size());
                msg.setSeconds(lastForwardMsg.getSeconds());
                // Outgoing originals reuse their thumbnail fields. For incoming images a new 100dp
                // thumbnail is built from the downloaded file; other incoming types get no
                // thumbnail.
                if(lastForwardMsg.getDirectiond().equals("out")) {
                    msg.setThumbnail(lastForwardMsg.getThumbnail());
                    msg.setThumbnail_size(lastForwardMsg.getThumbnail_size());
                    msg.setThumbnail_path(lastForwardMsg.getThumbnail_path());
                    msg.setThumbnail_transfer_status(lastForwardMsg.getThumbnail_transfer_status());
                    msg.setThumbnail_transferred_size(lastForwardMsg.getThumbnail_transferred_size());
                }else{
                    if(lastForwardMsg.getContent_type().equals("image")) {
                        String tPath = BitmapHelper.compressBitmap(this, currentUser.getUser_id().toString(), lastForwardMsg.getFile_path(), "timg"
                                , DensityHelper.dip2px(this, 100), DensityHelper.dip2px(this, 100), false);
                        msg.setThumbnail(1);
                        msg.setThumbnail_path(tPath);
                        msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_success);
                        msg.setThumbnail_size(FileHelper.getFileSize(tPath));
                        msg.setThumbnail_transferred_size(msg.getThumbnail_size());
                    }else{
                        msg.setThumbnail(0);
                    }
                }
                // Saved but not added to msgList, since the target may be another conversation.
                dao.insert(msg);
                // Files go through sendFile and other messages through sendChatMsg on a worker
                // thread, followed by the "已转发" toast.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (msg.getType().equals("im_file")) {
                            MessageHelper.sendFile(app, msg);
                        } else {
                            MessageHelper.sendChatMsg(app, msg);
                        }
                        ApplicationHelper.toastShort(ChatActivity.this, "已转发");
                    }
                }).start();
            } else if(requestCode==1001) {
                // VIewGroupChat sets isFinish when this screen should close.
                boolean isFinish = data.getBooleanExtra("isFinish", false);
                if(isFinish) {
                    finish();
                }
            }else if (requestCode == 1002) {
                // look and folderId come from the net-disk folder picker; both default to 0.
                int look = data.getIntExtra("look", 0);
                int folderId = data.getIntExtra("folderId", 0);

                // The request saves the server copy of currentAsMsg into the chosen folder.
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                reqMap.put("folderId",folderId);
                reqMap.put("msgId",currentAsMsg.getServer_id());

                NetdiskUtil util = new NetdiskUtil(this);
                util.saveAsNetdisk(look, reqMap, new NetdiskUtil.OnNetdiskResultListener() {
                    @Override
                    public void onResult(final int code, final String message) {
                        ChatActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Code 0 shows success, -1 an alert with the message, and -2 a
                                // toast only when the message is non-empty; the callback is posted
                                // to the main looper first.
                                if (code == 0) {
                                    // 提示保存成功
                                    Toast.makeText(ChatActivity.this, "已成功保存到网盘", Toast.LENGTH_SHORT).show();
                                } else if (code == -1) {
                                    ApplicationHelper.Alert(ChatActivity.this, message);
                                } else if (code == -2) {
                                    if (!TextUtils.isEmpty(message)) {
                                        Toast.makeText(ChatActivity.this, message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                });
            } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                // An empty or missing selection returns without sending.
                if (data == null || data.getExtras() == null) {
                    return;
                }
                String type = data.getExtras().getString("type");
                List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                if (photos == null || photos.isEmpty()) {
                    return;
                }
                // Each photo is sent separately as an image message from its original path.
                for (PhotoModel model : photos) {
                    sendFileMsg(model.getOriginalPath(), "image",null);
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress.value()) {
                // The camera's output path is read back from the content store, then compressed
                // with 1024 by 1024 bounds before sending.
                String path = CommonUtils.query(app.getApplicationContext(), MediaHelper.PicturePath);
                path = BitmapHelper.compressBitmap(this, app.getCurrentUser(false).getUser_id().toString(), path, "jpg", 1024, 1024, false);
                sendFileMsg(path, "image", null);
            } else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                if (data != null) {
                    // Local paths are sent as plain file messages.
                    List<String> paths = (List<String>) data.getSerializableExtra("data");
                    for (String path : paths) {
                        sendFileMsg(path, "file", null);
                    }
                    // Net-disk items are sent by reference through the server rather than
                    // uploaded.
                    if(data.hasExtra("netdisk")) {
                        List<NetDiskInfo> disks =(List<NetDiskInfo>)data.getSerializableExtra("netdisk");
                        for(NetDiskInfo info : disks){
                            sendFileFromNetDisk(info);
                            // Pauses 100 ms between net-disk items on the main thread, so n items
                            // hold it for about n times 100 ms.
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Utility.DebugError(e);
                            }
                        }
                    }
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.BarScanner.value()) {
                // A scanned code is sent as an ordinary text message.
                String value = data.getExtras().getString("value");
                sendTextMsg(value);
            } else if (requestCode == MediaHelper.ActivityRequestCode.VideoRecord.value()) {
                String path = data.getExtras().getString("path");
                int second = data.getExtras().getInt("second", 0);
                // A recording of 0 seconds is not sent.
                if (second != 0) {
                    sendFileMsg(path, "video", second);
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.AudioCall.value()) {
                String content = data.getStringExtra("content");
            } else if (requestCode == MediaHelper.ActivityRequestCode.VideoCall.value()) {
                String content = data.getStringExtra("content");
            }
        }
    }

    /**
     * Adds an outgoing "call" message to the database and list, refreshes the conversation entry,
     * and returns it so the caller can pass its id to the call screen.
     */
    private Msg updateCall(String content) {
        Msg callMsg = createNewSendMsg();
        callMsg.setType("im_msg");
        callMsg.setContent(content);
        callMsg.setContent_type("call");
        // Inserted before showing so later updates by id find the row.
        dao.insert(callMsg);
        chatListAdapter.addData(callMsg, true, false);

        scrollToEnd();

        MessageHelper.saveMsgGroup("im_msg", appCode, groupType, groupId, groupName, otherId, app);

        // Announces the call entry with an empty argument.
        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.chatMsgCall", "");

        return callMsg;
    }

    // 聊天列表点击
    public void onListViewItemClick(View view) {
        // A tap on the message list closes the emoticon or apps panel.
        kv_bar.hideAutoView();
    }

    /**
     * File-table record tied to this conversation with a new GUID and category "聊天"; the caller
     * fills type, path, size and name.
     */
    private File_record createFileRecordMsg() {
        File_record file_record = new File_record();
        file_record.setId(Utility.GetGUID());
        file_record.setOrg_id(currentUser.getOrg_id());
        file_record.setUser_id(currentUser.getUser_id());
        file_record.setOther_id(otherId);
        file_record.setGroup_id(groupId);
        file_record.setGroup_type(groupType);
        file_record.setGroup_name(groupName);
        file_record.setCreate_time(new Date());
        file_record.setCategory("聊天");
        return file_record;
    }

    /**
     * Base for every outgoing message: addressed from this conversation's fields, stamped with the
     * current user, and marked as in transfer.
     */
    public Msg createNewSendMsg() {
        Msg msg = new Msg();
        msg.setGroup_id(groupId);
        msg.setGroup_type(groupType);
        msg.setGroup_name(groupName);
        msg.setApp_code(appCode);
        msg.setCreate_time(new Date());
        // "out" keeps these messages out of read(), which acknowledges only "in" messages.
        msg.setDirectiond("out");
        // Local GUID id; the server id is filled in later by the send-success or file-finish
        // broadcasts.
        msg.setId(Utility.GetGUID());
        // msg_time uses the server clock from ServerHelper so ordering matches incoming messages.
        msg.setMsg_time(ServerHelper.GetServerTime(app));
        msg.setOrg_id(currentUser.getOrg_id());
        // Null in a group chat, where the group fields address the message.
        msg.setReceiver_id(otherId);
        msg.setRecord_id(recordId);
        msg.setSender_id(currentUser.getUser_id());
        msg.setSender_name(currentUser.getName());
        msg.setSender_sex(currentUser.getSex());
        msg.setSender_head_id(currentUser.getHead_id());
        msg.setTransfer_status(MessageHelper.Transfer_status_working);
        msg.setUser_id(currentUser.getUser_id());
        // Own messages are already viewed and read (play_status 2), so they never count as unread.
        msg.setView_status(1);
        msg.setPlay_status(2);
        return msg;
    }

    // 发送文本消息
    public void sendTextMsg(String msg) {
        // Empty text is ignored. The row is inserted and listed before sending so broadcasts that
        // look it up by id can find it.
        if (!TextUtils.isEmpty(msg)) {
            final Msg textMsg = createNewSendMsg();
            textMsg.setType("im_msg");
            textMsg.setContent(msg);
            textMsg.setContent_type("text");
            // Persisted before the network attempt, so a failed send stays in history for
            // resending.
            dao.insert(textMsg);
            chatListAdapter.addData(textMsg, true, false);
            scrollToEnd();
            kv_bar.clearEditText();

            // Network send runs off the main thread; its result comes back through the
            // sendChatMsgSuccess or sendChatMsgFail broadcast.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MessageHelper.sendChatMsg(app, textMsg);
                }
            }).start();
        }
    }

    // 发送位置消息
    public void sendLocationMsg(String msg) {
        // Same flow as sendTextMsg with content_type "location"; the content is the comma string
        // built by ChatLocationListener.
        if (!TextUtils.isEmpty(msg)) {
            final Msg textMsg = createNewSendMsg();
            textMsg.setType("im_msg");
            textMsg.setContent(msg);
            textMsg.setContent_type("location");
            dao.insert(textMsg);
            chatListAdapter.addData(textMsg, true, false);
            scrollToEnd();
            // Also clears the input box, as the text path does.
            kv_bar.clearEditText();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    MessageHelper.sendChatMsg(app, textMsg);
                }
            }).start();
        }
    }

    // 发送文件消息
    public void sendFileMsg(String filePath, String fileType, Integer seconds) {
        // Needs both a path and a type; seconds is set for voice and video and null otherwise.
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(fileType)) {
            final Msg fileMsg = createNewSendMsg();
            // The visible content is the file name.
            fileMsg.setContent(FileHelper.getFileName(filePath));
            fileMsg.setType("im_file");
            fileMsg.setContent_type(fileType);
            fileMsg.setFile_path(filePath);
            fileMsg.setSeconds(seconds);
            fileMsg.setFile_size(FileHelper.getFileSize(filePath));
            fileMsg.setFile_transferred_size(0L);

            // Images get a thumbnail with 100dp bounds at send time, already marked transferred,
            // so the list can draw it before the upload finishes.
            if (fileType.equals("image")) {
                String tPath = BitmapHelper.compressBitmap(this, currentUser.getUser_id().toString(), filePath, "timg"
                        , DensityHelper.dip2px(this, 100), DensityHelper.dip2px(this, 100), false);

                // Width and height come from decoding the thumbnail's bounds, so they are the
                // thumbnail's size, not the original's.
                BitmapFactory.Options options = BitmapHelper.getBitmapOptions(tPath);
                fileMsg.setWidth(options.outWidth);
                fileMsg.setHeight(options.outHeight);

                fileMsg.setThumbnail(1);
                fileMsg.setThumbnail_path(tPath);
                fileMsg.setThumbnail_transfer_status(MessageHelper.Transfer_status_success);
                fileMsg.setThumbnail_size(FileHelper.getFileSize(tPath));
                fileMsg.setThumbnail_transferred_size(fileMsg.getThumbnail_size());
            }else{
                fileMsg.setThumbnail(0);
            }
            // The row exists before the upload thread starts, so chatFileStart, Progress, Finish
            // and Fail can find it by id.
            dao.insert(fileMsg);
            chatListAdapter.addData(fileMsg, true, false);
            kv_bar.clearEditText();

            // Upload runs off the main thread; its progress returns through the chatFile
            // broadcasts.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MessageHelper.sendFile(app, fileMsg);
                }
            }).start();

            // Jumps to the bottom after the message is listed.
            scrollToEnd();
        }
    }

    // 重新发送消息
    public void reSendMsg(Msg msg) {
        // Retries a failed send: the status returns to in-transfer and is redrawn before the
        // worker thread starts.
        final Msg finalMsg = msg;
        msg.setTransfer_status(MessageHelper.Transfer_status_working);
        dao.update(msg);
        chatListAdapter.notifyDataSetChanged();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (finalMsg.getType().equals("im_file")) {
                    // A non-empty location_addr on a file message holds net-disk info saved by a
                    // failed net-disk send, so the retry goes through the net-disk service again.
                    if(!TextUtils.isEmpty(finalMsg.getLocation_addr())){
                        // 网盘文件
                        NetDiskInfo info = Utility.CreateGson().fromJson(finalMsg.getLocation_addr(), NetDiskInfo.class);
                        // Parsed back from the JSON stored by sendChatFromDiskFile.
                        sendChatFromDiskFile(info,finalMsg);
                    }else {
                        // Ordinary file messages are uploaded again.
                        MessageHelper.sendFile(app, finalMsg);
                    }
                } else if (finalMsg.getType().equals("im_msg")) {
                    MessageHelper.sendChatMsg(app, finalMsg);
                }
            }
        }).start();
    }

    // 下载消息附件
    public void downloadMsgFile(Msg msg) {
        // Messages without a server id cannot be fetched, so nothing happens.
        if (msg.getServer_id() != null) {
            msg.setTransfer_status(MessageHelper.Transfer_status_working);
            dao.update(msg);
            chatListAdapter.notifyDataSetChanged();

            // Downloads into the message's file_path with the trailing argument 0.
            IMHelper.receiveFile(app, msg.getServer_id(), msg.getFile_path(), 0);
        }
    }

    // 图片点击事件
    public void onImageClick(int position) {
        // Images shown in the list: incoming ones are downloaded when not yet received, failed, or
        // missing on disk, and browsed otherwise. Outgoing ones with a thumbnail flag are
        // downloaded again if the file is gone.
        Msg msg = msgList.get(position);
        String direction = msg.getDirectiond();
        int transferStatus = msg.getTransfer_status();

        // isCurPageImg is set so the download-finished broadcast can open the viewer
        // automatically.
        if (direction.equals("in")) {
            isCurPageImg = true;
            if (transferStatus == MessageHelper.Transfer_status_success) {
                if(!new File(msg.getFile_path()).exists()) {
                    downloadMsgFile(msg);// 重新下载
                }else{
                    browse(position);
                }
            } else if (transferStatus == MessageHelper.Transfer_status_no) {
                downloadMsgFile(msg);
            } else if (transferStatus == MessageHelper.Transfer_status_fail) {
                downloadMsgFile(msg);// 重新下载
            }
        } else {
            // Outgoing images without a thumbnail flag go straight to browse, which alerts if the
            // file is missing.
            if(msg.getThumbnail()==1){
                if(!new File(msg.getFile_path()).exists()) {
                    downloadMsgFile(msg);// 重新下载
                }else{
                    browse(position);
                }
            }else{
                browse(position);
            }
        }
    }

    // 消息点击事件
    public void onMsgClick(Msg msg) {
        // Opens a message by content type, downloading first when an incoming attachment is not
        // ready.
        String direction = msg.getDirectiond();
        int transferStatus = msg.getTransfer_status();
        // Index in msgList where auto-play starts; -1 if the message is not in the list.
        final int position = msgList.indexOf(msg);
        String addr = null;
        // Voice: refused during a call.
        if (msg.getContent_type().equals("voice")) {
            // 播放/暂停音频
            if (!isWorking()) {
                if (direction.equals("in")) {
                    if (transferStatus == MessageHelper.Transfer_status_success) {
                        // Unread incoming voice starts auto-play from this message onward.
                        if (msg.getPlay_status() == 0) {// 自动播放未播放的语音
                            // 连续播放未播放的消息,单线程
                            // 播放时自动设为已读
                            final List<Msg> playList = new ArrayList<Msg>(msgList);
                            // Works on a snapshot of msgList. For each later incoming voice that
                            // is unread and fully received, it posts a receipt and play on the
                            // main thread, then sleeps the clip length plus 500 ms. Example: a
                            // 4-second clip gives 4500 ms before the next one.
                            voiceThread = new Thread() {
                                @Override
                                public void run() {
                                    for (int i = position; i < playList.size(); i++) {
                                        final Msg m = playList.get(i);
                                        // Messages that are not unread, received incoming voice
                                        // are skipped without a pause.
                                        if (m.getDirectiond().equals("in") &&
                                                m.getContent_type().equals("voice") &&
                                                m.getPlay_status() == 0 &&
                                                m.getTransfer_status() == MessageHelper.Transfer_status_success) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // onDestroy nulls voiceThread, so steps posted after
                                                    // that do nothing.
                                                    if (voiceThread != null) {
                                                        readMsg(m);
                                                        playOrStopVoice(m);
                                                    }
                                                }
                                            });
                                            try {
                                                Thread.sleep(m.getSeconds() * 1000 + 500);
                                            } catch (InterruptedException e) {
                                                Utility.DebugError(e);
                                            }
                                        }
                                    }
                                }
                            };
                            voiceThread.start();
                        } else {
                            // An already-read voice message toggles between play and stop.
                            playOrStopVoice(msg);
                        }
                    } else if (transferStatus == MessageHelper.Transfer_status_no) {
                        downloadMsgFile(msg);
                    } else if (transferStatus == MessageHelper.Transfer_status_fail) {
                        downloadMsgFile(msg);// 重新下载
                    }
                } else {
                    // Outgoing voice plays from its local file.
                    playOrStopVoice(msg);
                }
            }
        } else if (msg.getContent_type().equals("image")) {
            // 直接查看
            if (direction.equals("in")) {
                // Incoming images open in the single-image viewer once received; other states
                // start a download.
                if (transferStatus == MessageHelper.Transfer_status_success) {
                    browse(msg.getFile_path());
                } else if (transferStatus == MessageHelper.Transfer_status_no) {
                    downloadMsgFile(msg);
                } else if (transferStatus == MessageHelper.Transfer_status_fail) {
                    downloadMsgFile(msg);// 重新下载
                }
            } else {
                browse(msg.getFile_path());
            }
        } else if (msg.getContent_type().equals("file")) {
            // 打开
            if (direction.equals("in")) {
                // Received incoming files open with a matching app and, if still unread, get a
                // receipt.
                if (transferStatus == MessageHelper.Transfer_status_success) {
                    openMsgFile(msg.getFile_path(), null);
                    // Only the first opening of an unread file sends a receipt.
                    if (msg.getPlay_status() == 0) {
                        readMsg(msg);
                    }
                } else if (transferStatus == MessageHelper.Transfer_status_no) {
                    downloadMsgFile(msg);
                } else if (transferStatus == MessageHelper.Transfer_status_fail) {
                    downloadMsgFile(msg);// 重新下载
                }
            } else {
                // Own files missing on disk are downloaded again before they can be opened.
                if(!new File(msg.getFile_path()).exists()){
                    downloadMsgFile(msg);// 重新下载
                }else {
                    openMsgFile(msg.getFile_path(), null);
                }
            }
        } else if (msg.getContent_type().equals("location")) {
            // 跳转地图
            String[] locs = msg.getContent().split(",");
            // Parts are read as stored: longitude, latitude, then the source tag. A two-part
            // string passes addr, which is null.
            LatLng ll = LocationHelper.convertLocation(Double.parseDouble(locs[0]), Double.parseDouble(locs[1]), locs.length > 2 ? locs[2] : addr);
            ApplicationHelper.openMap(this, ll.longitude, ll.latitude);
        } else if (msg.getContent_type().equals("video")) {
            // 播放视频
            if (!isWorking()) {
                // Video: refused during a call; incoming videos play only once received.
                if (direction.equals("in")) {
                    if (transferStatus == MessageHelper.Transfer_status_success) {
                        playVideo(msg);
                    } else if (transferStatus == MessageHelper.Transfer_status_no) {
                        downloadMsgFile(msg);
                    } else if (transferStatus == MessageHelper.Transfer_status_fail) {
                        downloadMsgFile(msg);// 重新下载
                    }
                }else{
                    playVideo(msg);
                }
            }
        }
    }

    // 撤回消息
    public void revokeMsg(final int position) {
        // Asks the server to revoke the message by its server id. On success the entry becomes a
        // local notice; otherwise the server message or the exception text is shown.
        final Msg msg = msgList.get(position);
        // The network call runs off the main thread, and every UI reaction is posted back through
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ChatActivity.this), true);
                reqMap.put("msgId", msg.getServer_id());
                try {
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "chat/revokeMsg", reqMap, Utility.GetApplication(ChatActivity.this));
                    // Code "0" means the server accepted the revoke.
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Direction "in" with content_type "notice" makes the row a
                                    // notice, and it no longer counts as an outgoing message.
                                    msg.setDirectiond("in");
                                    msg.setContent_type("notice");
                                    msg.setContent("你撤回了一条消息");
                                    dao.update(msg);
                                    chatListAdapter.notifyDataSetChanged();

                                    MessageHelper.saveMsgGroup("im_msg", appCode, groupType, groupId, groupName, otherId, app);

                                    BroadcastHelper.getInstance().sendNativeBroadcast(ChatActivity.this, "com.dorderio.parent.chatMsgView", "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // A failure without a message text is only silent.
                        if (resMap.containsKey("message") && resMap.get("message") != null) {
                            Utility.DebugMsg(resMap.get("message").toString());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(ChatActivity.this, resMap.get("message").toString());
                                }
                            });
                        }
                    }
                } catch (final Exception e) {
                    // Network or parsing errors show "撤回失败: " plus the exception message.
                    Utility.DebugError(e);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChatActivity.this, "撤回失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    // 人信发送
    public void sendRenxin(Msg msg) {
        // File messages need their local file; other types open the send screen directly.
        if (msg.getType().equals("im_file") && !new File(msg.getFile_path()).exists()) {
            ApplicationHelper.Alert(ChatActivity.this, "文件不存在");
        } else {
            Intent intent = new Intent(this, RenXinSendActivity.class);
            intent.putExtra("chatMsg", msg);
            startActivity(intent);
        }
    }

    // 另存网盘
    public void saveAsNetdisk(Msg msg) {
        // Kept until request code 1002 returns with the chosen folder.
        currentAsMsg = msg;
        Intent intent = new Intent(this, SelectDiskFileActivity.class);
        intent.putExtra("type", "saveFile");
        startActivityForResult(intent, 1002);
    }

    // 查看已读
    public void onViewMsgStatusList(int position){
        // The receipt list only exists for group chats; in one-to-one chats nothing happens.
        Msg msg = msgList.get(position);
        if(!TextUtils.isEmpty(groupType)) {
            Intent intent = new Intent(this, MsgReceiveListActivity.class);
            intent.putExtra("serverId", msg.getServer_id());
            intent.putExtra("groupId", groupId.toString());
            intent.putExtra("groupType", groupType);
            startActivity(intent);
        }
    }

    // 读取消息
    public void readMsg(Msg msg) {
        // Single-message form of the receipt call.
        readMsg(msg, null);
    }

    /**
     * Sends a read receipt to the server service "readMsg" on a worker thread, for one message or
     * a batch. On success the play_status of the affected rows is updated on the main thread; a
     * failure only logs, leaving them at 0 so a later read() pass sends them again.
     */
    public void readMsg(final Msg msg, final List<Msg> reads) {
        // 发送回执
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ChatActivity.this),true);
                if (reads != null) {
                    // An empty batch returns without a request.
                    if (reads.size() < 1) {
                        return;
                    }
                    // Batch ids are joined with commas. Example: server ids 101, 102 and 105 give
                    // "101,102,105".
                    String msgIds = "";
                    int senderId = 0;
                    for (Msg item : reads) {
                        if (!msgIds.equals("")) {
                            msgIds += ",";
                        }
                        msgIds += item.getServer_id();
                        // receiverId is the sender of the last item; read() splits group batches
                        // by sender so all items share it.
                        senderId = item.getSender_id();
                    }
                    reqMap.put("msgId", msgIds);
                    reqMap.put("receiverId", senderId);
                    // Batches always use msgType "chatMsg", since read() batches only text,
                    // location and image.
                    reqMap.put("msgType", "chatMsg");
                } else {
                    reqMap.put("msgId", msg.getServer_id());
                    reqMap.put("receiverId", msg.getSender_id());
                    String type = msg.getContent_type();
                    // Single messages use "chatMsg" for text and location and "fileMsg" for every
                    // other type.
                    if (type.equals("text") || type.equals("location")) {
                        reqMap.put("msgType", "chatMsg");
                    } else {
                        reqMap.put("msgType", "fileMsg");
                    }
                }
                try {
                    Utility.DebugMsg("正在发送已读回执：" + Utility.CreateGson().toJson(reqMap));

                    // Same service and argument map format for both forms.
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "readMsg", reqMap, Utility.GetApplication(ChatActivity.this));
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Batch items are marked read (2).
                                    if (reads != null && reads.size() > 0) {
                                        for (Msg read : reads) {
                                            read.setPlay_status(2);
                                            dao.update(read);
                                        }
                                    } else {
                                        // A voice message gets 1 because it starts playing right
                                        // after its receipt; anything else is marked read (2).
                                        if (msg.getContent_type().equals("voice")) {
                                            msg.setPlay_status(1);
                                        } else {
                                            msg.setPlay_status(2);
                                        }
                                        dao.update(msg);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Utility.DebugMsg("回执消息已经发送");
                            }
                        });
                    } else {
                        // The server's message text is logged on failure.
                        Utility.DebugMsg("回执失败：" + resMap.get("message").toString());
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        }).start();
    }

    // 删除消息
    public void deleteMsg(int position) {
        // Removes the message at this list position from database and list, updates the
        // conversation entry, then cleans up its receipts and local files.
        Msg tMsg = msgList.get(position);
        // The database row goes first, so the reference checks below only count other rows.
        dao.delete(tMsg);
        msgList.remove(position);
        chatListAdapter.notifyDataSetChanged();

        MessageHelper.saveMsgGroup("im_msg", appCode, groupType, groupId, groupName, otherId, app);

        BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.dorderio.parent.chatMsgView", "");

        // The entry is kept in a final local for the cleanup steps.
        final Msg msg = tMsg;
        try {
            // 删除消息已读回执
            if (msg.getDirectiond().equals("out") && !msg.getContent_type().equals("call")) {
                // Outgoing non-call messages have receipt rows keyed by server id; all of them for
                // the current user are deleted in one statement.
                QueryBuilder<Msg_read> qb = session.getMsg_readDao().queryBuilder();
                WhereCondition msgWhere = Msg_readDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id());
                msgWhere = qb.and(msgWhere, Msg_readDao.Properties.Msg_id.eq(msg.getServer_id()));
                // Deletes straight in the database without detaching cached entities.
                qb.where(msgWhere).buildDelete().executeDeleteWithoutDetachingEntities();
            }

            // 删除消息所带的文件
            if (msg.getType().equals("im_file")) {// 不是文件类型，不用判断
                // Attachments of content type "file" stay on disk; images, voice and video files
                // are candidates for deletion.
                if (!msg.getContent_type().equals("file")) {
                    // 本地文件跟别的记录关联时不能删除
                    if(!TextUtils.isEmpty(msg.getFile_path())) {
                        // The local file is deleted only if no other file message of this user
                        // still points to the same path, for example a forwarded copy.
                        List<Msg> msgs = dao.queryBuilder().where(MsgDao.Properties.User_id.eq(currentUser.getUser_id()), MsgDao.Properties.Type.eq("im_file"), MsgDao.Properties.User_id.eq(currentUser.getUser_id()), MsgDao.Properties.File_path.eq(msg.getFile_path())).list();
                        // Zero remaining references means this was the last message using the
                        // file.
                        if (msgs.size() == 0) {
                            File file = new File(msg.getFile_path());
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    // The thumbnail gets the same last-reference check on its own path.
                    if(!TextUtils.isEmpty(msg.getThumbnail_path())) {
                        List<Msg> msgs2 = dao.queryBuilder().where(MsgDao.Properties.User_id.eq(currentUser.getUser_id()), MsgDao.Properties.Type.eq("im_file"), MsgDao.Properties.User_id.eq(currentUser.getUser_id()), MsgDao.Properties.Thumbnail_path.eq(msg.getThumbnail_path())).list();
                        if (msgs2.size() == 0) {
                            File file2 = new File(msg.getThumbnail_path());
                            if (file2.exists()) {
                                file2.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    // 保存图片
    public void saveImage(Msg msg) {
        // Copies the image into the app's "image/" folder under its base name with a ".jpg" ending
        // and shows the destination path.
        if (!new File(msg.getFile_path()).exists()) {
            ApplicationHelper.Alert(this, "图片文件不存在");
        } else {
            // The target name keeps the base name and replaces the extension with ".jpg".
            String fileName = FileHelper.getFileName(msg.getFile_path());
            String destDir = FileHelper.getDir("image/");
            String newFileName = FileHelper.getFileNameNoEx(fileName) + ".jpg";
            FileHelper.copyGeneralFile(msg.getFile_path(), destDir, newFileName);
            ApplicationHelper.toastShort(this, "图片已成功保存到 " + destDir + newFileName);
        }
    }

    // 转发消息
    public void forwardMsg(Msg msg) {
        // Files must exist locally before forwarding; text and other messages forward directly.
        // The message waits in lastForwardMsg until SelectChatActivity returns with code 1000.
        if (msg.getType().equals("im_file")) {
            if (!new File(msg.getFile_path()).exists()) {
                ApplicationHelper.Alert(this,"文件不存在");
            }else{
                lastForwardMsg = msg;
                CommonUtils.launchActivityForResult(ChatActivity.this, SelectChatActivity.class, 1000);
            }
        } else{
            lastForwardMsg = msg;
            CommonUtils.launchActivityForResult(ChatActivity.this, SelectChatActivity.class, 1000);
        }
    }

    // 图片查看
    public void browse(String path) {
        // Opens the viewer with only this one path at index 0.
        List<String> images = new ArrayList<String>();
        images.add(path);
        Intent intent = new Intent(this, WorkcircleImagePagerActivity.class);
        intent.putExtra("image_urls", (Serializable) images);
        intent.putExtra("image_index", 0);
        // "native" marks the path as a local file.
        intent.putExtra("image_flag", "native");
        startActivity(intent);
    }

    // 图片查看
    public void browse(int position) {
        // Collects every image in msgList whose file exists, in list order, and opens the viewer
        // on the tapped one.
        List<String> images = new ArrayList<String>();
        String image = msgList.get(position).getFile_path();

        // A missing tapped file stops here with an alert.
        if(!new File(image).exists()){
            ApplicationHelper.Alert(this,"图片文件不存在");
            return;
        }

        // Example: image rows at positions 2, 5 and 9 with the file for 5 missing give [file2,
        // file9]; tapping 9 opens index 1.
        for (Msg msg : msgList) {
            if (msg.getContent_type().equals("image")) {
                if (!TextUtils.isEmpty(msg.getFile_path())) {
                    File file = new File(msg.getFile_path());
                    if (file.exists()) {
                        images.add(msg.getFile_path());
                    }
                }
            }
        }
        // Because the tapped file exists, an image at position is always in the list.
        int dex = images.indexOf(image);
        Intent intent = new Intent(this, ShowImageActivity.class);
        intent.putExtra("image", (Serializable) images);
        intent.putExtra("ID", dex);
        intent.putExtra("isChatMsg", true);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    // 浏览视频和图片
    public void browseImageVideo(Msg msg) {
        // Shows images and videos together in one pager, starting at this message's file.
        File file = null;
        if (!TextUtils.isEmpty(msg.getFile_path())) {
            file = new File(msg.getFile_path());
        }

        // Opens only when the file exists and the transfer finished; otherwise a toast names the
        // missing video or image.
        if (file != null && file.exists() && msg.getTransfer_status() == MessageHelper.Transfer_status_success) {
            List<String> lists = new ArrayList<String>();
            // Every image or video entry with an existing file joins the pager, in list order.
            for (Msg fileMsg : msgList) {
                String type = fileMsg.getContent_type();
                if (type.equals("video") || type.equals("image")) {
                    if (!TextUtils.isEmpty(fileMsg.getFile_path())) {
                        File f = new File(fileMsg.getFile_path());
                        if (f.exists()) {
                            lists.add(fileMsg.getFile_path());
                        }
                    }
                }
            }
            // Start page is the tapped file's index in the collected list.
            int dex = lists.indexOf(msg.getFile_path());
            Intent intent = new Intent(this, BrowseActivity.class);
            intent.putExtra("path", (Serializable) lists);
            intent.putExtra("page", dex);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            if (msg.getContent_type().equals("video")) {
                Toast.makeText(this, "视频文件不存在", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "图片文件不存在", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 播放视频
    private void playVideo(Msg videoMsg) {
        // A missing or empty path ends in an alert.
        File file = null;
        if (!TextUtils.isEmpty(videoMsg.getFile_path())) {
            file = new File(videoMsg.getFile_path());
        }

        if (file != null && file.exists()) {
            // Starts the media service before the player screen opens.
            ServiceHelper.startMediaService(ChatActivity.this);
            Intent intent = new Intent(ChatActivity.this, VideoPlayActivity.class);
            intent.putExtra("video_path", videoMsg.getFile_path());
            startActivity(intent);
            ChatActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);// 渐渐显示

            //回执
            if (videoMsg.getDirectiond().equals("in") && videoMsg.getPlay_status() == 0) {
                // The first play of an unread incoming video sends its receipt.
                readMsg(videoMsg);
            }
        } else {
            ApplicationHelper.Alert(this, "播放失败,视频文件不存在");
        }
    }

    // 播放语音
    private void playOrStopVoice(Msg msg) {
        // Plays or stops a voice message. Only one plays at a time, tracked through lastPlayMsg
        // and play_status, with the output mode chosen from the headset state and a user setting.
        if (!new File(msg.getFile_path()).exists()) {
           ApplicationHelper.Alert(this, "播放失败,语音文件不存在");
        } else {
            try {
                // Mode 2 when a Bluetooth device is connected, 1 for a wired headset or when the
                // user's "chatVoiceCall" setting is "true", else 0; Bluetooth wins when both
                // apply.
                int mode = 0;
                if (isBloothEar) {
                    mode = 2;
                } else if (isInsertEar || Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())) {
                    mode = 1;
                }

                // No previous message: play this one straight away.
                if (lastPlayMsg != null) {
                    // Previous one still playing (1): tapping it again stops it, tapping another
                    // stops it and starts the new one. Not playing: start the new one.
                    if (lastPlayMsg.getPlay_status() != null && lastPlayMsg.getPlay_status() == 1) {
                        // Compared by local id, since the tapped entry and lastPlayMsg can be
                        // different objects for the same row.
                        if (lastPlayMsg.getId().equals(msg.getId())) {// 点击的是同一个
                            msg.setPlay_status(2);
                            dao.update(msg);
                            MediaHelper.StopVoicePlay(ChatActivity.this);
                        } else {
                            // 停止旧的，播放新的
                            // 先停止旧的
                            lastPlayMsg.setPlay_status(2);
                            // The old message is saved as finished before the player switches.
                            dao.update(lastPlayMsg);
                            MediaHelper.StopVoicePlay(ChatActivity.this);

                            // 播放新的
                            lastPlayMsg = msg;
                            // Status 1 is saved before playback so the list shows it as playing.
                            msg.setPlay_status(1);
                            dao.update(msg);
                            MediaHelper.PlayVoiceFile(msg.getFile_path(), mode, ChatActivity.this, voicePlayListener);

                            // Announces the status change with an empty argument.
                            BroadcastHelper.getInstance().sendNativeBroadcast(ChatActivity.this, "com.dorderio.parent.chatMsgView", "");
                        }
                    } else {
                        // The previous voice finished, so this one just starts.
                        lastPlayMsg = msg;
                        msg.setPlay_status(1);
                        dao.update(msg);
                        MediaHelper.PlayVoiceFile(msg.getFile_path(), mode, ChatActivity.this, voicePlayListener);

                        BroadcastHelper.getInstance().sendNativeBroadcast(ChatActivity.this, "com.dorderio.parent.chatMsgView", "");
                    }
                } else {
                    // First playback on this screen.
                    lastPlayMsg = msg;
                    msg.setPlay_status(1);
                    dao.update(msg);
                    MediaHelper.PlayVoiceFile(msg.getFile_path(), mode, ChatActivity.this, voicePlayListener);

                    BroadcastHelper.getInstance().sendNativeBroadcast(ChatActivity.this, "com.dorderio.parent.chatMsgView", "");
                }
                // Redraws after any branch; exceptions are only printed.
                chatListAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 打开其它类型文件
    private void openMsgFile(String path, String suffix) {
        // Needs the file on disk. A null suffix lets MediaHelper choose the intent from the path
        // alone; a null intent or no app to handle it shows the same install hint.
        if (!new File(path).exists()) {
            ApplicationHelper.Alert(this, "打开失败,文件不存在");
        } else {
            Intent intent = null;
            if (TextUtils.isEmpty(suffix)) {
                intent = MediaHelper.openFile(path);
            } else {
                intent = MediaHelper.openFile(path, suffix);
            }

            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    ApplicationHelper.toastShort(ChatActivity.this, "没有找到适合的程序打开该文件，请先安装");
                }
            } else {
                ApplicationHelper.toastShort(ChatActivity.this, "没有找到适合的程序打开该文件，请先安装");
            }
        }
    }

    /**
     * Built only when there is more than one menu entry; onToolButtonClick shows it for btn_more.
     */
    PopupWindow popMoreMenu;
    /**
     * Each entry map uses "img" (drawable id), "text" and "onClick" (a View.OnClickListener).
     */
    List<Map<String, Object>> moreMenuList;

    @SuppressWarnings("deprecation")
    @Override
    public void createMoreMenu(final List<Map<String, Object>> dataList) {
        // Sets up the top-right button from the menu entries: hidden with none, acting as the
        // single entry with one, opening a popup list with several.
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        // Default listener, used only with several entries.
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        // The button starts blank and hidden; the branches below decide what it shows.
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        // With no entries the button stays invisible and no popup exists.
        if (dataList.size() == 0) {
            return;
        }

        // With one entry, its icon (or its text when no icon is given) is shown and its listener
        // replaces the default, so popMoreMenu is never needed.
        if (dataList.size() == 1) {
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
            Integer iconId = (Integer) menu.get("img");
            // An entry without "img" shows its text instead.
            if (iconId == null) {
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable icon = getResources().getDrawable(iconId);// 取得图像
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }
            View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            // Several entries: a SimpleAdapter binds each entry's "img" and "text" into the popup
            // rows.
            View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            @SuppressWarnings("ConstantConditions")
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            moreMenuList = dataList;
            android.widget.SimpleAdapter adp = new SimpleAdapter(this, moreMenuList,
                    R.layout.listview_moremenu,
                    new String[]{"img", "text"},
                    new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Runs the chosen entry's listener, then dismisses the popup unless that
                    // listener started finishing the activity.
                    final View.OnClickListener onClickListener = (View.OnClickListener) moreMenuList.get(position).get("onClick");
                    onClickListener.onClick(view);
                    if (ChatActivity.this != null && !ChatActivity.this.isFinishing()) {
                        popMoreMenu.dismiss();
                    }
                }
            });

            // Wraps its content; focusable plus outside-touchable lets a tap outside dismiss it.
            popMoreMenu = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            // A background drawable is set so outside touches dismiss the popup; older PopupWindow
            // versions ignore them without one.
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

            btnMore.setVisibility(View.VISIBLE);
        }
    }

    public void onToolButtonClick(View v) {
        // Back sends "rebackMessageTab" and then saves the draft and closes through goBack.
        if (v.getId() == R.id.btn_back) {
            BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.dorderio.parent.rebackMessageTab", "");
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            // showAsDropDown anchors the popup under the button.
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    @Override
    public void onBackKey() {
        // Goes through goBack so the draft is saved.
        goBack();
    }

    /**
     * Every exit path here saves the draft before finishing.
     */
    private void goBack() {
        // 保存或清理草稿
        clearTextDraft();

        ChatActivity.this.finish();
    }

    // 退出时保存或清理草稿消息
    private void clearTextDraft() {
        // Text is trimmed, so a box with only spaces counts as empty and removes the draft.
        String text = kv_bar.getEt_chat().getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            // An existing draft row is updated with new times and text; otherwise a new outgoing
            // row with content_type "draft" and transfer status "no" is inserted.
            if (draftMsg != null) {
                draftMsg.setCreate_time(new Date());
                draftMsg.setMsg_time(ServerHelper.GetServerTime(app));
                draftMsg.setContent(text);
                dao.update(draftMsg);
            } else {
                Msg textMsg = createNewSendMsg();
                // Marked as never sent, so transfer code does not treat it as in progress.
                textMsg.setTransfer_status(MessageHelper.Transfer_status_no);
                textMsg.setType("im_msg");
                textMsg.setContent(text);
                textMsg.setContent_type("draft");
                dao.insert(textMsg);
            }
            // The conversation entry is refreshed so it reflects the saved draft.
            MessageHelper.saveMsgGroup("im_msg", appCode, groupType, groupId, groupName, otherId, app);
        } else {
            // Empty input removes any stored draft; with no draft and no text nothing is saved.
            if (draftMsg != null) {
                dao.delete(draftMsg);
                MessageHelper.saveMsgGroup("im_msg", appCode, groupType, groupId, groupName, otherId, app);
            }
        }
        // Sent whether or not the draft changed, with an empty argument.
        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.sendChatMsgFail", "");
    }

    @Override
    protected void onDestroy() {
        // Cleans up the receiver, screen listener, auto-play thread and current playback.
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Stops screen on, off and unlock callbacks.
        screenHelper.unregisterListener();

        if (voiceThread != null) {
            // Interrupt only wakes its sleep; the following null check in posted steps stops
            // further playback.
            voiceThread.interrupt();
            voiceThread = null;
        }

        // The last voice message is marked finished (2) and the player stopped, even if it had
        // already ended.
        if (lastPlayMsg != null) {
            lastPlayMsg.setPlay_status(2);
            dao.update(lastPlayMsg);
            MediaHelper.StopVoicePlay(ChatActivity.this);
        }
    }

    // 滚动到底部
    private void scrollToEnd() {
        // Posted to the list so it runs on the main thread after layout, which lets worker threads
        // call it; skipped while the user is scrolling.
        lv_chat.post(new Runnable() {
            @Override
            public void run() {
                if (!isLvChatScrolling) {
                    lv_chat.setSelection(lv_chat.getBottom());
                }
            }
        });
    }

    // 刷新完有调用
    public void refreshEnd(int position) {
        // While the screen is still opening, each refresh jumps to the bottom.
        if (isOpening) {
            scrollToEnd();
        } else {
            if (!isLvChatScrolling) {
                if (position == lv_chat.getLastVisiblePosition()) {
                }
            }
        }
    }

    // 发送网盘文件
    public void sendFileFromNetDisk(NetDiskInfo info){
        // The local path points into the user's cache under "netdisk/", the item's last_code and
        // its name; nothing is downloaded here.
        String filePath = app.getCurrentUser(false).getCacheDir() + "netdisk/" + info.getLast_code() + "/" + info.getName();
        final Msg fileMsg = createNewSendMsg();
        fileMsg.setContent(info.getName());
        fileMsg.setType("im_file");
        fileMsg.setContent_type("file");
        fileMsg.setFile_path(filePath);
        fileMsg.setFile_size(info.getLast_size());
        fileMsg.setFile_transferred_size(0L);
        fileMsg.setThumbnail(0);
        // Inserted and listed like any outgoing file before the server is asked to send it.
        dao.insert(fileMsg);
        chatListAdapter.addData(fileMsg, true, false);
        kv_bar.clearEditText();
        scrollToEnd();

        // The server sends the stored file by id, so no upload happens.
        sendChatFromDiskFile(info,fileMsg);
    }

    // 发送网盘文件
    private void sendChatFromDiskFile(final NetDiskInfo info,final Msg fileMsg){
        // Asks the net-disk service to send the file: personal files (look 0) use
        // "personal/sendChat", any other look "public/sendChat".
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    String service = "personal/sendChat";
                    if(info.getLook()==0){
                        service = "personal/sendChat";
                    }else{
                        service = "public/sendChat";
                    }
                    reqMap.put("fileId",info.getId());
                    // One-to-one chats with a peer send a receiverId; otherwise the group type and
                    // id.
                    if(TextUtils.isEmpty(groupType) && otherId!=null){
                        reqMap.put("receiverId",otherId);
                    }else{
                        reqMap.put("groupType",groupType);
                        reqMap.put("groupId",groupId);
                    }

                    // The response carries the server message id and receiver count on success.
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", service, reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Both values are parsed on the main thread and saved, which
                                    // marks the message sent.
                                    int msgId = Integer.parseInt(resMap.get("msgId").toString());
                                    int receiversCount = Integer.parseInt(resMap.get("receiversCount").toString());
                                    fileMsg.setServer_id(msgId);
                                    fileMsg.setReceivers_count(receiversCount);
                                    fileMsg.setTransfer_status(MessageHelper.Transfer_status_success);
                                    dao.update(fileMsg);
                                    chatListAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // On failure the net-disk info is stored as JSON in location_addr, so
                        // reSendMsg can take this path again.
                        fileMsg.setTransfer_status(MessageHelper.Transfer_status_fail);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                chatListAdapter.notifyDataSetChanged();
                            }
                        });
                        fileMsg.setLocation_addr(Utility.CreateGson().toJson(info));
                        dao.update(fileMsg);
                        Utility.DebugMsg("来自网盘文件 " + info.getName() + " 发送失败: \n" + resMap.get("message").toString());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // Exceptions are handled like a server failure: the message is marked failed
                    // and keeps the info for a retry.
                    fileMsg.setTransfer_status(MessageHelper.Transfer_status_fail);
                    fileMsg.setLocation_addr(Utility.CreateGson().toJson(info));
                    dao.update(fileMsg);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            chatListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    // 获取用户信息
    private void getUserFromServer(){
        // Refreshes the peer's profile from "user/get" on a worker thread, saves it locally, and
        // patches the cached org structure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A separate session is used on this worker thread.
                    DaoSession session = DBHelper.getSession(ChatActivity.this, false);
                    final Sys_userDao dao = session.getSys_userDao();
                    // Looks up an existing local record by server id; wrapped in a one-element
                    // array so it can be replaced below.
                    final Sys_user[] user = {(Sys_user) dao.queryBuilder().where(Sys_userDao.Properties.Server_id.eq(otherId)).limit(1).unique()};

                    HashMap<String, Object> argsMap = new HashMap<String, Object>();
                    argsMap.put("userId", otherId);
                    // The request map is built by hand here and does not go through createArgsMap.
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/get", argsMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        // Unknown users get a new record with a GUID and the peer's server id.
                        if (user[0] == null) {
                            user[0] = new Sys_user();
                            user[0].setId(Utility.GetGUID());
                            user[0].setServer_id(otherId);
                        }
                        final HashMap<String, Object> userMap = (HashMap<String, Object>) resMap.get("user");

                        // Code and name are always read; a missing one makes toString throw, and
                        // the catch block then skips the save.
                        user[0].setCode(userMap.get("code").toString());
                        user[0].setName(userMap.get("name").toString());
                        // Optional fields are copied only when the server sends them, so existing
                        // values stay when a field is absent.
                        if (userMap.get("post") != null) {
                            user[0].setPost(userMap.get("post").toString());
                        }
                        if (userMap.get("motto") != null) {
                            user[0].setMotto(userMap.get("motto").toString());
                        }
                        if (userMap.get("email") != null) {
                            user[0].setEmail(userMap.get("email").toString());
                        }
                        if (userMap.get("mobile") != null) {
                            user[0].setMobile(userMap.get("mobile").toString());
                        }
                        if (userMap.get("sex") != null) {
                            user[0].setSex(Integer.valueOf(userMap.get("sex").toString()));
                        }
                        if (userMap.get("dep_id") != null) {
                            user[0].setDep_id(Integer.valueOf(userMap.get("dep_id").toString()));
                        }
                        if (userMap.get("dep_name") != null) {
                            user[0].setDep_name(userMap.get("dep_name").toString());
                        }
                        if (userMap.get("head_id") != null) {
                            user[0].setHead_id(Integer.valueOf(userMap.get("head_id").toString()));
                            ServerHelper.CheckUserHead(app, otherId.toString(), userMap);
                        }
                        // Inserts or overwrites the user row.
                        dao.insertOrReplace(user[0]);

                        // The peer is looked up first among org users, then among friends when the
                        // org has a "friends" entry.
                        HashMap<String, Object> users = (HashMap<String, Object>) app.getOrg().get("users");
                        HashMap<String, Object> cacheUser = null;
                        // A peer in neither map leaves the cache as it is.
                        if(users.containsKey(otherId.toString())){
                            cacheUser = (HashMap<String, Object>) users.get(otherId.toString());
                        }else if(app.getOrg().containsKey("friends")){
                            HashMap<String, Object> friends = (HashMap<String, Object>) app.getOrg().get("friends");
                            cacheUser = (HashMap<String, Object>) friends.get(otherId.toString());
                        }
                        // 更新原结构数据
                        if(cacheUser!=null) {
                            // Only code, name, sex and head_id are copied into the cached entry
                            // before it is saved.
                            cacheUser.put("code", user[0].getCode());
                            cacheUser.put("name", user[0].getName());
                            cacheUser.put("sex", user[0].getSex());
                            cacheUser.put("head_id", user[0].getHead_id());

                            app.SaveOrgStruct();
                        }
                    }
                }catch (Exception e){
                    Utility.DebugError(e);
                }
            }
        }).start();
    }

    // @ 某人
    public void at(int userId){
        // Inserts "@name " at the cursor of the input box.
        try {
            EditText et_chat = kv_bar.getEt_chat();

            // getSelectionStart is -1 when there is no selection.
            int index = et_chat.getSelectionStart();
            // Trailing space separates the mention from following text. Example: user 7 named Lin
            // gives "@Lin ".
            String name = "@" + UserHelper.getUserNameById(userId, this, null) + " ";

            Editable edit = et_chat.getEditableText();
            // A negative cursor, or one at or beyond the end, appends. Example: text "hi" with the
            // cursor at 2 becomes "hi@Lin ".
            if (index < 0 || index >= edit.length() ){
                edit.append(name);
            }else{
                edit.insert(index, name);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 先交给窗口分发，未处理时交给 onTouchEvent
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Lets the window and its views handle the touch first and falls back to onTouchEvent.
        // Unlike the default Activity implementation it does not call onUserInteraction.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Back key saves the draft and finishes through goBack, and is consumed so the default
        // back handling does not also run.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // 按下了返回键
            goBack();

            // true marks the key event as handled.
            ret = true;
        } else {
            // Other keys get the default behaviour.
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
