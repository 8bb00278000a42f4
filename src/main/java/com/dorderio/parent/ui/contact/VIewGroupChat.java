/*
 * Shows one chat group and lets the user manage it: the member grid, the group name, saving the
 * group to the contact list, adding and removing members, and leaving or dissolving the group.
 * onCreate reads the group type and id from the launching intent. Department and role groups are
 * built on the calling thread from the cached organisation map; other types are fetched from the
 * server on a worker thread and then applied by onDataDeal on the UI thread. The shared elements
 * list backs the grid adapter. It holds member entries and, for the owner of a user or temp group,
 * an add and a delete button entry at the end. Adding members, toggling the saved state,
 * dissolving and quitting run on background threads and post their UI changes through handler; the
 * picker, rename and member-delete screens report back through onActivityResult with request codes
 * 1000, 1001 and 1002.
 */
package com.dorderio.parent.ui.contact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.db.Msg_groupDao;
import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.plugin.MeansGridView;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.notice.NoticeDetailActivity;
import com.dorderio.parent.ui.task.TaskDetailActivity;
import com.dorderio.parent.ui.webrtc.AndroidWebRtcClient;
import com.dorderio.parent.ui.widget.SlideSwitch;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements SlideSwitch.SlideListener so the save-to-contacts switch calls open and close on this
 * activity, which forward to collectGroup.
 */
