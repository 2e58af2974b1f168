/*
 * Keeps per-URL counts of connect timeouts (type 1) and read timeouts (type 2) and reports each
 * new count to TimeoutCountStatHandle. Each one-argument overload means type 2. Counts are reset
 * to zero rather than removed, so a URL keeps its entry once it has been counted.
 */
package com.hc360.b2b.decoupling.connection.utils;

import com.hc360.b2b.decoupling.connection.handle.TimeoutCountStatHandle;
import com.hc360.b2b.decoupling.core.SystemDecoupling;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TimeoutCounterUtils {

    private static ConcurrentMap<String, AtomicInteger> connTimeoutCounter = new ConcurrentHashMap<String, AtomicInteger>();
    private static ConcurrentMap<String, AtomicInteger> readTimeoutCounter = new ConcurrentHashMap<String, AtomicInteger>();

    public static void incrementCounter(String url) {
        incrementCounter(url, 2);
    }

    /**
     * 累加超时计数器，计超时次数
     * 
     * @param url
     * @param type
     *            1-连接时超时，2-读时超时
     */
    public synchronized static void incrementCounter(String url, int type) {
        // Counting happens only while both decoupling and counting are switched on, and only for
        // configured URLs.
        if (!SystemDecoupling.isDeouplingStatus() || !SystemDecoupling.isCounterStatus()) {
            return;
        }
        // url的配置是否存在
        if (ConnectionConfigUtils.getConfigByURL(url) == null) {
            return;
        }
        // The first timeout for a URL stores 1 and leaves counter at 1; later ones increment in
        // place, so after a reset to 0 the next call reports 1. The method is synchronized so two
        // first calls cannot both store a new counter.
        int counter = 1;
        if (type == 1) {
            if (connTimeoutCounter.containsKey(url)) {
                counter = connTimeoutCounter.get(url).incrementAndGet();
            } else {
                connTimeoutCounter.put(url, new AtomicInteger(1));
            }
        } else if (type == 2) {
            if (readTimeoutCounter.containsKey(url)) {
                counter = readTimeoutCounter.get(url).incrementAndGet();
            } else {
                readTimeoutCounter.put(url, new AtomicInteger(1));
            }
        } else {
            throw new IllegalStateException("计数器的类型不正确");
        }
        TimeoutCountStatHandle.getInstance().checkTimeoutCount(url, type, counter);
    }

    public static void clearCounter(String url) {
        clearCounter(url, 2);
    }

    /**
     * 重置超时计数器
     * 
     * @param url
     * @param type
     *            1-连接时超时，2-读时超时
     */
    public static void clearCounter(String url, int type) {
        // getCounter yields 0 for a URL with no entry, so this early return also keeps the map
        // lookups below from coming back empty; an invalid type throws inside getCounter.
        if (getCounter(url, type) == 0) {
            return;
        }
        if (type == 1) {
            connTimeoutCounter.get(url).set(0);
        } else if (type == 2) {
            readTimeoutCounter.get(url).set(0);
        }
    }

    public static int getCounter(String url) {
        return getCounter(url, 2);
    }

    public static int getCounter(String url, int type) {
        if (type == 1) {
            if (connTimeoutCounter.containsKey(url)) {
                return connTimeoutCounter.get(url).get();
            }
        } else if (type == 2) {
            if (readTimeoutCounter.containsKey(url)) {
                return readTimeoutCounter.get(url).get();
            }
        } else {
            throw new IllegalStateException("计数器的类型不正确");
        }
        return 0;
    }

}
