/*
 * Sends every message to one SLF4J logger named tmssso; callers pass null when there is no
 * exception.
 */
package com.telnono.tmssso.core.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志
 */
public class LogUtils {

    private static final Logger log = LoggerFactory.getLogger("tmssso");

    public static void info(String msg, Throwable e) {
        log.info(msg, e);
    }

    public static void warn(String msg, Throwable e) {
        log.warn(msg, e);
    }

    public static void error(String msg, Throwable e) {
        log.error(msg, e);
    }
}
