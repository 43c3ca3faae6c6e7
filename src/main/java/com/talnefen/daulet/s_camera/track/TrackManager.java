/*
 * Combines location fixes and orientation samples into a track: each orientation sample is stamped
 * with the latest location and stored in the public LoopBuffer. Start only starts the location
 * manager. The first fix then reports location as enabled, which starts the orientation manager,
 * and the first stamped sample reports orientation as enabled. The track status is true while both
 * are true, and each change of it is posted to the TrackListener through the handler.
 */
package com.talnefen.daulet.s_camera.track;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.talnefen.daulet.s_camera.location.MyLocationListener;
import com.talnefen.daulet.s_camera.location.MyLocationManager;
import com.talnefen.daulet.s_camera.orientation.Orientation;
import com.talnefen.daulet.s_camera.orientation.OrientationListener;
import com.talnefen.daulet.s_camera.orientation.OrientationManager;

public class TrackManager implements OrientationListener, MyLocationListener{

    private OrientationManager mOrientationManager;
    public LoopBuffer mOrientations;
    private Orientation mLastOrientaion = null;
    private MyLocationManager mMyLocationManager;
    private Location mLastLocation = null;

    private Boolean mOrientationStatus;
    private Boolean mMyLocationStatus;
    private Boolean mStatus; //track change status

    private TrackListener mTrackListener;

    private Handler mHandler;

    private void onTrackChangeStatus(Boolean status)
    {
        // The Runnable reads mStatus when it runs, not the status argument, so the listener sees
        // whatever value is current at that moment.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTrackListener.onTrackStatusChange(mStatus);
            }
        });
    }

    public TrackManager(TrackListener listener, Context context)
    {
        mTrackListener=listener;
        // new Handler() binds to the constructing thread's Looper, so listener callbacks run on
        // that thread.
        mHandler = new Handler();
        mMyLocationStatus=false; mOrientationStatus=false; mStatus=false;
        mMyLocationManager = new MyLocationManager(context);
        // Holds 60*30*1000 = 1,800,000 samples.
        mOrientations=new LoopBuffer(60*30*1000);
        mOrientationManager=new OrientationManager(context);
        mOrientationManager.RegisterListener(this);
        mMyLocationManager.RegisterListener(this);
    }

    @Override
    public void onLocationChange(Location location) {
        // Only the first fix after Start, which clears mLastLocation, reports location as enabled.
        if (mLastLocation==null)
        {
            onLocationStatusChange(true);
        }
        mLastLocation=location;
    }


    @Override
    public void onLocationStatusChange(Boolean status) {
        Log.d("TrackManager", "LocationStatus  "+(status==true?"enabled":"disabled"));
        Boolean pstatus=mStatus;
        mMyLocationStatus=status;

        // Orientation is started only once location is on and orientation is not yet on. Clearing
        // mLastOrientaion lets its first stamped sample report orientation as enabled.
        if (mMyLocationStatus && !mOrientationStatus && mOrientationManager!=null)
        {
            mLastOrientaion=null;
            mOrientationManager.Start();
        }
        mStatus=mOrientationStatus && mMyLocationStatus;

        if (!mMyLocationStatus)
        {
            Log.d("TrackManager", "TrackManager:onLocation status change to disable");
        }
        else
        {
            Log.d("TrackManager", "TrackManager:onLocation status change to enable");
        }
        // pstatus holds the status from before this call, so the listener is notified only on a
        // real transition.
        if (mStatus!=pstatus) onTrackChangeStatus(mStatus);
    }

    @Override
    public void onOrientationChanged(Orientation o) {
        // Samples that arrive before any fix are dropped, so every stored sample carries a
        // location.
        if (mLastLocation==null)
        {
            Log.d("TrackManager", "Location is undefined");
        }
        else
        {
            o.set(mLastLocation);
            o.print(0);
            mOrientations.add(o);
            if (mLastOrientaion==null)
            {
                onOrientationStatusChange(true);
            }
            mLastOrientaion=o;
        }
    }

    @Override
    public void onOrientationStatusChange(Boolean status) {
        Log.d("TrackManager", "OrientationStatus  "+(status==true?"enabled":"disabled"));
        Boolean pstatus=mStatus;
        mOrientationStatus=status;
        mStatus=mOrientationStatus && mMyLocationStatus;
        if (!mOrientationStatus)
        {
            Log.d("TrackManager", "TrackManager:onOrientation status change to disable");
        }
        else
        {
            Log.d("TrackManager", "TrackManager:onOrientation status change to enable");
        }
        if (mStatus!=pstatus) onTrackChangeStatus(mStatus);
    }

    public Boolean Status()
    {
        return mOrientationStatus &&  mMyLocationStatus && mStatus;
    }

    public void Start()
    {
        Log.d("TrackManager", "Try Start TrackManager");
        // If already tracking, nothing is restarted. Otherwise clearing mLastLocation makes the
        // next fix enable location status again.
        if (mStatus) {
            Log.d("TrackManager", "TrackManager Is Started before");
        }
        else if (mMyLocationManager!=null)
        {
            mLastLocation=null;
            mMyLocationManager.Start();
        }
        else
        {
            if (mMyLocationStatus)
            {
                Log.d("TrackManager", "MyLocationManager Is Started before");
            }
        }

    }

    public void Stop()
    {
        Log.d("TrackManager", "Try Stop TrackManager");
        Log.d("TrackManager", "Try Stop Orientation");
        mOrientationManager.Stop();
        Log.d("TrackManager", "Try Stop Location");
        mMyLocationManager.Stop();
        // Only the orientation status is reset here and the location status keeps its value. The
        // track status still drops to false and notifies the listener if it was true.
        onOrientationStatusChange(false);
    }

    public Boolean isGpsEnabled()
    {
        if (mMyLocationManager==null) return false;
        return mMyLocationManager.isGpsEnabled();
    }
}
