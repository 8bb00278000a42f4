/*
 * Keeps two parallel lists, the requests in elements and their role ids in roleIds, so a tapped
 * position finds both the sender and the role. Opening the screen first clears the join-request
 * notification, marks those messages read and broadcasts a chat view refresh, then loads the list.
 * loadData and agree each run their request on a background thread and post the result back to the
 * UI thread. agree always ends by calling loadData, so the list is fetched again after every
 * attempt.
 */
package com.dorderio.parent.ui.contact;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 入群申请, opened from the sys_applyRole message row, as FriendApplyListActivity is for sys_friend.
 * The list comes from sys role/getApplyJoinList (rows as the friend list's, plus role_id and
 * role_name); a tapped request can be agreed to with sys role/agreeJoin (roleId, userId).
 */
public class RoleApplyListActivity extends BaseActivity {
    private ArrayList<FriendElement> elements;
    private ArrayList<Integer> roleIds;
    private FriendApplyListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_apply_list);

        //取消入群申请的通知消息
        MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + "sys_applyRole", app.appMap.get("sys_applyRole").getId());
        //将所有入群申请消息设为已读
        DBHelper.executeSql(this, "update msg set view_status = 1 where user_id=? and app_code=?",
                new Object[]{app.getCurrentUser(false).getUser_id(), "sys_applyRole"});
        MessageHelper.saveMsgGroup("app_msg", "sys_applyRole", null, null, null, null, app);
        // The broadcast carries an empty payload and is sent after the database update and
        // saveMsgGroup, so it only signals that the message state changed.
        BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.dorderio.parent.chatMsgView", "");

        ((TextView) findViewById(R.id.txt_title)).setText("入群申请");

        elements = new ArrayList<FriendElement>();
        // Index i here holds the role of the request at index i of elements. Both lists are
        // replaced together in loadData's UI-thread step.
        roleIds = new ArrayList<Integer>();
        // Reuses the friend-apply adapter and screen layout for role requests.
        adapter = new FriendApplyListAdapter(elements, getLayoutInflater(), app);
        ListView listView = (ListView) findViewById(R.id.lv_apply);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final FriendElement element = elements.get(position);
                final int roleId = roleIds.get(position);
                // agree runs only if the user confirms the dialog.
                new DialogHelper(RoleApplyListActivity.this, "同意" + element.getName() + "加入该群?")
                        .showDialog(new DialogHelper.OnDialogListener() {
                            @Override
                            public void onClick() {
                                agree(roleId, element.getId());
                            }
                        });
            }
        });

        loadData();
    }

    private void loadData() {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                // Built on the worker and copied into the shown lists only on the UI thread.
                final ArrayList<FriendElement> rows = new ArrayList<FriendElement>();
                final ArrayList<Integer> rowRoleIds = new ArrayList<Integer>();
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "role/getApplyJoinList", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        // A new formatter is created for each load on this worker thread, since
                        // SimpleDateFormat is not thread-safe. Times are read in the device's
                        // default time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        for (Object dataObj : (Object[]) resMap.get("rows")) {
                            HashMap<String, Object> data = (HashMap<String, Object>) dataObj;
                            // Example: role_name X with content hello gives 申请加入X：hello; without
                            // content it is only 申请加入X.
                            String content = "申请加入" + data.get("role_name");
                            if (data.get("content") != null)
                                content += "：" + data.get("content");
                            // A missing or non-numeric field throws and ends the loop. Rows parsed
                            // before it are still shown, along with the failure toast.
                            rows.add(new FriendElement(data.get("sender_name").toString(),
                                    Integer.parseInt(data.get("sender_id").toString()),
                                    Integer.parseInt(data.get("sender_sex").toString()),
                                    Integer.parseInt(data.get("head_id").toString()),
                                    null, content, sdf.parse(data.get("send_time").toString())));
                            rowRoleIds.add(Integer.parseInt(data.get("role_id").toString()));
                        }
                    } else {
                        // Any code other than 0 shows the same failure text; the server's message
                        // is not used here.
                        error = "加载数据失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "加载数据失败";
                }
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelper.dismissLoadingDialog(pd, RoleApplyListActivity.this);
                        // Old rows are cleared on every outcome, so a failed load leaves the list
                        // holding only what was parsed.
                        elements.clear();
                        elements.addAll(rows);
                        roleIds.clear();
                        roleIds.addAll(rowRoleIds);
                        adapter.notifyDataSetChanged();
                        if (message != null)
                            Toast.makeText(RoleApplyListActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * No loading dialog is shown. The request runs on a new thread and reports its result by
     * toast.
     */
    private void agree(final int roleId, final int userId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("roleId", roleId);
                    reqMap.put("userId", userId);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "role/agreeJoin", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        message = "已同意";
                        // Only on success is the org info resynced and the org structure change
                        // broadcast sent.
                        ServerHelper.syncOrgInfo(app, RoleApplyListActivity.this, false);
                        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.orgStructChange", "");
                    } else {
                        // The server's own message is preferred over the generic text.
                        message = resMap.containsKey("message") ? resMap.get("message").toString() : "操作失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    message = "操作失败";
                }
                final String finalMessage = message;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoleApplyListActivity.this, finalMessage, Toast.LENGTH_SHORT).show();
                        // Reloads after a failure too, so the shown list follows the server after
                        // every attempt.
                        loadData();
                    }
                });
            }
        }).start();
    }

    /**
     * Only the back button is handled.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back)
            finish();
    }
}
