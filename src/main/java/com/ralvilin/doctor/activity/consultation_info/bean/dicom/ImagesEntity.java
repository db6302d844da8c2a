package com.ralvilin.doctor.activity.consultation_info.bean.dicom;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image inside a series, carried with its size and its position index.
 */
public class ImagesEntity implements Parcelable {
    public static final Parcelable.Creator<ImagesEntity> CREATOR = new Parcelable
            .Creator<ImagesEntity>() {
        @Override
        public ImagesEntity createFromParcel(Parcel in) {
            return readEntity(in);
        }

        @Override
        public ImagesEntity[] newArray(int size) {
            return newEntityArray(size);
        }
    };
    private long imageSize;
    private long imageIndex;
    private String imageUrl;

    public ImagesEntity setImageIndex(long imageIndex) {
        this.imageIndex = imageIndex;
        return this;
    }

    public ImagesEntity setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getImageIndex() {
        return imageIndex;
    }

    public ImagesEntity setImageSize(long imageSize) {
        this.imageSize = imageSize;
        return this;
    }

    public long getImageSize() {
        return imageSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel order is imageUrl, imageSize, imageIndex. This differs from the field declaration
     * order, and readEntity must match it. Swapping the two longs would silently exchange size and
     * index.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(imageUrl);
        parcel.writeLong(imageSize);
        parcel.writeLong(imageIndex);
    }

    /**
     * The reads must follow writeToParcel's sequence of one string then two longs. The chained
     * setters run left to right, so the reads happen in that order.
     */
    private static ImagesEntity readEntity(Parcel parcel) {
        ImagesEntity entity = new ImagesEntity();
        entity.setImageUrl(parcel.readString()).setImageSize(parcel.readLong()).setImageIndex
                (parcel.readLong());
        return entity;
    }

    private static ImagesEntity[] newEntityArray(int size) {
        return new ImagesEntity[size];
    }
}
