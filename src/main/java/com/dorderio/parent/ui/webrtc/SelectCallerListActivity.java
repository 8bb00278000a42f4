/*
 * Lets the user pick members of a department, role or other group, either for a new group voice
 * call or for adding people to one, chosen by the "type" extra. Members come from the cached
 * organization map for "dep" and "role" groups, or from a server request on a worker thread for
 * any other group type, after which onDataDeal fills the list on the main thread. The local user
 * and any ids passed in "ids" are shown checked and locked through the element's expanded flag,
 * and count tracks checked entries against a limit of 9. Confirming either stores a call notice
 * and starts ConverseGroupActivity, or returns the newly checked ids as the result.
 */
package com.dorderio.parent.ui.webrtc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.contact.Element;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

//选择呼叫人员列表
public class SelectCallerListActivity extends BaseActivity {
    /**
     * groupType selects where members are loaded from, groupId keys the group, usersId holds the
     * comma separated ids already in the call, and type chooses between the two confirm actions.
     */
    private String groupType,groupId,usersId,type;
    private Group group;
    private SelectCallerListAdapter adapter;
    private ListView listview;
    private TextView titleView;
    private Local_user localUser;
    private FrameLayout loading;
    private Handler handler;
    /**
     * Message from the "msg" extra; onConverse reads its id and updateMsg rewrites and stores it,
     * so starting a call needs this extra.
     */
    private Msg callMsg;
    private ArrayList<Element> elements;
    private Button btn_more;
    /**
     * Number of checked entries: 1 for the pre-checked local user, 0 in add mode, and reset by
     * loading to the number of passed ids.
     */
    private int count=1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_listattachment);
        listview = (ListView)findViewById(R.id.lv_attachment);
        titleView = (TextView) findViewById(R.id.txt_title);
        btn_more=(Button)findViewById(R.id.btn_more);
        loading = (FrameLayout) findViewById(R.id.loading);
        handler = new Handler();
        elements=new ArrayList<>();
        titleView.setText("选择成员");
        btn_more.setText("确定");
        btn_more.setCompoundDrawables(null, null, null, null);
        btn_more.setVisibility(View.VISIBLE);
        Intent intent=getIntent();
        groupType=intent.getStringExtra("groupType");
        groupId=intent.getStringExtra("groupId");
        type=intent.getStringExtra("type");
        // type is used without a null check, so the "type" extra must be present.
        if(type.equals("addUsers"))
        {
            usersId=intent.getStringExtra("ids");
            count=0;
        }
        if(intent.hasExtra("msg"))
            callMsg=(Msg) intent.getSerializableExtra("msg");
        localUser= app.getCurrentUser(false);
        adapter=new SelectCallerListAdapter(this,elements);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Element element=elements.get(position);
                // The local user's own entry can never be toggled.
                if(element.getId()==localUser.getUser_id())
                    return;
                // Locked (expanded) entries ignore taps, and a new check is refused once count is
                // 9; with 8 checked a tap succeeds and count becomes 9, after which tapping an
                // unchecked entry only shows the alert.
                if(!element.isExpanded()) {
                    if (!element.isChecked()) {// 处理未选中项
                        if (count == 9) {
                            ApplicationHelper.Alert(SelectCallerListActivity.this, "目前最多支持9人在线语音通话");
                            return;
                        } else {
                            element.setIsChecked(true);
                            count++;
                        }

                    } else {// 处理选中项
                        element.setIsChecked(false);
                        count--;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Load errors are only printed, leaving the list empty.
        try {
            loadGroupData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void loadGroupData() throws Exception {
        // Without a group type nothing can be loaded, so the screen closes after the toast.
        if(groupType==null){
            Toast.makeText(this,"群组类型不明",Toast.LENGTH_SHORT).show();
            this.finish();
        }else {
            // In the organization map, "users" maps id strings to user maps with a "name", and
            // "deps" and "roles" map group ids to entries whose "users" is an Object array of ids;
            // ids absent from "users" are skipped and the rest keep their order.
            HashMap<String, Object> users = (HashMap<String, Object>) app.getOrg().get("users");
            if (groupType.equals("dep")) {
                HashMap<String, Object> deps = (HashMap<String, Object>) app.getOrg().get("deps");
                if (deps != null) {
                    if (deps.containsKey(groupId)) {
                        HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(groupId);
                        Object[] userIds = (Object[]) dep.get("users");
                        for (Object userId : userIds) {
                            if (users.containsKey(userId.toString())) {
                                HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId.toString());
                                Element el = new Element(Integer.parseInt(userId.toString()), user.get("name").toString(), "user");
                                elements.add(el);
                            }
                        }
                    }
                }
            } else if (groupType.equals("role")) {
                HashMap<String, Object> roles = (HashMap<String, Object>) app.getOrg().get("roles");
                if (roles != null) {
                    if (roles.containsKey(groupId)) {
                        HashMap<String, Object> role = (HashMap<String, Object>) roles.get(groupId);
                        Object[] userIds = (Object[]) role.get("users");
                        for (Object userId : userIds) {
                            if (users.containsKey(userId.toString())) {
                                HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId.toString());
                                Element el = new Element(Integer.parseInt(userId.toString()), user.get("name").toString(), "user");
                                elements.add(el);
                            }
                        }
                    }
                }
            } else {
                // Other group types are fetched on a worker thread; the dialog stays up until the
                // finally block posts its dismissal, and a server message or exception text is
                // shown as a toast.
                final ProgressDialog loadPd = UIHelper.showLoadingDialog(this, "正在获取群组信息，请稍候...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                        reqMap.put("groupId", groupId);
                        String message = null;
                        try {
                            HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/get", reqMap, app);
                            // A code of "0" means success; the group is converted by a JSON round
                            // trip, and its comma separated member ids become the int array
                            // onDataDeal reads.
                            if (resMap.get("code").toString().equals("0")) {
                                Gson gson = Utility.CreateGson();
                                group = gson.fromJson(gson.toJson(resMap.get("group"))
                                        , new TypeToken<Group>() {
                                        }.getType());
                                if (!TextUtils.isEmpty(group.getMembersId())) {
                                    String[] memberIds = group.getMembersId().split(",");
                                    group.setUsers(Utility.toIntArray(memberIds));
                                }
                                // onDataDeal changes the adapter's list, so it is posted to the
                                // main thread.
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
                                message = resMap.get("message").toString();
                            }
                        } catch (Exception ex) {
                            Utility.DebugError(ex);
                            message = "获取成员信息失败:" + ex.getMessage();
                        } finally {
                            final String finalMessage = message;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(loadPd, SelectCallerListActivity.this);
                                    if (!TextUtils.isEmpty(finalMessage)) {
                                        Toast.makeText(SelectCallerListActivity.this, finalMessage, Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });
                        }
                    }
                }).start();
            }
            // For dep and role groups the list is already filled here; in the server branch it is
            // still empty when this runs, so the same marking happens later in onDataDeal.
            if(elements.size()>0){
                for(Element el:elements)
                {
                    // Only the first entry matching the local user is checked and locked.
                    if(el.getId()==localUser.getUser_id()){
                        el.setIsChecked(true);
                        el.setExpanded(true);
                        break;
                    }
                }
                if(!TextUtils.isEmpty(usersId)){
                    String[] idsArray=usersId.split(",");
                    // count becomes the number of passed ids, e.g. "3,7,12" gives 3, whether or
                    // not each id is found; every user entry that is found is checked and locked.
                    count=idsArray.length;
                    for(String id:idsArray){
                        for(Element el:elements) {
                            if(el.getType().equals("user")&&el.getId() == Integer.parseInt(id)){
                                el.setIsChecked(true);
                                el.setExpanded(true);
                                break;
                            }
                        }
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
    private void onDataDeal() throws Exception {
        if (group != null) {
            int[] userIds=group.getUsers();
            // The HashSet drops duplicate member ids so each user is listed once, in the set's
            // iteration order rather than the group's.
            Set<Integer> set = new HashSet<Integer>();
            for(int id:userIds)
            {
                set.add(id);
            }
            for(int userId:set)
            {
                // Members UserHelper cannot resolve are left out of the list.
                HashMap<String,Object> user= UserHelper.getUserMap(app,""+userId);
                if(user!=null) {
                    Element el = new Element(userId, user.get("name").toString(), "user");
                    elements.add(el);
                }
            }
            // Same marking as in loadGroupData, needed here because the server list arrives after
            // that code has already run.
            if (elements.size() > 0) {
                for(Element el:elements)
                {
                    if(el.getId()==localUser.getUser_id()){
                        el.setIsChecked(true);
                        el.setExpanded(true);
                        break;
                    }
                }
                if(!TextUtils.isEmpty(usersId)){
                    String[] idsArray=usersId.split(",");
                    count=idsArray.length;
                    for(String id:idsArray){
                        for(Element el:elements) {
                            if(el.getType().equals("user")&&el.getId() == Integer.parseInt(id)){
                                el.setIsChecked(true);
                                el.setExpanded(true);
                                break;
                            }
                        }
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    public void onToolButtonClick(View view) {
        if(view.getId()==R.id.btn_back)
            goBack();
        else if(view.getId()==R.id.btn_more){
            // Confirm starts a call in "selectUsers" mode and otherwise returns the picked ids.
            if(type.equals("selectUsers"))
                onSave();
            else
                onAddUserOk();
        }
    }
    private void onAddUserOk(){
        String addIds="";
        for(Element element:elements) {
            // Only entries checked on this screen count, since locked ones were already in the
            // call; the result is e.g. "4,9", or an empty string when nothing new was picked.
            if (element.isChecked()&&!element.isExpanded())// 处理选中项
            {
                if(!addIds.equals(""))
                    addIds+=",";
                addIds += element.getId();
            }
        }
        Intent data = new Intent();
        data.putExtra("ids", addIds);
        setResult(RESULT_OK, data);
        finish();
    }
    private void onSave() {
        String ids="";
        for(Element element:elements) {
            if (element.isChecked()) {
                if(!ids.equals(""))
                    ids+=",";
                ids+=element.getId();
            }
        }
        // All checked entries, the local user included, are joined and at least two ids are
        // needed: "5" alone is refused while "5,8" starts the call.
        if(!TextUtils.isEmpty(ids)&&ids.split(",").length>=2) {
            onConverse("语音",ids);
        }else{
            Toast.makeText(this,"请选择邀请语音通话的人员",Toast.LENGTH_SHORT).show();
        }
    }
    private void onConverse(String type,String ids){
        // A failure to store the notice is only printed, and the call still starts.
        try {
            updateMsg();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent=new Intent(this, ConverseGroupActivity.class);
        // groupId must parse as an int and callMsg must be set, or these lines throw.
        intent.putExtra("otherId", Integer.parseInt(groupId));
        intent.putExtra("sendId", callMsg.getId());
        intent.putExtra("usersId", ids);
        intent.putExtra("type",type);
        intent.putExtra("groupType",groupType);
        intent.putExtra("isReceiver",false);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Finishing drops the picker, so leaving the call screen does not return here.
        finish();
    }
    private void updateMsg() throws Exception {
        DaoSession session= DBHelper.getSession(this,true);
        MsgDao dao=session.getMsgDao();
        // The passed message becomes an incoming notice whose text is the local user's name plus a
        // fixed suffix; it is then inserted, handed to MessageHelper.saveMsgGroup and broadcast as
        // "group_call" with its JSON.
        callMsg.setType("im_msg");
        String self=app.getCurrentUser(false).getName();
        callMsg.setContent(self+"发起了语音通话");
        callMsg.setContent_type("notice");
        callMsg.setDirectiond("in");
        dao.insert(callMsg);
        MessageHelper.saveMsgGroup("im_msg", callMsg.getApp_code(), groupType, Integer.valueOf(Integer.parseInt(groupId)),
                callMsg.getGroup_name(),null,app);
        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.chatMsgCall", new String[]{"args","value"},
                new String[]{"group_call", Utility.CreateGson().toJson(callMsg)});
    }

    private void goBack()
    {
        this.finish();
    }

    /**
     * The back key and the back button both close the screen without setting a result.
     */
    @Override
    public void onBackKey() {
        goBack();
    }
}
