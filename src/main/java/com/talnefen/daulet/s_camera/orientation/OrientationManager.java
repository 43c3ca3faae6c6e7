/*
 * Fuses gravity and magnetic field sensor events into Orientation objects and posts them to
 * registered listeners through a Handler. Each incoming event is copied into an SEvent and
 * inserted into a timestamp-sorted queue. ProcessEvent then pairs each magnetic event lying
 * between two gravity events with the nearer one, dropping consumed and older entries.
 * makeOrientation keeps a pair only when its timestamps differ by at most 15 whole milliseconds.
 * Queued events and the mWork flags are kept across Stop and a later Start.
 */
package com.talnefen.daulet.s_camera.orientation;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;

public class OrientationManager implements SensorEventListener
{
    private static final String TAG = "OrientationManager";
    Context mContext;
    Activity mActivity;
    Sensor mGsensor,  mMsensor;
    Handler mHandler;
    LinkedList<OrientationListener> mListeners;

    /**
     * Single switch for which sensor type serves as the gravity source in Start, Stop,
     * onSensorChanged and the mWork sizing.
     */
    final int _TYPE_GRAVITY = Sensor.TYPE_GRAVITY;
    private SensorManager mSensorManager = null;


    // recent events waiting to be combined into Orientation,
    // only one of gravity events can be appended to one orientation
    private LinkedList<SEvent> mSeventsGravity;
    private LinkedList<SEvent> mSeventsAcceler;

    public OrientationManager(Context context){
        mContext = context;
        mListeners = new LinkedList<>();
        mHandler =  new Handler();

        mSeventsGravity = new LinkedList<>();
        mSeventsAcceler = new LinkedList<>();
    }

    /**
     * Null is ignored, and identity comparison keeps each listener object at most once.
     */
    public void RegisterListener(OrientationListener ol ){
        if ( ol != null ) {
            for (int i = 0; i < mListeners.size(); i++) {
                if (mListeners.get(i) == ol) return;
            }
            mListeners.add(ol);
        }
    }

    public void UnregisterListener(OrientationListener ol ){
        if ( ol != null ) {
            for (int i = 0; i < mListeners.size(); i++) {
                if (mListeners.get(i) == ol) {
                    mListeners.remove(i);
                }
            }
        }
    }

    private void log(String tag, String msg ){
        Log.d(tag,msg);
    }
    private void log(String tag, Exception e){
        String m = Log.getStackTraceString(e);
        log(tag, m);
    }
    private void printEvents(Boolean end, LinkedList<SEvent> mSevents, int MTYPE_GRAVITY){
        String s = "";
        for (int i = 0; i < mSevents.size(); i++) {
            if ( mSevents.get(i).type == Sensor.TYPE_MAGNETIC_FIELD)
                s +=  "M"+ mSevents.get(i).timestamp/1000000L + " ";
            else if ( mSevents.get(i).type == MTYPE_GRAVITY)
                s +=  "G"+ mSevents.get(i).timestamp/1000000L  + " ";

        }
        log(TAG, s );
        if ( end ) log(TAG, "-");
    }
    private void loge(String msg,  SEvent m, SEvent g){
        log(TAG, msg + " M" + m.timestamp/1000000L + " G" + g.timestamp/1000000L);
    }


    private void loge(  SensorEvent s, int MTYPE_GRAVITY) {
    }

    private void callListeners( final Orientation ort ){
            mHandler.post(new Runnable() {
                // index belongs to this runnable and starts at 0 for each posted orientation;
                // every listener receives the same Orientation object.
                int index = 0;
                @Override
                public void run() {
                    for ( ; index < mListeners.size();index++) {
                        mListeners.get(index).onOrientationChanged(ort);
                    }
                }
            });
    }

    // append orientation event to smart phone state
    private void makeOrientation( SEvent eMag, SEvent eGrav, int MTYPE_GRAVITY){

        // Pairs from the accelerometer queue end here with a log line; only TYPE_GRAVITY pairs
        // become orientations.
        if (MTYPE_GRAVITY != Sensor.TYPE_GRAVITY) {
            log("MakeOrientation", "only Gravity Sensor now");
        }else
        if ( eMag != null && eGrav != null)
        {
            // check delay
            long de = Math.abs((eMag.timestamp - eGrav.timestamp) / 1000000L);
            // SensorEvent timestamps are in nanoseconds, so de is the gap in whole milliseconds
            // after truncation; a 15.9 ms gap gives 15 and passes, while 16 ms is dropped.
            if (de > 15) {
                Log.d(TAG, "de =" + de);
            } else {
                final Orientation ort = new Orientation();
                if (ort != null) {
                    // count orientation timestamp ( smart phone state timstamp ) = time of real event occurs
                    //      from event timestamps
                    ort.set(eMag, eGrav);
                    // Orientation.set computes the angles and a wall-clock timestamp from the
                    // magnetic event before the post.
                    callListeners(ort);

                } else {
                    loge("ort is null ", eMag, eGrav);
                }
            }
        }
    }

