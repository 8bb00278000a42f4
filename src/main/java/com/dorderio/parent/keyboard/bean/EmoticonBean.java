package com.dorderio.parent.keyboard.bean;

/**
 * 一个表情：类型、图片地址（assets:// 或 drawable://）与发送时代表它的文字，如 "[微笑]"。
 */
public class EmoticonBean {
    /** 普通表情 */
    public static final long FACE_TYPE_NOMAL = 0;
    /** 删除键 */
    public static final long FACE_TYPE_DEL = 1;

    /**
     * Only FACE_TYPE_DEL and FACE_TYPE_NOMAL are acted on by the keyboard bar.
     */
    private long eventType;
    private String iconUri;
    /**
     * For a normal face this must be non-empty, or a click inserts nothing.
     */
    private String content;

    public EmoticonBean(long eventType, String iconUri, String content) {
        this.eventType = eventType;
        this.iconUri = iconUri;
        this.content = content;
    }

    public long getEventType() {
        return eventType;
    }

    public String getIconUri() {
        return iconUri;
    }

    public String getContent() {
        return content;
    }
}
