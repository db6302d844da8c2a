package com.ralvilin.doctor.activity.consultation_info.bean.dicom;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image inside a series, carried with its id and its jpg and dcm sizes.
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
    private long jpgSize;
    private long dcmSize;
    private String id;

    public ImagesEntity setDcmSize(long dcmSize) {
        this.dcmSize = dcmSize;
        return this;
    }

    public ImagesEntity setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public long getDcmSize() {
        return dcmSize;
    }

    public ImagesEntity setJpgSize(long jpgSize) {
        this.jpgSize = jpgSize;
        return this;
    }

    public long getJpgSize() {
        return jpgSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel order is id, jpgSize, dcmSize. This differs from the field declaration
     * order, and readEntity must match it. Swapping the two longs would silently exchange the jpg
     * and dcm sizes.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeLong(jpgSize);
        parcel.writeLong(dcmSize);
    }

    /**
     * The reads must follow writeToParcel's sequence of one string then two longs. The chained
     * setters run left to right, so the reads happen in that order.
     */
    private static ImagesEntity readEntity(Parcel parcel) {
        ImagesEntity entity = new ImagesEntity();
        entity.setId(parcel.readString()).setJpgSize(parcel.readLong()).setDcmSize
                (parcel.readLong());
        return entity;
    }

    private static ImagesEntity[] newEntityArray(int size) {
        return new ImagesEntity[size];
    }
}
