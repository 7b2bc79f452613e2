/*
 * Small shared helpers: an order-preserving list intersection and factories for thread pools. Each
 * pool factory builds its executor and then installs a thread factory through
 * `setDefaultThreadFactory`. That gives every pool daemon threads whose names carry the pool name.
 * The two-argument overloads use a 60-second keep-alive.
 */
package com.selmevik.scheduler.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class CollectionUtils {
    /**
     * Keeps source1's order and duplicates, since only membership in source2 is tested. For
     * example, [a, b, a] and [a] give [a, a]. A set copy of source2 makes each lookup constant
     * time.
     */
    public static <E> List<E> intersection(List<E> source1, List<E> source2) {
        List<E> result = new ArrayList<>();
        Set<E> source2Set = new HashSet<>(source2);

        for (E item : source1) {
            if (source2Set.contains(item)) {
                result.add(item);
            }
        }

        return result;
    }

    public static ScheduledThreadPoolExecutor createScheduledThreadPoolExecutor(String name, int corePoolSize) {
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(corePoolSize);
        // Cancelled tasks are removed from the work queue at once instead of staying there until
        // their scheduled time.
        scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
        setDefaultThreadFactory(scheduledThreadPoolExecutor, name);
        return scheduledThreadPoolExecutor;
    }

    public static ThreadPoolExecutor createTimeoutThreadPool(String name, int corePoolSize) {
        return createTimeoutThreadPool(name, corePoolSize, 60);
    }

    /**
     * Core and maximum size are equal, and core threads may time out, so an idle pool shrinks to
     * zero threads after keepAliveSeconds.
     */
    public static ThreadPoolExecutor createTimeoutThreadPool(String name, int corePoolSize, int keepAliveSeconds) {
        ThreadPoolExecutor threadPoolExecutor = createThreadPool(name, corePoolSize, corePoolSize, keepAliveSeconds);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return threadPoolExecutor;
    }

    public static ThreadPoolExecutor createThreadPool(String name, int corePoolSize, int maxPoolSize) {
        return createThreadPool(name, corePoolSize, maxPoolSize, 60);
    }

    public static ThreadPoolExecutor createThreadPool(String name, int corePoolSize, int maxPoolSize, int keepAliveSeconds) {
        // With an unbounded LinkedBlockingQueue, tasks wait in the queue once corePoolSize threads
        // are busy, so the pool does not grow beyond corePoolSize.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        setDefaultThreadFactory(threadPoolExecutor, name);
        return threadPoolExecutor;
    }

    public static void setDefaultThreadFactory(ThreadPoolExecutor threadPoolExecutor, String name) {
        // Daemon threads do not keep the JVM alive at shutdown. A pool named "poller" gives
        // threads names like "poller pool-1-thread-1".
        threadPoolExecutor.setThreadFactory(r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            t.setName(name + " " + t.getName());
            return t;
        });
    }
}
