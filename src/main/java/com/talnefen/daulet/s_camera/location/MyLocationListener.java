/*
 * Receives each location fix and availability change that MyLocationManager posts.
 */
package com.talnefen.daulet.s_camera.location;

import android.location.Location;

public interface MyLocationListener
{
    void onLocationChange(Location l);
    void onLocationStatusChange(Boolean status);
}
