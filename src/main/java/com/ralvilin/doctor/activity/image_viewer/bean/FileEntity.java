/*
 * Carries one file's name, path, url and type as a Parcelable, so it can be passed between Android
 * components in an Intent or Bundle. Each setter returns the instance, so values can be chained.
 * writeToParcel and CREATOR must keep the same field order: name, path, url, type.
 */
package com.ralvilin.doctor.activity.image_viewer.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class FileEntity implements Parcelable {

    private String name;
    private String path;

    private String url;
    private String type;

    public FileEntity setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public FileEntity setPath(String path) {
        this.path = path;
        return this;
    }

    public String getPath() {
        return path;
    }

    public FileEntity setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public FileEntity setType(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel strings are read back by position, so this write order must match the read order
        // in createFromParcel. Adding or reordering a field needs the same change in both places,
        // or values land in the wrong fields.
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(url);
        dest.writeString(type);
    }

    public static final Creator<FileEntity> CREATOR = new Creator<FileEntity>() {
        @Override
        public FileEntity createFromParcel(Parcel source) {
            FileEntity fileEntity = new FileEntity();
            // The chained setters run left to right, so each readString takes the next string in
            // the order written above.
            fileEntity.setName(source.readString())
                    .setPath(source.readString())
                    .setUrl(source.readString())
                    .setType(source.readString());
            return fileEntity;
        }

        @Override
        public FileEntity[] newArray(int size) {
            return new FileEntity[size];
        }
    };
}
