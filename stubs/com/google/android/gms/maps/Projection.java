// Part of the Google Maps stand-in: screen pixels to LatLng around the camera target, at a fixed
// scale of about 4.8 m a pixel at the equator.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    static final double DEGREES_PER_PIXEL = 360.0 / (256 << 15);

    private final LatLng mTarget;
    private final int mWidth;
    private final int mHeight;

    Projection(LatLng target, int width, int height) {
        mTarget = target;
        mWidth = width;
        mHeight = height;
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(mTarget.latitude - (point.y - mHeight / 2) * DEGREES_PER_PIXEL,
                mTarget.longitude + (point.x - mWidth / 2) * DEGREES_PER_PIXEL);
    }
}
