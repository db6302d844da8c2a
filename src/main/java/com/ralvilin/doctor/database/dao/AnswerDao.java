/*
 * Stores and reads answer records in the local SQLite table "answers", mapping each Answer2 field
 * to a column of the same or similar name. Every insert, update and query carries
 * SessionManager.userId as loginId, so each logged-in user keeps and sees only their own rows.
 * Writes build a ContentValues from the object and call the database directly. All reads go
 * through querysData, which runs a raw query and turns each row back into an Answer2. Each method
 * takes the database from the shared DatabaseManager and calls closeDatabase before returning.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.discovery.model.Answer2;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnswerDao {
    private static Logger logger = LoggerFactory.getLogger(AnswerDao.class);

    /**
     * Always "answers", set in the constructor and concatenated into every SQL string and insert
     * or update call below.
     */
    private String tableName;
    private DatabaseManager dbHelper;

    public AnswerDao() {
        tableName = "answers";
        dbHelper = DatabaseManager.getInstance();
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, or -1 when the insert fails, so success is
     * only logged for a positive id. loginId comes from the session, not from the Answer2.
     */
    public long insertAnswer(Answer2 answer2) {
        logger.debug("Add answers information data.Question id is {} and answer id is {}.",
                answer2.getQuestionId(), answer2.getAnswerId());
        SQLiteDatabase database = dbHelper.getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("loginId", SessionManager.userId);
        contentValues.put("questionId", answer2.getQuestionId()); //问题的id
        contentValues.put("answerId", answer2.getAnswerId()); //答案的id
        contentValues.put("content", answer2.getContent()); //回答内容
        contentValues.put("doctorId", answer2.getDoctorId()); //回答者医生id
        contentValues.put("doctorName", answer2.getDoctorName()); //回答者醫生名
        contentValues.put("iconUrl", answer2.getIconUrl()); //回答者头像url
        contentValues.put("info", answer2.getInfo()); //回答者简介
        contentValues.put("title", answer2.getTitle()); //回答者职称
        contentValues.put("hospitalId", answer2.getHospitalId()); //回答者医院id
        contentValues.put("hospitalName", answer2.getHospitalName()); //回答者医院名
        contentValues.put("creationTime", answer2.getCreationTime()); //回答时间
        contentValues.put("mediaType", answer2.getMediaType()); //声音类型
        contentValues.put("mediaUrl", answer2.getMediaUrl()); //语音url
        contentValues.put("subCount", answer2.getSubCount()); //追问数
        contentValues.put("doctorAndHospitalId", answer2.getDoctorAndHospitalId()); //回答者id+回答者医院id
        contentValues.put("localPath", answer2.getLocalPath());//语音本地路径
        long result = database.insert(tableName, null, contentValues);
        if (result > 0) {
            logger.debug("Add success.Result is {}.", result);
        }
        dbHelper.closeDatabase();
        return result;
    }

    /**
     * Lists one question's answers for the current user, oldest first by creationTime.
     */
    public List<Answer2> queryByQuestionId(String id) {
        String sql = "select * from " + tableName
                + " where loginId=? and questionId=? " +
                "order by creationTime asc";
        return querysData(sql, new String[]{SessionManager.userId, id});
    }



    public List<Answer2> queryByAnswerIds(String[] answerIds) {

        // The IN list gets one placeholder per id, so three ids give "answerId in (?,?,?)". The
        // ids themselves are bound as arguments, not pasted into the SQL.
        String sql = "select * from " + tableName + " where loginId=? and answerId in"+" ("
               +  buildPlaceholders(answerIds.length)

               +")"+ " " +
                " order by creationTime asc";
        // params holds loginId first, then the ids shifted by one place to match the placeholder
        // order: ids {a,b,c} give {userId, a, b, c}. A null array throws at answerIds.length.
        String[] params=new String[answerIds.length+1];
        params[0]= SessionManager.userId;
        for (int i = 1; i <params.length ; i++) {
            params[i]=answerIds[i-1];
        }

        return querysData(sql, params);
    }

    /**
     * Rewrites every column, loginId included, of the rows whose loginId and answerId match
     * answer2. Returns how many rows changed, so 0 means this user has no stored answer with that
     * answerId; nothing is inserted in that case.
     */
    public int updateAnswer(Answer2 answer2) {
        logger.debug("Update answers information data.Question id is {} and answer id is {}.",
                answer2.getQuestionId(), answer2.getAnswerId());
        SQLiteDatabase database = dbHelper.getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("loginId", SessionManager.userId);
        contentValues.put("questionId", answer2.getQuestionId()); //问题的id
        contentValues.put("answerId", answer2.getAnswerId()); //答案的id
        contentValues.put("content", answer2.getContent()); //回答内容
        contentValues.put("doctorId", answer2.getDoctorId()); //回答者医生id
        contentValues.put("doctorName", answer2.getDoctorName()); //回答者醫生名
        contentValues.put("iconUrl", answer2.getIconUrl()); //回答者头像url
        contentValues.put("info", answer2.getInfo()); //回答者简介
        contentValues.put("title", answer2.getTitle()); //回答者职称
        contentValues.put("hospitalId", answer2.getHospitalId()); //回答者医院id
        contentValues.put("hospitalName", answer2.getHospitalName()); //回答者医院名
        contentValues.put("creationTime", answer2.getCreationTime()); //回答时间
        contentValues.put("mediaType", answer2.getMediaType()); //声音类型
        contentValues.put("mediaUrl", answer2.getMediaUrl()); //语音url
        contentValues.put("subCount", answer2.getSubCount()); //追问数
        contentValues.put("doctorAndHospitalId", answer2.getDoctorAndHospitalId()); //回答者id+回答者医院id
        contentValues.put("localPath", answer2.getLocalPath());

        int result = database.update(tableName, contentValues,
                "loginId=? and answerId=?",
                new String[]{SessionManager.userId, String.valueOf(answer2.getAnswerId())});
        if (result > 0) {
            logger.debug("Update success.Result is {}.", result);
        }
        dbHelper.closeDatabase();
        return result;
    }


    /**
     * Matches the combined doctorAndHospitalId column exactly, oldest first.
     */
    public List<Answer2> queryByDoctorAndHospitalId(String id) {
        String sql = "select * from " + tableName
                + " where loginId=? and doctorAndHospitalId=? " +
                "order by creationTime asc";
        String whereString[] = new String[2];
        whereString[0] = SessionManager.userId;
        whereString[1] = id;

        return querysData(sql, whereString);
    }

    /**
     * Shared reader for every query. It binds whereString to the ? marks in order and builds one
     * Answer2 per row. Any exception is logged and swallowed, so the caller gets the rows read
     * before the failure, possibly an empty list, but never null.
     */
    private List<Answer2> querysData(String sql, String[] whereString) {
        logger.debug("Get data is sql: {}.", sql);
        List<Answer2> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getDatabase();
            cursor = database.rawQuery(sql, whereString);
            while (cursor.moveToNext()) {
                Answer2 answer2 = new Answer2();
                // id is read as text here. creationTime and subCount are parsed from strings, so a
                // null or non-numeric value throws NumberFormatException and ends the loop early
                // through the catch below.
                answer2.setId(cursor.getString(cursor.getColumnIndex("id")))
                        .setQuestionId(cursor.getString(cursor.getColumnIndex("questionId"))) //问题的id
                        .setAnswerId(cursor.getString(cursor.getColumnIndex("answerId"))) //答案的id
                        .setContent(cursor.getString(cursor.getColumnIndex("content"))) //回答内容
                        .setDoctorId(cursor.getString(cursor.getColumnIndex("doctorId")))  //回答者医生id
                        .setDoctorName(cursor.getString(cursor.getColumnIndex("doctorName"))) //回答者醫生名
                        .setIconUrl(cursor.getString(cursor.getColumnIndex("iconUrl"))) //回答者头像url
                        .setInfo(cursor.getString(cursor.getColumnIndex("info"))) //回答者简介
                        .setTitle(cursor.getString(cursor.getColumnIndex("title"))) //回答者职称
                        .setHospitalId(cursor.getString(cursor.getColumnIndex("hospitalId"))) //回答者医院id
                        .setHospitalName(cursor.getString(cursor.getColumnIndex("hospitalName"))) //回答者医院名
                        .setCreationTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("creationTime")))) //回答时间
                        .setMediaType(cursor.getString(cursor.getColumnIndex("mediaType"))) //声音类型
                        .setMediaUrl(cursor.getString(cursor.getColumnIndex("mediaUrl"))) //语音url
                        .setSubCount(Integer.parseInt(cursor.getString(cursor.getColumnIndex("subCount")))) //追问数
                        .setDoctorAndHospitalId(cursor.getString(cursor.getColumnIndex("doctorAndHospitalId")))
                        .setLocalPath(cursor.getString(cursor.getColumnIndex("localPath")));
                list.add(answer2);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            // Cursor and database are closed in separate try blocks, so a failure while closing
            // the cursor still lets closeDatabase run.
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
     * Queries for answers by answer id.
     *
     * @param id
     *            The answer id.
     * @return The list of answers whose answer id is id.
     */
    public List<Answer2> queryByAnswerId(String id) {
        // Unlike the other list queries, this one has no order by, so row order is left to SQLite.
        String sql = "select * from " + tableName + " where loginId=? and answerId=?";
        return querysData(sql, new String[]{SessionManager.userId, id});
    }


    /**
     * Builds a comma-separated list of '?' chars, one for each item  that
     * we're about to use in an SQL statement.
     */
    private String buildPlaceholders(int itemsCount) {
        // Zero or a negative count yields an empty string, which leaves an empty IN list in the
        // caller's SQL.
        if (itemsCount <= 0) {
            return "";
        } else {
            // A capacity of 2n-1 fits n marks and n-1 commas exactly: n=3 gives "?,?,?", which is
            // five characters.
            StringBuilder sb = new StringBuilder((itemsCount * 2) - 1);

            sb.append("?");

            for (int i = 1; i < itemsCount; i++) {
                sb.append(",?");
            }

            return sb.toString();
        }
    }

    /*
     * The same operations under the names the callers use.
     */
    public long insert(Answer2 answer2) {
        return insertAnswer(answer2);
    }

    public int update(Answer2 answer2) {
        return updateAnswer(answer2);
    }

    public List<Answer2> queryById(String answerId) {
        return queryByAnswerId(answerId);
    }

    public List<Answer2> queryByIds(String[] answerIds) {
        return queryByAnswerIds(answerIds);
    }

    /**
     * Answers written by one doctor, oldest first.
     */
    public List<Answer2> queryByDoctorId(String doctorId) {
        // Filters on doctorId alone, unlike queryByDoctorAndHospitalId, so a doctor's answers from
        // every hospital match.
        String sql = "select * from " + tableName
                + " where loginId=? and doctorId=? order by creationTime asc";
        return querysData(sql, new String[]{SessionManager.userId, doctorId});
    }
}
