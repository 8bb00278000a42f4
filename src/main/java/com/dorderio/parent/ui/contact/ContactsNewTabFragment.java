/*
 * Presents a three-tab contact browser (organization tree, group chats, external friends) in one
 * ListView whose adapter reads the shared `elements` list; each tab refills that list from its own
 * backing store (elementsData and orgLists, groupsData, friendsData). Taps expand a row by
 * inserting its direct children right after it and collapse it by removing the following deeper
 * rows, while long presses open per-tab action dialogs. Server calls run on new threads and post
 * their results back through `handler`, which onCreateView creates along with all the lists, so
 * that method must run before any tab switch, search or rebuild. In the org tab, departments and
 * users are filtered through canLookDeps and canLookUsers, which onInitOrg derives from the
 * current user's look flags before addDep walks the department tree.
 */
package com.dorderio.parent.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.bean.CommonResult;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.ui.BaseTabFragment;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.mail.MailContactsActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on BaseTabFragment for `context`, `title` and getApp; `look` selects which backing list
 * feeds `elements` and which branch every click handler, search and menu builder takes.
 */
public class ContactsNewTabFragment extends BaseTabFragment {

    private int look = 0;//0通讯录 1 群聊 2 好友
    private EditText editSearch;
    private LinearLayout ll_select;
    private ToggleButton tb_org;
    private ToggleButton tb_group;
    private ToggleButton tb_friend;
    private ListView listView;
    private ContactsNewAdapter adapter;
    private ProgressDialog pd;


    /**
     * Every visible org row in depth-first order as addDep appends it: a department, then its
     * users, then each sub-department's own block. A department's whole subtree is therefore one
     * contiguous run after it, and direct children are found by matching parendId.
     */
    private ArrayList<ContactsElement> elementsData;
    /**
     * Level-1 group rows for all four categories, built only when this list is empty; clearing it
     * is how a refresh forces onInitGroup to rebuild it.
     */
    private ArrayList<ContactsElement> groupsData;
    /**
     * The list the adapter displays, handed to ContactsNewAdapter by reference, so every tab and
     * search changes it in place and then calls notifyDataSetChanged instead of replacing it.
     */
    private List<ContactsElement> elements;
    /**
     * The org tab's top rows, restored when the search box empties or the org tab is reselected;
     * they are collapsed on restore because their children are not part of this list.
     */
    private List<ContactsElement> orgLists;
    /**
     * External contacts, each set to level 1, tied to their category row in `elements` by
     * getGroup_id.
     */
    private ArrayList<ContactsElement> friendsData;
    /**
     * Ids of department rows that were expanded before a rebuild, so addDep recreates those rows
     * expanded and onInitOrg can reinsert their children.
     */
    private ArrayList<Integer> expands;
    /**
     * Worker threads post UI work here; it is created on the main thread in onCreateView, or in
     * syncOrgInfo if still null.
     */
    private Handler handler;

    /**
     * The title is later pushed to the host activity by onSelect.
     */
    public ContactsNewTabFragment() {
        this.title = "通讯录";
    }

    /**
     * The context set here is used only until onCreateView replaces it with the inflated view's
     * context.
     */
    public static ContactsNewTabFragment newInstance(Context context) {

        ContactsNewTabFragment f = new ContactsNewTabFragment();
        f.context = context;

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent means layout params from `container` are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_new_contacts, null);
        context = view.getContext();
        ll_select = (LinearLayout) view.findViewById(R.id.ll_select);
        listView = (ListView) view.findViewById(R.id.listview);
        tb_org = (ToggleButton) view.findViewById(R.id.tb_org);
        tb_group = (ToggleButton) view.findViewById(R.id.tb_group);
        tb_friend = (ToggleButton) view.findViewById(R.id.tb_friend);
        // All lists are created here and nowhere else, so code that runs before onCreateView finds
        // them null; onOrgStructChange checks for that.
        elementsData = new ArrayList<>();
        groupsData = new ArrayList<>();
        elements = new ArrayList<>();
        orgLists = new ArrayList<>();
        friendsData = new ArrayList<>();
        expands = new ArrayList<>();
        // A no-argument Handler binds to the calling thread's looper, which is the main thread for
        // onCreateView.
        handler = new Handler();
        initSearchEdit(view);
        initReceiver();

        // The fragment opens on the org tab, matching the initial `look` of 0.
        tb_org.setChecked(true);
        // The adapter shares `elements`; later changes to the list reach the screen only through
        // notifyDataSetChanged.
        adapter = new ContactsNewAdapter(context, elements);
        listView.setAdapter(adapter);
        onClickListener();


