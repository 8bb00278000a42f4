/*
 * Reacts to the server's login result: a loginRet broadcast is always sent first, then a few
 * result codes trigger follow-up actions on the service and on the application's current user.
 */
package com.dorderio.parent.push.listener;

import com.google.gson.Gson;
import com.dorderio.parent.im.messages.LoginRetMsg;
import com.dorderio.parent.push.CoreService;
import com.dorderio.parent.push.PushMessageListener;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.Utility;

public class LoginListener extends PushMessageListener {

    public LoginListener(CoreService service) {
        super(service);
    }

    public void onReceiveMsg(String msg) {
        Gson gson = Utility.CreateGson(true);
        LoginRetMsg loginRetMsg = gson.fromJson(msg, LoginRetMsg.class);
        int code = loginRetMsg.getCode();

        Utility.DebugMsg("CoreServer登录结果：" + code);
        // A success code without an org is answered by broadcasting the service's stored
        // lastLoginRet as JSON in place of the raw message; every other result is passed on
        // unchanged.
        if(code == 0 && loginRetMsg.getOrg() == null)
        {
            BroadcastHelper.getInstance().sendNativeBroadcast(service, "com.dorderio.parent.push.loginRet", Utility.CreateGson().toJson(service.lastLoginRet));
        } else{
            BroadcastHelper.getInstance().sendNativeBroadcast(service, "com.dorderio.parent.push.loginRet", msg);
        }
        if (code == 10)//新版本，需要强制下载升级
        {
            BroadcastHelper.getInstance().sendNativeBroadcast(service, "com.dorderio.parent.push.newVersion", loginRetMsg.getDownAddress());
        } else if (code == 13)//密码错误,需要删除当前的用户
        {
            service.setStatus(com.dorderio.parent.push.CoreService.STATUS_LOGINFAIL);
            service.setLoginFailReason("密码错误");
            //删除用户
            Utility.GetApplication(service).setCurrentUser(null);
        } else if (code == 502)//已在别处登陆，停止服务
        {
            service.setStatus(com.dorderio.parent.push.CoreService.STATUS_LOGINFAIL);
            service.setLoginFailReason("已在别处登录");
            LoginOnOtherListener lisener = new LoginOnOtherListener(service);
            // Delegates to LoginOnOtherListener, which clears the current user and quits the
            // service; it ignores its argument, so an empty string is passed.
            lisener.onReceiveMsg("");
        }else if (code == 2017) {//登录进私有云
            Utility.GetApplication(service).setPrivateService(msg);
            service.setStatus(com.dorderio.parent.push.CoreService.STATUS_LOGINFAIL);
            service.setLoginFailReason("私有云组织登录");
            // The raw login message has already been saved as the private service setting before
            // the service logs in again with false and a null argument.
            service.onPriLogin();
            service.login(false, null);
        }
    }
}
