// Part of the Google Drive stand-in: each call throws IllegalStateException while the client is
// not connected, as the real client does.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveApi {

    DriveApi() {
    }

    public interface DriveContentsResult {
        Status getStatus();

        DriveContents getDriveContents();
    }

    static File folder(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return new File(client.getContext().getFilesDir(), "google-drive");
    }

    /** Files are written at once, so there is nothing left to sync. */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        folder(client);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        folder(client);
        final DriveContents contents = new DriveContents();
        return new PendingResult<DriveContentsResult>(new DriveContentsResult() {
            @Override
            public Status getStatus() {
                return new Status(Status.SUCCESS);
            }

            @Override
            public DriveContents getDriveContents() {
                return contents;
            }
        });
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(folder(client));
    }
}
