package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.consultation_info.view.emr.model.EmrLabel;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConsultationEmrDao class is Data base dao.
 * It opens the database through DatabaseManager and reads and writes the EMR menu table.
 */
public class ConsultationEmrDao {
    
    private static Logger logger = LoggerFactory.getLogger(ConsultationEmrDao.class);
    
    /**
     * The shared DatabaseManager instance. Every method below calls closeDatabase on it once after
     * each getDatabase, so no method keeps the database open between calls.
     */
    private DatabaseManager dbHelper;
    
    private String tableName = "consultation_emr_menu";
    
    public ConsultationEmrDao() {
        dbHelper = DatabaseManager.getInstance();
    }
    
    /**
     * Data base query.
     *
     * @param sql query sql command
     * @param args List of args
     * @return List of emrlabel.
     */
    
    private List<EmrLabel> query(String sql, String[] args) {
        // Any exception while reading is logged and swallowed. The caller gets the rows read
        // before the failure, or an empty list, and never null.
        logger.debug("Get data is sql: {}.", sql);
        
        Cursor cursor = null;
        List<EmrLabel> emrLabels = new ArrayList<EmrLabel>();// Save the search result
        try {
            // Execute the query
            cursor = dbHelper.getDatabase().rawQuery(sql, args);
            while (cursor.moveToNext()) {
                EmrLabel emrLabel = new EmrLabel();
                // Columns map to the fields of the same name. Insert writes them back the same way,
                // so the two must change together.
                emrLabel
                        .setConsultationId(cursor.getString(cursor.getColumnIndex("consultationId")))
                        .setPatientId(cursor.getString(cursor.getColumnIndex("patientId")))
                        .setJson(cursor.getString(cursor.getColumnIndex("json")));
                emrLabels.add(emrLabel);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            // Close the cursor
            if (null != cursor) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    logger.error("Exception", e);
                }
            }
            // Close the Sql connection
            try {
                if (null != dbHelper) {
                    dbHelper.closeDatabase();
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
        
        return emrLabels;
    }
    
    /**
     * Data base insert.
     *
     * @param emrLabel emr information
     * @return long result value.
     */
    public long insert(EmrLabel emrLabel) {
        logger.debug("Add emr information an data.");
        
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getDatabase();
        
        ContentValues contentValues = new ContentValues();
        
        // Every row is tagged with the current session user, and getByPatient filters on that same
        // value.
        contentValues.put("loginId", SessionManager.userId);
        contentValues.put("consultationId", emrLabel.getConsultationId());
        contentValues.put("patientId", emrLabel.getPatientId());
        contentValues.put("json", emrLabel.getJson());
        
        // This is the new row id, or -1 when SQLite rejects the row. Only positive results are
        // logged.
        long results = sqLiteDatabase.insert(tableName, null, contentValues);
        if (results > 0) {
            logger.debug("Add success.Result is {}.", results);
        }
        // Close the database
        dbHelper.closeDatabase();
        return results;
    }
    
    public List<EmrLabel> getByPatient(String consultationId,String patientId) {
        String sql = "select * from " + tableName + " where loginId=?" +
                " and consultationId=? and patientId=?";
        
        // The arguments bind to the placeholders in order: loginId, consultationId, patientId.
        return query(sql, new String[]{
                SessionManager.userId,
                consultationId,
                patientId});
    }
    
    /**
     * The current user's rows with that consultationId and patientId are removed. The number of
     * rows deleted is returned.
     */
    public int delete(String consultationId,String patientId) {
        // Get the database
        SQLiteDatabase sqLiteDatabase = dbHelper.getDatabase();
        
        logger.debug("Delete data.It is consultationId={}.", consultationId);
        
        // Delete the emr information
        int results = sqLiteDatabase.delete(tableName
                , "loginId=? and consultationId=? and patientId=?", new String[]{SessionManager.userId,consultationId,patientId});
        if (results > 0) {
            logger.debug("Delete success.");
        }
        // Close the database
        dbHelper.closeDatabase();
        return results;
    }
}
