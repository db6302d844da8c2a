/*
 * Wraps a list of FileEntity items as one Parcelable. getFiles creates an empty list on first use,
 * so callers and the parcel reader never get null from it.
 */
package com.ralvilin.doctor.activity.image_viewer.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Document Bean
 */
public class FilesEntity implements Parcelable {
    private List<FileEntity> files;

    public FilesEntity setFiles(List<FileEntity> files) {
        this.files = files;
        return this;
    }

    public List<FileEntity> getFiles() {
        if (files == null)
            files = new ArrayList<>();
        return files;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList records each element's class with it, so readList can rebuild FileEntity
        // objects through their CREATOR.
        dest.writeList(files);
    }

    public static final Creator<FilesEntity> CREATOR = new Creator<FilesEntity>() {
        @Override
        public FilesEntity createFromParcel(Parcel source) {
            FilesEntity filesEntity = new FilesEntity();
            // readList appends into the list returned by getFiles, which on a fresh instance is a
            // newly created empty list.
            source.readList(filesEntity.getFiles(), FilesEntity.class.getClassLoader());
            return filesEntity;
        }

        @Override
        public FilesEntity[] newArray(int size) {
            return new FilesEntity[size];
        }
    };
}
