/*
 * Plain entity for one file_record row, filled by File_recordDao in column order: a caller-chosen
 * text id, owner and context ids, descriptive strings, a Long size and a creation Date. Every
 * field is a boxed type or String, so any NULL column reads back as null.
 */
package com.dorderio.parent.db;

import java.util.Date;

/**
 * A file sent or received in a chat or a task message (table file_record).
 */
public class File_record {

    /**
     * Text primary key the DAO never generates, so it must be set before insert.
     */
    private String id;
    private Integer user_id;
    private Integer org_id;
    private Integer group_id;
    private Integer other_id;
    private String type;
    private String category;  // "聊天" or "任信"
    private String file_name;
    private String file_path;
    private String group_name;
    private String group_type;
    /**
     * Long, unlike Attachment's Integer sizes, so values past the int range fit.
     */
    private Long file_size;
    /**
     * The DAO stores it as Date.getTime() milliseconds and rebuilds it with new Date(long).
     */
    private Date create_time;

    /**
     * Used by the DAO's in-place readEntity, which then calls every setter.
     */
    public File_record() {
    }

    /**
     * Parameter order must match cursor columns 0–12 as File_recordDao.readEntity passes them;
     * swapping two same-typed arguments such as file_name and file_path would compile and store
     * them swapped.
     */
    public File_record(String id, Integer user_id, Integer org_id, Integer group_id, Integer other_id,
            String type, String category, String file_name, String file_path, String group_name,
            String group_type, Long file_size, Date create_time) {
        this.id = id;
        this.user_id = user_id;
        this.org_id = org_id;
        this.group_id = group_id;
        this.other_id = other_id;
        this.type = type;
        this.category = category;
        this.file_name = file_name;
        this.file_path = file_path;
        this.group_name = group_name;
        this.group_type = group_type;
        this.file_size = file_size;
        this.create_time = create_time;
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

    public Integer getOrg_id() {
        return org_id;
    }

    public void setOrg_id(Integer org_id) {
        this.org_id = org_id;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getGroup_type() {
        return group_type;
    }

    public void setGroup_type(String group_type) {
        this.group_type = group_type;
    }

    public Long getFile_size() {
        return file_size;
    }

    public void setFile_size(Long file_size) {
        this.file_size = file_size;
    }

    public Date getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Date create_time) {
        this.create_time = create_time;
    }

}
