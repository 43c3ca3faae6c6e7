/*
 * Feeds hand-built magnetic and gravity SensorEvents straight into OrientationManager to check how
 * it pairs them by timestamp. A recording listener collects each Orientation it produces. A
 * separate test checks how Angles turns radians into whole degrees.
 */
package com.talnefen.daulet.s_camera.orientation;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import com.talnefen.daulet.s_camera.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {

    /**
     * Equal y and z components: atan(6.94 / 6.94) is 45 degrees of pitch, and the length sqrt(2) *
     * 6.94 is about 9.81, one g.
     */
    static final float[] TILTED = {0f, 6.94f, 6.94f};

    final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);

    void send(OrientationManager manager, Sensor sensor, float[] values, long ms) {
        // Times are given in milliseconds and multiplied by 1,000,000 because SensorEvent
        // timestamps are in nanoseconds.
        manager.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setTimestamp(ms * 1000000L).build());
    }

    @Test
    public void eachMagneticEventPairsWithTheNearestGravityEventWithin15ms() {
        final List<Orientation> orientations = new ArrayList<>();
        OrientationManager manager = new OrientationManager(Device.app());
        manager.RegisterListener(new OrientationListener() {
            @Override
            public void onOrientationChanged(Orientation o) {
                orientations.add(o);
            }

            @Override
            public void onOrientationStatusChange(Boolean status) {
            }
        });
        // until both kinds have come, nothing is kept
        send(manager, magnetic, Device.MAGNETIC, 0);
        send(manager, gravity, Device.GRAVITY, 90);
        // the older gravity event is nearer
        send(manager, gravity, TILTED, 100);
        send(manager, magnetic, Device.MAGNETIC, 103);
        // The magnetic event at 103 has gravity at 100 (3 ms before) and at 110 (7 ms after); the
        // tilted one at 100 is nearer.
        send(manager, gravity, Device.GRAVITY, 110);
        // the newer one is nearer
        send(manager, magnetic, Device.MAGNETIC, 120);
        // For magnetic at 120, gravity at 110 is 10 ms away and the tilted one at 125 only 5 ms.
        send(manager, gravity, TILTED, 125);
        // 20 ms from the nearest: dropped
        send(manager, magnetic, Device.MAGNETIC, 145);
        // Magnetic at 145 is 20 ms from both 125 and 165, beyond the 15 ms limit.
        send(manager, gravity, Device.GRAVITY, 165);
        Device.idle();

        // Only the magnetic events at 103 and 120 produce orientations.
        assertEquals(2, orientations.size());
        // paired with a tilted gravity event both times
        assertEquals(45, orientations.get(0).angles.PitchGrad());
        assertEquals(45, orientations.get(1).angles.PitchGrad());
    }

    @Test
    public void getGradGivesWholeDegreesFrom0To359() {
        Angles angles = new Angles();
        // A fresh Angles with no data reports IEMPTY.
        assertEquals(Angles.IEMPTY, angles.AzimuthGrad());
        angles.mData = new float[]{-0.5f, (float) (Math.PI / 2) + 0.001f, 0f};
        // -0.5 rad is -28.65 degrees and is expected as 332, which is 360 - 28 with the fraction
        // dropped; pi/2 + 0.001 rad is 90.06 degrees and is expected as 90.
        assertEquals(332, angles.AzimuthGrad());
        assertEquals(90, angles.PitchGrad());
        assertEquals(0, angles.RollGrad());
    }
}
