/*
 * Parcelable data holder for one gallery entry, so whole lists can travel in intents, as
 * DetailActivity reads them. Every field is a plain string or flag with getter and setter. isImage
 * and isVideo classify the entry from its uri text alone.
 */
package com.talnefen.daulet.s_camera.gallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo or video of the gallery: its media-store uri, its database key, the file path, the
 * uploaded url, the file name and whether it is checked.
 */
public class ImageModel implements Parcelable {

    private String uri;
    private String key;
    private String path;
    private String url;
    private String name;
    private boolean checked;

    public ImageModel() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or moving a field
     * means changing both, or every later field comes back shifted.
     */
    protected ImageModel(Parcel in) {
        uri = in.readString();
        key = in.readString();
        path = in.readString();
        url = in.readString();
        name = in.readString();
        // The flag is stored as one byte, 1 for true and 0 for false.
        checked = in.readByte() != 0;
    }

    public static final Creator<ImageModel> CREATOR = new Creator<ImageModel>() {
        @Override
        public ImageModel createFromParcel(Parcel in) {
            return new ImageModel(in);
        }

        @Override
        public ImageModel[] newArray(int size) {
            return new ImageModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(key);
        dest.writeString(path);
        dest.writeString(url);
        dest.writeString(name);
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    // Photos and videos are told apart by their media-store uri, as MediaUtil does
    public boolean isImage() {
        // A plain substring test: "/external/images/media/5" is an image,
        // "/external/video/media/7" a video, and a null uri is neither.
        return uri != null && uri.contains("/images/");
    }

    public boolean isVideo() {
        return uri != null && uri.contains("/video/");
    }
}
