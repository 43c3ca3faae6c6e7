/*
 * Runs as a started Android service that, while tracking is on, relies on TrackManager to fill a
 * buffer of timestamped orientations with angles and location. When tracking stops, that data is
 * attached to photos and videos added to the media store in the meantime. Intents carry one of
 * four actions (start tracking, stop tracking, share given media, set options), and each may bring
 * a PendingIntent through which numeric status codes go back to the caller. MediaStoreManager
 * compares media-store row counts with a snapshot taken at start, saves metadata for the new items
 * through FirebaseManager and, if sharing is on, sends images to Google Drive and videos to
 * Firebase Storage. A connectivity receiver pauses or resumes active storage uploads by network
 * type, and an auth listener keeps the signed-in uid and email in fields used when saving.
 */
package com.talnefen.daulet.s_camera.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ChangeListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.talnefen.daulet.s_camera.FirebaseManager;
import com.talnefen.daulet.s_camera.Util.MediaUtil;
import com.talnefen.daulet.s_camera.orientation.Angles;
import com.talnefen.daulet.s_camera.orientation.Orientation;
import com.talnefen.daulet.s_camera.track.TrackListener;
import com.talnefen.daulet.s_camera.track.TrackManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * TrackListener lets TrackManager report status changes here, and the two Google API callback
 * interfaces let this object be passed to the client builder.
 */
