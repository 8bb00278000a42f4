/*
 * Runs one-to-one calls end to end under Robolectric: the app, logged in as user 1, places or
 * receives calls while CallPeer objects act as the other users. Assertions read the call screen's
 * TextViews, room membership on the signalling server, the audio manager, and call records in the
 * message database. Outgoing calls start from a chat's panel in callFromChat and are confirmed by
 * invitation, which copies room and pub into the peer so that the peer's later signals reach that
 * room. Incoming calls go through incoming, which opens a room, waits for call_ok and only then
 * sends the chat invitation. apart and text are static so the group tests reuse them.
 */
package com.dorderio.parent.ui.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.push.ImPeer;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.chat.ChatActivity;
import com.dorderio.parent.util.ApplicationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One-to-one calls through the signalling stand-in, with another seed user's client on the other side. */
@RunWith(RobolectricTestRunner.class)
public class ConverseTest {

    private Servers servers;
    private MeansApplication app;
    private TaskmsgActivity main;
    private final List<CallPeer> peers = new ArrayList<>();

    @Before
    public void setUp() {
        servers = AppRun.servers();
        // Every test runs as user 1; the peers below address it with receiverId 1 and find it as
        // member 1 in connected.
        main = AppRun.loginAs("zhangsan");
        app = AppRun.app();
    }

    @After
    public void tearDown() throws Exception {
        // A call left running by a failed assertion is destroyed before peers and servers go away.
        if (AndroidWebRtcClient.isWebRtcAlive())
            new AndroidWebRtcClient().onDestroy();
        for (CallPeer peer : peers)
            peer.close();
        AppRun.stop(servers);
    }

    private CallPeer peer(String loginName) throws Exception {
        CallPeer peer = new CallPeer(loginName);
        peers.add(peer);
        return peer;
    }

    /** The name, the label, the time and the button bar, where shown, do not meet on the screen. */
    static void apart(Activity a) {
        // Idling the main looper first lets pending layout and posted work run before positions
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Rect> seen = new ArrayList<>();
        // The button bar is taken as the parent of ll_left.
        View bar = (View) a.findViewById(R.id.ll_left).getParent();
        for (View v : new View[]{a.findViewById(R.id.tv_recName), a.findViewById(R.id.tv_label), a.findViewById(R.id.tv_notice), bar}) {
            Rect r = new Rect();
            // Views that are hidden or have no visible rectangle are skipped. Each shown rectangle
            // is compared with all earlier ones, so four shown views give six pair checks.
            if (!v.isShown() || !v.getGlobalVisibleRect(r))
                continue;
            for (Rect o : seen)
                assertFalse(r + " meets " + o, Rect.intersects(r, o));
            seen.add(r);
        }
    }

