/*
 * Holds one app-centre entry or category. The fields have no logic of their own. Other classes
 * read them to draw the grid, to filter by category and to decide how a tap opens the entry. The
 * underscore field names stand as they are, and Gson matches JSON keys to them by name. parent_id
 * has only a setter and detailUrl only a getter, so detailUrl gets a value only through reflection
 * such as Gson.
 */
package com.dorderio.parent.ui.more;

import android.view.View;

/**
 * 应用中心的一个应用（或一个应用分类，app_code 为 "category"、group_apps 为 "1"）。
 * 以 Gson 存入缓存与广播，点击事件不参与序列化。
 */
public class App {
    private int id;
    private int parent_id;
    private int app_id;
    private String app_code;
    private String app_name;
    /** "客户端" 表示页面在本地 assets/www 中 */
    private String deploy;
    private String url;
    private String detailUrl;
    private String icon_path;
    /**
     * Drawable resource id used by MoreAppAdapter when icon_path is empty; 0 means the default app
     * icon.
     */
    private int icon_id;
    private String group_apps;
    /**
     * CategoryAppActivity lists the apps whose value equals its categoryId extra.
     */
    private int category_id;
    private String get_badge_service;
    /**
     * Drawn as a badge when above 0, and shown as "99+" above 99.
     */
    private int unreadCount;
    /** 为 true 时该应用的消息合为一个会话，否则每条记录（record_id）一个会话 */
    private boolean msgGroup = true;
    /**
     * Transient, so Gson skips it. An App read back from the cache or a broadcast has a null
     * listener, and a tap on it falls back to the url.
     */
    private transient View.OnClickListener onClickListener;

    public App() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }

    public int getApp_id() {
        return app_id;
    }

    public void setApp_id(int app_id) {
        this.app_id = app_id;
    }

    public String getApp_code() {
        return app_code;
    }

    public void setApp_code(String app_code) {
        this.app_code = app_code;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getDeploy() {
        return deploy;
    }

    public void setDeploy(String deploy) {
        this.deploy = deploy;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getIcon_path() {
        return icon_path;
    }

    public void setIcon_path(String icon_path) {
        this.icon_path = icon_path;
    }

    public int getIcon_id() {
        return icon_id;
    }

    public void setIcon_id(int icon_id) {
        this.icon_id = icon_id;
    }

    public String getGroup_apps() {
        return group_apps;
    }

    public void setGroup_apps(String group_apps) {
        this.group_apps = group_apps;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public String getGet_badge_service() {
        return get_badge_service;
    }

    public void setGet_badge_service(String get_badge_service) {
        this.get_badge_service = get_badge_service;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isMsgGroup() {
        return msgGroup;
    }

    public void setMsgGroup(boolean msgGroup) {
        this.msgGroup = msgGroup;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
