// Part of the Google Drive stand-in: tells which file changed.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;

public class ChangeEvent {

    private final DriveId mDriveId;

    public ChangeEvent(DriveId driveId) {
        mDriveId = driveId;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }
}
