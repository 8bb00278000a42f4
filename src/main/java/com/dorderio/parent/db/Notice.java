package com.dorderio.parent.db;

/**
 * A notice (table notice); nothing reads its columns yet.
 */
public class Notice {

    private String id;

    public Notice() {
    }

    /**
     * Used by NoticeDao.readEntity to build an instance from column 0.
     */
    public Notice(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
