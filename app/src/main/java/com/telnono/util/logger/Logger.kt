/*
 * Passes info and error messages to android.util.Log only after init(true). Before init, or after
 * init(false), both calls drop the message.
 */
package com.telnono.util.logger

import android.util.Log

class Logger {
  companion object {
    /**
     * 是否输出日志
     */
    private var mDebug = false

    /**
     * 初始化logger
     */
    fun init(isDebug: Boolean) {
      mDebug = isDebug
    }

    fun i(tag: String, log: String) {
      if (mDebug) {
        Log.i(tag, log)
      }
    }

    fun e(tag: String, log: String) {
      if (mDebug) {
        Log.e(tag, log)
      }
    }

  }
}
