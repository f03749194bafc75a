/*
 * Keeps an in-memory console log for debug builds and pushes each new line to registered
 * observers. It also puts on-screen log views into an activity and switches their visibility. i()
 * adds a timestamp to a line, stores it, forwards it to the util logger and publishes it. clear()
 * empties the store and tells observers. LoggerView's adapter reads lines straight from data, so
 * views and logger share one list.
 */
package com.telnono.potato.module.log

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.telnono.potato.R
import com.telnono.potato.util.ConfigUtils
import com.telnono.potato.util.DateUtils

/**
 * 控制台日志
 */
class Logger private constructor(){

    companion object{
        @Volatile private var mInstance : Logger? = null
        val instance get() = mInstance ?: synchronized(this){
            mInstance ?: Logger().apply { mInstance = this }
        }
    }

    /**
     * Grows with every logged line until clear() is called.
     */
    private val mData = mutableListOf<String>()

    /**
     * A read-only list that is replaced on each add or remove. publish and clear therefore iterate
     * over a fixed snapshot even if an observer removes itself meanwhile.
     */
    private var mObserverList = listOf<LoggerObserver>()

    /**
     * Produces a line of month-day and hour:minute:second, then the tag, a colon, the text and a
     * trailing newline.
     */
    private fun handleText(tag: String, text: String)
            = "${DateUtils.timeStamp2Date(System.currentTimeMillis(), "MM-dd HH:mm:ss")} $tag: $text\n"

    fun i(tag: String, text: String?) {
        // Outside debug builds, and for null text, the call does nothing: the line is neither
        // stored, forwarded nor published.
        if (!ConfigUtils.isDebug()) return
        if (text == null) return
        val item = handleText(tag, text)
        mData.add(item)
        com.telnono.util.logger.Logger.i(tag, text)
        publish(item)
    }

    fun addObserver(observer: LoggerObserver) {
        mObserverList += observer
    }

    fun removeObserver(observer: LoggerObserver) {
        mObserverList -= observer
    }

    /**
     * Returns the live mutable list rather than a copy, which lets the adapter index into it
     * directly.
     */
    val data get() = mData

    val dataSize get() = mData.size

    /**
     * Unlike data, this copies the current lines into a new array.
     */
    val dataArray get() = mData.toTypedArray()

    private fun publish(log: String) = mObserverList.forEach {
        it.publish(log)
    }

    fun clear() {
        mData.clear()
        mObserverList.forEach {
            it.clear()
        }
    }

    /**
     * A missing ll_log is taken to mean the views are not yet added. Both views are then injected
     * into cl_root and the ids looked up again, so repeated calls do not add duplicates. If
     * cl_root is absent, the lookups stay null and the safe calls skip them.
     */
    fun show(act: Activity) {
        var llLog = act.findViewById<View>(R.id.ll_log)
        var dfLog = act.findViewById<View>(R.id.df_log)
        if(llLog == null){
            LoggerView(act).inject(act.findViewById<ViewGroup>(R.id.cl_root))
            LoggerControlView(act).inject(act.findViewById<ViewGroup>(R.id.cl_root))
            llLog = act.findViewById<View>(R.id.ll_log)
            dfLog = act.findViewById<View>(R.id.df_log)
        }
        llLog?.visibility = View.INVISIBLE
        dfLog?.visibility = View.VISIBLE
    }

    /**
     * Only changes visibility; the views stay attached and keep observing.
     */
    fun hide(act: Activity) {
        val llLog = act.findViewById<View>(R.id.ll_log)
        llLog?.visibility = View.INVISIBLE
        val dfLog = act.findViewById<View>(R.id.df_log)
        dfLog?.visibility = View.INVISIBLE
    }
}
