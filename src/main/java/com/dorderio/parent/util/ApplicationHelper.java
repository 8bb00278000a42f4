/*
 * Static helpers that start the app's screens by packing arguments into intent extras and calling
 * startActivity or CommonUtils.launchActivityForResult. They also show toasts and dialogs and
 * answer system-state questions. The chat, template and detail openers first finish the first
 * matching activity found in the application's activity list, so the new screen replaces it.
 * Toast, Alert and Confirm work from any thread: when the caller has no looper they prepare one,
 * show the UI, arrange for that looper to quit, and block in Looper.loop until it does. Several
 * methods cast the Context to Activity, so they need an activity as caller.
 */
package com.dorderio.parent.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.service.StartupBroadcastReceiver;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.BlankActivity;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.chat.ChatActivity;
import com.dorderio.parent.ui.chat.ShowImageActivity;
import com.dorderio.parent.ui.contact.SelectDepActivity;
import com.dorderio.parent.ui.contact.SelectRoleActivity;
import com.dorderio.parent.ui.contact.SelectUserActivity;
import com.dorderio.parent.ui.contact.VIewGroupChat;
import com.dorderio.parent.ui.contact.ViewUserActivity;
import com.dorderio.parent.ui.map.MapActivity;
import com.dorderio.parent.ui.renxin.RenXinDetailActivity;
import com.dorderio.parent.ui.renxin.RenXinTemplateDetailActivity;
import com.dorderio.parent.ui.webrtc.ConverseActivity;
import com.dorderio.parent.ui.webrtc.ConverseGroupActivity;
import com.photoselector.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * No fields besides two constants, and every method is static.
 */
public class ApplicationHelper {

    /**
     * Starts BlankActivity without expecting a result; the four arguments travel as the extras
     * url, defaultBackText, defaultTitle and isRemote.
     */
    public static void openBlankWindow(Context context, String url, String defaultBackText,
                                       String defaultTitle, boolean isRemote) {
        Intent intent = new Intent();
        intent.setClass(context, BlankActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("defaultBackText",defaultBackText);
        intent.putExtra("defaultTitle",defaultTitle);
        intent.putExtra("isRemote",isRemote);
        context.startActivity(intent);
    }

    /**
     * Uses the same extras as openBlankWindow, but before launching it stores callBackFunctionName
     * under requestCode in the caller's resultProcessor, so the mapping is in place by the time a
     * result for that request code arrives.
     */
    public static void openBlankWindowForResult(Context context,
                                                String url, String defaultBackText, String defaultTitle,
                                                boolean isRemote, int requestCode ,String callBackFunctionName) {
        Intent intent = new Intent();
        intent.setClass(context, BlankActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("defaultBackText",defaultBackText);
        intent.putExtra("defaultTitle",defaultTitle);
        intent.putExtra("isRemote",isRemote);
        BaseActivity bAct;
        // Precondition: context must be a TaskmsgActivity or a BlankActivity. Any other type
        // reaches the BlankActivity cast and throws ClassCastException.
        if(context instanceof TaskmsgActivity){
            bAct = (TaskmsgActivity) context;
        }else{
            bAct = (BlankActivity) context;
        }
        bAct.resultProcessor.put(requestCode,callBackFunctionName);
        CommonUtils.launchActivityForResult((Activity) context, intent, requestCode);
    }

    /**
     * Note the parameter order, longitude before latitude; both are sent as double extras under
     * those names.
     */
    public static void openMap(Context context, double longitude, double latitude) {
        Intent intent = new Intent();
        intent.setClass(context, MapActivity.class);
        intent.putExtra("longitude", longitude);
        intent.putExtra("latitude", latitude);
        context.startActivity(intent);
    }

    public static void openImage(Context context, String imagePath) {
        // Delegates with type null, so the viewer receives no type extra.
        openImage(context, imagePath, null);
    }

    public static void openImage(Context context, String imagePath, String type) {
        // The viewer takes a list of paths. Here the list holds only imagePath, it is passed as
        // Serializable (ArrayList is serializable), and ID is set to 0.
        List<String> images = new ArrayList<String>();
        images.add(imagePath);
        Intent intent = new Intent(context, ShowImageActivity.class);
        intent.putExtra("image", (Serializable) images);
        intent.putExtra("ID", 0);
        if (type != null) {
            intent.putExtra("type", type);
        }
        // overridePendingTransition must follow startActivity right away for the fade to apply to
        // this transition, and the cast means context must be an Activity.
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.fade_in,
                R.anim.fade_out);
    }

    public static void openChat(Context context, String otherId, String groupType, String groupId, String groupName, String appCode, String recordId) {
        Intent intent = new Intent();
        intent.setClass(context, ChatActivity.class);
        intent.putExtra("otherId", otherId);
        intent.putExtra("groupType", groupType);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);
        intent.putExtra("appCode", appCode);
        intent.putExtra("recordId", recordId);

        //先结束已经打开的那个对话，再重新开启
        MeansApplication application = Utility.GetApplication(context);
        // The scan stops at the first ChatActivity it finishes. finish is called before
        // startActivity, so the old conversation is closed before the new one is requested.
        for (Activity act : application.activities) {
            if (act instanceof ChatActivity) {
                act.finish();
                break;
            }
        }
        context.startActivity(intent);
    }

