/*
 * Holds one orientation sample of a video track: a timestamp, three angles and a position, kept as
 * public fields for Firebase.
 */
package com.talnefen.daulet.s_camera;

import com.talnefen.daulet.s_camera.orientation.Orientation;

public class Track {

    public long timestamp;
    public float azimuth;
    public float pitch;
    public float roll;
    public double longitude;
    public double latitude;
    public double altitude;

    public Track() {
        // Default constructor required for DataSnapshot.getValue()
    }

    /**
     * When angles is null, every field stays zero. Otherwise mLocation must also be non-null.
     */
    public Track(Orientation o) {
        if (o.angles != null) {
            timestamp = o.timestamp;
            azimuth = o.angles.Azimuth();
            pitch = o.angles.Pitch();
            roll = o.angles.Roll();
            longitude = o.mLocation.getLongitude();
            latitude = o.mLocation.getLatitude();
            altitude = o.mLocation.getAltitude();
        }
    }
}
