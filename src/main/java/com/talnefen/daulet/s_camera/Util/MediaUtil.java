/*
 * Resolves media content URIs to file paths through the MediaStore, splits names and extensions
 * out of paths, and reads the signed-in Firebase user's uid. The image and video lookups each
 * query external storage for the row whose _ID equals the URI's numeric last segment. Each takes
 * the DATA column of the first row and closes the cursor on every exit. A lookup failure returns
 * null instead of throwing; this covers a non-numeric id, an empty result and a provider
 * exception.
 */
package com.talnefen.daulet.s_camera.Util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;

public class MediaUtil {

    private static final String TAG = "MediaUtil";

    /**
     * Projection for image lookups; of these columns, only DATA is read back here.
     */
    static final String[] mImageColumns = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.LATITUDE,
            MediaStore.Images.ImageColumns.LONGITUDE,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.ORIENTATION
    };
    static final String[] mVideoColumns = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.Video.VideoColumns.LATITUDE,
            MediaStore.Video.VideoColumns.LONGITUDE,
            MediaStore.Video.VideoColumns.MIME_TYPE};

    /**
     * Needs a signed-in user, because getCurrentUser returns null otherwise.
     */
    public static String getUid(){
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    public static String getRealPath(Context context, String suri){
        String path = null;
        if (suri!= null) {
            Uri uri = Uri.parse(suri);
            if (suri.contains("/images/"))
                path = getRealImagePathFromURI(context, uri);
            else if (suri.contains("/video/"))
                path = getRealVideoPathFromURI(context, uri);
        }
        return path;
    }

    public static String getRealImagePathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // parseId reads the last path segment as a number, 42 for .../images/media/42. It
            // throws for a non-numeric segment, which the catch turns into null.
            long id = ContentUris.parseId(contentUri);
            // The selection becomes _id=42. The id is a parsed long, so it is built straight into
            // the string without selection arguments.
            String selection = MediaStore.Images.Media._ID + "=" + id;
            // Execute query
            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    mImageColumns,
                    selection,
                    null,
                    MediaStore.Images.Media.DATE_ADDED);

            if (cursor == null) {
                return null;
            }

            // Retrieve data from cursor

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            // An id with no matching row returns null, and the finally block still closes the
            // cursor.
            if (cursor.getCount() <= 0) {
                return null;
            }

            cursor.moveToFirst();

            return cursor.getString(column_index);
        }catch (Exception e){
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String getRealVideoPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // Same steps as the image lookup, run against the video table in DATE_ADDED order.
            long id = ContentUris.parseId(contentUri);
            String selection = MediaStore.Video.Media._ID + "=" + id;

            // Execute query
            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    mVideoColumns,
                    selection,
                    null,
                    MediaStore.Video.VideoColumns.DATE_ADDED);

            if (cursor == null) {
                return null;
            }

            // Retrieve data from cursor
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

            if (cursor.getCount() <= 0) {
                return null;
            }

            cursor.moveToFirst();

            return cursor.getString(column_index);
        }catch (Exception e){
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Tries the image table first and falls back to the video table, so an id that matches a row
     * in both gets the image path.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String path = getRealImagePathFromURI(context, contentUri);
        if (path == null){
            path = getRealVideoPathFromURI(context, contentUri);
        }
        return path;
    }

    /**
     * /sdcard/DCIM/a.jpg gives a.jpg. A path without a slash is returned as is, and a trailing
     * slash gives an empty string.
     */
    public static String getName(String path) {
        int i = path.lastIndexOf('/');
        if (i != -1) {
            return path.substring(i + 1);
        }
        return path;
    }

    /**
     * Returns the text after the last dot anywhere in the string: a.tar.gz gives gz and /a.b/c
     * gives b/c. No dot gives null.
     */
    public static String getExt (String path){
        int e = path.lastIndexOf('.');
        if (e==-1) return null;
        return path.substring(e+1);
    }
}