    /**
     * The fragment must be attached, since the activity from getActivity serves as the context.
     */
    public static void openChat(Fragment fragment, String otherId, String groupType, String groupId, String groupName, String appCode, String recordId) {
        openChat(fragment.getActivity(), otherId, groupType, groupId, groupName, appCode, recordId);
    }

    /**
     * Uses openChat's pattern: the first open RenXinTemplateDetailActivity is finished, then a new
     * one is started with msgId and title, so the new one replaces it.
     */
    public static void openTemplate(Context context, int msgId, String titleName) {
        Intent intent = new Intent(context, RenXinTemplateDetailActivity.class);
        intent.putExtra("msgId", msgId);
        intent.putExtra("title", titleName);

        MeansApplication application = Utility.GetApplication(context);
        for (Activity act : application.activities) {
            if (act instanceof RenXinTemplateDetailActivity) {
                act.finish();
                break;
            }
        }

        context.startActivity(intent);
    }

    /**
     * Uses the same replace-then-start pattern for RenXinDetailActivity. notice is always true,
     * while delete is added only when deleteFlag is true, so for false the receiver sees no delete
     * extra at all.
     */
    public static void openRenXin(Context context, int msgId, String titleName, boolean deleteFlag) {
        Intent intent = new Intent(context, RenXinDetailActivity.class);
        intent.putExtra("msgId", msgId);
        intent.putExtra("title", titleName);
        intent.putExtra("notice", true);
        if (deleteFlag) {
            intent.putExtra("delete", deleteFlag);
        }

        MeansApplication application = Utility.GetApplication(context);

        for (Activity act : application.activities) {
            if (act instanceof RenXinDetailActivity) {
                act.finish();
                break;
            }
        }

        context.startActivity(intent);
    }

    /**
     * The extra key is the lower-case userid, not userId; the receiving screen must read that
     * exact key.
     */
    public static void viewUser(Context context, int userId) {
        Intent intent = new Intent();
        intent.setClass(context, ViewUserActivity.class);
        intent.putExtra("userid", userId);
        context.startActivity(intent);
    }

