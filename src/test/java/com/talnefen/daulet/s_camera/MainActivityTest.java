/*
 * Drives MainActivity in Robolectric: its buttons must start the gallery and map activities, a
 * checkbox must send MainService the option command with both flags and a pintent, and a start
 * command run through a real MainService must end with a report in the status view.
 */
package com.talnefen.daulet.s_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talnefen.daulet.s_camera.gallery.GalleryActivity;
import com.talnefen.daulet.s_camera.gmap.MapsActivity;
import com.talnefen.daulet.s_camera.service.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;

    @Before
    public void setUp() {
        Device.setUp();
        // setup runs create, start and resume, so the receiver is registered before any test step.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(int text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                android.view.View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text matches, so each button label must be unique on screen.
        found.get(0).performClick();
    }

    @Test
    public void buttonsOpenGalleryAndMapAndOptionsReachTheService() {
        ShadowActivity shadow = shadowOf(activity);
        click(R.string.gallery);
        // getNextStartedActivity removes intents in start order, so the map check sees only the
        // second one.
        assertEquals(GalleryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        click(R.string.map);
        assertEquals(MapsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        ((CheckBox) activity.findViewById(R.id.mobilenetwork)).performClick();
        // The checkbox click calls onClickOption, which reaches the service through startService.
        Intent option = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MainService.ACTION_SET_OPTION, option.getAction());
        // share was never ticked, so it arrives false even though the default asked for is true.
        assertEquals(false, option.getBooleanExtra("share", true));
        assertEquals(true, option.getBooleanExtra("mobilenetwork", false));
        assertNotNull(option.getParcelableExtra("pintent"));
    }

    @Test
    public void startTrackingReportsBackOnTheScreen() throws Exception {
        click(R.string.start_track);
        Intent command = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MainService.ACTION_START_TRACK, command.getAction());

        // The service receives the recorded command intent, pintent included, with flags 0 and
        // start id 1.
        Robolectric.buildService(MainService.class, command).create().startCommand(0, 1);
        Device.idle();
        // A GPS fix and two orientation readings, after which the idle lets the report broadcast
        // reach the activity's receiver.
        Device.fix(LocationManager.GPS_PROVIDER, 43.24, 76.91);
        Device.orient(Device.MAGNETIC);
        Device.orient(Device.MAGNETIC);
        Device.idle();

        String status = ((TextView) activity.findViewById(R.id.status)).getText().toString();
        // Only the header line is checked, since detail lines may follow it.
        assertTrue(status, status.startsWith(activity.getString(R.string.last_report, 1)));
    }
}
