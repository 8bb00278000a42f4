/*
 * Drives a one-to-one chat from the logged-in user (id 1) to user 2 through the "+" panel, the
 * voice button and the long-press menus of rows. Each outcome is checked in up to three places:
 * the local Msg table, the stub server's store, and the frames a separate IM client receives.
 * setUp starts the servers, logs in, connects the peer and opens the chat. tearDown waits out the
 * listener's delayed recheck, clears the simulated location fix, closes the peer and stops the
 * servers. Screens that the chat starts for a result are answered through answer or Chats.result,
 * so the chat's result handling runs without those screens ever being built.
 */
package com.dorderio.parent.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.baidu.location.LocationClient;
import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.audio.RecordButton;
import com.dorderio.parent.db.File_recordDao;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.push.ImPeer;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.FileSelectorActivity;
import com.dorderio.parent.ui.ScanActivity;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.contact.NewGroupActivity;
import com.dorderio.parent.ui.map.MapActivity;
import com.dorderio.parent.ui.webrtc.ConverseActivity;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.video.BrowseActivity;
import com.dorderio.parent.video.MovieRecorderView;
import com.dorderio.parent.video.VideoActivity;
import com.dorderio.parent.video.VideoPlayActivity;
import com.photoselector.model.PhotoModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Files, pictures, voice, video, location and the "+" panel in a one-to-one chat between zhangsan and lisi. */
@RunWith(RobolectricTestRunner.class)
public class ChatFilesTest {

    private Servers servers;
    private TaskmsgActivity main;
    /**
     * The receiving side; Chats.got searches its received frames to prove delivery.
     */
    private ImPeer lisi;
    private ChatActivity chat;

    @Before
    public void setUp() throws Exception {
        servers = AppRun.servers();
        main = AppRun.loginAs("zhangsan");
        lisi = new ImPeer("lisi");
        // A null group type and group id with otherId "2" make this a one-to-one chat.
        chat = Chats.open(main, "2", null, null, "李四");
    }

    @After
    public void tearDown() throws Exception {
        // The result of this wait is ignored, so a slow recheck does not fail the test. Waiting
        // until no thread runs ChatMsgListener code keeps that recheck from reaching the servers
        // after they are stopped.
        AppRun.waitFor(5000, () -> !Chats.rechecking());  // push/listener/ChatMsgListener looks at each message again after 2 s
        // The fix is class-level state of LocationClient, so leaving it set would carry into the
        // next test.
        LocationClient.clearPosition();
        lisi.close();
        AppRun.stop(servers);
    }

    /** Answers the screen the chat started for a result, as that screen would. */
    private void answer(Class<? extends Activity> started, int requestCode, Intent data) {
        // Robolectric hands out the oldest pending start-for-result and removes it, so a second
        // answer call reads the next start. It returns null when nothing was started.
        org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(chat).getNextStartedActivityForResult();
        assertNotNull(sent);
        assertEquals(started.getName(), sent.intent.getComponent().getClassName());
        assertEquals(requestCode, sent.requestCode);
        // The result is only delivered after the started class and the request code have both
        // matched; otherwise the assertion fails first.
        shadowOf(chat).receiveResult(sent.intent, Activity.RESULT_OK, data);
    }

    private boolean sent() {
        Msg last = Chats.last(chat);
        // True only once the newest stored message has the success transfer status; an empty table
        // gives false.
        return last != null && last.getTransfer_status() == MessageHelper.Transfer_status_success;
    }

