/*
 * Parcelable report record that moves four text fields, a checking time string, jpg and dcm size
 * totals and its thumbnail and series lists between Android components. Chained setters fill it,
 * and writeToParcel flattens the fields in a fixed order. CREATOR rebuilds an instance through
 * readEntity, which must read in that same order and uses the lazily created lists from the
 * getters as targets. getCheckingTime replaces a missing value with "0" in place.
 */
package com.ralvilin.doctor.activity.consultation_info.bean.dicom;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DicomReportEntity implements Parcelable {
    /**
     * The Parcelable contract looks this static CREATOR field up by name; it only delegates to
     * readEntity and newEntityArray.
     */
    public static final Parcelable.Creator<DicomReportEntity> CREATOR = new Parcelable
            .Creator<DicomReportEntity>() {
        @Override
        public DicomReportEntity createFromParcel(Parcel in) {
            return readEntity(in);
        }

        @Override
        public DicomReportEntity[] newArray(int size) {
            return newEntityArray(size);
        }
    };
    private String reportTitle;
    private String conclusion;
    private String seeInfo;
    private String reportId;
    private String checkingTime;
    private List<ThumbnailsEntity> thumbnails;
    private List<SeriesEntity> series;
    private long jpgSize;
    private long dcmSize;


    public DicomReportEntity setDcmSize(long dcmSize) {
        this.dcmSize = dcmSize;
        return this;
    }

    public DicomReportEntity setCheckingTime(String checkingTime) {
        this.checkingTime = checkingTime;
        return this;
    }

    public DicomReportEntity setSeries(List<SeriesEntity> series) {
        this.series = series;
        return this;
    }

    public String getCheckingTime() {
        // Normalises in place: a null, empty or literal "null" value is replaced by "0" and stored
        // back. For example, after setCheckingTime("null") this returns "0", and a later
        // writeToParcel also writes "0". Without a prior call here, writeToParcel writes the raw
        // field.
        if (checkingTime == null || "null".equals(checkingTime) || 0 == checkingTime.length()) {
            checkingTime = "0";
        }
        return checkingTime;
    }

    public DicomReportEntity setJpgSize(long jpgSize) {
        this.jpgSize = jpgSize;
        return this;
    }

    public DicomReportEntity setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
        return this;
    }

    public DicomReportEntity setThumbnails(List<ThumbnailsEntity> thumbnails) {
        this.thumbnails = thumbnails;
        return this;
    }

    public List<SeriesEntity> getSeries() {
        // Creates and keeps an empty list when none is set, so callers and readEntity always get a
        // non-null list to add to; a list passed to setSeries is returned as that same reference.
        if (series == null) {
            series = new ArrayList<>();
        }
        return series;
    }

    public DicomReportEntity setReportId(String reportId) {
        this.reportId = reportId;
        return this;
    }

    public List<ThumbnailsEntity> getThumbnails() {
        if (thumbnails == null) {
            thumbnails = new ArrayList<>();
        }
        return thumbnails;
    }

    public DicomReportEntity setConclusion(String conclusion) {
        this.conclusion = conclusion;
        return this;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public DicomReportEntity setSeeInfo(String seeInfo) {
        this.seeInfo = seeInfo;
        return this;
    }

    public String getReportId() {
        return reportId;
    }

    public String getConclusion() {
        return conclusion;
    }

    public String getSeeInfo() {
        return seeInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order is reportId, reportTitle, conclusion, seeInfo, checkingTime, jpgSize,
        // dcmSize, thumbnails, series, which differs from the field declaration order. readEntity
        // must read in exactly this order, or, for example, two swapped string reads would
        // silently exchange their values.
        parcel.writeString(reportId);
        parcel.writeString(reportTitle);
        parcel.writeString(conclusion);
        parcel.writeString(seeInfo);
        parcel.writeString(checkingTime);
        parcel.writeLong(jpgSize);
        parcel.writeLong(dcmSize);
        parcel.writeList(thumbnails);
        parcel.writeList(series);
    }

    private static DicomReportEntity readEntity(Parcel parcel) {
        DicomReportEntity entity = new DicomReportEntity();
        entity.setReportId(parcel.readString()).setReportTitle(parcel.readString()).setConclusion
                (parcel.readString()).setSeeInfo(parcel.readString()).setCheckingTime(parcel
                .readString()).setJpgSize(parcel.readLong()).setDcmSize(parcel.readLong());
        // Each readList fills the list that getThumbnails or getSeries has just created; the
        // element class's loader lets Parcel resolve the stored element classes.
        parcel.readList(entity.getThumbnails(), ThumbnailsEntity.class.getClassLoader());
        parcel.readList(entity.getSeries(), SeriesEntity.class.getClassLoader());
        return entity;
    }

    private static DicomReportEntity[] newEntityArray(int size) {
        return new DicomReportEntity[size];
    }
}
