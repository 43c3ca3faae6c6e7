/*
 * Checks that addURL files each url under the images or videos node according to the mime type,
 * under a key built from a time plus the uid or under a key given directly.
 */
package com.talnefen.daulet.s_camera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseManagerTest {

    static String url(String node, String key) {
        // Reads the url child through Device.children; if the entry is missing, get returns null
        // and the test fails on the dereference.
        return Device.children(node + "/" + key).get("url").getValue(String.class);
    }

    @Test
    public void addURLWritesToTheNodeOfTheMediaType() {
        FirebaseManager manager = new FirebaseManager();
        manager.setUid("u1");
        // With a numeric time, the key becomes the time followed by the uid: 1500000000000L and
        // "u1" give "1500000000000u1".
        manager.addURL("drive-id", 1500000000000L, "image/jpeg");
        manager.addURL("file:///v.mp4", "1500000000001u1", "video/mp4");
        // A bare "image" type still lands in the images node, as the last assert shows.
        manager.addURL("x", "k", "image");
        assertEquals("drive-id", url("images", "1500000000000u1"));
        assertEquals("file:///v.mp4", url("videos", "1500000000001u1"));
        assertEquals("x", url("images", "k"));
    }
}
