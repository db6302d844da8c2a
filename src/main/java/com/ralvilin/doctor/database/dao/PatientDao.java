package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.bean.Tag;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local copy of the WeChat-bound patients. Each patient is kept as its JSON under the current
 * login and its conversation id (one row per pair); bindDate is kept apart for ordering. The tags
 * of a patient are its labels inside that JSON.
 */
public class PatientDao {

    private static Logger logger = LoggerFactory.getLogger(PatientDao.class);

    private DatabaseManager dbHelper;

    private String tableName = "patients";

    public PatientDao() {
        dbHelper = DatabaseManager.getInstance();
    }

    /**
     * Stores the patient under the given conversation id: the row is updated if there is one,
     * inserted otherwise. Returns the row count updated or the new row id, -1 on failure.
     */
    public long savePatient(String conversationId, Patient patient) {
        logger.debug("Save patient.Conversation id is {}.", conversationId);

        SQLiteDatabase db = dbHelper.getDatabase();

        ContentValues values = new ContentValues();
        values.put("loginId", SessionManager.userId);
        values.put("conversationId", conversationId);
        values.put("uuid", patient.uuid);
        values.put("bindDate", patient.bindDate);
        values.put("json", JsonUtils2.toJson(patient));

        long result = -1;
        Cursor cursor = null;
        try {
            cursor = db.query(tableName, new String[]{"id"}, "loginId=? and conversationId=?",
                    new String[]{SessionManager.userId, conversationId}, null, null, null);
            if (cursor.getCount() > 0) {
                result = db.update(tableName, values, "loginId=? and conversationId=?",
                        new String[]{SessionManager.userId, conversationId});
            } else {
                result = db.insert(tableName, null, values);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.closeDatabase();
        }
        return result;
    }

    /**
     * Stores the patient under its own conversation id.
     */
    public long update(Patient patient) {
        return savePatient(patient.conversationId, patient);
    }

    /**
     * All stored patients of the current login, by bind date, newest first when newestFirst is
     * true. Rows that fail to parse are skipped.
     */
    public List<Patient> loadPatients(boolean newestFirst) {
        String sql = "select * from " + tableName + " where loginId=? order by bindDate "
                + (newestFirst ? "desc" : "asc");
        logger.debug("Get data is sql: {}.", sql);

        List<Patient> patients = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.getDatabase().rawQuery(sql, new String[]{SessionManager.userId});
            while (cursor.moveToNext()) {
                Patient patient = JsonUtils2.fromJson(cursor.getString(cursor.getColumnIndex("json")), Patient.class);
                if (patient != null) {
                    patients.add(patient);
                }
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.closeDatabase();
        }
        return patients;
    }

    /**
     * Drops the given tags (matched by id) from the patient's labels and stores the patient.
     */
    public long removeTags(Patient patient, List<Tag> removedTags) {
        if (patient.labels != null && removedTags != null) {
            List<Tag> kept = new ArrayList<>();
            for (Tag label : patient.labels) {
                boolean removed = false;
                for (Tag tag : removedTags) {
                    if (tag.id != null && tag.id.equals(label.id)) {
                        removed = true;
                        break;
                    }
                }
                if (!removed) {
                    kept.add(label);
                }
            }
            patient.labels = kept;
        }
        return savePatient(patient.conversationId, patient);
    }

    /**
     * Stores the tags as the patient's labels: they replace the labels when replace is true, else
     * those not there yet are added. requestId names the save in the log.
     */
    public long saveTags(Patient patient, List<Tag> tags, boolean replace, String requestId) {
        logger.debug("Save patient tags.Request id is {}.", requestId);
        if (replace || patient.labels == null) {
            patient.labels = tags != null ? new ArrayList<>(tags) : new ArrayList<Tag>();
        } else if (tags != null) {
            List<Tag> merged = new ArrayList<>(patient.labels);
            for (Tag tag : tags) {
                boolean present = false;
                for (Tag label : merged) {
                    if (tag.id != null && tag.id.equals(label.id)) {
                        present = true;
                        break;
                    }
                }
                if (!present) {
                    merged.add(tag);
                }
            }
            patient.labels = merged;
        }
        return savePatient(patient.conversationId, patient);
    }
}
