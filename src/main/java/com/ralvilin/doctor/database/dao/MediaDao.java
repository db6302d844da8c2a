package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationOptions;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MediaDao class is Data base dao.
 * It opens the database through DatabaseManager and reads and writes the medias table.
 */

public class MediaDao {
    
    private static Logger logger = LoggerFactory.getLogger(MediaDao.class);
    
    /**
     * The shared DatabaseManager instance. Every method closes the database through it after use.
     */
    private DatabaseManager dbHelper;
    
    private String tableName = "medias";
    public MediaDao() {
        dbHelper = DatabaseManager.getInstance();
    }
    
    /**
     * Data base query.
     *
     * @param sql  query sql command
     * @param args List of args
     * @return List of medias.
     */
    
    private List<ConsultationOptions> query(String sql, String[] args) {
        // Errors are logged and swallowed. The list holds the rows read before the failure, or is
        // empty; it is never null.
        logger.debug("Get data is sql: {}.", sql);
        
        Cursor cursor = null;
        List<ConsultationOptions> medias = new ArrayList<ConsultationOptions>();// Save the search result
        try {
            // Execute the query
            cursor = dbHelper.getDatabase().rawQuery(sql, args);
            while (cursor.moveToNext()) {
                ConsultationOptions media = new ConsultationOptions();
                // Column names differ from field names: id to sortIndex, mediaId to fileName,
                // consultationId to mimeType, thumbnail to url, size to thumbnail, name to
                // extension, description to owner, type to uploader, content to token, fileLabel
                // to createdAt, patientId to updatedAt and compressImg to remark. Insert and
                // update use the same mapping, so all three must change together.
                media
                        .setSortIndex(cursor.getInt(cursor.getColumnIndex("id")))
                        .setFileName(cursor.getString(cursor.getColumnIndex("mediaId")))
                        .setMimeType(cursor.getString(cursor.getColumnIndex("consultationId")))
                        .setUrl(cursor.getString(cursor.getColumnIndex("thumbnail")))
                        .setThumbnail(cursor.getString(cursor.getColumnIndex("size")))
                        .setExtension(cursor.getString(cursor.getColumnIndex("name")))
                        .setOwner(cursor.getString(cursor.getColumnIndex("description")))
                        .setUploader(cursor.getString(cursor.getColumnIndex("type")))
                        .setToken(cursor.getString(cursor.getColumnIndex("content")))
                        .setCreatedAt(cursor.getString(cursor.getColumnIndex("fileLabel")))
                        .setUpdatedAt(cursor.getString(cursor.getColumnIndex("patientId")))
                        .setRemark(cursor.getString(cursor.getColumnIndex("compressImg")));

                medias.add(media);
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
        
        return medias;
    }
    
    /**
     * Data base insert.
     *
     * @param media media information
     * @return long result value.
     */
    public long insert(ConsultationOptions media) {
        logger.debug("Add media information an data.");
        
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getDatabase();
        
        ContentValues contentValues = new ContentValues();

        // id is not written here. Update later finds rows by that column through sortIndex.
        contentValues.put("loginId", SessionManager.userId);
        contentValues.put("mediaId", media.getFileName());
        contentValues.put("consultationId", media.getMimeType());
        contentValues.put("thumbnail", media.getUrl());
        contentValues.put("size", media.getThumbnail());
        contentValues.put("name", media.getExtension());
        contentValues.put("description", media.getOwner());
        contentValues.put("type", media.getUploader());
        contentValues.put("content", media.getToken());
        contentValues.put("fileLabel", media.getCreatedAt());
        contentValues.put("patientId", media.getUpdatedAt());
        contentValues.put("compressImg",media.getRemark());
        
        // This is the new row id, or -1 if rejected. This method does not set sortIndex on media
        // from the result.
        long results = sqLiteDatabase.insert(tableName, null, contentValues);
        if (results > 0) {
            logger.debug("Add success.Result is {}.", results);
        }
        // Close the database
        dbHelper.closeDatabase();
        return results;
    }
    
    public List<ConsultationOptions> getByConsultationId(String consultationId) {
        String sql = "select * from " + tableName + " where loginId=? and consultationId=?";
        
        // Placeholders bind in order: loginId, consultationId.
        return query(sql, new String[]{ SessionManager.userId,
                consultationId });
    }
    
    public List<ConsultationOptions> getByConsultationAndMedia(String consultationId, String mediaId) {
        String sql = "select * from " + tableName + " where loginId=? and consultationId=? and mediaId=?";
        
        return query(sql, new String[]{ SessionManager.userId,
                consultationId,
                mediaId });
    }
    
    /**
     * type is compared for equality with the stored text, so callers must pass it exactly as
     * insert stored it.
     */
    public List<ConsultationOptions> getByConsultationTypeAndPatient(String consultationId, String type,
                                                                     String patientId) {
        String sql = "select * from " + tableName + " where loginId=? and consultationId=?" +
                " and type=? and patientId=?";
        
        return query(sql, new String[]{
                SessionManager.userId,
                consultationId,
                type,
                patientId});
    }
    
    /**
     * Update the media information.
     *
     * @param media media information
     * @return int value.
     */
    public int update(ConsultationOptions media) {
        // The update is keyed on loginId and id, taken from sortIndex. sortIndex must therefore
        // hold the row id read back by query.
        logger.debug("Update media information data.Id is {}.", media.getSortIndex());
        
        // Get the database
        SQLiteDatabase sqLiteDatabase = dbHelper.getDatabase();
        
        ContentValues contentValues = new ContentValues();
        // loginId is left out, so the row keeps its owner.
        contentValues.put("mediaId", media.getFileName());
        contentValues.put("consultationId", media.getMimeType());
        contentValues.put("thumbnail", media.getUrl());
        contentValues.put("size", media.getThumbnail());
        contentValues.put("name", media.getExtension());
        contentValues.put("description", media.getOwner());
        contentValues.put("type", media.getUploader());
        contentValues.put("content", media.getToken());
        contentValues.put("fileLabel", media.getCreatedAt());
        contentValues.put("patientId", media.getUpdatedAt());
        contentValues.put("compressImg",media.getRemark());
        
        // Update the media information
        int results = sqLiteDatabase
                .update(tableName,
                        contentValues,
                        "loginId=? and id=?",
                        new String[]{ SessionManager.userId, String.valueOf(media.getSortIndex()) });
        // Zero means this user has no row with that id. Nothing is inserted in that case.
        if (results > 0) {
            logger.debug("Update success.Result is {}.", results);
        }
        // Close the database
        dbHelper.closeDatabase();
        return results;
    }
    
    /**
     * Only rows whose type equals VIDEO or AUDIO as written qualify.
     */
    public List<ConsultationOptions> getVideosAndAudios(String consultationId) {
        String sql = "select * from " + tableName + " where loginId=? and consultationId=?" +
                " and (type=? or type=?)";
        return query(sql, new String[]{ SessionManager.userId,
                consultationId,
                "VIDEO", "AUDIO" });
    }
    
    public List<ConsultationOptions> getByType(String consultationId, String type) {
        String sql = "select * from " + tableName + " where loginId=? and consultationId=?" +
                " and type=?";
        return query(sql, new String[]{ SessionManager.userId,
                consultationId, type });
    }
    
    /**
     * The seven type placeholders bind to the seven document types below, in order. Adding a type
     * needs both a new placeholder and a new value.
     */
    public List<ConsultationOptions> getDocuments(String consultationId) {
        String sql = "select * from " + tableName + " where loginId=? and consultationId=?" +
                " and (type=? or type=? or type=? or type=? or type=? or type=? or type=?)";
        return query(sql, new String[]{ SessionManager.userId,
                consultationId,
                "DOC", "DOCX",
                "XLS", "XLSX",
                "PPT", "PPTX",
                "PDF" });
    }
    /**
     * Get documents of a patient in a consultation.
     */
    public List<ConsultationOptions> getDocumentsByPatient(String consultationId, String patientId) {
        // Uses the same seven document types as getDocuments, narrowed to one patient.
        // Placeholders bind loginId, consultationId and patientId, then the types.
        String sql = "select * from " + tableName + " where loginId=? and consultationId=? and" +
                " patientId=? and (type=? or type=? or type=? or type=? or type=? or type=? or type=?)";
        return query(sql, new String[]{ SessionManager.userId,
                consultationId,patientId,
                "DOC", "DOCX",
                "XLS", "XLSX",
                "PPT", "PPTX",
                "PDF" });
    }
    /**
     * Get videos and audios of a patient in a consultation.
     */
    public List<ConsultationOptions> getVideosAndAudiosByPatient(String consultationId, String patientId) {
        // Placeholders bind loginId, consultationId and patientId, then VIDEO and AUDIO.
        String sql = "select * from " + tableName + " where loginId=? and consultationId=? and" +
                " patientId=? and (type=? or type=?)";
        return query(sql, new String[]{ SessionManager.userId,
                consultationId, patientId,
                "VIDEO", "AUDIO" });
    }

    /*
     * The same operations under the names the callers use.
     */
    public List<ConsultationOptions> queryByConsultationId(String consultationId) {
        return getByConsultationId(consultationId);
    }

    public List<ConsultationOptions> queryByInfoId(String consultationId) {
        return getByConsultationId(consultationId);
    }

    public List<ConsultationOptions> queryByMedia(String consultationId, String mediaId) {
        return getByConsultationAndMedia(consultationId, mediaId);
    }
}
