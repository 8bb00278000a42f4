/*
 * Holds one lesson step read from JSON; QmLessonAdapter uses action and src to decide whether the
 * row gets a play button.
 */
package com.dorderio.parent.ui.qiaoma;

/**
 * 课程中的一步：action 为 "video" 时 src 是盒子上要播放的视频。
 */
public class Step {
    private String name;
    private String action;
    private String src;

    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    public String getSrc() {
        return src;
    }
}
