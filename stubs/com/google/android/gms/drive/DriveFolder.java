// Part of the Google Drive stand-in: createFile stores the contents as <resource id> and its
// title and mime type as <resource id>.meta.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class DriveFolder {

    private final File mFolder;

    DriveFolder(File folder) {
        mFolder = folder;
    }

    public interface DriveFileResult {
        Status getStatus();

        DriveFile getDriveFile();
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        DriveApi.folder(client);
        // The files are written before the call returns and get a random id at once; the real call
        // works in the background and may give a resource id only after upload.
        final String resourceId = UUID.randomUUID().toString();
        Status status = new Status(Status.SUCCESS);
        try {
            mFolder.mkdirs();
            write(new File(mFolder, resourceId), contents.mBytes.toByteArray());
            write(new File(mFolder, resourceId + ".meta"), (changeSet.mTitle + "\n" + changeSet.mMimeType + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            status = new Status(8);
        }
        final Status result = status;
        return new PendingResult<DriveFileResult>(new DriveFileResult() {
            @Override
            public Status getStatus() {
                return result;
            }

            @Override
            public DriveFile getDriveFile() {
                return new DriveFile(new DriveId(resourceId));
            }
        });
    }

    private static void write(File file, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
