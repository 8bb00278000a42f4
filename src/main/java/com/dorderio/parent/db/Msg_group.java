/*
 * Plain mutable holder for one conversation row: identifiers, fields describing a message
 * (content, content_type, sender, transfer_status, msg_time), an unread counter, and top_flag with
 * top_time. It does no validation or derivation; every field is a nullable wrapper or Date, set
 * through the all-argument constructor or one setter at a time, and each getter returns exactly
 * what was stored.
 */
package com.dorderio.parent.db;

import java.util.Date;

/**
 * One conversation of the message list (table msg_group): a chat, a group or an app.
 */
public class Msg_group {

    /**
     * id is a String, like the TEXT key used by MsgDao, and nothing here stops it from staying
     * null.
     */
    private String id;
    private Integer user_id;
    private String type;
    private String app_code;
    private String app_data_type;
    private Integer record_id;
    private Integer templateId;
    private String group_type;
    private Integer group_id;
    private Integer other_id;
    private String name;
    private String content;
    private String content_type;
    private String directiond;
    private Integer sender_id;
    private String sender_name;
    private Integer transfer_status;
    /**
     * unread_count is an Integer, so null (never set) and 0 are distinct values; code that
     * increments it must handle null before unboxing or a NullPointerException follows.
     */
    private Integer unread_count;
    /**
     * Date fields are held by reference: neither the constructor nor the setters or getters copy
     * them, so mutating a Date obtained from a getter changes this object's value too.
     */
    private Date msg_time;
    private Date create_time;
    private Integer top_flag;
    private Date top_time;

    /**
     * Leaves every field null; with the setters this lets an instance be filled field by field,
     * the way MsgDao's second readEntity refills a Msg.
     */
    public Msg_group() {
    }

    /**
     * Arguments are positional and many share a type, such as the adjacent Integers group_id and
     * other_id or the Strings content and content_type, so swapped arguments compile silently; the
     * order must match whatever code builds instances from rows.
     */
    public Msg_group(String id, Integer user_id, String type, String app_code, String app_data_type,
            Integer record_id, Integer templateId, String group_type, Integer group_id,
            Integer other_id, String name, String content, String content_type,
            String directiond, Integer sender_id, String sender_name, Integer transfer_status,
            Integer unread_count, Date msg_time, Date create_time, Integer top_flag,
            Date top_time) {
        this.id = id;
        this.user_id = user_id;
        this.type = type;
        this.app_code = app_code;
        this.app_data_type = app_data_type;
        this.record_id = record_id;
        this.templateId = templateId;
        this.group_type = group_type;
        this.group_id = group_id;
        this.other_id = other_id;
        this.name = name;
        this.content = content;
        this.content_type = content_type;
        this.directiond = directiond;
        this.sender_id = sender_id;
        this.sender_name = sender_name;
        this.transfer_status = transfer_status;
        this.unread_count = unread_count;
        this.msg_time = msg_time;
        this.create_time = create_time;
        this.top_flag = top_flag;
        this.top_time = top_time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApp_code() {
        return app_code;
    }

    public void setApp_code(String app_code) {
        this.app_code = app_code;
    }

    public String getApp_data_type() {
        return app_data_type;
    }

    public void setApp_data_type(String app_data_type) {
        this.app_data_type = app_data_type;
    }

    public Integer getRecord_id() {
        return record_id;
    }

    public void setRecord_id(Integer record_id) {
        this.record_id = record_id;
    }

    public Integer getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Integer templateId) {
        this.templateId = templateId;
    }

    public String getGroup_type() {
        return group_type;
    }

    public void setGroup_type(String group_type) {
        this.group_type = group_type;
    }

    public Integer getGroup_id() {
        return group_id;
    }

    public void setGroup_id(Integer group_id) {
        this.group_id = group_id;
    }

    public Integer getOther_id() {
        return other_id;
    }

    public void setOther_id(Integer other_id) {
        this.other_id = other_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getDirectiond() {
        return directiond;
    }

    public void setDirectiond(String directiond) {
        this.directiond = directiond;
    }

    public Integer getSender_id() {
        return sender_id;
    }

    public void setSender_id(Integer sender_id) {
        this.sender_id = sender_id;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public Integer getTransfer_status() {
        return transfer_status;
    }

    public void setTransfer_status(Integer transfer_status) {
        this.transfer_status = transfer_status;
    }

    public Integer getUnread_count() {
        return unread_count;
    }

    public void setUnread_count(Integer unread_count) {
        this.unread_count = unread_count;
    }

    public Date getMsg_time() {
        return msg_time;
    }

    public void setMsg_time(Date msg_time) {
        this.msg_time = msg_time;
    }

    public Date getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Date create_time) {
        this.create_time = create_time;
    }

    public Integer getTop_flag() {
        return top_flag;
    }

    /**
     * top_flag and top_time are independent; setting one never touches the other, so keeping them
     * consistent is up to the caller.
     */
    public void setTop_flag(Integer top_flag) {
        this.top_flag = top_flag;
    }

    public Date getTop_time() {
        return top_time;
    }

    public void setTop_time(Date top_time) {
        this.top_time = top_time;
    }

}
