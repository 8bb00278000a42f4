/*
 * Plain entity for one local_setting row, filled by Local_settingDao in column order; all six
 * fields are nullable, and the only key is the text id the caller assigns.
 */
package com.dorderio.parent.db;

/**
 * One setting of a local user (table local_setting); sort groups the codes ("notify", "chat").
 */
public class Local_setting {

    private String id;
    private Integer user_id;
    private String sort;
    private String code;
    private String remark;
    private String value;  // kept as text, e.g. "true"

    /**
     * Used by the DAO's in-place readEntity, which then calls each setter.
     */
    public Local_setting() {
    }

    /**
     * Argument order must match cursor columns 0–5 read by Local_settingDao.readEntity; sort,
     * code, remark and value are all Strings, so a swap compiles silently.
     */
    public Local_setting(String id, Integer user_id, String sort, String code, String remark, String value) {
        this.id = id;
        this.user_id = user_id;
        this.sort = sort;
        this.code = code;
        this.remark = remark;
        this.value = value;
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

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
