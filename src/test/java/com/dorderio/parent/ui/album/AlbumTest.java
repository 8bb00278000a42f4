/*
 * Exercises the album screens against the local servers. Photos are uploaded over HTTP to
 * TaskMsgUpload as the web album would, then AlbumActivity is built fresh so its counts and covers
 * load. Its two blocks are tapped to open ShowAlbumActivity grids, and a grid cell opens
 * WorkcircleImagePagerActivity. setUp logs zhangsan in, and the private uploads use that app
 * session, while lisi's session from openSession owns the public photos. The photo test also
 * checks the long-press save, holding the store's lock to see the state before the file is served.
 */
package com.dorderio.parent.ui.album;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.workcircle.WorkcircleImagePagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The album: the home with counts and covers (minva album/getCover), the album grids (album/list), a photo full screen. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    private Servers servers;

    @Before
    public void setUp() {
        servers = AppRun.servers();
        AppRun.loginAs("zhangsan");
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    /** Uploads a photo as the web album does (TaskMsgUpload); its file code. */
    @SuppressWarnings("unchecked")
    private static String upload(String sessionId, String appCode, int folderId, String name, byte[] data) throws Exception {
        // The folder id goes in as appDataId and the file name is URL-encoded because the names
        // are Chinese. The body is the raw bytes, and the answer's fileCode is returned so tests
        // can match cells and cover codes against it.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + Servers.HTTP_PORT + "/TaskMsgUpload?sessionId=" + sessionId
                + "&appCode=" + appCode + "&appDataId=" + folderId + "&fileName=" + URLEncoder.encode(name, "UTF-8")).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(data);
        }
        try (InputStream is = conn.getInputStream()) {
            return (String) Store.GSON.fromJson(new String(is.readAllBytes(), StandardCharsets.UTF_8), Map.class).get("fileCode");
        }
    }

    private static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A blank 120 by 80 RGB image encoded by ImageIO gives real PNG bytes the app can turn
        // into a bitmap for covers and full screen; the same bytes are later compared with the
        // saved file.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(120, 80, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Takes the next activity started from from, then waits up to 10 s until the grid has cells or
     * the empty label shows, so callers can check either outcome after loading; the wait is not
     * asserted.
     */
    private static ShowAlbumActivity open(android.app.Activity from, int position) {
        ShowAlbumActivity album = (ShowAlbumActivity) AppRun.next(from);
        AppRun.waitFor(10000, () -> ((GridView) album.findViewById(R.id.gv_album)).getAdapter().getCount() > 0
                || album.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        return album;
    }

    /**
     * Reads the items from the adapter rather than from the views, so the check does not depend on
     * which cells are laid out.
     */
    private static List<AlbumElement> items(ShowAlbumActivity album) {
        GridView grid = album.findViewById(R.id.gv_album);
        AlbumElement[] items = new AlbumElement[grid.getAdapter().getCount()];
        for (int k = 0; k < items.length; k++)
            items[k] = (AlbumElement) grid.getAdapter().getItem(k);
        return Arrays.asList(items);
    }

    @Test
    public void homeCountsBothAlbumsAndTheirGridsListPhotosAndFolders() throws Exception {
        String session = AppRun.app().getSessionId();
        String lisi = servers.openSession("lisi");
        // With nothing uploaded yet, the private block opens a grid that shows only the empty
        // label.
        AlbumActivity home = Robolectric.buildActivity(AlbumActivity.class, new Intent()).setup().get();
        AppRun.tap(home.findViewById(R.id.ll_show_personphoto));
        ShowAlbumActivity empty = open(home, 0);
        assertEquals("暂无照片", ((TextView) empty.findViewById(R.id.tv_empty)).getText().toString());
        empty.finish();

        // zhangsan gets two private photos at folder 0, and lisi gets two public ones, one in
        // folder 1 and one at the top level, so both counts should read 2.
        upload(session, "album.private", 0, "我的1.png", png());
        upload(session, "album.private", 0, "我的2.png", png());
        String inFolder = upload(lisi, "album.public", 1, "运动会.png", png());
        upload(lisi, "album.public", 0, "校门.png", png());
        // A new AlbumActivity is built because the first one loaded its counts before the uploads.
        home = Robolectric.buildActivity(AlbumActivity.class, new Intent()).setup().get();
        // h is a fixed copy for the lambdas, since home is reassigned.
        AlbumActivity h = home;
        assertTrue(AppRun.waitFor(20000, () -> "2".equals(((TextView) h.findViewById(R.id.tv_private_count)).getText().toString())));
        assertEquals("2", ((TextView) home.findViewById(R.id.tv_public_count)).getText().toString());
        // each cover becomes its block's background
        assertTrue(AppRun.waitFor(20000, () -> h.findViewById(R.id.ll_show_publicphoto).getBackground() instanceof BitmapDrawable
                && h.findViewById(R.id.ll_show_personphoto).getBackground() instanceof BitmapDrawable));

        AppRun.tap(home.findViewById(R.id.ll_show_personphoto));
        ShowAlbumActivity mine = open(home, 0);
        assertEquals("个人相册", ((TextView) mine.findViewById(R.id.txt_title)).getText().toString());
        // Only the two private photos show, each typed photos.
        assertEquals(2, items(mine).size());
        assertTrue(items(mine).stream().allMatch(e -> "photos".equals(e.getType())));

        AppRun.tap(home.findViewById(R.id.ll_show_publicphoto));
        ShowAlbumActivity pub = open(home, 0);
        // The public grid holds the folder and the loose photo, folder first. The folder's name
        // 校园活动 is not given by any upload, and its cover code is that of the only photo in it.
        assertEquals(2, items(pub).size());
        assertEquals("folders", items(pub).get(0).getType());
        assertEquals("校园活动", items(pub).get(0).getName());
        assertEquals(inFolder, items(pub).get(0).getConver_code());
        // getView builds a cell directly to check that the folder name is bound into
        // tv_showalbumname.
        View folderCell = ((GridView) pub.findViewById(R.id.gv_album)).getAdapter().getView(0, null, pub.findViewById(R.id.gv_album));
        assertEquals("校园活动", ((TextView) folderCell.findViewById(R.id.tv_showalbumname)).getText().toString());
        GridView grid = pub.findViewById(R.id.gv_album);
        AppRun.tapRow(grid, 0);
        // Tapping the folder opens another ShowAlbumActivity titled with the folder name and
        // holding just its photo.
        ShowAlbumActivity folder = open(pub, 0);
        assertEquals("校园活动", ((TextView) folder.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(1, items(folder).size());
        assertEquals(inFolder, items(folder).get(0).getFile_code());
    }

    @Test
    public void photoOpensFullScreenAndALongPressSavesIt() throws Exception {
        byte[] data = png();
        String code = upload(AppRun.app().getSessionId(), "album.private", 0, "全家福.png", data);
        AlbumActivity home = Robolectric.buildActivity(AlbumActivity.class, new Intent()).setup().get();
        AppRun.tap(home.findViewById(R.id.ll_show_personphoto));
        ShowAlbumActivity mine = open(home, 0);
        AppRun.tapRow((GridView) mine.findViewById(R.id.gv_album), 0);
        // peek leaves the intent queued so AppRun.next can still take it and start the pager.
        Intent pager = shadowOf(mine).peekNextStartedActivity();
        assertEquals(WorkcircleImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals("web", pager.getStringExtra("image_flag"));
        WorkcircleImagePagerActivity show = (WorkcircleImagePagerActivity) AppRun.next(mine);
        ImageView image = show.findViewById(R.id.image);
        assertTrue(AppRun.waitFor(20000, () -> image.getDrawable() != null));

        // Only the down event is sent, and the test waits for the dialog, so the touch is held
        // long enough to be a long press; the up event keeps the original down time.
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        assertTrue(AppRun.waitFor(15000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));  // held: a long press
        image.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 20, 0));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.msg_text);
        assertEquals("保存图片", text.getText().toString());
        // The save location is built from the user's cache dir, the file code and taskmsg.png, and
        // the same path appears in the success toast.
        File saved = new File(AppRun.app().getCurrentUser(false).getCacheDir() + "photo/" + code + "/taskmsg.png");
        synchronized (servers.store()) {  // the file server has not answered yet: nothing is said to be saved
            // The tap and the 500 ms idle run inside the lock, so the toast check sees the state
            // before any file is served.
            AppRun.tap(dialog.findViewById(R.id.msg_dialog));
            AppRun.idle(500);
            assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片"));
        }
        // Once the lock is released, the exact toast and the byte-identical file show that the
        // served image was written unchanged.
        assertTrue(AppRun.waitFor(20000, () -> ("图片已成功保存到 " + saved.getPath() + "文件夹").equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Arrays.equals(data, Files.readAllBytes(saved.toPath())));
    }
}
