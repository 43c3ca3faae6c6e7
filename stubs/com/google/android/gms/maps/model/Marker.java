// Part of the Google Maps stand-in: a marker the map keeps.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng mPosition;
    private float mRotation;

    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }
}
