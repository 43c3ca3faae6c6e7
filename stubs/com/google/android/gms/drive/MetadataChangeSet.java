// Part of the Google Drive stand-in: the title and mime type of a new file.
package com.google.android.gms.drive;

public class MetadataChangeSet {

    String mTitle;
    String mMimeType;

    public static class Builder {
        private final MetadataChangeSet mSet = new MetadataChangeSet();

        public Builder setTitle(String title) {
            mSet.mTitle = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mSet.mMimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return mSet;
        }
    }
}
