package com.ralvilin.doctor.activity.medical_book.health_data.model;

import java.io.Serializable;
import java.util.List;

/**
 * The health data of a patient: its follow-up templates with their forms.
 */
public class HealthDataWrapper implements Serializable {
    public List<HealthData> healthDataList;
}
