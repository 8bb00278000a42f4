/*
 * Starts the servers, launches the app up to the login screen and dumps that screen. When the
 * start.user property is set, it logs in with start.org (default "qiaoma") and start.password
 * (default empty), then dumps either the main screen or, on failure, the login screen again with
 * the app's login message. Each dump prints the view tree's texts through AppRun.describe and
 * renders the decor view into a PNG. The finally block stops the servers even if login or
 * rendering throws.
 */
package com.dorderio.parent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.LoginActivity;
import com.dorderio.parent.ui.TaskmsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * What the start command runs: the server stand-ins on loopback, then the app as Android starts it (the
 * Application, the launcher's splash, the login screen); with start.user it logs in through the login screen.
 * Prints each screen's texts and writes a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Servers servers = AppRun.servers();
        try {
            LoginActivity login = AppRun.launchToLogin();
            show("登录", login, "start-login.png");
            String user = System.getProperty("start.user");
            if (user != null && !user.isEmpty()) {
                TaskmsgActivity main = AppRun.login(login, System.getProperty("start.org", "qiaoma"), user,
                        System.getProperty("start.password", ""));
                // A null result means the app stayed on the login screen, so the app's stored
                // login result message explains why.
                if (main == null) {
                    System.out.println("登录失败：" + AppRun.app().getLoginResultMsg());
                    show("登录", login, "start-login-failed.png");
                } else {
                    show("主界面", main, "start-main.png");
                }
            }
        } finally {
            AppRun.stop(servers);
        }
    }

    /**
     * Relies on the class's native graphics mode so that drawing the decor view produces real
     * pixels for the screenshot.
     */
    private static void show(String title, Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("===== " + title + " (" + activity.getClass().getSimpleName() + ") =====");
        System.out.print(AppRun.describe(root));
        // The bitmap takes the root's laid-out size, so the activity must already be laid out; a
        // width or height of zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so target/ resolves against the working directory the command runs
        // in.
        File file = new File("target", png);
        // Creates target/ on the first run; if it already exists, mkdirs simply returns false.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }
}
