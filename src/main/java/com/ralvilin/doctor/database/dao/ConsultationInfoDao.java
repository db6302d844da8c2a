/*
 * Stores ConsultationInfo objects in the consultation_info table and reads them back, scoped to
 * SessionManager.userId. Insert tags each row with that login, and the query, update and delete
 * filter on it. Each operation gets the database from the shared DatabaseManager and calls
 * closeDatabase before returning. Reads go through queryList without grouping, so every stored row
 * of a consultation comes back.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationInfo;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsultationInfoDao {

    private static Logger logger = LoggerFactory.getLogger(ConsultationInfoDao.class);
    /**
     * Set once in the constructor and concatenated into the SQL, never taken from a caller.
     */
    private String tableName;
    private DatabaseManager dbManager;

    public ConsultationInfoDao() {
        this.tableName = "consultation_info";
        this.dbManager = DatabaseManager.getInstance();
    }

    /**
     * Always inserts a new row, so two calls for the same consultation store two rows and
     * queryByConsultationId returns both. Returns the new row id, or -1 if SQLiteDatabase.insert
     * fails.
     */
    public long insertConsultationInfo(ConsultationInfo consultationInfo) {
        logger.debug("Add consultation information an data.");
        SQLiteDatabase db = dbManager.getDatabase();
        ContentValues values = new ContentValues();
        values.put("loginId", SessionManager.userId);
        values.put("consultationId", consultationInfo.getConsultationId());
        values.put("sign", consultationInfo.getSign());
        // Column names differ from the bean here: advice holds getAdviceContent() and adviceVoices
        // holds getAttachmentsJson(), and queryList maps them back the same way.
        values.put("advice", consultationInfo.getAdviceContent());
        values.put("adviceDoctorId", consultationInfo.getAdviceDoctorId());
        values.put("adviceDoctorIcon", consultationInfo.getAdviceDoctorIcon());
        values.put("adviceDoctorName", consultationInfo.getAdviceDoctorName());
        values.put("adviceDoctorPhone", consultationInfo.getAdviceDoctorPhone());
        values.put("adviceDoctorTitle", consultationInfo.getAdviceDoctorTitle());
        values.put("adviceHospitalId", consultationInfo.getAdviceHospitalId());
        values.put("adviceHospitalName", consultationInfo.getAdviceHospitalName());
        values.put("adviceDoctorDepts", consultationInfo.getAdviceDoctorDepts());
        values.put("adviceTime", consultationInfo.getAdviceTime());
        values.put("patientInfo", consultationInfo.getPatientInfo());
        values.put("adviceVoices", consultationInfo.getAttachmentsJson());
        // Stored as "true" or "false". queryList reads it with "true".equals, so only that exact
        // lowercase text, as written here, comes back true, and NULL reads as false.
        values.put("hasTransferEvent", String.valueOf(consultationInfo.isHasTransferEvent()));
        values.put("rejectReason", consultationInfo.getRejectReason());
        values.put("handleTime", consultationInfo.getHandleTime());
        long result = db.insert(tableName, null, values);
        if (result > 0) {
            logger.debug("Add success.Result is {}.", result);
        }
        dbManager.closeDatabase();
        return result;
    }

    /**
     * Maps each row of sql, with cons bound to its ? marks in order, to a ConsultationInfo. An
     * exception ends the loop and is logged, and the list built up to then is returned, so callers
     * get a possibly empty list and never null.
     */
    private List<ConsultationInfo> queryList(String sql, String[] cons) {
        logger.debug("Get data is sql: {}.", sql);
        List<ConsultationInfo> consultationInfos = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dbManager.getDatabase().rawQuery(sql, cons);
            ConsultationInfo consultationInfo;
            while (cursor.moveToNext()) {
                consultationInfo = new ConsultationInfo();
                // Columns are looked up by name, so the column order produced by select * does not
                // matter.
                consultationInfo.setId(cursor.getInt(cursor.getColumnIndex("id")))
                        .setAdviceContent(cursor.getString(cursor.getColumnIndex("advice")))
                        .setSign(cursor.getString(cursor.getColumnIndex("sign")))
                        .setAdviceDoctorId(cursor.getString(cursor.getColumnIndex("adviceDoctorId")))
                        .setAdviceDoctorIcon(cursor.getString(cursor.getColumnIndex("adviceDoctorIcon")))
                        .setAdviceDoctorName(cursor.getString(cursor.getColumnIndex("adviceDoctorName")))
                        .setAdviceDoctorPhone(cursor.getString(cursor.getColumnIndex("adviceDoctorPhone")))
                        .setAdviceDoctorTitle(cursor.getString(cursor.getColumnIndex("adviceDoctorTitle")))
                        .setAdviceHospitalId(cursor.getString(cursor.getColumnIndex("adviceHospitalId")))
                        .setAdviceHospitalName(cursor.getString(cursor.getColumnIndex("adviceHospitalName")))
                        .setAdviceDoctorDepts(cursor.getString(cursor.getColumnIndex("adviceDoctorDepts")))
                        .setAdviceTime(cursor.getString(cursor.getColumnIndex("adviceTime")))
                        .setPatientInfo(cursor.getString(cursor.getColumnIndex("patientInfo")))
                        .setConsultationId(cursor.getString(cursor.getColumnIndex("consultationId")))
                        .setRejectReason(cursor.getString(cursor.getColumnIndex("rejectReason")))
                        .setHandleTime(cursor.getString(cursor.getColumnIndex("handleTime")))
                        .setAttachmentsJson(cursor.getString(cursor.getColumnIndex("adviceVoices")))
                        .setHasTransferEvent("true".equals(cursor.getString(cursor.getColumnIndex("hasTransferEvent"))));
                consultationInfos.add(consultationInfo);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            // The cursor and the database are closed in separate try blocks, so a failure closing
            // one still closes the other.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    logger.error("Exception", ex);
                }
            }
            try {
                if (dbManager != null) {
                    dbManager.closeDatabase();
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
        return consultationInfos;
    }

    /**
     * There is no order by and no grouping, so all of the user's rows for the consultation come
     * back in whatever order SQLite returns them.
     */
    public List<ConsultationInfo> queryByConsultationId(String consultationId) {
        String sql = "select * from " + tableName
                + " where loginId=? and consultationId=?";
        return queryList(sql, new String[]{SessionManager.userId, consultationId});
    }

    /**
     * Updates the row whose id equals getId() and whose loginId is the current user. loginId
     * is not rewritten, so a row stays with the user who inserted it. Returns the number of rows
     * changed, which is 0 when nothing matched.
     */
    public int updateConsultationInfo(ConsultationInfo consultationInfo) {
        logger.debug("Update consultation information data.Id is {}.", consultationInfo.getId());
        SQLiteDatabase db = dbManager.getDatabase();
        ContentValues values = new ContentValues();
        values.put("consultationId", consultationInfo.getConsultationId());
        values.put("sign", consultationInfo.getSign());
        values.put("advice", consultationInfo.getAdviceContent());
        values.put("adviceDoctorId", consultationInfo.getAdviceDoctorId());
        values.put("adviceDoctorIcon", consultationInfo.getAdviceDoctorIcon());
        values.put("adviceDoctorName", consultationInfo.getAdviceDoctorName());
        values.put("adviceDoctorPhone", consultationInfo.getAdviceDoctorPhone());
        values.put("adviceDoctorTitle", consultationInfo.getAdviceDoctorTitle());
        values.put("adviceHospitalId", consultationInfo.getAdviceHospitalId());
        values.put("adviceHospitalName", consultationInfo.getAdviceHospitalName());
        values.put("adviceDoctorDepts", consultationInfo.getAdviceDoctorDepts());
        values.put("adviceTime", consultationInfo.getAdviceTime());
        values.put("patientInfo", consultationInfo.getPatientInfo());
        values.put("adviceVoices", consultationInfo.getAttachmentsJson());
        values.put("hasTransferEvent", String.valueOf(consultationInfo.isHasTransferEvent()));
        values.put("rejectReason", consultationInfo.getRejectReason());
        values.put("handleTime", consultationInfo.getHandleTime());
        // Only the id picks the row, so other rows stored for the same consultation keep their old
        // values.
        int result = db.update(tableName, values, "loginId=? and id=?", new String[]{SessionManager.userId, String.valueOf(consultationInfo.getId())});

        if (result > 0) {
            logger.debug("Update success.Result is {}.", result);
        }
        dbManager.closeDatabase();
        return result;
    }

    /*
     * The same operations under the names the callers use.
     */
    public long insert(ConsultationInfo consultationInfo) {
        return insertConsultationInfo(consultationInfo);
    }

    public int update(ConsultationInfo consultationInfo) {
        return updateConsultationInfo(consultationInfo);
    }

    public List<ConsultationInfo> queryByConsultation(String consultationId) {
        return queryByConsultationId(consultationId);
    }

    /**
     * Deletes the current login's info rows of one consultation. Returns the number removed.
     */
    public int deleteByConsultationId(String consultationId) {
        SQLiteDatabase db = dbManager.getDatabase();
        logger.debug("Delete data.It is consultationId={}.", consultationId);
        // Removes every matching row, duplicates included; for example, it returns 2 after two
        // inserts for the same consultation.
        int result = db.delete(tableName, "loginId=? and consultationId=?",
                new String[]{SessionManager.userId, consultationId});
        if (result > 0) {
            logger.debug("Delete success.");
        }
        dbManager.closeDatabase();
        return result;
    }
}
