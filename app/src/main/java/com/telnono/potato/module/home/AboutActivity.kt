/*
 * Shows the about screen and fills its version label with the app's version name, prefixed by "v".
 */
package com.telnono.potato.module.home

import android.os.Bundle
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import com.telnono.potato.R
import com.telnono.potato.base.BaseActivity
import com.telnono.util.tool.AppUtils

class AboutActivity : BaseActivity() {

    @JvmField
    @BindView(R.id.tv_version)
    var mTvVersion: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // Binding must follow setContentView, because mTvVersion is looked up in the inflated
        // layout and stays null until then.
        ButterKnife.bind(this)
        mTvVersion!!.text = "v" + AppUtils.getAppVersionName(this)
    }

}
