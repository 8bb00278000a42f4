package com.dorderio.parent.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.util.FileHelper;
import com.photoselector.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 选文件/选图片界面（util.MediaHelper 打开）：逐级浏览存储卡目录，勾选文件后确定。
 * 附加参数："photo"（只列图片，结果为 "photos" List&lt;PhotoModel&gt;，否则结果为 "data" List&lt;String&gt; 路径），
 * "max"（最多选几个，0 为不限），"type"（原样放回结果，如 "clip"）。
 */
public class FileSelectorActivity extends Activity {
    private static final String[] IMAGE_EXTS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

    private boolean photo;
    private int max;
    private File root;
    private File current;
    private final ArrayList<File> entries = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private ListView listView;
    private TextView txtPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_selector);
        photo = getIntent().getBooleanExtra("photo", false);
        max = getIntent().getIntExtra("max", 0);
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
        File start = photo ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : root;
        show(start.isDirectory() ? start : root);
    }

    private void show(File dir) {
        current = dir;
        entries.clear();
        ArrayList<String> names = new ArrayList<>();
        if (!dir.equals(root) && dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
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
        txtPath.setText(dir.getPath());
        listView.clearChoices();
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < entries.size(); i++) {
            listView.setItemChecked(i, selected.contains(entries.get(i).getPath()));
        }
    }

    private static boolean isImage(File file) {
        String ext = FileHelper.getExtensionName(file.getName()).toLowerCase();
        return Arrays.asList(IMAGE_EXTS).contains(ext);
    }

    private void onEntryClick(int position) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            listView.setItemChecked(position, false);
            show(file);
            return;
        }
        if (selected.contains(file.getPath())) {
            selected.remove(file.getPath());
        } else if (max > 0 && selected.size() >= max) {
            Toast.makeText(this, "最多选择" + max + "个", Toast.LENGTH_SHORT).show();
        } else {
            selected.add(file.getPath());
        }
        listView.setItemChecked(position, selected.contains(file.getPath()));
    }

    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        } else if (view.getId() == R.id.btn_ok) {
            if (selected.isEmpty()) {
                Toast.makeText(this, photo ? "请选择图片" : "请选择文件", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent data = new Intent();
            if (photo) {
                ArrayList<PhotoModel> photos = new ArrayList<>();
                for (String path : selected) {
                    photos.add(new PhotoModel(path));
                }
                data.putExtra("photos", photos);
            } else {
                data.putExtra("data", new ArrayList<>(selected));
            }
            data.putExtra("type", getIntent().getStringExtra("type"));
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!current.equals(root) && current.getParentFile() != null) {
            show(current.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
