/*
 * Hands out ids from one atomic counter that starts at 0 in each process. The first nextId is 1,
 * and currentId is 0 until then.
 */
package com.baidu.tvshield.x37.trash.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide rising ids of trash items.
 */
public class IdGenerator {
    private static final AtomicInteger sId = new AtomicInteger();

    public static int nextId() {
        return sId.incrementAndGet();
    }

    public static int currentId() {
        return sId.get();
    }
}
