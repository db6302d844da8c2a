/*
 * Stores and reads consultation records in the add_consultation table, with each row tied to the
 * logged-in user through SessionManager.userId, which every insert writes and every update, delete
 * and query filters on as loginId. Each public operation gets the database from the shared
 * DatabaseManager, runs one insert, update, delete or query, and calls closeDatabase before
 * returning, so no connection is held between calls. All queries go through one private helper
 * that turns cursor rows into ConsultationRecord objects. The short methods at the end only
 * forward to these operations.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRecord;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add consultation database operation class.
 */
public class ConsultationDao {

    /**
     * Log output.
     */
    private static Logger logger = LoggerFactory.getLogger(ConsultationDao.class);

    /**
     * Add consultation table name.
     */
    private String tableName = "add_consultation";

    /**
     * database operation entity.
     */
    private DatabaseManager dbHelper = DatabaseManager.getInstance();

    /**
     * Insert add consultation information into database.
     */
    public long insertConsultation(ConsultationRecord consultation) {

        // Writes one row for the current SessionManager.userId. Returns the new row id, or -1 on
        // failure.
        logger.debug("Add consultation information an data.");

        // Every getDatabase call in this class is paired with a closeDatabase call before the
        // method returns; keep that pair around any statement added here.
        SQLiteDatabase db = dbHelper.getDatabase();

        ContentValues values = new ContentValues();

        // loginId comes from the session, not from the record, so the row belongs to whoever is
        // logged in at insert time and is only visible to queries and updates while that same
        // userId is set.
        values.put("loginId", SessionManager.userId);
        values.put("consultationId", consultation.getConsultationId());
        values.put("inviteDoctorId", consultation.getInviteDoctorId());
        values.put("inviteDeptId", consultation.getInviteDeptId());
        values.put("inviteHospitalId", consultation.getInviteHospitalId());
        values.put("saveId", consultation.getSaveId());
        values.put("patientName", consultation.getPatientName());
        values.put("patientSex", consultation.getPatientSex());
        values.put("patientAge", consultation.getPatientAge());
        values.put("patientPhone", consultation.getPatientPhone());
        values.put("purpose", consultation.getPurpose());
        values.put("status", consultation.getStatus());
        // The column is named uploadProcess while the bean property is uploadProgress;
        // queryConsultations reads the same column name, so a rename must change both places.
        values.put("uploadProcess", consultation.getUploadProgress());
        values.put("time", consultation.getTime());

        long result = db.insert(tableName, null, values);
        // Only a successful insert is logged; a -1 result is returned without a log line.
        if (result > 0) {

            logger.debug("Add success.Result is {}.", result);
        }
        // Runs on failure too, because SQLiteDatabase.insert reports a failed insert by returning
        // -1 rather than throwing.
        dbHelper.closeDatabase();

        return result;
    }

    /**
     * Query add consultation information.
     */
    private List<ConsultationRecord> queryConsultations(String sql, String[] params) {

        logger.debug("Get data is sql: {}.", sql);

        // The list is never null: it is empty when nothing matches, and when an exception is
        // caught it holds whatever rows were mapped before the failure.
        List<ConsultationRecord> users = new ArrayList<ConsultationRecord>();

        Cursor cursor = null;

        try {

            SQLiteDatabase db = dbHelper.getDatabase();
            cursor = db.rawQuery(sql, params);

            // The cursor starts before the first row, so an empty result never enters the loop and
            // list order follows the ORDER BY in the caller's SQL.
            while (cursor.moveToNext()) {

                ConsultationRecord record_type = new ConsultationRecord();
                // Columns are looked up by name; uploadProcess is read as text and parsed with
                // Integer.parseInt, so a null or non-numeric value throws, ends the loop, and only
                // the earlier rows are returned.
                record_type.setConsultationId(cursor.getString(cursor.getColumnIndex("consultationId")))
                        .setInviteDoctorId(cursor.getString(cursor.getColumnIndex("inviteDoctorId")))
                        .setInviteDeptId(cursor.getString(cursor.getColumnIndex("inviteDeptId")))
                        .setInviteHospitalId(cursor.getString(cursor.getColumnIndex("inviteHospitalId")))
                        .setSaveId(cursor.getString(cursor.getColumnIndex("saveId")))
                        .setPatientName(cursor.getString(cursor.getColumnIndex("patientName")))
                        .setPatientSex(cursor.getString(cursor.getColumnIndex("patientSex")))
                        .setPatientAge(cursor.getString(cursor.getColumnIndex("patientAge")))
                        .setPatientPhone(cursor.getString(cursor.getColumnIndex("patientPhone")))
                        .setPurpose(cursor.getString(cursor.getColumnIndex("purpose")))
                        .setStatus(cursor.getString(cursor.getColumnIndex("status")))
                        .setUploadProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex("uploadProcess"))))
                        .setTime(cursor.getString(cursor.getColumnIndex("time")));

