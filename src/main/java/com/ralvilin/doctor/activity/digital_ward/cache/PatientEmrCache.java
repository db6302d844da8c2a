package com.ralvilin.doctor.activity.digital_ward.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * What the tabs of the open in-patient record have loaded, by tab and patient key, so a tab
 * recreated by the pager shows it again without a new request. PatientEMRActivity drops the
 * whole cache (instance = null) when it closes.
 */
public class PatientEmrCache {

    public static PatientEmrCache instance;

    private final Map<String, Object> entries = new HashMap<>();

    public static synchronized PatientEmrCache get() {
        if (instance == null) {
            instance = new PatientEmrCache();
        }
        return instance;
    }

    public synchronized Object read(String key) {
        return entries.get(key);
    }

    public synchronized void write(String key, Object value) {
        entries.put(key, value);
    }
}
