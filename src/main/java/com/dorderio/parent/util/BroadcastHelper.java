/*
 * Defines the intent action strings the app uses for push, local and server events, and sends
 * broadcasts or registers receivers for them. The String form of sendNativeBroadcast broadcasts
 * the intent with one args extra and also calls a JavaScript handler in each WebViewActivity in
 * the application's activity list, escaping args so it stays inside a single-quoted string. The
 * array form only broadcasts. registerAppReceiver limits receivers to this app's own broadcasts
 * and picks the mechanism by Android version. The instance is a lazily created singleton, while
 * the constants and registerAppReceiver are static.
 */
package com.dorderio.parent.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.ui.WebViewActivity;

/**
 * Has no instance fields; the singleton serves only to reach the two sendNativeBroadcast methods.
 */
public class BroadcastHelper {

    //收推送消息广播
    //1. 登陆结果广播
    public static final String PushBroadcast_LoginRet = "com.dorderio.parent.push.loginRet";
    //2.1 app消息广播
    public static final String PushBroadcast_Msg = "com.dorderio.parent.push.msg";
    //2.2 app未读消息数量变化广播
    public static final String NativeBroadcast_AppUnreadCountChange = "com.dorderio.parent.appUnreadCountChange";
    //3. 在其他设备上登录了
    public static final String PushBroadcast_LoginOther = "com.dorderio.parent.push.loginOther";
    //4. 网络异常广播
    public static final String PushBroadcast_LoginError = "com.dorderio.parent.push.loginError";
    //5. 转为在线广播
    public static final String PushBroadcast_Online = "com.dorderio.parent.push.online";
    //6. 转为离线广播
    public static final String PushBroadcast_Offline = "com.dorderio.parent.push.offline";
    //7.1 用户联系人信息支持变化广播
    public static final String PushBroadcast_UpdateContact = "com.dorderio.parent.push.updateContact";
    //7.2 组织架构变化
    public static final String PushBroadcast_OrgStructChange = "com.dorderio.parent.push.orgStructChange";
    //7.3 新版本广播
    public static final String PushBroadcast_NewVersion = "com.dorderio.parent.push.newVersion";
    //8. 用户在别处被删除,即用户被删除,自己被踢下线了
    public static final String PushBroadcast_UserOnDelete = "com.dorderio.parent.push.userOnDelete";

    //1. 登陆结果广播
    public static final String NativeBroadcast_Login = "com.dorderio.parent.login";
    //2. 登出结果广播
    public static final String NativeBroadcast_Logout = "com.dorderio.parent.logout";
    //3. 改变密码广播
    public static final String NativeBroadcast_ChangePassword = "com.dorderio.parent.changePassword";
    //4. 切换登陆机构编码
    public static final String NativeBroadcast_ChangeLoginOrgCode = "com.dorderio.parent.changeLoginOrgCode";
    //5. 本地设置改变广播，如推送内容设置改变、提示声音、震动广播等
    public static final String NativeBroadcast_LocalSettingChange = "com.dorderio.parent.localSettingChange";
    //6. 改变头像
    public static final String NativeBroadcast_ChangeSelfHead = "com.dorderio.parent.changeSelfHead";
    //7  改变座右铭
    public static final String NativeBroadcast_ChangeMotto = "com.dorderio.parent.changeSelfMotto";
    //8  改变个人信息
    public static final String NativeBroadcast_ChangeSelfContact = "com.dorderio.parent.changeSelfContact";

    //native发给web的广播

    //1. 用户点击头像等跳转到docview广播，详情点击查看俩个字的广播
    public static final String NativeBroadcast_ChatMsgView = "com.dorderio.parent.chatMsgView";
    //2. 群聊天界面主动退出广播
    public static final String NativeBroadcast_ChatMsgCallQuit = "com.dorderio.parent.chatMsgCallQuit";
    //3. 群聊天界面呼叫广播
    public static final String NativeBroadcast_ChatMsgCall = "com.dorderio.parent.chatMsgCall";
    //4  发送聊天消息成功广播
    public static final String NativeBroadcast_SendChatMsgSuccess = "com.dorderio.parent.sendChatMsgSuccess";
    //5  发送聊天消息失败广播
    public static final String NativeBroadcast_SendChatMsgFail = "com.dorderio.parent.sendChatMsgFail";
    //6  清除私有消息对应缓存广播
    public static final String NativeBroadcast_ClearPrivateCache = "com.dorderio.parent.clearPrivateCache";
    //7  群组删除广播
    public static final String NativeBroadcast_GroupDelete = "com.dorderio.parent.groupDelete";
    //8  切换到消息界面广播
    public static final String NativeBroadcast_RebackMessageTab = "com.dorderio.parent.rebackMessageTab";
    //9  微信支付
    public static final String NativeBroadcast_WxResult = "com.dorderio.parent.wxresult";
    //10 工作圈
    public static final String NativeBroadcast_Workcircle = "com.dorderio.parent.workcircle";
    //11 其他应用发给当前app广播
    public static final String NativeBroadcast_AppChange = "com.dorderio.parent.appChange";

