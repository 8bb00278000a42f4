/*
 * Row model used by the three contact looks and filled by whichever constructor fits, or by Gson.
 * Fields a look does not use keep Java defaults (null, 0, false), so code reading a row must know
 * which look it holds. The display strings (online status, left, right and bottom info) are set
 * after construction.
 */
package com.dorderio.parent.ui.contact;

import java.io.Serializable;

/**
 * One row of the contacts tab: an org department or user (look 0), a group header or group
 * (look 1), or an outside-contact group or contact (look 2). Contact groups and contacts are also
 * made by Gson from the "contacts" service rows, whose keys are the field names id, name,
 * group_id, mobile, tel_short, tel_work and email.
 */
public class ContactsElement implements Serializable {
    /**
     * Set only by the first constructor; rows made any other way return null.
     */
    private String type;
    private String contentText;
    private int level;
    private int id;
    private int parendId;
    /**
     * Set only by the first constructor and read by isHasChildren; it is separate from noChildren,
     * which isHaveChildren and setHaveChildren use.
     */
    private boolean hasChildren;
    private boolean isExpanded;
    private int sex;
    private int headId;

    private String name;
    private String typeName;
    private String itemType;
    /**
     * Set by the third constructor or by Gson; otherwise 0.
     */
    private int group_id;
    private int userCount;
    private boolean isMine;
    private int allowApplyJoin;
    private String description;
    // Stored negated so that headers and Gson-made rows (which skip constructors) start as
    // having children.
    private boolean noChildren;

    private String onlineStatus;
    private String leftInfo;
    private String rightInfo;
    private String bottomInfo;

    private String mobile;
    private String tel_short;
    private String tel_work;
    private String email;

    /**
     * For org rows, contentText is also copied into name, so getName works for every look.
     */
    public ContactsElement(String type, String contentText, int level, int id, int parendId,
                           boolean hasChildren, boolean isExpanded, int sex, int headId) {
        this.type = type;
        this.contentText = contentText;
        this.name = contentText;
        this.level = level;
        this.id = id;
        this.parendId = parendId;
        this.hasChildren = hasChildren;
        this.isExpanded = isExpanded;
        this.sex = sex;
        this.headId = headId;
    }

    /**
     * The smallest row, used for headers. All other fields keep their defaults, and with
     * noChildren false it reports having children.
     */
    public ContactsElement(int id, String name, int level) {
        this.id = id;
        this.name = name;
        this.level = level;
    }

    public ContactsElement(int id, String name, int level, String typeName, String itemType,
                           int group_id, int userCount, boolean isMine, int headId,
                           int allowApplyJoin, String description) {
        // Delegates so id, name and level are set the same way as for headers.
        this(id, name, level);
        this.typeName = typeName;
        this.itemType = itemType;
        this.group_id = group_id;
        this.userCount = userCount;
        this.isMine = isMine;
        this.headId = headId;
        this.allowApplyJoin = allowApplyJoin;
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public String getContentText() {
        return contentText;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public int getParendId() {
        return parendId;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    /**
     * Example: a Gson row with no noChildren key returns true here until setHaveChildren(false) is
     * called.
     */
    public boolean isHaveChildren() {
        return !noChildren;
    }

    public void setHaveChildren(boolean haveChildren) {
        this.noChildren = !haveChildren;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public int getSex() {
        return sex;
    }

    public int getHeadId() {
        return headId;
    }

    public String getName() {
        return name;
    }

    /**
     * Changes only name; contentText keeps the value it got at construction.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getItemType() {
        return itemType;
    }

    public int getGroup_id() {
        return group_id;
    }

    public int getUserCount() {
        return userCount;
    }

    public boolean isMine() {
        return isMine;
    }

    /**
     * Null until set; no constructor or service key fills this or the three info strings below.
     */
    public String getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(String onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public String getLeftInfo() {
        return leftInfo;
    }

    public void setLeftInfo(String leftInfo) {
        this.leftInfo = leftInfo;
    }

    public String getRightInfo() {
        return rightInfo;
    }

    public void setRightInfo(String rightInfo) {
        this.rightInfo = rightInfo;
    }

    public String getBottomInfo() {
        return bottomInfo;
    }

    public void setBottomInfo(String bottomInfo) {
        this.bottomInfo = bottomInfo;
    }

    public String getMobile() {
        return mobile;
    }

    public String getTel_short() {
        return tel_short;
    }

    public String getTel_work() {
        return tel_work;
    }

    public String getEmail() {
        return email;
    }
}
