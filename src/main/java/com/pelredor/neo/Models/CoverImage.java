package com.pelredor.neo.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One candidate for a dblog's cover image, taken from the images in its content. A local image
 * has file_path (its "file://..." src) and no url; an uploaded one has url, the "digits-digits"
 * key of the inline picture, and no file_path. selected marks the one the user picked in the
 * cover grid. Parcelable, because the candidates travel to the cover picker in an Intent and the
 * choice comes back as the "cover_image" extra.
 */
public class CoverImage implements Parcelable {

    public String file_path;
    public String url;
    public boolean selected;

    public CoverImage() {
    }

    protected CoverImage(Parcel in) {
        file_path = in.readString();
        url = in.readString();
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file_path);
        dest.writeString(url);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CoverImage> CREATOR = new Creator<CoverImage>() {
        @Override
        public CoverImage createFromParcel(Parcel in) {
            return new CoverImage(in);
        }

        @Override
        public CoverImage[] newArray(int size) {
            return new CoverImage[size];
        }
    };
}
