/*
 * Caches electronic-medical-record entries as EmrInfo rows keyed by loginId, consultationId and
 * patientId, plus either emrId or an integer type. insert writes one row. findByIds and
 * deleteByEmrId select by emrId, while findByType and deleteByType select every entry of one type.
 * Each finder has a delete with the same where clause, so the two always act on the same set of
 * rows.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.consultation_info.view.emr.model.EmrInfo;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmrDao {
    private static Logger logger = LoggerFactory.getLogger(EmrDao.class);
    private String tableName = "consultation_emr";

    /**
     * Shared singleton; each method fetches the database from it and closes it before returning.
     */
    private DatabaseManager dbManager = DatabaseManager.getInstance();

    /**
     * Reads each matching row into an EmrInfo. Exceptions are logged, not rethrown, so a failure
     * yields only the rows read before it.
     */
    private List<EmrInfo> query(String sql, String[] selectionArgs) {
        logger.debug("Get data is sql: {}.", sql);
        Cursor cursor = null;
        List<EmrInfo> list = new ArrayList<>();
        try {
            cursor = dbManager.getDatabase().rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
                EmrInfo emrInfo = new EmrInfo();
                // type is read with getInt, mirroring insert, which stores getType() as a number.
                emrInfo.setConsultationId(cursor.getString(cursor.getColumnIndex("consultationId")))
                        .setPatientId(cursor.getString(cursor.getColumnIndex("patientId")))
                        .setEmrId(cursor.getString(cursor.getColumnIndex("emrId")))
                        .setType(cursor.getInt(cursor.getColumnIndex("type")))
                        .setJson(cursor.getString(cursor.getColumnIndex("json")));
                list.add(emrInfo);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            // The cursor and database are closed in separate trys, so a failed cursor close still
            // reaches closeDatabase.
            if (null != cursor) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    logger.error("Exception", e);
                }
            }

            try {
                if (null != dbManager) {
                    dbManager.closeDatabase();
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
        // Empty when nothing matches or reading failed at once.
        return list;
    }


    /**
     * @return
     * long the inserted row ID. If inserting a row failed then -1 is returned
     */
    public long insert(EmrInfo emrInfo) {
        logger.debug("Add emr information an data.");
        SQLiteDatabase sqLiteDatabase = dbManager.getDatabase();
        ContentValues contentValues = new ContentValues();
        // loginId is the session user at insert time; every finder and delete filters on the
        // session user at its own call.
        contentValues.put("loginId", SessionManager.userId);
        contentValues.put("consultationId", emrInfo.getConsultationId());
        contentValues.put("patientId", emrInfo.getPatientId());
        contentValues.put("emrId", emrInfo.getEmrId());
        contentValues.put("type", emrInfo.getType());
        contentValues.put("json", emrInfo.getJson());

        // No duplicate check: a second insert with the same ids adds another row, and findByIds
        // then returns both.
        long result = sqLiteDatabase.insert(tableName, null, contentValues);
        if (result > 0) {
            logger.debug("Add success.Result is {}.", result);
        }
        dbManager.closeDatabase();
        return result;
    }

    /**
     * Placeholders bind in order: userId, consultationId, patientId, emrId.
     */
    public List<EmrInfo> findByIds(String consultationId, String patientId, String emrId) {
        return query("select * from " + tableName + " where loginId=? and consultationId=? and patientId=? and emrId=?", new String[]{SessionManager.userId, consultationId, patientId, emrId});
    }

    /**
     * type is passed as a string, for example "2", while insert stores getType() as an integer.
     */
    public List<EmrInfo> findByType(String consultationId, String patientId, String type) {
        return query("select * from " + tableName + " where loginId=? and consultationId=? and patientId=? and type=?", new String[]{SessionManager.userId, consultationId, patientId, type});
    }

    public int deleteByEmrId(String consultationId, String patientId, String emrId) {
        SQLiteDatabase sqLiteDatabase = dbManager.getDatabase();
        logger.debug("Delete data.It is consultationId={}.", consultationId);
        // Returns the count of removed rows; 0 when none matched, which is not logged.
        int result = sqLiteDatabase.delete(tableName, "loginId=? and consultationId=? and patientId=? and emrId=?", new String[]{SessionManager.userId, consultationId, patientId, emrId});
        if (result > 0) {
            logger.debug("Delete success.");
        }
        dbManager.closeDatabase();
        return result;
    }

    public int deleteByType(String consultationId, String patientId, String type) {
        SQLiteDatabase sqLiteDatabase = dbManager.getDatabase();
        logger.debug("Delete data.It is consultationId={}.", consultationId);
        // Removes every entry of this type for the consultation and patient, using the same filter
        // as findByType.
        int result = sqLiteDatabase.delete(tableName, "loginId=? and consultationId=? and patientId=? and type=?", new String[]{SessionManager.userId, consultationId, patientId, type});
        if (result > 0) {
            logger.debug("Delete success.");
        }
        dbManager.closeDatabase();
        return result;
    }
}