    //发web的广播
    public static final String ServerBroadcast_ChatMsg = "com.dorderio.parent.chatMsg";
    /**
     * The server actions drop the push segment: ServerBroadcast_UpdateContact is
     * com.dorderio.parent.updateContact, while PushBroadcast_UpdateContact is
     * com.dorderio.parent.push.updateContact. Receivers must filter on the exact action they mean.
     */
    public static final String ServerBroadcast_AppMsg = "com.dorderio.parent.appMsg";
    public static final String ServerBroadcast_UpdateContact = "com.dorderio.parent.updateContact";
    public static final String ServerBroadcast_OrgStructChange = "com.dorderio.parent.orgStructChange";

    //附件下载
    public static final String ServerBroadcast_AttachmentDownloadStart = "com.dorderio.parent.attachmentDownloadStart";
    /**
     * Each transfer kind in this class has the same four stages: start, progress, fail and finish.
     */
    public static final String ServerBroadcast_AttachmentDownloadProgress = "com.dorderio.parent.attachmentDownloadProgress";
    public static final String ServerBroadcast_AttachmentDownloadFail = "com.dorderio.parent.attachmentDownloadFail";
    public static final String ServerBroadcast_AttachmentDownloadFinish = "com.dorderio.parent.attachmentDownloadFinish";

    /**
     * The ById set has progress, fail and finish actions, but no start action.
     */
    public static final String ServerBroadcast_AttachmentDownloadProgressById = "com.dorderio.parent.attachmentDownloadProgressById";
    public static final String ServerBroadcast_AttachmentDownloadFailById = "com.dorderio.parent.attachmentDownloadFailById";
    public static final String ServerBroadcast_AttachmentDownloadFinishById = "com.dorderio.parent.attachmentDownloadFinishById";

    //文件上传(七牛)
    public static final String ServerBroadcast_AttachmentUploadStart = "com.dorderio.parent.attachmentUploadStart";
    public static final String ServerBroadcast_AttachmentUploadProgress = "com.dorderio.parent.attachmentUploadProgress";
    public static final String ServerBroadcast_AttachmentUploadFail = "com.dorderio.parent.attachmentUploadFail";
    public static final String ServerBroadcast_AttachmentUploadFinish = "com.dorderio.parent.attachmentUploadFinish";

    //文件上传(tdt)
    public static final String ServerBroadcast_AttachHttpUploadStart = "com.dorderio.parent.attachHttpUploadStart";
    public static final String ServerBroadcast_AttachHttpUploadProgress = "com.dorderio.parent.attachHttpUploadProgress";
    public static final String ServerBroadcast_AttachHttpUploadFail = "com.dorderio.parent.attachHttpUploadFail";
    public static final String ServerBroadcast_AttachHttpUploadFinish = "com.dorderio.parent.attachHttpUploadFinish";

    //聊天多媒体
    public static final String ServerBroadcast_ChatFileStart = "com.dorderio.parent.chatFileStart";
    public static final String ServerBroadcast_ChatFileProgress = "com.dorderio.parent.chatFileProgress";
    public static final String ServerBroadcast_ChatFileFail = "com.dorderio.parent.chatFileFail";
    public static final String ServerBroadcast_ChatFileFinish = "com.dorderio.parent.chatFileFinish";

    /**
     * Holder is loaded, and INSTANCE built, only when getInstance first touches it, so creating
     * the singleton waits until first use.
     */
    private static class Holder {

        private static BroadcastHelper INSTANCE = new BroadcastHelper();
    }

    /**
     * Private constructor: outside this class, getInstance is the way to obtain an instance.
     */
    private BroadcastHelper() {
    }

    // JVM本身就会保证多线程场景下INSTANCE的初始化是安全的
    public static final BroadcastHelper getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 注册只接收本应用广播的接收器；早于 Android 13 时，发送方须持有本应用的签名级权限
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from API 33. Older versions guard the receiver with a
        // permission named after the package plus .DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, for
        // example com.dorderio.parent.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION for that package.
        // The null handler makes onReceive run on the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Sends the intent to registered receivers first, then mirrors the event into JavaScript. The
     * intent carries args unchanged, while the script gets the escaped form.
     */
    public void sendNativeBroadcast(Context context, String action, String args) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("args", args);

        context.sendBroadcast(intent);
        MeansApplication app = Utility.GetApplication(context);
        // Each WebViewActivity in the list gets the call, not just the first. For action
        // com.dorderio.parent.login and args ok, the script is oncom.dorderio.parent.login('ok').
        for (Activity act : app.activities) {
            if (act instanceof WebViewActivity) {
                WebViewActivity webViewActivity = ((WebViewActivity) act);
                // For a null args, escapeJs returns null and string concatenation turns it into
                // the text null, so the script receives 'null'.
                WebHelper.CallJs(webViewActivity.webView,
                         "on" + action + "('" + escapeJs(args) + "')");
            }
        }
    }

    //转义参数，使其只能作为js单引号字符串的内容
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first; escaping quotes first would let the added backslashes be
        // doubled too, which would free the quote. Example: input a'b\ becomes a'b\\ after the
        // first replace and a\'b\\ after the second. Line breaks become \n and \r escapes, so the
        // literal stays on one line.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Only broadcasts, with no WebView call. argValues must be at least as long as argNames, with
     * name i paired with value i. An empty argNames sends an intent with no extras.
     */
    public void sendNativeBroadcast(Context context, String action, String[] argNames, String[] argValues) {
        Intent intent = new Intent();
        intent.setAction(action);
        for (int i = 0; i < argNames.length; i++) {
            intent.putExtra(argNames[i], argValues[i]);
        }

        context.sendBroadcast(intent);

    }
}
