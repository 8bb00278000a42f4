/*
 * Removes one member from a group on a background thread and keeps the screen and the cached data
 * in step. It sends the group id from the outer listener and the member's id to
 * "group/deleteUser". On code "0" it posts the visible changes to the UI thread, rebuilds the
 * member id array without that user, stores the array and the server-returned group name, and then
 * records a notice message. Any other code does nothing, and an exception produces a "保存失败：" alert
 * with the exception's message.
 */
package com.dorderio.parent.ui.contact;

import android.content.Context;
import android.view.View;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;

class RemoveUserTask implements Runnable {
    final GroupViewItemClickListener outer;
    final Element element;
    final MeansApplication app;
    final View view;
    final Context context;

    RemoveUserTask(GroupViewItemClickListener outer, Element element, MeansApplication app, View view, Context context) {
        this.outer = outer;
        this.element = element;
        this.app = app;
        this.view = view;
        this.context = context;
    }

    public void run() {
        try {
            HashMap<String, Object> reqParam = new HashMap<String, Object>();
            reqParam.put("groupId", outer.groupId);
            // The endpoint takes a list, but here it always carries a single id converted to a
            // string.
            reqParam.put("userIdList", "" + element.getId());

            HashMap<String, Object> responseContentHashMap =
                    ServerHelper.RequestService("sys", "group/deleteUser", reqParam, app);

            if (responseContentHashMap.get("code").toString().equals("0")) {
                // The server returns the group name, which is applied both to the screen and to
                // the stored group. A missing "groupName" key throws, and the catch turns that
                // into the failure alert.
                final String groupName = responseContentHashMap.get("groupName").toString();

                // The element is removed on the UI thread via post, together with the notify.
                view.post(new Runnable() {
                    public void run() {
                        // This runs inside view.post because the adapter's list and the activity
                        // title can only be changed safely on the UI thread. The captured
                        // groupName is final for this reason.
                        outer.activity.changeGroupName(groupName);

                        outer.adapter.getElements().remove(element);
                        outer.adapter.notifyDataSetChanged();
                    }
                });


                Group _group = outer.activity.getGroupData();
                int[] users = _group.getUsers();
                // copy the member list without the removed user
                int[] _newUsers = new int[users.length - 1];
                int _newUserIndex = 0;
                // Example: users {5, 8, 9} with removed id 8 gives a two-slot array filled with 5
                // and then 9. If the id is absent, the third copy overruns the array and the
                // exception reaches the catch.
                for (int i = 0; i < users.length; i++) {
                    boolean _removed = false;
                    if (element.getId() == users[i]) _removed = true;
                    if (!_removed) {
                        _newUsers[_newUserIndex] = users[i];
                        _newUserIndex++;
                    }
                }

                Local_user localUser = app.getCurrentUser(false);
                // When the user's groups map holds this group under its id as a string, the cached
                // object is updated and the contact tree is told to refresh. Otherwise only the
                // activity's own group object is changed.
                if (localUser.getGroups() != null && localUser.getGroups().get(""+_group.getId()) != null) {
                    Group _cachedGroup = (Group)localUser.getGroups().get(""+_group.getId());
                    _cachedGroup.setUsers(_newUsers);
                    _cachedGroup.setName(groupName);
                    BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.orgStructChange", "");
                } else {
                    _group.setUsers(_newUsers);
                    _group.setName(groupName);
                }

                MessageHelper.setMessageStatus(1);

                // The notice is built from the member's display name and the group type, id and
                // name read from _group after the update above.
                MessageHelper.insertNoticeMessage(app, "您将" + UserHelper.getUserNameById(element.getId(), context, null) + "移出群聊",
                        _group.getType(), _group.getId(), _group.getName(), null);


            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
            // The alert also covers exceptions raised after the server has already removed the
            // member.
            ApplicationHelper.Alert(context, "保存失败：" + ex.getMessage());
        }
    }
}
