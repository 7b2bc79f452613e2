/*
 * Pairs a boxed time value with a mutable list of lock objects, both returned directly by their
 * getters.
 */
package com.selmevik.automate.utils.utils.responsecache;

import java.util.ArrayList;
import java.util.List;

public class Timestamp {
    private Long time;
    private List<Object> locks;

    public Timestamp(Long time) {
        this.time = time;
        this.locks = new ArrayList<>();
    }

    public Long getTime() {
        return time;
    }

    public List<Object> getLocks() {
        return locks;
    }
}
