/*
 * Parcelable record for one image series, holding an id, jpg and dcm size totals, four strings
 * stored as given, and lists of images and thumbnails. It sits in a report's series list and in
 * turn nests ImagesEntity and ThumbnailsEntity, each parcelled through writeList. writeToParcel
 * and readEntity must agree on one fixed field order, and readEntity depends on the list getters
 * creating empty lists for it to fill.
 */
package com.ralvilin.doctor.activity.consultation_info.bean.dicom;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SeriesEntity implements Parcelable {
    /**
     * Required static CREATOR for Parcelable; each call builds a fresh instance through
     * readEntity.
     */
    public static final Parcelable.Creator<SeriesEntity> CREATOR = new Parcelable
            .Creator<SeriesEntity>() {
        @Override
        public SeriesEntity createFromParcel(Parcel in) {
            return readEntity(in);
        }

        @Override
        public SeriesEntity[] newArray(int size) {
            return newEntityArray(size);
        }
    };
    private List<ThumbnailsEntity> thumbnails;
    private List<ImagesEntity> images;
    private String seriesId;
    private long jpgSize;
    private long dcmSize;
    /**
     * These four strings are carried unchanged, and nothing here parses or fills in the formats.
     */
    private String showMoreOperation;
    private String dcmUrlFormat;
    private String jpgUrlFormat;
    private String thumbnailUrlFormat;


    public SeriesEntity setDcmSize(long dcmSize) {
        this.dcmSize = dcmSize;
        return this;
    }

    public SeriesEntity setSeriesId(String seriesId) {
        this.seriesId = seriesId;
        return this;
    }

    public SeriesEntity setImages(List<ImagesEntity> images) {
        this.images = images;
        return this;
    }

    public List<ImagesEntity> getImages() {
        // On first read with nothing set, this creates and keeps an empty list, so the result is
        // never null and additions made through it stay on this entity.
        if (images == null) {
            images = new ArrayList<>();
        }
        return images;
    }

    public SeriesEntity setJpgSize(long jpgSize) {
        this.jpgSize = jpgSize;
        return this;
    }

    public SeriesEntity setShowMoreOperation(String showMoreOperation) {
        this.showMoreOperation = showMoreOperation;
        return this;
    }

    public SeriesEntity setThumbnails(List<ThumbnailsEntity> thumbnails) {
        this.thumbnails = thumbnails;
        return this;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public SeriesEntity setDcmUrlFormat(String dcmUrlFormat) {
        this.dcmUrlFormat = dcmUrlFormat;
        return this;
    }

    public List<ThumbnailsEntity> getThumbnails() {
        if (thumbnails == null) {
            thumbnails = new ArrayList<>();
        }
        return thumbnails;
    }

    public long getDcmSize() {
        return dcmSize;
    }

    public SeriesEntity setJpgUrlFormat(String jpgUrlFormat) {
        this.jpgUrlFormat = jpgUrlFormat;
        return this;
    }

    public long getJpgSize() {
        return jpgSize;
    }

    public SeriesEntity setThumbnailUrlFormat(String thumbnailUrlFormat) {
        this.thumbnailUrlFormat = thumbnailUrlFormat;
        return this;
    }

    public String getShowMoreOperation() {
        return showMoreOperation;
    }

    public String getDcmUrlFormat() {
        return dcmUrlFormat;
    }

    public String getJpgUrlFormat() {
        return jpgUrlFormat;
    }

    public String getThumbnailUrlFormat() {
        return thumbnailUrlFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order is seriesId, jpgSize, dcmSize, the four strings, then images before
        // thumbnails, unlike the field declaration order. readEntity mirrors it, and swapping the
        // two list reads there would put thumbnail objects in the images list and the reverse.
        parcel.writeString(seriesId);
        parcel.writeLong(jpgSize);
        parcel.writeLong(dcmSize);
        parcel.writeString(showMoreOperation);
        parcel.writeString(dcmUrlFormat);
        parcel.writeString(jpgUrlFormat);
        parcel.writeString(thumbnailUrlFormat);
        parcel.writeList(images);
        parcel.writeList(thumbnails);
    }

    private static SeriesEntity readEntity(Parcel parcel) {
        SeriesEntity entity = new SeriesEntity();
        entity.setSeriesId(parcel.readString()).setJpgSize(parcel.readLong()).setDcmSize
                (parcel.readLong()).setShowMoreOperation(parcel.readString()).setDcmUrlFormat(parcel
                .readString()).setJpgUrlFormat(parcel.readString()).setThumbnailUrlFormat(parcel
                .readString());
        // Each readList appends into the list the getter just created; the element class's loader
        // lets Parcel find the class of each stored item.
        parcel.readList(entity.getImages(), ImagesEntity.class.getClassLoader());
        parcel.readList(entity.getThumbnails(), ThumbnailsEntity.class.getClassLoader());
        return entity;
    }

    private static SeriesEntity[] newEntityArray(int size) {
        return new SeriesEntity[size];
    }
}
