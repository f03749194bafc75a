/*
 * Stand-in for the AMap location SDK (com.amap.api.location, not served by any registry): locates
 * through Android's LocationManager and reports GCJ-02 coordinates, as the SDK does.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

/**
 * Battery_Saving uses the network provider, Device_Sensors GPS, and Hight_Accuracy the network
 * provider when it is on, else GPS. With the cache enabled a last known fix is answered at once;
 * otherwise updates are requested at the option's interval. Fixes arrive on the main thread.
 */
public class AMapLocationClient {
    private final LocationManager mLocationManager;
    private AMapLocationListener mListener;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mOption.isOnceLocation()) {
                stopLocation();
            }
            deliver(location);
        }
    };

    public AMapLocationClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public void startLocation() {
        String provider = pickProvider();
        if (provider == null) {
            error(AMapLocation.ERROR_CODE_NO_PROVIDER, "no location provider is enabled");
            return;
        }
        try {
            Location last = mOption.isLocationCacheEnable() ? mLocationManager.getLastKnownLocation(provider) : null;
            if (last != null) {
                deliver(last);
                if (mOption.isOnceLocation()) {
                    return;
                }
            }
            mLocationManager.requestLocationUpdates(provider, mOption.isOnceLocation() ? 0 : mOption.getInterval(),
                    0, mLocationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            error(AMapLocation.ERROR_CODE_NO_PERMISSION, "no location permission");
        }
    }

    public void stopLocation() {
        mLocationManager.removeUpdates(mLocationListener);
    }

    public void onDestroy() {
        stopLocation();
        mListener = null;
    }

    private String pickProvider() {
        List<String> enabled = mLocationManager.getProviders(true);
        boolean network = enabled.contains(LocationManager.NETWORK_PROVIDER);
        boolean gps = enabled.contains(LocationManager.GPS_PROVIDER);
        switch (mOption.getLocationMode()) {
            case Battery_Saving:
                return network ? LocationManager.NETWORK_PROVIDER : null;
            case Device_Sensors:
                return gps ? LocationManager.GPS_PROVIDER : null;
            default:
                // Hight_Accuracy here picks a single Android provider, network ahead of GPS,
                // whereas the AMap SDK's high-accuracy mode runs network positioning and GPS
                // together and answers with the more accurate fix.
                return network ? LocationManager.NETWORK_PROVIDER : gps ? LocationManager.GPS_PROVIDER : null;
        }
    }

    private void deliver(Location location) {
        if (mListener == null) {
            return;
        }
        AMapLocation result = new AMapLocation(location);
        DPoint gcj = CoordinateConverter.gpsToGcj(location.getLatitude(), location.getLongitude());
        result.setLatitude(gcj.getLatitude());
        result.setLongitude(gcj.getLongitude());
        result.setLocationType(LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? AMapLocation.LOCATION_TYPE_GPS : AMapLocation.LOCATION_TYPE_NETWORK);
        mListener.onLocationChanged(result);
    }

    private void error(int code, String info) {
        if (mListener != null) {
            AMapLocation result = new AMapLocation("");
            result.setErrorCode(code);
            result.setErrorInfo(info);
            mListener.onLocationChanged(result);
        }
    }
}