    // events are kept sorted by timestamp, newest first
    Boolean[] mWork = null;
    private void ProcessEvent(SensorEvent sensorEvent, LinkedList<SEvent> mSevents , int MTYPE_GRAVITY)
    {
        if (mWork == null) {
            // Flags are indexed by sensor type, so the array is sized to the largest type used
            // plus one.
            int mWorkSize =  Math.max(Sensor.TYPE_MAGNETIC_FIELD, Math.max(Sensor.TYPE_ACCELEROMETER, _TYPE_GRAVITY)) + 1;
            mWork = new Boolean[mWorkSize];
            for ( int n = 0; n < mWorkSize; n++) {
                mWork[n] = false;
            }
        }

        if (sensorEvent.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD &&
                sensorEvent.sensor.getType() != MTYPE_GRAVITY )
        {
            // events impossible here
        }else {

            // if one of needed events not  recieved, ignore second
            if ( sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // mWork is shared by both queues, so a magnetic flag set by an event for one queue
                // also counts for the other.
                mWork[Sensor.TYPE_MAGNETIC_FIELD] = true;
            }
            if ( sensorEvent.sensor.getType() == MTYPE_GRAVITY ) {
                mWork[MTYPE_GRAVITY] = true;
            }
            // Until both a magnetic event and a partner event have been seen, events are dropped
            // instead of queued.
            if ( ! (mWork[Sensor.TYPE_MAGNETIC_FIELD] && mWork[MTYPE_GRAVITY]) ){
                return;
            }

            SEvent  se = new SEvent(sensorEvent);

            // limit size of wait event list
                if (mSevents.size() > 20) {
                    // Evicts the oldest entry before inserting, so the queue holds at most 21
                    // events.
                    mSevents.removeLast();
                }

            // place event in position by timestamp, the biggest timestamp most left;
            // if there are no event with timestamp less or equal to se timestamp,
            // it is inserted on most right position ( last position ),
            //      index = [0..size]
            int i;
            // Stops at the first entry that is not newer than se, so an equal timestamp goes ahead
            // of the existing one. Example: [30, 20, 10] plus 25 gives i = 1 and [30, 25, 20, 10].
            for (i = 0; i < mSevents.size() && se.timestamp < mSevents.get(i).timestamp; i++) {
                // place se in sorted mSevents
            }
            mSevents.add(i, se);

            // make orientation from cach events
            int iLGrav, iMag, iRGrav;

            // find
            if (mSevents.size() < 2) {
                return;
            }
            // Finds the newest partner event; while none is queued, magnetic events wait.
            for (iLGrav = 0; iLGrav < mSevents.size()  && mSevents.get(iLGrav).type != MTYPE_GRAVITY ; iLGrav++) {
            }
            if (!(iLGrav != mSevents.size()) ) {
                return;
            }
//            find mag event right of grav
            for ( ; iLGrav < mSevents.size()  && mSevents.get(iLGrav).type != Sensor.TYPE_MAGNETIC_FIELD ; iLGrav++) {
            }
            try {
            // The scan started on a partner event and stopped at the first magnetic one, so every
            // entry before iMag from that point is a partner event.
            iMag = iLGrav ;

            // Magnetic events newer than every partner event stay queued until a newer partner
            // arrives.
            if ( iLGrav == mSevents.size() ) {
                // no more events
                return;
            }

            // left grav event is the one just before mag event
            iLGrav--;
            // Stepping back one lands on the partner event just newer than the magnetic event.
            iRGrav = iMag+1;
            } catch ( Exception e){
                    Log.d(TAG, e.getMessage() );
                    return;
            }
//            find grav event right of mag
            for ( ; iRGrav < mSevents.size()  && mSevents.get(iRGrav).type != MTYPE_GRAVITY ; iRGrav++) {
            }

//            we have iLGrav iMag and iRGrav around magn event, now process pair of each side..
            // no, also use side not find
            SEvent eLGrav  = mSevents.get(iLGrav), eRGrav = null;

            // With no older partner, eRGrav stays null and iRGrav equals the size, so the loop
            // below starts from the last entry.
            if ( iRGrav < mSevents.size()) {
                eRGrav = mSevents.get(iRGrav);
            }
//           drop events older than right grav event
            while (iRGrav + 1 < mSevents.size()) {
                // Entries older than the right partner are never needed again. After this pass the
                // left partner remains, so it can later act as the right partner for newer
                // magnetic events.
                mSevents.remove(iRGrav + 1);
            }
//            use the nearest grav event for each mag event between them
            for(int j = iRGrav-1; j > iLGrav ; j--){
                // Walks from oldest to newest and downward in index, so removing entry j never
                // shifts the entries still to visit.
                SEvent eMag = mSevents.get(j);

                SEvent eGrav;

                if (eRGrav != null) {
                    long dr = eMag.timestamp - eRGrav.timestamp;
                    long dl = eLGrav.timestamp - eMag.timestamp;
                    // Uses whichever partner is closer in time, with ties going to the left, newer
                    // one. For example, left 100, magnetic 94 and right 90 give dl 6 and dr 4, so
                    // the right one is used.
                    eGrav = dr < dl   ? eRGrav : eLGrav;
                }else{
                    eGrav = eLGrav;
                }

                // Only the magnetic event is removed; the chosen partner stays to pair with other
                // magnetic events.
                mSevents.remove(j);
                makeOrientation(eMag, eGrav, MTYPE_GRAVITY);

            }

        }

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // A magnetic event is offered to both queues, since either pairing needs it.
            ProcessEvent(sensorEvent, mSeventsAcceler,Sensor.TYPE_ACCELEROMETER );
            ProcessEvent(sensorEvent, mSeventsGravity, _TYPE_GRAVITY );
        }else
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            ProcessEvent(sensorEvent, mSeventsAcceler,Sensor.TYPE_ACCELEROMETER );
        }else
        if (sensorEvent.sensor.getType() == _TYPE_GRAVITY ) {
            ProcessEvent(sensorEvent, mSeventsGravity, _TYPE_GRAVITY );
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        Log.d(TAG, sensor.getName() + " change accuracy to " + i);
    }

    public void Start(){
        // Runs only when not already started; both fields are null before the first Start and
        // after Stop.
        if ( mGsensor == null && mMsensor == null) {

            if (mSensorManager == null) {
                mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            }
            if ( mSensorManager != null ) {
                mGsensor = mSensorManager.getDefaultSensor(_TYPE_GRAVITY);
                mMsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                // If either sensor is missing, both fields are cleared, which leaves the manager
                // unstarted and lets a later Start try again.
                if (mGsensor == null) {
                    log("GravitySensor", "not fount");
                    mGsensor = null;
                    mMsensor = null;
                }
                if (mMsensor == null) {
                    log("MagneticSensor", "not fount");
                    mMsensor = null;
                    mGsensor = null;
                }
                try {
                    // Gravity is registered first; a failed registration, whether returned or
                    // thrown, runs Stop to undo what was registered.
                    if (!mSensorManager.registerListener(this, mGsensor, SensorManager.SENSOR_DELAY_GAME)) {
                        Stop();
                    } else if (!mSensorManager.registerListener(this, mMsensor, SensorManager.SENSOR_DELAY_GAME)) {
                        Stop();
                    }
                } catch (Exception e) {
                    log("StartSensor", e);
                    Stop();
                }
            }
        }
    }

    public void Stop(){
        if ( mSensorManager != null) {
            try {
                // Unregisters only a sensor still held whose type the device lists; each sensor
                // has its own try, so one failure does not block the other.
                if ( mGsensor != null && mSensorManager.getSensorList(_TYPE_GRAVITY).size() != 0) {
                    mSensorManager.unregisterListener(this, mGsensor);
                }
            } catch (Exception e) {
                log("UnregisterGSensor", e);
            }
            try {
                if ( mMsensor != null && mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() != 0) {
                    mSensorManager.unregisterListener(this, mMsensor);
                }
            } catch (Exception e) {
                log("UnregisterMSensor", e);
            }
            // Clearing both lets a later Start register again.
            mGsensor = null;
            mMsensor = null;
        }
    }
}
