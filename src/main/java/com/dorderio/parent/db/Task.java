package com.dorderio.parent.db;

/**
 * A task (table task); only used as a type so far.
 */
public class Task {

    /**
     * The only field and also the key, so it must be set before insert.
     */
    private String id;

    public Task() {
    }

    public Task(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
