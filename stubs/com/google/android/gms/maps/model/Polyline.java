// Part of the Google Maps stand-in: a polyline the map keeps until it is removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mOnMap;
    private List<LatLng> mPoints = new ArrayList<>();

    public Polyline(List<Polyline> onMap) {
        mOnMap = onMap;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    public void remove() {
        mOnMap.remove(this);
    }
}
