/*
 * Tests how LoopBuffer finds entries by time, which buffered orientations FirebaseManager.addVideo
 * turns into a video's track, and how TrackManager combines location and orientation status.
 * buffer() fills a 16-slot LoopBuffer with orientations at the given times and azimuths, all
 * carrying latitude 43.24. The video test reads back what addVideo wrote under videos.
 */
package com.talnefen.daulet.s_camera.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.location.Location;

import com.google.firebase.database.DataSnapshot;
import com.talnefen.daulet.s_camera.Device;
import com.talnefen.daulet.s_camera.FirebaseManager;
import com.talnefen.daulet.s_camera.Track;
import com.talnefen.daulet.s_camera.orientation.Angles;
import com.talnefen.daulet.s_camera.orientation.Orientation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    static LoopBuffer buffer(long[] timestamps, float[] azimuths) {
        // No test adds more than six entries, so the 16 slots are never overwritten here.
        LoopBuffer buffer = new LoopBuffer(16);
        Location location = new Location("gps");
        location.setLatitude(43.24);
        for (int i = 0; i < timestamps.length; i++) {
            Orientation o = new Orientation();
            o.timestamp = timestamps[i];
            o.angles = new Angles();
            o.angles.mData = new float[]{azimuths[i], 0f, 0f};
            // Every orientation carries the same location, so track entries can be checked for
            // latitude.
            o.set(location);
            buffer.add(o);
        }
        return buffer;
    }

    @Test
    public void findIndexMSTakesTheNearestNewerOnTiesAndNoneBeforeAll() {
        // newest first: 110 at 0, 100 at 1 (the oldest slot, 90, is not counted)
        LoopBuffer buffer = buffer(new long[]{90, 100, 110}, new float[3]);
        // 106 is 4 ms from 110 and 6 ms from 100, so index 0.
        assertEquals(0, buffer.findIndexMS(106));
        assertEquals(1, buffer.findIndexMS(104));
        // 105 is 5 ms from both; the newer one, 110 at index 0, wins.
        assertEquals(0, buffer.findIndexMS(105));
        // A time past the newest entry returns the newest.
        assertEquals(0, buffer.findIndexMS(500));
        assertEquals(-1, buffer.findIndexMS(95));
        assertEquals(null, buffer.findMS(95));
    }

    @Test
    public void videoTrackKeepsChangedOrientationsAndTheLastSnappedToItsEnds() {
        LoopBuffer buffer = buffer(new long[]{980, 990, 1000, 1010, 1020, 1030},
                new float[]{0f, 0f, 0f, 0.5f, 0.5f, 0.5f});
        // Indices count from the newest: 1003 is nearest 1000, index 3, and 1023 is nearest 1020,
        // index 1.
        int first = buffer.findIndexMS(1003), last = buffer.findIndexMS(1023);
        FirebaseManager manager = new FirebaseManager();
        manager.setUid("u1");
        // The video starts at 1003 and lasts 20, so it ends at 1023.
        manager.addVideo("a@b", "/external/video/media/7", 1003, 20, buffer, first, last, 640, 480);

        Map<String, DataSnapshot> track = Device.children("videos/1003u1/track");
        // Kept are the first entry moved to the start 1003, the change to 0.5 at 1010, and the
        // last moved to the end 1023; 1020, unchanged from 1010, appears only as that end entry.
        assertEquals(Arrays.asList("1003u1", "1010u1", "1023u1"), new ArrayList<>(track.keySet()));
        assertEquals(0.5f, track.get("1023u1").getValue(Track.class).azimuth, 0f);
        // Latitude comes from the location set on each orientation.
        assertEquals(43.24, track.get("1003u1").getValue(Track.class).latitude, 1e-9);

        // facing south, 4.8 degrees apart across the turn of the azimuth from pi to -pi
        buffer = buffer(new long[]{980, 990, 1000, 1010, 1020, 1030}, new float[]{3.1f, 3.1f, 3.1f, -3.1f, -3.1f, -3.1f});
        manager.setUid("u2");
        // The first and last indices still apply because the timestamps are the same; the new uid
        // keeps this video apart from the first.
        manager.addVideo("a@b", "/external/video/media/8", 1003, 20, buffer, first, last, 640, 480);
        // 3.1 to -3.1 looks like 6.2 rad, but across the wrap it is 2*pi - 6.2 = 0.083 rad, too
        // small to count as a change, so only the two ends are kept.
        assertEquals(Arrays.asList("1003u2", "1023u2"), new ArrayList<>(Device.children("videos/1003u2/track").keySet()));
    }

    @Test
    public void trackStatusIsOnOnlyWhileLocationAndOrientationBothAre() {
        final List<Boolean> statuses = new ArrayList<>();
        TrackManager manager = new TrackManager(new TrackListener() {
            @Override
            public void onTrackStatusChange(Boolean status) {
                statuses.add(status);
            }
        }, Device.app());
        SensorManager sm = (SensorManager) Device.app().getSystemService(Context.SENSOR_SERVICE);

        manager.onLocationStatusChange(true);
        Device.idle();
        // Location alone reports nothing but already registers sensor listeners.
        assertTrue(statuses.isEmpty());
        assertFalse(shadowOf(sm).getListeners().isEmpty());
        manager.onOrientationStatusChange(true);
        Device.idle();
        // With both on, the status becomes true.
        assertTrue(manager.Status());
        manager.onLocationStatusChange(false);
        manager.onLocationStatusChange(false);
        Device.idle();
        assertFalse(manager.Status());
        // The second false is not reported again; only changes reach the listener.
        assertEquals(Arrays.asList(true, false), statuses);
    }
}
