/*
 * Holds one lesson read by Gson from the JSON in the "qm" extra. There are only getters, and each
 * returns its field as stored, except getSteps.
 */
package com.dorderio.parent.ui.qiaoma;

import java.util.ArrayList;
import java.util.List;

/**
 * 网页传来的一节课（extra "qm" 的 JSON）：课程信息、各步骤，以及登记到盒子时用的老师、班级、学校与进度。
 */
public class Lesson {
    private String name;
    private String summary;
    private String resource;
    private String goal;
    private String preparations;
    private List<Step> steps;
    private String userName;
    private String className;
    private String schoolName;
    /**
     * Kept as the String it arrives as; no number is parsed from it here.
     */
    private String percentage;

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getResource() {
        return resource;
    }

    public String getGoal() {
        return goal;
    }

    public String getPreparations() {
        return preparations;
    }

    public List<Step> getSteps() {
        // Never returns null: with no steps, a new empty list comes back each call, so changes
        // made to it are not kept.
        return steps == null ? new ArrayList<Step>() : steps;
    }

    public String getUserName() {
        return userName;
    }

    public String getClassName() {
        return className;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getPercentage() {
        return percentage;
    }
}
