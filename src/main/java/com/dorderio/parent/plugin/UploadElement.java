/*
 * Mutable state of one file in a batch upload, which UploadAdapter displays and finds by code.
 */
package com.dorderio.parent.plugin;

/**
 * 批量上传中的一个文件
 */
public class UploadElement {
    /** 本地编码（上传广播中的 args） */
    private String code;
    private String path;
    /**
     * The text shown in the file's list row.
     */
    private String name;
    /** 进度 0-100 */
    private int progress;
    /**
     * When true, the row shows as complete with a full bar, and progress is ignored.
     */
    private boolean finish;
    private boolean retainExt;
    private String fileCode;
    private String fileId;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public boolean isRetainExt() {
        return retainExt;
    }

    public void setRetainExt(boolean retainExt) {
        this.retainExt = retainExt;
    }

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
