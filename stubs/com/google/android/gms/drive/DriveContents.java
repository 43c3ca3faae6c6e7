// Part of the Google Drive stand-in: the bytes of a file being made.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class DriveContents {

    final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

    public OutputStream getOutputStream() {
        return mBytes;
    }
}
