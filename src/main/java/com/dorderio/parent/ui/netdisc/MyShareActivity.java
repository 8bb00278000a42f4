/*
 * Shows a paged list of shared network-disk folders and files, fetched on worker threads from the
 * netdisk service's personal/listFileAuth endpoint, with a search box, pull-to-refresh and
 * push-to-load-more. The "type" extra picks the mode. When it is "我的共享", long-pressing an entry
 * opens permission, visit-record and cancel-share actions. In any other mode, tapping a file opens
 * it from the local cache or downloads it, and download progress, finish and failure broadcasts
 * update entries tracked in diskDownloadings. A "curType" extra limits the list to one folder or
 * file and clears that item's unread share notification. Results reach the views only through
 * runnables posted to the main-thread handler.
 */
package com.dorderio.parent.ui.netdisc;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.db.Msg_groupDao;
import com.dorderio.parent.im.messages.NetdiskResponseMsg;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.more.App;
import com.dorderio.parent.ui.widget.SuperSwipeRefreshLayout;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.FileCacheHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paging state in toPage and pageCount is shared by loadData, the load-more listener and the
 * scroll listener, so changing how one of them moves these values affects the other two.
 */
public class MyShareActivity extends BaseActivity {

    private SuperSwipeRefreshLayout swipe_refresh;
    private ListView listView;
    private TextView txt_title;
    /**
     * Downloads in progress, keyed by the entry id as a String (id + ""), which is the same form
     * the download broadcasts carry in their args. The values are the NetDiskInfo objects taken
     * from elements, so progress set here shows up on the next adapter refresh.
     */
    private HashMap<String, NetDiskInfo> diskDownloadings;
    /**
     * Backing list shared with the adapter. It is cleared and filled only inside runnables posted
     * to the main-thread handler. Within each loaded page, folders are appended before files.
     */
    private List<NetDiskInfo> elements;
    private int pageSize = 20;
    private ShareAdapter adapter;
    /**
     * 0-based index of the next page to request. A clearing load resets it to 0, and each
     * successful response increments it on the worker thread.
     */
    private int toPage = 0;
    /**
     * Total page count from the latest successful response. While pageCount > toPage, more pages
     * remain to be loaded.
     */
    private int pageCount = 0;
    /**
     * Sent to the server only when type is not "我的共享", so it limits the list to that creator's
     * shares.
     */
    private int create_uid;
    private String type;//标题，如我的共享
    // 进某一个文件夹或文件的共享列表
    private String fileType;//进某一个文件夹的共享列表(folder)/进某一个文件的共享列表(file)
    private int dataId;//folderId或fileId
    /**
     * Holds the most recent loading dialog. Every outcome of loadData dismisses whatever dialog pd
     * refers to when its runnable runs.
     */
    private ProgressDialog pd;
    private EditText editSearch;
    /**
     * Created in onCreate on the main thread, so runnables posted from worker threads run on the
     * UI thread.
     */
    private Handler handler;
    private ImageView delete;
    private TextView notice;

    private ProgressBar headerProgressBar;
    private TextView headerTextView;
    private ImageView headerImageView;

