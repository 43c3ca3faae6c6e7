/*
 * Robolectric tests that drive MapsActivity through its lifecycle, touch events, buttons and
 * permission callbacks, then check the markers, circles, polylines, toasts and dialogs on the
 * GoogleMap it exposes. open() builds and sets up the activity and fills the controller, activity,
 * map and view fields. tap, stroke and at all read those fields, so open() has to run before them
 * in each test. Device.setUp() runs before every test, and some tests change the shadow location
 * or permission state before calling open().
 */
package com.talnefen.daulet.s_camera.gmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.talnefen.daulet.s_camera.Device;
import com.talnefen.daulet.s_camera.PermissionUtils;
import com.talnefen.daulet.s_camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /**
     * Filled in by open(); until it runs they are null, so the helpers below dereference null if
     * called first.
     */
    ActivityController<MapsActivity> controller;
    MapsActivity activity;
    GoogleMap map;
    View view;

    @Before
    public void setUp() {
        Device.setUp();
    }

    void open() {
        controller = Robolectric.buildActivity(MapsActivity.class).setup();
        activity = controller.get();
        Device.idle();
        map = activity.getMap();
        // Touches are dispatched straight to the map fragment's view, not to the activity window.
        view = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime in milliseconds, and the meta state
        // is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void stroke(int[][] moves) {
        // Sends one down at the first point, a move for every point including the first, and one
        // up at the last; {{a},{b},{c}} gives down a, move a, move b, move c, up c. An empty array
        // throws at moves[0].
        touch(MotionEvent.ACTION_DOWN, moves[0][0], moves[0][1]);
        for (int[] m : moves) touch(MotionEvent.ACTION_MOVE, m[0], m[1]);
        touch(MotionEvent.ACTION_UP, moves[moves.length - 1][0], moves[moves.length - 1][1]);
    }

    LatLng at(int x, int y) {
        // Uses the map's current projection, so expected positions match what the activity derives
        // from the same pixels as long as the camera has not moved in between.
        return map.getProjection().fromScreenLocation(new Point(x, y));
    }

    @Test
    public void arrowTurnsWithTheAzimuthAndFollowsNetworkFixes() throws Exception {
        LocationManager lm = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is switched on in the shadow LocationManager before open(), so it
        // is already enabled when the activity starts.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        open();
        // Right after start there is exactly one marker, which the rotation checks below read at
        // index 0.
        assertEquals(1, map.getMarkers().size());
        Device.orient(Device.MAGNETIC);
        Device.orient(Device.MAGNETIC);
        // azimuth 63 degrees, plus half a turn
        assertEquals(243f, map.getMarkers().get(0).getRotation(), 0f);
        // stopped while not visible, turning again once it is
        controller.pause().stop().start().resume();
        Device.orient(new float[]{20f, -40f, -10f});
        Device.orient(new float[]{20f, -40f, -10f});
        // These values give an azimuth near -63.43 degrees, which is 297 in whole degrees from 0
        // to 359; 297 + 180 = 477, so the expected rotation is not wrapped back under 360.
        assertEquals(477f, map.getMarkers().get(0).getRotation(), 0f);

        Device.fix(LocationManager.NETWORK_PROVIDER, 43.24, 76.91);
        assertEquals(new LatLng(43.24, 76.91), map.getMarkers().get(0).getPosition());
        // One network location both moves the marker and centres the camera on it.
        assertEquals(new LatLng(43.24, 76.91), map.getCameraPosition().target);
    }

    @Test
    public void tapsPutAndMoveOneCircle() {
        open();
        tap(100, 100);
        // The second tap moves the existing circle instead of adding one: its centre is the second
        // tap's map point and its radius stays 100 metres.
        tap(150, 120);
        assertEquals(1, map.getCircles().size());
        Circle circle = map.getCircles().get(0);
        assertEquals(at(150, 120), circle.getCenter());
        assertEquals(100.0, circle.getRadius(), 0);
    }

    @Test
    public void searchModeDrawsAClosedOutlineInsteadOfTapping() {
        open();
        // switched on while a finger is down: the lift alone draws nothing
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        activity.findViewById(R.id.button_map_search).performClick();
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertTrue(map.getPolylines().isEmpty());
        // Turning search on swaps the buttons, showing navigate and hiding search.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_map_navigate).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_map_search).getVisibility());

        // the outline is cut where the stroke comes nearest its start per point, then closed
        stroke(new int[][]{{100, 100}, {150, 100}, {200, 100}, {200, 200}, {100, 200}, {100, 110}, {150, 110}});
        List<Polyline> lines = map.getPolylines();
        assertEquals(1, lines.size());
        // (100,110) and (150,110) are not in the expected outline, which stops at (100,200) and
        // then repeats the start (100,100) to close the shape.
        assertEquals(Arrays.asList(at(100, 100), at(150, 100), at(200, 100), at(200, 200), at(100, 200), at(100, 100)),
                lines.get(0).getPoints());
        // Strokes in search mode place no circle.
        assertTrue(map.getCircles().isEmpty());

        // a new stroke replaces it; under five moves it stays empty
        stroke(new int[][]{{10, 10}, {20, 10}, {20, 20}, {10, 20}});
        assertEquals(1, map.getPolylines().size());
        // The four-point stroke still leaves a single polyline, now with no points, rather than
        // removing it or keeping the old outline.
        assertTrue(map.getPolylines().get(0).getPoints().isEmpty());

        // Navigate switches back: search shows again, and a plain tap places a circle once more.
        activity.findViewById(R.id.button_map_navigate).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_map_search).getVisibility());
        tap(100, 100);
        assertEquals(1, map.getCircles().size());
    }

    @Test
    public void myLocationButtonShowsAToast() {
        open();
        List<View> found = new java.util.ArrayList<>();
        // Finds the map's my-location button by its text; the cast is needed because
        // findViewsWithText takes an ArrayList.
        view.findViewsWithText((java.util.ArrayList<View>) found, "My location", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertEquals("MyLocation button clicked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPermissionItAsksAndADenialShowsTheDialog() {
        shadowOf(Device.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        // Opening without the fine-location grant makes the activity request that permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is reported under request code 1; the dialog is looked up only after the
        // pause, resume and idle that follow.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        Device.idle();
        PermissionUtils.PermissionDeniedDialog dialog = (PermissionUtils.PermissionDeniedDialog)
                activity.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.dismiss();
        Device.idle();
        // Dismissing the denial dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
