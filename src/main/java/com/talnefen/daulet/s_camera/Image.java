/*
 * Holds one image record as stored under the images node, with public fields that Firebase maps to
 * and from child values of the same names.
 */
package com.talnefen.daulet.s_camera;

import android.location.Location;

import com.talnefen.daulet.s_camera.orientation.Angles;

public class Image {

    public String account;
    public long timestamp;
    public float azimuth;
    public float pitch;
    public float roll;
    public double longitude;
    public double latitude;
    public double altitude;
    public String uri;
    public String url;
    public long orientation;
    public long width;
    public long height;
    /**
     * FirebaseManager.removeImageByKey sets this to true in the database; a new record always
     * starts as false.
     */
    public Boolean removed = false;

    public Image() {
        // Default constructor required for calls to DataSnapshot.getValue(Image.class)
    }

    /**
     * Flattens the Angles into azimuth, pitch and roll and the Location into longitude, latitude
     * and altitude, so angels and loc must both be non-null.
     */
    public Image(String acc, String path, long tm, Angles angels, Location loc, String u, long orient, long width, long height) {
        uri = path;
        url = u;
        account = acc;
        timestamp = tm;
        azimuth = angels.Azimuth();
        pitch = angels.Pitch();
        roll = angels.Roll();
        longitude = loc.getLongitude();
        latitude = loc.getLatitude();
        altitude = loc.getAltitude();
        orientation = orient;
        this.width = width;
        this.height = height;
        removed = false;
    }
}
