/*
 * Inflates a control overlay with two buttons. iv_log switches the activity's ll_log view between
 * gone and visible and tints the button to match. iv_clear empties the shared Logger and shows a
 * toast. The activity is held through a weak reference, and init must run initView before
 * initListener, because the listeners are set on children of mView.
 */
package com.telnono.potato.module.log

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.telnono.potato.R
import com.telnono.potato.util.ToastUtils
import java.lang.ref.WeakReference

class LoggerControlView(act: Activity) {

    /**
     * Weak so the overlay does not keep a destroyed activity alive; each click re-checks it.
     */
    private var mActivity = WeakReference(act)
    private lateinit var mView: View

    init {
        initView()
        initListener()
    }

    private fun initView() {
        if (mActivity.get() == null) return
        // Inflated without a parent; its layout params come later from inject.
        mView = LayoutInflater.from(mActivity.get()).inflate(R.layout.view_logger_control, null)
        // Starts invisible until show() is called.
        hide()
    }

    private fun initListener() {
        mView.findViewById<View>(R.id.iv_log).setOnClickListener {
            if (mActivity.get() == null) return@setOnClickListener
            val logView = mActivity.get()!!.findViewById<View>(R.id.ll_log)
            // isShown is true only if ll_log and all its ancestors are visible. A visible log
            // becomes GONE with a dark tint; otherwise it becomes VISIBLE with a blue tint.
            if(logView!!.isShown){
                logView.visibility = View.GONE
                (it as ImageView).setColorFilter(Color.parseColor("#2c2c2c"))
            }else{
                logView.visibility = View.VISIBLE
                (it as ImageView).setColorFilter(Color.BLUE)
            }
        }
        mView.findViewById<View>(R.id.iv_clear).setOnClickListener {
            if (mActivity.get() == null) return@setOnClickListener
            // clear() also notifies observers, so an attached LoggerView refreshes to an empty
            // list.
            Logger.instance.clear()
            ToastUtils.showToast(it.context, "日志已清空")
        }
    }

    fun inject(v: ViewGroup?) {
        // Only ConstraintLayout parents are accepted, because the params below are
        // ConstraintLayout params; any other parent is ignored.
        if (v == null || v !is ConstraintLayout) return
        // The view fills the parent in both dimensions and is anchored to the parent's right
        // edge.
        val param = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
        }
        v.addView(mView, param)
    }

    fun show() {
        mView.visibility = View.VISIBLE
    }

    fun hide() {
        mView.visibility = View.INVISIBLE
    }

}
