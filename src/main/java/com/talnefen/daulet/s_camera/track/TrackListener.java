/*
 * Receives the combined tracking status whenever it turns on or off.
 */
package com.talnefen.daulet.s_camera.track;

public interface TrackListener
{
    void onTrackStatusChange(Boolean status);
}
