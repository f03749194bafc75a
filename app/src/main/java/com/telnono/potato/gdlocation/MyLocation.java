/*
 * Holds one position fix with optional address details; only lat and lng have getters, and the
 * other fields are set here and read only through field-based serialisation.
 */
package com.telnono.potato.gdlocation;

/**
 * The location the gdlocation plugin answers, serialised with Gson.
 */
public class MyLocation {
    /**
     * Degrees, stored as given; no coordinate system conversion happens in this class.
     */
    private double lat;
    private double lng;
    /**
     * Float for accuracy, speed and bearing matches the Android Location getters; an unset one
     * stays 0 and is still serialised.
     */
    private float accuracy;
    private double altitude;
    private float speed;
    private float bearing;
    /**
     * Strings stay null until set, and Gson leaves null fields out of its JSON by default.
     */
    private String adCode;
    private String address;
    private String city;
    private String cityCode;
    private String province;
    private String country;
    private String district;
    private String street;
    private String poiName;
    /**
     * No setter checks its value; when unset this is 0.
     */
    private int locationType;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setPoiName(String poiName) {
        this.poiName = poiName;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }
}
