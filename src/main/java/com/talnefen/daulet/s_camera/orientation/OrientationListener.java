/*
 * Receives each combined orientation and a boolean availability status.
 */
package com.talnefen.daulet.s_camera.orientation;

public interface OrientationListener
{
    void onOrientationChanged(Orientation o);
    void onOrientationStatusChange(Boolean status);
}
