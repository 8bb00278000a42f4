/*
 * Handles taps on rows of the user-finder list. It reads the tapped FriendElement from the adapter
 * and checks whether its id is a key in the "friends" map held in the application's org data. A
 * friend is opened in the user view; anyone else opens ViewFriendUserActivity in "apply" mode.
 */
package com.dorderio.parent.ui.contact;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;

public class FinderItemClickListener implements AdapterView.OnItemClickListener {
    private FinderAdapter finderAdapter;
    private FindUserActivity act;

    public FinderItemClickListener(FinderAdapter finderAdapter, FindUserActivity act) {
        this.finderAdapter = finderAdapter;
        this.act = act;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Friend ids are stored as string keys, so the lookup below turns the int id into a string
        // with "" + id.
        FriendElement element = (FriendElement) this.finderAdapter.getItem(i);

        //如果该用户是我的好友，则可以直接查看该用户
        if (Utility.GetApplication(act).getOrg().containsKey("friends")
                && ((HashMap<String, Object>) Utility.GetApplication(act).getOrg().get("friends")).containsKey("" + element.getId())) {
            ApplicationHelper.viewUser(view.getContext(), element.getId());
        }else{
            //如果该用户不是我的好友，则打开申请界面
            Intent intent = new Intent();
            intent.setClass(act, ViewFriendUserActivity.class);
            intent.putExtra("userid", element.getId());
            intent.putExtra("mode", "apply");
            act.startActivity(intent);
        }
    }
}
