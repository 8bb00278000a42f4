package com.dorderio.parent.ui.contact;

import android.view.View;
import android.widget.AdapterView;

import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.util.Utility;

/**
 * Member grid of an existing group: in delete mode a tapped member (not yourself, with more than
 * three remaining) is removed on the server through RemoveUserTask; every other tap is handled as
 * in a new group's grid.
 */
public class GroupViewItemClickListener implements AdapterView.OnItemClickListener {
    /** The screen that shows the group. */
    public interface GroupView {
        /**
         * Takes the group's new name.
         */
        void changeGroupName(String groupName);

        Group getGroupData();
    }

    final Object groupId;
    final GroupAddAdapter adapter;
    final GroupView activity;

    public GroupViewItemClickListener(GroupView activity, GroupAddAdapter adapter, Object groupId) {
        this.activity = activity;
        this.adapter = adapter;
        this.groupId = groupId;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Element element = (Element) adapter.getItem(i);
        // Size counts the button cells too: with btnAdd and btnDel both present, 5 cells means 3
        // members, the fewest from which a removal goes ahead.
        if (adapter.delMode && element.getType().equals("user")
                && element.getId() != Utility.GetApplication(view.getContext()).getCurrentUser(false).getUser_id().intValue()
                && adapter.getElements().size() > 4) {
            // The server call runs on its own thread.
            new Thread(new RemoveUserTask(this, element, Utility.GetApplication(view.getContext()), view, view.getContext())).start();
        } else {
            // Taps that do not qualify for removal, including every tap outside delete mode, get
            // the new-group handling.
            new GroupAddItemClickListener(adapter).onItemClick(adapterView, view, i, l);
        }
    }
}
