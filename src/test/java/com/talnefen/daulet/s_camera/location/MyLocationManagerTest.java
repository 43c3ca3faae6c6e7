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
        assertEquals(Arrays.asList(true), statuses);
        assertEquals(LocationManager.NETWORK_PROVIDER, manager.getLastLocation().getProvider());

        manager.onProviderDisabled(LocationManager.NETWORK_PROVIDER);
        Device.idle();
        assertNull(manager.getLastLocation());

        // a fix proves its provider works
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.24);
        manager.onLocationChanged(fix);
        Device.idle();
        assertEquals(Arrays.asList(true, false, true), statuses);
        assertEquals(43.24, manager.getLastLocation().getLatitude(), 1e-9);
    }
}
