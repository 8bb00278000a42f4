/*
 * Handles being logged in elsewhere by broadcasting loginOther, clearing the application's current
 * user and quitting the service; the incoming message text is ignored.
 */
package com.dorderio.parent.push.listener;

import com.dorderio.parent.push.CoreService;
import com.dorderio.parent.push.PushMessageListener;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.Utility;

public class LoginOnOtherListener extends PushMessageListener {

    public LoginOnOtherListener(CoreService service) {
        super(service);
    }

    public void onReceiveMsg(String msg){
        Utility.DebugMsg("账号在别处登录");
        BroadcastHelper.getInstance().sendNativeBroadcast(service, "com.dorderio.parent.push.loginOther", null);
        // The broadcast is sent before this block, so receivers are told even if clearing the user
        // or quitting throws.
        try {
            //取消本地用户
            Utility.DebugMsg("push service注销" + service.getLoginName());
            Utility.GetApplication(service).setCurrentUser(null);
            service.quit();
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }
}
