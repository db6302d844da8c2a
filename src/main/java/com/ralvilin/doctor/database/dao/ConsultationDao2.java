/*
 * Stores Ward objects as rows of consultations_ids and reads them back as lists of Ward. Every
 * operation gets the database from the shared DatabaseManager and calls closeDatabase before it
 * returns. Writes flatten every boolean on Ward to the text "true" or "false", and the query
 * filters bind the same text, so both sides must keep that form. All reads go through queryList,
 * and every query passed to it groups by consultationId, so a consultation inserted more than once
 * comes back as one Ward. The short methods at the end forward to the longer-named ones unchanged.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data access for the consultations_ids table. Reads, updates and flag changes are limited to rows
 * whose loginId is SessionManager.userId.
 */
public class ConsultationDao2 {
    /**
     * One logger for the class; the debug lines record the SQL text, the ids involved and the
     * affected-row counts.
     */
    private static Logger logger = LoggerFactory.getLogger(ConsultationDao2.class);
    /**
     * Set only in the constructor and concatenated into every SQL string, so the table name never
     * comes from a caller.
     */
    private String tableName;
    /**
     * Taken from DatabaseManager.getInstance(), so every instance of this class works against the
     * same manager, and each operation pairs one getDatabase with one closeDatabase on it.
     */
    private DatabaseManager dbManager;

    /**
     * Holds no per-user state; the user filter is read from SessionManager.userId on each call, so
     * a change of login takes effect on the next call.
     */
    public ConsultationDao2() {
        this.tableName = "consultations_ids";
        this.dbManager = DatabaseManager.getInstance();
    }

