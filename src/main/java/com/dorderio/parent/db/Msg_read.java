/*
 * Holds one row of the msg_read table as nine nullable fields: a text id, five Integers, two
 * Strings and one Date. The fields are filled either all at once by the full constructor or one by
 * one through setters. Msg_readDao reads and writes them in column order.
 */
package com.dorderio.parent.db;

import java.util.Date;

/**
 * A read receipt: receiver_id has read the message msg_id (table msg_read).
 */
public class Msg_read {

    /**
     * Primary key chosen by the caller; Msg_readDao never generates it, and the NOT NULL key
     * column needs it set before insert.
     */
    private String id;
    private Integer msg_id;
    private Integer org_id;
    private Integer user_id;
    private Integer receiver_id;
    private Integer status;
    private String type;
    private String content_type;
    /**
     * Persisted as epoch milliseconds; null maps to SQL NULL.
     */
    private Date read_time;

    public Msg_read() {
    }

    /**
     * Parameter order equals column order 0 to 8, which Msg_readDao.readEntity passes
     * positionally. Reordering parameters would silently swap same-typed values such as msg_id and
     * org_id.
     */
    public Msg_read(String id, Integer msg_id, Integer org_id, Integer user_id, Integer receiver_id,
            Integer status, String type, String content_type, Date read_time) {
        this.id = id;
        this.msg_id = msg_id;
        this.org_id = org_id;
        this.user_id = user_id;
        this.receiver_id = receiver_id;
        this.status = status;
        this.type = type;
        this.content_type = content_type;
        this.read_time = read_time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(Integer msg_id) {
        this.msg_id = msg_id;
    }

    public Integer getOrg_id() {
        return org_id;
    }

    public void setOrg_id(Integer org_id) {
        this.org_id = org_id;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public Integer getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(Integer receiver_id) {
        this.receiver_id = receiver_id;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public Date getRead_time() {
        return read_time;
    }

    public void setRead_time(Date read_time) {
        this.read_time = read_time;
    }

}
