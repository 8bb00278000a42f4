/*
 * Holds the process-wide session state: the signed-in local user with its settings, groups and
 * permissions, the session id, the cached organisation map, the app-center lists and the server
 * addresses. Login runs in two halves. login records the arguments and broadcasts them to the core
 * service, and onLoginRet later parses the reply on a worker thread, stores the user as the one
 * row with status 1, reloads its details and syncs org and apps. Organisation data goes from a
 * per-user file cache or from setOrg through normalizeOrg into the shared org field, and through
 * applyOrg onto the user. Logout clears these fields and lists in place.
 */
package com.dorderio.parent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.common.CrashHandler;
import com.dorderio.parent.db.Local_setting;
import com.dorderio.parent.db.Local_settingDao;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Local_userDao;
import com.dorderio.parent.im.messages.LoginRetMsg;
import com.dorderio.parent.im.messages.PrivateServiceMsg;
import com.dorderio.parent.im.model.Banner;
import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.im.model.Org;
import com.dorderio.parent.im.model.User;
import com.dorderio.parent.ui.LoginActivity;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.contact.ContactsElement;
import com.dorderio.parent.ui.more.App;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.FileCacheHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.SecurityHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.ServiceHelper;
import com.dorderio.parent.util.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用对象：当前用户、登录、组织结构、应用列表与服务器地址
 */
public class MeansApplication extends Application {

    /** 新用户的默认设置：分类、代码、说明、值 */
    private static final String[][] DEFAULT_SETTINGS = {
            {"chat", "chatVoiceCall", "使用听筒播放语音", "false"},
            {"notify", "notify", "新消息通知", "true"},
            {"notify", "notifyVibrating", "新消息振动", "true"}};

    /**
     * Open activities. Copy-on-write means the loop in finishActivities walks a snapshot and does
     * not fail if the list changes during the loop.
     */
    public List<Activity> activities = new CopyOnWriteArrayList<Activity>();
    /**
     * Host for the upgrade dialog in onNewVersion. It is reset to null by finishActivities, after
     * which no dialog is shown.
     */
    public TaskmsgActivity mainActivity;
    /**
     * Gson target type for a generic string-keyed map, used by loadOrgCache to parse the cached
     * org JSON.
     */
    public Type mapTypeToken = new TypeToken<HashMap<String, Object>>() {
    }.getType();

    /** 应用中心的应用，appMap 以 app_code 为键 */
    public Map<String, App> appMap = new HashMap<String, App>();
    /**
     * Replaced as a whole by syncApps and emptied by logout.
     */
    public List<App> appDatas = new ArrayList<App>();
    /**
     * Category entries built by syncApps; each has app_code "category".
     */
    public List<App> appCategoryDatas = new ArrayList<App>();

    /**
     * Emptied on logout together with contactsUsers.
     */
    public List<ContactsElement> contactsGroups = new ArrayList<ContactsElement>();
    public List<ContactsElement> contactsUsers = new ArrayList<ContactsElement>();

    public String SSID;
    public String QIAOMA_TOKEN;
    /** 私有云地址（登录返回 2017 时服务器下发），为空时使用 config.xml 中的地址 */
    public PrivateServiceMsg privateService;
    public boolean isCall;
    public boolean isTimer;

