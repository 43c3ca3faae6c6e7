/*
 * Watches the images and videos database nodes and passes entries owned by the signed-in user to
 * an Action callback. One ChildEventListener is shared by both queries, so start attaches it to
 * both and stop detaches it from both. Every snapshot, from either node, is read as an Image. Each
 * event is first filtered by key suffix, then its stored uri is resolved to a file path through
 * MediaUtil. Events that fail either step are dropped silently. Moves are ignored and
 * cancellations are only logged.
 */
package com.talnefen.daulet.s_camera.Util;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.talnefen.daulet.s_camera.Image;

public class MediaObserver {

    private static final String TAG = "FileObserver";
    private ChildEventListener mFirebaseListener = null;
    private Context context;
    private Action action;

    private Query imageQuery;
    private Query videoQuery;

    /**
     * Only builds the queries and the listener; no events arrive until start is called.
     */
    public MediaObserver (Context cntx, Action action){
        context = cntx;
        this.action = action;

        imageQuery = FirebaseDatabase.getInstance().getReference().child("images");
        videoQuery = FirebaseDatabase.getInstance().getReference().child("videos");

        mFirebaseListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName ) {
                // Only the add callback receives the database key. Change and remove get the
                // parsed Image, its resolved path and the file name taken from that path.
                Image image = getMedia(dataSnapshot);
                if (image==null) return;
                String path = MediaUtil.getRealPath(context, image.uri);
                if (path ==null) return;
                String fname = MediaUtil.getName(path);
                action.add(dataSnapshot.getKey(),image,path,fname,previousChildName);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                Image image = getMedia(dataSnapshot);
                if (image==null) return;
                String path = MediaUtil.getRealPath(context, image.uri);
                if (path ==null) return;
                String fname = MediaUtil.getName(path);
                action.change(image,path,fname,previousChildName);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                Image image = getMedia(dataSnapshot);
                if (image==null) return;
                String path = MediaUtil.getRealPath(context, image.uri);
                if (path ==null) return;
                String fname = MediaUtil.getName(path);
                action.remove(image,path, fname);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "loadImage:onCancelled", databaseError.toException());
            }
        };
    }

    /**
     * Callbacks invoked from the listener; their Boolean results are not read here.
     */
    public interface Action {
        Boolean add (String key, Image image, String path, String fname, String previousChildName);
        Boolean change (Image image, String path, String fname, String previousChildName);
        Boolean remove (Image image, String path, String fname);
    }

    // Only entries whose key ends with the current user's uid belong to this user
    private Image getMedia(DataSnapshot dataSnapshot){
            // Key 1700000000000abc passes for uid abc. MediaUtil.getUid needs a signed-in user,
            // because getCurrentUser returns null when there is none.
            String key = dataSnapshot.getKey();
            if (!key.endsWith(MediaUtil.getUid())){
                return null;
            }
            return dataSnapshot.getValue(Image.class);
    }



    /**
     * Attaches the shared listener to both nodes. Firebase first delivers onChildAdded for each
     * existing child, then for later additions.
     */
    public void start() {

     if (mFirebaseListener != null &&
             imageQuery != null &&
             videoQuery != null) {
         // attach a listener on database changes
         imageQuery.addChildEventListener(mFirebaseListener);
         videoQuery.addChildEventListener(mFirebaseListener);
     }
    }

    /**
     * Detaches the same listener instance from both nodes, balancing an earlier start.
     */
    public void stop() {
        if (mFirebaseListener != null &&
                imageQuery != null &&
                videoQuery != null) {

            imageQuery.removeEventListener(mFirebaseListener);
            videoQuery.removeEventListener(mFirebaseListener);
        }
    }
}