    /**
     * Inserts one row for the current login without checking whether that consultationId is
     * already stored, so repeated calls leave duplicate rows that the grouped queries later fold
     * into one Ward. Returns the new row id, or -1 when SQLiteDatabase.insert fails; only positive
     * ids are logged.
     */
    public long insertConsultationRecord(Ward ward) {
        logger.debug("Add consultation an data.");
        long result;
        SQLiteDatabase db = dbManager.getDatabase();
        ContentValues values = new ContentValues();
        // loginId ties the row to the user; the reads, updates and deletes below all filter on it,
        // so a row written under one login is not returned under another.
        values.put("loginId", SessionManager.userId);
        values.put("consultationId", ward.getConsultationId());
        values.put("creationTime", ward.getCreationTime());
        values.put("updateTime", ward.getUpdateTime());
        values.put("purpose", ward.getPurpose());
        // Booleans are stored as the strings "true" or "false"; the filter methods bind
        // String.valueOf(boolean) so that they compare equal to these values.
        values.put("unprocessed", String.valueOf(ward.isUnprocessed()));
        values.put("state", ward.getReadState());
        values.put("patientId", ward.getPatientId());
        values.put("patientName", ward.getPatientName());
        values.put("patientAges", ward.getPatientAge());// ages
        values.put("patientGender", ward.getPatientSex());// gender
        values.put("patientPhone", ward.getPatientPhone());// phone
        values.put("patBedNo", ward.getPatientBedNo());// patBedNo
        values.put("hospitalId", ward.getHospitalId());// hospitalId
        values.put("hospitalName", ward.getHospitalName());// hospitalName
        values.put("hasEmr", String.valueOf(ward.isHasEmr()));// hasEmr
        values.put("hasNewMedias", String.valueOf(ward.isHasNewMedias()));// hasNewMedias
        values.put("hasNewDicom", String.valueOf(ward.isHasNewDicom()));// hasNewDicom
        values.put("hasNewEmr", String.valueOf(ward.isHasNewEmr()));// hasNewEmr
        values.put("canAddMedias", String.valueOf(ward.isCanAddMedias()));// canAddMedias
        values.put("hasDicom", String.valueOf(ward.isHasDicom()));// hasDicom
        values.put("canAddAdditionAdvice", String.valueOf(ward.isCanAddAdditionAdvice()));// canAddAdditionAdvice
        values.put("itemTitle", ward.getItemTitle());// itemTitle
        // The itemSubtitle column holds getItemTitleList(), and queryList reads it back into
        // setItemTitleList.
        values.put("itemSubtitle", ward.getItemTitleList());// itemSubtitle
        values.put("canCallPatient", String.valueOf(ward.isCanCallPatient()));// canCallPatient
        values.put("canCallDoctor", String.valueOf(ward.isCanCallDoctor()));// canCallDoctor
        values.put("appliedDoctorId", ward.getAppliedDoctorId());// appliedDoctorId
        values.put("appliedDoctorName", ward.getAppliedDoctorName());// appliedDoctorName
        values.put("appliedDoctorIcon", ward.getAppliedDoctorIcon());// appliedDoctorIcon
        values.put("appliedDoctorTitle", ward.getAppliedDoctorTitle());// appliedDoctorTitle
        values.put("appliedHospitalId", ward.getAppliedHospitalId());// appliedHospitalId
        values.put("appliedHospitalName", ward.getAppliedHospitalName());// appliedHospitalName
        values.put("appliedDoctorDepts", ward.getAppliedDoctorDepts());// appliedDoctorDepts
        values.put("invitedDoctorId", ward.getInvitedDoctorId());// invitedDoctorId
        values.put("invitedDoctorName", ward.getInvitedDoctorName());// invitedDoctorName
        values.put("invitedDoctorIcon", ward.getInvitedDoctorIcon());// invitedDoctorIcon
        values.put("invitedDoctorTitle", ward.getInvitedDoctorTitle());// invitedDoctorTitle
        values.put("invitedHospitalId", ward.getInvitedHospitalId());// invitedHospitalId
        values.put("invitedHospitalName", ward.getInvitedHospitalName());// invitedHospitalName
        values.put("invitedDoctorDepts", ward.getInvitedDoctorDepts());// invitedDoctorDepts
        values.put("conversationId", ward.getConversationId());// conversationId
        values.put("canRead", String.valueOf(ward.isRead()));// canRead
        values.put("draft", ward.getDraft());// draft
        values.put("inProgress", String.valueOf(ward.isInProgress()));// inProgress
        values.put("status", ward.getStatus());// status
        // Ward's role goes into the type column, which queryByType and the other type filters
        // match against.
        values.put("type", ward.getRole());// type
        // Written from a number, which is the form queryList needs when it reads this column back
        // with Long.parseLong.
        values.put("draftUpdateTime", ward.getDraftUpdateTime());// draftUpdateTime
        values.put("events", ward.getEventsJson());// events
        values.put("invitedDoctorPhone", ward.getInvitedDoctorPhone());// invitedDoctorPhone
        values.put("appliedDoctorPhone", ward.getAppliedDoctorPhone());// appliedDoctorPhone
        values.put("consultationImage", ward.getConsultationImage());// consultationImage
        values.put("consultationType", ward.getConsultationType());// consultationType
        values.put("patients", ward.getPatientsJson());// patients
        values.put("doctorNum", ward.getDoctorNum());// doctorNum
        values.put("consultationSource", ward.getConsultationSource());// consultation source
        // isGetInfo holds isInfoPending(); queryByTypeWithInfo selects rows where it is 'true',
        // and updateAllInfoFlags and updateInfoFlags rewrite it.
        values.put("isGetInfo", ward.isInfoPending() ? "true" : "false");// isGetInfo
        values.put("isHasInfo", ward.isHasInfo() ? "true" : "false");
        // SQLiteDatabase.insert reports failure by returning -1 instead of throwing, which is why
        // the result is tested and not caught.
        result = db.insert(tableName, null, values);
        if (result > 0) {
            logger.debug("Add success.Result is {}.", result);
        }
        // Reached on success and on -1 alike, balancing the getDatabase call above.
        dbManager.closeDatabase();
        return result;
    }

