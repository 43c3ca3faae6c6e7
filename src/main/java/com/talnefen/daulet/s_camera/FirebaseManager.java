/*
 * Writes camera media records to the Firebase Realtime Database. Image and video entries go under
 * the images and videos nodes, keyed by the capture timestamp followed by the uid given to setUid,
 * so setUid should run before any add call. addImage and addVideo build Image and Video objects
 * and store each one whole. addURL later fills the url child of an existing key, and the remove
 * methods flag an entry with removed=true instead of deleting it. addVideo also writes a thinned
 * track of orientation samples beneath the video. No completion listeners are attached, and the
 * add methods only log exceptions.
 */
package com.talnefen.daulet.s_camera;

import android.location.Location;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.talnefen.daulet.s_camera.orientation.Angles;
import com.talnefen.daulet.s_camera.orientation.Orientation;
import com.talnefen.daulet.s_camera.track.LoopBuffer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FirebaseManager {

    private final String LOG_TAG = "FirebaseManager";

    private String mAccount = null;

    /**
     * Suffix appended to every media and track key. It starts as an empty string, so keys written
     * before setUid carry only the timestamp. A null passed to setUid makes addURL(long, ...) skip
     * its write.
     */
    private String mUid = "";

    public FirebaseManager(){
    }

    public void setUid(String uid){
       mUid = uid;
    }

    /**
     * Returns the node at the given path from the default database instance, or null when no
     * instance comes back. Callers test for null before chaining child calls.
     */
    private DatabaseReference Ref(String table){
        DatabaseReference db = null;
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        if (database != null){
           db = database.getReference(table);
        }
        return db;
    }

    /**
     * Root-reference variant used by every write in this class, with the same null check as the
     * table overload.
     */
    private DatabaseReference Ref(){
        DatabaseReference db = null;
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        if (database != null){
            db = database.getReference();
        }
        return db;
    }

    /**
     * Deletes the whole debug_<ver> node; for example, ver 3 removes debug_3. This is a different
     * path from the debug/941 branch that addDebugMsg writes to.
     */
    public void removeDebug(int ver){
        DatabaseReference db = Ref();
        if (db!=null){
            db = db.child("debug_" + ver);
            if (db!=null){
                db.removeValue();
            }
        }

    }

    // Marks the entry as removed instead of deleting it
    private void removeByKey(String media, String key){
        // Writes true to <media>/<key>/removed, so key 1700abc in images gives
        // images/1700abc/removed. The rest of the entry is left in place, and Image reads the flag
        // back through its removed field.
        DatabaseReference mDatabaseReference = Ref();
        if (mDatabaseReference != null){

            mDatabaseReference = mDatabaseReference.child(media);
            if (mDatabaseReference != null) {
                mDatabaseReference = mDatabaseReference.child(key);
                if (mDatabaseReference != null) {
                    mDatabaseReference = mDatabaseReference.child("removed");
                    mDatabaseReference.setValue( true);
                }

            }
        }
    }

    public void removeImageByKey(String key){
       removeByKey("images",key);
    }

    public void removeVideoByKey(String key){
        removeByKey("videos",key);
    }

    /**
     * Builds the same key form as addImage and addVideo: date_taken followed by mUid, so
     * 1700000000000 with uid abc gives 1700000000000abc. It then delegates to the string-key
     * overload.
     */
    public void addURL(String url, long date_taken, String mimetype) {
        if (mUid != null) {
            String dt = date_taken + mUid;
            addURL(url, dt, mimetype);
        }
    }

    /**
     * Stores url under <type>s/<key>/url, taking type from the mimetype. Nothing is written when
     * url or mimetype is null.
     */
    public void addURL(String url, String key, String mimetype) {
        if (url != null && mimetype !=null) {
            String type = mimetype;
            int i = mimetype.indexOf('/');
            // The prefix before the slash is used only when the slash sits at index 5 or later.
            // image/jpeg has its slash at 5 and yields images, and video/mp4 yields videos. A
            // mimetype with an earlier slash, or with none, keeps its whole text as type.
            if (i >=5) {
                type = mimetype.substring(0, i);
            }
            if (type != null) {
                try {
                    DatabaseReference mDatabaseReference = Ref();
                    if (mDatabaseReference != null) {

                        mDatabaseReference = mDatabaseReference.child(type + "s");
                        if (mDatabaseReference != null) {
                            mDatabaseReference = mDatabaseReference.child(key);
                            if (mDatabaseReference != null) {
                                mDatabaseReference = mDatabaseReference.child("url");
                                if (mDatabaseReference != null) {
                                    mDatabaseReference.setValue(url);
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    Log.d(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores a full Image record under images/<timestamp+uid> and writes nothing when account,
     * path, angles or loc is null. setValue replaces the whole node, including any url set there
     * earlier by addURL.
     */
    public void addImage(String account, String path, long timestamp, Angles angles, Location loc, String url, long orient, long width, long height) {
        if (account != null && path != null && angles != null && loc !=null){

            DatabaseReference mDatabaseReference = Ref();
            if (mDatabaseReference != null) {

                Image image = new Image(account, path, timestamp, angles, loc, url,orient, width, height);

                try {
                    String dt = timestamp + mUid;
                    mDatabaseReference.child("images").child(dt).setValue(image);
                }catch (Exception e){
                    Log.d(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores a Video record under videos/<timestamp+uid>, then its orientation samples under that
     * node's track child. Samples are read with getLast, with the index counting down from
     * firstIndx to lastIndx.
     */
    public void addVideo(String account, String path, long timestamp, long duration, LoopBuffer orientations, int firstIndx, int lastIndx, long width, long height) {
        if (account != null && path != null && orientations != null ){

            DatabaseReference mDatabaseReference = Ref();
            if (mDatabaseReference != null) {

                File file = new File (path);

                Video video = new Video(account, file, timestamp, duration, width, height);

                try {
                    String dt  = timestamp + mUid;
                    DatabaseReference vref = mDatabaseReference.child("videos").child(dt);
                    vref.setValue (video);

                    Orientation po = null, o;
                    vref = vref.child("track");
                    o = orientations.getLast(firstIndx);
                    // Snaps the first sample to the video start when it lies within 20 timestamp
                    // units of it. For example, sample 1012 against video 1000 gives d=12 and
                    // becomes 1000. A gap above 20 is only logged, and the sample keeps its own
                    // time.
                    if (o.timestamp != timestamp){
                        long d  = Math.abs(o.timestamp - timestamp);
                        if (d > 20L) {
                            Log.d(LOG_TAG, "addVideo: first timestamp is too far to video timestamp = " + d);
                        }else{
                            o.timestamp = timestamp;
                        }
                    }
                    o = orientations.getLast(lastIndx);
                    if (o.timestamp != timestamp){
                        // The end sample is measured against timestamp + duration. With timestamp
                        // 1000 and duration 5000, a sample at 6015 gives d=15 and is set to 6000.
                        long d  = Math.abs(o.timestamp - (timestamp + duration));
                        if (d > 20L) {
                            Log.d(LOG_TAG, "addVideo: last timestamp is too far to video timestamp = " + d);
                        }else{
                            o.timestamp = timestamp + duration;
                        }
                    }

                    // Store only orientations that differ from the previous stored one, plus the last one
                    for (int i = firstIndx; i >= lastIndx; i--){
                        // A null sample ends the loop early, so the indices after it, down to
                        // lastIndx, are not written.
                        o = orientations.getLast(i);
                        if (o==null){
                            break;
                        }
                        // Samples lacking a location or angles are skipped and never become po, so
                        // the next sample is compared with the last one actually written.
                        if (o.mLocation != null && o.angles != null) {
                            // po is null on the first pass. Each written Track is keyed by its own
                            // timestamp followed by mUid inside the track child.
                            if (!o.ecmp(po) || i==lastIndx) {
                                Track track = new Track(o);
                                vref.child(o.timestamp + mUid).setValue(track);
                                po = o;
                            }
                        }
                    }

                }catch (Exception e){
                    Log.d(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes msg to debug/941/<uid>/<local time>_<src>/msg, with the time formatted down to
     * milliseconds, so keys order by time. Exceptions are logged together with src and msg and are
     * not rethrown, whatever the throws clause says.
     */
    public void addDebugMsg(String src, String msg) throws  IOException {
        try {
            DatabaseReference mDatabaseReference = Ref();
            if (mDatabaseReference != null) {
                mDatabaseReference = mDatabaseReference.child("debug");
                if (mDatabaseReference != null) {
                    mDatabaseReference = mDatabaseReference.child("941");
                    if (mUid != null || mDatabaseReference == null){
                        mDatabaseReference = mDatabaseReference.child(mUid);
                        // Locale.ROOT keeps digits and separators the same on every device locale.
                        // Two messages with the same src in the same millisecond share a key, and
                        // the later one overwrites the earlier.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS ", Locale.ROOT);
                        String dt = sdf.format(new Date());
                        mDatabaseReference = mDatabaseReference.child(dt + "_" + src);
                        if (mDatabaseReference != null) {
                            mDatabaseReference = mDatabaseReference.child("msg");
                            if (mDatabaseReference != null) {
                                mDatabaseReference.setValue(msg);
                            }
                        }
                    }

                }
            }
        }catch (Exception e){
            Log.d(LOG_TAG, e.getMessage() + " src:" + src + " msg:" + msg);
            e.printStackTrace ();
        }

    }


}
