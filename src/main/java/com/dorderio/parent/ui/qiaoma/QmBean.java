/*
 * Builds one command through setters before Gson turns it into JSON. Only methodName and type can
 * be read back. The other fields exist only to be serialized, and any setter left uncalled keeps
 * its field null, so that key is left out of the output.
 */
package com.dorderio.parent.ui.qiaoma;

/**
 * 发给巧码盒子的一条指令，由 Gson 转成 JSON（空字段不写出）。
 */
public class QmBean {
    /**
     * Can be read back, so a caller can check which command a bean carries.
     */
    private String methodName;
    private String result;
    private String content;
    private String token;
    private String name;
    private String className;
    private String kinder;
    private String percen;
    private String url;
    /**
     * The only other field with a getter.
     */
    private String type;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setKinder(String kinder) {
        this.kinder = kinder;
    }

    public void setPercen(String percen) {
        this.percen = percen;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
