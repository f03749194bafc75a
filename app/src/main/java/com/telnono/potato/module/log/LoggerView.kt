/*
 * Shows the shared Logger lines in a ListView and keeps it current by observing the logger. The
 * adapter reads its count and rows straight from Logger.instance.data, so notifyDataSetChanged is
 * enough to show new or cleared lines. The observer is registered at construction and removed when
 * the view detaches from its window. New lines scroll the list only when it was already at the
 * bottom, which the scroll listener tracks. The view is created GONE and shown through show().
 */
package com.telnono.potato.module.log

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.telnono.potato.R
import java.lang.ref.WeakReference

/**
 * 控制台日志显示
 */
class LoggerView(act: Activity) {
    private var mActivity = WeakReference(act)
    private lateinit var mView: View
    /**
     * Recomputed on every scroll callback; true when the last row is visible.
     */
    private var mTouchBottom = false

    private val mData = arrayListOf<String>()

    private lateinit var mListView: ListView

    private lateinit var mAdapter: BaseAdapter

    init {
        initView()
        initListener()
    }

    private fun initView() {
        if (mActivity.get() == null) return
        mView = LayoutInflater.from(mActivity.get()).inflate(R.layout.view_logger, null)
        mListView = mView.findViewById(R.id.lv_log)
        mData.addAll(Logger.instance.data)
        mAdapter = LogAdapter()
        mListView.adapter = mAdapter
        hide()
    }

    private fun initListener() {
        val observer = object : LoggerObserver {
            override fun publish(log: String) {
                if (mActivity.get() == null) return
                mAdapter.notifyDataSetChanged()
                if (mTouchBottom) {
                    // Scrolls towards the end of the list so the newest line stays in view.
                    mListView.smoothScrollToPosition(Logger.instance.dataSize)
                }
            }

            override fun clear() {
                mAdapter.notifyDataSetChanged()
            }
        }
        Logger.instance.addObserver(observer)
        // The view leaves the window when its activity is destroyed; the singleton then lets it go.
        mView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                Logger.instance.removeObserver(observer)
            }
        })
        mListView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // With 10 rows above, 5 visible and 15 in total, 10+5 equals 15, so this is true.
                // With 16 in total it is false. An empty list gives 0+0 == 0, which is true.
                mTouchBottom = firstVisibleItem + visibleItemCount == totalItemCount
            }

        })
    }

    /**
     * Reuses convertView when the list supplies one. Otherwise it creates a white 12sp TextView,
     * then sets the line at that position from the shared log.
     */
    inner class LogAdapter : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var retView = convertView
            if (retView == null) {
                val context = parent!!.context
                retView = TextView(context).apply {
                    setTextColor(Color.parseColor("#ffffff"))
                    textSize = 12f
                }
            }

            val tv = retView as TextView
            tv.text = Logger.instance.data[position]
            return retView
        }

        override fun getItem(position: Int) = Logger.instance.data[position]

        /**
         * Row ids carry no meaning; every row returns 0.
         */
        override fun getItemId(position: Int) = 0L

        override fun getCount() = Logger.instance.dataSize
    }

    /**
     * Accepts any parent and fills it, unlike LoggerControlView, which needs a ConstraintLayout.
     */
    fun inject(v: ViewGroup?) {
        if (v == null) return
        val param = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        v.addView(mView, param)
    }

    fun show() {
        mView.visibility = View.VISIBLE
        mView.postInvalidate()
    }

    fun hide() {
        // GONE frees the view's layout space; show() restores it as VISIBLE.
        mView.visibility = View.GONE
        mView.postInvalidate()
    }
}
