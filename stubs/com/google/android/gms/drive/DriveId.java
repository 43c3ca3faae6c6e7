// Part of the Google Drive stand-in: names a stored file.
package com.google.android.gms.drive;

public class DriveId {

    private final String mResourceId;

    DriveId(String resourceId) {
        mResourceId = resourceId;
    }

    public String getResourceId() {
        return mResourceId;
    }
}
