/*
 * Runs one side of a group voice call through the shared AndroidWebRtcClient. When the socket
 * opens, the caller makes room and pub ids and sends call; call_ok then triggers the chat
 * invitation. An invited member sends join only when it answers. The client's descriptions and
 * candidates go back out as signalling messages aimed at one member. isJoined, isConnected and
 * isEnded decide which steps each action takes, and every ending goes once through goback.
 */
package com.dorderio.parent.ui.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.im.messages.ChatMsg;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.ServiceHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

import java.util.HashMap;
import java.util.List;

/**
 * Group voice call: the chosen members of a group talk in one room, each pair over its own peer
 * connection. It uses the call screen's layout: the group, who is in the call and the time, and
 * the buttons 静音, 添加成员 (SelectCallerListActivity in addUsers mode; the new members get an
 * invitation), 免提, 接听 (an invited member) and 挂断. Invitations, and the caller's cancel before
 * anyone came in, go to the group as chat messages (CallBean with the invited users); the rest
 * goes over the signalling socket.
 * Extras: otherId (the group id), groupType, type, isReceiver, usersId; the caller's sendId (its
 * call notice); an invited member's room, pub, serverId (the invitation) and senderName.
 */
public class ConverseGroupActivity extends BaseActivity implements AndroidWebRtcClient.RtcListener {
    /**
     * Copied into the client by saveElement once the socket opens, so other screens can read them.
     * The caller generates room and pub there; an invited member takes them from the intent.
     */
    private String room, pub, type, sendId, groupType, usersId;
    private int otherId, serverId;
    private boolean isReceiver;
    private boolean isJoined;// 已进入通话房间
    private boolean isConnected;// 已与一位成员接通
    /**
     * Set only by goback. Once true, cancel, showMembers, the timeout and the connected handler do
     * nothing.
     */
    private boolean isEnded;
    /**
     * 0/1 toggles, copied into the client with setMUTE and setHF.
     */
    private int MUTE = 0;
    private int HF = 0;
    private AndroidWebRtcClient client;
    private Handler handler;
    private Receiver receiver;
    private ImageView icon_left, icon_right;
    private TextView tv_label, tv_notice, tv_left, tv_right, tv_cancel;
    private LinearLayout ll_left, ll_middle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and shows the call over the lock screen, so an invitation can be
        // answered without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_converse);
        // Hides the video surface of the shared call layout, because this screen never renders
        // video.
        findViewById(R.id.glview_call).setVisibility(View.GONE);
        tv_label = (TextView) findViewById(R.id.tv_label);
        tv_notice = (TextView) findViewById(R.id.tv_notice);
        tv_left = (TextView) findViewById(R.id.tv_left);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        icon_left = (ImageView) findViewById(R.id.icon_left);
        icon_right = (ImageView) findViewById(R.id.icon_right);
        ll_left = (LinearLayout) findViewById(R.id.ll_left);
        ll_middle = (LinearLayout) findViewById(R.id.ll_middle);
        handler = new Handler();

        Intent intent = getIntent();
        otherId = intent.getIntExtra("otherId", 0);
        groupType = intent.getStringExtra("groupType");
        type = intent.getStringExtra("type");
        isReceiver = intent.getBooleanExtra("isReceiver", false);
        usersId = intent.getStringExtra("usersId");
        if (isReceiver) {// the invitation's record is found by serverId; openConverse sends the sender's name as sendId
            room = intent.getStringExtra("room");
            pub = intent.getStringExtra("pub");
            serverId = intent.getIntExtra("serverId", 0);
        } else {
            sendId = intent.getStringExtra("sendId");
        }

        ((ImageView) findViewById(R.id.photo)).setImageResource(R.drawable.default_group);
        ((TextView) findViewById(R.id.tv_recName)).setText(MessageHelper.getMsgGroupName(app, groupType, otherId, null, null));
        ((ImageView) findViewById(R.id.icon_middle)).setImageResource(R.drawable.group_member_add);
        ((TextView) findViewById(R.id.tv_middle)).setText("添加成员");
        if (isReceiver) {
            // An invited member starts with only 接听 and 挂断; the mute and add-member buttons appear
            // when it answers in onRightClick.
            tv_label.setText(intent.getStringExtra("senderName") + "邀请你进行" + type + "聊天...");
            ll_left.setVisibility(View.GONE);
            ll_middle.setVisibility(View.GONE);
            tv_right.setText("接听");
            icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
            tv_cancel.setText("挂断");
        } else {
            // The caller counts as in the room from the start, since it sends call itself in
            // onServerOk.
            isJoined = true;
            tv_label.setText("正在等待成员接受邀请...");
        }

