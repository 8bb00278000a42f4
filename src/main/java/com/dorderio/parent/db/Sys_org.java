package com.dorderio.parent.db;

/**
 * An organisation (table sys_org); nothing reads its columns yet.
 */
public class Sys_org {

    private String id;

    public Sys_org() {
    }

    /**
     * Used by Sys_orgDao.readEntity to build an instance from column 0.
     */
    public Sys_org(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
