/*
 * Wraps the platform LocationManager as one listener for the GPS and network providers, keeping
 * the latest fix of each and a per-provider enabled flag. Provider callbacks update those flags
 * and fixes, and each change is reposted through a Handler to every registered MyLocationListener,
 * so subscribers run on the thread that built this object. Start must come before any updates
 * arrive. The mStatusListener flag lets it register only once per Start/Stop cycle, and Stop
 * removes the updates and reports availability as false.
 */
package com.talnefen.daulet.s_camera.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.LinkedList;

public class MyLocationManager implements LocationListener
{

    private static final String TAG = "MyLocationManager";

    Context mContext;
    Activity mActivity;

    public LocationManager mLocationManager;
    /**
     * Subscribers in registration order; RegisterListener compares by identity, so the same object
     * is held at most once.
     */
    LinkedList<MyLocationListener> mMyLocationListeners ;

    /**
     * Placeholders built with time 0; fixes are copied into them with set(), so these two objects
     * live as long as the manager.
     */
    Location mLastGpsLocation;
    Location mLastNetLocation;
    /**
     * Set when a provider reports itself enabled or available, or delivers a fix; cleared by a
     * disable, OUT_OF_SERVICE or Stop.
     */
    public Boolean mGpsEnable;
    public Boolean mNetEnable;
    /**
     * True between a Start that registered at least one provider and the next Stop; it keeps Start
     * from registering twice.
     */
    private Boolean mStatusListener;

    Handler mHandler = null;

    public MyLocationManager (Context context)
    {
        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mMyLocationListeners = new LinkedList<>();
        mLastGpsLocation = new Location(LocationManager.GPS_PROVIDER);
        mLastNetLocation = new Location(LocationManager.NETWORK_PROVIDER);
        mGpsEnable = false;
        mNetEnable = false;
        // The no-argument Handler binds to the looper of the constructing thread, so this must be
        // built on a thread that has one.
        mHandler = new Handler();
        setMstatus(false);
    }

    private void setMstatus(Boolean pstatus){
        mStatusListener = pstatus;
    }

    private Boolean getMstatus(){
        return mStatusListener;
    }

