/*
 * Receives each newly published log line and a signal when the log is cleared.
 */
package com.telnono.potato.module.log

interface LoggerObserver {
    fun publish(log: String)
    fun clear()
}
