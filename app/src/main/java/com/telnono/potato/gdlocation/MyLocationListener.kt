/*
 * Callback pair that receives either a converted location or an error message.
 */
package com.telnono.potato.gdlocation

interface MyLocationListener{
    fun onLocation(location: MyLocation)
    fun onError(msg:String)
}
