/*
 * Callback pair that receives either a resolved MyLocation or an error message.
 */
package com.telnono.potato.module.location

import com.telnono.potato.data.model.MyLocation

interface MyLocationListener {
    fun onLocation(location: MyLocation)
    fun onError(msg: String)
}
