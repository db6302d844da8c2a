/*
 * Keeps the attachment files of each consultation in add_consultation_pics, one row per file,
 * keyed by user, consultation id and the file's index within the consultation. The insert and
 * update methods first check that the file at the attachment's url exists on disk: an insert of a
 * missing file writes nothing and returns -1, and an update of a missing file deletes the stored
 * row instead. Queries share one helper that maps cursor rows into CaseAttachment objects. All SQL
 * is limited to SessionManager.userId, and each operation closes the database through
 * DatabaseManager when it has used it.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.add_consultation.bean.CaseAttachment;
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
    public long insertConsultationPic(CaseAttachment attachment) {

        logger.debug("Add consultation picture information an data.");

        // Starts at -1 so a missing file or a caught exception returns the same value as a failed
        // insert.
        long result = -1;

        try {
            // new File throws NullPointerException for a null url, which the catch below turns
            // into a -1 result.
            File checkFile = new File(attachment.getUrl());

            // The existence check comes before getDatabase, so when the file is absent the
            // database is neither fetched nor closed.
            if (checkFile.exists()) {

                SQLiteDatabase db = dbHelper.getDatabase();

                ContentValues values = new ContentValues();
                values.put("loginId", SessionManager.userId);
                values.put("consultationId", attachment.getConsultationId());
                // Columns and bean properties differ in name: url is stored in content, fileName
                // in thumbnail and position in indexPic; queryConsultationPics maps them back the
                // same way.
                values.put("content", attachment.getUrl());
                values.put("thumbnail", attachment.getFileName());
                values.put("type", attachment.getType());
                values.put("status", attachment.getStatus());
                values.put("indexPic", attachment.getPosition());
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
    private List<CaseAttachment> queryConsultationPics(String sql, String[] params) {

        logger.debug("Get data is sql: {}.", sql);

        // Never returns null: the list is empty when nothing matches and holds the rows mapped so
        // far when an exception is caught.
        List<CaseAttachment> users = new ArrayList<CaseAttachment>();

        Cursor cursor = null;

        try {

            SQLiteDatabase db = dbHelper.getDatabase();
            cursor = db.rawQuery(sql, params);

            while (cursor.moveToNext()) {

                CaseAttachment record_type = new CaseAttachment();
                // type, indexPic and fileSize are read as text and parsed, so a null or
                // non-numeric value in any of them throws, stops the loop, and leaves only the
                // earlier rows in the list.
                record_type
                        .setConsultationId(cursor.getString(cursor.getColumnIndex("consultationId")))
                        .setUrl(cursor.getString(cursor.getColumnIndex("content")))
                        .setFileName(cursor.getString(cursor.getColumnIndex("thumbnail")))
                        .setType(Integer.parseInt(cursor.getString(cursor.getColumnIndex("type"))))
                        .setStatus(cursor.getString(cursor.getColumnIndex("status")))
                        .setPosition(Integer.parseInt(cursor.getString(cursor.getColumnIndex("indexPic"))))
                        .setFileSize(Long.parseLong(cursor.getString(cursor.getColumnIndex("fileSize"))));

                users.add(record_type);
            }
        } catch (Exception e) {
            // Logged and not rethrown, so callers see a short or empty list instead of an error.
            logger.error("Exception", e);

        } finally {
            // Cursor and database are closed in separate try blocks so a failure closing the
            // cursor does not skip closeDatabase.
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
    public List<CaseAttachment> queryPicsByConsultation(String consultationId) {

        String sql = "select * from " + tableName + " where loginId=? and consultationId=?";

        // Returns every stored file of the consultation in the order SQLite yields them, since no
        // ORDER BY is given.
        return queryConsultationPics(sql,
                new String[] { SessionManager.userId, consultationId });
    }

    /**
     * Query add consultation picture information by consultation id and file
     * index.
     */
    public List<CaseAttachment> queryPicsByConsultationAndIndex(String consultationId, int index) {

        String sql = "select * from " + tableName
                + " where loginId=? and consultationId=? and indexPic=?";

        // rawQuery accepts only string arguments, so the index is passed as its decimal text, for
        // example 3 as "3".
        return queryConsultationPics(sql, new String[] { SessionManager.userId, consultationId,
                String.valueOf(index) });
    }

    /**
     * Query add consultation picture information by consultation id and upload
     * status.
     */
    public List<CaseAttachment> queryPicsByConsultationAndStatus(String consultationId, String status) {

        String sql = "select * from " + tableName
                + " where loginId=? and consultationId=? and status=?";

        // status must match the stored text exactly; an empty list means no file of the
        // consultation has that status.
        return queryConsultationPics(sql,
                new String[] { SessionManager.userId, consultationId, status });
    }

    /**
     * Update add consultation picture information; deletes the record when
     * its file no longer exists.
     */
    public int updateConsultationPic(CaseAttachment attachment) {

        logger.debug("Update consultation pictures information data.Consultation id and index is {} and {}.",
                attachment.getConsultationId(), attachment.getPosition());

        // -1 is returned for a caught exception and also after the row is deleted because its file
        // is gone, so callers cannot tell these cases from the value alone.
        int result = -1;
        File checkFile;
        try {
            checkFile = new File(attachment.getUrl());
            if (checkFile.exists()) {

                SQLiteDatabase db = dbHelper.getDatabase();

                ContentValues values = new ContentValues();

                // loginId is not in these values, so the row keeps its owner; consultationId and
                // indexPic are written back with the values they are matched on.
                values.put("consultationId", attachment.getConsultationId());
                values.put("content", attachment.getUrl());
                values.put("thumbnail", attachment.getFileName());
                values.put("type", attachment.getType());
                values.put("status", attachment.getStatus());
                values.put("indexPic", attachment.getPosition());
                values.put("fileSize", attachment.getFileSize());

                // Matches one file slot by user, consultation and index; result is the number of
                // rows changed, 0 if that slot is not stored.
                result = db.update(
                        tableName,
                        values,
                        "loginId=? and consultationId=? and indexPic=?",
                        new String[] { SessionManager.userId,
                                String.valueOf(attachment.getConsultationId()), String.valueOf(attachment.getPosition()) });

                if (result > 0) {

                    logger.debug("Update success.Result is {}.", result);
                }

                dbHelper.closeDatabase();
            } else {
                // deleteConsultationPic gets and closes the database itself; its row count is not
                // used and result stays -1.
                deleteConsultationPic(attachment.getConsultationId(), attachment.getPosition());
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

        // Removes every attachment row of the consultation for the current user and returns how
        // many were deleted, 0 when there were none.
        int result = db.delete(tableName, "loginId=? and consultationId=?", new String[] { SessionManager.userId, consultationId });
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

        // Only the row at this index is removed; the other rows keep their indexPic values and are
        // not renumbered.
        int result = db.delete(tableName, "loginId=? and consultationId=? and indexPic=?", new String[] {
                SessionManager.userId, consultationId, String.valueOf(index) });
        if (result > 0) {

            logger.debug("Delete success.");
        }

        dbHelper.closeDatabase();

        return result;
    }

    /*
     * The same operations under the names the callers use.
     */
    public long insert(CaseAttachment attachment) {
        // Each alias below forwards its arguments unchanged; findBySeqNumber takes the same index
        // that is stored in indexPic.
        return insertConsultationPic(attachment);
    }

    public long insertAttachment(CaseAttachment attachment) {
        return insertConsultationPic(attachment);
    }

    public long saveAttachment(CaseAttachment attachment) {
        return insertConsultationPic(attachment);
    }

    public int update(CaseAttachment attachment) {
        return updateConsultationPic(attachment);
    }

    public int updateAttachment(CaseAttachment attachment) {
        return updateConsultationPic(attachment);
    }

    public List<CaseAttachment> queryByConsultationId(String consultationId) {
        return queryPicsByConsultation(consultationId);
    }

    public List<CaseAttachment> findByConsultationId(String consultationId) {
        return queryPicsByConsultation(consultationId);
    }

    public List<CaseAttachment> queryAttachments(String consultationId) {
        return queryPicsByConsultation(consultationId);
    }

    public List<CaseAttachment> findAttachments(String consultationId) {
        return queryPicsByConsultation(consultationId);
    }

    public List<CaseAttachment> findBySeqNumber(String consultationId, int index) {
        return queryPicsByConsultationAndIndex(consultationId, index);
    }

    public List<CaseAttachment> findByStatus(String consultationId, String status) {
        return queryPicsByConsultationAndStatus(consultationId, status);
    }

    public int deleteByConsultationId(String consultationId) {
        return deleteConsultationPics(consultationId);
    }

    public int deleteAttachments(String consultationId) {
        return deleteConsultationPics(consultationId);
    }
}
