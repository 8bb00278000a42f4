/*
 * Drives the main screen's left menu under Robolectric against stub servers, logging in as
 * zhangsan before each test and stopping the servers after it. The tests read the name and motto
 * the menu shows and check that a motto-change broadcast replaces the motto. They check that each
 * settings row starts its own screen. They check that switching account finishes the main screen,
 * removes the server session and lets a second user log in. They also check that a picked photo
 * goes through the clip screen and is stored on the server as the user's head file, with the
 * clipped file's size.
 */
package com.dorderio.parent.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.set.ChangePassActivity;
import com.dorderio.parent.ui.set.SetCenterActivity;
import com.dorderio.parent.ui.set.SetMottoActivity;
import com.dorderio.parent.util.BroadcastHelper;
import com.photoselector.model.PhotoModel;
import com.welroza.clippic.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The left menu: the user's name and motto, its rows, switching account, and a new head photo through the clip screen. */
@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {

    /**
     * Stub servers obtained in setUp and stopped in tearDown; tests read sessions, users and
     * stored files from them.
     */
    private Servers servers;
    /**
     * Main screen returned by the login; every view lookup and started-activity check in these
     * tests goes through it.
     */
    private TaskmsgActivity main;

    @Before
    public void setUp() {
        servers = AppRun.servers();
        main = AppRun.loginAs("zhangsan");
        assertTrue(AppRun.waitFor(15000, () -> main.findViewById(R.id.line_logout) != null));  // the left menu is in place
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, a failing one included, so the servers from setUp are
        // always stopped.
        AppRun.stop(servers);
    }

    /**
     * Reads a view on the main screen as a String; an id that is not a TextView throws
     * ClassCastException here.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next intent the main screen started, so each call consumes one. If a tap started
     * nothing, Robolectric returns null and this throws NullPointerException.
     */
    private String started() {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheUserAndOpensTheRowsScreens() {
        AppRun.openMenu(main);  // with the title bar's button
        assertEquals("张三", text(R.id.username));
        assertEquals("学而不厌", text(R.id.motto));
        // The empty motto sent with this action is expected to replace the shown motto with the
        // prompt awaited on the next line.
        BroadcastHelper.getInstance().sendNativeBroadcast(main, "com.dorderio.parent.changeSelfMotto", "");
        assertTrue(AppRun.waitFor(15000, () -> "您还没有设置个性签名，请点击这里设置".equals(text(R.id.motto))));

        // Each tap is followed at once by started(), so the intent popped is the one that row
        // started.
        AppRun.tap(main.findViewById(R.id.line_motto));
        assertEquals(SetMottoActivity.class.getName(), started());
        AppRun.tap(main.findViewById(R.id.line_changepass));
        assertEquals(ChangePassActivity.class.getName(), started());
        AppRun.tap(main.findViewById(R.id.line_set));
        assertEquals(SetCenterActivity.class.getName(), started());
    }

    @Test
    public void switchingAccountLogsOutToTheLoginScreen() {
        // The session id is captured before logging out so the server can later be checked for its
        // removal.
        String sessionId = AppRun.app().getSessionId();
        AppRun.openMenu(main);
        AppRun.tap(main.findViewById(R.id.line_logout));
        assertTrue(main.isFinishing());
        // A one-element array lets the waitFor lambda keep the activity it finds, because a lambda
        // cannot assign a local variable.
        Activity[] login = new Activity[1];
        assertTrue(AppRun.waitFor(15000, () -> (login[0] = AppRun.next(null)) != null));
        assertTrue(login[0] instanceof LoginActivity);
        assertNull(AppRun.app().getCurrentUser(false));
        assertTrue(AppRun.app().isNeedLogin());
        assertTrue(AppRun.waitFor(15000, () -> servers.sessions().stream().noneMatch(s -> s.id.equals(sessionId))));  // sys/quit

        // The login screen reached by logging out is reused for a second user under org qiaoma. It
        // must yield a new main screen that shows that user's name.
        TaskmsgActivity other = AppRun.login((LoginActivity) login[0], "qiaoma", "lisi", "123456");
        assertTrue(other != null);
        assertEquals("李四", AppRun.app().getCurrentUser(false).getName());
        assertEquals("李四", ((TextView) other.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void aPhotoChosenAndClippedBecomesTheUsersHead() throws Exception {
        // A real 120 by 90 PNG is written to a temp file so the clip screen has an image it can
        // decode.
        File picked = File.createTempFile("head", ".png");
        ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", picked);

        AppRun.openMenu(main);
        AppRun.tap(main.findViewById(R.id.line_changephoto));
        // Tapping the change-photo row starts the selector for a result; its request intent is
        // needed to send the result back to main.
        ShadowActivity.IntentForResult selector = shadowOf(main).getNextStartedActivityForResult();
        // The result mimics the selector's answer: type clip and a list holding one PhotoModel for
        // the temp file.
        Intent chosen = new Intent();
        chosen.putExtra("type", "clip");
        ArrayList<PhotoModel> photos = new ArrayList<>();
        photos.add(new PhotoModel(picked.getPath()));
        chosen.putExtra("photos", photos);
        shadowOf(main).receiveResult(selector.intent, Activity.RESULT_OK, chosen);

        // The selector result makes main start the clip screen for a result, passing the picked
        // file as the path extra.
        ShadowActivity.IntentForResult clipRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(picked.getPath(), clipRequest.intent.getStringExtra("path"));
        // Robolectric does not launch started activities, so the clip screen is built from the
        // real request intent and driven by hand.
        MainActivity clip = Robolectric.buildActivity(MainActivity.class, clipRequest.intent).setup().get();
        AppRun.tap(clip.findViewById(R.id.btn_ok));
        assertTrue(clip.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
        // The clipped file's length is kept so it can be compared with the bytes the server
        // stores.
        String clipped = shadowOf(clip).getResultIntent().getStringExtra("path");
        long size = new File(clipped).length();
        assertTrue(size > 0);

        // The clip result is delivered under the clip request's intent, which starts the head
        // upload awaited below.
        shadowOf(main).receiveResult(clipRequest.intent, Activity.RESULT_OK, shadowOf(clip).getResultIntent());
        // Polls until the user's head_id, read through Store.i, is non-zero. It then looks up that
        // file and checks its app code and that its byte count equals the clipped file's length.
        assertTrue(AppRun.waitFor(20000, () -> Store.i(servers.user("zhangsan").get("head_id")) != 0));
        Store.FileRec head = servers.store().files.get(Store.i(servers.user("zhangsan").get("head_id")));
        assertEquals("sys.userHead", head.appCode);
        assertEquals(size, head.data.length);
    }
}
