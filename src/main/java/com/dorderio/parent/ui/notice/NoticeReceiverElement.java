package com.dorderio.parent.ui.notice;

import java.util.Date;

/**
 * One receiver of a notice (notice/getReceivers data[]): status 0 未接收, 1 已接收, 2 已查看,
 * with the time of each step.
 */
public class NoticeReceiverElement {
    /**
     * Gson fills these fields by reflection; the names must match the JSON keys.
     */
    private Integer id;
    private Integer receiver_id;
    private String receiver_name;
    /**
     * An Integer, so a missing status stays null rather than 0 (未接收).
     */
    private Integer status;
    private Date receive_time;
    private Date open_time;

    public Integer getId() {
        return id;
    }

    public Integer getReceiver_id() {
        return receiver_id;
    }

    public String getReceiver_name() {
        return receiver_name;
    }

    public Integer getStatus() {
        return status;
    }

    public Date getReceive_time() {
        return receive_time;
    }

    public Date getOpen_time() {
        return open_time;
    }
}
