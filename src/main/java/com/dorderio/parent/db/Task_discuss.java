package com.dorderio.parent.db;

/**
 * A task discussion entry (table task_discuss); only used as a type so far.
 */
public class Task_discuss {

    /**
     * The only field and also the key, so it must be set before insert.
     */
    private String id;

    public Task_discuss() {
    }

    public Task_discuss(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
