package com.ralvilin.doctor.activity.medical_book.medical_record.detail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the outpatient record detail page shows of one record: whose record it is, the hospital,
 * the visit date ("yyyy-MM-dd HH:mm:ss" or a date alone), the diagnosis and the image urls.
 */
public class MedicalRecord2 implements Serializable {
    private String name;
    private String hospital;
    private String visitDate;
    private String diagnosis;
    private ArrayList<String> imgUrls;

    public MedicalRecord2(String name, String hospital, String visitDate, String diagnosis, ArrayList<String> imgUrls) {
        this.name = name;
        this.hospital = hospital;
        this.visitDate = visitDate;
        this.diagnosis = diagnosis;
        this.imgUrls = imgUrls;
    }

    public String getName() {
        return name;
    }

    public String getHospital() {
        return hospital;
    }

    public String getVisitDate() {
        return visitDate;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public List<String> getImgUrls() {
        return imgUrls;
    }
}
