/*
 * Stores and reads question records in the "questions" table, always scoped to the current
 * SessionManager.userId kept in the loginId column. Each public method gets the database from the
 * shared DatabaseManager, runs one insert, update or select, and calls closeDatabase() before
 * returning, so no connection is held between calls. Every read goes through queryQuestions, which
 * turns each row into a Question2. Writes build the same set of columns from a Question2's
 * getters. The short alias methods at the end forward to the longer-named ones.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.discovery.model.Question2;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuestionDao {
    private static Logger logger = LoggerFactory.getLogger(QuestionDao.class);
    private String tableName = "questions";
    /**
     * One DatabaseManager instance is shared by every call; each getDatabase() in this class is
     * paired with a closeDatabase() on the same object.
     */
    private DatabaseManager dbManager = DatabaseManager.getInstance();

    /**
     * Runs a parameterized select, binding selectionArgs to the ? marks in order, and maps each
     * row to a Question2 by column name. It never throws: any exception while reading is logged
     * and the list built so far is returned. An empty list can therefore mean either no match or a
     * failure.
     */
    private List<Question2> queryQuestions(String sql, String[] selectionArgs){
        logger.debug("Get data is sql: {}.", sql);
        List<Question2> Questions = new ArrayList<Question2>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbManager.getDatabase();
            cursor = db.rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
                Question2 Question = new Question2();
                // creationTime and subCount are read as text and parsed, so a row whose value is
                // null or not a number throws NumberFormatException here and ends the loop. The id
                // column is read but is never written by insertQuestion or updateQuestion.
                Question.setId(cursor.getString(cursor.getColumnIndex("id")))
                        .setQuestionId(cursor.getString(cursor.getColumnIndex("questionId")))
                        .setRsId(cursor.getString(cursor.getColumnIndex("rsId")))
                        .setContent(cursor.getString(cursor.getColumnIndex("content")))
                        .setDoctorId(cursor.getString(cursor.getColumnIndex("doctorId")))
                        .setDoctorName(cursor.getString(cursor.getColumnIndex("doctorName")))
                        .setIconUrl(cursor.getString(cursor.getColumnIndex("iconUrl")))
                        .setInfo(cursor.getString(cursor.getColumnIndex("info")))
                        .setTitle(cursor.getString(cursor.getColumnIndex("title")))
                        .setHospitalId(cursor.getString(cursor.getColumnIndex("hospitalId")))
                        .setHospitalName(cursor.getString(cursor.getColumnIndex("hospitalName")))
                        .setCreationTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("creationTime"))))
                        .setMediaType(cursor.getString(cursor.getColumnIndex("mediaType")))
                       .setSubCount(Integer.parseInt(cursor.getString(cursor.getColumnIndex("subCount"))))
                        .setDoctorAndHospitalId(cursor.getString(cursor.getColumnIndex("doctorAndHospitalId")))
                        .setFirstAnswers(cursor.getString(cursor.getColumnIndex("firstAnswers")));

                Questions.add(Question);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            // The cursor close and the database close are guarded separately, so a failure closing
            // the cursor still lets closeDatabase() run.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }

            try {
                if (dbManager != null) {
                    dbManager.closeDatabase();
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }

        return Questions;
    }
    /**
     *add a Question
     * @param Question the question to store
     */
    public long insertQuestion(Question2 Question) {
        logger.debug("Add question information an data.");
        SQLiteDatabase db = dbManager.getDatabase();

        // loginId comes from the session, not from the Question2, so the row belongs to whoever is
        // logged in at call time. The id column is not set, and nothing checks for an existing row
        // with the same questionId, so inserting the same question twice leaves two rows.
        ContentValues cv = new ContentValues();
        cv.put("loginId", SessionManager.userId);
        cv.put("questionId", Question.getQuestionId());
        cv.put("rsId",Question.getRsId());
        cv.put("content", Question.getContent());
        cv.put("doctorId", Question.getDoctorId());
        cv.put("doctorName", Question.getDoctorName());
        cv.put("iconUrl", Question.getIconUrl());
        cv.put("info", Question.getInfo());
        cv.put("title", Question.getTitle());
        cv.put("hospitalId", Question.getHospitalId());
        cv.put("hospitalName", Question.getHospitalName());
        cv.put("creationTime", Question.getCreationTime());
        cv.put("mediaType", Question.getMediaType());
        cv.put("subCount", Question.getSubCount());
        cv.put("doctorAndHospitalId", Question.getDoctorAndHospitalId());
        cv.put("firstAnswers", Question.getFirstAnswers());
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; the caller
        // gets that value unchanged.
        long id = db.insert(tableName, null, cv);
        if (id > 0) {
            logger.debug("Add success.Result is {}.", id);
        }

        dbManager.closeDatabase();

        return id;
    }

    /**
     * get Questions of the logged-in user with the given rs id, newest first
     */
    public List<Question2> getQuestionsByRsId(String rsId) {
        String sql = "select * from " + tableName + " where loginId=? and rsId=? order by creationTime desc";
        return queryQuestions(sql,new String[]{SessionManager.userId,rsId});
    }

    /**
     * update a Question data
     * @param Question the question to update
     */
    public int updateQuestion(Question2 Question) {
        logger.debug("Update questions information data.Question id is {}.", Question.getQuestionId());
        SQLiteDatabase db = dbManager.getDatabase();

        // Every column is written again, including loginId and questionId, which hold the same
        // values the where clause matches on, so the key itself does not change.
        ContentValues cv = new ContentValues();
        cv.put("loginId", SessionManager.userId);
        cv.put("questionId", Question.getQuestionId());
        cv.put("rsId",Question.getRsId());
        cv.put("content", Question.getContent());
        cv.put("doctorId", Question.getDoctorId());
        cv.put("doctorName", Question.getDoctorName());
        cv.put("iconUrl", Question.getIconUrl());
        cv.put("info", Question.getInfo());
        cv.put("title", Question.getTitle());
        cv.put("hospitalId", Question.getHospitalId());
        cv.put("hospitalName", Question.getHospitalName());
        cv.put("creationTime", Question.getCreationTime());
        cv.put("mediaType", Question.getMediaType());
        cv.put("subCount", Question.getSubCount());
        cv.put("doctorAndHospitalId", Question.getDoctorAndHospitalId());
        cv.put("firstAnswers", Question.getFirstAnswers());

        // Matches on loginId plus questionId. Every row with that pair is overwritten, and 0 is
        // returned when none exists; in that case nothing is inserted.
        int result = db.update(tableName, cv, "loginId=? and questionId=?",
                new String[]{SessionManager.userId,String.valueOf(Question.getQuestionId())});

        if (result > 0) {
            logger.debug("Update success.Result is {}.", result);
        }

        dbManager.closeDatabase();

        return result;
    }
    /**
     * Returns a list rather than one question because nothing keeps questionId unique per user;
     * the list is empty when no row matches.
     */
    public List<Question2> getQuestionsByQuestionId(String questionId) {
        String sql = "select * from " + tableName + " where loginId=? and questionId=?";
        return queryQuestions(sql,new String[]{SessionManager.userId,questionId});
    }

    /**
     * Limited to the current user and sorted newest first by creationTime.
     */
    public List<Question2> getQuestionsByDoctorAndHospitalId(String doctorAndHospitalId) {
        String sql = "select * from " + tableName + " where loginId=? and doctorAndHospitalId=? order by creationTime desc";
        return queryQuestions(sql,new String[]{SessionManager.userId,doctorAndHospitalId});
    }

    /*
     * The same operations under the names the callers use.
     */
    public long insert(Question2 Question) {
        return insertQuestion(Question);
    }

    public int update(Question2 Question) {
        return updateQuestion(Question);
    }

    /**
     * Looks up by the questionId column, not by the row's id column; queryByQuestionId does
     * exactly the same.
     */
    public List<Question2> queryById(String questionId) {
        return getQuestionsByQuestionId(questionId);
    }

    public List<Question2> queryByQuestionId(String questionId) {
        return getQuestionsByQuestionId(questionId);
    }

    /**
     * queryByRsId and queryByResourceId both run the same rsId query, newest first.
     */
    public List<Question2> queryByRsId(String rsId) {
        return getQuestionsByRsId(rsId);
    }

    public List<Question2> queryByResourceId(String rsId) {
        return getQuestionsByRsId(rsId);
    }

    /**
     * Questions asked by one doctor, newest first.
     */
    public List<Question2> queryByDoctorId(String doctorId) {
        // Same shape as the other filtered reads: current user plus doctorId, sorted by
        // creationTime descending.
        String sql = "select * from " + tableName + " where loginId=? and doctorId=? order by creationTime desc";
        return queryQuestions(sql,new String[]{SessionManager.userId,doctorId});
    }
}
