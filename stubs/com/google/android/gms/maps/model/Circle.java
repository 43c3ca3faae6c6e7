// Part of the Google Maps stand-in: a circle the map keeps.
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng mCenter;
    private final double mRadius;

    public Circle(CircleOptions options) {
        mCenter = options.mCenter;
        mRadius = options.mRadius;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public double getRadius() {
        return mRadius;
    }
}
