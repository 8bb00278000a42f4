/*
 * Shows an action menu when a group row is long-pressed and runs the chosen action. The menu
 * entries depend on the row's type and itemType. The same index in onClick means a different
 * action for "app" rows than for "user" or "temp" rows. Server actions go to GroupElement's
 * helpers on a new thread, because those helpers block on a network request.
 */
package com.dorderio.parent.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.Utility;

public class GroupItemLongClickListener implements AdapterView.OnItemLongClickListener {
	private GroupAdapter groupAdapter;
	
	public GroupItemLongClickListener(GroupAdapter groupAdapter) {
		this.groupAdapter = groupAdapter;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
        final GroupElement element = (GroupElement) groupAdapter.getItem(position);
        final Context context = view.getContext();
        final MeansApplication app = Utility.GetApplication(context);
        String[] menus = null;

        // Personal "user" or "temp" groups get view, then delete (if isMine) or quit, then cancel
        // favorite. "app" groups get view and cancel favorite. Any other category gets only view.
        // A "个人群组" row whose itemType matches none of these leaves menus null when it is handed to
        // the dialog.
        if (element.getType().equals("个人群组")) {
            if (element.itemType.equals("user") || element.itemType.equals("temp")) {
                menus = new String[3];
                menus[0] = "查看群组";
                menus[1] = element.isMine() ? "删除群组" : "退出群组";
                menus[2] = "取消群收藏";
            }else if (element.itemType.equals("app")){
                menus = new String[2];
                menus[0] = "查看群组";
                menus[1] = "取消群收藏";
            }
        }else{
            menus = new String[1];
            menus[0] = "查看群组";
        }

        DialogHelper dialog = new DialogHelper(view.getContext());
        dialog.showDialogList(menus, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int selectedPosition) {
                switch (selectedPosition) {
                    case 0:
                        // Uses the same label-to-type mapping as the tap listener, so both entry
                        // points pass the same group type.
                        String groupType = element.getType();
                        if (groupType.equals("个人群组")) {
                            groupType = element.itemType;
                        } else if (groupType.equals("我的部门")) {
                            groupType = "dep";
                        } else if (groupType.equals("系统群组")) {
                            groupType = "role";
                        }
                        Intent intent = new Intent(context, VIewGroupChat.class);
                        // The id is passed as a string extra, for example 42 becomes "42".
                        intent.putExtra("groupId", "" + element.getId());
                        intent.putExtra("groupType", groupType);
                        context.startActivity(intent);
                        break;
                    case 1:
                        // For "app" rows the second entry is "取消群收藏", so index 1 must cancel the
                        // favorite rather than delete or quit.
                        if (element.itemType.equals("app")){
                            new Thread(new Runnable() {
                                public void run() {
                                    GroupElement.cancelFavoriteGroup(element.getId(), app, context);
                                }
                            }).start();
                        }else {
                            new Thread(new Runnable() {
                                public void run() {
                                    // isMine decides between deleteGroup and quitGroup, matching
                                    // the "删除群组" or "退出群组" label that was shown at index 1.
                                    if (element.isMine())
                                        GroupElement.deleteGroup(element.itemType, element.getId(), app, context);
                                    else
                                        GroupElement.quitGroup(element.itemType, element.getId(), app, context);
                                }
                            }).start();
                        }
                        break;
                    // Index 2 exists only in the three-entry menu for "user" and "temp" rows.
                    case 2:
                        new Thread(new Runnable() {
                            public void run() {
                                GroupElement.cancelFavoriteGroup(element.getId(), app, context);
                            }
                        }).start();
                        break;
                }
            }
        });
		// Returning true consumes the long press, so the row's item click does not also fire.
		return true;
	}

}