public class MainService extends Service implements TrackListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Registered in onCreate for connectivity broadcasts; each broadcast re-evaluates the active
     * network and pauses or resumes uploads through UploadTaskCheck.
     */
    public class NetworkReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            UploadTaskCheck();
        }
    }

    private final String TAG = "MainService";

    /**
     * Actions handled by onStartCommand; any other action, or none, changes only the stored
     * pending intent and the command counter.
     */
    public final static String ACTION_SHARE = "com.talnefen.daulet.s_camera.action.share";
    public final static String ACTION_START_TRACK = "com.talnefen.daulet.s_camera.action.start_track";
    public final static String ACTION_STOP_TRACK = "com.talnefen.daulet.s_camera.action.stop_track";
    public final static String ACTION_SET_OPTION = "com.talnefen.daulet.s_camera.action.set_option";

    GoogleApiClient mGoogleApiClient;
    MediaStoreManager mMediaStoreManager;
    TrackManager mTrackManager;
    FirebaseManager mFirebaseManager;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Filled by the auth listener; while mEmail is null, imageProcess saves no image metadata.
     */
    private String mEmail;
    private String mUid;
    /**
     * Counts start commands that arrive with a non-null intent; it is only written to the log next
     * to the caller's own "cnt" extra.
     */
    private int cnt;
    private StorageReference mStorageRef;
    /**
     * Folder reference for video uploads, the "videos" child of the storage root.
     */
    private StorageReference mVideoRefernce;
    /**
     * Set only by ACTION_SET_OPTION; when true, media found when tracking stops is also uploaded.
     */
    private Boolean mShare = false;
    private NetworkReceiver mNetworkReceiver;
    /**
     * When true, uploads keep running on mobile data; when false, UploadTaskCheck pauses them
     * there.
     */
    private Boolean mMobileNetwork = false;

    public MainService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Builds the Drive client with file scope but does not connect it; connecting happens later in
     * syncDrive or in the Drive upload retry loop. An exception from the builder is only reported,
     * leaving mGoogleApiClient null.
     */
    private void InitGoogleApi() {

        try {

            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        catch (Exception e) {
            debugMsg(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Create");

        mFirebaseManager = new FirebaseManager();

        mAuth = FirebaseAuth.getInstance();
        mUid = null;
        mEmail = null;
        // The listener is only created here and is attached in onStartCommand. On sign-in it
        // stores uid and email and passes the uid to FirebaseManager; on sign-out it clears both
        // and passes an empty uid.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth == null) {
                    setDebugText("onAuthStateChanged:auth is null");
                    return;
                }

                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    mUid = user.getUid();
                    mFirebaseManager.setUid(mUid);
                    mEmail = user.getEmail();
                    setDebugText("onAuthStateChanged:signed_in:" + mUid);
                } else {
                    // User is signed out
                    mUid = null;
                    mFirebaseManager.setUid("");
                    mEmail = null;
                    setDebugText("onAuthStateChanged:signed_out");
                }

            }
        };

        cnt = 0;
        mTrackManager = new TrackManager(this, getApplicationContext());
        mMediaStoreManager = new MediaStoreManager(this);

        // InitGoogleApi must run before syncDrive, which dereferences mGoogleApiClient. The client
        // is not connected yet at this point, so syncDrive sleeps for one second on the calling
        // thread and starts the connection instead of syncing.
        InitGoogleApi();

        syncDrive();

        // Both storage references are set before the receiver is registered, because
        // UploadTaskCheck reaches mStorageRef through the pause and resume helpers.
        mStorageRef = FirebaseStorage.getInstance().getReference();
        mVideoRefernce = mStorageRef.child("videos");

        mNetworkReceiver = new NetworkReceiver();

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From here until onDestroy unregisters it, every connectivity change runs
        // UploadTaskCheck.
        registerReceiver(mNetworkReceiver, filter);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the registrations made in onCreate and onStartCommand; here the uid in
        // FirebaseManager becomes null, unlike the empty string used on sign-out.
        unregisterReceiver(mNetworkReceiver);

        if (mAuth !=null) {
            mAuth.removeAuthStateListener(mAuthListener);
            mFirebaseManager.setUid(null);
        }

        Log.d(TAG, "Destroy");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Added again on every start command, including restarts with a null intent, so that it
        // hears the current state; the earlier registration is removed first, and the last one in
        // onDestroy.
        if (mAuth != null) {
            mAuth.removeAuthStateListener(mAuthListener);
            mAuth.addAuthStateListener(mAuthListener);
        }

        // null when the system restarts the service
        if (intent == null) {
            return START_STICKY;
        }

        // Is -1 when the caller sends no "cnt" extra; the value is only logged.
        int mcnt = intent.getIntExtra("cnt", -1);

        Log.d(TAG, " service cnt=" + cnt++ + " main cnt=" + mcnt);

        final String action = intent.getAction();
        // Replaced on every command that has an intent, so a command without "pintent" clears it,
        // and status codes are dropped until a later command supplies one.
        mPendingIntent = (PendingIntent) intent.getParcelableExtra("pintent");

        if (action != null) {
            if (ACTION_START_TRACK.equals(action)) {
                // Both managers are built in onCreate; if either is missing the service stops
                // itself instead of tracking.
                if ((mMediaStoreManager == null) || (mTrackManager == null)) {
                    stopSelf();
                    return super.onStartCommand(intent, flags, startId);
                }
                // The media counts are taken before tracking begins, so anything captured after
                // this point lies past the snapshot.
                mMediaStoreManager.Start();
                mTrackManager.Start();
            }
            else if (ACTION_STOP_TRACK.equals(action)) {

                if ((mMediaStoreManager == null) || (mTrackManager == null)) {
                    stopSelf();
                    return super.onStartCommand(intent, flags, startId);
                }

                // Tracking is stopped first, then MediaStoreManager.Stop matches the new media
                // against the orientations collected up to now.
                mTrackManager.Stop();
                mMediaStoreManager.Stop();
            }
            else if (ACTION_SHARE.equals(action)) {
                // "uri" and "keys" are parallel arrays: Share loops over keys.length and reads uri
                // at the same index, so uri needs at least as many entries.
                String suri[] = intent.getStringArrayExtra("uri");
                String keys[] = intent.getStringArrayExtra("keys");

                if (suri != null) {
                    if (mMediaStoreManager != null) {
                        mMediaStoreManager.Share(keys, suri);
                    }
                }
            }
            else if (ACTION_SET_OPTION.equals(action)) {
                // A missing extra reads as false, so an option intent that leaves one out turns
                // that option off.
                mShare = intent.getBooleanExtra("share", false);
                mMobileNetwork = intent.getBooleanExtra("mobilenetwork", false);
            }
        }


        return START_STICKY;
    }

    private PendingIntent mPendingIntent;
    /**
     * Reports a status code to the caller as the PendingIntent result code, with extras taken from
     * param. Codes are 1 and 2 for tracking on and off; 101 to 105 for upload progress, start,
     * success, failure and pause; 201 to 203 for wifi, mobile and no network; and 204 for a
     * resumed upload. With no pending intent nothing is sent, and a cancelled one stops the
     * service.
     */
    void sendPending(int action, Intent param) {

        if (null == param) {
            param = new Intent();
        }

        if (null != mPendingIntent) {
            try {
                mPendingIntent.send(this, action, param);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
                stopSelf();
            }
        }
    }

    /**
     * A status of true is sent as code 1 and false as code 2.
     */
    @Override
    public void onTrackStatusChange(Boolean status) {
        if (status) {
            sendPending(1, null);
        }
        else {
            sendPending(2, null);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Asks Drive to sync only when the client is already connected. Otherwise it blocks the
     * calling thread for one second, starts an asynchronous connect and returns, so that call
     * performs no sync and a later call is needed. The sync result is only logged.
     */
    private void syncDrive() {

        if (!mGoogleApiClient.isConnected()) {
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            mGoogleApiClient.connect();
            return;
        }

        final ResultCallback<Status> syncCallback = new ResultCallback<Status>() {
            @Override
            public void onResult(Status result) {
                if (!result.getStatus().isSuccess()) {
                    Log.d(TAG, "sync:" + result.toString());
                    return;
                }
                Log.d(TAG, "sync:updated");
            }
        };

        // Exceptions from requestSync go to the local log with their full stack trace and are not
        // reported.
        try {
            Drive.DriveApi.requestSync(mGoogleApiClient).setResultCallback(syncCallback);
        }
        catch (Exception e) {
            Log.d(TAG, "RequestSync faild: " + e.getMessage());
            StackTraceElement se[] = e.getStackTrace();
            for(StackTraceElement ee: se) {
                Log.d(TAG, ee.toString());
            }
        }

    }

    /**
     * Sends msg to FirebaseManager's debug log under the source "SERVICE" and to the crash log. If
     * that step throws IOException, the exception is reported and the local log line is still
     * written.
     */
    private void setDebugText(String msg) {
        try {
            mFirebaseManager.addDebugMsg("SERVICE", msg);
            FirebaseCrash.log(msg);
        }
        catch (IOException ioe) {
            FirebaseCrash.report(ioe);
        }

        Log.d(TAG, msg);
    }

    public void debugMsg(Exception e) {

        FirebaseCrash.report(e);
        e.printStackTrace();
    }

    /**
     * Writes msg to the local log and to FirebaseManager under src, without the crash log; src
     * itself does not appear in the local log line.
     */
    public void debugMsg(String src, String msg) {
        Log.d(TAG, msg);
        try {
            mFirebaseManager.addDebugMsg(src, msg);
        }
        catch (IOException ioe) {
            FirebaseCrash.report(ioe);
        }
    }

    /**
     * Resumes every active upload on the storage root that is paused or canceled, and leaves
     * running ones as they are.
     */
    public void UploadTaskResume() {
        List<UploadTask> tasks = mStorageRef.getActiveUploadTasks();
        for (UploadTask task: tasks) {
            if (task.isPaused()) {
                task.resume();
            }
            else {
                if (task.isCanceled()) {
                    task.resume();
                }
            }
        }
    }

    /**
     * Pauses only uploads that are in progress; paused or finished tasks are left alone.
     */
    public void UploadTaskPause() {
        List<UploadTask> tasks = mStorageRef.getActiveUploadTasks();
        for (UploadTask task: tasks) {
            if (task.isInProgress()) {
                task.pause();
            }
        }
    }

    /**
     * Chooses by active network type. Wifi sends 201 and resumes uploads. Mobile sends 202 and
     * resumes only when mMobileNetwork is set, otherwise it pauses. No network, or any other type,
     * sends 203 and pauses. Example: on mobile data with the option off, the caller gets 202 and
     * every running upload is paused.
     */
    public void UploadTaskCheck()
    {
        ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            sendPending(201, null);
            UploadTaskResume();
            // wifi is connected
        }
        else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            sendPending(202, null);
            if (mMobileNetwork) {
                UploadTaskResume();
            }
            else {
                UploadTaskPause();
            }
            // mobile data is connected
        }
        else {
            sendPending(203, null);
            UploadTaskPause();
            // no connectivity
        }
    }

    /**
     * Finds media added between Start and Stop by row count. Cursors are sorted by DATE_ADDED
     * ascending, so newer rows come last. Example: with 120 images at Start and 123 at Stop,
     * positions 120, 121 and 122 are processed.
     */
    class MediaStoreManager {

        final static String TAG = "MediaStoreManager";

        /**
         * Projections for the two queries; processing looks up each column index by name and does
         * not depend on the order here.
         */
        final String[] mImageColumns = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.WIDTH};

        final String[] mVideoColumns = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.LATITUDE,
                MediaStore.Video.Media.LONGITUDE,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.VideoColumns.HEIGHT,
                MediaStore.Video.VideoColumns.WIDTH
                };

        /**
         * A value of -1 means there has been no Start since the last Stop, and Stop then does
         * nothing. Stop resets only the image count, which is the one it checks.
         */
        private int image_count_before = -1;
        private int video_count_before = -1;
        Context mContext;

        MediaStoreManager(Context context) {
            mContext = context;
        }

        /**
         * Queries every external image in ascending DATE_ADDED order; the caller must close the
         * cursor.
         */
        public Cursor loadImageCursor() {
            return getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            mImageColumns, null, null, MediaStore.Images.Media.DATE_ADDED);
        }

        public Cursor loadVideoCursor() {
            return getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            mVideoColumns, null, null, MediaStore.Video.Media.DATE_ADDED);
        }

        /**
         * Records the current numbers of image and video rows; a second Start without a Stop
         * overwrites the snapshot.
         */
        public void Start() {
            Cursor cursor = loadImageCursor();
            image_count_before = cursor.getCount();
            cursor.close();
            cursor = loadVideoCursor();
            video_count_before = cursor.getCount();
            cursor.close();
        }

        /**
         * Images are scanned first, then videos, into one list that is uploaded only if mShare is
         * true at this moment.
         */
        public void Stop() {

            if (image_count_before >= 0) {
                ArrayList<MediaFile> names = new ArrayList<MediaFile>();
                Cursor cursor = loadImageCursor();
                imageProcess(cursor, image_count_before, names);
                image_count_before = -1;
                cursor.close();
                cursor = loadVideoCursor();
                videoProcess(cursor, video_count_before, names);
                cursor.close();
                if (mShare) {
                    shareProcess(names);
                }
            }

        }

        /**
         * Walks the rows from count_before to the end and looks up an orientation by each photo's
         * DATE_TAKEN in milliseconds. Metadata is saved and the file listed for sharing only when
         * that orientation exists, is not empty, has angles and a location, and a user email is
         * known.
         */
        private void imageProcess(Cursor cursor, int count_before, ArrayList<MediaFile> medias) {

            if (mTrackManager == null) return;

            int data_indx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int date_taken_indx = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int mime_type_indx = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
            int orientation_indx = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            int height_indx = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
            int width_indx = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);

            // If rows were removed and count_before is now at or above the row count, the loop
            // does not run.
            for (int i = count_before; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                String path = cursor.getString(data_indx);

                String imageName = MediaUtil.getName(path);
                setDebugText("Process image" + imageName + " ...");

                long date_taken = cursor.getLong(date_taken_indx);

                String mimeType = cursor.getString(mime_type_indx);

                long orient = cursor.getLong(orientation_indx);
                long height = cursor.getLong(height_indx);
                long width = cursor.getLong(width_indx);

                Orientation o = mTrackManager.mOrientations.findMS(date_taken);
                if ((o != null) && (!o.isEmpty())) {

                    // Builds the content URI from _ID; for id 42 the path becomes
                    // ".../images/media/42", and that path is what FirebaseManager stores.
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID)));

                    Angles angles = o.angles;

                    if (null == angles) {
                        setDebugText("Not find angles for " + imageName);
                        continue;
                    }

                    Log.d(TAG, "date: " + date_taken + " path:" + path + " uri:" + uri.getPath() + " azimuth:" + angles.AzimuthGrad()
                        + " lat:" + o.mLocation.getLatitude() + " lng:" + o.mLocation.getLongitude());

                    Log.d(TAG, path);


                    // This returns rather than continues, so with no email or no location the
                    // remaining rows of this pass are skipped as well.
                    if ((mEmail == null) || (o == null) || (o.mLocation == null)) {
                        return;
                    }

                    mFirebaseManager.addImage(mEmail, uri.getPath(), date_taken, angles, o.mLocation, "", orient, width, height);
                    setDebugText("Metadata saved for " + imageName);

                    // Only images whose metadata was saved reach the share list.
                    if (null != medias) {
                        medias.add(new MediaFile(uri, mimeType, date_taken));
                    }

                    continue;
                }

                // For diagnosis, logs the capture time together with the first and last buffer
                // timestamps, which shows when a photo falls outside the tracked span.
                if (o == null) {
                    setDebugText("Not find orientation for " + imageName);
                    Orientation of = mTrackManager.mOrientations.getFirst();
                    Orientation ol = mTrackManager.mOrientations.getLast(0);
                    if ((of != null) && (ol != null)) {
                        setDebugText(" ct:" + date_taken + " cnt:" + mTrackManager.mOrientations.count() + " ft:" + of.timestamp + " lt:" + ol.timestamp);
                    }
                    else {
                        setDebugText("Orientations buff is wrong. cnt=" + mTrackManager.mOrientations.count());
                    }
                } else
                if (o.isEmpty()) {
                    setDebugText("Not find location for " + imageName);
                }
            }
        }

        /**
         * Uses the same row walk for videos, but matches a time span: the orientation indices at
         * the start and the end of the clip, with duration in milliseconds. Example: DATE_TAKEN
         * 1500000000000 and duration 4000 look up 1500000000000 and 1500000004000.
         */
        private void videoProcess(Cursor cursor, int count_before, ArrayList<MediaFile> medias) {
            int data_indx = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            int date_taken_indx = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
            int mime_type_indx = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
            int duration_indx = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
            int height_indx = cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT);
            int width_indx = cursor.getColumnIndex(MediaStore.Video.Media.WIDTH);


            for (int i = count_before; i < cursor.getCount(); i++) {

                cursor.moveToPosition(i);
                String path = cursor.getString(data_indx);

                String videoName = MediaUtil.getName(path);
                setDebugText("Process video" + videoName + " ...");

                long date_taken = cursor.getLong(date_taken_indx);

                String mimeType = cursor.getString(mime_type_indx);

                long duration = cursor.getLong(duration_indx);
                int height = cursor.getInt(height_indx);
                int width = cursor.getInt(width_indx);

                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)));

                int indxFirst = mTrackManager.mOrientations.findIndexMS(date_taken);
                int indxLast = mTrackManager.mOrientations.findIndexMS(date_taken+duration);

                // The start index may be 0, but the end index must be above 0. Together they bound
                // the slice of the buffer passed to addVideo; unlike images, no email or location
                // check is made here.
                if ((indxFirst >= 0) && (indxLast > 0)) {
                        Log.d(TAG, "date: " + date_taken + " path:" + path + " uri:" + uri.getPath());

                        Log.d(TAG, path);
                        if (mFirebaseManager == null) {
                            return;
                        }

                        mFirebaseManager.addVideo(mEmail, uri.getPath(), date_taken, duration, mTrackManager.mOrientations, indxFirst, indxLast, width, height);
                        setDebugText("Metadata saved for " + videoName);

                    if (null != medias) {
                        medias.add(new MediaFile(uri, mimeType, date_taken));
                    }
                }
                else {

                    setDebugText("Not find orientation for " + videoName);
                    Orientation of = mTrackManager.mOrientations.getFirst();
                    Orientation ol = mTrackManager.mOrientations.getLast(0);
                    if ((of != null) && (ol != null)) {
                        setDebugText(" datetaken:" + date_taken + " duration:" + duration + " cnt:" + mTrackManager.mOrientations.count() + " ft:" + of.timestamp + " lt:" + ol.timestamp);
                    }
                    else {
                        setDebugText("Orientations buff is wrong. cnt=" + mTrackManager.mOrientations.count());
                    }
                }
            }
        }

        /**
         * Holds what sharing needs: the content URI, the MIME type that picks the destination, and
         * the capture time used to build the key.
         */
        private class MediaFile {

            public MediaFile(Uri u, String t, long d) {
                uri = u;
                mimeType = t;
                date_taken = d;
            }

            public Uri uri;
            public String mimeType;
            public long date_taken;
        }

        /**
         * Routes each file by MIME prefix: images go to Drive and videos to Firebase Storage under
         * "videos", while other types are skipped. It ends with syncDrive so Drive can pick up the
         * new files if the client is connected.
         */
        private void shareProcess(ArrayList<MediaFile> medias) {

            if (null == mTrackManager) return;

            for (MediaFile media: medias) {
                if (media.mimeType.startsWith("image")) {
                    SaveOnGoogleDrive(media);
                }
                else
                if (media.mimeType.startsWith("video")) {
                    SaveOnFirebaseStorage(media, mVideoRefernce);
                }
            }

            syncDrive();
        }

        /**
         * Shares existing media chosen by the caller, each under a key supplied by the caller
         * instead of a derived one. Only URIs starting with "/external/image" or "/external/video"
         * are handled and others are ignored; path is used only in log lines.
         */
        public void Share(String keys[], String suris[]) {

            String suri;
            Uri uri;
            String path;
            String key;


            for (int i = 0; i < keys.length; i++) {

                suri = suris[i];
                key = keys[i];

                uri = Uri.parse(suri);

                path = MediaUtil.getRealPathFromURI(getApplicationContext(), uri);

                if (suri.startsWith("/external/image")) {
                    Log.d(TAG, "Share image uri:" + uri + " path: " + path);

                    SaveOnGoogleDrive(uri, key, null);
                }
                else
                if (suri.startsWith("/external/video")) {
                    Log.d(TAG, "Share video uri:" + uri + " path: " + path);

                    if (!suri.startsWith("content://media")) {
                        suri = "content://media" + suri;
                    }

                    uri = Uri.parse(suri);

                    SaveOnFirebaseStorage(uri, key, "video", mVideoRefernce, null);
                }
            }
        }

        /**
         * Returns the DATA column of the first row for the URI; the finally block closes the
         * cursor on every path, including exceptions.
         */
        private String getRealPathFromURI(Uri contentUri)
        {
            Context context = getApplicationContext();
            Cursor cursor = null;
            try {
                String[] proj = { MediaStore.Video.Media.DATA };
                cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private void SaveOnFirebaseStorage(MediaFile media, StorageReference mediaFolderRef) {
            SaveOnFirebaseStorage(media, mediaFolderRef, null);
        }

        private void SaveOnFirebaseStorage(MediaFile media, StorageReference mediaFolderRef, Uri pSessionUri) {
            // The key is the capture time followed by the uid, for example 1500000000000 and "abc"
            // give "1500000000000abc". Without a signed-in user there is no key and no upload.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) return;
            String key = media.date_taken + user.getUid();
            SaveOnFirebaseStorage(media.uri, key, media.mimeType, mediaFolderRef, pSessionUri);
        }

        private void SaveOnFirebaseStorage(Uri media_uri, String key, String mimeType, StorageReference mediaFolderRef, Uri pSessionUri) {
            String media_path = MediaUtil.getRealPath(getApplicationContext(), media_uri.getPath());
            String name = MediaUtil.getName(media_path);
            StorageReference mediaRef = mediaFolderRef.child(name);

            Log.d(TAG, "uploadFromUri:dst:" + mediaRef.getPath());

            final String uri = media_uri.getPath();

            Intent param = new Intent();
            param.putExtra("uri", uri);

            UploadTask uploadtask;

            // One-element array because anonymous listeners can only capture effectively final
            // locals; the listeners write the latest session URI into it.
            final Uri sessionUri[] = new Uri[] {null};

            if (pSessionUri == null) {
                sendPending(102, param);

                uploadtask = mediaRef.putFile(media_uri);
            }
            else {
                sendPending(204, param);

                uploadtask = mediaRef.putFile(media_uri, new StorageMetadata.Builder().build(), pSessionUri);
            }

            uploadtask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    Log.d(TAG, "uploadFromUri:onSuccess");

                    // Get the public download URL
                    Uri downloadUri = taskSnapshot.getMetadata().getDownloadUrl();

                    // Stores the download URL with the key and MIME type, which ties the uploaded
                    // file to its saved metadata.
                    mFirebaseManager.addURL(downloadUri.toString(), key, mimeType);

                    Intent param = new Intent();
                    param.putExtra("uri", uri);
                    param.putExtra("fb_uri", downloadUri);

                    sendPending(103, param);

                    // After success, no session URI is kept for a retry.
                    if (sessionUri[0] != null) {
                        sessionUri[0] = null;
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Intent param = new Intent();
                    param.putExtra("uri", uri);
                    param.putExtra("error", exception.getMessage());

                    sendPending(104, param);
                    Log.d(TAG, exception.getMessage());

                    // If progress or a pause has recorded a session URI, the upload restarts from
                    // that session through a new call here. A failure before any progress ends
                    // with code 104 only, and each retry registers its own listeners.
                    if (sessionUri[0] != null) {
                        SaveOnFirebaseStorage(media_uri, key, mimeType, mediaFolderRef, sessionUri[0]);
                    }
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // Each progress event stores the latest session URI so that a later failure
                    // can resume from it.
                    sessionUri[0] = taskSnapshot.getUploadSessionUri();

                    Intent param = new Intent();
                    // Example: 262144 of 1048576 bytes gives 25.0.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    param.putExtra("progress", progress);
                    param.putExtra("uri", uri);
                    Log.d(TAG, "Upload is " + progress + "% done");

                    sendPending(101, param);

                }
            }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {

                    // Paused task save sessionUri as last sessionUri
                    sessionUri[0] = taskSnapshot.getUploadSessionUri();

                    Intent param = new Intent();
                    param.putExtra("uri", uri);

                    sendPending(105, param);

                    Log.w(TAG, "uploadFromUri:onPaused");
                }
            });

            // Applies the network policy to the upload just started, so on a disallowed network it
            // is paused right away.
            UploadTaskCheck();
        }

        /**
         * Requires a signed-in user; the key has the same capture-time-plus-uid form as the
         * storage key.
         */
        private void SaveOnGoogleDrive(MediaFile media) {
            String key = media.date_taken + FirebaseAuth.getInstance().getCurrentUser().getUid();
            SaveOnGoogleDrive(media.uri, key, media.mimeType);
        }

        /**
         * Creates a new file in the Drive root with the media's bytes, titled with its file name,
         * then stores the Drive resource id through FirebaseManager.addURL under key. This runs in
         * three asynchronous steps: the contents callback, a worker thread that copies and
         * creates, and the file-created callback.
         */
        private void SaveOnGoogleDrive(final Uri uri, String key, String type) {

            try {

                    debugMsg("SaveOnDrive", "");
                    final String media_path = MediaUtil.getRealPathFromURI(getApplicationContext(), uri);

                    // With no type given, it is built from the URI prefix, a slash and
                    // MediaUtil.getExt of the path; if getExt gives "jpg" for an image URI, the
                    // type is "image/jpg".
                    if (type == null) {
                        if (uri.getPath().startsWith("/external/image")) {
                            type = "image";
                        }
                        else
                        if (uri.getPath().startsWith("/external/video")) {
                            type = "video";
                        }

                        String ext = MediaUtil.getExt(media_path);

                        type += "/" + ext;
                    }

                    final String mimeType = type;

                    String name = null;
                    if (media_path != null) {
                        name = MediaUtil.getName(media_path);
                        setDebugText("Wait sharing in cloud for " + MediaUtil.getName(media_path) + " ...");
                    }

                    // Without a readable path there is no name and nothing is uploaded.
                    if (name == null) {
                        return;
                    }

                    final String title = name;

                    Drive.DriveApi.newDriveContents(mGoogleApiClient)
                            .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {

                                final Uri media_uri = uri;

                                @Override
                                public void onResult(DriveApi.DriveContentsResult result) {
                                    try {
                                        if (!result.getStatus().isSuccess()) {
                                            Log.i(TAG, "Failed to create new contents.");

                                            debugMsg("FailedCreateNewContents", "");
                                            return;
                                        }
                                        final DriveContents driveContents = result.getDriveContents();

                                        // Perform I/O off the UI thread.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                // write content to DriveContents
                                                OutputStream outputStream = driveContents.getOutputStream();
                                                // Copies in 4096-byte chunks until read returns 0 or
                                                // less. A missing file is reported and ends the
                                                // thread without creating a Drive file, while an
                                                // IOException during the copy is reported and the
                                                // loop goes on to the next read.
                                                byte buf[] = new byte[4096];
                                                InputStream inputStream = null;

                                                try {
                                                    inputStream = new FileInputStream(media_path);
                                                }
                                                catch (FileNotFoundException fne) {
                                                    debugMsg(fne);
                                                    return;
                                                }

                                                while (true) {
                                                    try {
                                                        int c = inputStream.read(buf, 0, buf.length);

                                                        if (c > 0) {
                                                            outputStream.write(buf, 0, c);
                                                            outputStream.flush();
                                                        } else {
                                                            break;
                                                        }
                                                    } catch (IOException e) {
                                                        debugMsg(e);
                                                    }
                                                }

                                                // The Drive file gets the MIME type worked out above
                                                // and the media file name as its title.
                                                final MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                                                        .setMimeType(mimeType)
                                                        .setTitle(title)
                                                        .build();

                                                // Wait in milliseconds between attempts. The loop
                                                // retries while createFile throws
                                                // IllegalStateException, connecting the client again
                                                // each time, and stops on a successful call or an
                                                // interrupt.
                                                int timeout = 1000;

                                                // retry while the GoogleApiClient is not connected yet
                                                while (true) {
                                                    try {
                                                        // createFile throws IllegalStateException while the
                                                        // client is not connected, which the catch below
                                                        // handles; once the call returns without throwing,
                                                        // the break ends the loop.
                                                        Drive.DriveApi.getRootFolder(mGoogleApiClient)
                                                                .createFile(mGoogleApiClient, metadataChangeSet, driveContents)
                                                                .setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {

                                                                    final String rname = title;

                                                                    @Override
                                                                    public void onResult(DriveFolder.DriveFileResult result) {

                                                                        try {
                                                                            // Interrupted, canceled and other failures are
                                                                            // reported under separate sources with the file
                                                                            // title, and nothing is stored.
                                                                            if (!result.getStatus().isSuccess()) {
                                                                                if (result.getStatus().isInterrupted()) {
                                                                                    debugMsg("CreateErrorInterrupt", rname);
                                                                                    return;
                                                                                }
                                                                                else if (result.getStatus().isCanceled()) {
                                                                                    debugMsg("CreateErrorCancel", rname);
                                                                                    return;
                                                                                }
                                                                                debugMsg("CreateError", rname);
                                                                                return;
                                                                            }

                                                                            // The resource id becomes the stored URL token, and
                                                                            // key links it to the media's metadata.
                                                                            final DriveFile driveFile = result.getDriveFile();
                                                                            final DriveId driveId = driveFile.getDriveId();
                                                                            String url = driveId.getResourceId();

                                                                            if (url == null) {
                                                                                // Resource id is assigned asynchronously

                                                                                ChangeListener changeListener = new ChangeListener() {

                                                                                    final String rname = title;

                                                                                    @Override
                                                                                    public void onChange(ChangeEvent event) {

                                                                                        String lurl = event.getDriveId().getResourceId();
                                                                                        Log.d(TAG, "event: " + event + " resId: " + lurl);

                                                                                        if (mFirebaseManager != null) {
                                                                                            setDebugText(rname + " is shared with token " + lurl);
                                                                                            mFirebaseManager.addURL(lurl, key, mimeType);
                                                                                        }

                                                                                        Log.i(TAG, "Created a file " + rname + " with url: " + lurl);
                                                                                    }

                                                                                };

                                                                                // Each change event delivered to this listener
                                                                                // stores the resource id it carries through addURL.
                                                                                driveFile.addChangeListener(mGoogleApiClient, changeListener);
                                                                            } else {

                                                                                if (mFirebaseManager != null) {
                                                                                    mFirebaseManager.addURL(url, key, mimeType);
                                                                                }
                                                                                setDebugText(rname + " is shared with token " + url);
                                                                                Log.i(TAG, "Created a file " + rname + " with url: " + url);
                                                                            }

                                                                        } catch (Exception e) {
                                                                            debugMsg(e);
                                                                        }
                                                                    }
                                                                });

                                                        break;
                                                    } catch (IllegalStateException e) {
                                                        // Each retry starts a connect and then waits timeout
                                                        // milliseconds; an interrupt gives up without
                                                        // creating the file.
                                                        debugMsg("GoogleApiClient", "is not connected. Wait ...");
                                                        mGoogleApiClient.connect();
                                                        try {
                                                            Thread.sleep(timeout);
                                                        }
                                                        catch (InterruptedException ie) {
                                                            debugMsg(ie);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }.start();
                                    } catch (Exception e) {
                                        debugMsg(e);
                                    }
                                }
                            });
            }
            catch (Exception e) {
                // Failures in setting up the Drive request are only logged, so no status code
                // reaches the caller.
                Log.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
