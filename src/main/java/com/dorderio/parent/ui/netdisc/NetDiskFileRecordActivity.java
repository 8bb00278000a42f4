/*
 * Lists the current user's downloaded file records of one type, newest first, with size, category,
 * group and time. A tap opens the file: images open in the app's own viewer, and other files open
 * through an intent from MediaHelper. The list rows and records are built in the same order, so a
 * row position indexes straight into records.
 */
package com.dorderio.parent.ui.netdisc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.db.File_record;
import com.dorderio.parent.db.File_recordDao;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地文档、图片、语音、视频：当前用户在聊天和任信中下载过的文件（file_record 表中 type 为 extra
 * type 的行，新的在前），点一行打开文件
 */
public class NetDiskFileRecordActivity extends BaseActivity {
	private List<File_record> records = new ArrayList<File_record>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disk_list_activity);
		((TextView) findViewById(R.id.txt_title)).setText(getIntent().getStringExtra("title"));
		// The type extra filters the table; if it is null, the filter compares the type column
		// with null.
		String type = getIntent().getStringExtra("type");
		ListView listView = (ListView) findViewById(R.id.listview);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try {
			File_recordDao dao = DBHelper.getSession(this, false).getFile_recordDao();
			// The filter matches the user id and the type, and create_time descending puts the
			// newest files first.
			records = dao.queryBuilder().where(File_recordDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),
					File_recordDao.Properties.Type.eq(type)).orderDesc(File_recordDao.Properties.Create_time).list();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			for (File_record record : records) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("name", record.getFile_name());
				// Example: a file with category "chat", no group name and a create time gives the
				// size, two spaces, "chat", two spaces and then the time as yyyy-MM-dd HH:mm. Null
				// parts are left out along with their spacing, and a null size counts as 0.
				row.put("info", FileHelper.getReadableFileSize(record.getFile_size() == null ? 0 : record.getFile_size())
						+ "  " + (record.getCategory() == null ? "" : record.getCategory())
						+ (record.getGroup_name() == null ? "" : " " + record.getGroup_name())
						+ (record.getCreate_time() == null ? "" : "  " + sdf.format(record.getCreate_time())));
				rows.add(row);
			}
		} catch (Exception ex) {
			// If a row fails part way, the rows built so far are still shown, and they still line
			// up with the first entries of records.
			Utility.DebugError(ex);
		}
		listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[]{"name", "info"}, new int[]{android.R.id.text1, android.R.id.text2}));
		// The notice shows only when there are no rows.
		findViewById(R.id.notice).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openFile(records.get(position));
			}
		});
	}

	private void openFile(File_record record) {
		String path = record.getFile_path();
		// The path is checked on each tap, because a file may have been deleted after it was
		// recorded.
		if (path == null || !new File(path).exists()) {
			ApplicationHelper.toastShort(this, "文件不存在");
		} else if ("image".equals(record.getType())) {
			ApplicationHelper.openImage(this, path);
		} else {
			Intent intent = MediaHelper.openFile(path);
			// A null intent means MediaHelper produced none, and the tap does nothing.
			if (intent != null) {
				try {
					startActivity(intent);
				} catch (Exception ex) {
					Utility.DebugError(ex);
					ApplicationHelper.toastShort(this, "没有找到适合的程序打开该文件，请先安装");
				}
			}
		}
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
