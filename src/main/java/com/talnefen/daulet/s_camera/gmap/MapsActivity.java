package com.talnefen.daulet.s_camera.gmap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crash.FirebaseCrash;
import com.talnefen.daulet.s_camera.PermissionUtils;
import com.talnefen.daulet.s_camera.R;
import com.talnefen.daulet.s_camera.ResourceUtil;
import com.talnefen.daulet.s_camera.orientation.Orientation;
import com.talnefen.daulet.s_camera.orientation.OrientationListener;
import com.talnefen.daulet.s_camera.orientation.OrientationManager;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnMyLocationButtonClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request location permission, so that we can get the location of the
     * device. The result of the permission request is handled by a callback,
     * onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Flag indicating whether a requested permission has been denied after returning in
     * {@link #onRequestPermissionsResult(int, String[], int[])}.
     */
    private boolean mPermissionDenied = false;
    private Marker mCurrentLocationMarker = null;

    private GoogleMap mMap;

    BitmapDescriptor mBitmapArrow;

    private OrientationManager mOrientationManager;
    private FollowMeLocationSource followMeLocationSource;
    private GoogleMap.OnMapClickListener onMapClickListener;

    Circle mCircle;
    public Boolean mMapSearchState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // The map arrives later through onMapReady; the location source, orientation manager and
        // arrow icon below are all used there, so they are set up here.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        followMeLocationSource = new FollowMeLocationSource();
        mOrientationManager = new OrientationManager(this);

        Bitmap bitmap = ResourceUtil.getBitmap(getApplicationContext(), R.drawable.ic_arrow);
        mBitmapArrow = BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Read by TouchableWrapper, which draws on this map while search mode is on.
     */
    public GoogleMap getMap() {return mMap;}

    /**
     * Turns on search mode: TouchableWrapper reads mMapSearchState and draws an outline instead of
     * passing touches to the map.
     */
    public void onClickMapSearch(View v)
    {
        findViewById(R.id.button_map_navigate).setVisibility(View.VISIBLE);
        findViewById(R.id.button_map_search).setVisibility(View.GONE);
        mMapSearchState = true;
    }

    /**
     * Leaves search mode so touches pan and zoom the map again.
     */
    public void onClickMapNavigate(View v)
    {
        findViewById(R.id.button_map_navigate).setVisibility(View.GONE);
        findViewById(R.id.button_map_search).setVisibility(View.VISIBLE);
        mMapSearchState = false;
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Here the location layer is enabled, an arrow marker that follows the device
     * orientation is added and the map click and camera listeners are set.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            Log.d("MAP","onMapReady");
            mMap = googleMap;
            mMap.setOnMyLocationButtonClickListener(this);
            enableMyLocation();

            // Guards against adding a second arrow marker and registering a second orientation
            // listener if this callback runs again.
            if (mCurrentLocationMarker == null)
            {
                // The arrow starts at the camera centre and moves only when FollowMeLocationSource
                // delivers a fix.
                CameraPosition pos = mMap.getCameraPosition();
                // A flat marker lies on the map surface; anchor (0.5, 0.0) pins the middle of the
                // icon's top edge to the position.
                mCurrentLocationMarker = mMap.addMarker(new MarkerOptions()
                        .position(pos.target)
                        .flat(true)
                        .anchor(0.5f, 0.0f)
                        .icon(mBitmapArrow));

                mOrientationManager.RegisterListener(new OrientationListener() {
                    @Override
                    public void onOrientationChanged(Orientation orientation) {
                        // Rotates the arrow half a turn from the azimuth, e.g. an azimuth of 90
                        // gives a rotation of 270.
                        mCurrentLocationMarker.setRotation(orientation.angles.AzimuthGrad() + 180);
                    }

                    @Override
                    public void onOrientationStatusChange(Boolean status) {

                    }
                });

                mOrientationManager.Start();
            }
        }
        catch (Exception e){
            // Any failure while setting up the map is reported, shown briefly and closes the
            // activity.
            FirebaseCrash.report(e);
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }

        onMapClickListener = new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng latLng)
            {
                // Only one circle of 100 metres exists: the first click creates it, later clicks
                // move its centre.
                if (mCircle == null)
                    mCircle = mMap.addCircle(new CircleOptions().center(latLng).radius(100).strokeColor(Color.BLUE));
                else
                    mCircle.setCenter(latLng);
            }
        };

        mMap.setOnMapClickListener(onMapClickListener);

        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
            }
        });
    }

    /**
     * Location source the map uses for its My Location layer; each fix is also sent to the camera
     * and the arrow marker.
     */
    private class FollowMeLocationSource implements LocationSource, LocationListener
    {
        private LocationManager locationManager;
        private final Criteria criteria = new Criteria();
        private String bestAvailableProvider;
        private LocationSource.OnLocationChangedListener mListener;
        /**
         * Updates come at most every 10000 ms (10 s) and only after a move of at least 10 metres.
         */
        private final int minTime = 10000;
        private final int minDistance = 10;

        private FollowMeLocationSource(){
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            /* Use high accuracy */
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // Set if altitude is needed
            criteria.setAltitudeRequired(true);
            // Set if bearing is needed
            criteria.setBearingRequired(true);
            // Set if speed is needed
            criteria.setSpeedRequired(true);
            // Allow costs
            criteria.setCostAllowed(true);
        }

        /**
         * Must run before the map activates this source; activate does nothing while no provider
         * is set.
         */
        private void getBestAvailableProvider(){
            // Always uses the network provider
            bestAvailableProvider = LocationManager.NETWORK_PROVIDER;
        }

        @Override
        public void activate(LocationSource.OnLocationChangedListener listener) {
            mListener = listener;

            // The listener is kept even when no provider is set, so no updates are requested until
            // one is.
            if (bestAvailableProvider == null)
                return;

            /* Request location updates with optimal parameters. */
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(bestAvailableProvider, minTime, minDistance, this);
            }

        }

        @Override
        public void deactivate() {

            // The listener is cleared only when one of the location permissions is still held.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(this);
                mListener = null;
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // Forwarding to the map's listener moves the My Location dot; the map may have
            // deactivated this source and cleared it.
            if (mListener != null) {
                mListener.onLocationChanged(location);
                Log.d("FlowMeLocation", location.toString());
            }

            // The camera and the arrow follow every fix, whether or not the map's listener is set.
            LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
            mCurrentLocationMarker.setPosition(latlng);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("MapsActivity", provider + " " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("MapsActivity", "enable"+ provider);

        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("MapsActivity", "disable"+ provider);
        }
    }

    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    private void enableMyLocation() {
        // 1. Check if permissions are granted, if so, enable the my location layer
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The result comes back in onRequestPermissionsResult, which calls this method again
            // once access is granted.
            PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE,
                    android.Manifest.permission.ACCESS_FINE_LOCATION, true);
        }
        else if (mMap != null){
            // 2. Pick the provider at the latest available moment,
            // i.e. after the permission has been granted
            followMeLocationSource.getBestAvailableProvider();
            // 3. Access the location layer
            if (mMap != null) {
                mMap.setLocationSource(followMeLocationSource);
            }
            // Runs after setLocationSource, so the layer uses followMeLocationSource for its
            // fixes.
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Displays a message indicating that the My Location button has been clicked.
     *
     * @return false so that we don't consume the event and the default behavior still occurs
     * (the camera animates to the user's current position).
     */
    @Override
    public boolean onMyLocationButtonClick() {
        Toast.makeText(this, "MyLocation button clicked", Toast.LENGTH_SHORT).show();
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed with the permission request.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for other request codes are not handled here.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
        } else {
            // Display the missing permission error dialog when the fragments resume.
            mPermissionDenied = true;
        }
    }

    @Override
    protected void onStop() {
        Log.d("MAP","onStop");
        super.onStop();

        // Orientation updates are stopped while the activity is not visible.
        if (mOrientationManager != null)
            mOrientationManager.Stop();
    }

    @Override
    protected void onStart() {
        Log.d("MAP","onStart");
        super.onStart();

        // Orientation updates resume once the activity is visible again; the first start is in
        // onMapReady.
        if (mCurrentLocationMarker != null)
            mOrientationManager.Start();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Fragments are resumed at this point, so the dialog fragment can be shown; the flag is
        // reset so each denial shows the dialog only once.
        if (mPermissionDenied) {
            // Permission was not granted, display error dialog.
            showMissingPermissionError();
            mPermissionDenied = false;
        }
    }

    /**
     * Displays a dialog with error message explaining that the location permission is missing.
     */
    private void showMissingPermissionError() {
        PermissionUtils.PermissionDeniedDialog
                .newInstance(true).show(getSupportFragmentManager(), "dialog");
    }
}
