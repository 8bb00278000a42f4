/*
 * Lets the user browse external storage folder by folder, and optionally a personal network-disk
 * tree, ticking files up to a limit before returning them. Local listings come from show, and disk
 * listings from showDisk, which fetches a folder on a worker thread and renders the reply on the
 * main thread. Both end in fill, which rebuilds the list and re-checks rows from the selection
 * sets. The folders field says which mode is active: null for local, or the list of entered disk
 * folders. Picks survive navigation because they are keyed by path or disk id, not by row
 * position.
 */
package com.dorderio.parent.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.netdisc.NetDiskInfo;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.photoselector.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 选文件/选图片界面（util.MediaHelper 打开）：逐级浏览存储卡目录，勾选文件后确定。
 * 附加参数："photo"（只列图片，结果为 "photos" List&lt;PhotoModel&gt;，否则结果为 "data" List&lt;String&gt; 路径），
 * "max"（最多选几个，0 为不限），"type"（原样放回结果，如 "clip"），
 * "netdisk"（根目录顶上另列"我的网盘"：netdisk personal/listFile 逐级浏览，选中的网盘文件同计入 max，
 * 结果另有 "netdisk" List&lt;NetDiskInfo&gt;）。
 */
public class FileSelectorActivity extends Activity {
    /**
     * Compared with the file's extension after it is lower-cased, so JPG and jpg both match.
     */
    private static final String[] IMAGE_EXTS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

