/*
 * Gson fills these private fields from a server response; the class has no setters. Each getter
 * returns its field as stored, and a field missing from the JSON stays null.
 */
package com.dorderio.parent.ui.notice;

import java.util.Date;

/**
 * One notice (notice/getList list[], notice/get notice). receive_status is the current user's
 * receipt: 0 未接收, 1 已接收, 2 已查看.
 */
public class NoticeElement {
    private Integer id;
    private String title;
    private String content;
    private Integer sender_id;
    private String sender_name;
    private Date send_time;
    /**
     * An Integer, so an absent status reads as null, not 0.
     */
    private Integer receive_status;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Integer getSender_id() {
        return sender_id;
    }

    public String getSender_name() {
        return sender_name;
    }

    public Date getSend_time() {
        return send_time;
    }

    public Integer getReceive_status() {
        return receive_status;
    }
}