    private void callLocationChange(final Location l){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The list is read when the runnable runs, not when it was posted, so a listener
                // added in between still gets this fix.
                for ( int i =0; i < mMyLocationListeners.size();i++)
                    mMyLocationListeners.get(i).onLocationChange(l);
            }
        });
    }

    private void callStatusChange(final Boolean status)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for ( int i =0; i < mMyLocationListeners.size();i++)
                    mMyLocationListeners.get(i).onLocationStatusChange(status);
            }
        });
    }

    public void RegisterListener(MyLocationListener ml ){
        for (int i = 0; i < mMyLocationListeners.size(); i++)
        {
            // Identity test; an equal but distinct listener object becomes a second entry.
            if (mMyLocationListeners.get(i) == ml ) return;
        }
        mMyLocationListeners.add(ml);
    }

    public void UnregisterListener(MyLocationListener ml ){
        for (int i = 0; i < mMyLocationListeners.size(); i++)
        {
            if (mMyLocationListeners.get(i) == ml ){
                // Breaking after the first removal is enough because RegisterListener never stores
                // the same object twice.
                mMyLocationListeners.remove(i);
                break;
            }
        }
    }

    public Location getLastLocation(){
        // GPS wins when both are enabled and have a fix; null when neither has. A placeholder that
        // no fix was copied into yet has time 0. The returned object is internal and is
        // overwritten by later fixes.
        return mGpsEnable && mLastGpsLocation.getTime() != 0 ? mLastGpsLocation
                : mNetEnable && mLastNetLocation.getTime() != 0 ? mLastNetLocation : null;
    }

    public Boolean isLocationAvailable(){
        return mGpsEnable || mNetEnable;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, location.getElapsedRealtimeNanos()+ " " + location.getTime() + " "  + location.getProvider() +" " + location.getAccuracy());
        // A fix counts as proof that its provider works. When this flips availability from false
        // to true, the status post is queued before the location post below, so listeners see true
        // first.
        onLocationEnabled(location.getProvider());
        if ( location.getProvider().compareTo(LocationManager.GPS_PROVIDER)== 0){
            // set() copies the fields into the held placeholder; the incoming object itself is not
            // kept.
            mLastGpsLocation.set(location);
        }else
        if ( location.getProvider().compareTo(LocationManager.NETWORK_PROVIDER)== 0){
            mLastNetLocation.set(location);
        }
        // Fixes from any other provider are still forwarded to listeners but are not stored.
        callLocationChange(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status){
            case LocationProvider.AVAILABLE:
                onLocationEnabled(provider);
                break;
            case LocationProvider.OUT_OF_SERVICE:
                Log.d(TAG, "Status of " + provider + " change to  OUT_OF_SERVICE");
                onLocationDisabled(provider);
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.d(TAG, "Status of " + provider + " change to  TEMPORARILY_UNAVAILABLE");
                // Temporary loss leaves the flags untouched, so getLastLocation keeps returning
                // the old fix.
                break;
        }
    }

    private void checkLocationAvailable( Boolean pstatus){
        // pstatus is the availability read before the flag changed, so a post happens only on a
        // real flip. Example: with both flags false, enabling GPS gives false then true, so true
        // is posted; enabling network afterwards gives true then true, so nothing is posted.
        if ( isLocationAvailable() != pstatus ){
            callStatusChange(isLocationAvailable());
        }
    }

    private void onLocationEnabled(final String provider ){

        Log.d(TAG, "onLocationEnabled " + provider);
        Boolean pstatus = isLocationAvailable();

        // Provider names other than GPS and network change no flag, so they never post a status.
        if ( provider.compareTo(LocationManager.GPS_PROVIDER)== 0) {
            mGpsEnable = true;
        }else
        if ( provider.compareTo(LocationManager.NETWORK_PROVIDER)== 0) {
            mNetEnable = true;
        }
        checkLocationAvailable(pstatus);
    }

    private void onLocationDisabled(String provider ){
        Log.d(TAG, "onLocationDisabled " + provider);
        Boolean status = isLocationAvailable();
        if ( provider.compareTo(LocationManager.GPS_PROVIDER)== 0) {
            mGpsEnable = false;
        }else
        if ( provider.compareTo(LocationManager.NETWORK_PROVIDER)== 0) {
            mNetEnable = false;
        }
        checkLocationAvailable(status) ;
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "Provider " + provider + " Enabled");
        onLocationEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "Provider " + provider + " Disabled");
        onLocationDisabled(provider);
    }

    // requests updates only when a location permission is granted
    public void Start(){

        // Without fine or coarse permission it returns without marking itself started, so a later
        // call after the grant can still register.
        if ( !getMstatus() ) {
            if ( (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ){
                return;
            }
            if ( mLocationManager != null ){

                try {
                    // Minimum interval is 20 ms and minimum distance 1 m; callbacks arrive on the
                    // main looper whatever thread calls Start.
                    mLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            20 /* 20ms */,
                            1 /* 1m */,
                            this,
                            Looper.getMainLooper());
                    // Either successful registration marks the manager started; if both throw, the
                    // flag stays false and Start can be retried.
                    setMstatus(true);
                    Log.d(TAG, "Add Updates GPS");
                } catch (SecurityException ex) {
                    Log.i(TAG, "fail to request mLocation update, ignore", ex);
                } catch (IllegalArgumentException ex) {
                    Log.d(TAG, "provider does not exist " + ex.getMessage());
                }
                try {
                    mLocationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            20 /* 20ms */,
                            1 /* 1m */,
                            this,
                            Looper.getMainLooper());
                    setMstatus(true);
                    Log.d(TAG, "Add Updates NETWORK");
                } catch (SecurityException ex) {
                    Log.i(TAG, "fail to request mLocation update, ignore", ex);
                } catch (IllegalArgumentException ex) {
                    Log.d(TAG, "provider does not exist " + ex.getMessage());
                }
            }
        }

    }

    public  void Stop(){

        if ( getMstatus() ) {
            setMstatus(false);
            if ( mLocationManager != null ){
                if ( (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                        (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)   )
                {
                    // The flags are cleared directly rather than through onLocationDisabled, so
                    // the status post below is sent even if availability was already false.
                    mGpsEnable = false;
                    mNetEnable = false;
                    Log.d(TAG, "removeUpdates");
                    mLocationManager.removeUpdates(this);
                    // Posted through the same handler queue, so it runs after any notifications
                    // already queued.
                    callStatusChange(false);
                }
            }
        }
    }

    private Boolean checkPermissions(){
        return  (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Asks the system whether the GPS provider is switched on, which can differ from mGpsEnable,
     * the flag set by received callbacks.
     */
    public Boolean isGpsEnabled(){
        if ( mLocationManager == null ) return false;
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

}
