/*
 * Shows the current user's groups in a list with sticky section headers. The rows come from three
 * sources: the user's own groups, the organization departments the user belongs to, and the
 * organization roles. onCreate fills the list through initData and wires row clicks. In select
 * mode a tap returns the chosen group to the caller; otherwise separate click and long-click
 * listeners handle rows. It then registers a receiver for organization-structure changes and
 * builds the top-right menu. On that broadcast, initData refills the same elements list in place
 * and the adapter is notified, so the adapter and the select-mode handler always read one shared
 * list.
 */
package com.dorderio.parent.ui.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 群聊列表
 */
public class ListGroupActivity extends BaseActivity {

    /**
     * The single list shared by the adapter and the select-mode click handler; initData clears and
     * refills it instead of replacing it, so the adapter keeps pointing at current rows.
     */
    private ArrayList<GroupElement> elements;
    /**
     * When true, tapping a row hands the group back to the calling activity, and no more-menu
     * entries are built.
     */
    private boolean selectMode;
    /**
     * Defaults to true; when false, initData skips the department section entirely.
     */
    private boolean isShowDep;
    private StickyListHeadersListView listView;
    private GroupAdapter groupAdapter;
    private Local_user currentUser;
    private Receiver receiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listgroup);

        // Needed here because the menu code below reads its create_group and allow_add_friend
        // flags; initData fetches it again on every rebuild.
        currentUser = app.getCurrentUser(false);

        // 从Intent获取参数
        Intent intent = getIntent();
        selectMode = intent.getBooleanExtra("selectMode", false);
        isShowDep = intent.getBooleanExtra("isShowDep", true);
        String group_name = null;

        if (TextUtils.isEmpty(group_name))
            group_name = "群聊";

        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(group_name);

        elements = new ArrayList<GroupElement>();
        // A failure in initData is only printed, so the list shows whatever rows were added before
        // the exception, possibly none.
        try {
            initData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        listView = (StickyListHeadersListView) findViewById(R.id.list);
        // The adapter receives the same list reference that initData later refills.
        groupAdapter = new GroupAdapter(this, elements);
        listView.setAdapter(groupAdapter);

        if (selectMode) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The click position indexes elements directly, so this relies on the adapter
                    // showing rows in list order.
                    GroupElement el = elements.get(position);

                    Intent data = new Intent();
                    // Maps the section label to the returned groupType. Personal groups return
                    // their own type (user, temp or app), departments return "dep" and roles
                    // return "role". For example, a department with key "12" yields groupType dep
                    // and groupId "12".
                    String type = el.getType();
                    if (type.equals("个人群组"))
                        type = el.itemType;
                    else if (type.equals("我的部门"))
                        type = "dep";
                    else if (type.equals("系统群组"))
                        type = "role";

                    data.putExtra("groupType", type);
                    // The numeric id is concatenated with an empty string so the caller receives
                    // it as a String extra.
                    data.putExtra("groupId", el.getId() + "");
                    data.putExtra("groupName", el.getName());

                    setResult(RESULT_OK, data);

                    finish();
                }
            });
        } else {
            listView.setOnItemClickListener(new GroupItemClickListener(this, groupAdapter));
            listView.setOnItemLongClickListener(new GroupItemLongClickListener(groupAdapter));
        }

        //添加广播监听器
        initReceiver();

        //右上角更多功能菜单
        ArrayList<Map<String,Object>> moreMenu = new ArrayList<>();
        // In select mode no entries are added, so createMoreMenu leaves the button invisible.
        if (!selectMode) {
            // The new-group entry is offered only when the user's create_group flag is exactly 1.
            if (currentUser.getCreate_group() == 1) {
                Map<String,Object> map1 = new HashMap<>();
                map1.put("img",R.drawable.icon_add);
                map1.put("text","新建群组");
                map1.put("onClick",new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonUtils.launchActivity(ListGroupActivity.this, NewGroupActivity.class,"type","user");
                    }
                });
                moreMenu.add(map1);
            }
            // The null check comes first because the getter returns a boxed value, and comparing a
            // null box with 1 would throw on unboxing.
            if (currentUser.getAllow_add_friend() != null && currentUser.getAllow_add_friend() == 1) {
                Map<String,Object> map1 = new HashMap<>();
                map1.put("img", android.R.drawable.ic_menu_search);
                map1.put("text", "查找群");
                map1.put("onClick",new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonUtils.launchActivity(ListGroupActivity.this, FindGroupActivity.class);
                    }
                });
                moreMenu.add(map1);
            }
        }

        // Zero entries keep the button hidden, one entry makes it a direct action, and two or more
        // open a popup.
        createMoreMenu(moreMenu);
    }

    /**
     * Rebuilds the rows in three sections: personal groups (type_id 1), departments (2) and roles
     * (3), each row tagged with its section's label and id. A missing org map, a missing users
     * array or a non-numeric key or user id throws here, and both callers catch it.
     */
    private void initData() throws Exception{
        currentUser = app.getCurrentUser(false);
        // Clearing rather than reassigning keeps the reference the adapter already holds.
        elements.clear();

        String type = "个人群组";
        long type_id = 1;

        HashMap<String, Group> curGroupList = currentUser.groups;

        //显示个人群组
        for (Group g : curGroupList.values()) {
            // Groups without a type are logged and skipped instead of failing later on equals.
            if (TextUtils.isEmpty(g.getType())) {
                Utility.DebugMsg("无效群组：" + g.getName());
                continue;
            }

            // Only user, temp and app groups are listed; the member count is the length of the
            // group's users array, and the flag compares the group's user_id with the current
            // user's id.
            if (g.getType().equals("user") ||
                    g.getType().equals("temp") ||
                    g.getType().equals("app")) {
                GroupElement e = new GroupElement(g.getName(), type, type_id,
                        g.getId(), g.getUsers().length, g.getUser_id() == currentUser.getUser_id());
                // The real group type is kept so select mode can return it instead of the section
                // label.
                e.itemType = g.getType();
                elements.add(e);
            }
        }

        //取用户列表
        HashMap<String, Object> curUserList = (HashMap<String, Object>) app.getOrg().get("users");

        //显示部门群组
        if (isShowDep) {
            type = "我的部门";
            type_id = 2;

            // Each department is keyed by its id as a string, and its value holds a name and a
            // users array.
            HashMap<String, Object> curDepList = (HashMap<String, Object>) app.getOrg().get("deps");
            for (String k : curDepList.keySet()) {
                HashMap<String, Object> data = (HashMap<String, Object>) curDepList.get(k);
                int iuser = 0;
                boolean am_i_in = false;
                // The count includes only users present in the org users map: for example, users
                // [5, 7, 9] with 9 absent give a count of 2. The loop also marks whether the
                // current user appears.
                for (Object userId : (Object[]) data.get("users")) {
                    //只计算在用户列表中的用户
                    if (curUserList.containsKey(userId.toString()))
                        ++iuser;

                    if (Integer.parseInt(userId.toString()) == currentUser.getUser_id())
                        am_i_in = true;
                }
                // Departments the current user is not in are left out.
                if (am_i_in) {
                    GroupElement e = new GroupElement(data.get("name").toString(), type, type_id,
                            Integer.parseInt(k), iuser, false);
                    elements.add(e);
                }
            }
        }

        //显示系统群组
        //取角色列表
        type = "系统群组";
        type_id = 3;

        // Unlike departments, every role is listed whether or not the current user is a member.
        HashMap<String, Object> curRoleList = (HashMap<String, Object>) app.getOrg().get("roles");
        for (String k : curRoleList.keySet()) {
            HashMap<String, Object> data = (HashMap<String, Object>) curRoleList.get(k);
            int iuser = 0;
            for (Object userId : (Object[]) data.get("users")) {
                //只计算在用户列表中的用户
                if (curUserList.containsKey(userId.toString()))
                    ++iuser;
            }

            // Optional role fields fall back to null for strings and 0 for numbers when absent.
            String type1 = data.get("type") == null ? null : data.get("type").toString();
            String description = data.get("description") == null ? null : data.get("description").toString();
            int head_id = data.get("head_id") == null ? 0 : Integer.parseInt(data.get("head_id").toString());
            int allow_apply_join = data.get("allow_apply_join") == null ? 0 : Integer.parseInt(data.get("allow_apply_join").toString());

            GroupElement e = new GroupElement(data.get("name").toString(), type, type_id,
                    Integer.parseInt(k), iuser, false, type1, head_id, allow_apply_join,description);
            elements.add(e);
        }
    }

    // 创建广播接收器
    private void initReceiver() {
        //只获取当前用户组织架构改变消息
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        // Only this action is filtered; registration goes through BroadcastHelper.
        filter.addAction("com.dorderio.parent.orgStructChange");
        BroadcastHelper.registerAppReceiver(this, receiver, filter);
    }

    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            intent.getStringExtra("args");
            // The action is checked again before the rebuild, even though the filter admits only
            // this action.
            if (action.equals("com.dorderio.parent.orgStructChange")) {
                onOrgStructChange();
            }
        }
    }

    //组织架构改变
    public void onOrgStructChange() {
        // elements is set in onCreate before the receiver is registered, so this guard only
        // matters if a broadcast arrives earlier.
        if (elements != null) {
            try {
                initData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Notified even when initData failed partway, so the list shows the partial rebuild
            // rather than stale rows.
            groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Created only when there are two or more menu entries; onToolButtonClick shows it from the
     * more button.
     */
    PopupWindow popMoreMenu;
    List<Map<String, Object>> moreMenuList;
    @Override
    public void createMoreMenu(List<Map<String, Object>> data) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);

        // The default listener opens the popup; the single-entry case below replaces it.
        btnMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        // The button is reset to a plain icon and kept invisible until the entries are examined.
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);

        if (data.size() == 0)
            return;

        if (data.size() == 1) {
            // Entries must be HashMaps for this cast; the ones built in onCreate are.
            HashMap<String, Object> m = (HashMap<String, Object>) data.get(0);
            Integer img = (Integer) m.get("img");
            // With no image the entry's text is shown; otherwise the image is placed on the right
            // with explicit bounds, because setCompoundDrawables draws nothing without bounds.
            if (img == null) {
                btnMore.setText(m.get("text").toString());
                btnMore.setCompoundDrawables(null,null,null,null);
            }
            else {
                btnMore.setText("");
                Drawable drawable = getResources().getDrawable(img);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnMore.setCompoundDrawables(null,null,drawable,null);
            }

            OnClickListener listener = (OnClickListener) m.get("onClick");
            // Replacing the popup listener makes the single action run directly on tap.
            btnMore.setOnClickListener(listener);

            btnMore.setVisibility(View.VISIBLE);
        }
        else {
            View convertView = LayoutInflater.from(ListGroupActivity.this.getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView lst = (ListView) convertView.findViewById(R.id.list_moremenu);

            // Kept in a field so the item-click handler can look up each entry's listener by
            // position.
            moreMenuList = data;
            // Binds each entry's img and text keys to the row's image and text views.
            SimpleAdapter adp = new SimpleAdapter(this,moreMenuList,R.layout.listview_moremenu, new String[]{"img","text"}, new int[]{R.id.img_mormenu,R.id.txt_mormenu});
            lst.setAdapter(adp);
            lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OnClickListener listener = (OnClickListener) moreMenuList.get(position).get("onClick");
                    listener.onClick(view);
                    // The popup is closed after the chosen action has run.
                    popMoreMenu.dismiss();
                }
            });
            popMoreMenu = new PopupWindow(convertView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            // A background drawable is set so touches outside the focusable popup dismiss it.
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    //处理工具栏按钮(后退、最右上角按钮)
    public void onToolButtonClick(View v)
    {
        // The back button finishes the activity; the more button drops the popup just below
        // itself.
        if (v.getId() == R.id.btn_back){
            goBack();
        }
        else if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    @Override
    public void onBackKey()
    {
        // The hardware back key takes the same path as the toolbar back button.
        goBack();
    }

    private void goBack(){
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiver);
    }
}
