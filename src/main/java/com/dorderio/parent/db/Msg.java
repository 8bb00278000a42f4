/*
 * Holds one message record as plain mutable fields, with one getter and one setter per field and
 * no logic of its own. Every field uses a wrapper or reference type, so any of them may be null,
 * which keeps an unset number distinct from zero. An instance is built empty, from an id alone, or
 * with all 39 values at once, and then changed through the setters. Every field is a String,
 * Integer, Long or Date, each of which is serializable, so a whole instance can be written through
 * Java serialization.
 */
package com.dorderio.parent.db;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat, file or app message of the local user (table msg).
 */
public class Msg implements Serializable {

    /**
     * id is a String while server_id is a separate Integer; the class keeps both side by side and
     * never derives one from the other.
     */
    private String id;
    private Integer server_id;
    private Integer user_id;
    private Integer org_id;
    /**
     * Nothing in this class restricts type to a fixed set; any string, including null, is stored
     * as given.
     */
    private String type;  // im_msg, im_file, app_msg, workcircle
    private String content;
    private String content_type;
    /**
     * The setter accepts any string; values other than the two named in the comment are not
     * rejected.
     */
    private String directiond;  // "in" or "out"
    private Integer sender_id;
    private String sender_name;
    private Integer sender_sex;
    private Integer sender_head_id;
    private Integer receiver_id;
    private Integer receivers_count;
    private String group_type;
    private Integer group_id;
    private String group_name;
    private String app_code;
    private String app_data_type;
    private Integer record_id;
    private Integer templateId;
    private Integer view_status;
    private Integer play_status;
    private Integer transfer_status;
    private Integer retry_times;
    private String file_path;
    /**
     * Sizes and transferred sizes use Long rather than Integer, so byte counts beyond int range
     * fit.
     */
    private Long file_size;
    private Long file_transferred_size;
    private String thumbnail_path;
    /**
     * thumbnail is an Integer kept apart from thumbnail_path; the class does not link the two, so
     * either can be set without the other.
     */
    private Integer thumbnail;
    private Integer thumbnail_transfer_status;
    private Long thumbnail_size;
    private Long thumbnail_transferred_size;
    private Integer seconds;
    private Integer width;
    private Integer height;
    private String location_addr;
    /**
     * The Date fields hold references. The setters and the full constructor store the caller's
     * Date object itself, so changing that Date later also changes this message.
     */
    private Date msg_time;
    private Date create_time;

    /**
     * Leaves every field null, for cases where an instance is created first and filled in through
     * the setters.
     */
    public Msg() {
    }

    /**
     * Sets only id; all other fields start null.
     */
    public Msg(String id) {
        this.id = id;
    }

    /**
     * Arguments are assigned in field declaration order, 39 in all. Many neighbouring parameters
     * share a type, such as the runs of Integers, so swapping two in a call still compiles and
     * stores the values in the wrong fields.
     */
    public Msg(String id, Integer server_id, Integer user_id, Integer org_id, String type,
            String content, String content_type, String directiond, Integer sender_id,
            String sender_name, Integer sender_sex, Integer sender_head_id, Integer receiver_id,
            Integer receivers_count, String group_type, Integer group_id, String group_name,
            String app_code, String app_data_type, Integer record_id, Integer templateId,
            Integer view_status, Integer play_status, Integer transfer_status,
            Integer retry_times, String file_path, Long file_size, Long file_transferred_size,
            String thumbnail_path, Integer thumbnail, Integer thumbnail_transfer_status,
            Long thumbnail_size, Long thumbnail_transferred_size, Integer seconds, Integer width,
            Integer height, String location_addr, Date msg_time, Date create_time) {
        this.id = id;
        this.server_id = server_id;
        this.user_id = user_id;
        this.org_id = org_id;
        this.type = type;
        this.content = content;
        this.content_type = content_type;
        this.directiond = directiond;
        this.sender_id = sender_id;
        this.sender_name = sender_name;
        this.sender_sex = sender_sex;
        this.sender_head_id = sender_head_id;
        this.receiver_id = receiver_id;
        this.receivers_count = receivers_count;
        this.group_type = group_type;
        this.group_id = group_id;
        this.group_name = group_name;
        this.app_code = app_code;
        this.app_data_type = app_data_type;
        this.record_id = record_id;
        this.templateId = templateId;
        this.view_status = view_status;
        this.play_status = play_status;
        this.transfer_status = transfer_status;
        this.retry_times = retry_times;
        this.file_path = file_path;
        this.file_size = file_size;
        this.file_transferred_size = file_transferred_size;
        this.thumbnail_path = thumbnail_path;
        this.thumbnail = thumbnail;
        this.thumbnail_transfer_status = thumbnail_transfer_status;
        this.thumbnail_size = thumbnail_size;
        this.thumbnail_transferred_size = thumbnail_transferred_size;
        this.seconds = seconds;
        this.width = width;
        this.height = height;
        this.location_addr = location_addr;
        this.msg_time = msg_time;
        this.create_time = create_time;
    }

