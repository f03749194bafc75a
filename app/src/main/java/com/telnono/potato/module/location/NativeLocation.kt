/*
 * Gets a position from Android's LocationManager and hands it to a MyLocationListener as a
 * MyLocation. location() stores the listener, then picks the first enabled provider in the order
 * GPS, network, passive. If none is enabled, it reports an error. Updates are requested with no
 * minimum time or distance, and mLocationListener converts each fix. The caller's listener is a
 * shared field, so a later location() call replaces an earlier caller.
 */
package com.telnono.potato.module.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import com.telnono.potato.data.model.MyLocation
import com.telnono.util.logger.Logger

class NativeLocation(val mContext: Context) : Locationable {
    var mMyLocationListener: MyLocationListener? = null
    // When set, the listener is dropped after the first fix
    var mGetOnce = true

    val mLocationManager =
        mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override fun location(listener: MyLocationListener) {
        // Must be set before startLocation, because both the no-provider error path and the update
        // callback read this field.
        mMyLocationListener = listener
        startLocation()
    }

    private fun startLocation() {
        // getProviders(true) returns only providers that are currently enabled, so a disabled GPS
        // falls through to network.
        val providers = mLocationManager.getProviders(true)
        val locationProvider: String = when {
            providers.contains(LocationManager.GPS_PROVIDER) -> {
                LocationManager.GPS_PROVIDER
            }
            providers.contains(LocationManager.NETWORK_PROVIDER) -> {
                LocationManager.NETWORK_PROVIDER
            }
            providers.contains(LocationManager.PASSIVE_PROVIDER) -> {
                LocationManager.PASSIVE_PROVIDER
            }
            else -> {
                mMyLocationListener?.onError("没有可用的位置提供器")
                return
            }
        }

        // Zero milliseconds and zero metres ask for updates as often as the provider delivers
        // them. The call needs location permission at runtime, which LocationHelper obtains before
        // getting here.
        mLocationManager.requestLocationUpdates(
            locationProvider,
            0,
            0f,
            mLocationListener
        )
    }

    val mLocationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
            // Null fixes are ignored and do not count as the first fix.
            location?.let {
                mMyLocationListener?.onLocation(MyLocation(lat = it.latitude, lng = it.longitude))
                Logger.i("Location", "lat: ${it.latitude} lng:${it.longitude}")
                // After the first fix the listener is cleared and the updates are removed.
                if (mGetOnce) {
                    mMyLocationListener = null
                    // Unregisters this same object that was passed to requestLocationUpdates. This
                    // ends updates for this instance.
                    mLocationManager.removeUpdates(this)
                }
            }
        }

        // The status and provider callbacks do nothing, so a provider being disabled after the
        // request produces no onError.
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

        }

        override fun onProviderEnabled(provider: String?) {

        }

        override fun onProviderDisabled(provider: String?) {

        }
    }


}
