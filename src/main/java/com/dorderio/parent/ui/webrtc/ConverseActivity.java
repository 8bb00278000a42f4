/*
 * Runs one voice or video call screen on top of AndroidWebRtcClient, for both caller and receiver,
 * and records how each call ended in the local message database. onCreate reads the call details
 * from the Intent. Once the GL view is ready, it either connects a new client or reattaches to a
 * session that is still alive. The client reports back through the RtcListener methods, which send
 * signaling JSON through onSend and update the screen. Invitations, quits, voice switches and busy
 * replies go out as chat messages through callMsg, and incoming ones arrive as broadcasts handled
 * by Receiver. Shared fields such as type, pub, room, isConnected and isExit steer most branches,
 * and goback ends a call.
 */
package com.dorderio.parent.ui.webrtc;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorderio.parent.R;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.im.messages.ChatMsg;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DeviceHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.ServiceHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.util.HashMap;

import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class ConverseActivity extends BaseActivity implements AndroidWebRtcClient.RtcListener{

    /**
     * Codec names handed to PeerConnectionParameters in connect.
     */
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String AUDIO_CODEC_OPUS = "opus";
    // Local preview screen position before call is connected.
    private static final int X = 0;
    /**
     * These are percentages of the GL view, the unit VideoRendererGui.create and update take, so
     * X, Y, WIDTH and HEIGHT cover the whole view.
     */
    private static final int Y = 0;
    private static final int WIDTH = 100;
    private static final int HEIGHT = 100;
    // Local preview screen position after call is connected.
    private static final int SMALL_X = 72;
    /**
     * With SMALL_X = 72 and SMALL_WIDTH = 25, the corner box spans 72% to 97% across; with SMALL_Y
     * = 3 and SMALL_HEIGHT = 25, it spans 3% to 28% down.
     */
    private static final int SMALL_Y = 3;
    private static final int SMALL_WIDTH = 25;
    private static final int SMALL_HEIGHT = 25;
    /**
     * pub and room identify the current call; incoming quit and switch broadcasts are acted on
     * only when both match these values.
     */
    private String pub;
    private String room;
    private int otherId;//语音/视频通话对方的id
    private String type;//语音或视频
    private String sendId;//接收或发送的消息id
    /**
     * True when this side was invited; it decides which labels, messages and send paths are used
     * throughout.
     */
    private boolean isReceiver;
    private int serverId;// 服务器生成的消息id
    /**
     * Also decides in onDestroy whether the client and MediaService are torn down; while it is
     * false, finishing the screen leaves the call running.
     */
    private boolean isExit;//用户是否确定退出页面

    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

    /**
     * 1 means muted, and the local audio track is then disabled through setMute; the value is
     * copied into the client so a restored screen can show it.
     */
    private int MUTE = 0;//是否静音
    private int HF = 0;//是否开启扬声器
    /**
     * 0 means the remote video fills the screen and local video sits in the corner box; 1 means
     * the two are swapped by changeVideo.
     */
    private int CHANGE = 0;//是否交换本地视频和远程视频
    /**
     * Starts at 1 because the camera is on when a video call begins; onMiddleClick flips it.
     */
    private int CAMERA = 1;//是否打开摄像头

    private ImageView photo;
    private ImageView suspend;
    private ImageView icon_left, icon_middle, icon_right;//音视频通话界面对应功能按钮的图标
    private TextView tv_label, tv_alarm;//提示信息
    private TextView tv_notice;//通话时长信息
    private TextView tv_recName;//语音/视频通话显示对方用户名
    private TextView tv_left, tv_middle, tv_right, tv_cancel;
    private LinearLayout ll_left, ll_middle, ll_right;
    private LinearLayout ll_waitting;//底部切换栏等背景
    private GLSurfaceView glsf;//音视频通话背景图
    private RelativeLayout background;//音视频通话背景图
    private FrameLayout audio_background;//音视频通话等待时的背景

    //切换视频及显示控制
    private VideoRenderer remoteVr;
    /**
     * The renderer objects currently attached to the tracks. changeVideo and showNativeWindow
     * remove these exact objects before attaching new ones, so they must stay in step with what
     * the tracks hold.
     */
    private VideoRenderer locVr;
    /**
     * mediaStream is the remote stream and locMs the local one; both are set only when they carry
     * video.
     */
    private MediaStream mediaStream;
    private MediaStream locMs;

    private AndroidWebRtcClient client;
    private Handler handler;
    private String socketAddress;
    private AlertDialog dialog;

    /**
     * Set while the user accepts a second incoming call from the onBusy dialog, so that ending the
     * current call does not finish the screen.
     */
    private boolean isNewCall;//是否新的通话
    /**
     * Server id of the chat message for a call that arrived while this one was running; it is
     * passed to saveElement and to updateMsg.
     */
    private int thirdId;//busy消息id
    private String groupType;
    //receiver
    private ConverseActivity.Receiver receiver = null;

    //sound pool
    private SoundPool mSoundPool;
    /**
     * Maps key 1 to the sample id returned by SoundPool.load in initSP.
     */
    private HashMap<Integer, Integer> soundID = new HashMap<Integer, Integer>();
    /**
     * Stream id of the looping sound, or -1 when nothing is playing; playSound and stopSound use
     * it to avoid starting twice or stopping nothing.
     */
    private int sound = -1;
    //vibrator
    private Vibrator mVibrator;

    //with remote
    private boolean isConnected;

    //video renderers
    private VideoRenderer.Callbacks localRender;
    /**
     * localRender and remoteRender are screen regions, not streams: which stream draws into which
     * depends on CHANGE.
     */
    private VideoRenderer.Callbacks remoteRender;

    //to change audio model
    private boolean isInsertEar;//wire
    private boolean isBloothEar;//bluetooth

    //to show photo
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;


    /**
     * Builds the call screen. It reads who is calling and what kind of call it is, and sets the
     * waiting labels. It then waits for the GL surface before connecting a new client or restoring
     * a running one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keep-screen-on, dismiss-keyguard, show-when-locked and turn-screen-on let an incoming
        // call appear over a locked, dark screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_converse);
        background = (RelativeLayout) findViewById(R.id.background);
        glsf = (GLSurfaceView) findViewById(R.id.glview_call);
        audio_background = (FrameLayout) findViewById(R.id.audio_background);
        ll_waitting = (LinearLayout) findViewById(R.id.ll_waitting);
        photo = (ImageView) findViewById(R.id.photo);
        suspend = (ImageView) findViewById(R.id.suspend);
        tv_recName = (TextView) findViewById(R.id.tv_recName);
        tv_label = (TextView) findViewById(R.id.tv_label);
        tv_notice = (TextView) findViewById(R.id.tv_notice);
        tv_alarm = (TextView) findViewById(R.id.tv_alarm);
        ll_left = (LinearLayout) findViewById(R.id.ll_left);
        ll_middle = (LinearLayout) findViewById(R.id.ll_middle);
        ll_right = (LinearLayout) findViewById(R.id.ll_right);
        tv_left = (TextView) findViewById(R.id.tv_left);
        tv_middle = (TextView) findViewById(R.id.tv_middle);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        icon_left = (ImageView) findViewById(R.id.icon_left);
        icon_middle = (ImageView) findViewById(R.id.icon_middle);
        icon_right = (ImageView) findViewById(R.id.icon_right);

        //开启音视频通话webrtc对应服务
        ServiceHelper.startMediaService(this);

        //获取通信双方及通话类型信息
        Intent intent = getIntent();
        // otherId defaults to 0 and type is read without a default, so the later type.equals calls
        // need the caller to supply a "type" extra.
        otherId = intent.getIntExtra("otherId", 0);
        type = intent.getStringExtra("type");
        groupType = intent.getStringExtra("groupType");
        isReceiver = intent.getBooleanExtra("isReceiver", false);
        // The "isQuit" extra lands in isExit; when a running call is restored, showNativeWindow
        // then quits it one second later.
        isExit = intent.getBooleanExtra("isQuit", false);
        //作为接收方
        if (isReceiver) {
            // The receiver gets room, pub and the server message id from the invitation, while the
            // caller receives sendId instead and makes room and pub later in onServerOk.
            room = intent.getStringExtra("room");
            pub = intent.getStringExtra("pub");
            serverId = intent.getIntExtra("serverId", 0);
            //receiver
            tv_label.setText("邀请你进行" + type + "聊天...");
            //语音视频接听按钮图标
            if (type.equals("语音")) {
                // A voice invitation has no left action, so only hang up and answer are shown.
                ll_left.setVisibility(View.GONE);
                tv_cancel.setText("挂断");
                tv_right.setText("接听");
                icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
            } else if (type.equals("视频")) {
                // A video invitation also offers answering as voice only through the left button.
                tv_left.setText("切到语音聊天");
                icon_left.setImageResource(R.drawable.audio);
                tv_left.setTextColor(Color.parseColor("#ffffff"));
                tv_cancel.setText("挂断");
                tv_right.setText("接听");
                icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
            }
        } else {
            // sendId is the local id of the outgoing call message; updateMsg looks the message up
            // by it instead of by serverId when it is not empty.
            sendId = intent.getStringExtra("sendId");
            tv_label.setText("正在等待对方接受邀请...");
        }
        // Marks the app as being in a call; goback clears it only when the screen really closes.
        app.isCall = true;
        //双方信息显示
        initPhoto();
        //register receiver dynamically
        initReceiver();

        socketAddress = app.getSignalServer();
        handler=new Handler();

        glsf.setPreserveEGLContextOnPause(true);
        glsf.setKeepScreenOn(true);
        // The callback runs once the GL surface is set up. A new client is created only when no
        // WebRTC session is alive, and the 300 ms delay gives the renderers created below time to
        // exist before connect uses them.
        VideoRendererGui.setView(glsf, new Runnable() {
            @Override
            public void run() {
                if(!AndroidWebRtcClient.isWebRtcAlive()){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect();
                        }
                    }, 300);
                }
            }
        });

        // Create video renderers.
        remoteRender = VideoRendererGui.create( SMALL_X, SMALL_Y, SMALL_WIDTH, SMALL_HEIGHT,scalingType, false);
        // VideoRendererGui.create relies on the view registered by setView above, so this order is
        // needed. Before connection the local preview fills the view and the remote region sits in
        // the corner.
        localRender = VideoRendererGui.create( X, Y, WIDTH, HEIGHT, scalingType, true);
        // Reattaches to a call that is still alive, for example after onSuspendClick moved it to
        // FloatService; exceptions are caught so a failed restore still leaves the screen usable.
        try {
            showNativeWindow();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //视频通话默认开启扬声器
        if (type.equals("视频")) {
            // Video calls start on the loudspeaker; voice calls keep the earpiece unless the user
            // taps hands-free.
            setSpeaker(true);
        }

    }

    /*************************************restore running call*********************************************************/
    private void showNativeWindow() throws Exception{
        // Runs only while a WebRTC session is still alive. It builds a client bound to that
        // session and takes pub and room from it. For video it moves both tracks onto this
        // screen's new renderers; for voice it copies back the mute and hands-free state.
        if(AndroidWebRtcClient.isWebRtcAlive()){
            isConnected=true;
            // The one-argument constructor attaches to the existing session instead of opening a
            // new signaling connection as connect does.
            client=new AndroidWebRtcClient(this);
            suspend.setVisibility(View.VISIBLE);
            pub=client.getPub();
            room=client.getRoom();
            if(type.equals("视频")){
                locVr=client.getLocVr();
                remoteVr = client.getRemoteVr();
                locMs=client.getLocalMS();
                mediaStream=client.getRemoteMs();
                // The old renderers belong to the previous screen's GL regions and are removed
                // before new ones wrapping this screen's regions are attached; without that, the
                // tracks would keep drawing to dead renderers.
                mediaStream.videoTracks.get(0).removeRenderer(remoteVr);
                locMs.videoTracks.get(0).removeRenderer(locVr);
                remoteVr=new VideoRenderer(remoteRender);
                locVr=new VideoRenderer(localRender);
                mediaStream.videoTracks.get(0).addRenderer(remoteVr);
                locMs.videoTracks.get(0).addRenderer(locVr);
                // Restores the connected layout: remote video full screen and local video in the
                // corner, the same as onAddStream gives a fresh call, so CHANGE at 0 matches it.
                VideoRendererGui.update(remoteRender, X, Y, WIDTH, HEIGHT, scalingType, false);
                VideoRendererGui.update(localRender,SMALL_X, SMALL_Y, SMALL_WIDTH,SMALL_HEIGHT, scalingType, false);
                client.onResume();
                setSwitchView();
                audio_background.setVisibility(View.GONE);
                tv_left.setText("切到语音聊天");
                tv_cancel.setText("挂断");
                tv_right.setText("转换摄像头");
                icon_left.setImageResource(R.drawable.audio);
                icon_right.setImageResource(R.drawable.change_camera);
                ll_left.setVisibility(View.VISIBLE);
                ll_right.setVisibility(View.VISIBLE);
                ll_waitting.setVisibility(View.GONE);
            }else{
                // Restoring MUTE and HF before onAudioUi makes the mute and hands-free buttons
                // show the session's real state.
                MUTE=client.getMUTE();
                HF=client.getHF();
                onAudioUi(null);
            }
            // Delayed by one second so the restored session is attached before onQuit ends it.
            if(isExit){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onQuit(null,0);
                    }
                },1000);
            }

        }
    }

    /**
     * Loads the other user's avatar as a circle and shows their name. For an outgoing video call
     * it prepares the voice-only button and hides the right button until the call connects.
     */
    private void initPhoto(){
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        imageLoader= BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_userHead);
        // Any other type string leaves the photo and name unset.
        if(type.equals("语音")||type.equals("视频")){
            imageLoader.displayImage(UserHelper.getUserHeadPath(otherId, app), photo, defaultDisplayImageOptions);
            tv_recName.setText(UserHelper.getUserNameById(otherId, ConverseActivity.this, ""));
            if(type.equals("视频")&&!isReceiver){
                tv_left.setText("切到语音聊天");
                icon_left.setImageResource(R.drawable.audio);
                ll_right.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates a new client that opens the signaling connection at socketAddress; the client later
     * answers with onServerOk. The display size and the VP9 and opus codec names go into the
     * connection parameters.
     */
    private void connect() {
        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);

        PeerConnectionParameters params = new PeerConnectionParameters(
                true, false, displaySize.x, displaySize.y, 30, 1, VIDEO_CODEC_VP9, true,
                1, AUDIO_CODEC_OPUS, true);

        client = new AndroidWebRtcClient(this, socketAddress, params);

        //30秒内无人接听就自动取消
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 30 seconds, an unanswered outgoing call shows no-answer and cancels
                // itself; the receiver side never auto-cancels here, and goback setting
                // isConnected stops this check from firing after the call has ended.
                if(!isConnected&&!isReceiver){
                    tv_label.setText("无人接听");
                    onCancelClick(null);
                }
            }
        }, 30000);
    }

    /**
     * Listens for call control messages (quit, switch, busy) and for the account being logged in
     * elsewhere; onDestroy unregisters it.
     */
    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorderio.parent.chatMsgCallQuit");
        filter.addAction("com.dorderio.parent.push.loginOther");
        // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Wraps a signaling event in WebRtcBean JSON and hands it to the client on the handler's
     * thread. The type argument decides which fields are filled. For example onSend("quit", null,
     * null) sends only the room, "join" adds pub, client type and sender id, and "sdp" adds the
     * target id and the description.
     */
    private void onSend(final String what, String type, Object data) {
        if(client!=null){
            WebRtcBean sendBean=new WebRtcBean();
            sendBean.setEvent(what);
            DataBean dataBean=new DataBean();
            dataBean.setRoom(room);
            if(type!=null){
                if(type.equals("call")||type.equals("join")){
                    dataBean.setPub(pub);
                    dataBean.setClientType("android");
                }
                // Every typed message names the sender; this call needs a current user to exist.
                dataBean.setFuid(app.getCurrentUser(false).getUser_id().toString());
                if(type.equals("sdp")){
                    dataBean.setTuid(otherId+"");
                    dataBean.setSdp((SessionDescription)data);
                }else if(type.equals("candidate")){
                    dataBean.setTuid(otherId+"");
                    dataBean.setCandidate(((IceCandidate)data));
                }
            }
            sendBean.setData(dataBean);
            Gson gson= Utility.CreateGson();
            final String json=gson.toJson(sendBean);
            Utility.DebugMsg(json);
            // The JSON is built on the calling thread, which may be a WebRTC callback thread, but
            // is always sent from the handler created in onCreate.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    client.onSend(json);
                }
            });
        }
    }

    /********************************actions**************************************/

    public void onCancelClick(View v) {
        // Hangs up, declines or cancels. A connected call says quit over the signaling channel,
        // and an unanswered one sends a quit chat message so the other device stops ringing. The
        // call message is then rewritten: declined for the receiver, cancelled for the caller.
        if (isConnected) {
            onSend("quit", null, null);
        } else {
            callMsg("quit", otherId, pub, room);

        }
        // When a second call is being accepted, isExit stays false so the client and service
        // survive for the new call.
        if (isNewCall) {
            showToast("结束当前通话,开启新的通话");
        } else {
            isExit = true;
            showToast("通话已取消");
        }
        String message;
        if (isReceiver) {
            message = "已拒绝";
        } else {
            message = "已取消";
        }

        goback("[" + type + "通话] " + message);
    }

    /**
     * Acts on the current left label instead of a state flag, so the labels set elsewhere drive
     * what a tap does: "静音" toggles mute, and "切到语音聊天" turns the video call into a voice call.
     */
    public void onLeftClick(View v) {
        String tvLeft = tv_left.getText().toString();
        if (tvLeft.equals("静音")) {
            // MUTE = 1 passes false to setMute, which disables the local audio track.
            if (MUTE == 0) {//change to mute
                MUTE = 1;
                icon_left.setImageResource(R.drawable.mute_sel);
                tv_left.setTextColor(Color.parseColor("#0081ff"));
                setMute(false);
            } else {//no mute
                MUTE = 0;
                icon_left.setImageResource(R.drawable.mute);
                tv_left.setTextColor(Color.parseColor("#ffffff"));
                setMute(true);
            }
        } else if (tvLeft.equals("切到语音聊天")) {//语音切换 视频切换到语音后正在连接中
            // Switching sets type on both sides: locally, in the client, and through a "switch"
            // chat message that the other side's Receiver handles.
            if (client != null) {
                icon_left.setImageResource(R.drawable.audio_sel);
                tv_left.setTextColor(Color.parseColor("#0081ff"));
                type = "语音";
                client.setType(type);
                callMsg("switch", otherId, pub, room);
                // A receiver who has not yet answered keeps the answer and hang-up buttons, now
                // offered as a voice invitation; otherwise the voice controls are shown.
                if(!isConnected&&isReceiver){
                    audio_background.setVisibility(View.VISIBLE);
                    tv_label.setText("邀请你进行" + type + "聊天...");
                    ll_left.setVisibility(View.GONE);
                    tv_cancel.setText("挂断");
                    tv_right.setText("接听");
                    icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
                }else{
                    onAudioUi(null);
                }
                // The camera track is disabled rather than removed, so video could later be
                // enabled again through setCamera.
                setCamera(false);
            }
        }
    }

    /**
     * Toggles the local camera track and flips the middle label between open and close.
     */
    public void onMiddleClick(View v) {
        String tvMiddle = tv_middle.getText().toString();
        if (CAMERA == 0) {
            CAMERA = 1;
            icon_middle.setImageResource(R.drawable.open_camera_sel);
            tv_middle.setText("关闭摄像头");
            setCamera(true);
        } else {
            CAMERA = 0;
            icon_middle.setImageResource(R.drawable.open_camera);
            tv_middle.setText("打开摄像头");
            setCamera(false);
        }
    }

    /**
     * Moves the running call into FloatService and closes this screen. isExit stays as it is, so a
     * false value keeps onDestroy from destroying the client; the call continues and
     * showNativeWindow picks it up on return.
     */
    public void onSuspendClick(View v) {
        client.onPause();
        Intent intent = new Intent(this,FloatService.class);
        startService(intent);
        // Also stops goback and the 30-second check from treating the call as unanswered.
        isConnected=true;
        finish();
    }

    /**
     * Acts on the right label: "免提" toggles the loudspeaker, "转换摄像头" switches camera, and "接听"
     * answers by joining the room.
     */
    public void onRightClick(View v) {
        String tvRight = tv_right.getText().toString();
        if (tvRight.equals("免提")) {
            if (HF == 0) {//change to free
                HF = 1;
                icon_right.setImageResource(R.drawable.hand_free_sel);
                tv_right.setTextColor(Color.parseColor("#0081ff"));
                setSpeaker(true);
            } else {//hand
                HF = 0;
                icon_right.setImageResource(R.drawable.hand_free);
                tv_right.setTextColor(Color.parseColor("#ffffff"));
                setSpeaker(false);
            }
        } else if (tvRight.equals("转换摄像头")) {
            if (client != null) {
                client.switchCamera();
            }
        } else if(tvRight.equals("接听")){
            // Answering joins the room named in the invitation; the client then negotiates and
            // onIceConnectionChange reports CONNECTED.
            onSend("join", "join", null);
        }
    }

    /**
     * Back is swallowed, so the screen can only be left through hang up, suspend or a remote quit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /************************RtcClient liseners**************************/

    @Override
    public void onServerOk() {
        // Called when the signaling connection is ready and handled on the handler's thread. The
        // caller makes fresh GUIDs for room and pub and sends "call". A receiver joins here only
        // when isNewCall is set, while a normal receiver waits for the answer tap.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(type.equals("视频")){
                    audio_background.setVisibility(View.GONE);
                }
                if (isReceiver) {
                    if (isNewCall) {
                        isNewCall = false;
                        onSend("join", "join", null);
                    }
                } else {
                    // Caller's room and pub exist only from here on, so callMsg sends the
                    // invitation from onCallOk, not earlier.
                    room = Utility.GetGUID();
                    pub = Utility.GetGUID();
                    onSend("call", "call", null);
                }
                // Stores the call details in the client so showNativeWindow can read pub, room and
                // the rest back after the screen is recreated.
                client.saveElement(type,room,pub,otherId,serverId,sendId,thirdId,groupType,isReceiver);
                client.setUserMedia(app.getCurrentUser(false).getUser_id(),localRender,remoteRender);
            }

        });

    }

    /**
     * The server has accepted the call room, so the invitation now goes to the other user as a
     * "call" chat message.
     */
    @Override
    public void onCallOk() {
        Utility.DebugMsg("------------收到服务器的call_ok消息-----------------");
        callMsg("call", otherId, pub, room);
    }

    /**
     * Ends the call when the other side quits. A non-empty duration label means the call had been
     * talking; otherwise the text depends on the side: "对方已取消" for the receiver, "对方已拒绝" for the
     * caller.
     */
    @Override
    public void onQuit(String from,int liveCount) {
        isExit = true;
        String message;
        if (!TextUtils.isEmpty(tv_notice.getText().toString())) {
            message = "通话结束,对方已挂断";
        } else {
            if (isReceiver) {
                message = "对方已取消";
            } else {
                message = "对方已拒绝";
            }
        }
        showToast(message);
        goback("[" + type + "通话] " + message);
    }

    /**
     * The client's timer calls this off the main thread, so the label is updated through the
     * handler.
     */
    @Override
    public void onUpdateTime(final String showTime) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                tv_notice.setText(showTime);
            }
        });
    }

    /**
     * Keeps the local stream and renderer for changeVideo, and keeps the local preview full screen
     * until the remote stream arrives; audio-only streams change nothing.
     */
    @Override
    public void onLocalStream(MediaStream localStream) {
        if (localStream.videoTracks.size() > 0) {
            locVr = client.getLocVr();
            locMs=localStream;
            VideoRendererGui.update(localRender,
                    X, Y, WIDTH, HEIGHT, scalingType, false);
        }
    }

    /**
     * The event name is the lowercase description type, such as offer or answer, and the
     * description itself travels in the "sdp" field.
     */
    @Override
    public void onLocalDescription(final SessionDescription sdp,String tuid) {
        onSend(sdp.type.canonicalForm(), "sdp", sdp);
    }

    /**
     * Only three status strings are handled; other values leave the screen as it is.
     */
    @Override
    public void onIceConnectionChange(final String status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (status.equals("DISCONNECTED")) {
                    // A drop before the call connected shows nothing, since only an established
                    // call has a quality to warn about.
                    if (isConnected) {//通话的时候才可以提示连接质量不佳
                        tv_alarm.setText("当前通话连接质量不佳");
                    }
                } else if (status.equals("CONNECTED")) {
                    tv_alarm.setText("");
                    suspend.setVisibility(View.VISIBLE);
                    // isConnected becomes true here, which switches onCancelClick to the signaling
                    // quit, stops the 30-second auto-cancel and starts the duration timer.
                    isConnected = true;
                    startTimerThread();

                    if (type.equals("视频")) {
                        audio_background.setVisibility(View.GONE);
                        tv_left.setText("切到语音聊天");
                        tv_cancel.setText("挂断");
                        tv_right.setText("转换摄像头");
                        icon_left.setImageResource(R.drawable.audio);
                        icon_right.setImageResource(R.drawable.change_camera);
                        ll_left.setVisibility(View.VISIBLE);
                        ll_right.setVisibility(View.VISIBLE);
                        ll_waitting.setVisibility(View.GONE);
                    } else if (type.equals("语音")) {
                        onAudioUi(null);
                    }
                } else if (status.equals("FAILED")) {
                    // A failure before connection is ignored here; the caller's 30-second check
                    // still ends an unanswered call.
                    if (isConnected) {
                        showToast("网络异常,连接失败");
                        tv_notice.setText("");
                        isExit = true;
                        goback("[" + type + "通话] 连接失败");
                    }
                }
            }
        });
    }

    /**
     * Every local candidate is relayed to the other user in an "_ice_candidate" event.
     */
    @Override
    public void onIceCandidate(IceCandidate candidate,String tuid) {
        onSend("_ice_candidate", "candidate", candidate);
    }

    /**
     * When remote video arrives it takes the full view and local video moves to the corner box. A
     * clear button is then laid over that box to swap the two.
     */
    @Override
    public void onAddStream(MediaStream mediaStream,String from) {
        if (mediaStream.videoTracks.size() > 0) {
            remoteVr = client.getRemoteVr();
            this.mediaStream=mediaStream;
            VideoRendererGui.update(remoteRender,
                    X, Y, WIDTH,  HEIGHT,  scalingType, false);
            VideoRendererGui.update(localRender,
                    SMALL_X, SMALL_Y, SMALL_WIDTH,  SMALL_HEIGHT, scalingType, false);
            setSwitchView();//add the button that swaps the videos
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        if (type.equals("视频")) {

        }
    }

    /*******************************************onPause and onResume *********************************/

    @Override
    protected void onPause() {
        // GLSurfaceView must get onPause and onResume from its activity; the client is paused and
        // resumed alongside it.
        super.onPause();
        glsf.onPause();
        if(client!=null){
            client.onPause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        glsf.onResume();
        if(client!=null){
            client.onResume();
        }


    }

    /**
     * The receiver is always unregistered, but the client and MediaService are destroyed only when
     * isExit is true, so a suspended call survives this screen.
     */
    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        if (client != null&&isExit) {
            client.onDestroy();
            stopService(new Intent(this,MediaService.class));
        }
        if(client==null){
        }
        super.onDestroy();
    }

    /*****************************************audio manager**************************************************/
    @Override
    public void changeAudioModel(String cur, boolean isHave) {
        // Records whether a wired or Bluetooth headset is present; "Screen" events change nothing.
        // Any other value skips the flags but still resets the audio route below.
        if (cur.equals("InsertEar")) {
            isInsertEar = isHave;
        } else if (cur.equals("BloothEar")) {
            isBloothEar = isHave;
        } else if (cur.equals("Screen")) {
            return;
        }
        // In a voice call any headset change falls back to the earpiece route with hands-free off.
        // The right button shows hands-free again unless this is an unanswered invitation, which
        // keeps its answer button.
        if (type != null) {
            if (type.equals("语音")) {//语音接听状态下免提状态
                setSpeaker(false);
                HF = 0;
                if (isConnected || !isReceiver) {
                    icon_right.setImageResource(R.drawable.hand_free);
                    tv_right.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    tv_right.setText("接听");
                    icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
                }
            } else {    //视频
                // In a video call the loudspeaker is used only while the reported device is
                // absent.
                if (isHave) {
                    setSpeaker(false);
                } else {
                    setSpeaker(true);
                }
            }
        }
    }



    /******************************************change the view of dialog******************************************/
    private void setSwitchView() {
        // The button is sized and placed in pixels from the same percentages as the corner box. On
        // a 1080-pixel-wide screen the width is 1080 / 100 * 25 = 250 because of integer division,
        // while X uses float math: 1080 / 100 * 72 = 777.6.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Point displaySize = new Point();
                getWindowManager().getDefaultDisplay().getSize(displaySize);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(displaySize.x / 100 * SMALL_WIDTH,
                        displaySize.y / 100 * SMALL_HEIGHT);
                Button bt = new Button(ConverseActivity.this);
                bt.setX((float) displaySize.x / 100 * SMALL_X);
                bt.setY((float) displaySize.y / 100 * SMALL_Y);
                bt.setBackgroundColor(Color.parseColor("#00000000"));
                // changeVideo can throw when a stream has no video track; the exception is printed
                // and the layout stays as it was.
                bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            changeVideo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                background.addView(bt, lp);
            }
        });
    }

    /**
     * Shows the voice-call controls, and the icons follow MUTE and HF. text replaces the hang-up
     * label, for example "取消" for a caller whose video call was switched before being answered.
     */
    private void onAudioUi(String text) {
        audio_background.setVisibility(View.VISIBLE);
        tv_left.setText("静音");
        if (MUTE == 0) {//should be normal
            icon_left.setImageResource(R.drawable.mute);
            tv_left.setTextColor(Color.parseColor("#ffffff"));
        } else {//should be selectly
            icon_left.setImageResource(R.drawable.mute_sel);
            tv_left.setTextColor(Color.parseColor("#0081ff"));
        }
        tv_cancel.setText("挂断");
        if (text != null) {
            tv_cancel.setText(text);
        }
        tv_right.setText("免提");
        if (HF == 0) {//now normal
            icon_right.setImageResource(R.drawable.hand_free);
            tv_right.setTextColor(Color.parseColor("#ffffff"));
        } else {//now is hand free
            icon_right.setImageResource(R.drawable.hand_free_sel);
            tv_right.setTextColor(Color.parseColor("#0081ff"));
        }
        ll_left.setVisibility(View.VISIBLE);
        ll_right.setVisibility(View.VISIBLE);
        ll_waitting.setVisibility(View.VISIBLE);
        // The waiting label is hidden only once the call is connected.
        if (isConnected) {
            tv_label.setVisibility(View.GONE);
        } else {
            tv_label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The speaker path sets the music stream to its maximum volume. The earpiece path moves to a
     * call mode so audio routes to the earpiece and the
     * volume keys control the call stream. On Meizu devices MODE_IN_CALL is used instead. The HF
     * value is copied to the client so a restored screen can read it.
     */
    private void setSpeaker(boolean isOpen) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (isOpen) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
            if (client != null) client.setHF(1);
        } else {
            // With a Bluetooth headset only the loudspeaker is switched off and the audio mode is
            // left unchanged.
            if (isBloothEar) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL), 0);
            } else {
                String device = DeviceHelper.GetDeviceManufacturer();
                if ("Meizu".equals(device)) {
                    //Meizu devices use the in-call mode
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                } else {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                //close hand free
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                }

                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
            // HF itself is not changed here; callers such as onRightClick and changeAudioModel set
            // it.
            if (client != null) client.setHF(0);
        }
    }

    /**
     * isOpen true enables the local audio track and records MUTE 0 in the client; false disables
     * it and records 1. Nothing happens until the client has a local stream with audio.
     */
    private void setMute(boolean isOpen) {
        try {
            if (client != null && client.getLocalMS() != null && client.getLocalMS().audioTracks.size() > 0) {
                AudioTrack audioTrack = client.getLocalMS().audioTracks.get(0);
                audioTrack.setEnabled(isOpen);
                if (isOpen) {
                    client.setMUTE(0);
                } else {
                    client.setMUTE(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables or disables the client's video track; without a client or track this does nothing.
     */
    private void setCamera(boolean isOpen) {
        if (client != null && client.getVideoTrack() != null) {
            client.getVideoTrack().setEnabled(isOpen);

        }
    }

    /**
     * Swaps which region each stream draws into. Each swap removes the current renderers and
     * attaches new ones wrapping the other region; for example from CHANGE 0 the remote stream
     * gets the corner box and the local one fills the view.
     */
    private void changeVideo() throws Exception {
        if (CHANGE == 0) {//change to local
            CHANGE = 1;
            mediaStream.videoTracks.get(0).removeRenderer(remoteVr);
            locMs.videoTracks.get(0).removeRenderer(locVr);
            locVr=new VideoRenderer(localRender);
            remoteVr=new VideoRenderer(remoteRender);
            mediaStream.videoTracks.get(0).addRenderer(locVr);
            locMs.videoTracks.get(0).addRenderer(remoteVr);
        } else {
            // After a swap locVr is attached to the remote stream, so it is removed from
            // mediaStream here.
            CHANGE = 0;//change
            mediaStream.videoTracks.get(0).removeRenderer(locVr);
            locMs.videoTracks.get(0).removeRenderer(remoteVr);
            locVr=new VideoRenderer(localRender);
            remoteVr=new VideoRenderer(remoteRender);
            mediaStream.videoTracks.get(0).addRenderer(remoteVr);
            locMs.videoTracks.get(0).addRenderer(locVr);
        }
    }



    /*************************************handler call messages***********************************/
    public class Receiver extends BroadcastReceiver {
        /**
         * Handles the call-quit broadcast, whose "content" extra is a ChatMsg JSON wrapping a
         * CallBean JSON, and whose "args" extra names the operation. A login on another device
         * hangs up the current call.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.dorderio.parent.chatMsgCallQuit")) {
                Gson gson = Utility.CreateGson();
                String content = intent.getStringExtra("content");
                ChatMsg msgChat = gson.fromJson(content, ChatMsg.class);
                CallBean cb = gson.fromJson(msgChat.getContent(), CallBean.class);
                final String args = intent.getStringExtra("args");
                if (args.equals("quit")) {
                    // Messages for other calls, with a different pub or room, are ignored so a
                    // late quit cannot end this call.
                    if (cb.getPub() != null && cb.getPub().equals(pub) && cb.getRoom().equals(room)) {
                        onQuit(null,0);
                    }
                } else if (args.equals("switch")) {
                    if (cb.getPub().equals(pub) && cb.getRoom().equals(room)) {
                        showToast("已切换到语音通话");
                        type = "语音";
                        if (client != null) {
                            client.setType(type);
                        }
                        imageLoader.displayImage(UserHelper.getUserHeadPath(otherId, app), photo, defaultDisplayImageOptions);
                        tv_recName.setText(UserHelper.getUserNameById(otherId, ConverseActivity.this, ""));
                        // Before connection, the receiver sees a voice invitation and the caller
                        // sees voice controls with a cancel label; after connection, the ordinary
                        // voice controls are shown.
                        if (!isConnected) {
                            if(isReceiver){
                                audio_background.setVisibility(View.VISIBLE);
                                tv_label.setText("邀请你进行" + type + "聊天...");
                                ll_left.setVisibility(View.GONE);
                                tv_cancel.setText("挂断");
                                tv_right.setText("接听");
                                icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
                            }else{
                                onAudioUi("取消");
                            }
                        }else{
                            onAudioUi(null);
                        }
                        setCamera(false);
                    }
                } else if (args.equals("call_busy")) {//正在忙的状态
                    // Another user called while this call runs: they get a "busy" reply, their
                    // message is marked as cancelled and the user is told who called. The local
                    // type shadows the field, so the current call keeps its type.
                    thirdId = msgChat.getId();
                    callMsg("busy", msgChat.getSenderId(), cb.getPub(), cb.getRoom());
                    String type;
                    if (cb.getAppDataType().equals("call_audio")) {
                        type = "语音";
                    } else {
                        type = "视频";
                    }
                    // "call_busy" as curType makes updateMsg store the given text even while this
                    // call shows a duration.
                    try {
                        updateMsg(thirdId, null,"call_busy", "[" + type + "通话] 对方已取消");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showToast(msgChat.getSenderName() + "对你发起了" + type + "通话邀请");
                    showToast("对方已取消");
                } else if (args.equals("busy")) {
                    // The other user is busy, so this call ends.
                    showToast("对方正在忙");
                    isExit = true;
                    goback("[" + type + "通话] 对方忙线中");
                }
            } else if (action.equals("com.dorderio.parent.push.loginOther")) {
                onCancelClick(null);
            }
        }
    }

    /**
     * Shows a dialog for a call that arrives during this one. The positive button ends the current
     * call with isNewCall set and, 200 ms later, rebinds all call fields to the new invitation and
     * joins it. That is before goback's 500 ms step, which then clears isNewCall without
     * finishing.
     */
    private void onBusy(String content) {
        Gson gson = Utility.CreateGson();
        final ChatMsg msgChat = gson.fromJson(content, ChatMsg.class);
        final CallBean cb = Utility.CreateGson().fromJson(msgChat.getContent(), CallBean.class);
        thirdId = msgChat.getId();
        View v = LayoutInflater.from(this).inflate(R.layout.call_busy_view, null);
        ImageView icon_busy_sender = (ImageView) v.findViewById(R.id.icon_busy_sender);
        TextView tv_busy_sender = (TextView) v.findViewById(R.id.tv_busy_sender);
        TextView tv_busy_content = (TextView) v.findViewById(R.id.tv_busy_content);
        imageLoader.displayImage(UserHelper.getUserHeadPath(msgChat.getSenderId(), app),
                icon_busy_sender,defaultDisplayImageOptions );
        tv_busy_sender.setText(UserHelper.getUserNameById(msgChat.getSenderId(), this, ""));
        // The audio or video wording is chosen by searching the whole content text for
        // "call_audio".
        if (content.contains("call_audio")) {
            tv_busy_content.setText("正在邀请你进行语音通话");
        } else {
            tv_busy_content.setText("正在邀请你进行视频通话");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(false);
        builder.setView(v);
        builder.setPositiveButton("接听", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isNewCall = true;
                onCancelClick(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        otherId = msgChat.getSenderId();
                        serverId = msgChat.getId();
                        sendId=null;
                        pub = cb.getPub();
                        room = cb.getRoom();
                        isReceiver = true;
                        groupType=msgChat.getGroupType();
                        // The new call's type comes from the invitation and is saved in the client
                        // before joining.
                        type = cb.getAppDataType().equals("call_audio") ? "语音" : "视频";
                        client.saveElement(type,room,pub,otherId,serverId,sendId,thirdId,groupType,isReceiver);
                        imageLoader.displayImage(UserHelper.getUserHeadPath(otherId, app), photo, defaultDisplayImageOptions);
                        tv_recName.setText(UserHelper.getUserNameById(otherId, ConverseActivity.this, ""));
                        tv_label.setText("正在连接中...");
                        ll_waitting.setVisibility(View.VISIBLE);
                        if (type.equals("视频")) {
                            setCamera(true);
                        } else {
                            audio_background.setVisibility(View.VISIBLE);
                        }
                        // The previous call's duration timer is stopped and its label cleared, so
                        // updateMsg will not treat the new call as already talking.
                        if (AndroidWebRtcClient.mTimeThread != null) {
                            client.timeInterrupt();
                        }
                        tv_notice.setText("");
                        onSend("join", "join", null);
                    }
                }, 200);

            }
        });
        // Declining only sends a quit to the second caller and marks their message as declined;
        // the current call goes on.
        builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isNewCall = false;
                callMsg("quit", msgChat.getSenderId(), cb.getPub(), cb.getRoom());
                String type;
                if (cb.getAppDataType().equals("call_audio")) {
                    type = "语音";
                } else {
                    type = "视频";
                }
                try {
                    updateMsg(thirdId, null, "[" + type + "通话] 已拒绝");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A looper is prepared when this runs on a thread without one, so the dialog can be built
        // on it.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception ee) {
            Utility.DebugError(ee);
        }
        Looper.loop();
    }

    /**
     * Shows the duration label that onUpdateTime fills and starts the client's timer.
     */
    private void startTimerThread() {
        tv_notice.setVisibility(View.VISIBLE);
        client.startTimerThread();
    }



    /**
     * Ends the current call. It stops the timer and rewrites the call message, then after 500 ms
     * finishes the screen unless a second call is being accepted.
     */
    private void goback(String message) {
        if (client != null) {
            client.timeInterrupt();
        }
        // Marking the call connected keeps the pending 30-second check in connect from cancelling
        // it a second time.
        isConnected = true;
        try {
            updateMsg(serverId, sendId, message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isNewCall) {
                    app.isCall =false;
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                isNewCall = false;
            }
        }, 500);
    }

    /**
     * Uses curType null, so a call that shows a duration is stored as its length rather than as
     * message.
     */
    private void updateMsg(int serverId, String sendId, String message) throws Exception {
        updateMsg(serverId, sendId, null, message);
    }

    /**
     * Rewrites the stored call message and tells the chat screens. When sendId is empty the
     * message is found by serverId. If the duration label is set and curType is null, the content
     * becomes the type and duration, for example "[语音通话] 通话时长 " followed by the label text;
     * otherwise it becomes message.
     */
    private void updateMsg(int serverId, String sendId, String curType, String message) throws Exception {
        DaoSession session = DBHelper.getSession(this, true);
        MsgDao dao = session.getMsgDao();
        Msg msg;
        if (TextUtils.isEmpty(sendId)) {
            msg = MessageHelper.loadMsgByServerId(serverId, app.getApplicationContext());
        } else {
            msg = MessageHelper.loadMsgById(sendId, app.getApplicationContext());
        }
        if (!TextUtils.isEmpty(tv_notice.getText().toString()) && curType == null) {//already talking
            msg.setContent("[" + type + "通话] 通话时长 " + tv_notice.getText().toString());
        } else {//not talking
            msg.setContent(message);
            // A cancelled-by-other message resets play_status to 0.
            if (message.contains("对方已取消")){
                msg.setPlay_status(0);
            }
        }
        dao.update(msg);
        // Group messages list under the group name, one-to-one messages under the sender's name.
        String name = TextUtils.isEmpty(msg.getGroup_type()) ? msg.getSender_name() : msg.getGroup_name();
        MessageHelper.saveMsgGroup("im_msg", msg.getApp_code(), msg.getGroup_type(), msg.getGroup_id(), name, otherId, app);
        BroadcastHelper.getInstance()
                .sendNativeBroadcast(app, "com.dorderio.parent.chatMsgCall", Utility.CreateGson().toJson(msg));

    }

    /**
     * Posts through the handler so it can be called from WebRTC and network threads.
     */
    private void showToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ConverseActivity.this, message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Sends a call control message (call, quit, switch, busy) as a chat message on a background
     * thread. The CallBean carries pub, room and a data type from the current type, and replies
     * and errors are shown back on the handler's thread.
     */
    private void callMsg(String ope, final int receiverId, String pub, String room) {
        CallBean cb = new CallBean();
        cb.setAppCode("rtc");
        cb.setPub(pub);
        cb.setRoom(room);
        // The data type follows this screen's current type, even when the reply goes to a
        // different caller.
        if (type.equals("视频")) {
            cb.setAppDataType("call_video");
        } else {
            cb.setAppDataType("call_audio");
        }

        Gson gson = Utility.CreateGson();
        final String content = gson.toJson(cb);
        Utility.DebugMsg(content);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String err = null;
                try {
                    Gson gson = Utility.CreateGson();
                    HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                    // Group calls address the group by id, and one-to-one calls address the user.
                    if (TextUtils.isEmpty(groupType)) {
                        args.put("receiverId", receiverId);
                    } else {
                        args.put("groupType", groupType);
                        args.put("groupId", receiverId);
                    }
                    args.put("content", content);
                    args.put("contentType", ope);
                    String strArgs = gson.toJson(args);
                    String result = ServerHelper.RequestService("sys", "sendChatMsg", strArgs, app);
                    HashMap<String, Object> resultMap = gson.fromJson(result,  app.mapTypeToken);
                    // A code other than "0" shows the server's message in an alert; success
                    // confirms only the "call" operation with a toast.
                    if (!resultMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(ConverseActivity.this, resultMap.get("message").toString());
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (ope.equals("call")) {
                                    Toast.makeText(ConverseActivity.this, "已向对方发送通话邀请，等待中...", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    err = e.getMessage();
                } finally {
                    // The finally block always posts, but a toast appears only when an exception
                    // left a message.
                    final String finalError = err;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(finalError)) {
                                Toast.makeText(ConverseActivity.this, finalError, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }



    /*************************************sound pool**************************************/
    private void initSP() {
        // From Lollipop the SoundPool.Builder with audio attributes is used; older versions use
        // the legacy constructor. Both allow 2 streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(2);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            mSoundPool = builder.build();
        } else {
            mSoundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
        }
        try {
            // Loads the asset under key 1 and starts playing it.
            soundID.put(1, mSoundPool.load(this.getAssets().openFd("assets.mp3"), 1));
        } catch (IOException e) {
            e.printStackTrace();
        }
        playSound();
    }

    /**
     * Plays sample 1 looping forever (loop -1), only if nothing is already playing.
     */
    public void playSound() {
        if (sound == -1 ) {
            sound = mSoundPool.play(soundID.get(1), 1, 1, 1, -1, 1);
        }
    }

    /**
     * Stops the loop and releases the pool, so playing again needs initSP to build a new one.
     */
    public void stopSound() {
        if (sound != -1) {
            mSoundPool.stop(sound);
            mSoundPool.release();
            sound = -1;
        }
    }

    /**
     * Cancels only when a vibrator object exists and the device has vibration hardware.
     */
    private void cancelVibrator() {
        if (mVibrator != null && mVibrator.hasVibrator()) {
            mVibrator.cancel();
        }
    }


}
