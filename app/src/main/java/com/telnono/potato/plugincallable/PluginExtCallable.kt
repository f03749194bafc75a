/*
 * Plugin entry point that receives an optional Application, Activity and FragmentManager, plus
 * nullable params, and reports back through a Responseable.
 */
package com.telnono.potato.plugincallable

import android.app.Activity
import android.app.Application

import androidx.fragment.app.FragmentManager

interface PluginExtCallable {
    fun call(app: Application?, act: Activity?, fragmentManager: FragmentManager?, params: String?, callback: Responseable)
}
