package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationPicBean;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add consultation picture database operation class.
 */
public class ConsultationPicDao {

    /**
     * Log output.
     */
    private static Logger logger = LoggerFactory.getLogger(ConsultationPicDao.class);

    /**
     * Add consultation picture table name.
     */
    private String tableName = "add_consultation_pics";

    /**
     * database operation entity.
     */
    private DatabaseManager dbHelper = DatabaseManager.getInstance();

    /**
     * Insert consultation picture information into database.
     */
    public long insertConsultationPic(ConsultationPicBean attachment) {

        // The row is written only if a file exists at the content path. Otherwise the database is
        // not opened and -1 is returned.
        logger.debug("Add consultation picture information an data.");

        long result = -1;

        try {
            // A null content path makes the File constructor throw. The exception is caught and
            // logged below, so the caller sees -1.
            File checkFile = new File(attachment.getContent());

            if (checkFile.exists()) {

                SQLiteDatabase db = dbHelper.getDatabase();

                ContentValues values = new ContentValues();
                values.put("loginId", SessionManager.loginId);
                values.put("consultationId", attachment.getConsultationId());
                values.put("content", attachment.getContent());
                values.put("thumbnail", attachment.getThumbnail());
                values.put("type", attachment.getType());
                values.put("status", attachment.getStatus());
                // The bean's index is stored in the indexPic column, and together with
                // consultationId it keys a picture in update and delete.
                values.put("indexPic", attachment.getIndex());
                values.put("fileSize", attachment.getFileSize());

                result = db.insert(tableName, null, values);
                if (result > 0) {

                    logger.debug("Add success.Result is {}.", result);
                }
                dbHelper.closeDatabase();
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }

        return result;
    }

    /**
     * Query add consultation picture information.
     */
    private List<ConsultationPicBean> queryConsultationPics(String sql, String[] params) {

        // Shared reader for the picture queries. It never returns null. Any row error is logged,
        // and the rows read so far are returned.
        logger.debug("Get data is sql: {}.", sql);

        List<ConsultationPicBean> users = new ArrayList<ConsultationPicBean>();

        Cursor cursor = null;

        try {

            SQLiteDatabase db = dbHelper.getDatabase();
            cursor = db.rawQuery(sql, params);

            while (cursor.moveToNext()) {

                ConsultationPicBean record_type = new ConsultationPicBean();
                // type, indexPic and fileSize are parsed from text. A NULL or non-numeric value in
                // any of them throws and ends the loop with a partial list.
                record_type
                        .setConsultationId(cursor.getString(cursor.getColumnIndex("consultationId")))
                        .setContent(cursor.getString(cursor.getColumnIndex("content")))
                        .setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")))
                        .setType(Integer.parseInt(cursor.getString(cursor.getColumnIndex("type"))))
                        .setStatus(cursor.getString(cursor.getColumnIndex("status")))
                        .setIndex(Integer.parseInt(cursor.getString(cursor.getColumnIndex("indexPic"))))
                        .setFileSize(Long.parseLong(cursor.getString(cursor.getColumnIndex("fileSize"))));

                users.add(record_type);
            }
        } catch (Exception e) {
            logger.error("Exception", e);

        } finally {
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
     * Query add consultation pictures information by consultation id.
     */
    public List<ConsultationPicBean> queryPicsByConsultation(String consultationId) {

        // All pictures of one consultation for the current login, in no stated order.
        String sql = "select * from " + tableName + " where loginId=? and consultationId=?";

        return queryConsultationPics(sql,
                new String[] { SessionManager.loginId, consultationId });
    }

    /**
     * Query add consultation picture information by consultation id and file
     * index.
     */
    public List<ConsultationPicBean> queryPicsByConsultationAndIndex(String consultationId, int index) {

        // index is bound as its decimal text, so index 3 is passed as "3".
        String sql = "select * from " + tableName
                + " where loginId=? and consultationId=? and indexPic=?";

        return queryConsultationPics(sql, new String[] { SessionManager.loginId, consultationId,
                String.valueOf(index) });
    }

    /**
     * Query add consultation picture information by consultation id and upload
     * status.
     */
    public List<ConsultationPicBean> queryPicsByConsultationAndStatus(String consultationId, String status) {

        String sql = "select * from " + tableName
                + " where loginId=? and consultationId=? and status=?";

        return queryConsultationPics(sql,
                new String[] { SessionManager.loginId, consultationId, status });
    }

    /**
     * Update add consultation picture information; deletes the record when
     * its file no longer exists.
     */
    public int updateConsultationPic(ConsultationPicBean attachment) {

        // The update runs only when the file at the content path still exists. Rows are matched on
        // loginId, consultationId and indexPic.
        logger.debug("Update consultation pictures information data.Consultation id and index is {} and {}.",
                attachment.getConsultationId(), attachment.getIndex());

        // The result stays -1 when the file is missing or an exception is caught. It is a row
        // count only on the update path.
        int result = -1;
        File checkFile;
        try {
            checkFile = new File(attachment.getContent());
            if (checkFile.exists()) {

                SQLiteDatabase db = dbHelper.getDatabase();

                ContentValues values = new ContentValues();

                // loginId is not in the value set, so the owner of a matched row is left as
                // stored.
                values.put("consultationId", attachment.getConsultationId());
                values.put("content", attachment.getContent());
                values.put("thumbnail", attachment.getThumbnail());
                values.put("type", attachment.getType());
                values.put("status", attachment.getStatus());
                values.put("indexPic", attachment.getIndex());
                values.put("fileSize", attachment.getFileSize());

                result = db.update(
                        tableName,
                        values,
                        "loginId=? and consultationId=? and indexPic=?",
                        new String[] { SessionManager.loginId,
                                String.valueOf(attachment.getConsultationId()), String.valueOf(attachment.getIndex()) });

                if (result > 0) {

                    logger.debug("Update success.Result is {}.", result);
                }

                dbHelper.closeDatabase();
            } else {
                deleteConsultationPic(attachment.getId(), attachment.getIndex());
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }

        return result;
    }

    /**
     * Delete consultation pictures by consultation id.
     */
    public int deleteConsultationPics(String consultationId) {

        SQLiteDatabase db = dbHelper.getDatabase();

        logger.debug("Delete data.It is Consultation id={}.", consultationId);

        int result = db.delete(tableName, "consultationId=?", new String[] { consultationId });
        if (result > 0) {

            logger.debug("Delete success.");
        }

        dbHelper.closeDatabase();

        return result;
    }

    /**
     * Delete consultation picture by index.
     */
    public int deleteConsultationPic(String consultationId, int index) {

        SQLiteDatabase db = dbHelper.getDatabase();

        logger.debug("Delete data.It is Consultation id={} and index={}.", consultationId, index);

        int result = db.delete(tableName, "consultationId=? and indexPic=?", new String[] {
                consultationId, String.valueOf(index) });
        if (result > 0) {

            logger.debug("Delete success.");
        }

        dbHelper.closeDatabase();

        return result;
    }
}
