/*
 * Gets a device position from Android's LocationManager and passes it to the caller's listener as
 * a MyLocation. location() stores the listener, then startLocation() chooses a provider. If the
 * provider has a cached last fix, that fix answers at once; otherwise mLocationListener is
 * registered for live updates. The stored listener is state shared by both paths.
 */
package com.telnono.potato.gdlocation

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log

/**
 * 使用Android原生定位
 */
class NativeLocation(context: Context) : Locationable {
    /**
     * Replaced on each location() call, so only the latest caller hears results. It is set to null
     * once a single fix has been delivered.
     */
    var mMyLocationListener: MyLocationListener? = null
    val mContext = context
    var mGetOnce = true
    val mLocationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val mLocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
            if (location != null) {
                val myLocation = MyLocation()
                myLocation.setLat(location.latitude)
                myLocation.setLng(location.longitude)
                myLocation.setAccuracy(location.accuracy)
                myLocation.setSpeed(location.speed)
                myLocation.setBearing(location.bearing)
                mMyLocationListener?.onLocation(myLocation)
                Log.i("Location", "lat: ${location.latitude} lng:${location.longitude}")

                // After the first fix, updates stop and none reach a listener.
                if (mGetOnce) {
                    mMyLocationListener = null
                    mLocationManager.removeUpdates(this)
                }
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

        }

        override fun onProviderEnabled(provider: String?) {

        }

        override fun onProviderDisabled(provider: String?) {

        }

    }

    override fun location(listener: MyLocationListener) {
        mMyLocationListener = listener
        startLocation()
    }

    private fun startLocation() {
        val locationProvider: String
        val allProviders = mLocationManager.getProviders(true)
        // Providers are tried in the order network, GPS, passive, and only those reported as
        // enabled count. If none is enabled, the caller gets onError and nothing is registered.
        if (allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER
        } else if (allProviders.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER
        } else if (allProviders.contains(LocationManager.PASSIVE_PROVIDER)) {
            locationProvider = LocationManager.PASSIVE_PROVIDER
        } else {
            mMyLocationListener?.onError("没有可用的位置提供器")
            return
        }

        val lastKnownLocation = mLocationManager.getLastKnownLocation(locationProvider)

        // A cached fix answers immediately and no updates are requested. This path sets only
        // latitude and longitude, not accuracy, speed or bearing.
        if (lastKnownLocation != null){
            val myLocation = MyLocation()
            myLocation.setLat(lastKnownLocation.latitude)
            myLocation.setLng(lastKnownLocation.longitude)
            mMyLocationListener?.onLocation(myLocation)
        }else{
            // Zero minimum time and zero minimum distance ask for every fix the provider produces.
            // Each fix arrives in onLocationChanged on mLocationListener.
            mLocationManager.requestLocationUpdates(locationProvider,0,0F,mLocationListener)
        }

    }
}
