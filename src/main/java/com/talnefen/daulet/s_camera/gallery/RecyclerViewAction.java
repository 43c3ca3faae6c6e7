/*
 * Applies MediaObserver events to GalleryActivity's list and refreshes its adapter after each
 * edit. add ignores images flagged removed and those whose uri is already listed, and otherwise
 * appends a new ImageModel built from the event. change acts only on removed images and drops
 * them. remove drops by uri unconditionally. add returns true only when a row was appended, and
 * change returns null.
 */
package com.talnefen.daulet.s_camera.gallery;

import android.util.Log;

import com.talnefen.daulet.s_camera.Image;
import com.talnefen.daulet.s_camera.Util.MediaObserver;

class RecyclerViewAction implements MediaObserver.Action {
    final static String TAG =  "RViewAction";
    GalleryActivity activity;
    public RecyclerViewAction(GalleryActivity activity) {
        this.activity  = activity;
    }

    @Override
    public Boolean add(String key, Image image, String path, String name, String previousChildName) {
        ImageModel model;

        if (image.removed){
            return false;
        }
        // Entries are deduplicated by uri, not by key, so a second key with the same uri is
        // ignored.
        model = activity.find(image.uri);
        if (model!=null){
            return false;
        }
        model = new ImageModel();
        try {
            // If setUri throws, the image is logged and skipped, and no half-filled model reaches
            // the list.
            model.setUri(image.uri);
        }
        catch(Exception e){
            Log.d(TAG, e.getMessage());
            Log.d(TAG, e.getStackTrace().toString());
            Log.d(TAG, image.uri);

            return false;
        }
        model.setKey(key);
        model.setPath(path);
        model.setUrl(image.url);
        model.setName(name);
        activity.mImageModels.add(model);
        activity.mAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public Boolean change(Image image, String path, String name, String previousChildName) {
        if (image.removed){
            // The find call guards remove, whose comparison throws on a null uri, and also avoids
            // a needless refresh.
            ImageModel model = activity.find(image.uri);
            if (model!=null){
                activity.remove(image.uri);
                activity.mAdapter.notifyDataSetChanged();
            }
        }

        return null;
    }

    @Override
    public Boolean remove(Image image, String path, String name) {
        // Unlike change, this path does not check find first, so a null image.uri with a non-empty
        // list throws.
        activity.remove( image.uri);
        activity.mAdapter.notifyDataSetChanged();
        return true;
    }
}
