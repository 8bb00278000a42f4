/*
 * Map from string keys to objects in which every method is synchronized on the instance, so
 * threads sharing one queue map take turns.
 */
package com.dorderio.parent.push;

import java.util.HashMap;

public class MsgQueueMap {

    private HashMap<String,Object> map = null;


    public MsgQueueMap() {
        map = new HashMap<>();
    }

    public synchronized void add(String k,Object v)
    {
        map.put(k, v);
    }

    public synchronized Object get(String k)
    {
        // Returns null both for a missing key and for a key stored with a null value.
        return map.get(k);
    }

    public synchronized Object remove(String k)
    {
        return map.remove(k);
    }

    public synchronized void clear()
    {
        map.clear();
    }

    public synchronized int size()
    {
        return map.size();
    }
}
