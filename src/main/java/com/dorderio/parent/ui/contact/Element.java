/*
 * Plain serializable holder for one list or tree node. Adapters and listeners compare its type
 * string, such as "user", "btnAdd" or "btnDel", to pick how a node is drawn or handled. The short
 * constructor leaves level, parent id, sex, head and the flags at zero or false. Only the expanded
 * and checked flags can change after construction.
 */
package com.dorderio.parent.ui.contact;

import java.io.Serializable;

/**
 * One node of a member list or of the org tree in the selectors: a user, a department, a role, or
 * one of the "btnAdd"/"btnDel" cells of a member grid. It travels in extras as ArrayList<Element>.
 */
public class Element implements Serializable {
    private String type;
    private String contentText;
    private int level;
    private int id;
    private int parendId;
    private boolean hasChildren;
    private boolean isExpanded;
    private int sex;
    private int headId;
    /**
     * Neither constructor sets this, so every new element starts unchecked.
     */
    private boolean isChecked;

    /**
     * Used for grid cells and plain members, where only id, text and type matter.
     */
    public Element(int id, String contentText, String type) {
        this.id = id;
        this.contentText = contentText;
        this.type = type;
    }

    public Element(String type, String contentText, int level, int id, int parendId,
                   boolean hasChildren, boolean isExpanded, int sex, int headId) {
        this.type = type;
        this.contentText = contentText;
        this.level = level;
        this.id = id;
        this.parendId = parendId;
        this.hasChildren = hasChildren;
        this.isExpanded = isExpanded;
        this.sex = sex;
        this.headId = headId;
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

    public int getId() {
        return id;
    }

    public int getParendId() {
        return parendId;
    }

    public boolean isHasChildren() {
        return hasChildren;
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

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
