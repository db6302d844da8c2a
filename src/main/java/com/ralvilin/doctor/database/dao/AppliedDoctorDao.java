/*
 * Stores consultation-draft doctor entries in "draft_doctors" and reads them back as
 * ConsultationDraft objects. insert and update write the same nine draft columns, and findBySaveId
 * (also reachable as queryByKey) reads them through the private query helper. Every lookup and
 * write is filtered or tagged by SessionManager.userId as loginId, so rows saved under one user
 * cannot be seen while another user is in the session. Each public method gets the database from
 * the shared DatabaseManager and calls closeDatabase before it returns, so no call keeps the
 * database open for the next.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationDraft;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppliedDoctorDao {
    private static Logger logger = LoggerFactory.getLogger(AppliedDoctorDao.class);
    /**
     * The table name is joined into the SQL text and passed to insert and update; only the filter
     * values go through placeholders.
     */
    private String tableName = "draft_doctors";

    /**
     * Singleton fetched when the DAO is built; each method pairs one getDatabase call with one
     * closeDatabase call on it.
     */
    private DatabaseManager dbManager = DatabaseManager.getInstance();

    /**
     * Runs a raw select and turns each row into a ConsultationDraft. Any exception while reading
     * is logged and not rethrown, so the caller gets the drafts read before the failure, possibly
     * none, instead of an error.
     */
    private List<ConsultationDraft> query(String sql, String[] selectionArgs) {
        logger.debug("Get data is sql: {}.", sql);
        Cursor cursor = null;
        List<ConsultationDraft> list = new ArrayList<>();
        try {
            cursor = dbManager.getDatabase().rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
                // status is not read from the table: every draft returned here carries "NORMAL",
                // whatever it held when inserted.
                ConsultationDraft draft = new ConsultationDraft();
                // id is written by neither insert nor update, so its value comes from the table.
                // The other fields mirror insert.
                draft.setId(cursor.getInt(cursor.getColumnIndex("id")))
                        .setDoctorId(cursor.getString(cursor.getColumnIndex("doctorId")))
                        .setSaveId(cursor.getString(cursor.getColumnIndex("saveId")))
                        .setDoctorName(cursor.getString(cursor.getColumnIndex("doctorName")))
                        .setDoctorIcon(cursor.getString(cursor.getColumnIndex("doctorIcon")))
                        .setDoctorTitle(cursor.getString(cursor.getColumnIndex("doctorTitle")))
                        .setDoctorPhone(cursor.getString(cursor.getColumnIndex("doctorPhone")))
                        .setHospitalId(cursor.getString(cursor.getColumnIndex("hospitalId")))
                        .setHospitalName(cursor.getString(cursor.getColumnIndex("hospitalName")))
                        .setDepts(cursor.getString(cursor.getColumnIndex("depts")))
                        .setStatus("NORMAL");
                list.add(draft);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            // The cursor is closed in its own try, so a failure there still lets the database be
            // closed below.
            if (null != cursor) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    logger.error("Exception", e);
                }
            }

            // Runs on the normal path and after a caught exception alike, which balances the
            // getDatabase call above.
            try {
                if (null != dbManager) {
                    dbManager.closeDatabase();
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
        // Empty when nothing matches or when reading failed on the first row.
        return list;
    }


    /**
     * @return
     * long the inserted row ID. If inserting a row failed then -1 is returned
     */
    public long insert(ConsultationDraft consultationDraft) {
        logger.debug("Add applied doctor information an data.");
        SQLiteDatabase sqLiteDatabase = dbManager.getDatabase();
        ContentValues contentValues = new ContentValues();
        // loginId comes from the session, not the draft, so findBySaveId and update see this row
        // only while the same user is in the session.
        contentValues.put("loginId", SessionManager.userId);
        contentValues.put("doctorId", consultationDraft.getDoctorId());
        contentValues.put("saveId", consultationDraft.getSaveId());
        contentValues.put("doctorName", consultationDraft.getDoctorName());
        contentValues.put("doctorIcon", consultationDraft.getDoctorIcon());
        contentValues.put("doctorTitle", consultationDraft.getDoctorTitle());
        contentValues.put("doctorPhone", consultationDraft.getDoctorPhone());
        contentValues.put("hospitalId", consultationDraft.getHospitalId());
        contentValues.put("hospitalName", consultationDraft.getHospitalName());
        contentValues.put("depts", consultationDraft.getDepts());

        // Only a positive row ID is logged. SQLiteDatabase.insert reports a failed insert as -1
        // rather than throwing, and that value is returned without a log entry.
        long result = sqLiteDatabase.insert(tableName, null, contentValues);
        if (result > 0) {
            logger.debug("Add success.Result is {}.", result);
        }
        // Runs only when insert returns normally; nothing stops a second insert with the same
        // saveId, so one saveId can own several rows.
        dbManager.closeDatabase();
        return result;
    }

    /**
     * saveId is the value insert took from getSaveId(). Only rows of the current loginId match.
     */
    public List<ConsultationDraft> findBySaveId(String saveId) {
        // The bound values follow the order of the placeholders: userId for loginId, then saveId.
        // Since insert allows duplicates, the list can hold more than one draft.
        return query("select * from " + tableName + " where loginId=? and saveId=?", new String[]{SessionManager.userId, saveId});
    }

    /**
     * Every row with this loginId and saveId (getSaveId()) is overwritten. saveId is rewritten with
     * the same value, and loginId stays unchanged. Returns the number of rows changed, which is 0
     * when none match.
     */
    public int update(ConsultationDraft consultationDraft) {
        // loginId is left out of the values below, so update cannot move a row to another user.
        logger.debug("Update applied doctor information data.Save id is {}.", consultationDraft.getSaveId());
        SQLiteDatabase sqLiteDatabase = dbManager.getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("doctorId", consultationDraft.getDoctorId());
        contentValues.put("saveId", consultationDraft.getSaveId());
        contentValues.put("doctorName", consultationDraft.getDoctorName());
        contentValues.put("doctorIcon", consultationDraft.getDoctorIcon());
        contentValues.put("doctorTitle", consultationDraft.getDoctorTitle());
        contentValues.put("doctorPhone", consultationDraft.getDoctorPhone());
        contentValues.put("hospitalId", consultationDraft.getHospitalId());
        contentValues.put("hospitalName", consultationDraft.getHospitalName());
        contentValues.put("depts", consultationDraft.getDepts());

        // The where clause reuses getSaveId(). For example, with user "u1" and saveId "s1", every
        // u1/s1 row is rewritten. update never inserts, so 0 means nothing was written.
        int result = sqLiteDatabase.update(tableName, contentValues, "loginId=? and saveId=?", new String[]{SessionManager.userId, consultationDraft.getSaveId()});
        if (result > 0) {
            logger.debug("Update success.Result is {}.", result);
        }
        dbManager.closeDatabase();
        return result;
    }

    /*
     * The same operations under the names the callers use.
     */
    public List<ConsultationDraft> queryByKey(String saveId) {
        // Delegates directly, so it has the same loginId filter and the same fixed "NORMAL"
        // status.
        return findBySaveId(saveId);
    }
}
