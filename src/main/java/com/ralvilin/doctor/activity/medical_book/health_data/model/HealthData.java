package com.ralvilin.doctor.activity.medical_book.health_data.model;

import java.io.Serializable;
import java.util.List;

/**
 * One follow-up form template of a patient with the forms filled in on it (temlpateList, the
 * server's spelling).
 */
public class HealthData implements Serializable {
    public String templateName;
    public List<Followup> temlpateList;

    /**
     * One filled-in follow-up form: its id, title and when it was filled in (epoch ms).
     */
    public static class Followup implements Serializable {
        public String id;
        public String name;
        public long createTime;
    }
}