    //选择组织结构
    //将结果设置过来
    public static void openDepSelector(Context context, String title, String ids,
                                       boolean isMutiSelect, boolean forWeb, int requestCode) {
        // Context must be an Activity because of the cast below. This overload sends no
        // isSelectAll extra at all.
        Intent intent = new Intent();
        intent.setClass(context, SelectDepActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("ids", ids);
        intent.putExtra("isMutiSelect", isMutiSelect);
        intent.putExtra("forWeb", forWeb);
        CommonUtils.launchActivityForResult((Activity) context,
                intent, requestCode);
    }

    //选择组织结构
    //将结果设置过来
    public static void openDepSelector(Context context, String title, String ids,
                                       boolean isMutiSelect, boolean isSelectAll, boolean forWeb, int requestCode) {
        // Differs from the other overload only by also sending isSelectAll.
        Intent intent = new Intent();
        intent.setClass(context, SelectDepActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("ids", ids);
        intent.putExtra("isMutiSelect", isMutiSelect);
        intent.putExtra("isSelectAll", isSelectAll);
        intent.putExtra("forWeb", forWeb);
        CommonUtils.launchActivityForResult((Activity) context,
                intent, requestCode);
    }

    //选择角色
    //将结果设置过来
    public static void openRoleSelector(Context context, String title, String ids,
                                        boolean isMutiSelect, boolean forWeb, int requestCode) {
        // Sends the same extras as the first department selector, without isSelectAll, to
        // SelectRoleActivity; context must be an Activity.
        Intent intent = new Intent();
        intent.setClass(context, SelectRoleActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("ids", ids);
        intent.putExtra("isMutiSelect", isMutiSelect);
        intent.putExtra("forWeb", forWeb);
        CommonUtils.launchActivityForResult((Activity) context,
                intent, requestCode);
    }

    //选择用户
    //将结果设置过来
    public static void openUserSelector(Context context, String title, String ids,
                                        String limitIds, boolean showGroup, boolean showSelf, int requestCode) {
        // Defaults: multi-select on and forWeb off.
        ApplicationHelper.openUserSelector(context, title, ids, limitIds, showGroup,
                showSelf, true, false, requestCode);
    }

    //选择用户
    //将结果设置过来
    public static void openUserSelector(Context context, String title, String ids,
                                        String limitIds, boolean showGroup, boolean showSelf,
                                        boolean isMutiSelect, boolean forWeb, int requestCode) {
        // Context must be an Activity for the cast. limitIds, showGroup and showSelf are forwarded
        // unchanged next to the two selection flags.
        Intent intent = new Intent();
        intent.setClass(context, SelectUserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("ids", ids);
        intent.putExtra("limitIds", limitIds);
        intent.putExtra("showGroup", showGroup);
        intent.putExtra("showSelf", showSelf);
        intent.putExtra("isMutiSelect", isMutiSelect);
        intent.putExtra("forWeb", forWeb);
        CommonUtils.launchActivityForResult((Activity) context,
                intent, requestCode);
    }

    //选择用户
    //将结果设置过来
    public static void openUserSelector(Fragment fragment, String title, String ids,
                                        String limitIds, boolean showGroup, boolean showSelf, int requestCode) {
        // Defaults isMutiSelect to true and delegates to the fragment overload below.
        ApplicationHelper.openUserSelector(fragment, title, ids, limitIds, showGroup,
                showSelf, true, requestCode);
    }

    //选择用户
    //将结果设置过来
    public static void openUserSelector(Fragment fragment, String title, String ids,
                                        String limitIds, boolean showGroup,
                                        boolean showSelf, boolean isMutiSelect, int requestCode) {
        // Launches through the fragment rather than its activity, and forWeb is always false here.
        // The fragment must be attached so that getActivity supplies the class context.
        Intent intent = new Intent();
        intent.setClass(fragment.getActivity(), SelectUserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("ids", ids);
        intent.putExtra("limitIds", limitIds);
        intent.putExtra("showGroup", showGroup);
        intent.putExtra("showSelf", showSelf);
        intent.putExtra("isMutiSelect", isMutiSelect);
        intent.putExtra("forWeb", false);
        CommonUtils.launchActivityForResult(fragment,
                intent, requestCode);
    }

    /**
     * Sends only the group id and type; no result is expected.
     */
    public static void viewGroup(Context context, String groupType,
                                 String groupId) {
        Intent intent = new Intent();
        intent.setClass(context, VIewGroupChat.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupType", groupType);
        context.startActivity(intent);
    }

    public static void openConverse(Context context, String type,
                                    int otherId, int serverId, String sendId, String room, String pub,
                                    String groupType, boolean isReceiver, boolean isQuit, boolean addFlags) {
        // Delegates with usersId null; that value is only read when groupType is non-empty.
        openConverse(context, type, otherId, serverId, sendId, room,
                pub, groupType, null, isReceiver, isQuit, addFlags);
    }

    public static void openConverse(Context context, String type,
                                    int otherId, int serverId, String sendId, String room, String pub,
                                    String groupType, String usersId,
                                    boolean isReceiver, boolean isQuit, boolean addFlags) {
        Intent intent = new Intent();
        // TextUtils.isEmpty treats null and "" alike, so both pick the one-to-one
        // ConverseActivity. Any other groupType picks ConverseGroupActivity, which also receives
        // usersId and, again, sendId as senderName.
        if (TextUtils.isEmpty(groupType))
            intent.setClass(context, ConverseActivity.class);
        else {
            intent.setClass(context, ConverseGroupActivity.class);
            intent.putExtra("usersId", usersId);
            intent.putExtra("senderName", sendId);
        }

        intent.putExtra("otherId", otherId);
        intent.putExtra("serverId", serverId);
        intent.putExtra("sendId", sendId);
        intent.putExtra("type", type);
        intent.putExtra("room", room);
        intent.putExtra("pub", pub);
        intent.putExtra("groupType", groupType);
        intent.putExtra("isReceiver", isReceiver);
        intent.putExtra("isQuit", isQuit);
        // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity, such as a service or
        // receiver; without it startActivity throws.
        if (addFlags) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 获取应用程序名称
     */
    public static String getApplicationName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            // Reads this package's label through the application context's PackageManager; flags 0
            // asks for no extra metadata.
            packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName =
                (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    public static void toastLong(Context context, String message) {
        // Only a thread with no looper yet gets one. ownLooper records this, so only a looper
        // created here is scheduled to quit and then entered, and the main thread's looper is left
        // alone.
        boolean ownLooper = Looper.myLooper() == null;
        if (ownLooper)
            Looper.prepare();
        // Toast needs a looper on the calling thread, which is why prepare must come first on a
        // worker thread.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        // The quit is posted before loop starts, because loop only returns once that quit message
        // has run.
        if (ownLooper)
            quitLooperAfter(TOAST_LONG_MILLIS);
        try {
            // On a worker thread Looper.loop blocks it until the looper quits, once the toast has had
            // its time, so the method does not return right after showing the toast. A thread that
            // has its own looper is not blocked.
            if (ownLooper)
                Looper.loop();
        } catch (Exception ex) {
            // Failures inside the loop are logged rather than thrown, so the caller carries on.
            Utility.DebugError(ex);
        }
    }

    /**
     * Same as toastLong, but the prepared looper quits after the short duration.
     */
    public static void toastShort(Context context, String message) {
        boolean ownLooper = Looper.myLooper() == null;
        if (ownLooper)
            Looper.prepare();
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        if (ownLooper)
            quitLooperAfter(TOAST_SHORT_MILLIS);
        try {
            if (ownLooper)
                Looper.loop();
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /** How long the system shows a long and a short toast. */
    private static final long TOAST_LONG_MILLIS = 3500, TOAST_SHORT_MILLIS = 2000;

    /** Quits the calling thread's own looper after the given time. */
    private static void quitLooperAfter(long delayMillis) {
        // Must run on the thread that called Looper.prepare, since myLooper returns that thread's
        // looper. The Handler binds to it, so the quit runs inside the very loop it ends.
        final Looper looper = Looper.myLooper();
        new Handler(looper).postDelayed(new Runnable() {
            @Override
            public void run() {
                // quit makes the blocked Looper.loop call return and discards any messages still
                // queued.
                looper.quit();
            }
        }, delayMillis);
    }

    /**
     * The default listener only dismisses. With setCancelable(false) in the three-argument
     * version, pressing the button is the only user action that closes the dialog.
     */
    public static void Alert(Context context, String message) {
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        Alert(context, message, okClickListener);
    }

    public static void Alert(Context context, String message,
                             DialogInterface.OnClickListener okClickListener) {
        // Uses the same looper handling as the toasts, but here the looper ends when the dialog is
        // dismissed rather than after a fixed time.
        boolean ownLooper = Looper.myLooper() == null;
        if (ownLooper)
            Looper.prepare();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("请注意");
        builder.setMessage(message).setPositiveButton("确定", okClickListener);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // Only a looper prepared here is tied to the dialog's dismissal, so the main thread's
        // looper is never quit this way.
        if (ownLooper)
            DialogHelper.quitLooperOnDismiss(dialog);
        try {
            dialog.show();
        } catch (Exception e) {
            Utility.DebugError(e);
            // If show fails, the prepared looper is quit at once, so the loop below returns
            // immediately instead of blocking with no dialog to dismiss.
            if (ownLooper)
                Looper.myLooper().quit();
        }
        try {
            // On a worker thread this loop blocks it while the dialog is shown, so code after Alert
            // runs once it is closed. A thread that has its own looper is not blocked.
            if (ownLooper)
                Looper.loop();
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * Blocks like Alert on a looper-less thread until the dialog is dismissed. Unlike Alert, an
     * exception from show is not caught: it reaches the caller before the loop is entered.
     */
    public static void Confirm(Context context,
                               String message, DialogInterface.OnClickListener okListener,
                               DialogInterface.OnClickListener cancelListener) {
        boolean ownLooper = Looper.myLooper() == null;
        if (ownLooper)
            Looper.prepare();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("请确认");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        // Cancel goes in the neutral slot, not the negative one. With setCancelable(false) below,
        // the user has to press one of the two buttons.
        builder.setNeutralButton(android.R.string.cancel, cancelListener);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        if (ownLooper)
            DialogHelper.quitLooperOnDismiss(dialog);
        dialog.show();
        try {
            if (ownLooper)
                Looper.loop();
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    //判断App是否正在运行
    public static boolean isUIRunning(Context mContext) {
        // Scans every running process for one named exactly com.dorderio.parent and stops at the
        // first match; no match gives false.
        boolean isAppRunning = false;
        String packageName = "com.dorderio.parent";
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.processName.equals(packageName)) {
                isAppRunning = true;
                break;
            }
        }
        return isAppRunning;
    }


    /**
     * The first process whose name equals this package decides. The result is true only for
     * IMPORTANCE_BACKGROUND, so foreground or visible importance gives false, and so does finding
     * no such process.
     */
    public static boolean isBackground(Context context) {

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    return true;
                }else{
                    return false;
                }
            }
        }
        return false;
    }

    //校验自启信息接收器是否被启用
    public static boolean chekAutoStart(Context context) {
        // Only the explicit ENABLED state counts. A receiver left at
        // COMPONENT_ENABLED_STATE_DEFAULT, meaning as the manifest declares, returns false, as
        // does DISABLED.
        ComponentName localComponentName = new ComponentName(context, StartupBroadcastReceiver.class);
        int i = context.getPackageManager().getComponentEnabledSetting(localComponentName);
        if (i == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return true;
        }
        return false;
    }

    public static boolean checkNotificationPermission(Context context) {
        String pkg = context.getPackageName();
        // This secure setting lists the enabled notification listeners as colon-separated
        // component names. A null value gives false; otherwise the result is true when the package
        // name appears anywhere in the string.
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if( flat != null && flat.contains(pkg) ){
            return true;
        }
        return false;
    }

    //打开通知栏设置
    public static void goNotificationPermission(Context context){
        // Opens the system's notification-listener settings. Failures, such as no activity
        // handling this action, are logged rather than thrown.
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            context.startActivity(intent);
        }catch (Exception e){
            Utility.DebugError(e);
        }
    }

    //判断app是否安装
    public static boolean isAppInstalled(Context context,String packageName){
        // NameNotFoundException means the package is absent or not visible to this app, and either
        // case maps to false.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
