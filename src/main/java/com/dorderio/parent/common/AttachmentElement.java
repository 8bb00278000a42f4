/*
 * Read-only record of one attachment entry from a server list: fields are set only by the parser
 * through reflection and read through getters, so any key absent from the response stays null.
 */
package com.dorderio.parent.common;

import java.util.Date;

/**
 * 附件信息（服务器返回的附件列表项，Gson 解析）
 */
public class AttachmentElement {
    private Integer id;
    private String code;
    private String name;
    private Long size;
    /**
     * How the text becomes a Date depends on the parser's date settings.
     */
    private Date upload_time;
    private Integer uploader_id;
    private String uploader_name;

    public Integer getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Long getSize() {
        return size;
    }

    public Date getUpload_time() {
        return upload_time;
    }

    public Integer getUploader_id() {
        return uploader_id;
    }

    public String getUploader_name() {
        return uploader_name;
    }
}
