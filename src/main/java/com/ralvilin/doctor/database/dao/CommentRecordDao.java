/*
 * Keeps Draft records in the local table "comment_record". Each row holds a draft's question and
 * answer ids, text, local file path, creation time and status. Every write stores
 * SessionManager.userId as loginId, and every query filters on it. Inserts and updates map Draft
 * getters straight to columns. The query methods pass their SQL and bound values to
 * queryVoiceRecords, which maps the rows back into Draft objects.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.discovery.model.Draft;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentRecordDao {
    private static Logger logger = LoggerFactory.getLogger(CommentRecordDao.class);
    private String tableName;
    private DatabaseManager dbHelper;

    public CommentRecordDao() {
        tableName = "comment_record";
        dbHelper = DatabaseManager.getInstance();
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert. The Draft's own id is not
     * written here; updateVoiceRecord later matches rows by the id that the queries read back.
     */
    public long insertVoiceRecord(Draft draft) {
        logger.debug("Add voice record to data.");
        SQLiteDatabase database = dbHelper.getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("loginId", SessionManager.userId);
        contentValues.put("questionId", draft.getQuestionId()); //问题的id
        contentValues.put("answerId", draft.getAnswerId()); //答案的id
        contentValues.put("content", draft.getContent()); //内容
        contentValues.put("localPath", draft.getLocalPath()); //文件的本地路径
        contentValues.put("doctorAndHospitalId", draft.getDoctorAndHospitalId()); //医生医院id
        // The column is creationTime but the property is createTime. queryByCreationTime matches
        // this stored value exactly as a string.
        contentValues.put("creationTime", draft.getCreateTime()); //创建时间
        contentValues.put("status", draft.getState()); //状态

        long result = database.insert(tableName, null, contentValues);
        if (result > 0) {
            logger.debug("Add success.Result is {}.", result);
        }
        dbHelper.closeDatabase();
        return result;
    }

    public List<Draft> queryByStatus(String status) {
        // This query has no order by, and neither do the other two, so callers get rows in
        // whatever order SQLite returns.
        String sql = "select * from " + tableName + " where loginId=? and status=?";
        return queryVoiceRecords(sql,new String[]{SessionManager.userId,status});
    }

    public List<Draft> queryByQuestionIdAndStatus(String questionId,String status){
        String sql = "select * from " + tableName + " where loginId=? and questionId=? and status=?";
        return queryVoiceRecords(sql,new String[]{SessionManager.userId,questionId,status});

    }
    /**
     * Binds selectionArgs to the ? marks in order. Any exception is logged and swallowed, so the
     * caller gets the drafts read before the failure, possibly an empty list, but never null. The
     * cursor and the database are closed in separate try blocks, so a failure in one close does
     * not skip the other.
     */
    private List<Draft> queryVoiceRecords(String sql,String[] selectionArgs) {
        Cursor cursor = null;
        logger.debug("Get data is sql: {}.", sql);
        List<Draft> list = new ArrayList<>();
        try {
            SQLiteDatabase database = dbHelper.getDatabase();
            cursor = database.rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
                Draft draft = new Draft();
                // id is read as an int, the local row id, while creationTime and status stay
                // strings.
                draft.setId(cursor.getInt(cursor.getColumnIndex("id")))
                        .setQuestionId(cursor.getString(cursor.getColumnIndex("questionId"))) //问题的id
                        .setAnswerId(cursor.getString(cursor.getColumnIndex("answerId"))) //答案的id
                        .setContent(cursor.getString(cursor.getColumnIndex("content"))) //内容
                        .setLocalPath(cursor.getString(cursor.getColumnIndex("localPath"))) //文件的本地路径
                        .setDoctorAndHospitalId(cursor.getString(cursor.getColumnIndex("doctorAndHospitalId"))) //医生医院id
                        .setCreateTime(cursor.getString(cursor.getColumnIndex("creationTime"))) //创建时间
                        .setState(cursor.getString(cursor.getColumnIndex("status"))); //状态
                list.add(draft);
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
        return list;
    }
    /**
     * Matches on loginId and the local row id rather than answerId, so the Draft's id must be one
     * read back by a query here. Returns the number of rows changed, which is 0 when this user has
     * no row with that id.
     */
    public int updateVoiceRecord(Draft draft) {
        logger.debug("Update voice record information data.Id is {}.", draft.getId());
        SQLiteDatabase database = dbHelper.getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("loginId", SessionManager.userId);
        contentValues.put("questionId", draft.getQuestionId()); //问题的id
        contentValues.put("answerId", draft.getAnswerId()); //答案的id
        contentValues.put("content", draft.getContent()); //内容
        contentValues.put("localPath", draft.getLocalPath()); //文件的本地路径
        contentValues.put("doctorAndHospitalId", draft.getDoctorAndHospitalId()); //医生医院id
        contentValues.put("creationTime", draft.getCreateTime()); //创建时间
        contentValues.put("status", draft.getState()); //状态
        int result = database.update(tableName, contentValues,
                "loginId=? and id=?", new String[]{SessionManager.userId, String.valueOf(draft.getId())});
        if (result > 0) {
            logger.debug("Update success.Result is {}.", result);
        }
        dbHelper.closeDatabase();
        return result;
    }

    public List<Draft> queryByCreationTime(String creationTime) {
        String sql = "select * from " + tableName + " where loginId=? and creationTime=?";
        return queryVoiceRecords(sql,new String[]{SessionManager.userId,creationTime});
    }

    /*
     * The same operations under the names the callers use.
     */
    public long insert(Draft draft) {
        return insertVoiceRecord(draft);
    }

    public int update(Draft draft) {
        return updateVoiceRecord(draft);
    }

    public List<Draft> queryByCreateTime(String creationTime) {
        return queryByCreationTime(creationTime);
    }

    public List<Draft> queryByQuestionIdAndState(String questionId, String state) {
        return queryByQuestionIdAndStatus(questionId, state);
    }
}