    private boolean photo;
    /**
     * The limit counts local and disk picks together, and 0 or less means no limit (see isFull).
     */
    private int max;
    /**
     * Storage root: the list offers no up row here, and the network-disk row appears only here.
     */
    private File root;
    private File current;
    /**
     * Files matching the local list rows position by position; a null slot is the network-disk
     * row.
     */
    private final ArrayList<File> entries = new ArrayList<>();
    /**
     * Selected local paths in tap order, and this order carries into the result.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private ListView listView;
    private TextView txtPath;
    private boolean netdisk;
    // 依次进入的网盘文件夹，空为网盘根目录；null 时在浏览本地目录
    private ArrayList<NetDiskInfo> folders;
    /**
     * Disk rows matching the list positions while in disk mode; slot 0 is the up row and holds
     * null.
     */
    private final ArrayList<NetDiskInfo> diskEntries = new ArrayList<>();
    /**
     * Selected disk files keyed by id; insertion order is kept for the result.
     */
    private final LinkedHashMap<Integer, NetDiskInfo> diskSelected = new LinkedHashMap<>();
    private MeansApplication app;
    /**
     * Created on the main thread, so runnables posted from the worker thread update views there.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_selector);
        photo = getIntent().getBooleanExtra("photo", false);
        max = getIntent().getIntExtra("max", 0);
        netdisk = getIntent().getBooleanExtra("netdisk", false);
        app = Utility.GetApplication(this);
        ((TextView) findViewById(R.id.txt_title)).setText(photo ? "选择图片" : "选择文件");
        txtPath = (TextView) findViewById(R.id.txt_path);
        listView = (ListView) findViewById(R.id.list_files);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(position);
            }
        });

        root = Environment.getExternalStorageDirectory();
        // Photo mode starts in the camera folder and falls back to the storage root when that
        // folder does not exist.
        File start = photo ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : root;
        show(start.isDirectory() ? start : root);
    }

    private void show(File dir) {
        current = dir;
        // Clearing folders returns to local mode, so clicks and isSelected read entries instead of
        // diskEntries.
        folders = null;
        entries.clear();
        ArrayList<String> names = new ArrayList<>();
        // There is no up row at root or at a filesystem top, so the list cannot climb above root.
        if (!dir.equals(root) && dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        // A null entry marks the network-disk row, which onEntryClick handles on its own.
        if (netdisk && dir.equals(root)) {
            entries.add(null);
            names.add("我的网盘/");
        }
        // listFiles gives null for an unreadable folder, and then only the up and disk rows are
        // shown.
        File[] files = dir.listFiles();
        if (files != null) {
            // Folders sort before files, and names compare case-insensitively; for example b/
            // comes before A.txt, and a.txt before B.txt.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                // Names starting with a dot are hidden. In photo mode folders still show so the
                // user can navigate, but only image files are listed.
                if (file.getName().startsWith(".")) continue;
                if (file.isDirectory()) {
                    entries.add(file);
                    names.add(file.getName() + "/");
                } else if (!photo || isImage(file)) {
                    entries.add(file);
                    names.add(file.getName() + "  (" + FileHelper.getReadableFileSize(file.length()) + ")");
                }
            }
        }
        fill(dir.getPath(), names);
    }

    /**
     * 网盘文件夹 path（空为根目录）的内容：netdisk personal/listFile {folderId}，回复 folderList、fileList
     */
    private void showDisk(final ArrayList<NetDiskInfo> path) {
        // Requests the id of the last folder entered, or 0 for the disk root.
        final int folderId = path.isEmpty() ? 0 : path.get(path.size() - 1).getId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("folderId", folderId);
                    // The network call runs off the main thread, and the reply is applied on the
                    // main thread through the handler.
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "personal/listFile", reqMap, app);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDisk(path, resMap);
                        }
                    });
                } catch (final Exception ex) {
                    Utility.DebugError(ex);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FileSelectorActivity.this, "获取网盘文件失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void showDisk(ArrayList<NetDiskInfo> path, HashMap<String, Object> resMap) {
        // A non-zero code leaves folders untouched, so the user stays in the folder already shown.
        if (!resMap.get("code").toString().equals("0")) {
            Toast.makeText(this, String.valueOf(resMap.get("message")), Toast.LENGTH_SHORT).show();
            return;
        }
        // The path is switched only after a successful reply, so folders always matches the
        // listing on screen.
        folders = path;
        diskEntries.clear();
        ArrayList<String> names = new ArrayList<>();
        // Row 0 is always the up row, at the disk root or deeper, and diskUp decides where it
        // leads.
        diskEntries.add(null);
        names.add("..");
        Gson gson = Utility.CreateGson();
        for (String category : new String[]{"folder", "file"}) {
            Object rows = resMap.get(category + "List");
            if (rows == null) continue;
            // Rows arrive as generic maps, and a round trip through JSON turns them into
            // NetDiskInfo objects.
            ArrayList<NetDiskInfo> list = gson.fromJson(gson.toJson(rows), new TypeToken<ArrayList<NetDiskInfo>>() {
            }.getType());
            for (NetDiskInfo info : list) {
                // The category comes from the list the row was in, and onDiskEntryClick relies on
                // it to tell folders from files.
                info.setCategory(category);
                info.setLook(0);
                diskEntries.add(info);
                names.add(category.equals("folder") ? info.getName() + "/"
                        : info.getName() + "  (" + FileHelper.getReadableFileSize(info.getLast_size()) + ")");
            }
        }
        // The label joins the entered folder names; entering A and then B shows 我的网盘/A/B.
        StringBuilder title = new StringBuilder("我的网盘");
        for (NetDiskInfo folder : path) {
            title.append("/").append(folder.getName());
        }
        fill(title.toString(), names);
    }

    private void fill(String path, ArrayList<String> names) {
        txtPath.setText(path);
        // Clearing choices before the new adapter drops the previous listing's checks. The loop
        // then re-checks rows already selected, in whatever folder they were picked.
        listView.clearChoices();
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < names.size(); i++) {
            listView.setItemChecked(i, isSelected(i));
        }
    }

    /**
     * Reads the list for the current mode; null rows (up or network disk) are never selected.
     */
    private boolean isSelected(int position) {
        if (folders != null) {
            NetDiskInfo info = diskEntries.get(position);
            return info != null && diskSelected.containsKey(info.getId());
        }
        File file = entries.get(position);
        return file != null && selected.contains(file.getPath());
    }

    private boolean isFull() {
        // With max 3, two local picks plus one disk pick make it full, and later picks are
        // refused.
        return max > 0 && selected.size() + diskSelected.size() >= max;
    }

    /**
     * At the disk root the up row goes back to the local storage root; deeper, it reloads a copy
     * of the path without its last folder.
     */
    private void diskUp() {
        if (folders.isEmpty()) {
            show(root);
        } else {
            showDisk(new ArrayList<>(folders.subList(0, folders.size() - 1)));
        }
    }

    private static boolean isImage(File file) {
        // Only the extension is checked, not the file contents.
        String ext = FileHelper.getExtensionName(file.getName()).toLowerCase();
        return Arrays.asList(IMAGE_EXTS).contains(ext);
    }

    private void onEntryClick(int position) {
        if (folders != null) {
            onDiskEntryClick(position);
            return;
        }
        File file = entries.get(position);
        if (file == null) {
            // The network-disk, folder and up rows are navigation, so the check the ListView just
            // toggled is undone.
            listView.setItemChecked(position, false);
            showDisk(new ArrayList<NetDiskInfo>());
            return;
        }
        if (file.isDirectory()) {
            listView.setItemChecked(position, false);
            show(file);
            return;
        }
        // Tapping a selected file always deselects it, even when full; the limit only blocks new
        // picks.
        if (selected.contains(file.getPath())) {
            selected.remove(file.getPath());
        } else if (isFull()) {
            Toast.makeText(this, "最多选择" + max + "个", Toast.LENGTH_SHORT).show();
        } else {
            selected.add(file.getPath());
        }
        // The ListView toggles the check on every tap, including refused ones, so it is reset from
        // the selection state.
        listView.setItemChecked(position, selected.contains(file.getPath()));
    }

    private void onDiskEntryClick(int position) {
        NetDiskInfo info = diskEntries.get(position);
        // Null is the up row. A folder is entered by extending a copy of the path, so folders
        // changes only when the request succeeds.
        if (info == null || info.getCategory().equals("folder")) {
            listView.setItemChecked(position, false);
            if (info == null) {
                diskUp();
            } else {
                ArrayList<NetDiskInfo> path = new ArrayList<>(folders);
                path.add(info);
                showDisk(path);
            }
            return;
        }
        if (diskSelected.containsKey(info.getId())) {
            diskSelected.remove(info.getId());
        } else if (isFull()) {
            Toast.makeText(this, "最多选择" + max + "个", Toast.LENGTH_SHORT).show();
        } else {
            diskSelected.put(info.getId(), info);
        }
        listView.setItemChecked(position, diskSelected.containsKey(info.getId()));
    }

    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        } else if (view.getId() == R.id.btn_ok) {
            // At least one pick is needed, local or disk.
            if (selected.isEmpty() && diskSelected.isEmpty()) {
                Toast.makeText(this, photo ? "请选择图片" : "请选择文件", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent data = new Intent();
            // In photo mode only local paths become PhotoModel entries, and disk picks are not put
            // in the result.
            if (photo) {
                ArrayList<PhotoModel> photos = new ArrayList<>();
                for (String path : selected) {
                    photos.add(new PhotoModel(path));
                }
                data.putExtra("photos", photos);
            } else {
                data.putExtra("data", new ArrayList<>(selected));
                if (netdisk) {
                    data.putExtra("netdisk", new ArrayList<>(diskSelected.values()));
                }
            }
            // The type extra from the launching intent is echoed back unchanged, null when it was
            // absent.
            data.putExtra("type", getIntent().getStringExtra("type"));
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first climbs the disk path, then local folders up to root, and leaves the screen
        // only from root or a filesystem top.
        if (folders != null) {
            diskUp();
        } else if (!current.equals(root) && current.getParentFile() != null) {
            show(current.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
