/*
 * Launcher screen that starts the gallery and map screens and sends tracking and option commands
 * to MainService. onCreate binds the views, registers mReportReceiver for ACTION_REPORT and asks
 * at once for any listed permission not yet granted. sendCommand makes each command explicit and
 * attaches a broadcast PendingIntent, which the service can fire to reach mReportReceiver.
 * mReportReceiver writes the result code and chosen extras into the status view. The receiver
 * lives from onCreate to onDestroy, so reports sent while the activity is gone are lost.
 */
package com.talnefen.daulet.s_camera;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talnefen.daulet.s_camera.gallery.GalleryActivity;
import com.talnefen.daulet.s_camera.gmap.MapsActivity;
import com.talnefen.daulet.s_camera.service.MainService;

import java.util.ArrayList;

/**
 * Launcher: opens the gallery and the map, and sends MainService its commands with a "pintent"
 * through which the service's reports come back here and show in the status text.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * One string serves both the receiver's filter and the PendingIntent built in sendCommand, so
     * a change here keeps them matched.
     */
    static final String ACTION_REPORT = "com.talnefen.daulet.s_camera.action.report";

    /**
     * Tags the single permission request made in onCreate.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    // READ_MEDIA_* are the storage permissions from API 33 on, READ_EXTERNAL_STORAGE before it
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO};

    /**
     * These three views are bound in onCreate, and the receiver and click handlers read them, so
     * none may run before onCreate.
     */
    private TextView mStatus;
    private CheckBox mShare;
    private CheckBox mMobileNetwork;

    // The service sends its report code as the result code, and its details as extras
    private final BroadcastReceiver mReportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For a broadcast fired by PendingIntent.send with a code, getResultCode returns that
            // code, and last_report is formatted with it; a report sent with code 1 gives
            // last_report formatted with 1.
            StringBuilder text = new StringBuilder(getString(R.string.last_report, getResultCode()));
            // Only these three extras are shown, always in this order and each on its own line,
            // and absent ones are skipped; a report carrying uri and error but no progress gives
            // the header, then a uri line, then an error line.
            for (String extra : new String[]{"uri", "progress", "error"}) {
                if (intent.hasExtra(extra)) {
                    // get returns an Object and append uses its toString, so numbers and strings
                    // both print.
                    text.append('\n').append(extra).append(": ").append(intent.getExtras().get(extra));
                }
            }
            // Each report replaces the previous text rather than adding to it; a receiver
            // registered without a handler runs on the main thread, so touching the view here is
            // allowed.
            mStatus.setText(text);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mStatus = (TextView) findViewById(R.id.status);
        mShare = (CheckBox) findViewById(R.id.share);
        mMobileNetwork = (CheckBox) findViewById(R.id.mobilenetwork);

        IntentFilter filter = new IntentFilter(ACTION_REPORT);
        // The overload taking RECEIVER_NOT_EXPORTED exists from API 33; below that the plain call
        // registers the receiver without the flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReportReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReportReceiver, filter);
        }

        // Collects only the permissions still missing, so nothing is requested when all are
        // already granted.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // All missing permissions go out in one request, and the answer arrives later through
            // the activity's permission-result callback.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the activity's receiver would leak
        // after destruction.
        unregisterReceiver(mReportReceiver);
    }

    private void sendCommand(Intent command) {
        // setPackage limits the report broadcast to this app, which is what a
        // RECEIVER_NOT_EXPORTED receiver can take.
        Intent report = new Intent(ACTION_REPORT).setPackage(getPackageName());
        // Callers pass only an action and extras; setClass makes every command explicit for
        // MainService.
        command.setClass(this, MainService.class);
        // Request code 0 and the same report intent give the same PendingIntent on every call, and
        // FLAG_UPDATE_CURRENT keeps it current; FLAG_MUTABLE lets the service add uri, progress or
        // error through a fill-in intent when it sends.
        command.putExtra("pintent", PendingIntent.getBroadcast(this, 0, report,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        startService(command);
    }

    public void onClickGallery(View view) {
        startActivity(new Intent(this, GalleryActivity.class));
    }

    public void onClickMap(View view) {
        startActivity(new Intent(this, MapsActivity.class));
    }

    public void onClickStartTrack(View view) {
        sendCommand(new Intent(MainService.ACTION_START_TRACK));
    }

    public void onClickStopTrack(View view) {
        sendCommand(new Intent(MainService.ACTION_STOP_TRACK));
    }

    /**
     * Both checkbox states go out together on each click, so the service always receives the full
     * pair; ticking only mobilenetwork sends share false and mobilenetwork true.
     */
    public void onClickOption(View view) {
        sendCommand(new Intent(MainService.ACTION_SET_OPTION)
                .putExtra("share", mShare.isChecked())
                .putExtra("mobilenetwork", mMobileNetwork.isChecked()));
    }
}
