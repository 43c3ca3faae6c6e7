// Part of the Google Maps stand-in: keeps the markers, circles, polylines and camera, turns a tap
// on the view into a map click, and shows a "My location" button while the my-location layer is
// on. It draws no map.
package com.google.android.gms.maps;

import android.location.Location;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final View mView;
    private final Button mMyLocationButton;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0));
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private OnMapClickListener mOnMapClickListener;
    private OnCameraMoveListener mOnCameraMoveListener;
    private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;
    private LocationSource mLocationSource;
    private boolean mMyLocationEnabled;
    private Location mMyLocation;

    GoogleMap(FrameLayout view) {
        mView = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            float mDownX, mDownY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDownX = event.getX();
                    mDownY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP && mOnMapClickListener != null
                        && Math.abs(event.getX() - mDownX) < 10 && Math.abs(event.getY() - mDownY) < 10) {
                    // A tap is an up within 10 pixels of its down; every touch is consumed, so a
                    // drag never pans the camera as it does on the real map.
                    mOnMapClickListener.onMapClick(getProjection().fromScreenLocation(
                            new Point((int) event.getX(), (int) event.getY())));
                }
                return true;
            }
        });
        mMyLocationButton = new Button(view.getContext());
        mMyLocationButton.setText("My location");
        mMyLocationButton.setVisibility(View.GONE);
        mMyLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean consumed = mOnMyLocationButtonClickListener != null
                        && mOnMyLocationButtonClickListener.onMyLocationButtonClick();
                if (!consumed && mMyLocation != null) {
                    animateCamera(CameraUpdateFactory.newLatLng(
                            new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude())));
                }
            }
        });
        view.addView(mMyLocationButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.END));
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once and the move listener hears of it just once, where the real map
        // moves over time and reports each step.
        mCamera = new CameraPosition(update.mTarget);
        if (mOnCameraMoveListener != null) mOnCameraMoveListener.onCameraMove();
    }

    public Projection getProjection() {
        return new Projection(mCamera.target, mView.getWidth(), mView.getHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public List<Circle> getCircles() {
        return mCircles;
    }

    public List<Polyline> getPolylines() {
        return mPolylines;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mOnMyLocationButtonClickListener = listener;
    }

    public void setLocationSource(LocationSource source) {
        mLocationSource = source;
    }

    /** Turning the layer on activates the LocationSource; its fixes become the map's location. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == mMyLocationEnabled) return;
        mMyLocationEnabled = enabled;
        mMyLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // With no LocationSource set, the layer gets no fixes here, while the real map then uses
        // its own location provider; the real call also needs location permission, which is not
        // checked.
        if (mLocationSource == null) return;
        if (enabled) {
            mLocationSource.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mMyLocation = location;
                }
            });
        } else {
            mLocationSource.deactivate();
        }
    }
}
