// Part of the Google Maps stand-in.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng mPosition;
    boolean mFlat;
    float mAnchorU, mAnchorV;
    BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        mFlat = flat;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }
}