    private ProgressBar footerProgressBar;
    private TextView footerTextView;
    private ImageView footerImageView;
    private Receiver receiver = null;
    private Button bt_text;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and collections are set up before the intent extras are read, and dataId must be
        // read before noticeIntoClear, which matches messages against it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_share_activity);
        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        listView = (ListView) findViewById(R.id.listview);
        txt_title = (TextView) findViewById(R.id.txt_title);
        editSearch = (EditText) findViewById(R.id.et_search);
        delete = (ImageView) findViewById(R.id.delete);
        notice = (TextView) findViewById(R.id.notice);
        diskDownloadings = new HashMap<>();
        elements = new ArrayList<>();
        handler = new Handler();
        Intent intent = getIntent();
        // This extra must be present, because later code calls type.equals on it with no null
        // check.
        type = intent.getStringExtra("type");
        create_uid = intent.getIntExtra("create_uid", 0);
        // With curType present, the list is limited to one folder or file; dataId defaults to 0
        // when absent.
        if (intent.hasExtra("curType")) {
            fileType = intent.getStringExtra("curType");
            dataId = intent.getIntExtra("dataId", 0);
            // Runs synchronously on the main thread and queries the local message database.
            noticeIntoClear();
        }
        txt_title.setText(type);
        adapter = new ShareAdapter(this, elements);
        listView.setAdapter(adapter);
        initSearchEdit();
        // Builds the header and footer views and wires their listeners before the first load, so
        // any refresh callback finds those views already assigned.
        onSwipeRefresh();
        initReceiver();
        // First load: page 0 with no search text.
        loadData(true, null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes elements directly, which matches the adapter's ordering.
                NetDiskInfo info = elements.get(position);
                // Only entries tagged "file" react to a tap, and only outside "我的共享" mode; folders
                // are ignored.
                if (!type.equals("我的共享") && info.getCategory().equals("file")) {
                    openFile(info); // 打开共享给我的文件
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                NetDiskInfo info = elements.get(position);
                // Management actions exist only in "我的共享" mode. Returning true in every case stops
                // a long press from also firing the item click.
                if (type.equals("我的共享")) {
                    setShareLongClick(info);
                }
                return true;
            }
        });
    }

    /**
     * Requests one page; isClear restarts at page 0 and replaces the list, otherwise the next page
     * is appended. The request runs on a new thread, and every outcome posts a UI runnable that
     * dismisses the loading dialog.
     */
    private void loadData(final boolean isClear, final String searchText) {
        // The dialog is shown through the same handler queue that later receives the result
        // runnables, so pd is assigned before any dismiss runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(MyShareActivity.this);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    if (!type.equals("我的共享")) {
                        reqMap.put("create_uid", create_uid);
                    }
                    if (!TextUtils.isEmpty(searchText)) {
                        reqMap.put("searchText", searchText);
                    }
                    if (isClear) {
                        // The reset happens on the worker thread before the request; the list
                        // itself is cleared only when the response arrives, so old rows stay
                        // visible while the request is pending.
                        toPage = 0;
                    }
                    reqMap.put("pageIndex", toPage);
                    reqMap.put("orderName", "id");
                    reqMap.put("orderType", "asc");
                    // A null fileType means the list is not limited; "folder" sends folderId, and
                    // any other value sends fileId.
                    if (fileType != null) {
                        if (fileType.equals("folder")) {
                            reqMap.put("folderId", dataId);
                        } else {
                            reqMap.put("fileId", dataId);
                        }
                    }
                    Utility.DebugMsg("获得信息列表服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
                    // A blocking network call; it is made only on the worker thread.
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "personal/listFileAuth", reqMap, app);
                    // A code of "0" means success. Any other code shows the server message when
                    // one exists. If "code" is missing, the resulting exception falls to the outer
                    // catch and becomes a toast.
                    if (resMap.get("code").toString().equals("0")) {
                        // Incremented before the UI update, so onLoadMore already sees the index
                        // of the following page.
                        toPage++;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UIHelper.dismissLoadingDialog(pd, MyShareActivity.this);
                                    Gson gson = Utility.CreateGson();
                                    // If parsing fails, the inner catch only prints the stack
                                    // trace; the dialog has already been dismissed and the list
                                    // stays unchanged.
                                    pageCount = Integer.parseInt(resMap.get("pageCount").toString());
                                    if (isClear) {
                                        elements.clear();
                                    }
                                    if (resMap.containsKey("folderList")) {
                                        // The list arrives as an Object[]. It is turned into JSON
                                        // and back with a TypeToken to get typed NetDiskInfo
                                        // objects.
                                        Object[] folderMap = (Object[]) resMap.get("folderList");
                                        String folderStr = gson.toJson(folderMap);
                                        ArrayList<NetDiskInfo> folderList = gson.fromJson(folderStr, new TypeToken<ArrayList<NetDiskInfo>>() {
                                        }.getType());
                                        for (NetDiskInfo info : folderList) {
                                            // The category is set from the list the entry came
                                            // from, because the click handlers, setShareLongClick
                                            // and cancelShare all branch on it.
                                            info.setCategory("folder");
                                        }
                                        // Folders go in before files. A page with 2 folders and 3
                                        // files gives folders at positions 0–1 and files at 2–4,
                                        // after any rows already present.
                                        elements.addAll(folderList);
                                    }
                                    if (resMap.containsKey("fileList")) {
                                        Object[] fileMap = (Object[]) resMap.get("fileList");
                                        String fileStr = gson.toJson(fileMap);
                                        ArrayList<NetDiskInfo> fileList = gson.fromJson(fileStr, new TypeToken<ArrayList<NetDiskInfo>>() {
                                        }.getType());
                                        for (NetDiskInfo info : fileList) {
                                            info.setCategory("file");
                                        }
                                        elements.addAll(fileList);
                                    }
                                    adapter.notifyDataSetChanged();
                                    // The empty-state notice shows only when no rows remain after
                                    // this page is merged.
                                    if (elements.size() > 0) {
                                        notice.setVisibility(View.GONE);
                                    } else {
                                        notice.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, MyShareActivity.this);
                                if (resMap.containsKey("message")) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(MyShareActivity.this, resMap.get("message").toString());
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Any failure in building the request, the network call or reading "code" ends
                    // here and is shown as a toast with the exception message.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, MyShareActivity.this);
                            ApplicationHelper.toastShort(MyShareActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 进某一个文件夹或文件的共享列表， 清除通知，消息已读
     */
    public void noticeIntoClear() {
        // Finds the first unread message group for the current user whose app code is
        // "netdisk.share" and whose record id equals dataId. It then cancels that app's
        // notification, marks its messages viewed, saves the group through MessageHelper and sends
        // a native broadcast. Any exception is logged and otherwise ignored.
        try {
            Msg_groupDao gDao = DBHelper.getSession(this, false)
                    .getMsg_groupDao();
            QueryBuilder<Msg_group> qb = gDao.queryBuilder();
            WhereCondition where = Msg_groupDao.Properties.User_id
                    .eq(app.getCurrentUser(false).getUser_id());
            // Groups are ordered by top time and message time descending, then creation time and
            // sender ascending; this order decides which match is handled, since the loop stops at
            // the first.
            List<Msg_group> tempList = qb.where(where, Msg_groupDao.Properties.Unread_count.gt(0)).orderDesc(Msg_groupDao.Properties.Top_time, Msg_groupDao.Properties.Msg_time).orderAsc(Msg_groupDao.Properties.Create_time, Msg_groupDao.Properties.Sender_name).list();
            // Nothing to clear when the user has no unread groups.
            if (tempList == null || tempList.size() < 1) {
                return;
            }
            for (Msg_group msg_group : tempList) {
                if (!TextUtils.isEmpty(msg_group.getApp_code()) && msg_group.getApp_code().equals("netdisk.share")
                        && msg_group.getRecord_id() != null && msg_group.getRecord_id().intValue() == dataId) {
                    // The App entry comes from app.appMap by app code. If it is missing, the next
                    // line throws and the outer catch logs it.
                    App theApp = app.appMap.get(msg_group.getApp_code());
                    // The tag is NotificationTag_APPBASE followed by the app code, and the id is
                    // the app's id.
                    MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + theApp.getApp_code(), theApp.getId());
                    String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id() + " and app_code='" + theApp.getApp_code() + "'";
                    // For apps that are not message groups, only this record's messages are marked
                    // viewed; otherwise every message with that app code for the user is marked.
                    if (!theApp.isMsgGroup() && msg_group.getRecord_id() != null) {
                        whereStr += " and record_id=" + msg_group.getRecord_id();
                    }
                    DBHelper.executeSql(app.getApplicationContext(), "update msg set view_status = 1 where " + whereStr, null);
                    MessageHelper.saveMsgGroup("app_msg", theApp.getApp_code(), theApp.isMsgGroup(), msg_group.getRecord_id(), null, null, msg_group.getName(), null, app);
                    BroadcastHelper.getInstance().sendNativeBroadcast(app.getApplicationContext(), "com.dorderio.parent.chatMsgView", "");
                    // Only the first match is processed.
                    break;
                }
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * 取消共享
     *
     * @param info
     */
    private void cancelShare(final NetDiskInfo info) {
        // Sends a one-element list to personal/deleteAuth with the entry id and openType 0 for a
        // folder or 1 for any other category. On success it reloads page 0 with the current search
        // text. A failure code shows the server message, and exceptions show a toast. No loading
        // dialog is shown here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<HashMap<String, Object>> lists = new ArrayList<>();
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("id", info.getId());
                    if (info.getCategory().equals("folder")) {
                        map.put("openType", 0);
                    } else {
                        map.put("openType", 1);
                    }
                    lists.add(map);
                    final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    // The list is sent as an Object[], the same array form the list endpoint
                    // returns.
                    reqMap.put("list", lists.toArray());
                    Utility.DebugMsg("获得信息列表服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "personal/deleteAuth", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The search text is read on the main thread inside the posted
                                // runnable.
                                loadData(true, editSearch.getText().toString());
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (resMap.containsKey("message")) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(MyShareActivity.this, resMap.get("message").toString());
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.toastShort(MyShareActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 共享的长点击
     */
    private void setShareLongClick(final NetDiskInfo info) {
        // Files get three actions and folders two, with no visit record for folders.
        String[] items = {"权限设置", "访问记录", "取消共享"};
        if (info.getCategory().equals("folder")) {
            items = new String[]{"权限设置", "取消共享"};
        }
        final DialogHelper dialog = new DialogHelper(this);
        final String[] finalItems = items;
        dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int position) {
                // Actions are matched by label rather than by index, because the arrays differ:
                // position 1 is "访问记录" for a file but "取消共享" for a folder.
                if (finalItems[position].equals("权限设置")) {
                    Intent intent = new Intent(MyShareActivity.this, NetDiskAuthActivity.class);
                    intent.putExtra("id", info.getId());
                    intent.putExtra("type", info.getCategory());
                    // Request code 1001 is what onActivityResult checks before reloading.
                    MyShareActivity.this.startActivityForResult(intent, 1001);
                } else if (finalItems[position].equals("访问记录")) {
                    Intent intent = new Intent(MyShareActivity.this, VisitRecordActivity.class);
                    intent.putExtra("id", info.getId());
                    MyShareActivity.this.startActivity(intent);
                } else if (finalItems[position].equals("取消共享")) {
                    // Cancelling always asks for confirmation first; cancelShare runs only from
                    // the confirm callback.
                    DialogHelper dialog = new DialogHelper(MyShareActivity.this, "确定要取消共享吗?");
                    dialog.showDelDialog(new DialogHelper.OnDialogListener() {
                        @Override
                        public void onClick() {
                            cancelShare(info); //取消共享
                        }
                    });
                }
            }
        });
    }


    /**
     * 打开文件
     *
     * @param filePath
     */
    private void openFile(String filePath) {
        // Does nothing when MediaHelper returns no intent. If starting the intent throws, for
        // example when no app can handle it, the exception is caught and a toast tells the user to
        // install a suitable app.
        Intent intent = MediaHelper.openFile(filePath);
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
                ApplicationHelper.toastShort(this, "没有找到适合的程序打开该文件，请先安装");
            }
        }
    }

    /**
     * 打开文件
     *
     * @param info
     */
    private void openFile(NetDiskInfo info) {
        // The cache entry is looked up by the entry id as a String under the "taskmsg_netdisk"
        // key.
        String cacheData = getCacheData(info);
        if (cacheData != null) {
            // The cached record stores the code and name of the version last downloaded, so the
            // local path is rebuilt from the cache rather than from the current list entry; a
            // missing file or a code that differs from the current entry falls back to a fresh
            // download.
            NetDiskVersionInfo cacheInfo = Utility.CreateGson().fromJson(cacheData, NetDiskVersionInfo.class);
            String dir = getNetdiskFilePath(cacheInfo.getCode(), cacheInfo.getName());
            // For example, a cached code "A" with a current last_code "B" triggers a download. A
            // null dir also leads to downloadFile, which then stops at its own null check.
            if (dir != null && TextUtils.equals(cacheInfo.getCode(), info.getLast_code()) && new File(dir).exists()) {
                openFile(dir); // 如存在，直接打开
            } else {
                downloadFile(info);
            }
        } else {
            downloadFile(info);
        }
    }

    /**
     * Marks the entry as transferring, registers it under its id string so the Receiver can match
     * broadcasts, refreshes the list and starts the download. The target path is built from
     * last_code and name, and a null path means nothing is downloaded and no message is shown.
     */
    private void downloadFile(NetDiskInfo info) {
        String dir = getNetdiskFilePath(info.getLast_code(), info.getName());
        if (dir == null) {
            return;
        }
        info.setTransferring(1);
        diskDownloadings.put(info.getId() + "", info);
        adapter.notifyDataSetChanged();
        IMHelper.downloadFile(app, 0, info.getId(), dir, info.getCreate_uid());
    }

    /**
     * 网盘文件的本地缓存路径，路径不在缓存目录内时返回null
     */
    private String getNetdiskFilePath(String code, String name) {
        // Builds cacheDir + "netdisk/" + code + "/" + name, then requires its canonical form to
        // start with the canonical base plus a separator. A name such as "../../x" resolves
        // outside the base and gives null, and the trailing separator keeps a sibling folder like
        // "netdisk2" from matching. An IOException during canonicalisation also gives null.
        String base = app.getCurrentUser(false).getCacheDir() + "netdisk/";
        String path = base + code + "/" + name;
        try {
            String basePath = new File(base).getCanonicalPath() + File.separator;
            if (!new File(path).getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return path;
    }

    private void setCacheData(NetdiskResponseMsg nrm, NetDiskInfo info, String type) {
        // Only the "download" type fills the version record, with last version, name, code, update
        // time and lastModified, stored under the entry id. A failed save is printed and ignored.
        FileCacheHelper netdiskCache = new FileCacheHelper(this);
        String fileId = null;
        NetDiskVersionInfo versionInfo = new NetDiskVersionInfo();
        if (type.equals("download")) {
            fileId = info.getId() + "";
            versionInfo.setVersion(info.getLast_version());
            versionInfo.setName(info.getName());
            versionInfo.setCode(info.getLast_code());
            versionInfo.setCreate_time(info.getLast_update_time());
            versionInfo.setLastModified(info.getLastModified());
        }

        String content = Utility.CreateGson().toJson(versionInfo, NetDiskVersionInfo.class);
        try {
            netdiskCache.save("taskmsg_netdisk", fileId, content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getCacheData(NetDiskInfo info) {
        // Returns null when no entry exists for this id or when reading it fails.
        FileCacheHelper netdiskCache = new FileCacheHelper(this);
        String args = null;
        if (netdiskCache.isExist("taskmsg_netdisk", info.getId() + "")) {
            try {
                args = netdiskCache.get("taskmsg_netdisk", info.getId() + "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return args;
    }

    private void initSearchEdit() {
        // Every edit reloads page 0.
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only text counts as empty and loads unfiltered. Any other text is
                // passed untrimmed, so "  ab " is sent as is.
                if (editSearch.getText().toString().trim().equals("")) {
                    delete.setVisibility(View.GONE);
                    search("");
                } else {
                    delete.setVisibility(View.VISIBLE);
                    search(editSearch.getText().toString());
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides this button and reloads
                // without a filter.
                editSearch.setText("");
            }
        });
    }

    private void search(String key) {
        // A match against the surrogate-pair ranges with high surrogate D83C or D83D, or against
        // the U+2600–U+27FF range, blocks the search. The field shows an error and the current
        // list stays as it is.
        if (!TextUtils.isEmpty(key)) {
            String pattern = "[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
            Pattern emoji = Pattern.compile(pattern, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
            Matcher emojiMatcher = emoji.matcher(key);
            if (emojiMatcher.find()) {
                editSearch.setError("不支持输入特殊字符");
                editSearch.requestFocus();
            } else {
                loadData(true, key);
            }
        } else {
            loadData(true, null);
        }
    }

    //=================下拉刷新===================
    public void onSwipeRefresh() {
        // The listeners refer to header and footer views that are assigned later in this method;
        // this works because the callbacks can only fire after setup.
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {

                                                   @Override
                                                   public void onRefresh() {
                                                       headerTextView.setText("正在刷新");
                                                       headerProgressBar.setVisibility(View.GONE);
                                                       headerProgressBar.setVisibility(View.VISIBLE);
                                                       // loadData is asynchronous, so the spinner is
                                                       // stopped right away and the loading dialog shows
                                                       // the progress instead.
                                                       loadData(true, editSearch.getText().toString());
                                                       swipe_refresh.setRefreshing(false);
                                                       headerProgressBar.setVisibility(View.GONE);
                                                   }

                                                   @Override
                                                   public void onPullDistance(int distance) {

                                                   }

                                                   @Override
                                                   public void onPullEnable(boolean enable) {
                                                       headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                                                       headerImageView.setVisibility(View.VISIBLE);
                                                       headerImageView.setRotation(enable ? 180 : 0);
                                                   }
                                               }

        );

        swipe_refresh.setHeaderView(createHeaderView());//添加一个下拉刷新头部

        swipe_refresh.setFooterView(createFooterView());

        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {

            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                // These visibility changes reset the footer immediately, since the actual load
                // runs in the background.
                footerProgressBar.setVisibility(View.VISIBLE);
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // toPage has already been advanced to the next 0-based page index, so more data
                // exists while pageCount exceeds toPage; otherwise the footer just resets.
                if (pageCount > toPage) {
                    loadData(false, editSearch.getText().toString());
                }
                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                footerImageView.setRotation(enable ? 0 : 180);
            }

            @Override
            public void onPushDistance(int distance) {
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled when the first item is visible and its view is either
                // missing or sits with its top at 0. Elsewhere in the list, the layout stays
                // enabled only while pages remain, so push-to-load-more still works.
                View firstView = absListView.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else {
                    if (pageCount > toPage) {
                        swipe_refresh.setEnabled(true);
                    } else {
                        swipe_refresh.setEnabled(false);
                    }
                }
            }
        });
    }

    private View createFooterView() {
        // Inflates the footer and caches its widgets in fields so the load-more callbacks can
        // update them.
        View footerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);

        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");
        return footerView;
    }

    private View createHeaderView() {
        // Inflates the header and caches its widgets in fields so the refresh callbacks can update
        // them.
        View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        headerTextView = (TextView) headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }

    //=================end===================

    //----------------------ToolButton Press Events------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the permission screen, request code 1001, reloads page 0
        // with the current search text.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001: {
                    loadData(true, editSearch.getText().toString());
                    break;
                }
            }
        }
    }

    public void onToolButtonClick(View v) {
        // Only the back button is handled; it closes the screen.
        if (v.getId() == R.id.btn_back) {
            this.finish();
        }
    }

    @Override
    public void onBackKey() {
        finish();
    }


    private void initReceiver() {
        // Listens for download progress, finish and failure broadcasts. In onDestroy,
        // unregistering is wrapped in a try so that an exception is only logged.
        receiver = new MyShareActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorderio.parent.attachmentDownloadProgressById");
        filter.addAction("com.dorderio.parent.attachmentDownloadFinishById");
        filter.addAction("com.dorderio.parent.attachmentDownloadFailById");
        BroadcastHelper.registerAppReceiver(this, receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (receiver != null)
                this.unregisterReceiver(receiver);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * Handles only broadcasts whose id is in diskDownloadings, so downloads started elsewhere are
     * ignored. Progress args look like "id,progress": "42,0.5" updates entry "42" to 0.5. Finish
     * and fail args are the plain id.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                String args = intent.getStringExtra("args");
                if (action.equals("com.dorderio.parent.attachmentDownloadProgressById")) {
                    String[] strs = args.split(",");
                    String fileCode = strs[0];
                    String progress = strs[1];
                    if (diskDownloadings.containsKey(fileCode)) {
                        NetDiskInfo info = diskDownloadings.get(fileCode);
                        info.setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();
                    }
                } else if (action.equals("com.dorderio.parent.attachmentDownloadFinishById")) {
                    if (diskDownloadings.containsKey(args)) {
                        NetDiskInfo info = diskDownloadings.get(args);
                        // The path is rebuilt from the entry's current code and name. If it is
                        // null, tracking ends without caching or opening.
                        String fileDir = getNetdiskFilePath(info.getLast_code(), info.getName());
                        if (fileDir == null) {
                            info.setTransferring(0);
                            diskDownloadings.remove(args);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        File file = new File(fileDir);
                        // The downloaded file's timestamp is stored before the cache record is
                        // written, so the record includes it.
                        info.setLastModified(file.lastModified());
                        // Writing this record lets a later tap open the local copy while its code
                        // still matches last_code.
                        setCacheData(null, info, "download"); // 保存下载后的版本信息
                        info.setTransferring(0);
                        diskDownloadings.remove(args);
                        adapter.notifyDataSetChanged();
                        // The file opens as soon as the download finishes.
                        openFile(fileDir);
                    }
                } else if (action.equals("com.dorderio.parent.attachmentDownloadFailById")) {
                    if (diskDownloadings.containsKey(args)) {
                        // A failure clears the transferring state, stops tracking the entry and
                        // alerts with the broadcast's "message" extra.
                        diskDownloadings.get(args).setTransferring(0);
                        diskDownloadings.remove(args);
                        adapter.notifyDataSetChanged();
                        final String message = intent.getStringExtra("message");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(MyShareActivity.this, message);
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
        }
    }
}