    /**
     * Set by getCurrentUser with full, by setCurrentUser and by onLoginSuccess. Several readers
     * take it without the lock and copy it to a local first.
     */
    private Local_user currentUser;
    /**
     * Built lazily by getOrg. Setting it to null forces the next getOrg to read the current user's
     * cache file again.
     */
    private HashMap<String, Object> org;
    /**
     * Taken from the login reply. While it is empty, isNeedLogin reports true.
     */
    private String sessionId;
    private String loginResultMsg;
    /** 最近一次 login 的 组织代码、用户名、手机号、密码、登录方式 */
    private String[] loginArgs;
    /**
     * Created in onCreate on the main thread, so everything posted to it runs there.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before login or onNewVersion use it.
        handler = new Handler();
        CrashHandler.getInstance().init(this, this);
        BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_splash);
        ServiceHelper.StartCoreService(this);
    }

    // ------------------------------------------------------------ 当前用户

    public Local_user getCurrentUser(boolean reload) {
        // Passes full=true, so a reload through this overload also replaces currentUser.
        return getCurrentUser(reload, true);
    }

    /**
     * @param reload 为 false 时返回内存中的当前用户；为 true 时从数据库读取已登录的用户（status 为 1，最后登录者）
     * @param full   reload 时：true 载入其设置、群组等并作为当前用户；false 只读出可自动登录（autologin 为 1）
     *               的用户的登录信息，不改变当前用户
     */
    public synchronized Local_user getCurrentUser(boolean reload, boolean full) {
        if (!reload)
            return currentUser;
        Local_user user = null;
        try {
            // Takes the logged-in row with the newest last-login time; limit(1) keeps unique()
            // from failing when more than one row has status 1.
            user = DBHelper.getSession(this, true).getLocal_userDao().queryBuilder()
                    .where(Local_userDao.Properties.Status.eq(1))
                    .orderDesc(Local_userDao.Properties.Lastlogintime).limit(1).unique();
            // Non-full path: a user whose autologin is null or not 1 is dropped, so the caller
            // gets null.
            if (user != null && !full && (user.getAutologin() == null || user.getAutologin() != 1)) {
                user = null;
            } else if (user != null && full) {
                // When the same user is read again, the in-memory server time offset is carried
                // over to the fresh object.
                if (currentUser != null && currentUser.getId().equals(user.getId()))
                    user.setTimeDiff(currentUser.getTimeDiff());
                loadUserDetail(user);
            } else if (user != null && user.getPassword() != null) {
                user.setEncryptPassword(SecurityHelper.EncryptMD5_L32(user.getPassword()));
            }
        } catch (Exception ex) {
            // A failure is only logged. With full, currentUser still becomes whatever user holds,
            // which may be null or a half-loaded object.
            Utility.DebugError(ex);
        }
        // Only full reloads replace currentUser. A full reload that finds no row sets it to null.
        if (full)
            currentUser = user;
        return user;
    }

