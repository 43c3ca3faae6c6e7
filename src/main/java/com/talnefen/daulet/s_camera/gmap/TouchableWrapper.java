/*
 * Intercepts touches over the map in MapsActivity. While the activity's search flag is off, every
 * event passes through unchanged. While it is on, a press starts a new black polyline, each move
 * sample is converted from screen pixels to map coordinates and stored, and the lift trims the
 * stroke and closes it into a loop on the map. The flag and the map are both read from the
 * activity passed to the constructor, and the map must be available before search mode is used.
 */
package com.talnefen.daulet.s_camera.gmap;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class TouchableWrapper extends FrameLayout {

    Projection mProjection;

    public TouchableWrapper(Activity maps) {
        super(maps);
        // The cast throws ClassCastException if any other activity is passed.
        mMapsActivity = (MapsActivity)maps;
    }

    MapsActivity mMapsActivity;

    private Polyline mSearchPolyline;
    private List<LatLng> mSearchPolylinePoints;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mMapsActivity.mMapSearchState)
            return super.dispatchTouchEvent(ev);

        // In search mode the touch draws a search outline instead of moving the map
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Removes the previous outline so that only one outline is on the map at a time.
                if (mSearchPolyline != null)
                    mSearchPolyline.remove();
                if (mSearchPolylinePoints == null)
                    mSearchPolylinePoints = new ArrayList<>();
                else
                    mSearchPolylinePoints.clear();
                // The polyline starts with no points; it is only given points when the finger
                // lifts.
                mSearchPolyline = mMapsActivity.getMap()
                        .addPolyline(new PolylineOptions().color(Color.BLACK).width(1));
                break;
            case MotionEvent.ACTION_UP:
                // Needs at least 5 move samples; a shorter stroke leaves the polyline empty. A lift
                // whose press came before search mode has no point list and draws nothing.
                if (mSearchPolylinePoints != null && mSearchPolylinePoints.size() >= 5) {
                    // Cut the outline at the point with the smallest distance to the start
                    // per point index, then close it back to the start
                    LatLng start = mSearchPolylinePoints.get(0);
                    // Zero also means no candidate has been found yet. For example, if index 2 is
                    // 30 m from the start (ratio 15) and index 6 is 12 m away (ratio 2), endIndex
                    // becomes 6.
                    float minRatio = 0;
                    int endIndex = 0;
                    int i;
                    for (i = 2; i < mSearchPolylinePoints.size(); i++) {
                        LatLng point = mSearchPolylinePoints.get(i);
                        float[] distance = new float[3];
                        Location.distanceBetween(start.latitude, start.longitude,
                                point.latitude, point.longitude, distance);
                        if (distance[0] / i < minRatio || minRatio == 0) {
                            minRatio = distance[0] / i;
                            endIndex = i;
                        }
                    }
                    // Removes endIndex and every later point. For example, 10 points with endIndex
                    // 6 keep indices 0 to 5, and adding the start gives 7 points.
                    i = endIndex;
                    while (i < mSearchPolylinePoints.size())
                        mSearchPolylinePoints.remove(i);
                    mSearchPolylinePoints.add(mSearchPolylinePoints.get(0));
                    mSearchPolyline.setPoints(mSearchPolylinePoints);
                    Log.d("MAP", "#points=" + mSearchPolylinePoints.size());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Point p = new Point((int) ev.getX(), (int) ev.getY());
                LatLng ll = mMapsActivity.getMap().getProjection().fromScreenLocation(p);
                // A move that arrives in search mode before any press is converted but not stored.
                if (mSearchPolylinePoints != null)
                    mSearchPolylinePoints.add(ll);
                Log.d("DMOVE", "x:" + ev.getX() + " y:" + ev.getY()
                        + " lat:" + ll.latitude + " lng:" + ll.longitude);
                break;
        }
        // Consuming every search-mode event keeps the map below from panning or zooming.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                Log.d("TMOVE", "x:" + ev.getX() + " y:" + ev.getY());
                break;
        }

        return super.onTouchEvent(ev);
    }
}
