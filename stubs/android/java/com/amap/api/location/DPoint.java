/*
 * Stand-in for the AMap location SDK (com.amap.api.location, not served by any registry): locates
 * through Android's LocationManager and reports GCJ-02 coordinates, as the SDK does.
 */
package com.amap.api.location;

public class DPoint {
    private final double latitude;
    private final double longitude;

    public DPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
