package com.talnefen.daulet.s_camera.orientation;

import android.location.Location;
import android.util.Log;

public class Orientation
{
    public Location mLocation;
    public Angles angles;
    // milli sec system time of sensor reed event from global
    //      time state nano>>mcs>>ms
    public long timestamp = 0;
    /**
     * 5 degrees in radians (π/36 ≈ 0.0873), the per-angle tolerance used by ecmp.
     */
    private static final double da = 0.08726646259971647D;


    /**
     * Only the first location is kept; later calls do nothing.
     */
    public void set(Location loc){
        if ( mLocation == null){
            mLocation = new Location(loc);
        }
    }

    public Boolean isEmpty(){
        return mLocation == null;
    }

    void set(SEvent mevent, SEvent gevent)
    {
        if ( angles == null) {
            angles = new Angles();
        }
        angles.set(mevent.data, gevent.data);
        // Delivery lag is estimated as receipt clock minus sensor timestamp, using the smaller of
        // the two clocks. Example: ms=1000 and a lag of 3,500,000 ns gives 997.
        long d_en = Math.abs(mevent.nano - mevent.timestamp);
        long d_ene = Math.abs(mevent.enano - mevent.timestamp);
        long d_nano = d_ene > d_en ? d_en : d_ene;
        timestamp = mevent.ms - d_nano / 1000000L;
    }

    public void print(int i){
        if ( !isEmpty() )
            Log.d("Orientation",  i + " " + timestamp   + " " + angles.AzimuthGrad() + " " + mLocation.getLongitude() + " " + mLocation.getLatitude() + " " + mLocation.getProvider() + " " + mLocation.getAccuracy() );
    }
    /**
     * True only when all three angles lie within da of each other and the locations are at most 10
     * m apart. Azimuth and roll run from -pi to pi, so their difference is taken around the circle.
     */
    public boolean ecmp(Orientation po) {
        if ( po == null || po.mLocation == null || mLocation == null){
            return  false;
        }
        Angles own = angles;
        Angles pa = po.angles;
        if (  !( Math.abs(Math.IEEEremainder(own.Azimuth() - pa.Azimuth(), 2 * Math.PI)) > da )   &&
                !( Math.abs(Math.IEEEremainder(own.Roll() - pa.Roll(), 2 * Math.PI)  ) > da )   &&
                !( Math.abs(own.Pitch() - pa.Pitch() ) > da )
            ){
            return mLocation.distanceTo(po.mLocation) <= 10;
        }
        return false;
    }
}
