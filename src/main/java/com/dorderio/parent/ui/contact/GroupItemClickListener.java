/*
 * Opens the chat for a tapped group row and then closes the list screen. The row's category label
 * is mapped to the chat type that openChat expects.
 */
package com.dorderio.parent.ui.contact;

import android.view.View;
import android.widget.AdapterView;

import com.dorderio.parent.util.ApplicationHelper;

public class GroupItemClickListener implements AdapterView.OnItemClickListener {
	private ListGroupActivity activity;
	
	private GroupAdapter groupAdapter;

	public GroupItemClickListener(ListGroupActivity activity, GroupAdapter groupAdapter) {
		this.groupAdapter = groupAdapter;
		this.activity = activity;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        GroupElement element = (GroupElement) groupAdapter.getItem(position);
        String groupType = element.getType();
        // "个人群组" rows use their own itemType. "我的部门" maps to "dep" and "系统群组" maps to "role". Any
        // other label is passed through unchanged.
        if (groupType.equals("个人群组")){
            groupType = element.itemType;
        } else if (groupType.equals("我的部门")){
            groupType = "dep";
        }else if (groupType.equals("系统群组")){
            groupType = "role";
        }
        int groupId = element.getId();
        ApplicationHelper.openChat(view.getContext(), null,
                groupType, "" + groupId, element.getName(), null, null);

        // Finishing the activity takes the user from the list straight into the chat, and
        // back-navigation will not return here.
        activity.finish();
    }
}
