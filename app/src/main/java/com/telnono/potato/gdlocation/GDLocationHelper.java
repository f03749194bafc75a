/*
 * Wraps an AMap location client as a plugin that reports positions as JSON through a Responseable
 * callback. call() parses a JSON parameter string into LocationParam, builds client options from
 * it and restarts the client. The listener then reports each fix with code 0, or -1 with a message
 * on failure. When AMap returns a nonzero error code, it asks NativeLocation instead and converts
 * that GPS fix through CoordinateConverter before reporting. In single-shot mode the first
 * reported fix tears everything down through stopLocation(). The mode flag is static, so all
 * instances share it.
 */
package com.telnono.potato.gdlocation;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.google.gson.Gson;
import com.telnono.potato.plugincallable.PluginCallable;
import com.telnono.potato.plugincallable.Responseable;

public class GDLocationHelper implements PluginCallable {

    private Context mContext;
    /**
     * Static, so the last call() on any instance decides whether fixes on every instance stop the
     * client; it starts as true.
     */
    private static boolean mOnceLocation = true;
    /**
     * Holds the callback from the most recent call(). stopLocation() sets it to null, and the
     * listener and the native fallback check for null to drop late fixes.
     */
    private Responseable mCallback;
    public AMapLocationClient mLocationClient;

    public GDLocationHelper(Context context) {
        mContext = context;
        // The client gets the application context. The passed context is kept only for
        // NativeLocation and the coordinate converter.
        mLocationClient = new AMapLocationClient(context.getApplicationContext());

        // Field initializers run before the constructor body, so mLocationListener is already
        // built when it is registered here.
        mLocationClient.setLocationListener(mLocationListener);
    }

