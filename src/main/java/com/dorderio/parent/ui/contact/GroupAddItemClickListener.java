/*
 * Handles taps on the group-member grid. Outside delete mode the grid ends with the add button and
 * then the delete button. The add button gathers the ids of all user elements into a comma list
 * and opens the user selector with them. The delete button toggles the adapter's delMode, removing
 * the add button on entry and restoring it before the delete button on exit. In delete mode,
 * tapping a member removes it within limits; otherwise tapping a member opens that user.
 */
package com.dorderio.parent.ui.contact;

import android.view.View;
import android.widget.AdapterView;

import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.Utility;

public class GroupAddItemClickListener implements AdapterView.OnItemClickListener {
    private GroupAddAdapter adapter;

    public GroupAddItemClickListener(GroupAddAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Element element = (Element) adapter.getItem(i);
        //如果点击的是增加按钮
        if (element.getType().equals("btnAdd")) {
            //获取已选择的群组成员
            String userIds = "";
            for (Element el : adapter.getElements()) {
                if (el.getType().equals("user"))
                    userIds += "," + el.getId();
            }
            if (!userIds.equals(""))
                userIds = userIds.substring(1);
            //打开用户选择界面
            ApplicationHelper.openUserSelector(view.getContext(), "添加成员", userIds, null, false, false, 1000);
        } else if (element.getType().equals("btnDel")) {
            //点击的是删除按钮
            //如果已经是删除状态
            if (adapter.delMode) {
                adapter.delMode = false;
                //重新加入加号按钮
                adapter.getElements().add(adapter.getCount() - 1, new Element("btnAdd", "", 0,0,0, false, false, 0, 0));
                adapter.notifyDataSetChanged();
            } else if (adapter.getCount() > 2) {
                adapter.delMode = true;
                adapter.getElements().remove(adapter.getCount() - 2);
                adapter.notifyDataSetChanged();
            }
        } else if (element.getType().equals("user")) {
            if (adapter.delMode) {
                //处于删除状态
                //如果点击的是自己，不能删除
                if (element.getId() == Utility.GetApplication(view.getContext()).getCurrentUser(false).getUser_id().intValue()) {
                    ApplicationHelper.toastShort(view.getContext(), "您不能删除自己");
                } else if (adapter.getElements().size() <= 4) {
                    //群组人员必须至少为3人
                    ApplicationHelper.toastShort(view.getContext(), "至少保留3个参与者");
                } else {
                    adapter.getElements().remove(element);
                    adapter.notifyDataSetChanged();
                }
            } else {
                //非删除状态查看成员信息
                ApplicationHelper.viewUser(view.getContext(), element.getId());
            }
        }

    }
}
