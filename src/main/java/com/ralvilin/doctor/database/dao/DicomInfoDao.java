/*
 * Caches DICOM URL data per consultation and patient as UrlFormat rows. insert writes a
 * consultationId, patientId and json triple, and findByIds and deleteByIds both match on that pair
 * plus the session loginId. Because lookup and delete use the same three-part filter, deleting by
 * a pair removes exactly the rows findByIds would return for it.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.consultation_info.view.dicom.model.UrlFormat;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps DICOM URL sets in "consultation_dicom", each row tagged with the current
 * SessionManager.userId. Every method opens the shared database through DatabaseManager and closes it
 * before returning.
 */
public class DicomInfoDao {
    private static Logger logger = LoggerFactory.getLogger(DicomInfoDao.class);
    private String tableName = "consultation_dicom";

    /**
     * Shared singleton; each method gets the database from it and closes it on its way out.
     */
    private DatabaseManager dbManager = DatabaseManager.getInstance();

    /**
     * Reads each matching row into a UrlFormat. Exceptions are logged and swallowed, so a failed
     * read returns the rows gathered so far, often an empty list.
     */
    private List<UrlFormat> query(String sql, String[] selectionArgs) {
        logger.debug("Get data is sql: {}.", sql);
        Cursor cursor = null;
        List<UrlFormat> list = new ArrayList<>();
        try {
            cursor = dbManager.getDatabase().rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
                UrlFormat dicomInfo = new UrlFormat();
                // The column-to-field mapping mirrors insert. Change both sides together.
                dicomInfo.setConsultationId(cursor.getString(cursor.getColumnIndex("consultationId")))
                        .setPatientId(cursor.getString(cursor.getColumnIndex("patientId")))
                        .setJson(cursor.getString(cursor.getColumnIndex("json")));
                list.add(dicomInfo);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            // The cursor is closed before the database, each in its own try, so one failing close
            // does not skip the other.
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
        // Empty when no row matches or when reading failed.
        return list;
    }


    /**
     * @return
     * long the inserted row ID. If inserting a row failed then -1 is returned
     */
    public long insert(UrlFormat dicomInfo) {
        logger.debug("Add dicom information an data.");
        SQLiteDatabase sqLiteDatabase = dbManager.getDatabase();
        ContentValues contentValues = new ContentValues();
        // loginId is taken from the session at insert time; findByIds and deleteByIds compare
        // against the session value at their own call time.
        contentValues.put("loginId", SessionManager.userId);
        contentValues.put("consultationId", dicomInfo.getConsultationId());
        contentValues.put("patientId", dicomInfo.getPatientId());
        contentValues.put("json", dicomInfo.getJson());

        // No uniqueness check: inserting the same consultation and patient twice yields two rows,
        // both returned by findByIds.
        long result = sqLiteDatabase.insert(tableName, null, contentValues);
        if (result > 0) {
            logger.debug("Add success.Result is {}.", result);
        }
        dbManager.closeDatabase();
        return result;
    }

    /**
     * Placeholders bind in order: userId, consultationId, patientId.
     */
    public List<UrlFormat> findByIds(String consultationId, String patientId) {
        return query("select * from " + tableName + " where loginId=? and consultationId=? and patientId=?", new String[]{SessionManager.userId, consultationId, patientId});
    }

    public int deleteByIds(String consultationId, String patientId) {
        SQLiteDatabase sqLiteDatabase = dbManager.getDatabase();
        logger.debug("Delete data.It is consultationId={}.", consultationId);
        // Returns the number of rows removed; 0 when none matched, which is not logged.
        int result = sqLiteDatabase.delete(tableName, "loginId=? and consultationId=? and patientId=?", new String[]{SessionManager.userId, consultationId, patientId});
        if (result > 0) {
            logger.debug("Delete success.");
        }
        dbManager.closeDatabase();
        return result;
    }

}
