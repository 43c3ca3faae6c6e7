/*
 * Runs MainService under Robolectric, sends it intents through onStartCommand, and checks what it
 * writes to the database under images, videos and debug, what it uploads, and which result codes
 * it reports. Each command carries a PendingIntent. The receiver registered in setUp records each
 * resulting broadcast as a result code plus its intent, in arrival order, so the tests compare
 * sequences of codes. track() is the shared scenario: start tracking, feed a GPS location and
 * orientation events, insert a photo and a video timed in between, then stop.
 */
package com.talnefen.daulet.s_camera.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.database.DataSnapshot;
import com.talnefen.daulet.s_camera.Device;
import com.talnefen.daulet.s_camera.FirebaseManager;
import com.talnefen.daulet.s_camera.Image;
import com.talnefen.daulet.s_camera.Track;
import com.talnefen.daulet.s_camera.Video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    // Upright, the back camera facing about 63 degrees west of north
    static final float[] TURNED = {20f, -40f, -10f};

    MainService service;
    /**
     * Result codes and intents of every report, in the order the receiver got them; index i in one
     * list matches index i in the other.
     */
    final List<Integer> codes = new ArrayList<>();
    final List<Intent> reports = new ArrayList<>();
    PendingIntent pintent;
    /**
     * Wall-clock times set by track(); image and video keys are these times followed by the uid.
     */
    long photoTaken, videoTaken, videoDuration;
    Uri photo, video;

    @Before
    public void setUp() {
        Device.setUp();
        Context app = Device.app();
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app, and the intent
        // below is made explicit to this package to match.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(getResultCode());
                reports.add(intent);
            }
        }, new IntentFilter("test.report"), Context.RECEIVER_NOT_EXPORTED);
        // FLAG_MUTABLE lets the sender fill in extras such as progress or fb_uri when it fires the
        // intent; FLAG_UPDATE_CURRENT keeps one PendingIntent for every command.
        pintent = PendingIntent.getBroadcast(app, 0, new Intent("test.report").setPackage(app.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // Only create() is run; commands reach the service by calling onStartCommand directly.
        service = Robolectric.buildService(MainService.class).create().get();
    }

    @After
    public void tearDown() {
        // The account property that signedOutStoresNothing sets is cleared so it cannot carry into
        // later tests in the same JVM.
        System.clearProperty("stubs.account");
    }

    void command(Intent intent) {
        // Every call uses flags 0 and start id 1, and attaches the pintent so the command can
        // report back.
        service.onStartCommand(intent.putExtra("pintent", pintent), 0, 1);
        Device.idle();
    }

    void options(boolean share, boolean mobileNetwork) {
        // Sets the share option and whether uploads may use the mobile network.
        command(new Intent(MainService.ACTION_SET_OPTION).putExtra("share", share).putExtra("mobilenetwork", mobileNetwork));
    }

    /** Tracking while a photo and a video are taken, with a turn during the video; then stop. */
    void track() throws Exception {
        command(new Intent(MainService.ACTION_START_TRACK));
        Device.fix(LocationManager.GPS_PROVIDER, 43.24, 76.91);
        for (int i = 0; i < 3; i++) Device.orient(Device.MAGNETIC);
        // At this point exactly one report, code 1, has arrived.
        assertEquals(Arrays.asList(1), codes);
        photoTaken = System.currentTimeMillis();
        // The 3 ms sleeps keep the photo time, the video start and the video end in different
        // milliseconds, so each orientation falls clearly before, during or after them.
        Thread.sleep(3);
        for (int i = 0; i < 2; i++) Device.orient(Device.MAGNETIC);
        videoTaken = System.currentTimeMillis();
        Thread.sleep(3);
        for (int i = 0; i < 2; i++) Device.orient(Device.MAGNETIC);
        // The turn happens inside the video window, before the end time measured next.
        for (int i = 0; i < 3; i++) Device.orient(TURNED);
        videoDuration = System.currentTimeMillis() - videoTaken;
        Thread.sleep(3);
        for (int i = 0; i < 2; i++) Device.orient(TURNED);
        // Media rows are inserted after the events, carrying the captured times; 1000 and 150000
        // are the byte counts later checked on the uploaded copies.
        photo = Device.insert(false, photoTaken, 0, 1000);
        video = Device.insert(true, videoTaken, videoDuration, 150000);
        command(new Intent(MainService.ACTION_STOP_TRACK));
        // The code list is the failure message, so a missing 2 shows what did arrive.
        assertTrue(codes.toString(), codes.contains(2));
    }

    static <T> T value(String path, String key, Class<T> type) {
        DataSnapshot snapshot = Device.children(path).get(key);
        // Returns null when the key is absent, so a caller that reads .url straight away needs the
        // entry to exist.
        return snapshot == null ? null : snapshot.getValue(type);
    }

    File driveFile(String resourceId) {
        // Uploaded files land here under their resource id, with a .meta file beside each.
        return new File(Device.app().getFilesDir(), "google-drive/" + resourceId);
    }

    @Test
    public void trackingStoresPhotoAndVideoAndUploadsThemWithShareOn() throws Exception {
        options(true, false);
        Device.network(ConnectivityManager.TYPE_WIFI);
        // Drops the report from the option command so the checks see only what track() caused.
        codes.clear();
        reports.clear();
        track();

        Map<String, DataSnapshot> images = Device.children("images");
        assertEquals(1, images.size());
        Image image = images.get(photoTaken + Device.uid()).getValue(Image.class);
        assertEquals("user@localhost", image.account);
        assertEquals(photo.getPath(), image.uri);
        // Azimuth is stored in radians; 63.43 degrees is the pose from the magnetic-only events.
        assertEquals(63.43, Math.toDegrees(image.azimuth), 0.1);
        assertEquals(43.24, image.latitude, 1e-9);
        assertEquals(76.91, image.longitude, 1e-9);
        assertEquals(120, image.altitude, 1e-9);
        assertEquals(90, image.orientation);
        assertEquals(640, image.width);
        assertFalse(image.removed);

        String videoKey = videoTaken + Device.uid();
        Video entry = value("videos", videoKey, Video.class);
        assertEquals(video.getPath(), entry.uri);
        assertEquals(videoDuration, entry.duration);
        // only orientations that differ from the previous stored one, and the last
        List<Track> track = new ArrayList<>();
        for (DataSnapshot s : Device.children("videos/" + videoKey + "/track").values()) track.add(s.getValue(Track.class));
        // Five orientations fall inside the video, two magnetic and three turned; only the first,
        // the change at the turn and the last are kept, giving 3.
        assertEquals(3, track.size());
        assertEquals(63.43, Math.toDegrees(track.get(0).azimuth), 0.1);
        assertEquals(-63.43, Math.toDegrees(track.get(1).azimuth), 0.1);
        assertEquals(-63.43, Math.toDegrees(track.get(2).azimuth), 0.1);
        // The first track entry carries the video start time, not its own orientation time.
        assertEquals(videoTaken, track.get(0).timestamp);

        // Waits until the photo's url holds a resource id, which means its upload finished.
        Device.idleUntil(() -> value("images", photoTaken + Device.uid(), Image.class).url.length() > 0);
        String resourceId = value("images", photoTaken + Device.uid(), Image.class).url;
        assertEquals(1000, driveFile(resourceId).length());
        // The meta file begins with the file name (the photo time plus .jpg), then the MIME type.
        assertTrue(new String(java.nio.file.Files.readAllBytes(driveFile(resourceId + ".meta").toPath()))
                .startsWith(photoTaken + ".jpg\nimage/jpeg"));

        String url = value("videos", videoKey, Video.class).url;
        assertEquals(150000, new File(Uri.parse(url).getPath()).length());
        // started must not be the first report, since track() first reported code 1; a 101 must
        // follow it, and done must come after the last 101.
        int started = codes.indexOf(102), done = codes.indexOf(103);
        assertTrue(codes.toString(), started > 0 && codes.indexOf(101) > started && done > codes.lastIndexOf(101));
        // The report just before done carries progress 100.
        assertEquals(100.0, reports.get(done - 1).getDoubleExtra("progress", 0), 1e-9);
        // Done carries the uploaded location as fb_uri, matching the url stored for the video, and
        // the local path as uri.
        assertEquals(url, reports.get(done).getParcelableExtra("fb_uri").toString());
        assertEquals(video.getPath(), reports.get(done).getStringExtra("uri"));
    }

    @Test
    public void shareOffUploadsNothingAndShareUploadsTheChosenOnes() throws Exception {
        // options() is never called here, so share keeps its starting value and nothing uploads
        // after tracking.
        Device.network(ConnectivityManager.TYPE_WIFI);
        track();
        // Gives any upload a chance to start before checking that none did.
        Thread.sleep(100);
        Device.idle();
        String photoKey = photoTaken + Device.uid(), videoKey = videoTaken + Device.uid();
        // The entries are stored, but with empty urls.
        assertEquals("", value("images", photoKey, Image.class).url);
        assertEquals("", value("videos", videoKey, Video.class).url);
        assertFalse(codes.contains(102));

        // as the gallery sends them; the Drive client is not connected when the file is created
        service.onStartCommand(new Intent(MainService.ACTION_SHARE).putExtra("pintent", pintent)
                .putExtra("keys", new String[]{photoKey, videoKey})
                .putExtra("uri", new String[]{photo.getPath(), video.getPath()}), 0, 1);
        service.mGoogleApiClient = new GoogleApiClient.Builder(Device.app()).build();
        // Keys and paths are matched by position; both uploads finish once they are shared.
        Device.idleUntil(() -> value("images", photoKey, Image.class).url.length() > 0
                && value("videos", videoKey, Video.class).url.length() > 0);
        assertEquals(1000, driveFile(value("images", photoKey, Image.class).url).length());
        assertTrue(codes.contains(103));
    }

    @Test
    public void aPhotoBeforeAllOrientationsIsLoggedWithTheNewestNotStored() throws Exception {
        command(new Intent(MainService.ACTION_START_TRACK));
        Device.fix(LocationManager.GPS_PROVIDER, 43.24, 76.91);
        for (int i = 0; i < 3; i++) Device.orient(Device.MAGNETIC);
        // The photo is dated a minute back, before every stored orientation, so no image is
        // written and only a debug line records it.
        long taken = System.currentTimeMillis() - 60000;
        Device.insert(false, taken, 0, 1000);
        // read before the sign-in callback that the command posts writes a line of the same millisecond
        service.onStartCommand(new Intent(MainService.ACTION_STOP_TRACK), 0, 1);
        Map<String, DataSnapshot> lines = Device.children("debug/941/" + Device.uid());

        assertTrue(Device.children("images").isEmpty());
        // Index 0 of the orientation buffer holds the most recent stored orientation.
        long newest = service.mTrackManager.mOrientations.getLast(0).timestamp;
        boolean logged = false;
        for (DataSnapshot line : lines.values()) {
            // A line matches when its msg starts with a space, then ct: and the photo time, and
            // ends with lt: and that newest timestamp.
            logged |= ((Map<?, ?>) line.getValue(Map.class)).get("msg").toString().matches(" ct:" + taken + " .* lt:" + newest);
        }
        assertTrue(logged);
    }

    @Test
    public void signedOutStoresNothing() throws Exception {
        System.setProperty("stubs.account", "");
        options(true, false);
        track();
        assertTrue(Device.children("images").isEmpty());
        assertTrue(Device.children("videos").isEmpty());
        // Without an account, tracking stores no images or videos and starts no upload, even with
        // share on.
        assertFalse(codes.contains(102));
    }

    @Test
    public void uploadsFollowTheNetworkAndTheMobileOption() throws Exception {
        Uri video = Device.insert(true, 1500000000000L, 2000, 150000);
        String key = "1500000000000" + Device.uid();
        // addURL is called for the key with type video/mp4 before the video is shared.
        new FirebaseManager().addURL("", key, "video/mp4");
        codes.clear();
        reports.clear();
        // mobile network, option off: the new upload is paused at once
        command(new Intent(MainService.ACTION_SHARE).putExtra("keys", new String[]{key})
                .putExtra("uri", new String[]{video.getPath()}));
        // On mobile with the mobile option off, the upload starts and is paused straight away:
        // 102, then 202, then 105.
        assertEquals(Arrays.asList(102, 202, 105), codes);
        Device.network(-1);
        // Passing -1 to Device.network makes the last report 203.
        assertEquals(203, (int) codes.get(codes.size() - 1));
        options(false, true);
        Device.network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(202, (int) codes.get(4));
        // Once mobile is allowed, the mobile network lets the upload finish with 103, and the
        // stored url is a file: URI.
        assertTrue(codes.toString(), codes.contains(103));
        assertTrue(value("videos", key, Video.class).url.startsWith("file:"));
        Device.network(ConnectivityManager.TYPE_WIFI);
        // Switching to Wi-Fi makes 201 the last report.
        assertEquals(201, (int) codes.get(codes.size() - 1));

        // an unreadable source fails
        new File(Device.app().getFilesDir(), "DCIM/1500000000000.mp4").delete();
        codes.clear();
        reports.clear();
        command(new Intent(MainService.ACTION_SHARE).putExtra("keys", new String[]{key})
                .putExtra("uri", new String[]{video.getPath()}));
        // With the DCIM copy deleted, the same share starts, reports 201 and then fails with 104.
        assertEquals(Arrays.asList(102, 201, 104), codes);
        assertTrue(reports.get(reports.size() - 1).hasExtra("error"));
    }

    @Test
    public void debugLinesGoUnderTheUidAndRemoveDebugDropsAVersion() throws Exception {
        command(new Intent(MainService.ACTION_START_TRACK));
        Map<String, DataSnapshot> lines = Device.children("debug/941/" + Device.uid());
        // The first debug line's key ends in _SERVICE, and its msg records the sign-in with the
        // uid.
        assertTrue(lines.keySet().iterator().next().endsWith("_SERVICE"));
        assertEquals("onAuthStateChanged:signed_in:" + Device.uid(),
                value("debug/941/" + Device.uid() + "/" + lines.keySet().iterator().next(), "msg", String.class));

        Device.db("debug_3/a").setValue("x");
        Device.db("debug_4/a").setValue("y");
        // removeDebug(3) drops the whole debug_3 node and leaves debug_4.
        new FirebaseManager().removeDebug(3);
        assertFalse(Device.children("").containsKey("debug_3"));
        assertTrue(Device.children("").containsKey("debug_4"));
    }
}
