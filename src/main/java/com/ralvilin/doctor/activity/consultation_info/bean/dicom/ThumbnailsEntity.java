/*
 * Parcelable value for one thumbnail, filled by chained setters and rebuilt from a parcel by
 * CREATOR through readEntity; it is held in the thumbnail lists of both a report and each series.
 */
package com.ralvilin.doctor.activity.consultation_info.bean.dicom;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A thumbnail carrying three strings: its series id, its id and its URL.
 */
public class ThumbnailsEntity implements Parcelable {
    public static final Parcelable.Creator<ThumbnailsEntity> CREATOR = new Parcelable
            .Creator<ThumbnailsEntity>() {
        @Override
        public ThumbnailsEntity createFromParcel(Parcel in) {
            return readEntity(in);
        }

        @Override
        public ThumbnailsEntity[] newArray(int size) {
            return newEntityArray(size);
        }
    };
    private String id;
    private String seriesId;
    private String thumbnailUrl;

    public ThumbnailsEntity setId(String id) {
        this.id = id;
        return this;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public ThumbnailsEntity setSeriesId(String seriesId) {
        this.seriesId = seriesId;
        return this;
    }

    public ThumbnailsEntity setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Written as seriesId, id, thumbnailUrl, not in declaration order. readEntity reads in the
        // same order, and because all three values are strings, any mismatch would swap values
        // silently with no error.
        parcel.writeString(seriesId);
        parcel.writeString(id);
        parcel.writeString(thumbnailUrl);
    }

    private static ThumbnailsEntity readEntity(Parcel parcel) {
        ThumbnailsEntity entity = new ThumbnailsEntity();
        // Must mirror writeToParcel: the first string read is seriesId, the second is id and the
        // third is thumbnailUrl.
        entity.setSeriesId(parcel.readString()).setId(parcel.readString())
                .setThumbnailUrl(parcel.readString());
        return entity;
    }

    private static ThumbnailsEntity[] newEntityArray(int size) {
        return new ThumbnailsEntity[size];
    }
}