        // app.isCall stays true until goback's delayed close resets it.
        app.isCall = true;
        ServiceHelper.startMediaService(this);
        initReceiver();

        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        // Making this client closes peers left from an earlier call, takes over the listener and
        // connects to the signal server; onServerOk follows when the socket opens.
        client = new AndroidWebRtcClient(this, app.getSignalServer(), new PeerConnectionParameters(
                false, false, displaySize.x, displaySize.y, 30, 1, "VP9", true, 1, "opus", true));
        // 30秒内无人接听就自动取消
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the caller times out, and only if no member has connected. A member
                // connecting at 20 s sets isConnected, so the check at 30 s does nothing.
                if (!isReceiver && !isConnected && !isEnded) {
                    tv_label.setText("无人接听");
                    onCancelClick(null);
                }
            }
        }, 30000);
    }

    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorderio.parent.chatMsgCallQuit");
        filter.addAction("com.dorderio.parent.push.loginOther");
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /** A signalling message; tuid and the sdp or candidate only for those that go to one member. */
    private void onSend(String event, boolean withPub, String tuid, SessionDescription sdp, IceCandidate candidate) {
        WebRtcBean bean = new WebRtcBean();
        bean.setEvent(event);
        DataBean data = new DataBean();
        data.setRoom(room);
        // Only call and join carry pub and the client type; answers, candidates and quit leave
        // them out.
        if (withPub) {
            data.setPub(pub);
            data.setClientType("android");
        }
        // Every event but quit is tagged with the current user's id as fuid; the other side's
        // client uses fuid to pick the peer connection.
        if (!event.equals("quit"))
            data.setFuid(app.getCurrentUser(false).getUser_id().toString());
        data.setTuid(tuid);
        data.setSdp(sdp);
        data.setCandidate(candidate);
        bean.setData(data);
        final String json = Utility.CreateGson().toJson(bean);
        // The JSON is built on the calling thread but sent from the UI thread, so all socket sends
        // from this screen go out in posting order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                client.onSend(json);
            }
        });
    }

    /********************************actions**************************************/

    public void onCancelClick(View v) {
        // Guards against a second ending, for example a timeout and a tap arriving close together.
        if (isEnded)
            return;
        if (!isReceiver && !isConnected) {// 还没有成员进来: 告诉被邀请的成员通话已取消
            callMsg("quit", groupType, otherId, usersId);
        }
        // Only a side in the room sends quit over the socket; an invited member who never answered
        // just declines.
        if (isJoined)
            onSend("quit", false, null, null, null);
        // Caller cancels before anyone connects: '[语音通话] 已取消'. Invited member declines: '[语音通话]
        // 已拒绝'. After connecting, null is passed and goback records the talk time instead.
        goback(isConnected ? null : (isReceiver ? "[语音通话] 已拒绝" : "[语音通话] 已取消"));
    }

    public void onLeftClick(View v) {
        // Toggles 0↔1 and disables the first local audio track while muted; before setUserMedia
        // has made a stream, only the icon and the stored flag change.
        MUTE = MUTE == 0 ? 1 : 0;
        icon_left.setImageResource(MUTE == 1 ? R.drawable.mute_sel : R.drawable.mute);
        tv_left.setTextColor(Color.parseColor(MUTE == 1 ? "#0081ff" : "#ffffff"));
        MediaStream local = client.getLocalMS();
        if (local != null && local.audioTracks.size() > 0)
            local.audioTracks.get(0).setEnabled(MUTE == 0);
        client.setMUTE(MUTE);
    }

    public void onMiddleClick(View v) {
        // Opens the member picker for this group with the current invitees as ids; the picked ids
        // come back to onActivityResult under 1001.
        Intent intent = new Intent(this, SelectCallerListActivity.class);
        intent.putExtra("type", "addUsers");
        intent.putExtra("groupId", otherId + "");
        intent.putExtra("groupType", groupType);
        intent.putExtra("ids", usersId);
        startActivityForResult(intent, 1001);
    }

    public void onRightClick(View v) {
        if (!isJoined) {// 接听
            isJoined = true;
            // join is sent with the room and pub from the invitation.
            onSend("join", true, null, null, null);
            tv_label.setText("正在连接中...");
            ll_left.setVisibility(View.VISIBLE);
            ll_middle.setVisibility(View.VISIBLE);
            tv_cancel.setText("挂断");
            tv_right.setText("免提");
        } else {
            // Once joined, the same button toggles hands-free.
            HF = HF == 0 ? 1 : 0;
        }
        // Runs in both branches: on answering HF is still 0, so this sets the earpiece state;
        // later taps apply the toggle.
        icon_right.setImageResource(HF == 1 ? R.drawable.hand_free_sel : R.drawable.hand_free);
        tv_right.setTextColor(Color.parseColor(HF == 1 ? "#0081ff" : "#ffffff"));
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Communication mode is set before switching the speakerphone, so call audio follows the
        // HF choice.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(HF == 1);
        client.setHF(HF);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK && !TextUtils.isEmpty(data.getStringExtra("ids"))) {
            String ids = data.getStringExtra("ids");
            // Example: usersId "3,4" and picked "5" give "3,4,5", while only "5" gets the new
            // invitation.
            usersId = TextUtils.isEmpty(usersId) ? ids : usersId + "," + ids;
            client.setUsersId(usersId);
            callMsg("call", groupType, otherId, ids);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the call ends only through 挂断 or a remote event.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (receiver != null)
            unregisterReceiver(receiver);
        // The client's state is static, so this closes every peer connection and the socket for
        // all screens that reach the call.
        if (client != null)
            client.onDestroy();
        stopService(new Intent(this, MediaService.class));
        super.onDestroy();
    }

    /************************RtcClient liseners**************************/

    @Override
    public void onServerOk() {
        // onOpen arrives on the socket's thread, so this work is posted to change fields and views
        // on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isReceiver) {
                    // A fresh room and pub per call; they must be set before call is sent and
                    // before onCallOk's invitation reads them.
                    room = Utility.GetGUID();
                    pub = Utility.GetGUID();
                    onSend("call", true, null, null, null);
                }
                client.saveElement(type, room, pub, otherId, serverId, sendId, 0, groupType, isReceiver);
                client.setUsersId(usersId);
                // Null renderers give an audio-only stream; peers made later get this stream when
                // they are created.
                client.setUserMedia(app.getCurrentUser(false).getUser_id(), null, null);
            }
        });
    }

    @Override
    public void onCallOk() {
        // The chat invitation goes out only after the server's call_ok and carries the room and
        // pub made in onServerOk.
        callMsg("call", groupType, otherId, usersId);
    }

    @Override
    public void onQuit(String from, final int liveCount) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // liveCount of 1 or less means only this side remains. The caller ends only if
                // someone had connected, so an early decline leaves it waiting. Example: one of
                // three members quits with liveCount 2, which only refreshes the member list.
                if (liveCount <= 1 && (isConnected || isReceiver)) {
                    showToast("其他成员都已挂断");
                    goback(null);
                } else {
                    showMembers();
                }
            }
        });
    }

    @Override
    public void onUpdateTime(final String showTime) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                tv_notice.setText(showTime);
            }
        });
    }

    @Override
    public void onLocalStream(MediaStream localStream) {
    }

    @Override
    public void onLocalDescription(SessionDescription sdp, String tuid) {
        // canonicalForm gives "offer" or "answer", the event names the client handles; tuid names
        // the member this description is for.
        onSend(sdp.type.canonicalForm(), false, tuid, sdp, null);
    }

    @Override
    public void onIceConnectionChange(final String state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The first CONNECTED state from any member marks the call connected. Later ones
                // repeat the work, but startTimerThread returns at once if its timer already runs.
                if (state.equals("CONNECTED") && !isEnded) {
                    isConnected = true;
                    tv_cancel.setText("挂断");
                    client.startTimerThread();
                    showMembers();
                }
            }
        });
    }

    @Override
    public void onIceCandidate(IceCandidate candidate, String tuid) {
        onSend("_ice_candidate", false, tuid, null, candidate);
    }

    @Override
    public void onAddStream(MediaStream mediaStream, String from) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showMembers();
            }
        });
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    /** 通话中的成员 */
    private void showMembers() {
        // Before connecting, tv_label keeps the waiting or invitation text.
        if (isEnded || !isConnected)
            return;
        // Includes members still connecting, since the client makes a peer on the first join,
        // offer, answer or candidate from them.
        List<String> peers = client.getPeers();
        if (peers.size() == 0) {
            tv_label.setText("等待其他成员加入...");
        } else {
            tv_label.setText("通话中:" + UserHelper.getUserNamesByIds(peers.toArray(new String[0]), this, true, false));
        }
    }

    /*************************************handler call messages***********************************/
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dorderio.parent.push.loginOther")) {
                // A login on another device ends the call through the normal cancel path, so quit
                // and the chat record are still sent.
                onCancelClick(null);
                return;
            }
            String args = intent.getStringExtra("args");
            String content = intent.getStringExtra("content");
            if (args.equals("group/delete")) {
                showToast("该群组已解散");
                onCancelClick(null);
            } else if (args.equals("group/deleteUser")) {
                String self = app.getCurrentUser(false).getUser_id().toString();
                // Commas around both sides match whole ids: self "12" matches in "3,12,40" but not
                // in "3,112".
                if (("," + content + ",").contains("," + self + ",")) {
                    showToast("你已被移出该群组");
                    onCancelClick(null);
                }
            } else if (args.equals("quit") || args.equals("busy") || args.equals("call_busy")) {
                Gson gson = Utility.CreateGson();
                ChatMsg msgChat = gson.fromJson(content, ChatMsg.class);
                CallBean cb = gson.fromJson(msgChat.getContent(), CallBean.class);
                if (args.equals("quit")) {// 发起人在有人接听前取消了通话
                    // Only an invited member that has not answered reacts, and only to a cancel
                    // for its own room.
                    if (!isJoined && cb.getRoom().equals(room)) {
                        showToast("对方已取消");
                        goback("语音通话已经结束");
                    }
                } else if (args.equals("busy")) {
                    showToast(msgChat.getSenderName() + "正在忙");
                } else {// 通话中又收到邀请
                    // Replies busy straight to the inviter (no group type) with the invitation's
                    // room, pub and type.
                    CallBean busy = new CallBean();
                    busy.setAppCode("rtc");
                    busy.setPub(cb.getPub());
                    busy.setRoom(cb.getRoom());
                    busy.setAppDataType(cb.getAppDataType());
                    sendChatMsg("busy", null, msgChat.getSenderId(), busy);
                    showToast(msgChat.getSenderName() + "邀请你进行通话,你正在通话中");
                }
            }
        }
    }

    /**
     * Ends the call: writes the call's chat record (the time talked, or message) and closes after
     * 500 ms.
     */
    private void goback(String message) {
        if (isEnded)
            return;
        isEnded = true;
        client.timeInterrupt();
        try {
            MsgDao dao = DBHelper.getSession(this, true).getMsgDao();
            // The caller's record is found by sendId; an invited member's by the invitation's
            // serverId.
            Msg msg = TextUtils.isEmpty(sendId) ? MessageHelper.loadMsgByServerId(serverId, app.getApplicationContext())
                    : MessageHelper.loadMsgById(sendId, app.getApplicationContext());
            if (msg != null) {
                // Timer text means the call connected, and it wins over message. Example: "01:05"
                // becomes "[" + type + "通话] 通话时长 01:05".
                if (!TextUtils.isEmpty(tv_notice.getText().toString()))
                    msg.setContent("[" + type + "通话] 通话时长 " + tv_notice.getText().toString());
                else if (message != null)
                    msg.setContent(message);
                msg.setPlay_status(0);
                dao.update(msg);
                // Refreshes the chat list entry and tells open chat screens about the changed
                // record.
                MessageHelper.saveMsgGroup("im_msg", msg.getApp_code(), msg.getGroup_type(), msg.getGroup_id(), msg.getGroup_name(), null, app);
                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.chatMsgCall", Utility.CreateGson().toJson(msg));
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        // app.isCall stays true until this delayed close runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                app.isCall = false;
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, 500);
    }

    /** An invitation (call) or cancel (quit) to the group, naming the members it is for. */
    private void callMsg(String ope, String toGroupType, int groupId, String users) {
        CallBean cb = new CallBean();
        cb.setAppCode("rtc");
        cb.setPub(pub);
        cb.setRoom(room);
        // Always audio: this screen offers no video group call.
        cb.setAppDataType("call_audio");
        cb.setUsers(users);
        sendChatMsg(ope, toGroupType, groupId, cb);
    }

    /** Sends call control as a chat message to a group, or to one user when groupType is empty. */
    private void sendChatMsg(final String ope, final String toGroupType, final int receiverId, CallBean cb) {
        final String content = Utility.CreateGson().toJson(cb);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String err = null;
                try {
                    HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                    // An empty group type sends to the user receiverId; otherwise receiverId is
                    // used as the group id.
                    if (TextUtils.isEmpty(toGroupType)) {
                        args.put("receiverId", receiverId);
                    } else {
                        args.put("groupType", toGroupType);
                        args.put("groupId", receiverId);
                    }
                    args.put("content", content);
                    args.put("contentType", ope);
                    HashMap<String, Object> resultMap = ServerHelper.RequestService("sys", "sendChatMsg", args, app);
                    if (!resultMap.get("code").toString().equals("0"))
                        err = resultMap.get("message").toString();
                } catch (Exception e) {
                    Utility.DebugError(e);
                    err = e.getMessage();
                }
                // showToast posts to the UI thread, so this is fine from the worker thread.
                if (!TextUtils.isEmpty(err))
                    showToast(err);
            }
        }).start();
    }

    private void showToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ConverseGroupActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
