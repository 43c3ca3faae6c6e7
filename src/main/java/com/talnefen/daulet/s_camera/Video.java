/*
 * Holds the video record written under the videos node. url starts empty and is filled later at
 * the url child by FirebaseManager.addURL.
 */
package com.talnefen.daulet.s_camera;

import java.io.File;

public class Video {

    public String account;
    public long timestamp;
    public long duration;
    public String uri;
    public String url;
    public long width;
    public long height;

    public Video() {
        // Default constructor required for DataSnapshot.getValue()
    }

    public Video(String acc, File file, long tm, long dur, long width, long height) {
        // The raw path keeps percent-escapes, so /sdcard/a b.mp4 becomes /sdcard/a%20b.mp4.
        uri = file.toURI().getRawPath();
        url = "";
        account = acc;
        timestamp = tm;
        duration = dur;
        this.width = width;
        this.height = height;
    }
}