    public void stopLocation(){
        // The callback is cleared before the client is stopped, so a fix delivered during teardown
        // finds null and is ignored.
        mCallback = null;
        if(mLocationClient != null){
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        // Once destroyed and cleared, the client is never rebuilt, so later call()s cannot start it
        // again and this helper only works once.
        mLocationClient = null;
        mContext = null;
    }


    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(final AMapLocation aMapLocation) {
            if(mCallback != null){
                //转化为自己封装的Location对象
                MyLocation myLocation = new MyLocation();
                //转换为WGS84坐标
                double[] latLng = BDToGPS.gcj2WGS(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                myLocation.setLat(latLng[0]);
                myLocation.setLng(latLng[1]);
                Log.i("Location","lat: " + aMapLocation.getLatitude() + " lng: " + aMapLocation.getLongitude());
                // Any nonzero AMap error code hands the request to the device's own locator rather
                // than reporting the AMap error.
                if (aMapLocation.getErrorCode() != 0) {

                    //使用native定位
                    NativeLocation nativeLocation = new NativeLocation(mContext);
                    nativeLocation.location(new MyLocationListener() {
                        @Override
                        public void onLocation(MyLocation location) {
                            // a fix that arrives after stopLocation() is dropped, as the AMap ones are
                            if (mCallback == null) {
                                return;
                            }
                            try {
                                //纠偏
                                CoordinateConverter converter = new CoordinateConverter(mContext);
                                converter.from(CoordinateConverter.CoordType.GPS);
                                converter.coord(new DPoint(location.getLat(), location.getLng()));
                                DPoint convertLatLng = converter.convert();
                                //设置纠偏后的坐标
                                location.setLat(convertLatLng.getLatitude());
                                location.setLng(convertLatLng.getLongitude());
                                mCallback.onResponse(0, new Gson().toJson(location));
                            } catch (Exception e) {
                                e.printStackTrace();
                                mCallback.onResponse(0, new Gson().toJson(location));
                            }
                            // A single-shot request is torn down after the fallback fix as well.
                            if(mOnceLocation){
                                stopLocation();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            mCallback.onResponse(-1, message);
                        }
                    });
                } else {
                    // On success, every field is copied from the AMap result; only latitude and
                    // longitude come from the WGS84 conversion above.
                    myLocation.setAccuracy(aMapLocation.getAccuracy());
                    myLocation.setAdCode(aMapLocation.getAdCode());
                    myLocation.setAddress(aMapLocation.getAddress());
                    myLocation.setCity(aMapLocation.getCity());
                    myLocation.setCityCode(aMapLocation.getCityCode());
                    myLocation.setProvince(aMapLocation.getProvince());
                    myLocation.setAccuracy(aMapLocation.getAccuracy());
                    myLocation.setAltitude(aMapLocation.getAltitude());
                    myLocation.setSpeed(aMapLocation.getSpeed());
                    myLocation.setBearing(aMapLocation.getBearing());
                    myLocation.setAddress(aMapLocation.getAddress());
                    myLocation.setCountry(aMapLocation.getCountry());
                    myLocation.setProvince(aMapLocation.getProvince());
                    myLocation.setCity(aMapLocation.getCity());
                    myLocation.setDistrict(aMapLocation.getDistrict());
                    myLocation.setStreet(aMapLocation.getStreet());
                    myLocation.setCityCode(aMapLocation.getCityCode());
                    myLocation.setAdCode(aMapLocation.getAdCode());
                    myLocation.setPoiName(aMapLocation.getPoiName());
                    myLocation.setLocationType(aMapLocation.getLocationType());
                    mCallback.onResponse(0, new Gson().toJson(myLocation));
                    // In continuous mode the client keeps running, and each later fix reaches the
                    // same callback until stopLocation() or a new call().
                    if(mOnceLocation){
                        stopLocation();
                    }
                }
            }
        }
    };

    @Override
    public void call(String params, Responseable callable) {
        // The callback is stored before parsing, so a malformed params string is still reported to
        // this caller through the catch below.
        mCallback = callable;
        try {
            // A null or empty string is parsed as an empty JSON object, so every LocationParam
            // field keeps its default.
            if(TextUtils.isEmpty(params)){
                params = "{}";
            }
            LocationParam param = new Gson().fromJson(params, LocationParam.class);
            // A stop request tears down the client and returns with no response to the callback
            // just stored.
            if(param.getStopInterval()){
                stopLocation();
                return;
            }
            AMapLocationClientOption option = new AMapLocationClientOption();
            // Mode names are matched case-insensitively, so "Battery_Saving" lowers to
            // "battery_saving" and selects that mode. An unrecognised name leaves the option's
            // default mode, while an empty one picks high accuracy.
            if(!TextUtils.isEmpty(param.getLocationMode())){
                if("hight_accuracy".equals(param.getLocationMode().toLowerCase())){
                    option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                }else if("battery_saving".equals(param.getLocationMode().toLowerCase())){
                    option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                }else if("device_sensors".equals(param.getLocationMode().toLowerCase())){
                    option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
                }
            }else{
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            }

            // An empty or unrecognised purpose sets no purpose on the option.
            if(!TextUtils.isEmpty(param.getLocationPurpose())){
                if("signin".equals(param.getLocationPurpose().toLowerCase())){
                    option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
                }else if("transport".equals(param.getLocationPurpose().toLowerCase())){
                    option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
                }else if("sport".equals(param.getLocationPurpose().toLowerCase())){
                    option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
                }
            }

            // The interval is applied only in continuous mode; a single-shot request ignores it.
            if(param.getOnceLocation()){
                option.setOnceLocation(true);
                mOnceLocation = true;
            }else{
                option.setOnceLocation(false);
                option.setInterval(param.getLocationInterval());
                mOnceLocation = false;
            }
            // "Latest" is honoured only together with a single-shot request.
            if(param.getOnceLocationLatest() && param.getOnceLocation()){
                option.setOnceLocationLatest(true);
            }

            option.setLocationCacheEnable(param.getLocationCacheEnable());

            //地址信息
            option.setNeedAddress(param.getNeedAddress());
            option.setMockEnable(param.getMockEnable());
            if(mLocationClient != null){
                mLocationClient.setLocationOption(option);
                // Stopping before starting restarts a client that is already running, so it uses
                // the new option set.
                mLocationClient.stopLocation();
                mLocationClient.startLocation();
            }

        }catch (Exception e){
            // If parsing or setup throws, the caller is told and the client is not started.
            if(mCallback != null){
                mCallback.onResponse(-1, e.getMessage());
            }
        }
    }

}