public class VIewGroupChat extends BaseActivity implements
        SlideSwitch.SlideListener {

    /**
     * Sections switched by group kind: ll_app holds the app-detail row, ll_view and rl_exit are
     * hidden for read-only kinds, and ll_rename is clickable only for the owner of a user or temp
     * group.
     */
    private LinearLayout ll_app, ll_view, ll_rename;
    private RelativeLayout rl_exit;
    private TextView rename, group_num;
    private TextView titleView;
    /**
     * Created in onCreate on the main thread, so every Runnable posted from the worker threads
     * runs on the UI thread, where views and the adapter may be touched.
     */
    private Handler handler;
    private FrameLayout loading;
    /**
     * Stays null for department and role groups and until the server fetch succeeds; the add,
     * exit, rename and saved-state paths all read it.
     */
    private Group group;
    /**
     * Kept as the intent string; the call-in-progress checks compare it with Integer.parseInt, so
     * a non-numeric id makes those checks throw.
     */
    private String groupId;
    private String groupType;
    /**
     * Set only for "app" groups whose group/get response carries an "app" object;
     * onViewDetialClick reads it.
     */
    private App groupApp;
    private EditText editGroupName;
    private MeansGridView gridView;
    private SlideSwitch slideSwitch;
    /**
     * Current user; its getGroups map, keyed by the group id as a string, is the contact-list copy
     * of saved groups that this screen reads and updates.
     */
    private Local_user localUser;
    /**
     * Drives onExitClick: "delete" for the owner of a user or temp group, "exit" for other members
     * of those kinds, and empty otherwise, in which case the exit click does nothing.
     */
    private String currentExitType = "";
    /**
     * User entries come first; when present, the btnAdd and btnDel entries are always kept as the
     * last two, which the count and the insert in onAddUser rely on.
     */
    private ArrayList<Element> elements;
    GroupAddAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_group);
        // Bound to the main looper because it is created on the UI thread; the worker threads
        // below post back through it.
        handler = new Handler();
        elements = new ArrayList<>();
        // initView has to run before loadGroupData, because the load writes into the views and the
        // adapter that initView creates.
        initView();

        Intent intent = getIntent();
        groupType = intent.getStringExtra("groupType");
        groupId = intent.getStringExtra("groupId");
        localUser = app.getCurrentUser(false);

        // Title picked from groupType; a missing or unknown type keeps the generic default text.
        String title = "查看群组";
        if ("user".equals(groupType)) {
            title = "查看用户群组";
        } else if ("temp".equals(groupType)) {
            title = "查看群聊";
        } else if ("app".equals(groupType)) {
            title = "查看应用群组";
        } else if ("dep".equals(groupType)) {
            title = "查看部门群组";
        } else if ("role".equals(groupType)) {
            title = "查看系统群组";
        }
        titleView.setText(title);

        // Exceptions from the department and role path, such as a failed cast of the org map, are
        // caught here and only logged.
        try {
            loadGroupData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the views, registers this activity as the switch listener and binds the grid to
     * elements; the click handler branches on the tapped entry's type.
     */
    private void initView() {
        ll_app = (LinearLayout) findViewById(R.id.ll_app);
        ll_view = (LinearLayout) findViewById(R.id.ll_view);
        ll_rename = (LinearLayout) findViewById(R.id.ll_rename);
        rl_exit = (RelativeLayout) findViewById(R.id.rl_exit);
        loading = (FrameLayout) findViewById(R.id.loading);
        titleView = (TextView) findViewById(R.id.txt_title);
        group_num = (TextView) findViewById(R.id.group_num);
        editGroupName = (EditText) findViewById(R.id.edit_groupName);
        rename = (TextView) findViewById(R.id.rename);

        slideSwitch = (SlideSwitch) findViewById(R.id.swit);
        slideSwitch.setSlideListener(this);

        gridView = (MeansGridView) findViewById(R.id.grideview);
        // The adapter holds the same elements list, so later changes to the list only need
        // notifyDataSetChanged.
        adapter = new GroupAddAdapter(elements, this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Element element = elements.get(position);
                if (element.getType().equals("btnAdd")) {
                    // Opens the user picker with request code 1000; the chosen ids come back in
                    // onActivityResult.
                    ApplicationHelper.openUserSelector(VIewGroupChat.this,
                            "添加成员", null, null, false, false, 1000);
                } else if (element.getType().equals("btnDel")) {
                    // The size counts the two button entries too, so 5 means three members plus
                    // btnAdd and btnDel; the delete screen opens only from six entries, that is
                    // four or more members.
                    if (elements.size() < 6) {
                        ApplicationHelper.toastShort(view.getContext(), "至少保留3个参与者");
                    } else {
                        // While a WebRTC call is live on this same group, meaning a non-empty call
                        // group type and an other id equal to groupId, member deletion is refused.
                        if (AndroidWebRtcClient.isWebRtcAlive()) {
                            AndroidWebRtcClient awrc = new AndroidWebRtcClient();
                            if (!TextUtils.isEmpty(awrc.getGroupType()) && awrc.getOtherId() == Integer.parseInt(groupId)) {
                                ApplicationHelper.toastShort(view.getContext(), "当前该群组正在通话中,不能执行删除操作");
                            } else {
                                onDelUsers();
                            }
                        } else {
                            onDelUsers();
                        }

                    }
                } else if (element.getType().equals("user")) {
                    // Tapping a member opens that user's profile by id.
                    ApplicationHelper.viewUser(VIewGroupChat.this,
                            element.getId());
                }
            }
        });

    }

    /**
     * Passes the whole elements list, button entries included, plus the group to
     * DeleteUserActivity; its result under request code 1002 rebuilds the list.
     */
    private void onDelUsers() {
        Intent intent = new Intent(this,
                DeleteUserActivity.class);
        intent.putExtra("data", elements);
        intent.putExtra("group", group);
        startActivityForResult(intent, 1002);
    }

    /**
     * Fills elements for the intent's group type; a null type shows a toast and finishes.
     * Department and role members come from the cached org map on the calling thread, while any
     * other type is requested from the server on a worker thread.
     */
    private void loadGroupData() throws Exception {
        if (groupType == null) {
            Toast.makeText(this, "群组类型不明", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Org "users" map keyed by the user id string, each value a map that must hold a
            // "name" entry.
            @SuppressWarnings("unchecked")
            HashMap<String, Object> users = (HashMap<String, Object>) app
                    .getOrg().get("users");

            // Department groups are read-only: the name field is disabled and allowed to wrap, and
            // the view and exit sections are hidden.
            if (groupType.equals("dep")) {
                editGroupName.setEnabled(false);
                editGroupName.setSingleLine(false);
                ll_view.setVisibility(View.GONE);
                rl_exit.setVisibility(View.GONE);
                @SuppressWarnings("unchecked")
                HashMap<String, Object> deps = (HashMap<String, Object>) app
                        .getOrg().get("deps");
                // An unknown department id leaves elements empty, so the refresh post at the end
                // never runs.
                if (deps != null && deps.containsKey(groupId)) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> dep = (HashMap<String, Object>) deps
                            .get(groupId);
                    editGroupName.setText(dep.get("name").toString());

                    // The "users" value has to be an Object[] of ids; any other type throws
                    // ClassCastException, which onCreate catches.
                    Object[] userIds = (Object[]) dep.get("users");
                    for (Object userId : userIds) {
                        // Ids missing from the org users map are skipped rather than shown.
                        if (users.containsKey(userId.toString())) {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> user = (HashMap<String, Object>) users
                                    .get(userId.toString());
                            // The id is parsed from its string form, so each org id must be
                            // numeric.
                            Element el = new Element(
                                    Integer.parseInt(userId.toString()), user
                                    .get("name").toString(),
                                    "user");
                            elements.add(el);
                        }
                    }
                }
            } else if (groupType.equals("role")) {
                editGroupName.setEnabled(false);
                editGroupName.setSingleLine(false);
                ll_view.setVisibility(View.GONE);
                rl_exit.setVisibility(View.GONE);
                @SuppressWarnings("unchecked")
                HashMap<String, Object> roles = (HashMap<String, Object>) app
                        .getOrg().get("roles");
                if (roles != null && roles.containsKey(groupId)) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> role = (HashMap<String, Object>) roles
                            .get(groupId);
                    editGroupName.setText(role.get("name").toString());

                    Object[] userIds = (Object[]) role.get("users");
                    for (Object userId : userIds) {
                        if (users.containsKey(userId.toString())) {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> user = (HashMap<String, Object>) users
                                    .get(userId.toString());
                            Element el = new Element(
                                    Integer.parseInt(userId.toString()), user
                                    .get("name").toString(),
                                    "user");
                            elements.add(el);
                        }
                    }
                }
            } else {
                // The loading dialog is dismissed in the finally post below, whether the request
                // succeeds, fails or throws.
                final ProgressDialog loadPd = UIHelper.showLoadingDialog(this,
                        "正在获取群组信息，请稍候...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String message = null;
                        HashMap<String, Object> reqMap = ServerHelper
                                .createArgsMap(app, true);
                        // groupId is added on top of the base arguments from createArgsMap.
                        reqMap.put("groupId", groupId);
                        try {
                            HashMap<String, Object> resMap = ServerHelper
                                    .RequestService("sys", "group/get", reqMap, app);
                            // Code "0" means success; any other code is treated as an error whose
                            // "message" text is inspected.
                            if (resMap.get("code").toString().equals("0")) {
                                Gson gson = Utility.CreateGson();
                                // Round-trips the generic response map through JSON to turn it
                                // into a typed Group.
                                group = gson.fromJson(
                                        gson.toJson(resMap.get("group")),
                                        new TypeToken<Group>() {
                                        }.getType());
                                // membersId is a comma-separated id list; "3,8,8" becomes [3,8,8],
                                // and onDataDeal removes the duplicate later. An empty value
                                // leaves the group's users untouched.
                                if (!TextUtils.isEmpty(group.getMembersId())) {
                                    String[] memberIds = group.getMembersId()
                                            .split(",");
                                    group.setUsers(Utility
                                            .toIntArray(memberIds));
                                }

                                // The app payload is parsed only for app groups.
                                if (groupType.equals("app")
                                        && resMap.containsKey("app")) {
                                    groupApp = gson.fromJson(
                                            gson.toJson(resMap.get("app")),
                                            new TypeToken<App>() {
                                            }.getType());
                                }

                                // onDataDeal touches views, so it is posted to the UI thread; its
                                // exceptions are only logged.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            onDataDeal();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                String info = resMap.get("message").toString();
                                // When the error text contains the fixed phrase checked here, the
                                // group is treated as deleted by its owner, and a dialog with a
                                // single confirm button is shown.
                                if (info.contains("正确的群组编号")) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                                    VIewGroupChat.this);
                                            builder.setTitle("请注意");
                                            builder.setMessage("该群组已被群主删除!");
                                            builder.setPositiveButton("确定",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            try {
                                                                // Confirming removes this user's local messages and
                                                                // message-group row for this group type and id
                                                                // before announcing the deletion.
                                                                DaoSession session = DBHelper
                                                                        .getSession(
                                                                                VIewGroupChat.this,
                                                                                true);
                                                                session.getMsgDao()
                                                                        .queryBuilder()
                                                                        .where(MsgDao.Properties.User_id
                                                                                        .eq(localUser
                                                                                                .getUser_id()),
                                                                                MsgDao.Properties.Group_type
                                                                                        .eq(groupType),
                                                                                MsgDao.Properties.Group_id
                                                                                        .eq(groupId))
                                                                        .buildDelete()
                                                                        .executeDeleteWithoutDetachingEntities();
                                                                session.getMsg_groupDao()
                                                                        .queryBuilder()
                                                                        .where(Msg_groupDao.Properties.User_id
                                                                                        .eq(app.getCurrentUser(false)
                                                                                                .getUser_id()),
                                                                                Msg_groupDao.Properties.Group_type
                                                                                        .eq(groupType),
                                                                                Msg_groupDao.Properties.Group_id
                                                                                        .eq(groupId))
                                                                        .buildDelete()
                                                                        .executeDeleteWithoutDetachingEntities();
                                                                // The groupDelete broadcast lets other screens drop
                                                                // the group.
                                                                BroadcastHelper
                                                                        .getInstance()
                                                                        .sendNativeBroadcast(
                                                                                app,
                                                                                "com.dorderio.parent.groupDelete",
                                                                                "");
                                                                // If the group was saved in the contact list, it is
                                                                // dropped there too, and an orgStructChange
                                                                // broadcast tells other screens to refresh.
                                                                if (localUser
                                                                        .getGroups() != null
                                                                        && localUser
                                                                        .getGroups()
                                                                        .get(groupId
                                                                                + "") != null) {
                                                                    app.getCurrentUser(
                                                                            false)
                                                                            .getGroups()
                                                                            .remove(groupId
                                                                                    + "");
                                                                    BroadcastHelper
                                                                            .getInstance()
                                                                            .sendNativeBroadcast(
                                                                                    app,
                                                                                    "com.dorderio.parent.orgStructChange",
                                                                                    "");
                                                                }
                                                                // Returns RESULT_OK with isFinish=true so the caller
                                                                // can close as well.
                                                                Intent intent = new Intent();
                                                                intent.putExtra(
                                                                        "isFinish",
                                                                        true);
                                                                setResult(
                                                                        RESULT_OK,
                                                                        intent);
                                                                finish();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                            // Not cancelable, so the dialog can only be left
                                            // through its button.
                                            builder.setCancelable(false);
                                            AlertDialog dialog = builder.create();
                                            // The show call is guarded; a failure is only logged.
                                            try {
                                                dialog.show();
                                            } catch (Exception e) {
                                                Utility.DebugError(e);
                                            }
                                        }
                                    });
                                } else {
                                    // Other server errors become a toast through the finally
                                    // block.
                                    message = "获取群组信息失败：" + info;
                                }
                            }
                        } catch (Exception ex) {
                            Utility.DebugError(ex);
                            message = "获取群组信息失败:" + ex.getMessage();
                        } finally {
                            // message is still null on success and on the deleted-group branch, so
                            // only the error cases toast.
                            final String finalMessage = message;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(loadPd,
                                            VIewGroupChat.this);
                                    if (!TextUtils.isEmpty(finalMessage)) {
                                        Toast.makeText(VIewGroupChat.this,
                                                finalMessage, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }

            // On the server path this runs right after the worker thread starts and before
            // onDataDeal can run, so elements is still empty here; only the department and role
            // paths reach the post.
            if (elements.size() > 0) {
                // The loading overlay is hidden only once there is at least one member entry; the
                // count and grid refresh run together with it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);
                        onChangePersonNum();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Applies the fetched group on the UI thread. The name goes to the rename label, the members
     * become user entries, and an ownership check sets the button entries, rename rights, exit
     * type and saved-state switch.
     */
    private void onDataDeal() throws Exception {
        // The editable field is hidden; for these kinds the name is shown through the rename label
        // instead.
        editGroupName.setVisibility(View.GONE);
        if (group != null) {
            rename.setText(group.getName());

            int[] userIds = group.getUsers();
            // Member ids are deduplicated through a HashSet, so grid order follows set iteration,
            // not the server list; [3,8,8] yields two entries.
            Set<Integer> set = new HashSet<Integer>();
            for (int id : userIds) {
                set.add(id);
            }
            for (int userId : set) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> user = UserHelper.getUserMap(app,
                        userId + "");
                // Users that UserHelper cannot find are left out of the grid but stay in
                // group.getUsers.
                if (user != null) {
                    Element el = new Element(userId, user.get("name")
                            .toString(), "user");
                    elements.add(el);
                }
            }

            // Only user, temp and app groups get the managed layout; every other type falls
            // through to the read-only branch.
            if (group.getType().equals("user")
                    || group.getType().equals("temp")
                    || group.getType().equals("app")) {
                // Ownership is decided by the group's creator id matching the current user's id.
                if (group.getUser_id() == localUser.getUser_id().intValue()) {
                    if (group.getType().equals("user")
                            || group.getType().equals("temp")) {
                        // Id 0 and an empty name mark the two button entries; the click handler
                        // tells them apart only by type.
                        Element elAdd = new Element(0, "",
                                "btnAdd");
                        Element elDel = new Element(0, "",
                                "btnDel");
                        elements.add(elAdd);
                        elements.add(elDel);
                        ll_rename.setClickable(true);
                        // Only the owner of a user or temp group dissolves it; the button entries
                        // and rename rights go with that.
                        currentExitType = "delete";
                    } else {
                        // 应用群组
                        ll_rename.setClickable(false);
                    }
                } else {
                    ll_rename.setClickable(false);
                    if (group.getType().equals("user")
                            || group.getType().equals("temp")) {
                        // Non-owners of user or temp groups may only leave; app groups set no exit
                        // type at all.
                        currentExitType = "exit";
                    }
                }
                // The switch reflects whether the group is already in the contact list.
                if (!isSaveGroup()) {
                    slideSwitch.setState(false);
                } else {
                    slideSwitch.setState(true);
                }
                // App groups never show the exit row; the detail row appears only when the app
                // payload was parsed.
                if (group.getType().equals("app")) {
                    if (groupApp != null) {
                        ll_app.setVisibility(View.VISIBLE);
                    } else {
                        ll_app.setVisibility(View.GONE);
                    }

                    rl_exit.setVisibility(View.GONE);
                } else {
                    ll_app.setVisibility(View.GONE);
                }
            } else {
                // Remaining types get the same read-only presentation as departments and roles.
                editGroupName.setText(group.getName());
                editGroupName.setEnabled(false);
                editGroupName.setSingleLine(false);
                ll_view.setVisibility(View.GONE);
                rl_exit.setVisibility(View.GONE);
            }
        }
        // Same refresh as at the end of loadGroupData; an empty member list leaves the loading
        // overlay in place.
        if (elements.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loading.setVisibility(View.GONE);
                    onChangePersonNum();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Opens the item behind an app group. A real detail URL opens a web window, while an empty URL
     * or one starting with "#" falls back to a native detail screen chosen by the app's name.
     * Names other than the two checked do nothing. It reads groupApp, which is set only for app
     * groups whose response had an app payload.
     */
    public void onViewDetialClick(View v) {
        String url = groupApp.url_phone_detail;
        String name = groupApp.app_name;
        if (!TextUtils.isEmpty(url) && !url.startsWith("#")) {
            ApplicationHelper.openBlankWindow(this, groupApp.url_phone_detail, "返回", "", true);
        } else {
            if (name.equals("任务安排")) {
                // The group's app_data_id is passed as the task or notice id string.
                CommonUtils.launchActivity(this, TaskDetailActivity.class,
                        "taskId", group.getApp_data_id() + "");
            } else if (name.equals("公告通知")) {
                CommonUtils.launchActivity(this, NoticeDetailActivity.class,
                        "noticeId", group.getApp_data_id() + "");
            }
        }
    }

    /**
     * Opens the rename screen with the current group; the updated Group returns under request code
     * 1001.
     */
    public void onUpdateNameClick(View v) {
        Intent intent = new Intent(this,
                ChatGroupNameActivity.class);
        intent.putExtra("group", group);
        startActivityForResult(intent, 1001);
    }

    /**
     * Refuses while a call on this group is live, then dissolves or leaves according to
     * currentExitType; an empty type does nothing.
     */
    public void onExitClick(View v) {
        boolean tag = true;
        if (AndroidWebRtcClient.isWebRtcAlive()) {
            AndroidWebRtcClient awrc = new AndroidWebRtcClient();
            if (!TextUtils.isEmpty(awrc.getGroupType()) && awrc.getOtherId() == Integer.parseInt(groupId)) {
                tag = false;
                ApplicationHelper.toastShort(this, "当前该群组正在通话中,不能执行删除退出");
            }
        }

        // tag is false only when the call check above refused the action.
        if (!TextUtils.isEmpty(currentExitType) && tag) {
            if (currentExitType.equals("delete")) {
                deleteGroup();
            } else if (currentExitType.equals("exit")) {
                quitGroup();
            }
        }
    }

    /**
     * A group counts as saved when the user's groups map has an entry under the group id string; a
     * null map counts as not saved.
     */
    private boolean isSaveGroup() {
        if (localUser.getGroups() != null
                && localUser.getGroups().get(group.getId() + "") != null) {
            return true;
        }
        return false;
    }

    // 更新人数总数
    public void onChangePersonNum() {
        // The owner of a non-app group has the two button entries in elements, so they are
        // subtracted: 4 members plus the buttons make 6 entries and show 4. Department and role
        // pages have no group and count the entries as they are.
        if (group != null && group.getUser_id() == localUser.getUser_id().intValue()
                && !groupType.equals("app")) {
            group_num.setText("全部群成员 (" + (elements.size() - 2) + ")");
        } else {
            group_num.setText("全部群成员 (" + elements.size() + ")");
        }
    }

    public void onToolButtonClick(View v) {
        // Only the back button is handled here.
        if (v.getId() == R.id.btn_back) {
            goBack();
        }
    }

    private void goBack() {
        finish();
    }

    /**
     * Switch turned on: the group is saved to the contact list on the server and locally.
     */
    @Override
    public void open() {
        collectGroup(true);
    }

    /**
     * Switch turned off: the group is removed from the contact list.
     */
    @Override
    public void close() {
        collectGroup(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; cancelled child screens change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000 && data != null && data.hasExtra("args")) {
                try {
                    // The picker returns comma-separated ids. Ids already shown as user entries
                    // are dropped and the rest are joined: "5,7," with 5 present builds ",7",
                    // which becomes "7" once the leading comma is cut.
                    String[] userIds = data.getStringExtra("args").split(",");
                    String userIdStr = "";
                    for (String userId : userIds) {
                        // Empty tokens, such as the one after a trailing comma, are skipped.
                        if (!TextUtils.isEmpty(userId)) {
                            boolean exists = false;
                            for (Element element : elements) {
                                if (element.getType().equals("user")
                                        && element.getId() == Integer
                                        .parseInt(userId)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                userIdStr += "," + userId;
                            }
                        }
                    }
                    // If nothing new was picked, no server call is made.
                    if (!userIdStr.equals("")) {
                        userIdStr = userIdStr.substring(1);
                        onAddUser(userIdStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 1001) {
                // The rename screen returns the updated Group, whose name replaces the label.
                group = (Group) data.getSerializableExtra("group");
                rename.setText(group.getName());
            } else if (requestCode == 1002) {//删除返回数据
                // The delete screen returns the remaining members and the updated group. The list
                // is rebuilt and the two button entries are appended again, since only an owner
                // who had them can open that screen.
                group = (Group) data.getSerializableExtra("group");
                ArrayList<Element> lists = (ArrayList<Element>) data.getSerializableExtra("data");
                rename.setText(group.getName());
                elements.clear();
                elements.addAll(lists);
                elements.add(new Element(0, "",
                        "btnAdd"));
                elements.add(new Element(0, "",
                        "btnDel"));
                adapter.notifyDataSetChanged();
                onChangePersonNum();
            }

        }
    }

    /**
     * 删除群组
     */
    public void deleteGroup() {
        // Asks for confirmation first; on OK, GroupElement.deleteGroup runs on a worker thread
        // with the group's type and id, and the screen finishes on the UI thread once that call
        // returns.
        DialogHelper dialog = new DialogHelper(this, "如果删除,该群将解散,确定删除吗?");
        dialog.showDelDialog(new DialogHelper.OnDialogListener() {

            @Override
            public void onClick() {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        GroupElement.deleteGroup(group.getType(), group.getId(), app, VIewGroupChat.this);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                }).start();

            }
        });

    }

    /**
     * 退出群组
     */
    public void quitGroup() {
        String notice = "确定退出该群吗?";
        // With exactly three ids in group.getUsers, the prompt warns that leaving dissolves the
        // group; otherwise a plain confirmation is shown.
        if (group.getUsers().length == 3) {
            notice = "如果退出,该群将解散,确定退出吗?";
        }
        DialogHelper dialog = new DialogHelper(this, notice);
        dialog.showDelDialog(new DialogHelper.OnDialogListener() {

            @Override
            public void onClick() {
                // Same pattern as deleteGroup: the quit call runs off the UI thread, then the
                // screen finishes through handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        GroupElement.quitGroup(group.getType(), group.getId(), app, VIewGroupChat.this);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                }).start();
            }
        });

    }

    // 保存群信息或者删除群信息
    private void collectGroup(final boolean isSave) {
        // Runs group/favorite or group/cancelFavorite on a worker thread and mirrors the result in
        // localUser's saved groups.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String serviceName = "group/favorite";
                    if (!isSave) {
                        serviceName = "group/cancelFavorite";
                    }
                    // Unlike the group fetch, this request map holds only groupId, without the
                    // base arguments.
                    HashMap<String, Object> reqMap = new HashMap<String, Object>();
                    reqMap.put("groupId", group.getId());
                    HashMap<String, Object> resMap = ServerHelper
                            .RequestService("sys", serviceName, reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        try {
                            if (isSave) {
                                // A null map is replaced by a new one holding this group;
                                // otherwise any old entry is swapped for the current group object.
                                HashMap<String, Group> groups = localUser
                                        .getGroups();
                                if (groups == null) {
                                    HashMap<String, Group> groups1 = new HashMap<String, Group>();
                                    groups1.put(group.getId() + "", group);
                                    localUser.setGroups(groups1);
                                } else {
                                    Group gp = localUser.getGroups().get(
                                            group.getId() + "");
                                    if (gp != null) {
                                        localUser.getGroups().remove(
                                                group.getId() + "");
                                    }
                                    localUser.getGroups().put(
                                            group.getId() + "", group);
                                }
                            } else {
                                // Unsaving removes the entry; with a null map this throws and is
                                // caught just below, so the broadcast and toast still run.
                                localUser.getGroups().remove(group.getId() + "");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The orgStructChange broadcast tells contact screens to refresh; the
                        // toast confirms the direction of the change.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                BroadcastHelper.getInstance().sendNativeBroadcast(app,
                                        "com.dorderio.parent.orgStructChange", "");
                                if (isSave) {
                                    Toast.makeText(VIewGroupChat.this, "已保存至通讯录",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(VIewGroupChat.this, "已从通讯录移除",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else if (resMap.containsKey("message")) {
                        // On a server refusal the switch is set back to its previous state and the
                        // server's message is shown.
                        final String ms = resMap.get("message").toString();
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                slideSwitch.setState(!isSave);
                                ApplicationHelper.Alert(VIewGroupChat.this,
                                        ms);
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Network or parsing errors also set the switch back, with the error text in a
                    // long toast.
                    Utility.DebugError(e);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            slideSwitch.setState(!isSave);
                            ApplicationHelper.toastLong(
                                    VIewGroupChat.this,
                                    "保存失败："
                                            + e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Posts group/addUser with a comma-separated id list. On success, new user entries are
     * inserted before the buttons, the group's members and name are updated, and a notice message
     * about the addition is inserted.
     */
    private void onAddUser(final String userIds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> userReq = new HashMap<String, Object>();
                    userReq.put("groupId", group.getId());
                    userReq.put("userIdList", userIds);
                    HashMap<String, Object> userRes = ServerHelper
                            .RequestService("sys", "group/addUser", userReq,
                                    app);
                    if (userRes.get("code").toString().equals("0")) {
                        try {
                            // Current member ids, kept to build the merged array below.
                            int[] users = group.getUsers();
                            String[] ids = userIds.split(",");
                            int[] toAddUsers = new int[ids.length];
                            final ArrayList<Element> toAddElements = new ArrayList<>();
                            for (int i = 0; i < ids.length; i++) {
                                // Each id must be numeric and known to UserHelper; a failure
                                // throws and is caught by the inner catch, which only logs it.
                                toAddUsers[i] = Integer.parseInt(ids[i]);

                                @SuppressWarnings("unchecked")
                                HashMap<String, Object> user = UserHelper
                                        .getUserMap(app, ids[i]);
                                Element el = new Element(
                                        Integer.parseInt(ids[i]),
                                        user.get("name").toString(),
                                        "user");
                                // Inserted on the UI thread below at size - 2, which keeps the btnAdd
                                // and btnDel entries last. This is only reached by the owner, who
                                // always has those two entries.
                                toAddElements.add(el);
                            }
                            // The server returns the group name after the change; it replaces both
                            // the label and the stored name.
                            final String groupName = userRes.get("groupName")
                                    .toString();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread because the adapter reads elements.
                                    elements.addAll(elements.size() - 2, toAddElements);
                                    rename.setText(groupName);
                                    onChangePersonNum();
                                    adapter.notifyDataSetChanged();
                                }
                            });

                            // Old and new ids are concatenated: [1,2,3] plus "4,5" gives
                            // [1,2,3,4,5].
                            int[] newUsers = new int[ids.length + users.length];

                            System.arraycopy(users, 0, newUsers, 0,
                                    users.length);
                            System.arraycopy(toAddUsers, 0, newUsers,
                                    users.length, toAddUsers.length);

                            // This screen's group takes the new members; when the group is saved
                            // in the contact list, that stored copy is updated too and other
                            // screens are told.
                            group.setUsers(newUsers);
                            group.setName(groupName);
                            if (localUser.getGroups() != null
                                    && localUser.getGroups().get(
                                    group.getId() + "") != null) {
                                Group gp = localUser.getGroups().get(
                                        group.getId() + "");
                                gp.setUsers(newUsers);
                                gp.setName(groupName);

                                BroadcastHelper.getInstance().sendNativeBroadcast(
                                        app, "com.dorderio.parent.orgStructChange",
                                        "");
                            } else {
                                group.setUsers(newUsers);
                                group.setName(groupName);
                            }
                            MessageHelper.setMessageStatus(1);
                            // The notice names the added users and is filed under this group's
                            // type, id and name.
                            MessageHelper
                                    .insertNoticeMessage(
                                            app,
                                            "您将"
                                                    + UserHelper
                                                    .getUserNamesByIds(
                                                            userIds,
                                                            VIewGroupChat.this,
                                                            true, true)
                                                    + "加入群聊",
                                            group.getType(), group.getId(),
                                            group.getName(), null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A refusal with a message shows it in an alert; without a message nothing
                        // is shown.
                        if (userRes.containsKey("message")) {
                            final String message = userRes.get("message")
                                    .toString();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(
                                            VIewGroupChat.this, message);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Request or parsing errors show an alert with the exception text.
                    Utility.DebugError(e);
                    final String error = e.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.Alert(VIewGroupChat.this,
                                    "添加失败：" + error);
                        }
                    });
                }
            }
        }).start();
    }

    private void ondeleteUser(final Element element) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = new HashMap<String, Object>();
                    reqMap.put("groupId", groupId);
                    reqMap.put("userIdList", element.getId() + "");
                    HashMap<String, Object> resMap = ServerHelper
                            .RequestService("sys", "group/deleteUser", reqMap,
                                    app);
                    if (resMap.get("code").toString().equals("0")) {
                        final String groupName = resMap.get("groupName")
                                .toString();
                        elements.remove(element);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onChangePersonNum();
                                adapter.notifyDataSetChanged();
                            }
                        });
                        int[] users = group.getUsers();
                        int[] newUsers = new int[users.length - 1];
                        try {
                            int k = 0;
                            for (int i = 0; i < users.length; i++) {
                                if (element.getId() == users[i]) {
                                    continue;
                                }
                                newUsers[k] = users[i];
                                k++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (localUser.getGroups() != null
                                && localUser.getGroups().get(
                                group.getId() + "") != null) {
                            Group gp = localUser.getGroups().get(
                                    group.getId() + "");
                            gp.setUsers(newUsers);
                            gp.setName(groupName);

                            BroadcastHelper.getInstance().sendNativeBroadcast(
                                    app, "com.dorderio.parent.orgStructChange",
                                    "");
                        } else {
                            group.setUsers(newUsers);
                            group.setName(groupName);
                        }

                        MessageHelper.setMessageStatus(1);
                        MessageHelper
                                .insertNoticeMessage(
                                        app,
                                        "您将"
                                                + UserHelper
                                                .getUserNameById(
                                                        element.getId(),
                                                        VIewGroupChat.this,
                                                        null)
                                                + "移出群聊",
                                        group.getType(), group.getId(),
                                        group.getName(), null);
                    } else {
                        if (resMap.containsKey("message")) {
                            final String message = resMap.get("message")
                                    .toString();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(
                                            VIewGroupChat.this, message);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    final String error = e.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.Alert(VIewGroupChat.this,
                                    "移除失败：" + error);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Holds the "app" object of the group/get response, parsed with Gson in loadGroupData;
     * app_name picks the native detail screen and url_phone_detail the web one.
     */
    public class App {
        Integer app_id;
        String app_name;
        String url_phone_detail;
    }
}
