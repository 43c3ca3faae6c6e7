// Part of the Google Maps stand-in.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    int mColor;
    float mWidth;

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }
}