    public String getId() {
        return id;
    }

    /**
     * Setters assign directly, with no validation or notification, and the last call wins.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the stored Integer as is. Unboxing a null result into int throws
     * NullPointerException, so a caller that needs a primitive has to test for null first.
     */
    public Integer getServer_id() {
        return server_id;
    }

    public void setServer_id(Integer server_id) {
        this.server_id = server_id;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public Integer getOrg_id() {
        return org_id;
    }

    public void setOrg_id(Integer org_id) {
        this.org_id = org_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public Integer getSender_sex() {
        return sender_sex;
    }

    public void setSender_sex(Integer sender_sex) {
        this.sender_sex = sender_sex;
    }

    public Integer getSender_head_id() {
        return sender_head_id;
    }

    public void setSender_head_id(Integer sender_head_id) {
        this.sender_head_id = sender_head_id;
    }

    public Integer getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(Integer receiver_id) {
        this.receiver_id = receiver_id;
    }

    public Integer getReceivers_count() {
        return receivers_count;
    }

    public void setReceivers_count(Integer receivers_count) {
        this.receivers_count = receivers_count;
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

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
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

    public Integer getView_status() {
        return view_status;
    }

    public void setView_status(Integer view_status) {
        this.view_status = view_status;
    }

    public Integer getPlay_status() {
        return play_status;
    }

    public void setPlay_status(Integer play_status) {
        this.play_status = play_status;
    }

    public Integer getTransfer_status() {
        return transfer_status;
    }

    public void setTransfer_status(Integer transfer_status) {
        this.transfer_status = transfer_status;
    }

    public Integer getRetry_times() {
        return retry_times;
    }

    public void setRetry_times(Integer retry_times) {
        this.retry_times = retry_times;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public Long getFile_size() {
        return file_size;
    }

    /**
     * No check ties file_transferred_size to file_size, so a transferred value larger than the
     * size is accepted.
     */
    public void setFile_size(Long file_size) {
        this.file_size = file_size;
    }

    public Long getFile_transferred_size() {
        return file_transferred_size;
    }

    public void setFile_transferred_size(Long file_transferred_size) {
        this.file_transferred_size = file_transferred_size;
    }

    public String getThumbnail_path() {
        return thumbnail_path;
    }

    public void setThumbnail_path(String thumbnail_path) {
        this.thumbnail_path = thumbnail_path;
    }

    public Integer getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Integer thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Integer getThumbnail_transfer_status() {
        return thumbnail_transfer_status;
    }

    public void setThumbnail_transfer_status(Integer thumbnail_transfer_status) {
        this.thumbnail_transfer_status = thumbnail_transfer_status;
    }

    public Long getThumbnail_size() {
        return thumbnail_size;
    }

    public void setThumbnail_size(Long thumbnail_size) {
        this.thumbnail_size = thumbnail_size;
    }

    public Long getThumbnail_transferred_size() {
        return thumbnail_transferred_size;
    }

    public void setThumbnail_transferred_size(Long thumbnail_transferred_size) {
        this.thumbnail_transferred_size = thumbnail_transferred_size;
    }

    public Integer getSeconds() {
        return seconds;
    }

    public void setSeconds(Integer seconds) {
        this.seconds = seconds;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public String getLocation_addr() {
        return location_addr;
    }

    public void setLocation_addr(String location_addr) {
        this.location_addr = location_addr;
    }

    /**
     * Returns the same Date object held in the field, so mutating the result alters this message.
     */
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

}
