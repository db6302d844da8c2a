/*
 * Stores ContactProfileBean consultations in the two_way_consultations SQLite table, and scopes
 * every row to the logged-in user through a loginId column filled from SessionManager.userId.
 * insertConsultation and updateConsultation flatten the bean into ContentValues and write each
 * boolean as the string "true" or "false". queryConsultations rebuilds beans from rows, parsing
 * those strings back, and the two find methods feed it parameterized SQL. Every operation takes
 * the database from the shared DatabaseManager and calls closeDatabase before it returns. The
 * column names used for writing and reading must match, including the renamed pairs such as
 * itemSubtitle for the item title list and canRead for the read flag.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.contacts.bean.ContactProfileBean;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwoWayConsultationDao
{
    /**
     * Concatenated into the SELECT text by the find methods and passed to insert, update and
     * delete, so the table is named only here.
     */
    private String tableName = "two_way_consultations";// 表名
    /**
     * Obtained once from DatabaseManager.getInstance(); each method borrows the database through
     * getDatabase() and hands it back with closeDatabase().
     */
    private DatabaseManager databaseHelper;
    private static Logger logger = LoggerFactory.getLogger(TwoWayConsultationDao.class);

    public TwoWayConsultationDao()
    {
        this.databaseHelper = DatabaseManager.getInstance();
    }

    /**
     * 增加数据
     *
     * @param consultation
     *            对象
     */
    public long insertConsultation(ContactProfileBean consultation)
    {
        logger.debug("Add consultation an data.");
        SQLiteDatabase db = databaseHelper.getDatabase();
        ContentValues cValue = new ContentValues();

        // loginId comes from the session, not the bean, so the row belongs to whoever is logged in
        // at insert time. The find methods and updateConsultation filter on the same value, so a
        // row inserted under one user is not returned or updated for another.
        cValue.put("loginId", SessionManager.userId); // 用户Id
        cValue.put("membersId", consultation.getMembersId()) ; //getMembersId
        cValue.put("consultationId", consultation.getConsultationId()) ;//getConsultationId
        cValue.put("creationTime", consultation.getCreationTime()) ;//getCreationTime
        cValue.put("updateTime", consultation.getUpdateTime()) ;//getUpdateTime
        cValue.put("purpose", consultation.getPurpose()) ;//getPurpose
        // String.valueOf stores the text "true" or "false". queryConsultations reads it back with
        // Boolean.parseBoolean, so true round-trips as true and a null column reads as false.
        cValue.put("unprocessed", String.valueOf(consultation.isUnprocessed())) ;//isUnprocessed
        cValue.put("state", consultation.getState()) ;//getState

        cValue.put("patientId", consultation.getPatientId()) ;//getPatientId
        cValue.put("patientName", consultation.getPatientName()) ;//getPatientName
        cValue.put("patientAge", consultation.getPatientAge()) ;//getPatientAge
        cValue.put("patientGender", consultation.getPatientGender()) ;//getPatientGender
        cValue.put("patientPhone", consultation.getPatientPhone()) ;//getPatientPhone
        cValue.put("patBedNo", consultation.getPatBedNo()) ;//getPatBedNo

        cValue.put("hospitalId", consultation.getHospitalId()) ;//getHospitalId
        cValue.put("hospitalName", consultation.getHospitalName()) ;//getHospitalName
        cValue.put("hasEmr", String.valueOf(consultation.isHasEmr())) ;//isHasEmr
        cValue.put("hasNewMedias", String.valueOf(consultation.isHasNewMedias())) ;//isHasNewMedias
        cValue.put("hasNewDicom", String.valueOf(consultation.isHasNewDicom())) ;//isHasNewDicom
        cValue.put("hasNewEmr", String.valueOf(consultation.isHasNewEmr())) ;//isHasNewEmr
        cValue.put("canAddMedias", String.valueOf(consultation.isCanAddMedias())) ;//isCanAddMedias
        cValue.put("hasDicom", String.valueOf(consultation.isHasDicom())) ;//isHasDicom
        cValue.put("canAddAdditionAdvice", String.valueOf(consultation.isCanAddAdditionAdvice())) ;//isCanAddAdditionAdvice
        cValue.put("itemTitle", consultation.getItemTitle()) ;//getItemTitle
        // The item title list goes into the itemSubtitle column, and queryConsultations reads
        // itemSubtitle back into setItemTitleList, so both sides must change together.
        cValue.put("itemSubtitle", consultation.getItemTitleList()) ;//getItemTitleList
        cValue.put("canCallPatient", String.valueOf(consultation.isCanCallPatient())) ;//isCanCallPatient
        cValue.put("canCallDoctor", String.valueOf(consultation.isCanCallDoctor())) ;//isCanCallDoctor

        cValue.put("appliedDoctorId", consultation.getAppliedDoctorId()) ;//getAppliedDoctorId
        cValue.put("appliedDoctorName", consultation.getAppliedDoctorName()) ;//getAppliedDoctorName
        cValue.put("appliedDoctorIcon", consultation.getAppliedDoctorIcon()) ;//getAppliedDoctorIcon
        cValue.put("appliedDoctorTitle", consultation.getAppliedDoctorTitle()) ;//getAppliedDoctorTitle
        cValue.put("appliedHospitalId", consultation.getAppliedHospitalId()) ;//getAppliedHospitalId
        cValue.put("appliedHospitalName", consultation.getAppliedHospitalName()) ;//getAppliedHospitalName
        cValue.put("appliedDoctorDepts", consultation.getAppliedDoctorDepts()) ;//getAppliedDoctorDepts

        cValue.put("invitedDoctorId", consultation.getInvitedDoctorId()) ;//getInvitedDoctorId
        cValue.put("invitedDoctorName", consultation.getInvitedDoctorName()) ;//getInvitedDoctorName
        cValue.put("invitedDoctorIcon", consultation.getInvitedDoctorIcon()) ;//getInvitedDoctorIcon
        cValue.put("invitedDoctorTitle", consultation.getInvitedDoctorTitle()) ;//getInvitedDoctorTitle
        cValue.put("invitedHospitalId", consultation.getInvitedHospitalId()) ;//getInvitedHospitalId
        cValue.put("invitedHospitalName", consultation.getInvitedHospitalName()) ;//getInvitedHospitalName
        cValue.put("invitedDoctorDepts", consultation.getInvitedDoctorDepts()) ;//getInvitedDoctorDepts

        cValue.put("conversationId",consultation.getConversationId());
        // On read this flag also overrides state: a row written with state 5 and canRead "true"
        // comes back with state 1.
        cValue.put("canRead",String.valueOf(consultation.isRead()));
        cValue.put("draft",consultation.getDraft());
        cValue.put("inProgress",String.valueOf(consultation.isInProgress()));
        cValue.put("status",consultation.getStatus());
        cValue.put("type",consultation.getType());

        // queryConsultations parses this value with Long.parseLong on the text read back, so a
        // null or non-numeric value ends reading at that row.
        cValue.put("draftUpdateTime",consultation.getDraftUpdateTime());
        // Written from getEventsText() and read back through setEvents with the stored string.
        cValue.put("events",consultation.getEventsText());

        // 插入数据
        long result = db.insert(tableName, null, cValue);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. Only success
        // is logged, and the result is returned either way.
        if (result > 0)
        {
            logger.debug("Add success.Result is {}.", result);
        }
        // Reached after a failed insert too, because insert reports failure through -1 rather than
        // by throwing.
        databaseHelper.closeDatabase();

        // The new id is not stored on the bean. updateConsultation matches on getRowId(), so a
        // bean to be updated needs its id from this return value or from a later query.
        return result;
    }

    /**
     * Runs the query and maps each row to a new ContactProfileBean in cursor order. Any exception
     * is logged and swallowed: the list holds the rows mapped before the failure, and it comes
     * back empty, never null, when nothing matched or the first row failed. The finally block
     * closes the cursor and then the database, each in its own try, so a failure closing one does
     * not skip the other.
     */
    private List<ContactProfileBean> queryConsultations(String sql,String[] args){
        logger.debug("Get data is sql: {}.", sql);
        List<ContactProfileBean> consultations = new ArrayList<>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = databaseHelper.getDatabase();
            // args bind in order to the ? marks in sql, so their count and order must match the
            // WHERE clause the caller built.
            cursor = db.rawQuery(sql, args);
            ContactProfileBean consultation = null;

            // moveToNext returns false on an empty result, so the body never runs and the empty
            // list is returned.
            while (cursor.moveToNext()) {
                consultation = new ContactProfileBean();
                // The second setState call in this chain replaces the value read from the state
                // column with 1 or 0 from isRead(). Its argument is taken from consultation
                // when the chain reaches that call, so its position after the other setters
                // matters.
                consultation.setRowId(cursor.getInt(cursor.getColumnIndex("id")))
                      .setMembersId(cursor.getString(cursor.getColumnIndex("membersId")))
                      .setConsultationId(cursor.getString(cursor.getColumnIndex("consultationId")))
                      .setCreationTime(cursor.getString(cursor.getColumnIndex("creationTime")))
                      .setUpdateTime(cursor.getString(cursor.getColumnIndex("updateTime")))
                      .setPurpose(cursor.getString(cursor.getColumnIndex("purpose")))
                      .setUnprocessed(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("unprocessed"))))
                      .setState(cursor.getInt(cursor.getColumnIndex("state")))
                      .setPatientId(cursor.getString(cursor.getColumnIndex("patientId")))
                      .setPatientName(cursor.getString(cursor.getColumnIndex("patientName")))
                      .setPatientAge(cursor.getInt(cursor.getColumnIndex("patientAge")))
                      .setPatientGender(cursor.getString(cursor.getColumnIndex("patientGender")))
                      .setPatientPhone(cursor.getString(cursor.getColumnIndex("patientPhone")))
                      .setPatBedNo(cursor.getString(cursor.getColumnIndex("patBedNo")))
                .setHospitalId(cursor.getString(cursor.getColumnIndex("hospitalId")))
                .setHospitalName(cursor.getString(cursor.getColumnIndex("hospitalName")))
                .setHasEmr(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasEmr"))))
                .setHasNewMedias(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasNewMedias"))))
                .setHasNewDicom(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasNewDicom"))))
                .setHasNewEmr(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasNewEmr"))))
                .setCanAddMedias(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canAddMedias"))))
                .setHasDicom(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasDicom"))))
                .setCanAddAdditionAdvice(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canAddAdditionAdvice"))))
                .setItemTitle(cursor.getString(cursor.getColumnIndex("itemTitle")))
                .setItemTitleList(cursor.getString(cursor.getColumnIndex("itemSubtitle")))
                .setCanCallPatient(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canCallPatient"))))
                .setCanCallDoctor(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canCallDoctor"))))

                .setAppliedDoctorId(cursor.getString(cursor.getColumnIndex("appliedDoctorId")))
                .setAppliedDoctorName(cursor.getString(cursor.getColumnIndex("appliedDoctorName")))
                .setAppliedDoctorIcon(cursor.getString(cursor.getColumnIndex("appliedDoctorIcon")))
                .setAppliedDoctorTitle(cursor.getString(cursor.getColumnIndex("appliedDoctorTitle")))
                .setAppliedHospitalId(cursor.getString(cursor.getColumnIndex("appliedHospitalId")))
                .setAppliedHospitalName(cursor.getString(cursor.getColumnIndex("appliedHospitalName")))
                .setAppliedDoctorDepts(cursor.getString(cursor.getColumnIndex("appliedDoctorDepts")))

                .setInvitedDoctorId(cursor.getString(cursor.getColumnIndex("invitedDoctorId")))
                .setInvitedDoctorName(cursor.getString(cursor.getColumnIndex("invitedDoctorName")))
                .setInvitedDoctorIcon(cursor.getString(cursor.getColumnIndex("invitedDoctorIcon")))
                .setInvitedDoctorTitle(cursor.getString(cursor.getColumnIndex("invitedDoctorTitle")))
                .setInvitedHospitalId(cursor.getString(cursor.getColumnIndex("invitedHospitalId")))
                .setInvitedHospitalName(cursor.getString(cursor.getColumnIndex("invitedHospitalName")))
                .setInvitedDoctorDepts(cursor.getString(cursor.getColumnIndex("invitedDoctorDepts")))

                .setConversationId(cursor.getString(cursor.getColumnIndex("conversationId")))
                .setRead(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canRead"))))
                .setDraft(cursor.getString(cursor.getColumnIndex("draft")))
                .setInProgress(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("inProgress"))))
                .setStatus(cursor.getString(cursor.getColumnIndex("status")))
                // state 按 canRead 重新赋值
                .setState(consultation.isRead()?1:0)
                .setType(cursor.getString(cursor.getColumnIndex("type")))
                .setDraftUpdateTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("draftUpdateTime"))))
                .setEvents(cursor.getString(cursor.getColumnIndex("events")))
                ;
                // Added only after the whole setter chain completes, so if any getString, parse or
                // setter throws midway, this bean is dropped and the loop ends.
                consultations.add(consultation);
            }
        } catch (Exception e) {
            // Catching here ends the loop: a failure on the third of five rows returns a list
            // holding the first two.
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
        return consultations;
    }

    /** 根据类型和成员ID查询数据 */
    public List<ContactProfileBean> findByTypeAndMembers(String type, String memberId)
    {
        // 查询语句
        String sql = "select * from " + tableName + " where loginId=? and type=? and membersId=? order by creationTime desc" ;
        // Binds loginId, type and membersId in that order, and returns rows with the largest
        // creationTime first.
        return queryConsultations(sql,new String[] {SessionManager.userId, type, memberId});
    }

    /** 根据会诊标识和成员ID查询数据 */
    public List<ContactProfileBean> findByConsultationAndMembers(String consultationId, String memberId)
    {
        // 查询语句
        String sql = "select * from " + tableName + " where loginId=? and consultationId=? and membersId=?" ;
        // There is no ORDER BY, so several matching rows come back in whatever order SQLite
        // returns them.
        return queryConsultations(sql,new String[] {SessionManager.userId, consultationId, memberId});
    }

    /** 根据ID更新数据 */
    public int updateConsultation(ContactProfileBean consultation)
    {
        // The row is matched on the id column against consultation.getRowId(), which is also the
        // value this log prints.
        logger.debug("Update consultation data.Id is {}.", consultation.getRowId());

        // The row to change is found by loginId and the row id from getRowId(), so the bean
        // normally comes from one of the find methods.
        SQLiteDatabase db = databaseHelper.getDatabase();
        ContentValues cValue = new ContentValues();

        // loginId is not among the values, so an update never changes which user owns the row.
        cValue.put("membersId", consultation.getMembersId()) ; //getMembersId
        cValue.put("consultationId", consultation.getConsultationId()) ;//getConsultationId
        cValue.put("creationTime", consultation.getCreationTime()) ;//getCreationTime
        cValue.put("updateTime", consultation.getUpdateTime()) ;//getUpdateTime
        cValue.put("purpose", consultation.getPurpose()) ;//getPurpose
        cValue.put("unprocessed", String.valueOf(consultation.isUnprocessed())) ;//isUnprocessed
        // queryConsultations replaces state with 1 or 0 from the canRead flag, so a bean loaded
        // and saved again writes that 1 or 0 here.
        cValue.put("state", consultation.getState()) ;//getState

        cValue.put("patientId", consultation.getPatientId()) ;//getPatientId
        cValue.put("patientName", consultation.getPatientName()) ;//getPatientName
        cValue.put("patientAge", consultation.getPatientAge()) ;//getPatientAge
        cValue.put("patientGender", consultation.getPatientGender()) ;//getPatientGender
        cValue.put("patientPhone", consultation.getPatientPhone()) ;//getPatientPhone
        cValue.put("patBedNo", consultation.getPatBedNo()) ;//getPatBedNo

        cValue.put("hospitalId", consultation.getHospitalId()) ;//getHospitalId
        cValue.put("hospitalName", consultation.getHospitalName()) ;//getHospitalName
        cValue.put("hasEmr", String.valueOf(consultation.isHasEmr())) ;//isHasEmr
        cValue.put("hasNewMedias", String.valueOf(consultation.isHasNewMedias())) ;//isHasNewMedias
        cValue.put("hasNewDicom", String.valueOf(consultation.isHasNewDicom())) ;//isHasNewDicom
        cValue.put("hasNewEmr", String.valueOf(consultation.isHasNewEmr())) ;//isHasNewEmr
        cValue.put("canAddMedias", String.valueOf(consultation.isCanAddMedias())) ;//isCanAddMedias
        cValue.put("hasDicom", String.valueOf(consultation.isHasDicom())) ;//isHasDicom
        cValue.put("canAddAdditionAdvice", String.valueOf(consultation.isCanAddAdditionAdvice())) ;//isCanAddAdditionAdvice
        cValue.put("itemTitle", consultation.getItemTitle()) ;//getItemTitle
        cValue.put("itemSubtitle", consultation.getItemTitleList()) ;//getItemTitleList
        cValue.put("canCallPatient", String.valueOf(consultation.isCanCallPatient())) ;//isCanCallPatient
        cValue.put("canCallDoctor", String.valueOf(consultation.isCanCallDoctor())) ;//isCanCallDoctor

        cValue.put("appliedDoctorId", consultation.getAppliedDoctorId()) ;//getAppliedDoctorId
        cValue.put("appliedDoctorName", consultation.getAppliedDoctorName()) ;//getAppliedDoctorName
        cValue.put("appliedDoctorIcon", consultation.getAppliedDoctorIcon()) ;//getAppliedDoctorIcon
        cValue.put("appliedDoctorTitle", consultation.getAppliedDoctorTitle()) ;//getAppliedDoctorTitle
        cValue.put("appliedHospitalId", consultation.getAppliedHospitalId()) ;//getAppliedHospitalId
        cValue.put("appliedHospitalName", consultation.getAppliedHospitalName()) ;//getAppliedHospitalName
        cValue.put("appliedDoctorDepts", consultation.getAppliedDoctorDepts()) ;//getAppliedDoctorDepts

        cValue.put("invitedDoctorId", consultation.getInvitedDoctorId()) ;//getInvitedDoctorId
        cValue.put("invitedDoctorName", consultation.getInvitedDoctorName()) ;//getInvitedDoctorName
        cValue.put("invitedDoctorIcon", consultation.getInvitedDoctorIcon()) ;//getInvitedDoctorIcon
        cValue.put("invitedDoctorTitle", consultation.getInvitedDoctorTitle()) ;//getInvitedDoctorTitle
        cValue.put("invitedHospitalId", consultation.getInvitedHospitalId()) ;//getInvitedHospitalId
        cValue.put("invitedHospitalName", consultation.getInvitedHospitalName()) ;//getInvitedHospitalName
        cValue.put("invitedDoctorDepts", consultation.getInvitedDoctorDepts()) ;//getInvitedDoctorDepts

        cValue.put("conversationId",consultation.getConversationId());
        cValue.put("canRead",String.valueOf(consultation.isRead()));
        cValue.put("draft",consultation.getDraft());
        cValue.put("inProgress",String.valueOf(consultation.isInProgress()));
        cValue.put("status",consultation.getStatus());
        cValue.put("type",consultation.getType());

        cValue.put("draftUpdateTime",consultation.getDraftUpdateTime());
        cValue.put("events",consultation.getEventsText());

        // Matches on both loginId and row id, so an id that belongs to another user's row updates
        // nothing and 0 is returned. update returns the number of changed rows.
        int result = db.update(tableName, cValue, "loginId=? and id=?",
                new String[] { SessionManager.userId, String.valueOf(consultation.getRowId()) });

        if (result > 0)
        {
            logger.debug("Update success.Result is {}.", result);
        }

        databaseHelper.closeDatabase();

        return result;
    }

    /** 根据会诊ID删除数据 */
    public int deleteByConsultationId(String consultationId)
    {
        SQLiteDatabase db = databaseHelper.getDatabase();

        logger.debug("Delete data.It is consultationId={}.", consultationId);

        // The WHERE clause names only consultationId, so every row with that id is removed
        // whatever its loginId. The return is the number of rows deleted, 0 when none matched.
        int result = db.delete(tableName, "consultationId=?", new String[] { consultationId });
        if (result > 0)
        {
            logger.debug("Delete success.");
        }

        databaseHelper.closeDatabase();
        return result;
    }

    /*
     * The same operations under the names the callers use.
     */
    public List<ContactProfileBean> queryConsultationsById(String consultationId, String membersId)
    {
        // Arguments pass through in the same order, consultationId then membersId.
        return findByConsultationAndMembers(consultationId, membersId);
    }

    public List<ContactProfileBean> queryConsultationsByType(String type, String membersId)
    {
        return findByTypeAndMembers(type, membersId);
    }

    /**
     * Deletes with the same consultationId-only match as deleteByConsultationId.
     */
    public int deleteConsultation(String consultationId)
    {
        return deleteByConsultationId(consultationId);
    }
}
