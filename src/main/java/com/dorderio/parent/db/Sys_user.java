/*
 * Holds one row of the sys_user table as a plain bean with no logic of its own. Sys_userDao builds
 * instances with the full constructor when it reads rows and reads every field back through the
 * getters when it binds insert or update statements. The Integer and String fields are boxed so
 * that SQL NULL can round-trip as Java null. Only id is required, because the DAO uses it as the
 * primary key.
 */
package com.dorderio.parent.db;

/**
 * A colleague's card cached from the server (table sys_user); server_id is the user id on the server.
 */
public class Sys_user {

    /**
     * Text primary key of the row; the DAO never generates it, so it must be set before insert or
     * the NOT NULL constraint rejects the row.
     */
    private String id;
    /**
     * Boxed so a NULL column reads back as null rather than 0; the DAO binds it with bindLong and
     * reads it with getInt.
     */
    private Integer server_id;
    private Integer dep_id;
    private Integer head_id;
    private Integer sex;
    private String code;
    private String name;
    private String post;
    private String motto;
    private String email;
    private String mobile;
    private String tel_short;
    private String tel_work;
    private String tel_home;
    private String tel_other;
    /**
     * Kept as its own column beside dep_id, so it reads back exactly as stored with no lookup.
     */
    private String dep_name;
    /**
     * Stored as free text; nothing in the DAO checks or restricts its value.
     */
    private String netstatus;

    public Sys_user() {
    }

    /**
     * Parameter order must match the column order in Sys_userDao.readEntity (id at column 0
     * through netstatus at column 16), since the DAO passes cursor values to this constructor by
     * position.
     */
    public Sys_user(String id, Integer server_id, Integer dep_id, Integer head_id, Integer sex,
            String code, String name, String post, String motto, String email, String mobile,
            String tel_short, String tel_work, String tel_home, String tel_other,
            String dep_name, String netstatus) {
        this.id = id;
        this.server_id = server_id;
        this.dep_id = dep_id;
        this.head_id = head_id;
        this.sex = sex;
        this.code = code;
        this.name = name;
        this.post = post;
        this.motto = motto;
        this.email = email;
        this.mobile = mobile;
        this.tel_short = tel_short;
        this.tel_work = tel_work;
        this.tel_home = tel_home;
        this.tel_other = tel_other;
        this.dep_name = dep_name;
        this.netstatus = netstatus;
    }

    public String getId() {
        return id;
    }

    /**
     * The DAO takes this value as the row key, so changing it on an object that is already stored
     * makes a later update or delete address a different row.
     */
    public void setId(String id) {
        this.id = id;
    }

    public Integer getServer_id() {
        return server_id;
    }

    public void setServer_id(Integer server_id) {
        this.server_id = server_id;
    }

    public Integer getDep_id() {
        return dep_id;
    }

    public void setDep_id(Integer dep_id) {
        this.dep_id = dep_id;
    }

    public Integer getHead_id() {
        return head_id;
    }

    public void setHead_id(Integer head_id) {
        this.head_id = head_id;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public String getMotto() {
        return motto;
    }

    public void setMotto(String motto) {
        this.motto = motto;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTel_short() {
        return tel_short;
    }

    public void setTel_short(String tel_short) {
        this.tel_short = tel_short;
    }

    public String getTel_work() {
        return tel_work;
    }

    public void setTel_work(String tel_work) {
        this.tel_work = tel_work;
    }

    public String getTel_home() {
        return tel_home;
    }

    public void setTel_home(String tel_home) {
        this.tel_home = tel_home;
    }

    public String getTel_other() {
        return tel_other;
    }

    public void setTel_other(String tel_other) {
        this.tel_other = tel_other;
    }

    public String getDep_name() {
        return dep_name;
    }

    public void setDep_name(String dep_name) {
        this.dep_name = dep_name;
    }

    public String getNetstatus() {
        return netstatus;
    }

    public void setNetstatus(String netstatus) {
        this.netstatus = netstatus;
    }

}