    static String text(Activity a, int id) {
        // The id must name a TextView, since the cast would fail otherwise.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the chat with the user and taps the item of its "+" panel (6 voice call, 7 video call); the call screen. */
    private ConverseActivity callFromChat(String otherId, int item) {
        // A user id and no group fields opens a one-to-one chat.
        ApplicationHelper.openChat(main, otherId, null, null, null, null, null);
        ChatActivity chat = (ChatActivity) AppRun.next(main);
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.tapApp(chat.findViewById(R.id.kv_bar), item);
        return (ConverseActivity) AppRun.next(chat);
    }

    /** The call the app placed: waits for its room on the signalling server and its invitation at the peer. */
    private CallBean invitation(CallPeer peer) {
        // Exactly one call message must reach the peer, and the room must still list only the
        // app's user id, so the peer has not joined yet.
        assertTrue(AppRun.waitFor(20000, () -> peer.calls("call").size() == 1));
        CallBean call = peer.calls("call").get(0);
        assertEquals(List.of("" + app.getCurrentUser(false).getUser_id()), servers.signal().rooms().get(call.getRoom()));
        peer.room = call.getRoom();
        peer.pub = call.getPub();
        return call;
    }

    private Msg callRecord(String content) {
        final Msg[] found = new Msg[1];
        // Polls up to five seconds for a call-type message with exactly this content, then
        // asserts. The last match wins.
        AppRun.waitFor(5000, () -> {
            for (Msg m : com.dorderio.parent.util.DBHelper.getSession(app, true).getMsgDao().loadAll())
                if ("call".equals(m.getContent_type()) && content.equals(m.getContent()))
                    found[0] = m;
            return found[0] != null;
        });
        assertNotNull("no call record " + content, found[0]);
        return found[0];
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // real text sizes, for apart
    public void voiceCallFromChatIsAnsweredTalkedAndHungUp() throws Exception {
        CallPeer lisi = peer("lisi");
        ConverseActivity call = callFromChat("2", 6);
        assertEquals("李四", text(call, R.id.tv_recName));
        assertEquals("正在等待对方接受邀请...", text(call, R.id.tv_label));
        assertTrue(call.findViewById(R.id.tv_label).isShown());
        apart(call);
        assertTrue(app.isCall);
        CallBean invite = invitation(lisi);
        assertEquals("call_audio", invite.getAppDataType());
        callRecord("发起语音通话");

        // The peer's join makes the app connect. The wait ends once the left button reads mute and
        // the call time has started.
        lisi.signal("join", "pub", lisi.pub, "clientType", "android");  // 李四 answers
        assertTrue(AppRun.waitFor(20000, () -> "静音".equals(text(call, R.id.tv_left)) && !text(call, R.id.tv_notice).isEmpty()));
        assertEquals("免提", text(call, R.id.tv_right));
        assertEquals("挂断", text(call, R.id.tv_cancel));
        assertTrue(call.findViewById(R.id.suspend).isShown());
        assertFalse(call.findViewById(R.id.tv_label).isShown());
        apart(call);
        assertTrue(lisi.connected.contains("1"));
        // Both sides are now in the room.
        assertEquals(2, servers.signal().rooms().get(invite.getRoom()).size());

        AppRun.tap(call.findViewById(R.id.ll_left));  // 静音
        // One tap sets mute to 1; the first speaker tap turns speakerphone on with HF 1, and the
        // second turns it off again.
        assertEquals(1, new AndroidWebRtcClient().getMUTE());
        AppRun.tap(call.findViewById(R.id.ll_right));  // 免提
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(1, new AndroidWebRtcClient().getHF());
        AppRun.tap(call.findViewById(R.id.ll_right));
        assertFalse(audio.isSpeakerphoneOn());

        AppRun.tap(call.findViewById(R.id.tv_cancel));  // 挂断
        assertTrue(AppRun.waitFor(15000, () -> lisi.got("quit")));
        AppRun.ended(call);
        assertFalse(app.isCall);
        assertTrue(stopped(MediaService.class));
        assertFalse(AndroidWebRtcClient.isWebRtcAlive());
        assertTrue(callRecordStartsWith("[语音通话] 通话时长 "));
        // After hanging up, only the peer's id 2 remains in the room.
        assertEquals(List.of("2"), servers.signal().rooms().get(invite.getRoom()));
    }

    private boolean stopped(Class<?> service) {
        Intent intent;
        // Drains Robolectric's queue of stopped services up to the first match, so intents
        // consumed here are gone for any later call.
        while ((intent = shadowOf(app).getNextStoppedService()) != null)
            if (intent.getComponent().getClassName().equals(service.getName()))
                return true;
        return false;
    }

    private boolean callRecordStartsWith(String prefix) {
        // Reads the database once, without the waiting that callRecord does, so it suits records
        // stored by the time the screen has ended.
        for (Msg m : com.dorderio.parent.util.DBHelper.getSession(app, true).getMsgDao().loadAll())
            if ("call".equals(m.getContent_type()) && m.getContent().startsWith(prefix))
                return true;
        return false;
    }

    /** 李四 calls: a signalling room, then the invitation as a chat message. */
    private ConverseActivity incoming(CallPeer lisi, String appDataType) throws Exception {
        // nanoTime keeps room and pub distinct for each call.
        lisi.room = "room-" + System.nanoTime();
        lisi.pub = "pub-" + System.nanoTime();
        lisi.signal("call", "pub", lisi.pub, "clientType", "android");
        assertTrue(AppRun.waitFor(20000, () -> lisi.got("call_ok")));
        // A response code of 0 from sendChatMsg confirms that the server accepted the invitation.
        assertEquals("0", lisi.chat("call", appDataType, null, "receiverId", 1).get("code"));
        final Activity[] next = new Activity[1];
        assertTrue(AppRun.waitFor(20000, () -> (next[0] = AppRun.next(main)) != null));
        assertTrue(AppRun.waitFor(20000, () -> new AndroidWebRtcClient().getLocalMS() != null));  // its signalling socket is open
        return (ConverseActivity) next[0];
    }

    @Test
    public void incomingCallIsAnsweredAndEndsWhenTheCallerHangsUp() throws Exception {
        CallPeer lisi = peer("lisi");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With music marked active, the incoming call must request transient audio focus.
        shadowOf(audio).setIsMusicActive(true);  // music plays when the call comes in
        ConverseActivity call = incoming(lisi, "call_audio");
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertEquals("邀请你进行语音聊天...", text(call, R.id.tv_label));
        assertEquals("接听", text(call, R.id.tv_right));
        assertEquals("李四", text(call, R.id.tv_recName));
        callRecord("对方邀请你进行通话");

        AppRun.tap(call.findViewById(R.id.ll_right));  // 接听
        assertTrue(AppRun.waitFor(20000, () -> "静音".equals(text(call, R.id.tv_left)) && !text(call, R.id.tv_notice).isEmpty()));
        assertTrue(lisi.connected.contains("1"));

        // The caller's signalling quit ends the answered call with a toast that the other side
        // hung up.
        lisi.signal("quit");
        AppRun.ended(call);
        assertEquals("通话结束,对方已挂断", ShadowToast.getTextOfLatestToast());
        assertTrue(callRecordStartsWith("[语音通话] 通话时长 "));
    }

    @Test
    public void refusedBusyAndCancelledCalls() throws Exception {
        CallPeer lisi = peer("lisi");
        ConverseActivity call = callFromChat("2", 6);
        invitation(lisi);
        // Refusal arrives as a quit chat message.
        lisi.chat("quit", "call_audio", null, "receiverId", 1);  // 李四 refuses
        AppRun.ended(call);
        callRecord("[语音通话] 对方已拒绝");

        CallPeer wangwu = peer("wangwu");
        // A second peer, user 3, replies busy.
        ConverseActivity busy = callFromChat("3", 6);
        invitation(wangwu);
        wangwu.chat("busy", "call_audio", null, "receiverId", 1);
        AppRun.ended(busy);
        callRecord("[语音通话] 对方忙线中");

        ConverseActivity cancelled = callFromChat("2", 6);
        // The peer now holds two call messages; index 1 is the new call's invitation.
        assertTrue(AppRun.waitFor(20000, () -> lisi.calls("call").size() == 2));
        CallBean second = lisi.calls("call").get(1);
        // Cancelling before an answer sends a quit chat whose room matches that second invitation.
        AppRun.tap(cancelled.findViewById(R.id.tv_cancel));  // 取消 before an answer: the chat quit tells 李四
        assertTrue(AppRun.waitFor(15000, () -> lisi.calls("quit").size() == 1));
        assertEquals(second.getRoom(), lisi.calls("quit").get(0).getRoom());
        AppRun.ended(cancelled);
        callRecord("[语音通话] 已取消");
    }

    @Test
    public void loggingInElsewhereEndsTheCall() throws Exception {
        CallPeer lisi = peer("lisi");
        ConverseActivity call = incoming(lisi, "call_audio");
        // Logging the same account in from another android client ends the call;
        // try-with-resources logs it out again afterwards.
        try (ImPeer phone = new ImPeer("zhangsan", "android")) {  // the same account on another phone
            AppRun.ended(call);
        }
        callRecord("[语音通话] 已拒绝");
        assertFalse(AndroidWebRtcClient.isWebRtcAlive());
    }

    @Test
    public void unansweredCallIsCancelledAfterThirtySeconds() throws Exception {
        CallPeer lisi = peer("lisi");
        ConverseActivity call = callFromChat("2", 6);
        invitation(lisi);
        // Advancing the main looper clock by 31 seconds passes the no-answer timeout, which sets
        // the label and sends a quit chat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("无人接听", text(call, R.id.tv_label));
        assertTrue(AppRun.waitFor(15000, () -> lisi.calls("quit").size() == 1));
        AppRun.ended(call);
    }

    @Test
    public void secondCallerGetsBusyAndAnEndedInvitationIsMarkedCancelled() throws Exception {
        CallPeer lisi = peer("lisi");
        ConverseActivity call = callFromChat("2", 6);
        invitation(lisi);

        CallPeer wangwu = peer("wangwu");  // calls while 张三 is in a call
        wangwu.room = "room-w";
        wangwu.pub = "pub-w";
        wangwu.signal("call", "pub", wangwu.pub);
        assertTrue(AppRun.waitFor(15000, () -> wangwu.got("call_ok")));
        // An invitation that arrives during a call is answered with busy for the caller's room.
        // The current call goes on, and a cancelled record is stored.
        wangwu.chat("call", "call_audio", null, "receiverId", 1);
        assertTrue(AppRun.waitFor(20000, () -> wangwu.calls("busy").size() == 1));
        assertEquals("room-w", wangwu.calls("busy").get(0).getRoom());
        assertFalse(call.isFinishing());
        callRecord("[语音通话] 对方已取消");

        AppRun.tap(call.findViewById(R.id.tv_cancel));
        AppRun.ended(call);
        // After the room closes on the server, a late video invitation only stores a cancelled
        // record, and no call screen opens.
        wangwu.signal("quit");  // an invitation whose room has ended by the time it arrives
        assertTrue(AppRun.waitFor(15000, () -> servers.signal().rooms().get("room-w") == null));
        wangwu.chat("call", "call_video", null, "receiverId", 1);
        callRecord("[视频通话] 对方已取消");
        assertEquals(null, AppRun.next(main));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // real text sizes, for apart
    public void videoCallTogglesCameraAndSwitchesToVoice() throws Exception {
        CallPeer lisi = peer("lisi");
        // Panel item 7 starts a video call; until the peer joins, the left button offers voice and
        // the right one is hidden.
        ConverseActivity call = callFromChat("2", 7);
        assertEquals("切到语音聊天", text(call, R.id.tv_left));
        assertFalse(call.findViewById(R.id.ll_right).isShown());
        assertTrue(call.findViewById(R.id.tv_label).isShown());
        assertEquals("call_video", invitation(lisi).getAppDataType());

        lisi.signal("join", "pub", lisi.pub);
        // After the join, the right button switches cameras and the local stream carries one video
        // track.
        assertTrue(AppRun.waitFor(20000, () -> "转换摄像头".equals(text(call, R.id.tv_right))));
        assertFalse(call.findViewById(R.id.tv_label).isShown());  // the video shows, with no waiting label over it
        assertTrue(AppRun.waitFor(15000, () -> !text(call, R.id.tv_notice).isEmpty()));
        apart(call);
        AndroidWebRtcClient client = new AndroidWebRtcClient();
        assertEquals(1, client.getLocalMS().videoTracks.size());

        // The middle button toggles the camera, so two taps bring its label back.
        AppRun.tap(call.findViewById(R.id.ll_middle));
        assertEquals("打开摄像头", text(call, R.id.tv_middle));
        AppRun.tap(call.findViewById(R.id.ll_middle));
        assertEquals("关闭摄像头", text(call, R.id.tv_middle));
        AppRun.tap(call.findViewById(R.id.ll_right));  // 转换摄像头

        // Switching to voice sends a switch chat message to the peer, changes the client's type
        // and restores the voice buttons.
        AppRun.tap(call.findViewById(R.id.ll_left));  // 切到语音聊天: 李四 is told by chat
        assertTrue(AppRun.waitFor(15000, () -> lisi.calls("switch").size() == 1));
        assertEquals("语音", client.getType());
        assertEquals("静音", text(call, R.id.tv_left));
        assertEquals("免提", text(call, R.id.tv_right));
    }

    @Test
    public void callGoesToTheFloatingWindowAndBack() throws Exception {
        CallPeer lisi = peer("lisi");
        ConverseActivity call = callFromChat("2", 6);
        invitation(lisi);
        lisi.signal("join", "pub", lisi.pub);
        assertTrue(AppRun.waitFor(20000, () -> call.findViewById(R.id.suspend).isShown()));

        // Suspending finishes the screen but keeps the call client alive behind a floating window.
        AppRun.tap(call.findViewById(R.id.suspend));
        assertTrue(call.isFinishing());
        assertTrue(AppRun.waitFor(15000, () -> floatingWindow() != null && floatingWindow().findViewById(R.id.rl_audio).isShown()));  // the window comes up; the call goes on
        assertTrue(AndroidWebRtcClient.isWebRtcAlive());
        View window = floatingWindow();
        // A time starting with 00:0 means under ten seconds of talk in minutes:seconds form.
        assertTrue(AppRun.waitFor(15000, () -> ((TextView) window.findViewById(R.id.tv_time)).getText().toString().startsWith("00:0")));

        AppRun.tap(window);  // back to the call screen
        // Tapping the window opens a fresh call screen, not started from any given activity, and
        // it reports the same room.
        ConverseActivity again = (ConverseActivity) AppRun.next(null);
        assertEquals("静音", text(again, R.id.tv_left));
        assertEquals(lisi.room, new AndroidWebRtcClient().getRoom());

        assertTrue(AppRun.waitFor(15000, () -> !text(again, R.id.tv_notice).isEmpty()));  // the call's time shows again
        lisi.signal("quit");  // 李四 hangs up
        AppRun.ended(again);
        assertFalse(AndroidWebRtcClient.isWebRtcAlive());
        assertTrue(callRecordStartsWith("[语音通话] 通话时长"));
    }

    private View floatingWindow() {
        android.view.WindowManager wm = (android.view.WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Looks through the views added to the window manager for one holding rl_audio, and
        // returns null while none is there.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (v.findViewById(R.id.rl_audio) != null)
                return v;
        return null;
    }
}
