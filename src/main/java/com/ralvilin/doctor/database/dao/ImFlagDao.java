package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.conversation.bean.ListenState;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ImFlagDao class is Data base dao.
 * It opens the database through DatabaseManager and reads and writes the IM flag table.
 */
public class ImFlagDao {
    
    /**
     * A static logger shared by all instances of this dao.
     */
    private static Logger logger = LoggerFactory.getLogger(ImFlagDao.class);
    
    private DatabaseManager dbHelper;
    
    private String tableName = "get_im_flag";
    
    public ImFlagDao() {
        dbHelper = DatabaseManager.getInstance();
    }
    
    /**
     * Data base query.
     *
     * @param sql  query sql command
     * @param args List of args
     * @return List of flag states.
     */
    
    private List<ListenState> query(String sql, String[] args) {
        // Errors are logged and swallowed. The result holds the rows read before the failure, or
        // is empty; it is never null.
        logger.debug("Get data is sql: {}.", sql);
        
        Cursor cursor = null;
        List<ListenState> listenStates = new ArrayList<ListenState>();// Save the search result
        try {
            // Execute the query
            cursor = dbHelper.getDatabase().rawQuery(sql, args);
            while (cursor.moveToNext()) {
                ListenState listenState = new ListenState();
                // The flag is stored as the text "true" or "false". Boolean.parseBoolean reads
                // anything other than "true" in any case, including null, as false.
                listenState
                        .setConsultationId(cursor.getString(cursor.getColumnIndex("consultationId")))
                        .setListened(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("flag"))));
                listenStates.add(listenState);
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
        
        return listenStates;
    }
    
    
    /**
     * Update the flag of all rows of the logged-in user.
     *
     * @param flag flag value
     * @return int value.
     */
    public int updateFlag(boolean flag) {
        // Every row of the session user gets the same flag, whatever its consultation.
        logger.debug("Update information data.");
        
        // Get the database
        SQLiteDatabase sqLiteDatabase = dbHelper.getDatabase();
        
        ContentValues contentValues = new ContentValues();
        
        // loginId is rewritten with the same value the where clause matches on, so ownership does
        // not change.
        contentValues.put("loginId", SessionManager.userId);
        // The value is stored as text so that query can read it back with Boolean.parseBoolean.
        contentValues.put("flag",String.valueOf(flag));
        
        // Update the flag information
        int results = sqLiteDatabase.update(tableName,
                contentValues,
                "loginId=?",
                new String[]{SessionManager.userId});
        if (results > 0) {
            logger.debug("Update success.Result is {}.", results);
        }
        // Close the database
        dbHelper.closeDatabase();
        
        return results;
    }
    
    /**
     * Data base insert.
     *
     * @param listenState flag information
     * @return long result value.
     */
    public long insert(ListenState listenState) {
        logger.debug("Add information an data.");
        
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getDatabase();
        
        ContentValues contentValues = new ContentValues();
        
        contentValues.put("loginId", SessionManager.userId);
        contentValues.put("consultationId", listenState.getConsultationId());
        contentValues.put("flag",String.valueOf(listenState.isListened()));
        
        // This is the row id, or -1 on failure. No existing row is looked up first, so the caller
        // decides between insert and update.
        long results = sqLiteDatabase.insert(tableName, null, contentValues);
        if (results > 0) {
            logger.debug("Add success.Result is {}.", results);
        }
        // Close the database
        dbHelper.closeDatabase();
        return results;
    }
    
    /**
     * A list is returned because nothing stops insert from adding more than one row for the same
     * consultation.
     */
    public List<ListenState> getByConsultationId(String consultationId) {
        String sql = "select * from " + tableName + " where loginId=? and consultationId=?";
        
        return query(sql, new String[]{ SessionManager.userId, consultationId });
    }
    
    /**
     * Update the flag information of a consultation.
     *
     * @param listenState flag information
     * @return int value.
     */
    public int update(ListenState listenState) {
        logger.debug("Update information data.Consultation id is {}.", listenState.getConsultationId());
        
        // Get the database
        SQLiteDatabase sqLiteDatabase = dbHelper.getDatabase();
        
        ContentValues contentValues = new ContentValues();
        
        contentValues.put("loginId", SessionManager.userId);
        // consultationId is set to the same value the where clause matches on, so the key does not
        // change.
        contentValues.put("consultationId", listenState.getConsultationId());
        contentValues.put("flag",String.valueOf(listenState.isListened()));
        
        // Update the flag information
        int results = sqLiteDatabase
                .update(tableName,
                        contentValues,
                        "loginId=? and consultationId=?",
                        new String[]{ SessionManager.userId,
                                String.valueOf(listenState.getConsultationId()) });
        // Zero rows changed means this consultation has no row yet. This method never inserts one.
        if (results > 0) {
            logger.debug("Update success.Result is {}.", results);
        }
        // Close the database
        dbHelper.closeDatabase();
        return results;
    }

    /*
     * The same operations under the names the callers use.
     */
    public List<ListenState> queryByConsultationId(String consultationId) {
        return getByConsultationId(consultationId);
    }

    public List<ListenState> queryByConsultation(String consultationId) {
        return getByConsultationId(consultationId);
    }

    public int setAllListened(boolean flag) {
        return updateFlag(flag);
    }
}