                users.add(record_type);
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so a failed query looks to callers like a
            // short or empty result.
            logger.error("Exception", e);

        } finally {
            // The cursor and the database are closed in separate try blocks, so an error while
            // closing the cursor still lets closeDatabase run.
            try {
                if (cursor != null) {
                    cursor.close();
                }

            } catch (Exception e) {
                logger.error("Exception", e);
            }

            try {
                if (dbHelper != null) {
                    dbHelper.closeDatabase();
                }

            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }

        return users;
    }

    /**
     * Query all add consultation information.
     */
    public List<ConsultationRecord> queryAllConsultations() {

        // Newest first by the time column; the user id is bound as a ? argument rather than
        // concatenated into the SQL.
        String sql = "select * from " + tableName + " where loginId=? order by time desc";

        return queryConsultations(sql, new String[] { SessionManager.userId });
    }

    /**
     * Query add consultation information by status.
     */
    public List<ConsultationRecord> queryConsultationsByStatus(String status) {

        String sql = "select * from " + tableName
                + " where loginId=? and status=? order by time desc";

        // Both userId and status are bound in the order of the placeholders; status must match the
        // stored text exactly.
        return queryConsultations(sql, new String[] { SessionManager.userId, status });
    }

    /**
     * Update add consultation information.
     */
    public int updateConsultation(ConsultationRecord consultation) {

        logger.debug("Update consultation information data.Consultation id is {}.",
                consultation.getConsultationId());

        SQLiteDatabase db = dbHelper.getDatabase();

        ContentValues values = new ContentValues();

        // loginId is not in these values, so an update never changes a row's owner; consultationId
        // is written back with the same value it is matched on.
        values.put("consultationId", consultation.getConsultationId());
        values.put("inviteDoctorId", consultation.getInviteDoctorId());
        values.put("inviteDeptId", consultation.getInviteDeptId());
        values.put("inviteHospitalId", consultation.getInviteHospitalId());
        values.put("saveId", consultation.getSaveId());
        values.put("patientName", consultation.getPatientName());
        values.put("patientSex", consultation.getPatientSex());
        values.put("patientAge", consultation.getPatientAge());
        values.put("patientPhone", consultation.getPatientPhone());
        values.put("purpose", consultation.getPurpose());
        values.put("status", consultation.getStatus());
        values.put("uploadProcess", consultation.getUploadProgress());
        values.put("time", consultation.getTime());

        // The WHERE clause matches user and consultation id together; result is the number of rows
        // changed, 0 when no row matches, and no row is inserted in that case.
        int result = db.update(tableName, values, "loginId=? and consultationId=?", new String[] {
                SessionManager.userId, String.valueOf(consultation.getConsultationId()) });
        if (result > 0) {

            logger.debug("Update success.Result is {}.", result);
        }
        dbHelper.closeDatabase();

        return result;

    }

    /**
     * Update the upload progress alone, so a progress report never saves an older status over a
     * newer one.
     */
    public int updateUploadProgress(String consultationId, int progress) {

        SQLiteDatabase db = dbHelper.getDatabase();
        ContentValues values = new ContentValues();

        // Only this column is in the ContentValues, so status, time and every other field of the
        // row keep their stored values.
        values.put("uploadProcess", progress);

        // Returns the number of rows changed, 0 when this consultation is not stored for the
        // current user.
        int result = db.update(tableName, values, "loginId=? and consultationId=?", new String[] {
                SessionManager.userId, consultationId });
        dbHelper.closeDatabase();
        return result;
    }

    /**
     * Query add consultation information by consultation id.
     */
    public List<ConsultationRecord> queryConsultationById(String consultationId) {

        // Nothing here makes consultationId unique, so the result is a list that may hold zero,
        // one or several records.
        String sql = "select * from " + tableName + " where loginId=? and consultationId=?";

        return queryConsultations(sql, new String[] { SessionManager.userId, consultationId });
    }

    /**
     * Delete add consultation information.
     */
    public int deleteConsultation(String consultationId) {

        SQLiteDatabase db = dbHelper.getDatabase();

        logger.debug("Delete data.It is consultationId={}.", consultationId);

        // Removes only rows of this table; attachment rows with the same consultationId live in
        // add_consultation_pics and must be deleted through ConsultationPicDao.
        int result = db.delete(tableName, "loginId=? and consultationId=?", new String[] {
                SessionManager.userId, consultationId });
        if (result > 0) {

            logger.debug("Delete success.");
        }

        dbHelper.closeDatabase();
        return result;
    }

    /*
     * The same operations under the names the callers use.
     */
    public List<ConsultationRecord> queryConsultations(String consultationId) {
        // Each alias from here to the end forwards its arguments unchanged and adds no logic, so
        // changes in behaviour belong in the target methods.
        return queryConsultationById(consultationId);
    }

    public List<ConsultationRecord> queryById(String consultationId) {
        return queryConsultationById(consultationId);
    }

    public List<ConsultationRecord> findByConsultationId(String consultationId) {
        return queryConsultationById(consultationId);
    }

    public List<ConsultationRecord> queryAll() {
        return queryAllConsultations();
    }

    public List<ConsultationRecord> findAll() {
        return queryAllConsultations();
    }

    public List<ConsultationRecord> queryByStatus(String status) {
        return queryConsultationsByStatus(status);
    }

    public List<ConsultationRecord> findByStatus(String status) {
        return queryConsultationsByStatus(status);
    }

    public long insert(ConsultationRecord consultation) {
        return insertConsultation(consultation);
    }

    public long insertRecord(ConsultationRecord consultation) {
        return insertConsultation(consultation);
    }

    public int update(ConsultationRecord consultation) {
        return updateConsultation(consultation);
    }

    public int updateRecord(ConsultationRecord consultation) {
        return updateConsultation(consultation);
    }

    public int deleteById(String consultationId) {
        return deleteConsultation(consultationId);
    }

    public int deleteByConsultationId(String consultationId) {
        return deleteConsultation(consultationId);
    }
}