    /**
     * Runs sql with cons bound to its ? marks in order and maps every row to a Ward. Any exception
     * from the query, the mapping or the closing is logged rather than thrown, and the list built
     * so far is returned, so callers always get a list, possibly empty, and never null.
     */
    private List<Ward> queryList(String sql, String[] cons) {
        logger.debug("Get data is sql: {}.", sql);
        List<Ward> consultations = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dbManager.getDatabase().rawQuery(sql, cons);
            Ward consultation;
            // Each getColumnIndex looks columns up by name, so the extra count(distinct
            // consultationId) column of the grouped queries is never read.
            while (cursor.moveToNext()) {
                consultation = new Ward();
                // The chain runs left to right. The second setReadState therefore sees the object as
                // built by the calls before it, and moving that call changes which state is kept.
                // Long.parseLong on draftUpdateTime and Integer.parseInt on doctorNum throw on
                // NULL or non-numeric text. That exception stops the whole read at that row, and
                // later rows are dropped.
                consultation.setId(cursor.getInt(cursor.getColumnIndex("id")))
                        .setConsultationId(cursor.getString(cursor.getColumnIndex("consultationId")))
                        .setCreationTime(cursor.getString(cursor.getColumnIndex("creationTime")))
                        .setUpdateTime(cursor.getString(cursor.getColumnIndex("updateTime")))
                        .setPurpose(cursor.getString(cursor.getColumnIndex("purpose")))
                        .setUnprocessed(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("unprocessed"))))
                        .setReadState(cursor.getInt(cursor.getColumnIndex("state")))
                        .setPatientId(cursor.getString(cursor.getColumnIndex("patientId")))
                        .setPatientName(cursor.getString(cursor.getColumnIndex("patientName")))
                        .setPatientAge(cursor.getString(cursor.getColumnIndex("patientAges")))
                        .setPatientSex(cursor.getString(cursor.getColumnIndex("patientGender")))
                        .setPatientPhone(cursor.getString(cursor.getColumnIndex("patientPhone")))
                        .setPatientBedNo(cursor.getString(cursor.getColumnIndex("patBedNo")))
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
                        // state is overwritten with the canRead flag
                        .setReadState(consultation.isRead() ? 1 : 0)
                        .setRole(cursor.getString(cursor.getColumnIndex("type")))
                        .setDraftUpdateTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("draftUpdateTime"))))
                        .setEventsJson(cursor.getString(cursor.getColumnIndex("events")))
                        .setInvitedDoctorPhone(cursor.getString(cursor.getColumnIndex("invitedDoctorPhone")))
                        .setAppliedDoctorPhone(cursor.getString(cursor.getColumnIndex("appliedDoctorPhone")))
                        .setConsultationImage(cursor.getString(cursor.getColumnIndex("consultationImage")))
                        .setConsultationType(cursor.getString(cursor.getColumnIndex("consultationType")))
                        .setPatientsJson(cursor.getString(cursor.getColumnIndex("patients")))
                        .setDoctorNum(Integer.parseInt(cursor.getString(cursor.getColumnIndex("doctorNum"))))
                        .setConsultationSource(cursor.getString(cursor.getColumnIndex("consultationSource")))
                        .setInfoPending(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isGetInfo"))))
                        .setHasInfo(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isHasInfo"))));
                // Added only after the whole setter chain has run, so a row that fails partway is
                // not in the list.
                consultations.add(consultation);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            // The cursor and the database are closed in separate try blocks, so a failure closing
            // one still lets the other close.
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
        return consultations;
    }

    /**
     * Returns one Ward per consultationId of the current user, newest creationTime first. For a
     * consultation stored more than once, SQLite fills the other columns from one of its rows, not
     * a row chosen by any rule here; the count column is 1 for any non-null consultationId.
     */
    public List<Ward> queryAll() {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? group by consultationId order by creationTime desc";
        return queryList(sql, new String[]{SessionManager.userId});
    }

    /**
     * Filters on the stored state column, not on canRead. For example, a row with state 2 and
     * canRead "false" is returned for state 2, and queryList then sets the returned Ward's read
     * state to 0.
     */
    public List<Ward> queryByState(int state) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and state=? group by consultationId order by creationTime desc";
        return queryList(sql, new String[]{SessionManager.userId, String.valueOf(state)});
    }

    public List<Ward> queryByType(String type) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and type=? group by consultationId order by creationTime desc";
        return queryList(sql, new String[]{SessionManager.userId, type});
    }

    /**
     * Only rows whose isGetInfo is the text 'true' are selected, newest first, and at most total
     * of them; total is bound as text like the other arguments.
     */
    public List<Ward> queryByTypeWithInfo(String type, int total) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and type=? and isGetInfo='true' group by consultationId order by creationTime desc limit ?";
        return queryList(sql, new String[]{SessionManager.userId, type, String.valueOf(total)});
    }

    /**
     * String.valueOf(status) gives status itself for a non-null value; for null it gives the text
     * "null", which then has to match the status column literally.
     */
    public List<Ward> queryByTypeAndStatus(String type, String status) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and type=? and status=? group by consultationId order by creationTime desc";
        return queryList(sql, new String[]{SessionManager.userId, type, String.valueOf(status)});
    }

    /**
     * inProgress becomes "true" or "false", the same text that insert and update write.
     */
    public List<Ward> queryByTypeAndInProgress(String type, boolean inProgress) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and type=? and inProgress=? group by consultationId order by creationTime desc";
        return queryList(sql, new String[]{SessionManager.userId, type, String.valueOf(inProgress)});
    }

    /**
     * There is no order by here, so the order of the results is whatever SQLite produces.
     */
    public List<Ward> queryUnprocessedWithDicom(boolean unprocessed, boolean hasDicom) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and unprocessed=? and hasDicom=? group by consultationId";
        return queryList(sql, new String[]{SessionManager.userId, String.valueOf(unprocessed),
                String.valueOf(hasDicom)});
    }

    /**
     * Rewrites every column except id and loginId of the one row whose id is ward.getId() and
     * whose loginId is the current user. queryList sets that id from the id column. Other rows
     * that share the consultationId are left as they were. Returns the number of rows changed, 0
     * when none matched.
     */
    public int updateConsultationRecord(Ward ward) {
        logger.debug("Update consultation data.Id is {}.", ward.getId());
        int result;
        SQLiteDatabase db = dbManager.getDatabase();
        ContentValues values = new ContentValues();
        values.put("consultationId", ward.getConsultationId());
        values.put("creationTime", ward.getCreationTime());
        values.put("updateTime", ward.getUpdateTime());
        values.put("purpose", ward.getPurpose());
        values.put("unprocessed", String.valueOf(ward.isUnprocessed()));
        values.put("state", ward.getReadState());
        values.put("patientId", ward.getPatientId());
        values.put("patientName", ward.getPatientName());
        values.put("patientAges", ward.getPatientAge());
        values.put("patientGender", ward.getPatientSex());
        values.put("patientPhone", ward.getPatientPhone());
        values.put("patBedNo", ward.getPatientBedNo());
        values.put("hospitalId", ward.getHospitalId());
        values.put("hospitalName", ward.getHospitalName());
        values.put("hasEmr", String.valueOf(ward.isHasEmr()));
        values.put("hasNewMedias", String.valueOf(ward.isHasNewMedias()));
        values.put("hasNewDicom", String.valueOf(ward.isHasNewDicom()));
        values.put("hasNewEmr", String.valueOf(ward.isHasNewEmr()));
        values.put("canAddMedias", String.valueOf(ward.isCanAddMedias()));
        values.put("hasDicom", String.valueOf(ward.isHasDicom()));
        values.put("canAddAdditionAdvice", String.valueOf(ward.isCanAddAdditionAdvice()));
        values.put("itemTitle", ward.getItemTitle());
        values.put("itemSubtitle", ward.getItemTitleList());
        values.put("canCallPatient", String.valueOf(ward.isCanCallPatient()));
        values.put("canCallDoctor", String.valueOf(ward.isCanCallDoctor()));
        values.put("appliedDoctorId", ward.getAppliedDoctorId());
        values.put("appliedDoctorName", ward.getAppliedDoctorName());
        values.put("appliedDoctorIcon", ward.getAppliedDoctorIcon());
        values.put("appliedDoctorTitle", ward.getAppliedDoctorTitle());
        values.put("appliedHospitalId", ward.getAppliedHospitalId());
        values.put("appliedHospitalName", ward.getAppliedHospitalName());
        values.put("appliedDoctorDepts", ward.getAppliedDoctorDepts());
        values.put("invitedDoctorId", ward.getInvitedDoctorId());
        values.put("invitedDoctorName", ward.getInvitedDoctorName());
        values.put("invitedDoctorIcon", ward.getInvitedDoctorIcon());
        values.put("invitedDoctorTitle", ward.getInvitedDoctorTitle());
        values.put("invitedHospitalId", ward.getInvitedHospitalId());
        values.put("invitedHospitalName", ward.getInvitedHospitalName());
        values.put("invitedDoctorDepts", ward.getInvitedDoctorDepts());
        values.put("conversationId", ward.getConversationId());
        values.put("canRead", String.valueOf(ward.isRead()));
        values.put("draft", ward.getDraft());
        values.put("inProgress", String.valueOf(ward.isInProgress()));
        values.put("status", ward.getStatus());
        values.put("type", ward.getRole());
        values.put("draftUpdateTime", ward.getDraftUpdateTime());
        values.put("events", ward.getEventsJson());
        values.put("invitedDoctorPhone", ward.getInvitedDoctorPhone());
        values.put("appliedDoctorPhone", ward.getAppliedDoctorPhone());
        values.put("consultationImage", ward.getConsultationImage());
        values.put("consultationType", ward.getConsultationType());
        values.put("patients", ward.getPatientsJson());
        values.put("doctorNum", ward.getDoctorNum());
        values.put("consultationSource", ward.getConsultationSource());
        values.put("isGetInfo", ward.isInfoPending() ? "true" : "false");
        values.put("isHasInfo", ward.isHasInfo() ? "true" : "false");
        // The where clause is the only owner check; loginId is not among the values, so an update
        // never moves a row to another user.
        result = db.update(tableName, values, "loginId=? and id=?", new String[]{SessionManager.userId, String.valueOf(ward.getId())});
        if (result > 0) {
            logger.debug("Update success.Result is {}.", result);
        }
        dbManager.closeDatabase();
        return result;
    }

    /**
     * This one-argument form filters on status across all types; the two-argument queryByStatus
     * further down also filters on type.
     */
    public List<Ward> queryByStatus(String status) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and status=? group by consultationId order by creationTime desc";
        return queryList(sql, new String[]{SessionManager.userId, String.valueOf(status)});
    }

    public List<Ward> queryByTypeAndState(String type, int state) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and type=? and state=? group by consultationId order by creationTime desc";
        return queryList(sql, new String[]{SessionManager.userId, type, String.valueOf(state)});
    }

    /**
     * Sets isGetInfo on every row of the current user at once and leaves isHasInfo as it is,
     * returning how many rows changed. After a call with false, queryByTypeWithInfo returns
     * nothing until rows are flagged again.
     */
    public int updateAllInfoFlags(boolean isGetInfo) {
        logger.debug("Update consultation data.");
        int result;
        SQLiteDatabase db = dbManager.getDatabase();
        ContentValues values = new ContentValues();
        values.put("isGetInfo", isGetInfo ? "true" : "false");
        result = db.update(tableName, values, "loginId=?", new String[]{SessionManager.userId});
        if (result > 0) {
            logger.debug("Update success.Result is {}.", result);
        }
        dbManager.closeDatabase();
        return result;
    }

    /**
     * Matches by consultationId, not by id, so every duplicate row of that consultation gets both
     * flags; the result counts all of them, for example 2 for a consultation inserted twice.
     */
    public int updateInfoFlags(String consultationId, boolean isGetInfo, boolean isHasInfo) {
        logger.debug("Update consultation data.Consultation id is {}.", consultationId);
        int result;
        SQLiteDatabase db = dbManager.getDatabase();
        ContentValues values = new ContentValues();
        values.put("isGetInfo", isGetInfo ? "true" : "false");
        values.put("isHasInfo", isHasInfo ? "true" : "false");
        result = db.update(tableName, values, "loginId=? and consultationId=?", new String[]{SessionManager.userId, consultationId});
        if (result > 0) {
            logger.debug("Update success.Result is {}.", result);
        }
        dbManager.closeDatabase();
        return result;
    }

    /**
     * Removes the current user's rows with this consultationId. Returns the number of rows deleted.
     */
    public int deleteByConsultationId(String consultationId) {
        SQLiteDatabase db = dbManager.getDatabase();
        logger.debug("Delete data.It is consultationId={}.", consultationId);
        // Every matching row goes, duplicates included: a consultation inserted twice gives 2, and
        // a consultation the user does not have gives 0.
        int result = db.delete(tableName, "loginId=? and consultationId=?", new String[]{SessionManager.userId, consultationId});
        if (result > 0) {
            logger.debug("Delete success.");
        }
        dbManager.closeDatabase();
        return result;
    }

    /**
     * Returns at most one Ward for a non-null consultationId, because the group by folds its rows
     * together; the list is empty when the user has no such row.
     */
    public List<Ward> queryByConsultationIdGrouped(String consultationId) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and consultationId=? group by consultationId";
        return queryList(sql, new String[]{SessionManager.userId, consultationId});
    }

    /*
     * The same operations under the names the callers use.
     */
    public long insert(Ward ward) {
        return insertConsultationRecord(ward);
    }

    public int update(Ward ward) {
        return updateConsultationRecord(ward);
    }

    /**
     * queryById, findById, queryByConsultationId and findByConsultationId all take a
     * consultationId, not the numeric row id that update matches on.
     */
    public List<Ward> queryById(String consultationId) {
        return queryByConsultationIdGrouped(consultationId);
    }

    public List<Ward> findById(String consultationId) {
        return queryByConsultationIdGrouped(consultationId);
    }

    public List<Ward> queryByConsultationId(String consultationId) {
        return queryByConsultationIdGrouped(consultationId);
    }

    public List<Ward> findByConsultationId(String consultationId) {
        return queryByConsultationIdGrouped(consultationId);
    }

    /**
     * Takes a consultationId as well, and deletes every row of the user with that consultationId.
     */
    public int deleteById(String consultationId) {
        return deleteByConsultationId(consultationId);
    }

    public List<Ward> findAll() {
        return queryAll();
    }

    /**
     * The role argument is matched against the type column.
     */
    public List<Ward> findByRole(String type) {
        return queryByType(type);
    }

    public List<Ward> findByRoleAndProgress(String type, boolean inProgress) {
        return queryByTypeAndInProgress(type, inProgress);
    }

    /**
     * The read flag tested here is the stored state column, not canRead.
     */
    public List<Ward> findByReadFlag(String type, int state) {
        return queryByTypeAndState(type, state);
    }

    public List<Ward> queryByReadState(String type, int state) {
        return queryByTypeAndState(type, state);
    }

    public List<Ward> findByStatus(String type, String status) {
        return queryByTypeAndStatus(type, status);
    }

    /**
     * Overloads the one-argument queryByStatus; this form also filters on type.
     */
    public List<Ward> queryByStatus(String type, String status) {
        return queryByTypeAndStatus(type, status);
    }

    public int updateFlags(String consultationId, boolean isGetInfo, boolean isHasInfo) {
        return updateInfoFlags(consultationId, isGetInfo, isHasInfo);
    }

    /**
     * Results are unordered, the same as in queryUnprocessedWithDicom.
     */
    public List<Ward> listConsultations(boolean unprocessed, boolean hasDicom) {
        return queryUnprocessedWithDicom(unprocessed, hasDicom);
    }
}
