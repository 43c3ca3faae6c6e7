// Part of the Google Maps stand-in: a marker's image, which it does not draw.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
