/*
 * Browses the personal or the public disk one folder at a time, keeping a stack of opened folders
 * whose top sets both the title and the folderId sent to listFile. Downloads and uploads are
 * handed to IMHelper, which reports back through broadcasts. The receiver matches each broadcast's
 * args against the pending download ids or upload codes before acting, so broadcasts started
 * elsewhere are ignored. A finished upload reloads the open folder and sets uploaded, which
 * decides the result once the user leaves from the root.
 */
package com.dorderio.parent.ui.netdisc;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 网盘文件浏览：LOOK 0 为我的文件，1 为公共文件，TITLE 为标题。点文件夹进入，点文件下载后打开，
 * 长按文件看日志、文件或文件夹设权限（NetDiskAuthActivity），“上传”把选中的文件传到当前文件夹；有上传时返回 RESULT_OK。
 */
public class NetdiskActivity extends BaseActivity {
	/**
	 * 0 or 1 from the LOOK extra, defaulting to 0; picks the personal/ or public/ service prefix
	 * and is copied into every parsed row.
	 */
	private int look;
	private String title;
	private TextView txt_title;
	private TextView notice;
	private List<NetDiskInfo> elements = new ArrayList<NetDiskInfo>();
	private SelectDiskFileAdapter adapter;
	// 依次进入的文件夹，最后一个为当前文件夹；为空时在根目录
	private ArrayList<NetDiskInfo> folders = new ArrayList<NetDiskInfo>();
	/**
	 * Pending downloads keyed by the file id as text, the same form the download broadcasts carry
	 * in args; the key also blocks a second download of a file that is already downloading.
	 */
	private HashMap<String, NetDiskInfo> downloadings = new HashMap<String, NetDiskInfo>();
	/**
	 * GUID codes of uploads started from this screen; an upload broadcast whose args is not in
	 * this list is ignored.
	 */
	private ArrayList<String> uploadings = new ArrayList<String>();
	/**
	 * Set once any upload finishes; goBack turns it into RESULT_OK when the screen closes.
	 */
	private boolean uploaded = false;
	private Handler handler;
	private ProgressDialog pd;
	/**
	 * Shown while a download runs and dismissed by the receiver when that download's broadcast
	 * arrives.
	 */
	private ProgressDialog downloadDialog;
	private Receiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disk_list_activity);
		handler = new Handler();
		look = getIntent().getIntExtra("LOOK", 0);
		title = getIntent().getStringExtra("TITLE");
		if (title == null) {
			// A missing TITLE falls back to a name chosen by look.
			title = look == 1 ? "公共文件" : "我的文件";
		}
		txt_title = (TextView) findViewById(R.id.txt_title);
		notice = (TextView) findViewById(R.id.notice);
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setText("上传");
		btn_ok.setVisibility(View.VISIBLE);
		ListView listView = (ListView) findViewById(R.id.listview);
		adapter = new SelectDiskFileAdapter(this, elements);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NetDiskInfo info = elements.get(position);
				// A folder is pushed onto the stack and listed; any other row is treated as a file
				// and opened or downloaded.
				if (info.getCategory().equals("folder")) {
					folders.add(info);
					loadData();
				} else {
					openFile(info);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final NetDiskInfo info = elements.get(position);
				// Folders offer only the permission entry; the chosen label, not its index, picks
				// the target screen.
				final String[] items = info.getCategory().equals("file") ? new String[]{"日志", "权限设置"} : new String[]{"权限设置"};
				new DialogHelper(NetdiskActivity.this).showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
					@Override
					public void onClick(int which) {
						Intent intent = new Intent(NetdiskActivity.this, items[which].equals("日志") ? NetDiskLogActivity.class : NetDiskAuthActivity.class);
						// Both target screens get the row id, the disk side and the category.
						intent.putExtra("id", info.getId());
						intent.putExtra("look", look);
						intent.putExtra("type", info.getCategory());
						startActivity(intent);
					}
				});
				return true;
			}
		});
		initReceiver();
		loadData();
	}

	private int getFolderId() {
		// Top of the folder stack, or 0 at the root; e.g. after opening folders 5 then 9 this
		// returns 9, and one goBack makes it return 5.
		return folders.isEmpty() ? 0 : folders.get(folders.size() - 1).getId();
	}

	/**
	 * 当前文件夹的内容：netdisk personal|public/listFile {folderId}，回复 folderList、fileList
	 */
	private void loadData() {
		txt_title.setText(folders.isEmpty() ? title : folders.get(folders.size() - 1).getName());
		pd = UIHelper.showLoadingDialog(this);
		// Read on the UI thread before the worker starts, so a later change to the stack does not
		// alter this request.
		final int folderId = getFolderId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("folderId", folderId);
					final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk",
							(look == 1 ? "public/" : "personal/") + "listFile", reqMap, app);
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
							// A non-zero code shows the server message and leaves the previous
							// rows on screen.
							if (!resMap.get("code").toString().equals("0")) {
								ApplicationHelper.Alert(NetdiskActivity.this, String.valueOf(resMap.get("message")));
								return;
							}
							// Folders are added before files, so folders are listed first.
							elements.clear();
							addList(resMap.get("folderList"), "folder");
							addList(resMap.get("fileList"), "file");
							adapter.notifyDataSetChanged();
							// The empty notice shows only when both lists are missing or empty.
							notice.setVisibility(elements.isEmpty() ? View.VISIBLE : View.GONE);
						}
					});
				} catch (final Exception e) {
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
							ApplicationHelper.toastShort(NetdiskActivity.this, e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	private void addList(Object rows, String category) {
		if (rows == null) {
			return;
		}
		Gson gson = Utility.CreateGson();
		// The rows are written back to JSON and parsed as NetDiskInfo, which turns whatever
		// objects the response map holds into typed rows.
		ArrayList<NetDiskInfo> list = gson.fromJson(gson.toJson(rows), new TypeToken<ArrayList<NetDiskInfo>>() {
		}.getType());
		for (NetDiskInfo info : list) {
			// Each row is tagged with the list it came from and the current look, overwriting any
			// parsed values.
			info.setCategory(category);
			info.setLook(look);
		}
		elements.addAll(list);
	}

	/**
	 * 本地副本在 <cacheDir>netdisk/<last_code>/<name>，没有时先下载；路径出了缓存目录时返回 null
	 */
	private String getFilePath(NetDiskInfo info) {
		String base = app.getCurrentUser(false).getCacheDir() + "netdisk/";
		// E.g. last_code abc and name a.txt give <cacheDir>netdisk/abc/a.txt, so each file version
		// has its own folder, and a new latest version is not found locally and gets downloaded.
		String path = base + info.getLast_code() + "/" + info.getName();
		try {
			// The canonical path must start with the canonical base plus a separator; a name such
			// as ../../x resolves outside and gives null, and the separator also rejects a sibling
			// folder such as netdisk2.
			if (!new File(path).getCanonicalPath().startsWith(new File(base).getCanonicalPath() + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return path;
	}

	private void openFile(NetDiskInfo info) {
		String path = getFilePath(info);
		if (path == null) {
			return;
		}
		// An existing local copy opens at once; otherwise a download starts unless this id is
		// already pending, in which case the tap does nothing.
		if (new File(path).exists()) {
			openFile(path);
		} else if (!downloadings.containsKey(info.getId() + "")) {
			downloadings.put(info.getId() + "", info);
			downloadDialog = UIHelper.showLoadingDialog(this, "正在下载，请稍候......");
			// The receiver removes the id key stored above when the matching broadcast arrives and
			// then reopens the file through getFilePath.
			IMHelper.downloadFile(app, look, info.getId(), path, info.getCreate_uid());
		}
	}

	private void openFile(String path) {
		Intent intent = MediaHelper.openFile(path);
		// No intent means nothing happens; when no app can handle the file, startActivity throws
		// and the user gets a toast instead.
		if (intent != null) {
			try {
				startActivity(intent);
			} catch (Exception ex) {
				Utility.DebugError(ex);
				ApplicationHelper.toastShort(this, "没有找到适合的程序打开该文件，请先安装");
			}
		}
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_ok) {
			MediaHelper.SelectorFiles(this, 9, false, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value() && data != null) {
			List<String> paths = (List<String>) data.getSerializableExtra("data");
			if (paths == null || paths.isEmpty()) {
				return;
			}
			for (String path : paths) {
				// Each file gets a fresh GUID that comes back in the upload broadcast's args, and
				// every file goes to the folder open at this moment.
				String code = Utility.GetGUID();
				uploadings.add(code);
				IMHelper.uploadFile(app, look, path, code, getFolderId());
			}
			ApplicationHelper.toastShort(this, "正在上传");
		}
	}

	private void goBack() {
		// Back pops one folder level first; only at the root does the screen close.
		if (!folders.isEmpty()) {
			folders.remove(folders.size() - 1);
			loadData();
			return;
		}
		if (uploaded) {
			setResult(RESULT_OK);
		}
		finish();
	}

	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorderio.parent.attachmentDownloadFinishById");
		filter.addAction("com.dorderio.parent.attachmentDownloadFailById");
		filter.addAction("com.dorderio.parent.attachmentUploadFinish");
		filter.addAction("com.dorderio.parent.attachmentUploadFail");
		BroadcastHelper.registerAppReceiver(this, receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String args = intent.getStringExtra("args");
			final String message = intent.getStringExtra("message");
			// Of the four registered actions, the two download ones end in ById and the other two
			// are upload results.
			if (action.endsWith("ById")) {
				// Removing the entry here handles each download once; a broadcast for an id this
				// screen did not start returns null and is dropped.
				final NetDiskInfo info = downloadings.remove(args);
				if (info == null) {
					return;
				}
				// Dialog and alert work runs through the handler created in onCreate.
				handler.post(new Runnable() {
					@Override
					public void run() {
						UIHelper.dismissLoadingDialog(downloadDialog, NetdiskActivity.this);
						if (action.endsWith("FinishById")) {
							openFile(getFilePath(info));
						} else {
							ApplicationHelper.Alert(NetdiskActivity.this, message);
						}
					}
				});
			} else if (uploadings.remove(args)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (action.endsWith("UploadFinish")) {
							uploaded = true;
							// The reload lists whichever folder is open now, which can differ from
							// the folder the file was uploaded to.
							loadData();
						} else {
							ApplicationHelper.Alert(NetdiskActivity.this, message);
						}
					}
				});
			}
		}
	}
}
