package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.contacts.bean.ContactRecord;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ExpertVideoDao class is Data base dao.
 * It opens the database through DatabaseManager and reads and writes the expert videos table.
 */
public class ExpertVideoDao {
    
    private static Logger logger = LoggerFactory.getLogger(ExpertVideoDao.class);
    
    /**
     * The shared DatabaseManager instance. Each method closes the database through it before
     * returning.
     */
    private DatabaseManager dbHelper;
    
    private String tableName = "expert_videos";
    
    public ExpertVideoDao() {
        dbHelper = DatabaseManager.getInstance();
    }
    
    /**
     * Data base query.
     *
     * @param sql  query sql command
     * @param args List of args
     * @return List of records.
     */
    
    private List<ContactRecord> query(String sql, String[] args) {
        // Errors are logged and swallowed. The list then holds the rows read before the failure,
        // or is empty if the first row failed.
        logger.debug("Get data is sql: {}.", sql);
        
        Cursor cursor = null;
        List<ContactRecord> records = new ArrayList<ContactRecord>();// Save the search result
        try {
            // Execute the query
            cursor = dbHelper.getDatabase().rawQuery(sql, args);
            // One bad row ends the whole read. A null or non-numeric videosReadCount or
            // videosCreateTime makes parseInt or parseLong throw, and the catch below returns only
            // the earlier rows.
            while (cursor.moveToNext()) {
                ContactRecord record = new ContactRecord();
                
                // Insert and update use the same column-to-field mapping, so keep all three in step
                // when a column changes.
                record
                        .setDoctorId(cursor.getString(cursor.getColumnIndex("doctorId")))
                        .setDoctorName(cursor.getString(cursor.getColumnIndex("doctorName")))
                        .setDoctorIcon(cursor.getString(cursor.getColumnIndex("doctorIcon")))
                        .setDoctorTitle(cursor.getString(cursor.getColumnIndex("doctorTitle")))
                        .setDoctorPhone(cursor.getString(cursor.getColumnIndex("doctorPhone")))
                        .setHospitalId(cursor.getString(cursor.getColumnIndex("hospitalId")))
                        .setHospitalName(cursor.getString(cursor.getColumnIndex("hospitalName")))
                        .setDepts(cursor.getString(cursor.getColumnIndex("depts")))
                        .setVideoId(cursor.getString(cursor.getColumnIndex("videosId")))
                        .setName(cursor.getString(cursor.getColumnIndex("videosName")))
                        .setVideoUrl(cursor.getString(cursor.getColumnIndex("videosRsurl")))
                        .setIconUrl(cursor.getString(cursor.getColumnIndex("videosIconurl")))
                        .setReadCount(Integer.parseInt(cursor.getString(cursor.getColumnIndex("videosReadCount"))))
                        .setCreateTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("videosCreateTime"))))
                        .setShareUrl(cursor.getString(cursor.getColumnIndex("shareUrl")));
                
                records.add(record);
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
        
