// Part of the Google Maps stand-in: draws no line, so its looks are not kept.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }
}