    /**
     * 传入 null 即退出登录：该用户在数据库中不再是已登录用户（status 为 0）
     */
    public synchronized void setCurrentUser(Local_user user) {
        // Logout path: the row is set to status 0 before the reference is dropped. Passing null
        // when no one is current changes nothing in the database.
        if (user == null && currentUser != null) {
            try {
                DBHelper.executeSql(this, "update local_user set status=0 where id=?", new Object[]{currentUser.getId()});
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
        }
        currentUser = user;
    }

    /**
     * 设置、缓存目录、会话、群组与权限（取自缓存的组织结构）
     */
    private void loadUserDetail(Local_user user) {
        // The session id and server URL are copied from the application onto the user object.
        user.setSessionId(sessionId);
        user.setServerUrl(getServerUrl());
        user.setCacheDir(FileHelper.getCacheDir("users/" + user.getUser_id() + "/"));
        if (user.getPassword() != null)
            user.setEncryptPassword(SecurityHelper.EncryptMD5_L32(user.getPassword()));

        // Settings are keyed by code. If two rows share a code, the later one in the query result
        // wins.
        Local_settingDao settingDao = DBHelper.getSession(this, true).getLocal_settingDao();
        user.settings = new HashMap<String, Local_setting>();
        for (Local_setting setting : settingDao.queryBuilder()
                .where(Local_settingDao.Properties.User_id.eq(user.getUser_id())).list()) {
            user.settings.put(setting.getCode(), setting);
        }
        // Adds any missing default. For example, a user with only "notify" stored gets new rows
        // for chatVoiceCall and notifyVibrating.
        for (String[] item : DEFAULT_SETTINGS) {
            if (!user.settings.containsKey(item[1]))
                addUserSetting(settingDao, user, item[0], item[1], item[2], item[3]);
        }

        // Groups, leader and under are reset first, so after applyOrg they hold only cached
        // values, or stay empty when there is no cache.
        user.setGroups(new HashMap<String, Group>());
        user.setLeader(new int[0]);
        user.setUnder(new int[0]);
        applyOrg(user, loadOrgCache(user));
    }

    public void addUserSetting(Local_settingDao settingDao, Local_user user, String sort, String code, String remark, String value) {
        // Each new row gets a fresh GUID and is mirrored into the user's in-memory map, so the
        // next read does not need the database.
        Local_setting setting = new Local_setting(Utility.GetGUID(), user.getUser_id(), sort, code, remark, value);
        settingDao.insert(setting);
        if (user.settings == null)
            user.settings = new HashMap<String, Local_setting>();
        user.settings.put(code, setting);
    }

    /**
     * 保存当前用户的一项设置，并广播 localSettingChange
     */
    public void saveLocalSetting(String code, String value) {
        // Uses the in-memory user. With no user, nothing is saved and no broadcast is sent.
        Local_user user = getCurrentUser(false);
        if (user == null)
            return;
        try {
            Local_settingDao settingDao = DBHelper.getSession(this, true).getLocal_settingDao();
            Local_setting setting = settingDao.queryBuilder().where(Local_settingDao.Properties.Code.eq(code),
                    Local_settingDao.Properties.User_id.eq(user.getUser_id())).limit(1).unique();
            if (setting == null) {
                // A setting that does not exist yet is created with its code also used as its
                // category and with no remark.
                addUserSetting(settingDao, user, code, code, null, value);
            } else {
                setting.setValue(value);
                settingDao.update(setting);
                user.settings.put(code, setting);
            }
            // The broadcast is sent only after the database write, and it carries the changed
            // code.
            BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.dorderio.parent.localSettingChange", code);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    // ------------------------------------------------------------ 组织结构

    /**
     * 组织结构：users、deps、roles、friends（以 id 为键的 HashMap）、hiddenUsers（Object[]），
     * 以及 groups、create_group、look_*、leader、under（载入当前用户）
     */
    public synchronized HashMap<String, Object> getOrg() {
        if (org == null) {
            // With no current user or no cache file, org becomes an empty normalized map rather
            // than null.
            HashMap<String, Object> cache = loadOrgCache(currentUser);
            org = normalizeOrg(cache == null ? new HashMap<String, Object>() : cache);
        }
        return org;
    }

    /**
     * 由 ServerHelper.syncOrgInfo 设置从服务器取得的组织结构，并保存到缓存
     */
    public synchronized void setOrg(HashMap<String, Object> orgMap) {
        // The order matters: normalize, apply permissions and groups to the current user, then
        // write the cache from the normalized map.
        org = normalizeOrg(orgMap);
        applyOrg(currentUser, org);
        SaveOrgStruct();
    }

    /**
     * @param reload 先从缓存重新读取
     * @return 组织结构的 JSON，没有时为 null
     */
    public String getOrgStruct(boolean reload) {
        HashMap<String, Object> orgMap;
        synchronized (this) {
            // Clearing org inside the lock makes getOrg read the cache file again before anyone
            // else can see the old map.
            if (reload)
                org = null;
            orgMap = getOrg();
        }
        // An org with no users counts as absent, so the method returns null instead of JSON.
        if (orgMap.get("users") == null || ((HashMap) orgMap.get("users")).isEmpty())
            return null;
        return Utility.CreateGson().toJson(orgMap);
    }

    public void SaveOrgStruct() {
        // Takes a local copy so a concurrent logout cannot null it between the check and the save.
        Local_user user = currentUser;
        if (user == null || org == null)
            return;
        try {
            new FileCacheHelper(this).save("org", user.getUser_id() + "", Utility.CreateGson().toJson(org));
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * Returns null when there is no user, no cache file, or the file cannot be parsed.
     */
    private HashMap<String, Object> loadOrgCache(Local_user user) {
        if (user == null)
            return null;
        try {
            FileCacheHelper helper = new FileCacheHelper(this);
            if (helper.isExist("org", user.getUser_id() + "")) {
                return Utility.CreateGson().fromJson(helper.get("org", user.getUser_id() + ""), mapTypeToken);
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        return null;
    }

    /**
     * Fills in missing keys with empty containers so callers can cast without null checks. It
     * changes the map passed in and returns that same map.
     */
    private static HashMap<String, Object> normalizeOrg(HashMap<String, Object> orgMap) {
        for (String key : new String[]{"users", "deps", "roles", "friends"}) {
            if (orgMap.get(key) == null)
                orgMap.put(key, new HashMap<String, Object>());
        }
        if (orgMap.get("hiddenUsers") == null)
            orgMap.put("hiddenUsers", new Object[0]);
        return orgMap;
    }

    /**
     * Only keys present in the map overwrite the user's values. Absent keys keep what
     * loadUserDetail or the login reply set.
     */
    private static void applyOrg(Local_user user, HashMap<String, Object> orgMap) {
        if (user == null || orgMap == null)
            return;
        if (orgMap.get("groups") != null) {
            Gson gson = Utility.CreateGson();
            HashMap<String, Group> groups = new HashMap<String, Group>();
            for (Object item : (Object[]) orgMap.get("groups")) {
                // Each item is turned back into JSON and parsed as a Group to turn the generic map
                // into a typed object. A missing member list becomes an empty array.
                Group group = gson.fromJson(gson.toJson(item), Group.class);
                if (group.getUsers() == null)
                    group.setUsers(new int[0]);
                // Groups are keyed by id as text. A duplicate id keeps the last one.
                groups.put(group.getId() + "", group);
            }
            user.setGroups(groups);
        }
        if (orgMap.get("create_group") != null)
            user.setCreate_group(Integer.parseInt(orgMap.get("create_group").toString()));
        if (orgMap.get("look_all") != null)
            user.setLook_all(Integer.parseInt(orgMap.get("look_all").toString()));
        if (orgMap.get("look_self_bureau") != null)
            user.setLook_self_bureau(Integer.parseInt(orgMap.get("look_self_bureau").toString()));
        if (orgMap.get("look_self_dep") != null)
            user.setLook_self_dep(Integer.parseInt(orgMap.get("look_self_dep").toString()));
        if (orgMap.get("look_leader") != null)
            user.setLook_leader(Integer.parseInt(orgMap.get("look_leader").toString()));
        if (orgMap.get("look_under") != null)
            user.setLook_under(Integer.parseInt(orgMap.get("look_under").toString()));
        if (orgMap.get("leader") != null)
            user.setLeader(toIntArray((Object[]) orgMap.get("leader")));
        if (orgMap.get("under") != null)
            user.setUnder(toIntArray((Object[]) orgMap.get("under")));
    }

    /**
     * Example: ["3", 5] gives [3, 5]. A null element throws NullPointerException.
     */
    private static int[] toIntArray(Object[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = Integer.parseInt(values[i].toString());
        }
        return result;
    }

    // ------------------------------------------------------------ 登录

    /**
     * 交给消息服务（CoreService）登录：广播 com.dorderio.parent.login，结果由 push.loginRet / push.loginError 广播返回
     */
    public void login(String orgCode, String loginName, String mobile, String password, String mode, int checkVersion) {
        // Kept so onLoginSuccess can save the credentials the user typed.
        loginArgs = new String[]{orgCode, loginName, mobile, password, mode};
        final String[] names = {"orgcode", "loginname", "mode", "mobile", "password", "checkVersion"};
        // Null arguments are sent as empty strings. The values array matches the names array by
        // position.
        final String[] values = {orgCode == null ? "" : orgCode, loginName == null ? "" : loginName,
                mode == null ? "" : mode, mobile == null ? "" : mobile, password == null ? "" : password,
                String.valueOf(checkVersion)};
        boolean running = ServiceHelper.isServiceWork(this, "com.dorderio.parent.push.CoreService");
        if (!running)
            ServiceHelper.StartCoreService(this);
        // 服务刚启动时等它注册好接收器
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BroadcastHelper.getInstance().sendNativeBroadcast(MeansApplication.this, "com.dorderio.parent.login", names, values);
            }
        }, running ? 0 : 1000);
    }

    /**
     * 处理登录结果（push.loginRet 的 JSON）：成功时保存用户、载入组织结构与应用，然后在 handler 上运行 success，否则运行 fail
     */
    public void onLoginRet(final String msg, final Handler callbackHandler, final Runnable success, final Runnable fail) {
        // The raw reply is stored at once. A reply that is not a success leaves it as the message
        // the login screen can show.
        setLoginResultMsg(msg);
        // Runs off the calling thread because onLoginSuccess does database writes and server
        // requests.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    LoginRetMsg ret = Utility.CreateGson(true).fromJson(msg, LoginRetMsg.class);
                    // Success needs code 0 and a user. Any other reply runs fail without an
                    // exception.
                    if (ret != null && ret.getCode() == 0 && ret.getUser() != null) {
                        onLoginSuccess(ret);
                        ok = true;
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    // On an exception the stored message becomes JSON with code -1 and the
                    // exception text.
                    HashMap<String, Object> error = new HashMap<String, Object>();
                    error.put("code", -1);
                    error.put("message", "登录失败：" + ex.getMessage());
                    setLoginResultMsg(Utility.CreateGson().toJson(error));
                }
                Runnable callback = ok ? success : fail;
                // callbackHandler must not be null whenever the chosen callback is not null.
                if (callback != null)
                    callbackHandler.post(callback);
            }
        }).start();
    }

    private void onLoginSuccess(LoginRetMsg ret) {
        Local_userDao userDao = DBHelper.getSession(this, true).getLocal_userDao();
        User retUser = ret.getUser();
        // An existing row is found by server user id. A first login creates a row with a new GUID
        // and autologin switched on.
        Local_user user = userDao.queryBuilder().where(Local_userDao.Properties.User_id.eq(retUser.getId())).limit(1).unique();
        if (user == null) {
            user = new Local_user(Utility.GetGUID());
            user.setUser_id(retUser.getId());
            user.setAutologin(1);
        }
        String[] args = loginArgs;
        // loginArgs is null after logout or if no login call came first. In that case the stored
        // credentials are kept.
        if (args != null) {
            user.setOrg_code(args[0]);
            user.setLoginname(args[1]);
            user.setMobile(args[2]);
            user.setPassword(args[3]);
            user.setLoginmode(args[4]);
        }
        // Only non-null server fields overwrite stored ones. The server mobile replaces the typed
        // one.
        if (retUser.getName() != null) user.setName(retUser.getName());
        if (retUser.getUser_code() != null) user.setUser_code(retUser.getUser_code());
        if (retUser.getMobile() != null) user.setMobile(retUser.getMobile());
        if (retUser.getEmail() != null) user.setEmail(retUser.getEmail());
        if (retUser.getMotto() != null) user.setMotto(retUser.getMotto());
        // Sex and head id fall back to the stored value, or to 0 when both are null.
        user.setSex(retUser.getSex() != null ? retUser.getSex() : zero(user.getSex()));
        user.setHead_id(retUser.getHead_id() != null ? retUser.getHead_id() : zero(user.getHead_id()));

        Org o = ret.getOrg();
        if (o != null) {
            user.setOrg_id(o.getId());
            // The server's org code replaces the typed one only when present. Flag fields go
            // through zero so they are never null.
            if (o.getCode() != null) user.setOrg_code(o.getCode());
            user.setOrg_name(o.getName());
            user.setOrg_lastupdatetime(o.getLastUpdateTime());
            user.setDisable_chat(o.getDisable_chat());
            user.setOnly_app_center(zero(o.getOnly_app_center()));
            user.setLogo_image(o.getLogo_image());
            user.setLaunch_image(o.getLaunch_image());
            user.setAllow_add_friend(zero(o.getAllow_add_friend()));
            user.setUser_cell_left_info(o.getUser_cell_left_info());
            user.setUser_cell_right_info(o.getUser_cell_right_info());
            user.setUser_cell_bottom_info(o.getUser_cell_bottom_info());
            user.setShow_type_in_role_list(zero(o.getShow_type_in_role_list()));
            user.setShow_description_in_role_list(zero(o.getShow_description_in_role_list()));
            user.setDisable_work_circle(zero(o.getDisable_work_circle()));
            user.setWork_circle_title(o.getWork_circle_title());
            user.setDisable_address_book(zero(o.getDisable_address_book()));
            user.setDisable_app_center(zero(o.getDisable_app_center()));
            user.setDisable_taskmsg(zero(o.getDisable_taskmsg()));
            user.setApp_center_title(o.getApp_center_title());
            user.setApp_center_url(o.getApp_center_url());
            user.setClient_view_title_bgcolor(o.getClient_view_title_bgcolor());
            user.setClient_button_bgcolor(o.getClient_button_bgcolor());
            user.setShow_app_center_banner(o.getShow_app_center_banner());
            user.setApp_center_banner_height(o.getApp_center_banner_height());
            user.setHide_about(o.getHide_about());
            user.setDisable_msg_center(o.getDisable_msg_center());
            user.setAppcenter_netdisk(o.getAppcenter_netdisk());
            user.setBottom_mail(o.getBottom_mail());
        }
        user.setDisable_chpwd(zero(user.getDisable_chpwd()));
        // Banners are stored as JSON, and an absent list is stored as an empty array.
        user.setBanners(Utility.CreateGson().toJson(ret.getBanners() == null ? new Banner[0] : ret.getBanners()));
        user.setNewTaskMsgCount(ret.getNewTaskMsgCount());
        user.setLastlogintime(new Date());
        user.setStatus(1);
        // Every other row is set to status 0 first, so this user is the only logged-in row when
        // getCurrentUser(true) runs.
        DBHelper.executeSql(this, "update local_user set status=0 where id<>?", new Object[]{user.getId()});
        userDao.insertOrReplace(user);

        // An empty session id in the reply keeps the previous one.
        if (!TextUtils.isEmpty(ret.getSessionId()))
            sessionId = ret.getSessionId();
        // Must come after sessionId is set, because loadUserDetail copies it onto the user and
        // reads the org cache for this user.
        loadUserDetail(user);
        synchronized (this) {
            // Drops the previous user's org so the next getOrg reads this user's cache.
            org = null;
            // Prefers the server's offset. Otherwise, for example, server time 10:00:05.000
            // against device time 10:00:00.000 gives +5000 ms.
            if (ret.getTimeDiff() != null)
                user.setTimeDiff(ret.getTimeDiff());
            else if (ret.getCurServerTime() != null)
                user.setTimeDiff(ret.getCurServerTime().getTime() - System.currentTimeMillis());
            // Leader and under lists from the reply override the cached ones that loadUserDetail
            // applied.
            if (ret.getLeader() != null)
                user.setLeader(ret.getLeader());
            if (ret.getUnder() != null)
                user.setUnder(ret.getUnder());
            // The user becomes current only when fully prepared, inside the lock.
            currentUser = user;
        }
        // Runs after currentUser is set, because syncApps saves its cache under the current user's
        // id.
        ServerHelper.syncOrgInfo(this, this, false);
        syncApps();
    }

    private static Integer zero(Integer value) {
        return value == null ? 0 : value;
    }

    public boolean isNeedLogin() {
        // Also true when a user is loaded from the database but no session id has been received.
        return currentUser == null || TextUtils.isEmpty(sessionId);
    }

    public String getLoginResultMsg() {
        return loginResultMsg;
    }

    public void setLoginResultMsg(String loginResultMsg) {
        this.loginResultMsg = loginResultMsg;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        // Keeps the current user's copy of the session id in step with the application's copy.
        this.sessionId = sessionId;
        Local_user user = currentUser;
        if (user != null)
            user.setSessionId(sessionId);
    }

    /**
     * 打开登录界面并关闭其他界面
     */
    public void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK is needed to start an activity from the application context. CLEAR_TASK removes
        // the existing task so only the login screen remains.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finishActivities();
    }

