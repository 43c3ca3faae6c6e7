/*
 * Robolectric helpers that play the device and read back the Firebase database. setUp registers
 * the media provider, grants location and storage permissions and adds gravity and magnetic
 * sensors, so it must come before insert, fix and orient. insert writes a file and its media row,
 * fix and network change location and connectivity, and orient sends one sensor pair; each drains
 * the main looper so app listeners run. db and children give tests direct access to the database.
 */
package com.talnefen.daulet.s_camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import media.MediaStoreProvider;

/** Test helper: the device's part (camera rows, sensors, fixes, network) and reads of the database. */
public final class Device {

    /**
     * Gravity along the device's y axis; every orient call pairs it with the magnetic vector it is
     * given.
     */
    public static final float[] GRAVITY = {0f, 9.81f, 0f};
    // Upright, the back camera facing about 64 degrees east of north
    public static final float[] MAGNETIC = {-20f, -40f, -10f};

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The media-store stand-in, location and storage permissions, gravity and magnetic sensors. */
    public static void setUp() {
        // Content resolver calls to the "media" authority, which the MediaStore uris use, go to
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Only these two are granted, so READ_MEDIA_IMAGES and READ_MEDIA_VIDEO stay ungranted.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Without these, getDefaultSensor in orient and in the app would return null for both
        // types.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    public static void idle() {
        // Runs the tasks already due on the paused main looper; nothing scheduled later runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for work that other threads post there. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // Gives up after 500 rounds of 10 ms, about 5 seconds, without failing, so callers must
        // assert the condition themselves.
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    /** A camera's new row and its file of size bytes; the item's content uri. */
    public static Uri insert(boolean video, long dateTaken, long duration, int size) throws IOException {
        // The file is named after dateTaken, so a video taken at 1500 goes to DCIM/1500.mp4 and
        // two inserts with the same time and kind share one file.
        File file = new File(app().getFilesDir(), "DCIM/" + dateTaken + (video ? ".mp4" : ".jpg"));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // The content is size zero bytes, which gives the file its length.
        out.write(new byte[size]);
        out.close();
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        row.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        row.put(MediaStore.MediaColumns.WIDTH, 640);
        row.put(MediaStore.MediaColumns.HEIGHT, 480);
        // Only videos get a duration and only photos an orientation, here 90.
        if (video) row.put(MediaStore.MediaColumns.DURATION, duration);
        else row.put(MediaStore.MediaColumns.ORIENTATION, 90);
        return app().getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    public static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(120);
        location.setAccuracy(5);
        // Both the wall-clock and elapsed times are set to now, so the fix counts as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Delivers the fix to registered location listeners, and the following idle runs their
        // main-looper work.
        shadowOf(lm).simulateLocation(location);
        idle();
        return location;
    }

    /** A magnetic event and the gravity event 1 ms after it, which make one orientation. */
    public static void orient(float[] magnetic) throws InterruptedException {
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor m = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor g = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // The timestamp uses the elapsed-realtime clock that sensor events carry.
        long ts = SystemClock.elapsedRealtimeNanos();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(m)
                .setValues(magnetic).setTimestamp(ts).build(), m);
        // 1,000,000 ns after the magnetic event, 1 ms later, so gravity always arrives second.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(g)
                .setValues(GRAVITY).setTimestamp(ts + 1000000).build(), g);
        // Moves the main looper's clock 20 ms ahead and runs what falls due, then waits 3 ms in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(3);
    }

    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network; any other value, such as
        // ConnectivityManager.TYPE_WIFI, becomes a connected network of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // Registered connectivity receivers learn of the change only through this broadcast, which
        // the idle then delivers.
        app().sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    public static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** The children at path, read as the database sends them to a new listener. */
    public static Map<String, DataSnapshot> children(String path) {
        // A TreeMap keeps the children in key order.
        final Map<String, DataSnapshot> children = new TreeMap<>();
        ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // A new listener gets each existing child as an add, so onChildAdded alone
                // captures the current state.
                children.put(snapshot.getKey(), snapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        db(path).addChildEventListener(listener);
        // One idle then removal: the map holds only what arrived on the main looper by then, and a
        // path with no children gives an empty map.
        idle();
        db(path).removeEventListener(listener);
        return children;
    }

    public static String uid() {
        // Needs a signed-in user; getCurrentUser is null otherwise.
        return com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid();
    }
}
