// Part of the Google Drive stand-in: a stored file.
package com.google.android.gms.drive;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ChangeListener;

public class DriveFile {

    private final DriveId mDriveId;

    DriveFile(DriveId driveId) {
        mDriveId = driveId;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }

    /** The resource id is known at once, so the listener hears of it at once. */
    public void addChangeListener(GoogleApiClient client, final ChangeListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onChange(new ChangeEvent(mDriveId));
            }
        });
    }
}
