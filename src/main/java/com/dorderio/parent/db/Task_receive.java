package com.dorderio.parent.db;

/**
 * A task receipt (table task_receive); only used as a type so far.
 */
public class Task_receive {

    /**
     * The only field and also the key, so it must be set before insert.
     */
    private String id;

    public Task_receive() {
    }

    public Task_receive(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
