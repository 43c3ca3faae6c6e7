/*
 * Turns gravity and magnetic sample vectors into azimuth, pitch and roll in radians via
 * SensorManager, after remapping the rotation matrix with AXIS_X and AXIS_Z. Until set succeeds,
 * every getter returns EMPTY, or IEMPTY in degrees.
 */
package com.talnefen.daulet.s_camera.orientation;

import android.hardware.SensorManager;

public class Angles
{
    public static final float EMPTY = (float)1e6;
    public static final int IEMPTY = (int)(1e6);
    public float[] mData = null;

    float get(int index){
        return mData != null ? mData[index] : EMPTY;
    }
    public int getGrad(int index){
        float rad = get(index);
        if ( rad == EMPTY ){
            return IEMPTY;
        }
        // Truncates to whole degrees and wraps into 0..359; for example, -0.5 rad is -28.6°, which
        // truncates to -28 and gives 332.
        return (((int)(180.0F * rad / Math.PI)) + 360) % 360;
    }
    public float Azimuth(){ return get(0);}
    public float Pitch(){ return get(1);}
    public float Roll(){ return get(2);}

    public int AzimuthGrad(){ return getGrad(0);}
    public int PitchGrad(){ return getGrad(1);}
    public int RollGrad(){ return getGrad(2);}

    void set( float[] mdata, float[] gdata){

        // Missing input leaves the previous angles unchanged.
        if ( mdata == null || gdata == null ) return;

        float[] mR = new float[16];
        float[] adjustedRotationMatrix = new float[16];

        if ( mData == null) {
            mData = new float[3];
        }

        SensorManager.getRotationMatrix(mR, null, gdata, mdata);
        SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_X, SensorManager.AXIS_Z, adjustedRotationMatrix);
        SensorManager.getOrientation(adjustedRotationMatrix, mData);
    }

}
