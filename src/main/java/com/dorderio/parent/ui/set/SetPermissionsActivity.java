/*
 * Keeps a fixed table of permission and label pairs, and showRows rebuilds one list row per pair
 * from isGranted, which counts every permission as granted below API 23. Rows are rebuilt on each
 * onResume, so coming back from the system settings page shows the current state, and again after
 * every permission result. A row's position indexes PERMISSIONS directly and also serves as the
 * request code.
 */
package com.dorderio.parent.ui.set;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 权限管理: the permissions the manifest asks for at run time and whether each is granted. Tapping one not yet
 * granted asks for it; tapping a granted one opens the system page where it can be taken back.
 */
public class SetPermissionsActivity extends BaseActivity {
    /**
     * Entry order is the row order; the click handler indexes this array by position, so the two
     * must stay aligned.
     */
    private static final String[][] PERMISSIONS = {
            {"android.permission.CAMERA", "相机"},
            {"android.permission.RECORD_AUDIO", "麦克风"},
            {"android.permission.ACCESS_FINE_LOCATION", "位置"},
            {"android.permission.READ_EXTERNAL_STORAGE", "存储"},
            {"android.permission.READ_PHONE_STATE", "电话"}};
    /**
     * The SimpleAdapter reads this list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_mailuser_activity);
        ((TextView) findViewById(R.id.txt_title)).setText("权限管理");
        ListView listView = (ListView) findViewById(R.id.listview);
        // Each row's "name" goes to text1 and "state" to text2.
        adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "state"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Below API 23 isGranted is true, so the settings page opens; the version test
                // also keeps requestPermissions, which exists from API 23, behind that check.
                if (!isGranted(PERMISSIONS[position][0]) && Build.VERSION.SDK_INT >= 23) {
                    // The row position is the request code, though onRequestPermissionsResult does
                    // not read it.
                    requestPermissions(new String[]{PERMISSIONS[position][0]}, position);
                } else {
                    // Opens the app's own details page, where a granted permission can be turned
                    // off.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showRows();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rows are rebuilt whatever the result, so a denial shows as well.
        showRows();
    }

    private boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < 23 || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void showRows() {
        rows.clear();
        for (String[] permission : PERMISSIONS) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("name", permission[1]);
            row.put("state", isGranted(permission[0]) ? "已允许" : "未允许");
            rows.add(row);
        }
        adapter.notifyDataSetChanged();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back)
            finish();
    }
}
