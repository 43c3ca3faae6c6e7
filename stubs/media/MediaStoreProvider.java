// Stand-in for the device's media store (the provider behind authority "media"): photos and videos
// in two tables with the columns the app reads, item URIs .../media/<id>, insert of a camera's row
// with its _data file path, and openFile of that path. Runs here register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] TABLES = {"images", "video"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI("media", "*/" + TABLES[i] + "/media", 2 * i);
            MATCHER.addURI("media", "*/" + TABLES[i] + "/media/#", 2 * i + 1);
        }
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT,"
                    + " datetaken INTEGER, date_added INTEGER,"
                    + " latitude REAL, longitude REAL, orientation INTEGER, width INTEGER,"
                    + " height INTEGER, duration INTEGER)");
        }
        return true;
    }

    private int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        if (code % 2 == 1) {
            return mDb.query(TABLES[code / 2], projection, MediaStore.MediaColumns._ID + "=?",
                    new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
        }
        return mDb.query(TABLES[code / 2], projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** A camera's new row: DATE_ADDED is set to now (seconds) when it is missing. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        long id = mDb.insert(TABLES[code / 2], null, row);
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The platform media store lets callers update and delete rows. This stub throws for both.
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported here, where the platform media store gives one for its items.
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        try {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            // The mode argument is ignored, so every file opens read-only.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            cursor.close();
        }
    }
}
