/*
 * Shows the friend requests sent to the current user. On create it cancels the friend-request
 * notification, marks this user's sys_friend messages as read in the local msg table, refreshes
 * that message group and broadcasts so the chat view updates. It then binds an empty list to
 * FriendApplyListAdapter and fills it through loadData, which runs again on each restart. loadData
 * fetches rows on a worker thread and swaps them into the shared elements list on the UI thread.
 * Tapping a row opens a friend directly, or opens ViewFriendUserActivity in "agree" mode for
 * anyone else.
 */
package com.dorderio.parent.ui.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendApplyListActivity extends BaseActivity {
    /**
     * The same list object is held by the adapter, so its contents must only change on the UI
     * thread and be followed by notifyDataSetChanged.
     */
    private ArrayList<FriendElement> elements;
    private FriendApplyListAdapter adapter;
    private ListView listView;
    /**
     * Popup menu entries, each a map with "img", "text" and "onClick" keys; this field is set only
     * when createMoreMenu gets two or more entries.
     */
    List<Map<String, Object>> moreMenuList;
    PopupWindow popMoreMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_apply_list);

        //取消好友应用的通知消息
        MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + "sys_friend", app.appMap.get("sys_friend").getId());

        //将该群组的所有消息设为已读
        String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id() + " and app_code='sys_friend'";
        // whereStr limits the update to this user's sys_friend rows, and view_status 1 marks them
        // as read.
        DBHelper.executeSql(this, "update msg set view_status = 1 where " + whereStr, null);
        //修改消息分组的消息数目等信息
        MessageHelper.saveMsgGroup("app_msg", "sys_friend", null, null, null, null, app);
        //通知留言消息界面更新
        BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.dorderio.parent.chatMsgView", "");

        String title = "好友申请";
        TextView textView = (TextView) findViewById(R.id.txt_title);
        textView.setText(title);

        //绑定申请列表
        elements = new ArrayList<FriendElement>();
        listView = (ListView) findViewById(R.id.lv_apply);
        // The adapter keeps a reference to elements rather than a copy, so rows loaded later show
        // up after notifyDataSetChanged.
        this.adapter = new FriendApplyListAdapter(elements, this.getLayoutInflater(), app);
        listView.setAdapter(adapter);

        //加载数据
        loadData();

        //好友信息项点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendElement element = elements.get(position);
                // The friends map uses ids as string keys. A friend is viewed directly; anyone
                // else opens the request view with mode "agree".
                if (app.getOrg().containsKey("friends")
                        && ((HashMap<String, Object>) app.getOrg().get("friends")).containsKey("" + element.getId())) {
                    ApplicationHelper.viewUser(view.getContext(), element.getId());
                } else {
                    //打开好友查看界面
                    Intent intent = new Intent();
                    intent.setClass(FriendApplyListActivity.this, ViewFriendUserActivity.class);
                    intent.putExtra("userid", element.getId());
                    intent.putExtra("mode", "agree");
                    startActivity(intent);
                }
            }
        });

        //创建更多菜单按钮
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        // The list passed here is empty, so createMoreMenu leaves the more button invisible and
        // builds no popup.
        createMoreMenu(moreMenuList);
    }

    //加载好友申请数据
    private void loadData() {
        elements.clear();
        // The dialog is dismissed in the finally block, so it closes after success, after a
        // non-zero code and after any exception.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                // Any rows parsed before a failure are still posted to the list in the finally
                // block.
                final ArrayList<FriendElement> loaded = new ArrayList<FriendElement>();
                try {
                    //访问服务器获取好友申请列表
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/getFriendApplyList", reqMap, app);
                    // A code of "0" means success. Any other code, or any exception during the
                    // request or parsing, sets the error text that is toasted after the list
                    // refresh is posted.
                    if (resMap.get("code").toString().equals("0")) {
                        // rows must be an Object[] of maps; a missing or differently typed value
                        // throws and is caught below.
                        Object[] datas = (Object[]) resMap.get("rows");
                        loaded.clear();

                        // send_time must match this pattern or parse throws, which ends the loop.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        for (Object dataObj : datas) {
                            HashMap<String, Object> data = (HashMap<String, Object>) dataObj;
                            // head_code and content may be absent and then stay null. sender_name,
                            // sender_id, sender_sex, head_id and send_time are required, because
                            // toString or parseInt on a missing value throws.
                            String head_code = null;
                            if (data.get("head_code") != null)
                                head_code = data.get("head_code").toString();
                            String content = null;
                            if (data.get("content") != null)
                                content = data.get("content").toString();
                            FriendElement element = new FriendElement(data.get("sender_name").toString(),
                                    Integer.parseInt(data.get("sender_id").toString()),
                                    Integer.parseInt(data.get("sender_sex").toString()),
                                    Integer.parseInt(data.get("head_id").toString()),
                                    head_code,
                                    content, sdf.parse(data.get("send_time").toString()));
                            loaded.add(element);
                        }
                    } else {
                        error = "加载数据失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "加载数据失败";
                } finally {
                    UIHelper.dismissLoadingDialog(pd, FriendApplyListActivity.this);
                    // The rows are built on the worker thread, but the adapter's list may only be
                    // changed and notified from the UI thread.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            elements.clear();
                            elements.addAll(loaded);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    if (error != null) {
                        ApplicationHelper.toastShort(FriendApplyListActivity.this, error);
                    }
                }
            }
        }).start();
    }

    //创建更多菜单button
    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        // The button starts hidden and shows the more icon. It becomes visible only when dataList
        // has entries.
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        // With zero entries the button stays hidden. With one entry, the button itself shows that
        // entry's text or icon and runs its onClick. With two or more, the entries go into a popup
        // list that the button opens.
        if (dataList.size() != 0) {
            if (dataList.size() == 1) {
                HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
                // img holds a drawable resource id. When it is absent, the entry's text is shown
                // instead.
                Integer iconId = (Integer) menu.get("img");
                if (iconId == null) {
                    btnMore.setText(menu.get("text").toString());
                    btnMore.setCompoundDrawables(null, null, null, null);
                } else {
                    btnMore.setText("");
                    Drawable icon = getResources().getDrawable(iconId);
                    // setCompoundDrawables needs explicit bounds, unlike the intrinsic-bounds call
                    // above, so the icon is sized to its minimum width and height.
                    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                    btnMore.setCompoundDrawables(null, null, icon, null);
                }
                View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
                // This replaces the listener set at the top, so a single entry runs its own action
                // and never opens the popup.
                btnMore.setOnClickListener(onClickListener);
                btnMore.setVisibility(View.VISIBLE);
            } else {
                //初始化更多菜单界面
                LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
                View contentView = layoutInflater.inflate(
                        R.layout.popupwindow_moremenu, null);
                ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
                // The item listener reads the tapped entry's onClick from this field.
                moreMenuList = dataList;
                SimpleAdapter adp = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu,
                        new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});
                listView.setAdapter(adp);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        Map<String, Object> menu = moreMenuList.get(position);
                        View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
                        onClickListener.onClick(view);

                        //如果窗口存在，则让它消失
                        if (FriendApplyListActivity.this != null
                                && !FriendApplyListActivity.this.isFinishing()) {
                            popMoreMenu.dismiss();
                        }
                    }
                });
                popMoreMenu = new PopupWindow(contentView,
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // 需要设置一下此参数，点击外边可消失
                popMoreMenu.setFocusable(true);
                //设置点击窗口外边窗口消失
                popMoreMenu.setOutsideTouchable(true);
                // PopupWindow acts on outside touches only when it has a background, so an empty
                // BitmapDrawable is set.
                popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
                btnMore.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onRestart() {
        // Reloading on restart refreshes the list each time the user comes back to this screen
        // from another activity.
        super.onRestart();
        //加载数据
        loadData();
    }

    /**
     * 返回前一个活动
     */
    private void goBack() {
        finish();
    }

    /**
     * 标题栏按钮单击事件
     */
    public void onToolButtonClick(View v) {
        // Only btn_back and btn_more are handled. btn_more shows popMoreMenu below the button, and
        // that popup exists only after createMoreMenu was given two or more entries.
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }


    @Override
    public void onBackKey() {
        // The back key closes the screen the same way as the title bar's back button.
        goBack();
    }
}
