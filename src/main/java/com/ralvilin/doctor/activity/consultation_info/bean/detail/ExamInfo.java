package com.ralvilin.doctor.activity.consultation_info.bean.detail;

/**
 * Holder for one exam's details. Fields stay null, or 0 for examTime, until set. Each setter
 * returns this so a whole record can be filled in one chained expression.
 */
public class ExamInfo {

    private String bodyPart;
    private String examType;
    private String modality;
    private String description;
    private String diagnosis;
    private String doctorName;
    private String hospitalName;
    private long examTime;

    public long getExamTime() {
        return examTime;
    }

    /**
     * The unit of examTime is whatever the caller supplies. Nothing here converts or checks it.
     */
    public ExamInfo setExamTime(long examTime) {
        this.examTime = examTime;
        return this;
    }

    public ExamInfo setExamType(String examType) {
        this.examType = examType;
        return this;
    }

    public ExamInfo setBodyPart(String bodyPart) {
        this.bodyPart = bodyPart;
        return this;
    }

    public String getExamType() {
        return examType;
    }

    public ExamInfo setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public String getModality() {
        return modality;
    }

    public ExamInfo setModality(String modality) {
        this.modality = modality;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ExamInfo setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public ExamInfo setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
        return this;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public ExamInfo setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }
}
