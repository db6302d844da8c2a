package com.ralvilin.doctor.activity.medical_book.medical_record.model;

import java.util.List;

/**
 * The outpatient records (course of disease) of a patient.
 */
public class MedicalRecordWrapper {
    public List<MedicalRecord> courseDiseaseList;
}
