package com.dorderio.parent.keyboard.bean;

import java.util.ArrayList;

/**
 * 一套表情：名称、每页的行数(line)与列数(row)、工具栏图标、间距，以及是否在每页末尾放删除键。
 */
public class EmoticonSetBean {
    private String name;
    private int line;
    private int row;
    private String iconUri;
    private int itemPadding;
    private int verticalSpacing;
    private boolean showDelBtn;
    /**
     * Null until set. DBUtil writes no emoticons for a null list and always reads back a non-null
     * list.
     */
    private ArrayList<EmoticonBean> emoticonList;

    /**
     * name links a set to its emoticons in DBUtil. Two stored sets with the same name would each
     * read back both lists.
     */
    public EmoticonSetBean(String name, int line, int row) {
        this.name = name;
        this.line = line;
        this.row = row;
    }

    public String getName() {
        return name;
    }

    public int getLine() {
        return line;
    }

    public int getRow() {
        return row;
    }

    public String getIconUri() {
        return iconUri;
    }

    public void setIconUri(String iconUri) {
        this.iconUri = iconUri;
    }

    public int getItemPadding() {
        return itemPadding;
    }

    public void setItemPadding(int itemPadding) {
        this.itemPadding = itemPadding;
    }

    public int getVerticalSpacing() {
        return verticalSpacing;
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    public boolean isShowDelBtn() {
        return showDelBtn;
    }

    public void setShowDelBtn(boolean showDelBtn) {
        this.showDelBtn = showDelBtn;
    }

    public ArrayList<EmoticonBean> getEmoticonList() {
        return emoticonList;
    }

    public void setEmoticonList(ArrayList<EmoticonBean> emoticonList) {
        this.emoticonList = emoticonList;
    }
}
