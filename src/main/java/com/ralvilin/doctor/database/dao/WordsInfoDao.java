/*
 * Stores ConsultationRecord advice entries in the words_info table and tags each row with the
 * logged-in user's SessionManager.userId as loginId. insertWordsInfo writes a record's fields and
 * stores the hasTransferEvent flag as "true" or "false". queryWordsInfo maps rows back for the two
 * find methods, which both filter on loginId, while deleteByConsultationInfoId removes rows by
 * consultationInfoId alone. Each operation gets the database from the shared DatabaseManager and
 * calls closeDatabase before returning.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationRecord;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WordsInfoDao
{
    private String tableName = "words_info";
    private DatabaseManager databaseHelper;
    private static Logger logger = LoggerFactory.getLogger(WordsInfoDao.class);

    public WordsInfoDao()
    {
        this.databaseHelper = DatabaseManager.getInstance();
    }

    /**
     * 增加数据
     *
     * @param wordsInfo
     *            对象
     */
    public long insertWordsInfo(ConsultationRecord wordsInfo)
    {
        logger.debug("Add consultation words information an data.");
        SQLiteDatabase db = databaseHelper.getDatabase();
        ContentValues cValue = new ContentValues();

        cValue.put("loginId", SessionManager.userId);
        cValue.put("consultationInfoId",wordsInfo.getConsultationInfoId());
        cValue.put("creationTime",wordsInfo.getCreationTime());
        cValue.put("advice",wordsInfo.getAdvice());
        // The attachments JSON is stored under adviceVoices and the doctor name under
        // adviceDoctorName. queryWordsInfo maps both columns back to the matching setters, so the
        // names must change together.
        cValue.put("adviceVoices",wordsInfo.getAttachmentsJson());
        // Read back with "true".equals, so only an exact lowercase "true" gives true, and a null
        // column gives false.
        cValue.put("hasTransferEvent",String.valueOf(wordsInfo.isHasTransferEvent()));
        cValue.put("sign",wordsInfo.getSign());

        cValue.put("adviceDoctorId",wordsInfo.getAdviceDoctorId());
        cValue.put("adviceDoctorIcon",wordsInfo.getAdviceDoctorIcon());
        cValue.put("adviceDoctorName",wordsInfo.getDoctorName());
        cValue.put("adviceDoctorPhone",wordsInfo.getAdviceDoctorPhone());
        cValue.put("adviceDoctorTitle",wordsInfo.getAdviceDoctorTitle());

        cValue.put("adviceHospitalId",wordsInfo.getAdviceHospitalId());
        cValue.put("adviceHospitalName",wordsInfo.getAdviceHospitalName());
        cValue.put("adviceDoctorDepts",wordsInfo.getAdviceDoctorDepts());

        cValue.put("consultationId",wordsInfo.getConsultationId());

        // 插入数据
        long result = db.insert(tableName, null, cValue);
        // insert returns the new row id, or -1 on failure. The id is returned to the caller but
        // not stored on the record.
        if (result > 0)
        {
            logger.debug("Add success.Result is {}.", result);
        }
        databaseHelper.closeDatabase();

        return result;
    }

    /**
     * Returns an empty list, never null, when nothing matches or the first row fails. A later
     * failure returns the rows already mapped, and the cursor and then the database are closed
     * either way.
     */
    private List<ConsultationRecord> queryWordsInfo(String sql,String[] args){
        logger.debug("Get data is sql: {}.", sql);
        List<ConsultationRecord> wordsInfos = new ArrayList<>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = databaseHelper.getDatabase();
            cursor = db.rawQuery(sql, args);
            ConsultationRecord wordsInfo = null;
            while (cursor.moveToNext()) {
                wordsInfo = new ConsultationRecord();
                // setConsultationId is called twice in this chain, first with the id column and
                // then with the consultationId column at its end. The later call wins, so the
                // record carries the consultationId column and the row id is not kept.
                wordsInfo.setConsultationId(cursor.getString(cursor.getColumnIndex("id")))
                        .setConsultationInfoId(cursor.getString(cursor.getColumnIndex("consultationInfoId")))
                        .setCreationTime(cursor.getString(cursor.getColumnIndex("creationTime")))
                        .setAdvice(cursor.getString(cursor.getColumnIndex("advice")))
                        .setAttachmentsJson(cursor.getString(cursor.getColumnIndex("adviceVoices")))
                        .setHasTransferEvent("true".equals(cursor.getString(cursor.getColumnIndex("hasTransferEvent"))))
                        .setSign(cursor.getString(cursor.getColumnIndex("sign")))

                        .setAdviceDoctorId(cursor.getString(cursor.getColumnIndex("adviceDoctorId")))
                        .setAdviceDoctorIcon(cursor.getString(cursor.getColumnIndex("adviceDoctorIcon")))
                        .setDoctorName(cursor.getString(cursor.getColumnIndex("adviceDoctorName")))
                        .setAdviceDoctorPhone(cursor.getString(cursor.getColumnIndex("adviceDoctorPhone")))
                        .setAdviceDoctorTitle(cursor.getString(cursor.getColumnIndex("adviceDoctorTitle")))

                        .setAdviceHospitalId(cursor.getString(cursor.getColumnIndex("adviceHospitalId")))
                        .setAdviceHospitalName(cursor.getString(cursor.getColumnIndex("adviceHospitalName")))
                        .setAdviceDoctorDepts(cursor.getString(cursor.getColumnIndex("adviceDoctorDepts")))

                        .setConsultationId(cursor.getString(cursor.getColumnIndex("consultationId")))

                ;
                wordsInfos.add(wordsInfo);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    logger.error("Exception", e);
                }
            }
            try {
                if (databaseHelper != null) {
                    databaseHelper.closeDatabase();
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
        return wordsInfos;
    }

    /** 根据会诊信息ID查询数据 */
    public List<ConsultationRecord> findByConsultationInfoId(String consultationInfoId)
    {
        String sql = "select * from " + tableName+ " where loginId=? and consultationInfoId=?";
        // Binds loginId then consultationInfoId. There is no ORDER BY, so rows come back in
        // whatever order SQLite returns them.
        return queryWordsInfo(sql,new String[]{ SessionManager.userId, consultationInfoId });
    }

    /** 根据会诊ID查询数据 */
    public List<ConsultationRecord> findByConsultationId(String consultationId)
    {
        String sql = "select * from " + tableName+ " where loginId=? and consultationId=?";
        // Filters on the consultationId column, which is the value the record holds after
        // queryWordsInfo's second setConsultationId call.
        return queryWordsInfo(sql,new String[]{ SessionManager.userId, consultationId });
    }

    /** 根据会诊信息ID删除数据 */
    public int deleteByConsultationInfoId(String consultationInfoId)
    {
        SQLiteDatabase db = databaseHelper.getDatabase();

        logger.debug("Delete data.It is consultationInfoId={}.", consultationInfoId);

        // Only consultationInfoId is in the WHERE clause, so matching rows are removed for every
        // loginId. Returns the number of rows deleted, 0 when none matched.
        int result = db.delete(tableName, "consultationInfoId=?", new String[] { consultationInfoId });
        if (result > 0)
        {
            logger.debug("Delete success.");
        }

        databaseHelper.closeDatabase();
        return result;
    }
}