        return records;
    }
    
    /**
     * Data base insert.
     *
     * @param record expert video information
     * @return long result value.
     */
    public long insert(ContactRecord record) {
        logger.debug("Add team members information an data.");
        
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getDatabase();
        
        ContentValues contentValues = new ContentValues();
        
        // Each row carries the session user id. getAll, getByVideoId, getByDoctorAndHospital,
        // deleteAll and update all filter on it.
        contentValues.put("loginId", SessionManager.userId);
        contentValues.put("doctorId", record.getDoctorId());
        contentValues.put("doctorName", record.getDoctorName());
        contentValues.put("doctorIcon", record.getDoctorIcon());
        contentValues.put("doctorTitle", record.getDoctorTitle());
        contentValues.put("doctorPhone",record.getDoctorPhone());
        contentValues.put("hospitalId",record.getHospitalId());
        contentValues.put("hospitalName",record.getHospitalName());
        contentValues.put("depts",record.getDepts());
        contentValues.put("videosId",record.getVideoId());
        contentValues.put("videosName",record.getName());
        contentValues.put("videosRsurl",record.getVideoUrl());
        contentValues.put("videosIconurl",record.getIconUrl());
        // Read count and create time are stored here as numbers. Query reads them back as strings and
        // parses them.
        contentValues.put("videosReadCount",record.getReadCount());
        contentValues.put("videosCreateTime",record.getCreateTime());
        contentValues.put("shareUrl",record.getShareUrl());
        
        // This is the row id, or -1 if SQLite rejects the row. Nothing checks for an existing row
        // with the same videosId first.
        long results = sqLiteDatabase.insert(tableName, null, contentValues);
        if (results > 0) {
            logger.debug("Add success.Result is {}.", results);
        }
        // Close the database
        dbHelper.closeDatabase();
        return results;
    }
    
    /**
     * Returns all videos of the session user. The query asks for no ordering.
     */
    public List<ContactRecord> getAll() {
        String sql = "select * from " + tableName + " where loginId=?";
        
        return query(sql, new String[]{SessionManager.userId});
    }
    
    public List<ContactRecord> getByVideoId(String videoId) {
        String sql = "select * from " + tableName + " where loginId=? and videosId=?";
        
        return query(sql, new String[]{SessionManager.userId, videoId});
    }
    
    /**
     * Placeholders bind in order: loginId, doctorId, hospitalId.
     */
    public List<ContactRecord> getByDoctorAndHospital(String doctorId, String hospitalId) {
        String sql = "select * from " + tableName + " where loginId=? and doctorId=? and hospitalId=?";
        
        return query(sql, new String[]{SessionManager.userId, doctorId, hospitalId});
    }
    
    /**
     * Delete the expert videos of the logged-in user.
     *
     * @return int value.
     */
    public int deleteAll() {
        // Get the database
        SQLiteDatabase sqLiteDatabase = dbHelper.getDatabase();
        
        // Only the session user's rows are removed. Rows cached for other loginIds stay.
        logger.debug("Delete data.It is LoginId={}.", SessionManager.userId);
        
        // Delete the video information
        int results = sqLiteDatabase.delete(tableName, "loginId=?", new String[]{SessionManager.userId});
        if (results > 0) {
            logger.debug("Delete success.");
        }
        // Close the database
        dbHelper.closeDatabase();
        return results;
    }
    
    /**
     * Update the expert video information.
     *
     * @param record videos information
     * @return int value.
     */
    public int update(ContactRecord record) {
        logger.debug("Update team members information data.Videos id is {}.", record.getVideoId());
        
        // Get the database
        SQLiteDatabase sqLiteDatabase = dbHelper.getDatabase();
        
        ContentValues contentValues = new ContentValues();
        
        // loginId is not set here, so the row keeps its owner. videosId is rewritten with the
        // video id used in the where clause.
        contentValues.put("doctorId", record.getDoctorId());
        contentValues.put("doctorName", record.getDoctorName());
        contentValues.put("doctorIcon", record.getDoctorIcon());
        contentValues.put("doctorTitle", record.getDoctorTitle());
        contentValues.put("doctorPhone",record.getDoctorPhone());
        contentValues.put("hospitalId",record.getHospitalId());
        contentValues.put("hospitalName",record.getHospitalName());
        contentValues.put("depts",record.getDepts());
        contentValues.put("videosId",record.getVideoId());
        contentValues.put("videosName",record.getName());
        contentValues.put("videosRsurl",record.getVideoUrl());
        contentValues.put("videosIconurl",record.getIconUrl());
        contentValues.put("videosReadCount",record.getReadCount());
        contentValues.put("videosCreateTime",record.getCreateTime());
        contentValues.put("shareUrl",record.getShareUrl());
        
        // Update the video information
        int results = sqLiteDatabase
                .update(tableName,
                        contentValues,
                        "loginId=? and videosId=?",
                        new String[]{ SessionManager.userId, String.valueOf(record.getVideoId()) });
        // The result is the number of rows changed. Zero means this user has no row with that
        // videosId, and nothing is inserted in that case.
        if (results > 0) {
            logger.debug("Update success.Result is {}.", results);
        }
        // Close the database
        dbHelper.closeDatabase();
        return results;
    }
    
    /**
     * The current user's rows for that doctor are removed.
     */
    public int deleteByDoctorId(String doctorId) {
        // Get the database
        SQLiteDatabase sqLiteDatabase = dbHelper.getDatabase();
        
        logger.debug("Delete data.It is doctorId={}.", doctorId);
        
        // Delete the video information
        int results = sqLiteDatabase.delete(tableName, "loginId=? and doctorId=?", new String[]{SessionManager.userId, doctorId});
        if (results > 0) {
            logger.debug("Delete success.");
        }
        // Close the database
        dbHelper.closeDatabase();
        return results;
    }

    /*
     * The same operations under the names the callers use.
     */
    public List<ContactRecord> findAll() {
        return getAll();
    }

    public List<ContactRecord> findById(String videoId) {
        return getByVideoId(videoId);
    }

    public List<ContactRecord> queryById(String videoId) {
        return getByVideoId(videoId);
    }

    public List<ContactRecord> findByDoctorAndHospital(String doctorId, String hospitalId) {
        return getByDoctorAndHospital(doctorId, hospitalId);
    }

    public int reset() {
        return deleteAll();
    }
}