    /**
     * 注销：通知消息服务退出，清除当前用户与数据
     *
     * @param showLogin 打开登录界面
     * @param reason    登录界面提示的原因，可为 null
     */
    public void logout(boolean showLogin, String reason) {
        // The service is told first. setCurrentUser(null) then marks the user's row with status 0.
        BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.dorderio.parent.logout", "");
        setCurrentUser(null);
        synchronized (this) {
            sessionId = null;
            org = null;
            loginArgs = null;
        }
        // These collections are cleared in place without the lock.
        appMap.clear();
        appDatas.clear();
        appCategoryDatas.clear();
        contactsGroups.clear();
        contactsUsers.clear();
        // A reason becomes JSON with code -1 for the login screen to show. A null reason clears
        // the message.
        if (reason == null) {
            loginResultMsg = null;
        } else {
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("code", -1);
            result.put("message", reason);
            loginResultMsg = Utility.CreateGson().toJson(result);
        }
        if (showLogin)
            gotoLogin();
    }

    /**
     * 退出：关闭所有界面（消息服务继续运行）
     */
    public void quit() {
        finishActivities();
    }

    private void finishActivities() {
        // Iterates a snapshot, then clears the list.
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
        mainActivity = null;
    }

    /**
     * 服务器要求升级（登录返回 10）
     */
    public void onNewVersion(final String downAddress) {
        // Posted to the main handler because the dialog must be built on the main thread, so this
        // method can be called from any thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Without a main activity or a download address, nothing is shown.
                if (mainActivity == null || TextUtils.isEmpty(downAddress))
                    return;
                new AlertDialog.Builder(mainActivity)
                        .setIcon(R.drawable.icon_set_update)
                        .setTitle("发现新版本")
                        .setMessage("请升级到新版本")
                        .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downAddress));
                                // NEW_TASK is required because the browser is started from the
                                // application context.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("暂不升级", null)
                        .show();
            }
        });
    }

    // ------------------------------------------------------------ 应用中心

    /**
     * 从服务器（sys app/getMyAppList）同步应用与应用分类
     */
    public void syncApps() {
        try {
            // A blocking server call, so it must run off the main thread, as it does from
            // onLoginSuccess.
            HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "app/getMyAppList",
                    ServerHelper.createArgsMap(this, true), this);
            // A non-zero code only logs the message and leaves the current lists untouched. A
            // missing code key throws and is caught below.
            if (!resMap.get("code").toString().equals("0")) {
                Utility.DebugMsg(String.valueOf(resMap.get("message")));
                return;
            }
            ArrayList<App> categorys = new ArrayList<App>();
            if (resMap.get("categorys") != null) {
                for (Object obj : (Object[]) resMap.get("categorys")) {
                    HashMap<String, Object> map = (HashMap<String, Object>) obj;
                    // Only categories whose group_apps is "1" are kept.
                    if (map.get("group_apps") == null || !map.get("group_apps").toString().equals("1"))
                        continue;
                    App category = new App();
                    category.setGroup_apps("1");
                    category.setId(Integer.parseInt(map.get("id").toString()));
                    category.setParent_id(Integer.parseInt(map.get("parent_id").toString()));
                    category.setApp_name(map.get("name").toString());
                    // The category icon is a server thumbnail URL that includes the current
                    // session id.
                    category.setIcon_path(getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode=" + map.get("icon_code") + "&sessionId=" + getSessionId());
                    category.setApp_code("category");
                    categorys.add(category);
                }
            }
            ArrayList<App> apps = new ArrayList<App>();
            HashMap<String, App> map = new HashMap<String, App>();
            // The "apps" key is required. If it is missing, the exception is caught and the
            // existing lists stay as they were.
            for (Object obj : (Object[]) resMap.get("apps")) {
                HashMap<String, Object> appItem = (HashMap<String, Object>) obj;
                App theApp = new App();
                theApp.setApp_id(Integer.parseInt(appItem.get("app_id").toString()));
                theApp.setApp_code(appItem.get("app_code").toString());
                theApp.setApp_name(appItem.get("app_name").toString());
                // String.valueOf gives the text "null" when deploy is absent.
                theApp.setDeploy(String.valueOf(appItem.get("deploy")));
                if (appItem.get("category_id") != null)
                    theApp.setCategory_id(Integer.parseInt(appItem.get("category_id").toString()));
                if (appItem.get("get_badge_service") != null)
                    theApp.setGet_badge_service(appItem.get("get_badge_service").toString());

                String iconPath = "drawable://" + R.drawable.app_quickstart;
                if (appItem.get("icon_code") != null && !TextUtils.isEmpty(appItem.get("icon_code").toString())) {
                    iconPath = getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode=" + appItem.get("icon_code") + "&sessionId=" + getSessionId();
                } else if (appItem.get("icon_path") != null) {
                    iconPath = appItem.get("icon_path").toString();
                    if (iconPath.startsWith("/"))
                        iconPath = iconPath.substring(1);
                    iconPath = getServerUrl() + iconPath;
                }
                theApp.setIcon_path(iconPath);

                // url wins over url_phone, and a leading slash is removed so the URL is relative.
                Object url = appItem.get("url") != null ? appItem.get("url") : appItem.get("url_phone");
                if (url != null) {
                    String urlText = url.toString();
                    theApp.setUrl(urlText.startsWith("/") ? urlText.substring(1) : urlText);
                }
                // An absent or "0" msg_group sets false; any other value keeps App's default.
                if (appItem.get("msg_group") == null || appItem.get("msg_group").toString().equals("0"))
                    theApp.setMsgGroup(false);
                apps.add(theApp);
                // With a duplicate app_code, both apps stay in the list but the map keeps the last
                // one.
                map.put(theApp.getApp_code(), theApp);
            }
            // The three collections are replaced together under the lock.
            synchronized (this) {
                appDatas.clear();
                appDatas.addAll(apps);
                appCategoryDatas.clear();
                appCategoryDatas.addAll(categorys);
                appMap.clear();
                appMap.putAll(map);
            }
            Local_user user = currentUser;
            if (user != null)
                new FileCacheHelper(this).save("app_" + user.getUser_id(), Utility.CreateGson().toJson(apps));
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    // ------------------------------------------------------------ 服务器地址

    public void setPrivateService(String rawLoginMsg) {
        try {
            Gson gson = Utility.CreateGson();
            // The whole login reply is parsed, so only its private-service fields matter. The
            // result is kept in memory and written to the cache.
            privateService = gson.fromJson(rawLoginMsg, PrivateServiceMsg.class);
            new FileCacheHelper(this).save("service", "private", gson.toJson(privateService));
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    public boolean isPrivateService() {
        // Only the cache file decides this, not the in-memory field.
        return new FileCacheHelper(this).isExist("service", "private");
    }

    private PrivateServiceMsg getPrivateService() {
        // Loaded from the file once. After that, the in-memory copy is used.
        if (privateService == null && isPrivateService()) {
            try {
                privateService = Utility.CreateGson().fromJson(new FileCacheHelper(this).get("service", "private"), PrivateServiceMsg.class);
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
        }
        return privateService;
    }

    private static String hostPort(String scheme, String addr, String port) {
        return scheme + addr + (TextUtils.isEmpty(port) ? "" : ":" + port) + "/";
    }

    public String getServerUrl() {
        PrivateServiceMsg ps = getPrivateService();
        // The private web address wins when set. Otherwise the server_url resource is returned.
        if (ps != null && !TextUtils.isEmpty(ps.getWeb_addr()))
            return hostPort("http://", ps.getWeb_addr(), ps.getWeb_port());
        return getString(R.string.server_url);
    }

    public String getImServerAddr() {
        PrivateServiceMsg ps = getPrivateService();
        if (ps != null && !TextUtils.isEmpty(ps.getIm_addr()))
            return ps.getIm_addr();
        return getString(R.string.im_server_addr);
    }

    public int getImServerPort() {
        PrivateServiceMsg ps = getPrivateService();
        // The private port is used only when its address is also set. The text is trimmed, and
        // non-numeric text throws NumberFormatException.
        if (ps != null && !TextUtils.isEmpty(ps.getIm_addr()) && !TextUtils.isEmpty(ps.getIm_port()))
            return Integer.parseInt(ps.getIm_port().trim());
        return getResources().getInteger(R.integer.im_server_port);
    }

    public String getTcpServerAddr() {
        PrivateServiceMsg ps = getPrivateService();
        if (ps != null && !TextUtils.isEmpty(ps.getTcpfile_addr()))
            return ps.getTcpfile_addr();
        return getString(R.string.tcp_server_addr);
    }

    public Integer getTcpServerPort() {
        PrivateServiceMsg ps = getPrivateService();
        // Same rule as getImServerPort, applied to the TCP file server.
        if (ps != null && !TextUtils.isEmpty(ps.getTcpfile_addr()) && !TextUtils.isEmpty(ps.getTcpfile_port()))
            return Integer.parseInt(ps.getTcpfile_port().trim());
        return getResources().getInteger(R.integer.tcp_server_port);
    }

    public String getSignalServer() {
        PrivateServiceMsg ps = getPrivateService();
        // The signalling address uses the ws scheme and the same host and port format.
        if (ps != null && !TextUtils.isEmpty(ps.getRtc_addr()))
            return hostPort("ws://", ps.getRtc_addr(), ps.getRtc_port());
        return getString(R.string.signal_server);
    }

    // ------------------------------------------------------------ 安装设置

    public String getVersionCode() {
        try {
            // Returns the package versionName text, or an empty string if the lookup fails.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ex) {
            Utility.DebugError(ex);
            return "";
        }
    }

    public String getDefaultLoginMode() {
        return getString(R.string.default_login_mode);
    }

    public boolean isIntranet() {
        return getResources().getBoolean(R.bool.intranet);
    }

    public boolean isSingleOrg() {
        return getResources().getBoolean(R.bool.single_org);
    }
}
