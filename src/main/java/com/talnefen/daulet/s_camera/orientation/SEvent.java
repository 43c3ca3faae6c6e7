package com.talnefen.daulet.s_camera.orientation;

import android.hardware.SensorEvent;
import android.os.SystemClock;

/**
 * Copies the first three values at receipt, since the framework may reuse SensorEvent objects.
 */
public class SEvent
{
    // sensor type
    int type = 0;

    // event time stamp
    long timestamp;
    // sensor data
    float[] data;
    // sistem nano time at recv event
    long nano;
    //elapsed sistem time
    long  enano;

    // sistem milliseconds at recv event
     long ms;

    SEvent(SensorEvent e){
        type = e.sensor.getType();
        timestamp = e.timestamp;
        data = new float[] {e.values[0], e.values[1] , e.values[2]};
        // Three receipt clocks are sampled so Orientation.set can turn the sensor timestamp into
        // wall-clock milliseconds.
        nano = System.nanoTime();
        enano = SystemClock.elapsedRealtimeNanos();
        ms = System.currentTimeMillis();
    }

}
