/*
 * Caches doctor detail pages as DoctorDetailBuilder rows in "doctors_page_info", keyed by session
 * loginId and doctorId. insert adds a row and update rewrites all rows with the builder's id.
 * findByDoctorId reads them back through the query helper. The three places map the same thirteen
 * columns, and query parses joinConsultation and videoCount from text with Integer.parseInt. Each
 * public method fetches the shared database and closes it before returning.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.contacts.bean.DoctorDetailBuilder;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamMemberDao {
    private static Logger logger = LoggerFactory.getLogger(TeamMemberDao.class);
    private String tableName = "doctors_page_info";

    /**
     * Shared singleton; getDatabase and closeDatabase are paired in every method.
     */
    private DatabaseManager dbManager = DatabaseManager.getInstance();

    /**
     * Builds one DoctorDetailBuilder per row. Any exception, including a NumberFormatException
     * from the counts, is logged and ends the loop, so the caller gets the rows read before it.
     */
    private List<DoctorDetailBuilder> query(String sql, String[] selectionArgs) {
        logger.debug("Get data is sql: {}.", sql);
        Cursor cursor = null;
        List<DoctorDetailBuilder> list = new ArrayList<>();
        try {
            cursor = dbManager.getDatabase().rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
                DoctorDetailBuilder doctorDetail = new DoctorDetailBuilder();
                // The mapping mirrors insert and update. Change all three places together. A null
                // or non-numeric joinConsultation or videoCount makes Integer.parseInt throw, which
                // ends the read.
                doctorDetail.setId(cursor.getString(cursor.getColumnIndex("doctorId")))
                        .setName(cursor.getString(cursor.getColumnIndex("doctorName")))
                        .setAvatar(cursor.getString(cursor.getColumnIndex("doctorIcon")))
                        .setTitle(cursor.getString(cursor.getColumnIndex("doctorTitle")))
                        .setPhone(cursor.getString(cursor.getColumnIndex("doctorPhone")))
                        .setHospitalId(cursor.getString(cursor.getColumnIndex("hospitalId")))
                        .setHospitalName(cursor.getString(cursor.getColumnIndex("hospitalName")))
                        .setDepts(cursor.getString(cursor.getColumnIndex("depts")))
                        .setInfo(cursor.getString(cursor.getColumnIndex("info")))
                        .setDiseases(cursor.getString(cursor.getColumnIndex("diseases")))
                        .setJoinConsultation(Integer.parseInt(cursor.getString(cursor.getColumnIndex("joinConsultation"))))
                        .setVideoCount(Integer.parseInt(cursor.getString(cursor.getColumnIndex("videoCount"))))
                        .setVideos(cursor.getString(cursor.getColumnIndex("videos")));
                list.add(doctorDetail);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            // The cursor and database are closed separately, so a failing cursor close does not
            // skip closeDatabase.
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
        // Empty when no row matches or when the first row could not be parsed.
        return list;
    }


    /**
     * @return
     * long the inserted row ID. If inserting a row failed then -1 is returned
     */
    public long insert(DoctorDetailBuilder doctorDetailBuilder) {
        logger.debug("Add team members information an data.");
        SQLiteDatabase sqLiteDatabase = dbManager.getDatabase();
        ContentValues contentValues = new ContentValues();
        // loginId comes from the session, so findByDoctorId and update reach this row only while
        // the same user is logged in.
        contentValues.put("loginId", SessionManager.userId);
        contentValues.put("doctorId", doctorDetailBuilder.getId());
        contentValues.put("doctorName", doctorDetailBuilder.getName());
        contentValues.put("doctorIcon", doctorDetailBuilder.getAvatar());
        contentValues.put("doctorTitle", doctorDetailBuilder.getTitle());
        contentValues.put("doctorPhone", doctorDetailBuilder.getPhone());
        contentValues.put("hospitalId", doctorDetailBuilder.getHospitalId());
        contentValues.put("hospitalName", doctorDetailBuilder.getHospitalName());
        contentValues.put("depts", doctorDetailBuilder.getDepts());
        contentValues.put("info", doctorDetailBuilder.getInfo());
        contentValues.put("diseases", doctorDetailBuilder.getDiseases());
        // Both counts must read back as digit text, because query parses them with
        // Integer.parseInt; for example 5 is read back as "5" and parsed to 5.
        contentValues.put("joinConsultation", doctorDetailBuilder.getJoinConsultation());
        contentValues.put("videoCount", doctorDetailBuilder.getVideoCount());
        contentValues.put("videos", doctorDetailBuilder.getVideos());

        // No uniqueness check on doctorId: inserting the same doctor twice gives two rows, and
        // both are returned and both are rewritten by update.
        long result = sqLiteDatabase.insert(tableName, null, contentValues);
        if (result > 0) {
            logger.debug("Add success.Result is {}.", result);
        }
        dbManager.closeDatabase();
        return result;
    }

    /**
     * Placeholders bind userId, then doctorId; the list holds one entry per stored row for that
     * doctor.
     */
    public List<DoctorDetailBuilder> findByDoctorId(String doctorId) {
        return query("select * from " + tableName + " where loginId=? and doctorId=?", new String[]{SessionManager.userId, doctorId});
    }

    public int update(DoctorDetailBuilder doctorDetailBuilder) {
        logger.debug("Update team members information data.Doctor id is {}.", doctorDetailBuilder.getId());
        SQLiteDatabase sqLiteDatabase = dbManager.getDatabase();
        ContentValues contentValues = new ContentValues();
        // doctorId is rewritten with the same value used in the filter below, so the key is
        // unchanged; loginId is not written.
        contentValues.put("doctorId", doctorDetailBuilder.getId());
        contentValues.put("doctorName", doctorDetailBuilder.getName());
        contentValues.put("doctorIcon", doctorDetailBuilder.getAvatar());
        contentValues.put("doctorTitle", doctorDetailBuilder.getTitle());
        contentValues.put("doctorPhone", doctorDetailBuilder.getPhone());
        contentValues.put("hospitalId", doctorDetailBuilder.getHospitalId());
        contentValues.put("hospitalName", doctorDetailBuilder.getHospitalName());
        contentValues.put("depts", doctorDetailBuilder.getDepts());
        contentValues.put("info", doctorDetailBuilder.getInfo());
        contentValues.put("diseases", doctorDetailBuilder.getDiseases());
        contentValues.put("joinConsultation", doctorDetailBuilder.getJoinConsultation());
        contentValues.put("videoCount", doctorDetailBuilder.getVideoCount());
        contentValues.put("videos", doctorDetailBuilder.getVideos());

        // Matches only rows whose stored doctorId equals the text of getId(). Returns the number
        // of rows changed, 0 when none match; update never inserts.
        int result = sqLiteDatabase.update(tableName, contentValues, "loginId=? and doctorId=?", new String[]{SessionManager.userId, String.valueOf(doctorDetailBuilder.getId())});
        if (result > 0) {
            logger.debug("Update success.Result is {}.", result);
        }
        dbManager.closeDatabase();
        return result;
    }

}