        // Builds the org tree into `elements`; on the first run `expands` is empty, so the copy
        // kept in orgLists holds only top-level department rows. A missing key or bad cast in the
        // org data is printed and leaves whatever rows were built so far.
        try {
            onInitOrg();
            orgLists.clear();
            orgLists.addAll(elements);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Installs the tap and long-press handlers; both branch on `look`, so one ListView serves all
     * three tabs.
     */
    private void onClickListener(){

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {


                // The position indexes `elements` directly, because that list is exactly what the
                // adapter shows.
                final ContactsElement element = elements.get(position);
                if (look==0){
                    // A user row opens the profile screen with request code 1001; onActivityResult
                    // reacts only to 1003, so this result is ignored.
                    if(element.getType().equals("user")){
                        Intent intent = new Intent();
                        intent.setClass(view.getContext(), ViewUserActivity.class);
                        intent.putExtra("userid", element.getId());
                        CommonUtils.launchActivityForResult((Activity) view.getContext(), intent, 1001);
                    }
                    else{
                        try {
                            // Department rows with no sub-departments and no users do nothing when
                            // tapped.
                            if (element.isHasChildren()) {

                                // Collapsing removes every following row that is deeper than this
                                // one and stops at the first row at the same or a shallower level.
                                // Example: a level-0 row at position 2 followed by rows at levels
                                // 1, 2, 1, 0 loses positions 3 to 5, which also drops any expanded
                                // grandchildren.
                                if (element.isExpanded()) {
                                    element.setExpanded(false);
                                    ArrayList<ContactsElement> elementsToDel = new ArrayList<ContactsElement>();
                                    for (int i = position + 1; i < elements.size() ; i++) {
                                        if (element.getLevel() >= elements.get(i).getLevel()) {
                                            break;
                                        }
                                        elementsToDel.add(elements.get(i));
                                    }
                                    elements.removeAll(elementsToDel);
                                    adapter.notifyDataSetChanged();
                                }
                                else {
                                    // Expanding inserts only the direct children from
                                    // elementsData, one after another right after the row and each
                                    // marked collapsed, so deeper levels stay hidden until tapped.
                                    // Example: at position 4 with children A and B, A lands at 5
                                    // and B at 6. User children are also collected for the
                                    // online-status lookup.
                                    element.setExpanded(true);
                                    int i = 1;
                                    List<Integer> addUsers = new ArrayList<>();
                                    for (ContactsElement e : elementsData) {
                                        if (e.getParendId() == element.getId()) {
                                            e.setExpanded(false);
                                            elements.add(position + i, e);
                                            i++;
                                            if(e.getType().equals("user")){
                                                addUsers.add(e.getId());
                                            }
                                        }
                                    }
                                    // Online status is requested only when the current user's
                                    // right-info key is exactly "net_status".
                                    Local_user curUser = getApp(context).getCurrentUser(false);
                                    String rightKey = curUser.getUser_cell_right_info();
                                    if(!TextUtils.isEmpty(rightKey) && rightKey.equals("net_status")){
                                        getOnlineStatus(addUsers, position);
                                    }
                                    adapter.notifyDataSetChanged();
                                }


                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                }else if (look==1){
                    // Level-0 rows here are the four category headers from onInitGroup; their ids
                    // 1 to 4 are compared with each group row's getGroup_id.
                    if (element.getLevel() == 0) {

                        if (!element.isExpanded()) {
                            boolean isHaveChildren = false;
                            for (ContactsElement el : groupsData) {
                                if (element.getId() == el.getGroup_id()) {
                                    isHaveChildren = true;
                                    break;
                                }
                            }
                            // A category with no groups is marked childless and stays collapsed,
                            // so the adapter can draw it without an expand marker.
                            if (!isHaveChildren) {
                                element.setHaveChildren(false);
                                adapter.notifyDataSetChanged();
                                return;
                            }

                            element.setExpanded(true);
                            int i = 1;
                            for (ContactsElement ele : groupsData) {
                                if (ele.getGroup_id() == element.getId()) {
                                    elements.add(position + i, ele);
                                    i++;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // Collapse uses the same deeper-level rule as the org tab; group rows
                            // are level 1 under level-0 headers.
                            element.setExpanded(false);
                            ArrayList<ContactsElement> elementsToDel = new ArrayList<>();
                            for (int i = position + 1; i < elements.size(); i++) {
                                if (element.getLevel() >= elements.get(i).getLevel()) {
                                    break;
                                }
                                elementsToDel.add(elements.get(i));
                            }
                            elements.removeAll(elementsToDel);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // A group row opens its chat only when neither the chat flag nor the
                        // message-center flag of the current user equals 1.
                        Local_user curUser = getApp(context).getCurrentUser(false);
                        Integer disable_chat = curUser.getDisable_chat();//禁止聊天标识,1是禁止;0是允许
                        Integer disable_msg_center = curUser.getDisable_msg_center();//禁止消息中心标识,1是禁止;0是允许
                        if (disable_msg_center != 1 && disable_chat != 1) {
                            // The group id is passed as a string together with the row's item
                            // type, which tells the chat screen which kind of group it is.
                            ApplicationHelper.openChat(context,null,element.getItemType(),  element.getId()+"", element.getName(), null, null);
                        }
                    }
                }else if (look==2){
                    // Friends-tab taps are handled by outClick; any exception from it is printed
                    // and the tap is dropped.
                    try{
                        outClick(element, position);
                    }catch (Exception e){e.printStackTrace();}
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Each branch of this handler returns true, so a long press never also fires the
                // tap handler.
                final ContactsElement element = elements.get(position);


                if (look==0){
                    if(element.getType().equals("user")){
                        // Long-pressing your own user row consumes the event without showing a
                        // menu.
                        if (getApp(context).getCurrentUser(false).getUser_id()==element.getId()){
                            return true;
                        }

                        LinearLayout linearLayoutMain = new LinearLayout(context);
                        linearLayoutMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        // This local list view shadows the `listView` field and lives only inside
                        // the dialog built below.
                        final ListView listView = new ListView(context);
                        final List<String> nameList = new ArrayList<>();
                        final ArrayList<String> valueList = new ArrayList<>();

                        // The chat entry exists only when disable_chat is 0, so in that case the
                        // dialog's row indexes run one ahead of valueList. Phone entries are
                        // appended later by the worker thread.
                        if (getApp(context).getCurrentUser(false).getDisable_chat() == 0) {
                            nameList.add("发起聊天");
                        }

                        final ArrayAdapter<String> showAdapter = new ArrayAdapter<String>(context,
                                R.layout.listitem_simple, R.id.tv_text, nameList);
                        listView.setAdapter(showAdapter);
                        linearLayoutMain.addView(listView);

                        final AlertDialog dialog = new AlertDialog.Builder(context).setView(linearLayoutMain).setTitle(element.getContentText()).show();

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // With the chat row present, row 0 opens a chat and row i dials
                                // valueList[i-1]. Example: mobile and work numbers found gives
                                // rows chat, mobile, work; tapping row 2 dials valueList[1], the
                                // work number.
                                if (getApp(context).getCurrentUser(false).getDisable_chat() == 0) {
                                    if (i == 0) {

                                        ApplicationHelper.openChat(context, element.getId() + "", null,  null, null, null, null);
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + valueList.get(i-1)));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        context.startActivity(intent);
                                    }
                                } else {
                                    // Without the chat row, dialog rows and valueList line up one
                                    // to one.
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + valueList.get(i)));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);
                                }
                                // The dialog closes after any choice, whether it opened a chat or
                                // a dialer.
                                dialog.dismiss();
                            }
                        });

                        // The dialog is already showing with only the optional chat row while the
                        // user details load in the background.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // gathered here, they join the dialog's lists on the main thread
                                final ArrayList<String> names = new ArrayList<String>(), values = new ArrayList<String>();
                                HashMap<String, Object> argsMap = new HashMap<String, Object>();
                                argsMap.put("userId", element.getId());
                                try {
                                    // A reply code of "0" means success; each non-empty phone
                                    // field then adds a label and number pair, always in the order
                                    // mobile, short number, work.
                                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/get", argsMap, Utility.GetApplication(context));
                                    HashMap<String, Object> userMap = (HashMap<String, Object>) resMap.get("user");

                                    if (resMap.get("code").toString().equals("0")) {
                                        if (userMap.get("mobile") != null && !TextUtils.isEmpty(userMap.get("mobile").toString())) {
                                            names.add("拨打手机：" + userMap.get("mobile"));
                                            values.add(userMap.get("mobile").toString());
                                        }
                                        if (userMap.get("tel_short") != null && !TextUtils.isEmpty(userMap.get("tel_short").toString())) {
                                            names.add("拨打小号：" + userMap.get("tel_short"));
                                            values.add(userMap.get("tel_short").toString());
                                        }
                                        if (userMap.get("tel_work") != null && !TextUtils.isEmpty(userMap.get("tel_work").toString())) {
                                            names.add("拨打办公电话：" + userMap.get("tel_work"));
                                            values.add(userMap.get("tel_work").toString());
                                        }
                                    }
                                } catch (Exception e) {
                                    Utility.DebugError(e);
                                } finally {
                                    // The finally block posts the gathered entries even after a
                                    // failed request, but only if the dialog is still showing at
                                    // that moment; the lists are then changed on the main thread
                                    // that draws them.
                                    if (dialog != null && dialog.isShowing()) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                nameList.addAll(names);
                                                valueList.addAll(values);
                                                showAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }

                            }
                        }).start();

                    }
                    else{
                        // Long-pressing a department asks for confirmation and then starts a
                        // temporary group chat with every user listed beneath it.
                        DialogHelper dialogHelper = new DialogHelper(context,"发起该部门群聊");
                        dialogHelper.showDialog(new DialogHelper.OnDialogListener() {
                            @Override
                            public void onClick() {
                                String userIds = "";
                                int curUserId = getApp(context).getCurrentUser(false).getUser_id();
                                // indexOf relies on ContactsElement equality; the fallback scan
                                // matches a "dep" row by id instead. If neither finds it, dex
                                // stays -1 and the walk below starts from index 0.
                                int dex = elementsData.indexOf(element);
                                for (int k = 0; dex < 0 && k < elementsData.size(); k++) {
                                    ContactsElement same = elementsData.get(k);
                                    if (same.getType().equals("dep") && same.getId() == element.getId()) {
                                        dex = k;
                                    }
                                }
                                // Because addDep appends depth-first, the rows right after the
                                // department that are deeper than it are exactly its descendants,
                                // including users in nested departments; the walk stops at the
                                // first row that is not deeper. The current user is left out here.
                                for(int k=dex+1; k<elementsData.size(); k++){
                                    ContactsElement ele = elementsData.get(k);
                                    if(ele.getLevel() <= element.getLevel()){
                                        break;
                                    }
                                    if(ele.getType().equals("user")){
                                        if (ele.getId() != curUserId) {
                                            if(!userIds.equals("")){
                                                userIds += ",";
                                            }
                                            userIds += ele.getId();
                                        }
                                    }
                                }
                                // The current user is always put first. Example: user 7 with
                                // members 12 and 15 gives "7,12,15"; with no other members it
                                // gives "7,", which splits into one id and is refused by
                                // createTempGroupChat.
                                userIds = curUserId + "," + userIds;

                                createTempGroupChat(element.getContentText(), userIds);
                            }
                        });
                    }
                }else if (look==1){
                    // Only group rows (level 1) get a menu; long-pressing a category header does
                    // nothing.
                    if (element.getLevel() == 1) {

                        String[] menus = null;
                        // User and temporary groups offer view, then delete (when the current user
                        // owns the group) or quit, then cancel favourite; app groups offer view
                        // and cancel favourite; role and department groups offer only view. The
                        // choice index therefore means different things per type, which the switch
                        // below resolves by checking the type again.
                        if(element.getItemType().equals("user") || element.getItemType().equals("temp")){
                            menus = new String[3];
                            menus[0] = "查看群组";
                            if(element.isMine()){
                                menus[1] = "删除群组";
                            }
                            else{
                                menus[1] = "退出群组";
                            }

                            menus[2] = "取消群收藏";
                        }
                        else if(element.getItemType().equals("app")){
                            menus = new String[2];
                            menus[0] = "查看群组";
                            menus[1] = "取消群收藏";
                        }
                        else{
                            menus = new String[1];
                            menus[0] = "查看群组";
                        }
                        // The application object is captured once so the background threads below
                        // don't call getApp themselves.
                        final MeansApplication app = getApp(context);

                        DialogHelper dialog = new DialogHelper(view.getContext());

                        DialogHelper.OnChoiceDialogListener listener = new DialogHelper.OnChoiceDialogListener() {
                            @Override
                            public void onClick(int witch) {
                                switch (witch){
                                    case 0://查看群组
                                        // The group id is passed as a string together with its
                                        // type so the viewer can tell the four kinds apart.
                                        Intent intent = new Intent(context, VIewGroupChat.class);
                                        intent.putExtra("groupId", "" + element.getId());
                                        intent.putExtra("groupType", element.getItemType());
                                        context.startActivity(intent);
                                        break;
                                    case 1://删除群组/退出群组/取消群收藏
                                        if(element.getItemType().equals("app")){
                                            // These server actions run on plain threads and
                                            // nothing here waits for or shows their outcome; list
                                            // updates depend on GroupElement's own handling.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    GroupElement.cancelFavoriteGroup(element.getId(), app, context);
                                                }
                                            }).start();
                                        }
                                        else{
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(element.isMine()){
                                                        GroupElement.deleteGroup(element.getItemType(), element.getId(), app, context);
                                                    }
                                                    else{
                                                        GroupElement.quitGroup(element.getItemType(), element.getId(), app, context);
                                                    }
                                                }
                                            }).start();
                                        }
                                        break;
                                    case 2://取消群收藏
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                GroupElement.cancelFavoriteGroup(element.getId(), app, context);
                                            }
                                        }).start();
                                        break;
                                }
                            }
                        };
                        dialog.showDialogList(menus, listener);

                    }
                }


                else if (look==2){
                    // Skips only a level-0 row at position 0, which is the fixed friends header
                    // when the tab shows its base list; in search results a level-1 contact can
                    // sit at position 0 and still gets the menu.
                    if (position != 0 || element.getLevel() == 1) {
                        outGroupItemLongClikListener(position);
                    }
                }

                return true;
            }
        });


    }
    /**
     * Fetches online flags for the users just shown under a department, then moves online users
     * ahead of offline ones. Returns at once when there are no users.
     */
    private void getOnlineStatus(final List<Integer> usersId, final int position){

        if(usersId.size() <= 0){
            return;
        }
        // The department element is kept instead of its position, because the list may change
        // before the reply arrives.
        final ContactsElement depElement = elements.get(position);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
                    // The ids are sent as an Object array built from the list.
                    reqMap.put("usersId", usersId.toArray());

                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/getOnlineStatus", reqMap, getApp(context));

                    if(resMap.get("code").toString().equals("0")){
                        // The status array is read in parallel with usersId: statuses[i] belongs
                        // to usersId.get(i).
                        final Object[] statuses = (Object[])resMap.get("status");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The department is found again by identity; the reply is dropped
                                // if the row has been removed or collapsed meanwhile.
                                int pos = elements.indexOf(depElement);
                                if (pos < 0 || !depElement.isExpanded()) {
                                    return;
                                }
                                List<ContactsElement> onlines = new ArrayList<ContactsElement>();
                                List<ContactsElement> unOnlines = new ArrayList<ContactsElement>();
                                // For each requested user, the first user row with that id after
                                // the department is updated; a status of "0" counts as offline and
                                // any other value as online. Within each group the order follows
                                // usersId, and unmatched rows keep their order after both groups.
                                for (int i = 0; i < usersId.size(); i++) {
                                    for (int k = pos + 1; k < elements.size(); k++) {
                                        ContactsElement element = elements.get(k);
                                        if (element.getType().equals("user") && element.getId() == usersId.get(i)) {
                                            element.setOnlineStatus(statuses[i].toString());
                                            if(element.getOnlineStatus().equals("0")){
                                                unOnlines.add(element);
                                            }
                                            else{
                                                onlines.add(element);
                                            }
                                            break;
                                        }
                                    }
                                }
                                // The matched rows are removed and then reinserted right after
                                // the department row, on the main thread that lays the list out.
                                // Example: with 2 online users, offline users start at pos + 3.
                                elements.removeAll(onlines);
                                elements.removeAll(unOnlines);

                                elements.addAll(pos + 1, onlines);
                                int p = pos + 1 + onlines.size();
                                elements.addAll(p, unOnlines);

                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    else{
                        // A non-zero reply is only logged; the rows keep their original order and
                        // status.
                        Utility.DebugMsg(resMap.get("message").toString());
                    }

                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Creates a server-side user group from a comma-separated id list whose first entry is the
     * current user, then opens its chat and records a notice message.
     */
    private void createTempGroupChat(final String groupName, final String userIds){

        // At least three ids are required, the current user included, so a department needs two
        // other visible members. Example: "7,12" is refused with a toast and no request is sent.
        String[] ids = userIds.split(",");
        if(ids.length<3){
            Toast.makeText(context, "至少需要3个参与者", Toast.LENGTH_SHORT).show();
            return;
        }

        final String finalUserIds = userIds;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = new HashMap<String, Object>();
                    // The group is created with type "user" and the member ids as the same
                    // comma-joined string.
                    reqMap.put("type", "user");
                    reqMap.put("name", groupName);

                    reqMap.put("userIdList", finalUserIds);

                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/add", reqMap, getApp(context));

                    if (resMap.get("code").toString().equals("0")) {
                        try {
                            Group group = new Group();
                            // The new group is built from the ids and name in the reply and stored
                            // in the current user's groups map, so dealGroupData lists it the next
                            // time groupsData is rebuilt.
                            group.setId(Integer.parseInt(resMap.get("groupId").toString()));
                            group.setName(resMap.get("groupName").toString());
                            group.setUser_id(getApp(context).getCurrentUser(false).getUser_id());
                            group.setType("user");

                            // An empty segment leaves a 0 in the member array because int elements
                            // default to 0.
                            String[] ids = finalUserIds.split(",");
                            int[] toAddUsers = new int[ids.length];
                            for (int i = 0; i < ids.length; i++) {
                                if (!TextUtils.isEmpty(ids[i])) {
                                    toAddUsers[i] = Integer.parseInt(ids[i]);
                                }
                            }

                            group.setUsers(toAddUsers);
                            Local_user curUser = (Local_user)getApp(context).getCurrentUser(false);
                            curUser.getGroups().put(group.getId() + "", group);


                            // The chat opens first, then a notice message naming the added users
                            // is inserted for that group.
                            ApplicationHelper.openChat(context, null, group.getType(), group.getId() + "", group.getName(), null, null);

                            MessageHelper.setMessageStatus(1);
                            MessageHelper.insertNoticeMessage(getApp(context), "您将" + UserHelper.getUserNamesByIds(finalUserIds, context, true, true) + "加入群聊", group.getType(), group.getId(), group.getName(), null);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    } else if (resMap.containsKey("message")) {
                        final String message = resMap.get("message").toString();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(context, message);
                            }
                        });
                    }
                }catch (final Exception ex) {
                    Utility.DebugError(ex);
                    final String error = ex.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.Alert(context, "发起部门群聊失败：" + error);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Wires the search box so that every edit reruns search for the active tab.
     */
    private void initSearchEdit(View view){
        editSearch = (EditText)view.findViewById(R.id.et_search);
        final ImageView delete = (ImageView)view.findViewById(R.id.delete);

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is empty after trimming restores the tab's base list and shows the tab
                // toggles in ll_select; any other text hides the toggles, so tabs can only be
                // switched with an empty box. The search itself uses the untrimmed text.
                if (editSearch.getText().toString().trim().equals("")) {
                    delete.setVisibility(View.GONE);
                    ll_select.setVisibility(View.VISIBLE);
                    search(null);
                } else {
                    delete.setVisibility(View.VISIBLE);
                    ll_select.setVisibility(View.GONE);
                    search(editSearch.getText().toString());
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which restores the base list.
                editSearch.setText("");
            }
        });
    }

    /**
     * With no text, each tab rebuilds its base rows: the org tab restores orgLists collapsed, the
     * group tab shows its four headers, the friends tab reloads from the app caches or the server.
     * With text, `elements` is replaced by flat matches.
     */
    private void search(String s){
        if(TextUtils.isEmpty(s)){
            elements.clear();
            switch (look) {
                case 0:
                    for(ContactsElement e : orgLists){
                        e.setExpanded(false);
                    }
                    elements.addAll(orgLists);
                    break;
                case 1:
                    elements.clear();

                    try {
                        // onInitGroup rebuilds groupsData only when it is empty, so clearing the
                        // search does not reread the org data.
                        onInitGroup();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    elements.clear();
                    // onInitFriend may fill `elements` later from a background reply instead of
                    // right away.
                    onInitFriend();
                    break;
            }
            adapter.setLook(look);
            adapter.notifyDataSetChanged();
        }
        else{
            // Results are flat rows: the org tab produces new level-0 user rows, while the group
            // and friends tabs reuse their stored rows at level 1.
            elements.clear();
            if(look == 0){
                try{
                    onSearchOrgUser(s);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }else if(look == 1){
                // Group names are matched by case-sensitive substring.
                for(ContactsElement ele : groupsData){
                    if(ele.getName().contains(s)){
                        elements.add(ele);
                    }
                }
            } else if(look==2){
                for(ContactsElement ele : friendsData){
                    // Friends match on name or email; a missing email only skips the email match.
                    if(ele.getName().contains(s) || (ele.getEmail() != null && ele.getEmail().contains(s))){
                        elements.add(ele);
                    }
                }
            }

            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Scans every user in the org map rather than the rows on screen and applies the same
     * visibility rules as addDep: hidden users are skipped, and a user is shown when look_all is
     * 1, when the user is in canLookUsers, or when any of the user's departments is in
     * canLookDeps. It reads the maps and lists that onInitOrg fills.
     */
    private void onSearchOrgUser(String keyword) throws Exception{
        // Only the key is lowercased; check and the "cc" and "fc" tests compare it with each field
        // as stored.
        String key = keyword.toLowerCase();

        for(String userId: users.keySet()){
            HashMap<String, Object> user = (HashMap<String, Object>)users.get(userId);
            if(hiddenUsers != null){
                boolean hiddenFlag = false;
                for(Object hiddenUserId : hiddenUsers){
                    if(userId.toString().equals(hiddenUserId.toString())){
                        hiddenFlag = true;
                    }
                }
                if(hiddenFlag){
                    continue;
                }
            }

            // These are the three visibility routes in order; the department test is reached only
            // when the first two fail.
            boolean flag = getApp(context).getCurrentUser(false).getLook_all()==1;
            if(!flag){
                for(Object canlookUser : canLookUsers){
                    if(canlookUser.toString().equals(userId)){
                        flag = true;
                        break;
                    }
                }
            }
            if(!flag){
                Object[] depIds = (Object[])user.get("deps");
                for(Object canLookDep : canLookDeps){
                    for(Object userDepId : depIds){
                        if(canLookDep.toString().equals(userDepId.toString())){
                            flag = true;
                            break;
                        }
                    }
                    if(flag){
                        break;
                    }
                }
            }

            //无看部门的权限，也无看用户的权限
            if(!flag){
                continue;
            }

            String userName = user.get("name").toString();
            int sex = Integer.parseInt(user.get("sex").toString());
            int headId = Integer.parseInt(user.get("head_id").toString());

            // Search hits are standalone level-0 rows with parent 0 that cannot expand.
            ContactsElement userEl = new ContactsElement("user", userName, 0, Integer.parseInt(userId), 0, false, false, sex, headId);

            if(user.containsKey("left") && user.get("left") != null){
                userEl.setLeftInfo(user.get("left").toString());
            }
            if(user.containsKey("right") && user.get("right") != null){
                userEl.setRightInfo(user.get("right").toString());
                String rightKey = user.get("right").toString();
            }
            if(user.containsKey("bottom") && user.get("bottom") != null){
                userEl.setBottomInfo(user.get("bottom").toString());
            }

            // A user matches on name or the left, right or bottom info first, then on the "cc"
            // field, then on "fc", which is tried only for keys of two or more characters.
            // Example: key "a" can match through the first two tests but never through "fc".
            if(check(userEl, key)){
                elements.add(userEl);
            }
            else{
                if(user.containsKey("cc") && user.get("cc").toString().indexOf(key) > -1){
                    elements.add(userEl);
                }
                else {
                    if (key.length() > 1 && user.containsKey("fc") && user.get("fc").toString().indexOf(key) > -1) {
                        elements.add(userEl);
                    }
                }
            }

        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the org tab: remembers expanded ids, reloads the org maps, derives canLookDeps and
     * canLookUsers from the current user's flags, fills elementsData and the top rows through
     * addDep, adds a fallback for users who can only see their own departments, then reopens
     * remembered rows.
     */
    private void onInitOrg() throws Exception{

        // Expanded ids are taken from whatever rows `elements` holds at call time, whichever tab
        // that is.
        expands.clear();
        for (ContactsElement el : elements) {
            if (el.isExpanded()) {
                expands.add(el.getId());
            }
        }

        if (context != null) {
            deps = (HashMap<String, Object>) getApp(context).getOrg().get("deps");
            users = (HashMap<String, Object>) getApp(context).getOrg().get("users");
            hiddenUsers = (Object[]) (getApp(context).getOrg().get("hiddenUsers"));
            if (getApp(context).getOrg().containsKey("friends")) {
                friends = (HashMap<String, Object>) getApp(context).getOrg().get("friends");
            }


            elements.clear();
            elementsData.clear();

            canLookDeps = new ArrayList<Object>();
            canLookUsers = new ArrayList<Object>();
            // The current user's own record is looked up by id string; with no record or no "deps"
            // key the user belongs to no department.
            HashMap<String, Object> self = (HashMap<String, Object>) users.get(getApp(context).getCurrentUser(false).getUser_id()
                    .toString());


            Object[] selftDepIds = new Object[0];
            if (self != null && self.containsKey("deps")) {
                selftDepIds = (Object[]) self.get("deps");
            }

            ArrayList selftDeps = new ArrayList();
            for (Object selfDepId : selftDepIds) {
                selftDeps.add(selfDepId);

            }

            // Bureau access adds every ancestor of the user's departments and those ancestors'
            // other sub-departments.
            if (getApp(context).getCurrentUser(false).getLook_self_bureau() == 1) {
                ArrayList bureauDeps = getBureauDeps(selftDepIds);
                canLookDeps.addAll(bureauDeps);
            }

            // Own-department access adds the user's departments themselves.
            if (getApp(context).getCurrentUser(false).getLook_self_dep() == 1) {
                canLookDeps.addAll(selftDeps);
            }


            // Access to "under" departments adds the id list stored on the current user.
            if (getApp(context).getCurrentUser(false).getLook_under() == 1) {
                int[] underDepIds = getApp(context).getCurrentUser(false).getUnder();
                List<Integer> list = new ArrayList<>();
                for (int id : underDepIds) {
                    list.add(id);
                }
                ArrayList underDeps = new ArrayList(list);
                canLookDeps.addAll(underDeps);
            }

            // Leader access makes those user ids visible individually, wherever they sit in the
            // tree.
            if (getApp(context).getCurrentUser(false).getLook_leader() == 1) {
                int[] leaderIds = getApp(context).getCurrentUser(false).getLeader();
                List<Integer> list = new ArrayList<>();
                for (int id : leaderIds) {
                    list.add(id);
                }
                ArrayList leaders = new ArrayList(list);
                canLookUsers.addAll(leaders);
            }

            // Starts from departments whose parent_id is "0". A department that fails the
            // visibility test is skipped together with its whole subtree, because recursion only
            // goes through departments that passed.
            addDep(deps, users, "0", 0);
            // Fallback for users who see only their own departments (look_all 0, no bureau access,
            // own-department access on) and got fewer top rows than they have departments. Each
            // own department whose parent is not also theirs becomes a top row. Example:
            // department 5 under hidden department 2: addDep from "2" adds 5 and its subtree to
            // elementsData, and a new level-0 row for 5 is appended to `elements`.
            if (elements.size() < selftDepIds.length) {
                if (getApp(context).getCurrentUser(false).getLook_all() == 0 && getApp(context).getCurrentUser(false).getLook_self_bureau() == 0 && getApp(context).getCurrentUser(false).getLook_self_dep() == 1) {
                    for (Object selfDepId : selftDepIds) {

                        HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(selfDepId
                                .toString());
                        Object parentId = dep.get("parent_id");
                        if (!parentId.toString().equals("0")) {
                            boolean isHaveParent = false;
                            for (Object sid : selftDepIds) {
                                if (sid.toString().equals(parentId.toString())) {
                                    isHaveParent = true;
                                    break;
                                }
                            }
                            if (!isHaveParent) {
                                String name = dep.get("name").toString();
                                Object code = dep.get("code");
                                Object[] subDeps = (Object[]) (dep.get("subDeps"));
                                Object[] depUsers = (Object[]) (dep.get("users"));
                                boolean hasChild = subDeps.length > 0 || depUsers.length > 0;
                                boolean expanded = false;
                                for (Integer exId : expands) {
                                    if (exId == Integer.parseInt(selfDepId.toString())) {
                                        expanded = true;
                                        break;
                                    }
                                }
                                addDep(deps, users, parentId + "", 0);
                                // The displayed row is a new element with parent 0; its children
                                // are still found because they carry parendId 5 in elementsData.
                                ContactsElement depEl = new ContactsElement("dep", dep.get("name").toString(), 0, Integer.parseInt(selfDepId.toString()), 0, hasChild, expanded, 0, 0);
                                elements.add(depEl);
                            }
                        }
                    }
                }
            }

            // Reopens remembered rows by inserting their direct children right after them, then
            // moves i past the inserted rows, so only rows already in `elements` are reopened.
            // Example: row 0 expanded with three children puts them at 1 to 3, and the next row
            // checked is 4.
            for (int i = 0; i < elements.size(); i++) {
                ContactsElement el = elements.get(i);
                if (el.getType().equals("dep")) {
                    if (el.isExpanded()) {
                        int j = 1;
                        for (ContactsElement e : elementsData) {
                            if (e.getParendId() == el.getId()) {
                                e.setExpanded(false);
                                elements.add(i + j, e);
                                j++;
                            }
                        }
                        i += j - 1;
                    }
                }
            }
        }
    }

    /**
     * Shows the four category headers with ids 1 to 4 at level 0; their groups stay in groupsData
     * until a header is tapped.
     */
    private void onInitGroup() throws Exception {
        elements.clear();
        elements.add(new ContactsElement(1, "系统群组", 0));
        elements.add(new ContactsElement(2, "部门群组", 0));
        elements.add(new ContactsElement(3, "用户群组", 0));
        elements.add(new ContactsElement(4, "临时讨论组", 0));
        if (groupsData.size() == 0) {
            dealGroupData();
        }
    }

    /**
     * Fills the friends tab from the app-wide caches, or requests them when the caches are empty.
     * The group request fills `elements` later on the main thread, and friendsData is loaded only
     * when empty.
     */
    private void onInitFriend(){
        if(getApp(context).contactsGroups.size()<1){
            Utility.DebugMsg("获取外部联系人分组");
            onOutGroupService("列表", null, null, null);
        }
        else{
            elements.addAll(getApp(context).contactsGroups);
            for(ContactsElement e : elements){
                e.setExpanded(false);
            }
        }

        if(friendsData.size()<=0){
            if(getApp(context).contactsUsers.size() < 1){
                Utility.DebugMsg("获取当前用户的所有外部联系人");
                onContactsPersonService("人员列表", null, 0, null);
            }
            else{
                friendsData.addAll(getApp(context).contactsUsers);
            }
        }

    }

    /**
     * Collects group rows from three sources: org roles become system groups, departments the
     * current user belongs to become department groups, and the user's own groups become user
     * groups (types "user" and "app") or temporary groups (type "temp"). Each row's member count
     * covers only ids present in the users map where the code checks it.
     */
    private void dealGroupData() throws Exception{


        Local_user currentUser = getApp(context).getCurrentUser(false);

        String type = "系统群组";
        HashMap<String, Object> roles = (HashMap<String, Object>) getApp(context).getOrg().get("roles");
        for (String roleId : roles.keySet()) {
            HashMap<String, Object> role = (HashMap<String, Object>) roles.get(roleId);
            int count = 0;
            Object[] userIds = (Object[]) (role.get("users"));
            for (Object userId : userIds) {
                // This counts against the `users` field that onInitOrg filled, while the
                // department block below reads a fresh local copy from the org.
                if (this.users.containsKey(userId.toString())) {
                    count++;
                }
            }

            if(role.get("type") != null){
                String strType = role.get("type").toString();
            }
            // A missing description becomes null and a missing head_id or allow_apply_join becomes
            // 0.
            String description = role.get("description") == null ? null : role.get("description").toString();
            int headId = role.get("head_id") == null ? 0 : Integer.parseInt(role.get("head_id").toString());
            int i = role.get("allow_apply_join") == null ? 0 : Integer.parseInt(role.get("allow_apply_join").toString());



            ContactsElement ele = new ContactsElement(Integer.parseInt(roleId), role.get("name").toString(), 1, type, "role", 1, count, false, headId, i, description);
            groupsData.add(ele);
        }


        type = "部门群组";
        HashMap<String, Object> users = (HashMap<String, Object>) getApp(context).getOrg().get("users");
        HashMap<String, Object> deps = (HashMap<String, Object>) getApp(context).getOrg().get("deps");
        for (String depId : deps.keySet()) {
            HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(depId);
            boolean isMyDep = false;
            int count = 0;
            Object[] userIds = (Object[]) (dep.get("users"));
            for (Object userId : userIds) {
                if (users.containsKey(userId.toString())) {
                    count++;
                }

                // The department counts as the user's own as soon as any listed member id equals
                // the current user id, even if that id is absent from the users map.
                if (Integer.parseInt(userId.toString()) == currentUser.getUser_id()) {
                    isMyDep = true;
                }
            }
            if (isMyDep) {

                ContactsElement ele = new ContactsElement(Integer.parseInt(depId), dep.get("name").toString(), 1, type, "dep", 2, count, false, 0, 0, null);

                groupsData.add(ele);
            }

        }


        type = "用户群组";
        HashMap<String, Group> groups = currentUser.groups;
        for (Group group : groups.values()) {
            // Groups with an empty type are logged and skipped; types other than user, app and
            // temp are also left out.
            if (TextUtils.isEmpty(group.getType())) {
                Utility.DebugMsg("无效群组：" + group.getName());
                continue;
            }
            if (group.getType().equals("user") || group.getType().equals("app")) {
                boolean isMine = group.getUser_id() == currentUser.getUser_id();
                ContactsElement ele = new ContactsElement(group.getId(), group.getName(), 1, type, group.getType(), 3, group.getUsers().length, isMine, 0, 0, null);
                groupsData.add(ele);
            } else if (group.getType().equals("temp")) {

                boolean isMine = group.getUser_id() == currentUser.getUser_id();
                ContactsElement ele = new ContactsElement(group.getId(), group.getName(), 1, "临时讨论组", group.getType(), 4, group.getUsers().length, isMine, 0, 0, null);
                groupsData.add(ele);
            }
        }

    }

    /**
     * Recursively adds every visible department whose parent_id equals parentId, its non-hidden
     * users one level deeper, and then its own sub-departments. Each call scans the whole
     * department map, so each level costs one full pass per visited parent.
     */
    private void addDep(HashMap<String, Object> deps, HashMap<String, Object> users,
                        String parentId, int level) throws Exception {


        for (String depId: deps.keySet()) {

            // A department is visible when look_all is 1 or its id is in canLookDeps; ids are
            // compared as strings because the list mixes Integers and raw JSON values.
            boolean canLook = getApp(context).getCurrentUser(false).getLook_all() == 1;
            if(!canLook){
                for(Object canLookDep : canLookDeps){
                    if(canLookDep.toString().equals(depId)){
                        canLook = true;
                        break;
                    }
                }
            }
            if(!canLook){
                continue;
            }

            HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(depId);

            if (dep.get("parent_id").toString().equals(parentId)) {

                String name = dep.get("name").toString();
                Object code = dep.get("code");
                Object[] subDeps = (Object[]) (dep.get("subDeps"));
                Object[] depUsers = (Object[]) (dep.get("users"));
                // hasChild comes from the raw subDeps and users arrays, before visibility
                // filtering, so an expandable row can still turn out to have no visible children.
                boolean hasChild = subDeps.length > 0 || depUsers.length > 0;
                boolean expanded = false;
                for (Integer exId : expands) {
                    // Integer compared with int unboxes, so this is a value comparison.
                    if (exId == Integer.parseInt(depId)) {
                        expanded = true;
                        break;
                    }
                }
                ContactsElement depEl = new ContactsElement("dep", name, level, Integer.parseInt(depId), Integer.parseInt(parentId), hasChild, expanded, 0, 0);
                elementsData.add(depEl);

                // Only root departments go straight into `elements`; deeper rows wait in
                // elementsData until their parent is expanded.
                if (parentId.equals("0")) {
                    elements.add(depEl);
                }

                for (Object userId : depUsers) {
                    if (hiddenUsers != null) {
                        boolean hiddenFlag = false;
                        for (Object hiddenUserId : hiddenUsers) {
                            if (userId.toString().equals(hiddenUserId.toString())) {
                                hiddenFlag = true;
                            }
                        }
                        if (hiddenFlag) {
                            continue;
                        }
                    }


                    // Since the department itself passed the visibility test, the department route
                    // here holds too, so every non-hidden user listed under it that exists in
                    // users gets a row.
                    boolean flag = getApp(context).getCurrentUser(false).getLook_all() == 1;
                    if (!flag) {
                        for (Object canlookUser : canLookUsers) {
                            if (canlookUser.toString().equals(userId.toString())) {
                                flag = true;
                                break;
                            }
                        }
                    }
                    if (!flag) {
                        for (Object canLookDep : canLookDeps) {

                            if (canLookDep.toString().equals(depId)) {
                                flag = true;
                                break;
                            }
                        }
                    }

                    if (flag) {
                        HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId.toString());


                        // Ids listed in a department but missing from the users map are skipped.
                        if (user != null) {
                            String userName = user.get("name").toString();
                            int sex = Integer.parseInt(user.get("sex").toString());
                            int headId = Integer.parseInt(user.get("head_id").toString());
                            ContactsElement userEl = new ContactsElement("user", userName, level + 1, Integer.parseInt(userId.toString()), Integer.parseInt(depId), false, false, sex, headId);
                            if (user.containsKey("left") && user.get("left") != null) {
                                userEl.setLeftInfo(user.get("left").toString());
                            }
                            if (user.containsKey("right") && user.get("right") != null) {
                                userEl.setRightInfo(user.get("right").toString());
                            }
                            if (user.containsKey("bottom") && user.get("bottom") != null) {
                                userEl.setBottomInfo(user.get("bottom").toString());
                            }

                            elementsData.add(userEl);
                        }
                    }

                }
                // Children get level + 1, which keeps the collapse rule working: a subtree ends at
                // the first row that is not deeper.
                addDep(deps, users, depId, level + 1);

            }
        }
    }

    /**
     * For each of the user's departments, walks up the parent chain to the root and collects each
     * ancestor and that ancestor's sub-departments except the starting one. Example: own 9 under 4
     * (subDeps 9, 10) under 1 (subDeps 4, 6) under root gives 4, 10, 1, 4, 6. The own department
     * is not included; duplicates do no harm because lookups compare strings.
     */
    private ArrayList getBureauDeps(Object[] selftDepIds) throws Exception{

        ArrayList result = new ArrayList();
        for(Object selfDepId:selftDepIds){
            HashMap<String, Object> dep = (HashMap<String, Object>)deps.get(selfDepId.toString());

            Object parentId = dep.get("parent_id");
            while(!parentId.toString().equals("0")){
                HashMap<String, Object> parentDep = (HashMap<String, Object>)deps.get(parentId.toString());
                result.add(parentId);

                Object[] tempDepIds = (Object[])parentDep.get("subDeps");
                for(Object tempDepId : tempDepIds){
                    if(tempDepId.toString().equals(selfDepId.toString())){
                        continue;
                    }
                    result.add(tempDepId);
                }

                parentDep = (HashMap<String, Object>)deps.get(parentId.toString());
                parentId = parentDep.get("parent_id");
                parentDep = null;
            }
        }
        return result;
    }

    /**
     * Returns true when the name, left, right or bottom text contains the key, tried in that
     * order; empty fields are skipped and matching is case-sensitive.
     */
    private boolean check(ContactsElement userEl, String key){
        boolean isHave = false;
        if(!TextUtils.isEmpty(userEl.getContentText()) && userEl.getContentText().indexOf(key)>-1){
            isHave = true;
        }
        else if(!TextUtils.isEmpty(userEl.getLeftInfo()) && userEl.getLeftInfo().indexOf(key) > -1){
            isHave = true;
        }
        else if(!TextUtils.isEmpty(userEl.getRightInfo()) && userEl.getRightInfo().indexOf(key) > -1){
            isHave = true;
        }
        else if(!TextUtils.isEmpty(userEl.getBottomInfo()) && userEl.getBottomInfo().indexOf(key) > -1){
            isHave = true;
        }
        return isHave;
    }


    /**
     * Org maps loaded by onInitOrg; onSearchOrgUser and dealGroupData read them afterwards.
     */
    private HashMap<String, Object> users;
    private HashMap<String, Object> friends;
    private HashMap<String, Object> deps;
    private Object[] hiddenUsers;
    /**
     * Raw lists holding department and user ids of mixed types; every lookup compares them with
     * toString.
     */
    private ArrayList canLookDeps;
    private ArrayList canLookUsers;

    /**
     * Shows a loading dialog, syncs the org structure on a worker thread and posts the outcome to
     * the main thread: success rebuilds the views, a failure shows an alert, any other state shows
     * a toast.
     */
    private void syncOrgInfo() {

        if (handler == null) {
            handler = new Handler();
        }

        showLoadingDialog();

        Utility.DebugMsg("准备同步组织结构...");

        new Thread(new Runnable() {

            // Kept as a field of the runnable so the posted runnables can read it.
            CommonResult result = null;

            @Override
            public void run() {
                try {
                    result = ServerHelper.syncOrgInfo(getApp(context), context, true);

                    if (result.stateCode == CommonResult.StateOK) {
                        Utility.DebugMsg("刷新组织结构成功");
                        // 刷新完成后，刷新组织机构显示
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                onOrgStructChange();
                            }
                        });
                    } else if (result.stateCode == CommonResult.StateFail) {
                        Utility.DebugMsg("刷新组织结构失败");
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                ApplicationHelper.Alert(context, result.message);
                            }
                        });
                    }else {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }finally{
                    // showLoadingDialog itself posts to the same handler before this thread
                    // starts, so this hide is queued after the dialog is created; it runs even
                    // when the sync throws.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns early until onCreateView has created the lists and adapter. After a rebuild the root
     * department rows are kept as the org base list, as onCreateView keeps them; the group and
     * friend tabs then show their own base list again.
     */
    public void onOrgStructChange() {
        if(elements==null || elementsData==null || adapter==null){
            return;
        }

        try {
            // onInitOrg rewrites `elements` even when another tab is active.
            onInitOrg();
            orgLists.clear();
            for(ContactsElement ele : elements){
                if(ele.getType().equals("dep") && ele.getLevel() == 0){
                    orgLists.add(ele);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (look != 0) search(null);

        adapter.notifyDataSetChanged();
    }

    /**
     * Offers edit and delete for a friends-tab row: level 0 is a contact group and level 1 is a
     * contact.
     */
    private void outGroupItemLongClikListener(final int position){
        final ContactsElement element = elements.get(position);
        String[] items = {"修改", "删除"};

        DialogHelper dialog = new DialogHelper(context);

        DialogHelper.OnChoiceDialogListener listener = new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int whitch) {
                switch (whitch){
                    case 0://修改
                        if (element.getLevel() == 0) {
                            // A group is renamed through the same name dialog used to create
                            // groups.
                            createGroup("修改", element.getId() + "");
                        } else {
                            // A contact is edited in MailContactsActivity with the row passed as
                            // the "update" extra; request code 1003 reloads the tab from the app
                            // caches on return.
                            Intent intent = new Intent(context,MailContactsActivity.class);
                            intent.putExtra("type", "修改");
                            intent.putExtra("update",element);
                            startActivityForResult(intent,1003);
                        }
                        break;
                    case 1://删除
                        // A group can be deleted only when no loaded contact has its id as
                        // group_id.
                        if (element.getLevel()==0){
                            boolean isHave = false;
                            try {

                                for(int j=0;j<friendsData.size();j++){
                                    ContactsElement oge = friendsData.get(j);
                                    if (element.getId() == oge.getGroup_id()) {
                                        isHave = true;
                                        break;
                                    }
                                }

                                if(isHave){
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ApplicationHelper.Alert(context,"该组内还有人员,请先删除组内人员后才能删除该分组");
                                        }
                                    });
                                    return;
                                }

                                // After the server confirms, the row is removed at the position
                                // captured when the menu opened, and the group is dropped from the
                                // app-wide cache.
                                onOutGroupService("删除", element.getId() + "", null, new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            elements.remove(position);
                                            adapter.notifyDataSetChanged();

                                            for(ContactsElement ele : getApp(context).contactsGroups){
                                                if(ele.getId() == element.getId()){
                                                    getApp(context).contactsGroups.remove(ele);
                                                    break;
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        else{
                            // A contact is deleted after confirmation; the success runnable
                            // removes its row and its friendsData entry, then copies friendsData
                            // into the app cache so later loads see the change.
                            String content = "确定要删除联系人: " + element.getName() + " 吗?";
                            DialogHelper dialog = new DialogHelper(context, content);
                            dialog.showDelDialog(new DialogHelper.OnDialogListener() {
                                @Override
                                public void onClick() {
                                    onContactsPersonService("人员删除", element.getId() + "", position, new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                elements.remove(position);
                                                adapter.notifyDataSetChanged();

                                                for(int k=0; k<friendsData.size(); k++){
                                                    ContactsElement ele = friendsData.get(k);
                                                    if(ele.getId() == element.getId()){
                                                        friendsData.remove(k);
                                                        break;
                                                    }
                                                }
                                                getApp(context).contactsUsers.clear();
                                                getApp(context).contactsUsers.addAll(friendsData);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        break;
                }
            }
        };
        dialog.showDialogList(items,listener);
    }

    /**
     * Level-0 rows are contact groups that expand and collapse like group categories; level-1 rows
     * open the contact detail screen with the row and its position, using request code 1003.
     */
    private void outClick(ContactsElement oge, int position) throws Exception{
        if (oge.getLevel()==0){
            if (!oge.isExpanded()){//没展开

                //分组中是否有联系人
                boolean isHaveChildren = false;
                for(ContactsElement el : friendsData){
                    if(oge.getId() == el.getGroup_id()){
                        isHaveChildren = true;
                        break;
                    }
                }
                // An empty group shows a toast and stays collapsed.
                if(!isHaveChildren){
                    Toast.makeText(context, "该分组还没有添加成员!", Toast.LENGTH_SHORT).show();
                    return;
                }

                //展开朋友
                oge.setExpanded(true);
                int i = 1;
                for(ContactsElement ele : friendsData){
                    // Contacts are inserted right after their group in friendsData order.
                    if(ele.getGroup_id() == oge.getId()){
                        elements.add(position + i, ele);
                        i++;
                    }
                }
                adapter.notifyDataSetChanged();
            }
            else{//朋友已经展开
                oge.setExpanded(false);
                ArrayList<ContactsElement> elementsToDel = new ArrayList<ContactsElement>();
                for (int i = position + 1; i < elements.size(); i++) {
                    if (oge.getLevel() >= elements.get(i).getLevel()) {
                        break;
                    }
                    elementsToDel.add(elements.get(i));
                }
                elements.removeAll(elementsToDel);
                adapter.notifyDataSetChanged();
            }
        }
        else{

            Intent intent = new Intent(context, OutContractsDetailActivity.class);
            intent.putExtra("data", oge);
            intent.putExtra("position", position);
            startActivityForResult(intent,1003);

        }
    }

    /**
     * Shows a name dialog for creating ("新建") or renaming ("修改") a contact group; id is null when
     * creating. An empty name only shows a toast, and the name is sent untrimmed.
     */
    private void createGroup(final String type, final String id){
        final EditText et = new EditText(context);
        et.setBackgroundResource(R.drawable.edit_white_border);
        if(type.equals("新建")){
            et.setHint("请输入分组名称");
        }
        else if(type.equals("修改")){
            et.setHint("请输入要修改的分组名称");
        }
        String title = "新建联系人分组";
        int iconId = android.R.drawable.ic_input_add;
        if(type.equals("修改")){
            title = "修改联系人分组名称";
            iconId = android.R.drawable.ic_dialog_info;
        }

        LinearLayout ll = new LinearLayout(context);
        ll.setPadding(20, 30, 20, 30);
        ll.addView(et, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(iconId)
                .setView(ll)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                String name = et.getText().toString();
                                if (!TextUtils.isEmpty(name)) {
                                    onOutGroupService(type, id, name, null);
                                } else {
                                    Toast.makeText(context, "名称不能为空", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton("取消", null).show();
    }

    /**
     * Runs one contact-group request chosen by type: addGroup, deleteGroup, updateGroup or
     * getListGroup. Only the list request shows the loading dialog. A reply code of "0" means
     * success, and all UI changes are posted to the main thread.
     */
    private void onOutGroupService(final String type, final String id, final String name, final Runnable runnable){
        if(type.equals("列表")){
            showLoadingDialog();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map = ServerHelper.createArgsMap(getApp(context), true);
                try {
                    HashMap<String, Object> reqMap = map;
                    String serviceName = "";
                    if (type.equals("新建")) {
                        serviceName = "addGroup";
                        reqMap.put("name", name);
                    }
                    else if (type.equals("删除")) {
                        serviceName = "deleteGroup";
                        reqMap.put("id", id);
                    }
                    else if(type.equals("修改")){
                        serviceName = "updateGroup";
                        reqMap.put("id", id);
                        reqMap.put("name", name);
                    }
                    else if(type.equals("列表")){
                        serviceName = "getListGroup";
                    }
                    // The service name stays empty for any other type string.
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("contacts", serviceName, reqMap, getApp(context));

                    if (!resMap.get("code").toString().equals("0")) {
                        // A failed reply shows the server message, or the default text when the
                        // message is missing or empty.
                        String message = "保存失败";
                        if (resMap.containsKey("message") && !resMap.get("message").toString().equals("")) {
                            message = resMap.get("message").toString();
                        }
                        final String finalMessage = message;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(context, finalMessage);
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A delete runs the caller's runnable, so every delete call
                                    // must pass one; the other types ignore it.
                                    if(type.equals("删除")){
                                        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                                        runnable.run();
                                    }
                                    else if (type.equals("新建")) {
                                        int group_id = Integer.parseInt(resMap.get("id").toString());
                                        // A new group is appended as a level-0 row and the same
                                        // element is added to the app cache.
                                        elements.add(new ContactsElement(group_id, name, 0));
                                        adapter.notifyDataSetChanged();

                                        getApp(context).contactsGroups.add(elements.get(elements.size() - 1));
                                        Toast.makeText(context, "新建成功", Toast.LENGTH_SHORT).show();
                                    }else if(type.equals("修改")){
                                        Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
                                        // A rename updates only the first displayed row whose id
                                        // matches.
                                        for(ContactsElement ele : elements){
                                            if(id.equals("" + ele.getId())){
                                                ele.setName(name);
                                                break;
                                            }
                                        }

                                        adapter.notifyDataSetChanged();
                                    }else if(type.equals("列表")){
                                        // The rows go through Gson twice: serialized to JSON and
                                        // parsed back as ContactsElement objects, so JSON keys map
                                        // onto its fields.
                                        Object[] rowsMap = (Object[]) resMap.get("rows");

                                        Gson gson = Utility.CreateGson();
                                        String rowsStr = gson.toJson(rowsMap);
                                        ArrayList<ContactsElement> dataList = gson.fromJson(rowsStr, new TypeToken<ArrayList<ContactsElement>>() {
                                        }.getType());
                                        elements.clear();
                                        // A fixed row with id 0 comes before the server groups, so
                                        // contacts whose group_id is 0 expand under it.
                                        elements.add(new ContactsElement(0, "我的好友", 0));
                                        elements.addAll(dataList);

                                        adapter.notifyDataSetChanged();

                                        getApp(context).contactsGroups.clear();
                                        getApp(context).contactsGroups.addAll(elements);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (final Exception ex) {
                    Utility.DebugError(ex);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(type.equals("删除")){
                                Toast.makeText(context, "删除失败：" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                            }else if(type.equals("新建")){
                                Toast.makeText(context, "新建失败：" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                            }else if(type.equals("修改")){
                                Toast.makeText(context, "修改失败：" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }finally {
                    // Runs for every type; hideLoadingDialog does nothing when pd is null.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs the contacts list or delete request on a worker thread, with no loading dialog.
     */
    private void onContactsPersonService(final String type, final String id, final int position, final Runnable runnable){
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map = ServerHelper.createArgsMap(getApp(context), true);
                try {
                    HashMap<String, Object> reqMap = map;
                    String serviceName = "";

                    if (type.equals("人员列表")) {
                        serviceName = "getList";
                        // Without a group id the list request returns every contact of the current
                        // user.
                        if(!TextUtils.isEmpty(id)){
                            reqMap.put("group_id", id);
                        }
                    }
                    else if (type.equals("人员删除")) {
                        serviceName = "delete";
                        reqMap.put("id", id);
                    }
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("contacts", serviceName, reqMap, getApp(context));

                    if (!resMap.get("code").toString().equals("0")) {
                        String message = "保存失败";
                        if (resMap.containsKey("message") && !resMap.get("message").toString().equals("")) {
                            message = resMap.get("message").toString();
                        }

                        final String finalMessage = message;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(context, finalMessage);
                            }
                        });

                    } else {
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                try {
                                    if (type.equals("人员删除")) {
                                        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                                        runnable.run();
                                    }else if (type.equals("人员列表")) {
                                        Object[] rowsMap = (Object[]) resMap.get("rows");

                                        Gson gson = Utility.CreateGson();
                                        String rowsStr = gson.toJson(rowsMap);
                                        ArrayList<ContactsElement> dataList = gson.fromJson(rowsStr, new TypeToken<ArrayList<ContactsElement>>(){}.getType());
                                        // Each contact becomes level 1 so the collapse rule treats
                                        // contacts as children of the level-0 group rows.
                                        for(ContactsElement element : dataList){
                                            element.setLevel(1);
                                        }
                                        // friendsData and the app cache are both replaced with the
                                        // fresh list, but the displayed rows are not redrawn here.
                                        friendsData.clear();
                                        friendsData.addAll(dataList);

                                        getApp(context).contactsUsers.clear();
                                        getApp(context).contactsUsers.addAll(dataList);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (final Exception ex) {
                    Utility.DebugError(ex);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only delete failures are reported; list failures are logged only.
                            if(type.equals("人员删除")){
                                Toast.makeText(context, "人员删除失败：" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Routes the toggle buttons to their tab handlers by view id.
     */
    public void onViewClick(View v) {
        if (v.getId() == R.id.tb_org) {
            onOrgButtonClick(v);
        } else if (v.getId() == R.id.tb_group) {
            onGroupButtonClick(v);
        } else if (v.getId() == R.id.tb_friend) {
            onFriendButtonClick(v);
        }
    }

    public void onOrgButtonClick(View v) {
        // b is true only when another tab was active, so tapping the current tab just keeps it
        // checked and changes nothing else.
        boolean b = tb_group.isChecked() || tb_friend.isChecked();
        tb_org.setChecked(true);
        tb_group.setChecked(false);
        tb_friend.setChecked(false);
        look = 0;
        if(b){
            onSelect();
            editSearch.setHint("搜索人员");
            elements.clear();
            for(ContactsElement e : orgLists){
                e.setExpanded(false);
            }
            // Restores the stored top rows, collapsed, without rebuilding the tree.
            elements.addAll(orgLists);
            adapter.setLook(0);
            adapter.notifyDataSetChanged();
        }
    }

    public void onGroupButtonClick(View v) {
       boolean b = tb_org.isChecked() || tb_friend.isChecked();
        tb_org.setChecked(false);
        tb_group.setChecked(true);
        tb_friend.setChecked(false);
        look = 1;
        if(b){
            onSelect();
            editSearch.setHint("搜索群组");
            elements.clear();
            try {
                // Shows the four headers again, reusing groupsData when it is already built.
                onInitGroup();
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter.setLook(1);
            adapter.notifyDataSetChanged();
        }
    }

    public void onFriendButtonClick(View v) {
        boolean b = tb_org.isChecked() || tb_group.isChecked();
        tb_org.setChecked(false);
        tb_group.setChecked(false);
        tb_friend.setChecked(true);
        look = 2;
        if(b){
            onSelect();
            editSearch.setHint("搜索好友");
            elements.clear();
            // May fill the list later, once the background request returns.
            onInitFriend();
            adapter.setLook(2);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the host activity's menu for the active tab; each entry is a map with an optional
     * "img", a "text" and an "onClick" listener. `context` must be a TaskmsgActivity because of
     * the casts at the end.
     */
    @Override
    public void onSelect() {
        Local_user currentUser = (Local_user) getApp(context)
                .getCurrentUser(false);
        Integer disable_chat = currentUser.getDisable_chat(); // 禁止聊天标识,1是禁止;0是允许
        Integer disable_msg_center = currentUser.getDisable_msg_center(); // 禁止消息中心标识,1是禁止;0是允许

        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<>();
        if (look == 0) {
            // Adding friends is offered only when the flag is non-null and equals 1.
            if (currentUser.getAllow_add_friend() != null && currentUser.getAllow_add_friend() == 1) {
                Map<String, Object> map = new HashMap<>();
                map.put("img", R.drawable.icon_add);
                map.put("text", "添加好友");
                map.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, FindUserActivity.class);
                        startActivity(intent);
                    }
                });

                moreMenuList.add(map);
            }

            Map<String, Object> mapSync = new HashMap<>();
            mapSync.put("text", "刷新");
            mapSync.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    syncOrgInfo();
                }
            });
            moreMenuList.add(mapSync);

        } else if (look == 1) {

            Map<String, Object> mapSync = new HashMap<>();
            mapSync.put("text", "刷新");
            mapSync.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Refreshing groups clears groupsData so onInitGroup rebuilds it from the
                    // current org data and the user's groups; no server request is made.
                    groupsData.clear();
                    try {
                        onInitGroup();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adapter.setLook(1);
                    adapter.notifyDataSetChanged();
                }
            });
            moreMenuList.add(mapSync);

            // Creating groups is offered only when the user's create_group flag is 1.
            if (currentUser.getCreate_group() == 1) {
                Map<String, Object> mapAdd = new HashMap<>();
                mapAdd.put("img", R.drawable.icon_add);
                mapAdd.put("text", "新建群组");
                mapAdd.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, NewGroupActivity.class);
                        intent.putExtra("type", "user");
                        startActivity(intent);
                    }
                });
                moreMenuList.add(mapAdd);
            }
            if (currentUser.getAllow_add_friend() != null && currentUser.getAllow_add_friend() == 1) {
                Map<String, Object> mapAdd = new HashMap<>();
                mapAdd.put("img", android.R.drawable.ic_menu_search);
                mapAdd.put("text", "查找群");
                mapAdd.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, FindGroupActivity.class);
                        startActivity(intent);
                    }
                });
                moreMenuList.add(mapAdd);
            }

        } else if (look == 2) {
            Map<String, Object> mapSync = new HashMap<>();
            mapSync.put("text", "刷新");
            mapSync.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Refresh starts both requests at once; they finish in any order and each
                    // updates its own list.
                    onOutGroupService("列表", null, null, null);
                    onContactsPersonService("人员列表", null, 0, null);
                }
            });
            moreMenuList.add(mapSync);

            Map<String, Object> mapAddGruop = new HashMap<>();
            mapAddGruop.put("text", "添加分组");
            mapAddGruop.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createGroup("新建", null);
                }
            });
            moreMenuList.add(mapAddGruop);

            Map<String, Object> mapAddContract = new HashMap<>();
            mapAddContract.put("text", "添加联系人");
            mapAddContract.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, MailContactsActivity.class);
                    // Returning with RESULT_OK reloads the friends tab from the app caches.
                    startActivityForResult(intent, 1003);
                }
            });
            moreMenuList.add(mapAddContract);
        }

        ((TaskmsgActivity) this.context).createMoreMenu(moreMenuList);
        ((TaskmsgActivity) this.context).changeTitle(title);
    }

    /**
     * Back presses are handled by the host activity.
     */
    @Override
    public void onBackKey() {
        TaskmsgActivity activity = (TaskmsgActivity) context;
        activity.onBackKey();
    }

    /**
     * Only request 1003 with RESULT_OK is handled; it reloads the contact groups collapsed and the
     * contacts from the app caches, whatever they hold at that moment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1003:
                    elements.clear();
                    elements.addAll(getApp(context).contactsGroups);
                    for (ContactsElement element : elements) {
                        element.setExpanded(false);
                    }
                    adapter.notifyDataSetChanged();

                    friendsData.clear();
                    friendsData.addAll(getApp(context).contactsUsers);
                    break;
            }
        }
    }


    /**
     * The dialog is created inside a posted runnable, so pd is assigned on the main thread and
     * this can be called from any thread once handler exists.
     */
    private void showLoadingDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = DialogHelper.showDialog(context, "刷新中...", true);
            }
        });
    }

    /**
     * pd is cleared after dismissing, so later calls do nothing; an exception while dismissing is
     * printed and still clears pd.
     */
    private void hideLoadingDialog() {
        try {

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            pd = null;
        }
    }


    /**
     * Registers the receiver for the org-structure-change broadcast through the app's
     * BroadcastHelper.
     */
    private void initReceiver(){
        receiver = new Receiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorderio.parent.orgStructChange");
        BroadcastHelper.registerAppReceiver(context, receiver, filter);
    }

    /**
     * The receiver is unregistered through the host activity and set to null, so a second call
     * skips this step.
     */
    @Override
    public void onDestroyView() {
        if (receiver != null) {
            ((TaskmsgActivity)context).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroyView();
    }

    public Receiver receiver = null;
    /**
     * When the org structure changes, groupsData is cleared; the group tab is rebuilt at once only
     * if it is active, otherwise the next onInitGroup rebuilds it because the list is empty. The
     * org tab is not touched here.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String state = intent.getStringExtra("args");

            if (action.equals("com.dorderio.parent.orgStructChange")) {//同步了群组

                groupsData.clear();
                if(look == 1){
                    try {
                        onInitGroup();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adapter.setLook(1);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