    /**
     * Depth-first search in child order. It returns root itself when root matches, the first
     * matching descendant otherwise, and null when nothing matches.
     */
    private static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root))
            return cls.cast(root);
        if (root instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) root).getChildCount(); k++) {
                T v = find(((ViewGroup) root).getChildAt(k), cls);
                if (v != null)
                    return v;
            }
        return null;
    }

    @Test
    public void pickedPictureIsSentWithAThumbnailAndCanBeBrowsed() throws Exception {
        // Writes a 300x200 PNG into the chat's cache dir and returns the absolute path that is
        // handed to the selector result.
        String path = Chats.file(chat, "pick.png", Chats.png(300, 200));
        // Panel item 0 is answered as a FileSelectorActivity start with the PhotoSelector request
        // code and a PhotoModel list under "photos".
        Chats.app(chat, 0);
        Intent data = new Intent().putExtra("photos", new ArrayList<>(Arrays.asList(new PhotoModel(path))));
        answer(FileSelectorActivity.class, MediaHelper.ActivityRequestCode.PhotoSelector.value(), data);

        assertTrue(AppRun.waitFor(15000, this::sent));
        Msg msg = Chats.last(chat);
        assertEquals("image", msg.getContent_type());
        assertTrue(new File(msg.getThumbnail_path()).exists());
        Map<String, Object> stored = servers.store().msgs.get(msg.getServer_id());
        assertEquals("image", stored.get("fileType"));
        assertEquals(2, ((Number) stored.get("receiverId")).intValue());
        // The server's file record, reached through the message's "_file" id, keeps the original
        // width of 300, so the full picture was uploaded and not only the thumbnail.
        assertEquals(300, servers.store().files.get((Integer) stored.get("_file")).width);
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(lisi, "type", "fileMsg", "fileName", "pick.png")));

        // Position -1 is the last row; the browse item must pass exactly the one local path.
        Chats.menu(chat, -1, "浏览");
        BrowseActivity browse = Chats.next(chat, BrowseActivity.class);
        assertEquals(Arrays.asList(path), browse.getIntent().getStringArrayListExtra("video_path"));

        // Saving the picture must copy the bytes unchanged into the image dir, under the same base
        // name with a .jpg extension.
        Chats.menu(chat, -1, "保存图片");
        assertTrue(Arrays.equals(Files.readAllBytes(new File(path).toPath()),
                Files.readAllBytes(new File(com.dorderio.parent.util.FileHelper.getDir("image/") + "pick.jpg").toPath())));
    }

    @Test
    public void receivedPictureLoadsItsThumbnailThenOpensFullSizeOnTap() throws Exception {
        byte[] png = Chats.png(640, 480);
        // The peer sends a 640x480 PNG to user 1; the server reply must carry code 0.
        assertTrue(lisi.sendFile(1, "photo.png", "image", png).contains("\"code\":0"));
        assertTrue(AppRun.waitFor(15000, () -> Chats.count(chat) == 1
                && Chats.last(chat).getThumbnail_transfer_status() == MessageHelper.Transfer_status_success));
        Msg msg = Chats.last(chat);
        assertTrue(new File(msg.getThumbnail_path()).length() > 0);
        // The thumbnail file is non-empty but differs in size from the original, so it is the
        // server's thumbnail rather than the full picture.
        assertTrue(new File(msg.getThumbnail_path()).length() != png.length);  // the server's thumbnail, not the picture

        // Tapping the bubble downloads the full picture. Its bytes must equal what was sent before
        // ShowImageActivity starts, showing page "1/1".
        AppRun.tap(Chats.row(chat, 0).findViewById(R.id.ll_bubble));
        assertTrue(AppRun.waitFor(15000, () -> Chats.last(chat).getTransfer_status() == MessageHelper.Transfer_status_success));
        assertTrue(Arrays.equals(png, Files.readAllBytes(new File(Chats.last(chat).getFile_path()).toPath())));
        assertTrue(AppRun.waitFor(15000, () -> shadowOf(chat).peekNextStartedActivity() != null));
        ShowImageActivity show = Chats.next(chat, ShowImageActivity.class);
        assertEquals("1/1", ((android.widget.TextView) show.findViewById(R.id.tv_page)).getText().toString());
        // the receipt for a picture is a file receipt
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(lisi, "appCode", "sys.ReadRet", "appDataType", "fileMsg")));
    }

    @Test
    public void chosenFileIsSentAndKeptInTheFileRecords() throws Exception {
        // Each of the four Chinese characters takes 3 bytes in UTF-8, giving the 12 bytes that the
        // row shows as (12B).
        String path = Chats.file(chat, "notes.txt", "会议纪要".getBytes("UTF-8"));
        // Panel item 2 is answered with the FilesSelector request code and a list of paths under
        // "data".
        Chats.app(chat, 2);
        answer(FileSelectorActivity.class, MediaHelper.ActivityRequestCode.FilesSelector.value(),
                new Intent().putExtra("data", new ArrayList<>(Arrays.asList(path))));
        assertTrue(AppRun.waitFor(15000, this::sent));
        // Removing the space before B accepts the size whether it is shown as "12 B" or "12B".
        assertEquals("[文件] notes.txt (12B)", Chats.rowText(chat, -1, R.id.tv_content).replace(" B", "B"));
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(lisi, "type", "fileMsg", "fileType", "file", "fileName", "notes.txt")));
        // The chat category of the file records must hold exactly one entry after the send.
        assertTrue(AppRun.waitFor(15000, () -> DBHelper.getSession(chat, false).getFile_recordDao().queryBuilder()
                .where(File_recordDao.Properties.Category.eq("聊天")).count() == 1));

        // kept in the personal net disk through the server
        Chats.menu(chat, -1, "另存网盘");
        // Answers the disk-folder picker (request code 1002) with folder id 0. Success is shown by
        // a toast saying the file was saved to the net disk, and by a row named notes.txt owned by
        // user 1 in the server's netdiskFile table.
        answer(com.dorderio.parent.ui.netdisc.SelectDiskFileActivity.class, 1002, new Intent().putExtra("look", 0).putExtra("folderId", 0));
        assertTrue(AppRun.waitFor(20000, () -> "已成功保存到网盘".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(servers.store().table("netdiskFile").values().stream().anyMatch(f -> "notes.txt".equals(f.get("name"))
                && ((Number) f.get("create_uid")).intValue() == 1));
    }

    /** Taps 文件, goes into the selector's 我的网盘, ticks the file there and confirms; the chat gets the reply. */
    private void pickFromNetDisk(String name, Runnable beforeOk) {
        Chats.app(chat, 2);
        FileSelectorActivity selector = Chats.next(chat, FileSelectorActivity.class);
        android.widget.ListView files = selector.findViewById(R.id.list_files);
        // The selector's first entry is the net-disk folder. Tapping it loads a listing that must
        // reach two entries, with the wanted file at index 1.
        assertEquals("我的网盘/", files.getAdapter().getItem(0));
        AppRun.tapRow(files, 0);
        assertTrue(AppRun.waitFor(15000, () -> files.getAdapter().getCount() == 2 && files.getAdapter().getItem(1).toString().startsWith(name)));
        AppRun.tapRow(files, 1);
        // Runs after the file is ticked and before OK, so a test can change server state between
        // choosing the file and sending it.
        beforeOk.run();
        AppRun.tap(selector.findViewById(R.id.btn_ok));
        // Passes the selector's result back to the chat, which then sends the chosen file.
        Chats.result(chat, selector);
    }

    @Test
    public void netDiskFileIsSentByTheServerAndAFailureCanBeRetried() throws Exception {
        byte[] data = "方案内容".getBytes("UTF-8");
        // Keeps the id of the first upload; the first pick deletes that row before OK, so the
        // server-side send fails.
        int gone = ((Number) servers.diskUpload("zhangsan", 0, 0, "方案.doc", data).get("id")).intValue();
        pickFromNetDisk("方案.doc", () -> servers.store().table("netdiskFile").remove(gone));  // deleted meanwhile
        assertTrue(AppRun.waitFor(20000, () -> Chats.last(chat).getTransfer_status() == MessageHelper.Transfer_status_fail));
        // The failed message keeps the disk file's id inside its location_addr JSON; this is the
        // data available for a retry.
        assertTrue(Chats.last(chat).getLocation_addr().contains("\"id\":" + gone));

        // A fresh upload gets a new id. Picking it again succeeds, and the peer's frame carries
        // the new message's server id.
        servers.diskUpload("zhangsan", 0, 0, "方案.doc", data);
        pickFromNetDisk("方案.doc", () -> { });
        assertTrue(AppRun.waitFor(20000, this::sent));
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(lisi, "type", "fileMsg", "fileName", "方案.doc", "id", Chats.last(chat).getServer_id())));
    }

    @Test
    public void heldVoiceButtonRecordsAndSendsOnlyLongEnoughTakes() throws Exception {
        // The voice toggle swaps the text input for a RecordButton inside the keyboard bar.
        AppRun.tap(AppRun.byText(Chats.bar(chat), "语音"));
        RecordButton record = find(Chats.bar(chat), RecordButton.class);
        assertEquals(View.VISIBLE, record.getVisibility());
        // too short: thrown away with a warning
        AppRun.touch(record, MotionEvent.ACTION_DOWN, 100);
        AppRun.idle(500);
        AppRun.touch(record, MotionEvent.ACTION_UP, 100);
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(Chats.stored(chat).isEmpty());

        // A 2600 take is stored, and delivered to the peer, as a voice message of 2 seconds.
        AppRun.record(record, 2600);
        assertTrue(AppRun.waitFor(15000, this::sent));
        assertEquals("voice", Chats.last(chat).getContent_type());
        assertEquals(2, (int) Chats.last(chat).getSeconds());
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(lisi, "type", "fileMsg", "fileType", "voice", "seconds", 2)));
    }

    @Test
    public void receivedVoiceIsDownloadedPlayedOnTapAndReported() throws Exception {
        // 3000 zero bytes sent as voice. The downloaded file must be exactly 3000 bytes, and the
        // status dot marks the message as not yet heard.
        assertTrue(lisi.sendFile(1, "hello.amr", "voice", new byte[3000]).contains("\"code\":0"));
        assertTrue(AppRun.waitFor(15000, () -> Chats.count(chat) == 1 && sent()));
        Msg voice = Chats.last(chat);
        assertEquals(3000, new File(voice.getFile_path()).length());
        assertEquals("●", Chats.rowText(chat, 0, R.id.tv_status));  // not heard yet
        // Robolectric's media player needs media info registered for a data source before it will
        // play it; here the duration is 3000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getFile_path()), new ShadowMediaPlayer.MediaInfo(3000, 0));

        AppRun.tap(Chats.row(chat, 0).findViewById(R.id.ll_bubble));
        // During playback the row text shows the playing label. A read receipt naming this
        // message's server id goes to the peer, then play_status reaches 2 and the label is gone.
        assertTrue(AppRun.waitFor(15000, () -> Chats.rowText(chat, 0, R.id.tv_content).contains("播放中")));
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(lisi, "appCode", "sys.ReadRet", "appDataType", "fileMsg", "appDataId", voice.getServer_id())));
        assertTrue(AppRun.waitFor(20000, () -> Chats.last(chat).getPlay_status() == 2));
        assertFalse(Chats.rowText(chat, 0, R.id.tv_content).contains("播放中"));
    }

    @Test
    public void recordedVideoIsSentAndPlaysOnTap() throws Exception {
        // Panel item 5 opens VideoActivity; the shoot button is pressed and held.
        Chats.app(chat, 5);
        VideoActivity video = Chats.next(chat, VideoActivity.class);
        Button shoot = video.findViewById(R.id.shoot_button);
        AppRun.touch(shoot, MotionEvent.ACTION_DOWN, 300);
        MovieRecorderView recorder = video.findViewById(R.id.movieRecorderView);
        // Gives the take 5000 bytes, the fileSize the peer's frame must show later.
        Files.write(recorder.getmRecordFile().toPath(), new byte[5000]);  // what the camera wrote
        // Releasing only after the recorder's time count passes 2 keeps the take above the
        // shortest length, so the screen finishes with RESULT_OK.
        assertTrue(AppRun.waitFor(20000, () -> recorder.getTimeCount() > 2));  // held past the shortest take
        AppRun.touch(shoot, MotionEvent.ACTION_UP, 300);
        assertTrue(AppRun.waitFor(15000, video::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        Chats.result(chat, video);

        assertTrue(AppRun.waitFor(15000, this::sent));
        assertEquals("video", Chats.last(chat).getContent_type());
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(lisi, "type", "fileMsg", "fileType", "video", "fileSize", 5000)));
        AppRun.tap(Chats.row(chat, -1).findViewById(R.id.ll_bubble));
        VideoPlayActivity play = Chats.next(chat, VideoPlayActivity.class);
        // Tapping the sent video opens the player on the recorded file's own path.
        assertEquals(recorder.getmRecordFile().getAbsolutePath(), play.getIntent().getStringArrayListExtra("video_path").get(0));
    }

    @Test
    public void locationIsSentOnlyWithAFixAndOpensTheMap() throws Exception {
        // With no fix, panel item 3 raises a toast saying the location could not be obtained, and
        // it stores nothing.
        LocationClient.clearPosition();
        Chats.app(chat, 3);
        assertTrue(AppRun.waitFor(15000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取位置信息失败")));
        assertTrue(Chats.stored(chat).isEmpty());

        LocationClient.setPosition(39.915, 116.404, "北京市东城区");
        Chats.app(chat, 3);
        assertTrue(AppRun.waitFor(20000, this::sent));
        assertEquals("[位置]", Chats.rowText(chat, -1, R.id.tv_content));
        // The location content is longitude first, then latitude, then "android":
        // 116.404,39.915,android.
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(lisi, "contentType", "location", "content", "116.404,39.915,android")));

        AppRun.tap(Chats.row(chat, -1).findViewById(R.id.ll_bubble));
        MapActivity map = Chats.next(chat, MapActivity.class);
        // The map screen gets both coordinates back, within a tolerance of 0.05.
        assertEquals(116.404, map.getIntent().getDoubleExtra("longitude", 0), 0.05);
        assertEquals(39.915, map.getIntent().getDoubleExtra("latitude", 0), 0.05);
    }

    @Test
    public void scanCallAndChatInfoHandOffToTheirScreens() throws Exception {
        // Panel item 4 is the scanner; the scanned value is sent to the peer as the message
        // content.
        Chats.app(chat, 4);
        answer(ScanActivity.class, MediaHelper.ActivityRequestCode.BarScanner.value(), new Intent().putExtra("value", "http://qiaoma.local/x"));
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(lisi, "content", "http://qiaoma.local/x")));

        // Panel item 6 starts ConverseActivity for a voice call to user 2. It also stores a "start
        // voice call" message whose id the intent carries as sendId.
        Chats.app(chat, 6);
        org.robolectric.shadows.ShadowActivity.IntentForResult call = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ConverseActivity.class.getName(), call.intent.getComponent().getClassName());
        assertEquals(MediaHelper.ActivityRequestCode.AudioCall.value(), call.requestCode);
        assertEquals(2, call.intent.getIntExtra("otherId", 0));
        assertEquals("语音", call.intent.getStringExtra("type"));
        assertEquals("发起语音通话", Chats.last(chat).getContent());
        assertEquals(call.intent.getStringExtra("sendId"), Chats.last(chat).getId());

        // The top-right button opens NewGroupActivity as a temp group seeded with the other user,
        // id 2.
        AppRun.tap(chat.findViewById(R.id.btn_more));
        Intent info = shadowOf(chat).getNextStartedActivity();
        assertEquals(NewGroupActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("temp", info.getStringExtra("type"));
        assertEquals(2, info.getIntExtra("otherId", 0));
    }

    @Test
    public void recorderScreenReturnsTheTakeToItsCaller() throws Exception {
        // Built on its own, with no chat, to check only the result it hands back.
        com.dorderio.parent.ui.AudioRecorderActivity recorder = org.robolectric.Robolectric.buildActivity(
                com.dorderio.parent.ui.AudioRecorderActivity.class).setup().get();
        RecordButton button = recorder.findViewById(R.id.btn_record);
        AppRun.touch(button, MotionEvent.ACTION_DOWN, 100);
        AppRun.idle(2300);
        AppRun.touch(button, MotionEvent.ACTION_UP, 100);
        assertTrue(AppRun.waitFor(15000, recorder::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        Intent take = shadowOf(recorder).getResultIntent();
        // A 2300 hold is reported as 2 seconds, with the file under the current user's cache
        // voice/ dir.
        assertEquals(2, take.getIntExtra("second", 0));
        assertTrue(take.getStringExtra("path").startsWith(AppRun.app().getCurrentUser(false).getCacheDir() + "voice/"));
    }
}
