/*
 * Asks for fine and coarse location permission through AndPermission for the given activity. Once
 * permission is granted, it starts a NativeLocation and passes its fix or error on to the caller's
 * listener. A denial only shows a toast, and the listener is not called. The class is a lazily
 * created singleton.
 */
package com.telnono.potato.module.location

import android.Manifest
import android.app.Activity
import com.telnono.potato.App
import com.telnono.potato.data.model.MyLocation
import com.telnono.potato.util.ToastUtils
import com.yanzhenjie.permission.AndPermission

class LocationHelper private constructor(){
    companion object{
        @Volatile private var mInstance : LocationHelper? = null
        /**
         * Double-checked locking: the volatile field is checked once without the lock and again
         * inside synchronized, so racing threads still create only one instance.
         */
        val instance get() = mInstance ?: synchronized(this){
            mInstance ?: LocationHelper().apply { mInstance = this }
        }
    }

    fun startLocation(act: Activity, listener: MyLocationListener){
        AndPermission.with(act)
            .permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .rationale { context, data, executor ->  executor?.execute()}
            .onGranted {
                // Built with App.context rather than act.
                val location = NativeLocation(App.context)
                location.location(object : MyLocationListener {
                    override fun onLocation(location: MyLocation) {
                        listener.onLocation(location)
                    }

                    override fun onError(msg: String) {
                        listener.onError(msg)
                    }
                })
            }
            .onDenied {
                ToastUtils.showToast(act, "请开启定位权限")
            }
            .start()
    }
}
