/*
 * Stand-in for the AMap location SDK (com.amap.api.location, not served by any registry): locates
 * through Android's LocationManager and reports GCJ-02 coordinates, as the SDK does.
 */
package com.amap.api.location;

import android.location.Location;

/**
 * A fix in GCJ-02, or an error (errorCode != 0). The stand-in does no reverse geocoding, so the
 * address fields stay null.
 */
public class AMapLocation extends Location {
    public static final int LOCATION_TYPE_GPS = 1;
    public static final int LOCATION_TYPE_NETWORK = 5;
    public static final int ERROR_CODE_NO_PERMISSION = 12;
    public static final int ERROR_CODE_NO_PROVIDER = 13;

    private int errorCode;
    private String errorInfo = "success";
    private int locationType;
    private String adCode;
    private String address;
    private String city;
    private String cityCode;
    private String province;
    private String country;
    private String district;
    private String street;
    private String poiName;

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getProvince() {
        return province;
    }

    public String getCountry() {
        return country;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getPoiName() {
        return poiName;
    }
}
