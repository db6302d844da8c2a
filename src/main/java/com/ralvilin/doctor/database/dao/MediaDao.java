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
                // Each column goes to the field of the same name, except thumbnail, which goes to
                // thumbnailUrl. Insert and update use the same mapping, so all three must change
                // together.
                media
                        .setId(cursor.getInt(cursor.getColumnIndex("id")))
                        .setMediaId(cursor.getString(cursor.getColumnIndex("mediaId")))
                        .setConsultationId(cursor.getString(cursor.getColumnIndex("consultationId")))
                        .setThumbnailUrl(cursor.getString(cursor.getColumnIndex("thumbnail")))
                        .setSize(cursor.getString(cursor.getColumnIndex("size")))
                        .setName(cursor.getString(cursor.getColumnIndex("name")))
                        .setDescription(cursor.getString(cursor.getColumnIndex("description")))
                        .setType(cursor.getString(cursor.getColumnIndex("type")))
                        .setContent(cursor.getString(cursor.getColumnIndex("content")))
                        .setFileLabel(cursor.getString(cursor.getColumnIndex("fileLabel")))
                        .setPatientId(cursor.getString(cursor.getColumnIndex("patientId")))
                        .setCompressImg(cursor.getString(cursor.getColumnIndex("compressImg")));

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

        // id is not written here. Update later finds rows by that column through id.
        contentValues.put("loginId", SessionManager.userId);
        contentValues.put("mediaId", media.getMediaId());
        contentValues.put("consultationId", media.getConsultationId());
        contentValues.put("thumbnail", media.getThumbnailUrl());
        contentValues.put("size", media.getSize());
        contentValues.put("name", media.getName());
        contentValues.put("description", media.getDescription());
        contentValues.put("type", media.getType());
        contentValues.put("content", media.getContent());
        contentValues.put("fileLabel", media.getFileLabel());
        contentValues.put("patientId", media.getPatientId());
        contentValues.put("compressImg",media.getCompressImg());
        
        // This is the new row id, or -1 if rejected. This method does not set the id on media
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
        // The update is keyed on loginId and id. The media's id must therefore hold the row id
        // read back by query.
        logger.debug("Update media information data.Id is {}.", media.getId());
        
        // Get the database
        SQLiteDatabase sqLiteDatabase = dbHelper.getDatabase();
        
        ContentValues contentValues = new ContentValues();
        // loginId is left out, so the row keeps its owner.
        contentValues.put("mediaId", media.getMediaId());
        contentValues.put("consultationId", media.getConsultationId());
        contentValues.put("thumbnail", media.getThumbnailUrl());
        contentValues.put("size", media.getSize());
        contentValues.put("name", media.getName());
        contentValues.put("description", media.getDescription());
        contentValues.put("type", media.getType());
        contentValues.put("content", media.getContent());
        contentValues.put("fileLabel", media.getFileLabel());
        contentValues.put("patientId", media.getPatientId());
        contentValues.put("compressImg",media.getCompressImg());
        
        // Update the media information
        int results = sqLiteDatabase
                .update(tableName,
                        contentValues,
                        "loginId=? and id=?",
                        new String[]{ SessionManager.userId, String.valueOf(media.getId()) });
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
