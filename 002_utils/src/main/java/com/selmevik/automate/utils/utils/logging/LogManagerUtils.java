/*
 * Hands out log4j loggers, each wrapped so that all wrappers share one map of recent error traces
 * and one day counter, letting repeat suppression work across every class.
 */
package com.selmevik.automate.utils.utils.logging;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LogManagerUtils {
    public static final int BUFFER_SIZE = 100;
    private static LinkedHashMap<String, String> recentErrors = new LinkedHashMap<>();
    private static AtomicInteger recentErrorsDay = new AtomicInteger(0);

    public static LoggerWrapper getLogger(Class c) {
        Logger logger = LogManager.getLogger(c);
        return new LoggerWrapper(logger, recentErrors, recentErrorsDay);
    }
}
