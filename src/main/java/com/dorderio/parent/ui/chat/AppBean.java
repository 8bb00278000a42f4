/*
 * Plain holder for one plus-panel entry; AppsAdapter reads icon as a drawable name and funcName as
 * the label, while id has only a setter.
 */
package com.dorderio.parent.ui.chat;

/**
 * 输入栏 "+" 面板中的一项：位置、图标（drawable 名）与名称。
 */
public class AppBean {
    private int id;
    private String icon;
    private String funcName;

    public void setId(int id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getFuncName() {
        return funcName;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }
}
