/*
 * Tests how MyLocationManager turns per-provider enable, disable, status and location callbacks,
 * called on it directly, into one availability flag and one last location. A recording listener
 * collects each status it is told, and Device.idle() runs before each check of that list.
 */
package com.talnefen.daulet.s_camera.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;

import com.talnefen.daulet.s_camera.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyLocationManagerTest {

    @Test
    public void listenersHearOnlyFlipsOfOverallAvailability() {
        final List<Boolean> statuses = new ArrayList<>();
        MyLocationManager manager = new MyLocationManager(Device.app());
        manager.RegisterListener(new MyLocationListener() {
            @Override
            public void onLocationChange(Location l) {
            }

            @Override
            public void onLocationStatusChange(Boolean status) {
                statuses.add(status);
            }
        });

        manager.onProviderEnabled(LocationManager.GPS_PROVIDER);
        manager.onProviderEnabled(LocationManager.NETWORK_PROVIDER);
        manager.onStatusChanged(LocationManager.NETWORK_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        manager.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        Device.idle();
        // Enabling both providers yields a single true; the later temporarily-unavailable and
        // out-of-service statuses add nothing, so only [true] has been heard.
        assertEquals(Arrays.asList(true), statuses);
        // enabled, but no fix yet
        assertNull(manager.getLastLocation());

        // With GPS out of service, disabling network leaves no usable provider; the false that
        // results is checked further down in the list.
        manager.onProviderDisabled(LocationManager.NETWORK_PROVIDER);
        Device.idle();
        assertNull(manager.getLastLocation());

        // a fix proves its provider works
        manager.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 43.24));
        Device.idle();
        // The GPS location flips availability back, so the listener heard true, false, true.
        assertEquals(Arrays.asList(true, false, true), statuses);
        assertEquals(43.24, manager.getLastLocation().getLatitude(), 1e-9);

        // GPS enabled before its first fix: the network fix
        manager = new MyLocationManager(Device.app());
        manager.onProviderEnabled(LocationManager.GPS_PROVIDER);
        manager.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 51.5));
        // The network location becomes the last location even though only GPS was reported
        // enabled.
        assertEquals(51.5, manager.getLastLocation().getLatitude(), 1e-9);
    }

    /**
     * Builds a location with only a latitude set, stamped with the current wall-clock time.
     */
    static Location fix(String provider, double latitude) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }
}
