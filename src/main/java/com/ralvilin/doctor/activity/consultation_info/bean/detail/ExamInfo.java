package com.ralvilin.doctor.activity.consultation_info.bean.detail;

/**
 * Holder for one exam's details. Fields stay null, or 0 for checkingTime, until set. Each setter
 * returns this so a whole record can be filled in one chained expression.
 */
public class ExamInfo {

    private String englishName;
    private String chineseName;
    private String qualitativeResult;
    private String quantitativeResult;
    private String reference;
    private String unit;
    private String id;
    private long checkingTime;

    public long getCheckingTime() {
        return checkingTime;
    }

    /**
     * The unit of checkingTime is whatever the caller supplies. Nothing here converts or checks it.
     */
    public ExamInfo setCheckingTime(long checkingTime) {
        this.checkingTime = checkingTime;
        return this;
    }

    public ExamInfo setChineseName(String chineseName) {
        this.chineseName = chineseName;
        return this;
    }

    public ExamInfo setEnglishName(String englishName) {
        this.englishName = englishName;
        return this;
    }

    public String getChineseName() {
        return chineseName;
    }

    public ExamInfo setId(String id) {
        this.id = id;
        return this;
    }

    public String getQualitativeResult() {
        return qualitativeResult;
    }

    public ExamInfo setQualitativeResult(String qualitativeResult) {
        this.qualitativeResult = qualitativeResult;
        return this;
    }

    public String getQuantitativeResult() {
        return quantitativeResult;
    }

    public ExamInfo setQuantitativeResult(String quantitativeResult) {
        this.quantitativeResult = quantitativeResult;
        return this;
    }

    public String getReference() {
        return reference;
    }

    public ExamInfo setReference(String reference) {
        this.reference = reference;
        return this;
    }

    public String getUnit() {
        return unit;
    }

    public ExamInfo setUnit(String unit) {
        this.unit = unit;
        return this;
    }
}
