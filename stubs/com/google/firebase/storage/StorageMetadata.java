// Part of the Firebase Storage stand-in: what the store tells of an object.
package com.google.firebase.storage;

import android.net.Uri;

public class StorageMetadata {

    private Uri mDownloadUrl;

    public Uri getDownloadUrl() {
        return mDownloadUrl;
    }

    public static class Builder {
        private final StorageMetadata mMetadata = new StorageMetadata();

        Builder setDownloadUrl(Uri url) {
            mMetadata.mDownloadUrl = url;
            return this;
        }

        public Builder() {
        }

        public StorageMetadata build() {
            return mMetadata;
        }
    }
}
