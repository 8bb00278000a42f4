/*
 * Holds an organization's id, code and name, along with many numeric fields named after client
 * features such as chat, work circle, address book, app center, task messages and message center.
 * It also holds image, color, title and URL strings, banner settings and a last update Date. It is
 * a plain data holder: every field has a getter and a setter that copy the value with no checks.
 * Some fields are also public, so code can read or write them directly. int fields read 0 until
 * set, while Integer fields can also be null.
 */
package com.dorderio.parent.im.model;

import java.util.Date;

public class Org {
    /**
     * Public, so code may write it directly and skip the setter, which adds no check in any case.
     */
    public int id;
    public String code;
    public String name;
    public int disable_chat;
    public int only_app_center;
    public String logo_image;
    public String launch_image;
    /**
     * Integer rather than int, so null marks a value never set. Assigning that null from
     * getAllow_add_friend to an int throws NullPointerException.
     */
    public Integer allow_add_friend;
    /**
     * Private, unlike the fields above, so it can be reached only through its accessors.
     */
    private String user_cell_left_info;
    private String user_cell_right_info;
    private String user_cell_bottom_info;
    public Integer show_type_in_role_list;
    public Integer show_description_in_role_list;
    public Integer disable_work_circle;
    /**
     * Boxed like the other Integer fields here, so it may be null, whereas the int fields read 0.
     */
    private Integer disable_address_book;
    private String app_center_title;
    private String app_center_url;
    /**
     * Color strings are kept exactly as given, and no format is checked.
     */
    private String client_view_title_bgcolor;
    private String client_button_bgcolor;
    private  String work_circle_title;
    private int show_app_center_banner;
    /**
     * A plain int with no range or unit check, 0 until set.
     */
    private int app_center_banner_height;
    private Integer disable_app_center;
    private Integer disable_taskmsg;
    private int hide_about;
    private int disable_msg_center;
    private int appcenter_netdisk;

    private int bottom_mail;

    /**
     * The accessors for lastUpdateTime come before its declaration, which Java permits. The Date
     * is returned by reference, so a caller changing it changes this Org.
     */
    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Public as well, so it can be set without going through setLastUpdateTime.
     */
    public Date lastUpdateTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDisable_chat() {
        return disable_chat;
    }

    public void setDisable_chat(int disable_chat) {
        this.disable_chat = disable_chat;
    }

    public int getOnly_app_center() {
        return only_app_center;
    }

    public void setOnly_app_center(int only_app_center) {
        this.only_app_center = only_app_center;
    }

    public String getLogo_image() {
        return logo_image;
    }

    public void setLogo_image(String logo_image) {
        this.logo_image = logo_image;
    }

    public String getLaunch_image() {
        return launch_image;
    }

    public void setLaunch_image(String launch_image) {
        this.launch_image = launch_image;
    }

    public Integer getAllow_add_friend() {
        return allow_add_friend;
    }

    public void setAllow_add_friend(Integer allow_add_friend) {
        this.allow_add_friend = allow_add_friend;
    }

    public String getUser_cell_left_info() {
        return user_cell_left_info;
    }

    public void setUser_cell_left_info(String user_cell_left_info) {
        this.user_cell_left_info = user_cell_left_info;
    }

    public String getUser_cell_right_info() {
        return user_cell_right_info;
    }

    public void setUser_cell_right_info(String user_cell_right_info) {
        this.user_cell_right_info = user_cell_right_info;
    }

    public String getUser_cell_bottom_info() {
        return user_cell_bottom_info;
    }

    public void setUser_cell_bottom_info(String user_cell_bottom_info) {
        this.user_cell_bottom_info = user_cell_bottom_info;
    }

    public Integer getShow_type_in_role_list() {
        return show_type_in_role_list;
    }

    public void setShow_type_in_role_list(Integer show_type_in_role_list) {
        this.show_type_in_role_list = show_type_in_role_list;
    }

    public Integer getShow_description_in_role_list() {
        return show_description_in_role_list;
    }

    public void setShow_description_in_role_list(Integer show_description_in_role_list) {
        this.show_description_in_role_list = show_description_in_role_list;
    }

    /**
     * This getter returns the public Integer field unchanged, null included.
     */
    public Integer getDisable_work_circle() {
        return disable_work_circle;
    }

    public void setDisable_work_circle(Integer disable_work_circle) {
        this.disable_work_circle = disable_work_circle;
    }

    public Integer getDisable_address_book() {
        return disable_address_book;
    }

    public void setDisable_address_book(Integer disable_address_book) {
        this.disable_address_book = disable_address_book;
    }

    public String getApp_center_title() {
        return app_center_title;
    }

    public void setApp_center_title(String app_center_title) {
        this.app_center_title = app_center_title;
    }

    /**
     * The URL string is stored unparsed, so a malformed value passes straight through.
     */
    public String getApp_center_url() {
        return app_center_url;
    }

    public void setApp_center_url(String app_center_url) {
        this.app_center_url = app_center_url;
    }

    public String getClient_view_title_bgcolor() {
        return client_view_title_bgcolor;
    }

    public void setClient_view_title_bgcolor(String client_view_title_bgcolor) {
        this.client_view_title_bgcolor = client_view_title_bgcolor;
    }

    public String getClient_button_bgcolor() {
        return client_button_bgcolor;
    }

    public void setClient_button_bgcolor(String client_button_bgcolor) {
        this.client_button_bgcolor = client_button_bgcolor;
    }

    public String getWork_circle_title() {
        return work_circle_title;
    }

    public void setWork_circle_title(String work_circle_title) {
        this.work_circle_title = work_circle_title;
    }

    public int getShow_app_center_banner() {
        return show_app_center_banner;
    }

    public void setShow_app_center_banner(int show_app_center_banner) {
        this.show_app_center_banner = show_app_center_banner;
    }

    public int getApp_center_banner_height() {
        return app_center_banner_height;
    }

    public void setApp_center_banner_height(int app_center_banner_height) {
        this.app_center_banner_height = app_center_banner_height;
    }

    public Integer getDisable_app_center() {
        return disable_app_center;
    }

    public void setDisable_app_center(Integer disable_app_center) {
        this.disable_app_center = disable_app_center;
    }

    /**
     * disable_taskmsg is an Integer, while disable_msg_center below is an int. A caller reading
     * both must guard against null only for the first.
     */
    public Integer getDisable_taskmsg() {
        return disable_taskmsg;
    }

    public void setDisable_taskmsg(Integer disable_taskmsg) {
        this.disable_taskmsg = disable_taskmsg;
    }

    public int getHide_about() {
        return hide_about;
    }

    public void setHide_about(int hide_about) {
        this.hide_about = hide_about;
    }

    public int getDisable_msg_center() {
        return disable_msg_center;
    }

    public void setDisable_msg_center(int disable_msg_center) {
        this.disable_msg_center = disable_msg_center;
    }

    /**
     * An int like bottom_mail below, so both read 0 rather than null until set.
     */
    public int getAppcenter_netdisk() {
        return appcenter_netdisk;
    }

    public void setAppcenter_netdisk(int appcenter_netdisk) {
        this.appcenter_netdisk = appcenter_netdisk;
    }

    public int getBottom_mail() {
        return bottom_mail;
    }


    public void setBottom_mail(int bottom_mail) {
        this.bottom_mail = bottom_mail;
    }

}
