package com.dorderio.parent.ui.webrtc;

/**
 * The content of a call-control chat message (contentType call, quit, switch or busy): appCode
 * "rtc", the call's room and pub ids, appDataType call_audio or call_video, and for a group call
 * the invited members' ids joined by commas.
 */
public class CallBean {
    /**
     * appCode has no getter. It reaches the message only through Gson writing the field.
     */
    private String appCode;
    private String pub;
    private String room;
    private String appDataType;
    /**
     * Ids joined by commas, for example "3,7,12". It stays null in a busy reply.
     */
    private String users;

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getPub() {
        return pub;
    }

    public void setPub(String pub) {
        this.pub = pub;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getAppDataType() {
        return appDataType;
    }

    public void setAppDataType(String appDataType) {
        this.appDataType = appDataType;
    }

    public String getUsers() {
        return users;
    }

    public void setUsers(String users) {
        this.users = users;
    }
}
