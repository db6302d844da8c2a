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
    private static Logger logger = LoggerFactory.getLogger(ConsultationDao2.class);
    private String tableName;
    private DatabaseManager dbManager;

    public ConsultationDao2() {
        this.tableName = "consultations_ids";
        this.dbManager = DatabaseManager.getInstance();
    }

    /**
     * Inserts one row for the current user and returns its id, or -1 when the insert fails.
     * Booleans are stored as the text "true" or "false". The queries compare against these exact
     * spellings, using 'true' literals and String.valueOf(boolean), so changing the stored form
     * breaks filtering.
     */
    public long insertConsultationRecord(Ward ward) {
        logger.debug("Add consultation an data.");
        long result;
        SQLiteDatabase db = dbManager.getDatabase();
        ContentValues values = new ContentValues();
        values.put("loginId", SessionManager.userId);
        values.put("consultationId", ward.getTitle());
        values.put("creationTime", ward.getSubtitle());
        values.put("updateTime", ward.getPhone());
        values.put("purpose", ward.getDoctorName());
        values.put("unprocessed", String.valueOf(ward.isChecked()));
        values.put("state", ward.getTotal());
        values.put("patientId", ward.getHospitalName());
        values.put("patientName", ward.getHospitalId());
        values.put("patientAges", ward.getBedNo());// ages
        values.put("patientGender", ward.getTime());// gender
        values.put("patientPhone", ward.getDate());// phone
        values.put("patBedNo", ward.getRoom());// patBedNo
        values.put("hospitalId", ward.getDoctorTitle());// hospitalId
        values.put("hospitalName", ward.getHospital());// hospitalName
        values.put("hasEmr", String.valueOf(ward.isReadOnly()));// hasEmr
        values.put("hasNewMedias", String.valueOf(ward.isFavorite()));// hasNewMedias
        values.put("hasNewDicom", String.valueOf(ward.isArchived()));// hasNewDicom
        values.put("hasNewEmr", String.valueOf(ward.isShared()));// hasNewEmr
        values.put("canAddMedias", String.valueOf(ward.isStarred()));// canAddMedias
        values.put("hasDicom", String.valueOf(ward.isMuted()));// hasDicom
        values.put("canAddAdditionAdvice", String.valueOf(ward.isPrintable()));// canAddAdditionAdvice
        values.put("itemTitle", ward.getRemarkText());// itemTitle
        values.put("itemSubtitle", ward.getMemo());// itemSubtitle
        values.put("canCallPatient", String.valueOf(ward.isSigned()));// canCallPatient
        values.put("canCallDoctor", String.valueOf(ward.isLocked()));// canCallDoctor
        values.put("appliedDoctorId", ward.getTag());// appliedDoctorId
        values.put("appliedDoctorName", ward.getLabel());// appliedDoctorName
        values.put("appliedDoctorIcon", ward.getIcon());// appliedDoctorIcon
        values.put("appliedDoctorTitle", ward.getImage());// appliedDoctorTitle
        values.put("appliedHospitalId", ward.getExtra());// appliedHospitalId
        values.put("appliedHospitalName", ward.getSource());// appliedHospitalName
        values.put("appliedDoctorDepts", ward.getComment());// appliedDoctorDepts
        values.put("invitedDoctorId", ward.getStatus());// invitedDoctorId
        values.put("invitedDoctorName", ward.getRemark());// invitedDoctorName
        values.put("invitedDoctorIcon", ward.getAddress());// invitedDoctorIcon
        values.put("invitedDoctorTitle", ward.getNotice());// invitedDoctorTitle
        values.put("invitedHospitalId", ward.getSummary());// invitedHospitalId
        values.put("invitedHospitalName", ward.getDetail());// invitedHospitalName
        values.put("invitedDoctorDepts", ward.getContent());// invitedDoctorDepts
        values.put("conversationId", ward.getRoomNo());// conversationId
        values.put("canRead", String.valueOf(ward.isHasAlert()));// canRead
        values.put("draft", ward.getDeptName());// draft
        values.put("inProgress", String.valueOf(ward.isInProgress()));// inProgress
        values.put("status", ward.getWardName());// status
        values.put("type", ward.getNickname());// type
        values.put("draftUpdateTime", ward.getUpdateTime());// draftUpdateTime
        values.put("events", ward.getExtraJson());// events
        values.put("invitedDoctorPhone", ward.getStartDate());// invitedDoctorPhone
        values.put("appliedDoctorPhone", ward.getEndDate());// appliedDoctorPhone
        values.put("consultationImage", ward.getBedStatus());// consultationImage
        values.put("consultationType", ward.getScheduleNote());// consultationType
        values.put("patients", ward.getPatientsJson());// patients
        values.put("doctorNum", ward.getPageCount());// doctorNum
        values.put("consultationSource", ward.getAlias());// consultation source
        // Both literals match the text String.valueOf(boolean) would give. queryByTypeWithInfo
        // filters on isGetInfo='true'.
        values.put("isGetInfo", ward.isEmergency() ? "true" : "false");// isGetInfo
        values.put("isHasInfo", ward.isClosed() ? "true" : "false");
        result = db.insert(tableName, null, values);
        if (result > 0) {
            logger.debug("Add success.Result is {}.", result);
        }
        dbManager.closeDatabase();
        return result;
    }

    /**
     * Shared row mapper. It never returns null, and any exception ends the read with the rows
     * mapped so far. Boolean columns go through Boolean.parseBoolean, so NULL or any text other
     * than a case-insensitive "true" reads as false.
     */
    private List<Ward> queryList(String sql, String[] cons) {
        logger.debug("Get data is sql: {}.", sql);
        List<Ward> consultations = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dbManager.getDatabase().rawQuery(sql, cons);
            Ward consultation;
            while (cursor.moveToNext()) {
                consultation = new Ward();
                // The chain runs left to right. The second setState therefore sees the object as
                // built by the calls before it, and moving that call changes which state is kept.
                // Long.parseLong on draftUpdateTime and Integer.parseInt on doctorNum throw on
                // NULL or non-numeric text. That exception stops the whole read at that row, and
                // later rows are dropped.
                consultation.setId(cursor.getInt(cursor.getColumnIndex("id")))
                        .setTitle(cursor.getString(cursor.getColumnIndex("consultationId")))
                        .setSubtitle(cursor.getString(cursor.getColumnIndex("creationTime")))
                        .setPhone(cursor.getString(cursor.getColumnIndex("updateTime")))
                        .setDoctorName(cursor.getString(cursor.getColumnIndex("purpose")))
                        .setChecked(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("unprocessed"))))
                        .setTotal(cursor.getInt(cursor.getColumnIndex("state")))
                        .setHospitalName(cursor.getString(cursor.getColumnIndex("patientId")))
                        .setHospitalId(cursor.getString(cursor.getColumnIndex("patientName")))
                        .setBedNo(cursor.getString(cursor.getColumnIndex("patientAges")))
                        .setTime(cursor.getString(cursor.getColumnIndex("patientGender")))
                        .setDate(cursor.getString(cursor.getColumnIndex("patientPhone")))
                        .setRoom(cursor.getString(cursor.getColumnIndex("patBedNo")))
                        .setDoctorTitle(cursor.getString(cursor.getColumnIndex("hospitalId")))
                        .setHospital(cursor.getString(cursor.getColumnIndex("hospitalName")))
                        .setReadOnly(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasEmr"))))
                        .setFavorite(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasNewMedias"))))
                        .setArchived(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasNewDicom"))))
                        .setShared(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasNewEmr"))))
                        .setStarred(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canAddMedias"))))
                        .setMuted(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasDicom"))))
                        .setPrintable(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canAddAdditionAdvice"))))
                        .setRemarkText(cursor.getString(cursor.getColumnIndex("itemTitle")))
                        .setMemo(cursor.getString(cursor.getColumnIndex("itemSubtitle")))
                        .setSigned(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canCallPatient"))))
                        .setLocked(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canCallDoctor"))))
                        .setTag(cursor.getString(cursor.getColumnIndex("appliedDoctorId")))
                        .setLabel(cursor.getString(cursor.getColumnIndex("appliedDoctorName")))
                        .setIcon(cursor.getString(cursor.getColumnIndex("appliedDoctorIcon")))
                        .setImage(cursor.getString(cursor.getColumnIndex("appliedDoctorTitle")))
                        .setExtra(cursor.getString(cursor.getColumnIndex("appliedHospitalId")))
                        .setSource(cursor.getString(cursor.getColumnIndex("appliedHospitalName")))
                        .setComment(cursor.getString(cursor.getColumnIndex("appliedDoctorDepts")))
                        .setStatus(cursor.getString(cursor.getColumnIndex("invitedDoctorId")))
                        .setRemark(cursor.getString(cursor.getColumnIndex("invitedDoctorName")))
                        .setAddress(cursor.getString(cursor.getColumnIndex("invitedDoctorIcon")))
                        .setNotice(cursor.getString(cursor.getColumnIndex("invitedDoctorTitle")))
                        .setSummary(cursor.getString(cursor.getColumnIndex("invitedHospitalId")))
                        .setDetail(cursor.getString(cursor.getColumnIndex("invitedHospitalName")))
                        .setContent(cursor.getString(cursor.getColumnIndex("invitedDoctorDepts")))
                        .setRoomNo(cursor.getString(cursor.getColumnIndex("conversationId")))
                        .setHasAlert(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canRead"))))
                        .setDeptName(cursor.getString(cursor.getColumnIndex("draft")))
                        .setInProgress(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("inProgress"))))
                        .setWardName(cursor.getString(cursor.getColumnIndex("status")))
                        // state (total) is overwritten with the canRead flag
                        .setTotal(consultation.isHasAlert() ? 1 : 0)
                        .setNickname(cursor.getString(cursor.getColumnIndex("type")))
                        .setUpdateTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("draftUpdateTime"))))
                        .setExtraJson(cursor.getString(cursor.getColumnIndex("events")))
                        .setStartDate(cursor.getString(cursor.getColumnIndex("invitedDoctorPhone")))
                        .setEndDate(cursor.getString(cursor.getColumnIndex("appliedDoctorPhone")))
                        .setBedStatus(cursor.getString(cursor.getColumnIndex("consultationImage")))
                        .setScheduleNote(cursor.getString(cursor.getColumnIndex("consultationType")))
                        .setPatientsJson(cursor.getString(cursor.getColumnIndex("patients")))
                        .setPageCount(Integer.parseInt(cursor.getString(cursor.getColumnIndex("doctorNum"))))
                        .setAlias(cursor.getString(cursor.getColumnIndex("consultationSource")))
                        .setEmergency(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isGetInfo"))))
                        .setClosed(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isHasInfo"))));
                consultations.add(consultation);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            // The cursor is closed before the database is released. Separate catches let the
            // second close run even if the first fails.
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
     * Grouping by consultationId returns one Ward per consultation even when several rows share
     * the id. SQLite fills the other columns from one row of the group, with no rule for which
     * row. The count column is at most 1 per group and is never read by queryList. Results come
     * newest creationTime first.
     */
    public List<Ward> queryAll() {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? group by consultationId order by creationTime desc";
        return queryList(sql, new String[]{SessionManager.userId});
    }

    /**
     * Same grouping and order as queryAll, filtered by state. The int is bound as its decimal
     * text.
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
     * Returns only consultations with isGetInfo='true', capped at total groups. total is bound as
     * text, and SQLite converts it to an integer for LIMIT. A negative total removes the cap.
     */
    public List<Ward> queryByTypeWithInfo(String type, int total) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and type=? and isGetInfo='true' group by consultationId order by creationTime desc limit ?";
        return queryList(sql, new String[]{SessionManager.userId, type, String.valueOf(total)});
    }

    /**
     * A non-null status passes through String.valueOf unchanged. A null status becomes the text
     * "null", which does not match rows whose status is SQL NULL.
     */
    public List<Ward> queryByTypeAndStatus(String type, String status) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and type=? and status=? group by consultationId order by creationTime desc";
        return queryList(sql, new String[]{SessionManager.userId, type, String.valueOf(status)});
    }

    /**
     * inProgress is matched against its stored text form, "true" or "false".
     */
    public List<Ward> queryByTypeAndInProgress(String type, boolean inProgress) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and type=? and inProgress=? group by consultationId order by creationTime desc";
        return queryList(sql, new String[]{SessionManager.userId, type, String.valueOf(inProgress)});
    }

    /**
     * This query has no ORDER BY, so result order is undefined, unlike the other grouped queries.
     */
    public List<Ward> queryUnprocessedWithDicom(boolean unprocessed, boolean hasDicom) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and unprocessed=? and hasDicom=? group by consultationId";
        return queryList(sql, new String[]{SessionManager.userId, String.valueOf(unprocessed),
                String.valueOf(hasDicom)});
    }

    /**
     * Updates by row id (getId) for the current user, and loginId is not rewritten. The
     * column-to-getter pairs match insertConsultationRecord, so a change to one must be repeated
     * in the other. Returns the number of rows changed.
     */
    public int updateConsultationRecord(Ward ward) {
        logger.debug("Update consultation data.Id is {}.", ward.getId());
        int result;
        SQLiteDatabase db = dbManager.getDatabase();
        ContentValues values = new ContentValues();
        values.put("consultationId", ward.getTitle());
        values.put("creationTime", ward.getSubtitle());
        values.put("updateTime", ward.getPhone());
        values.put("purpose", ward.getDoctorName());
        values.put("unprocessed", String.valueOf(ward.isChecked()));
        values.put("state", ward.getTotal());
        values.put("patientId", ward.getHospitalName());
        values.put("patientName", ward.getHospitalId());
        values.put("patientAges", ward.getBedNo());
        values.put("patientGender", ward.getTime());
        values.put("patientPhone", ward.getDate());
        values.put("patBedNo", ward.getRoom());
        values.put("hospitalId", ward.getDoctorTitle());
        values.put("hospitalName", ward.getHospital());
        values.put("hasEmr", String.valueOf(ward.isReadOnly()));
        values.put("hasNewMedias", String.valueOf(ward.isFavorite()));
        values.put("hasNewDicom", String.valueOf(ward.isArchived()));
        values.put("hasNewEmr", String.valueOf(ward.isShared()));
        values.put("canAddMedias", String.valueOf(ward.isStarred()));
        values.put("hasDicom", String.valueOf(ward.isMuted()));
        values.put("canAddAdditionAdvice", String.valueOf(ward.isPrintable()));
        values.put("itemTitle", ward.getRemarkText());
        values.put("itemSubtitle", ward.getMemo());
        values.put("canCallPatient", String.valueOf(ward.isSigned()));
        values.put("canCallDoctor", String.valueOf(ward.isLocked()));
        values.put("appliedDoctorId", ward.getTag());
        values.put("appliedDoctorName", ward.getLabel());
        values.put("appliedDoctorIcon", ward.getIcon());
        values.put("appliedDoctorTitle", ward.getImage());
        values.put("appliedHospitalId", ward.getExtra());
        values.put("appliedHospitalName", ward.getSource());
        values.put("appliedDoctorDepts", ward.getComment());
        values.put("invitedDoctorId", ward.getStatus());
        values.put("invitedDoctorName", ward.getRemark());
        values.put("invitedDoctorIcon", ward.getAddress());
        values.put("invitedDoctorTitle", ward.getNotice());
        values.put("invitedHospitalId", ward.getSummary());
        values.put("invitedHospitalName", ward.getDetail());
        values.put("invitedDoctorDepts", ward.getContent());
        values.put("conversationId", ward.getRoomNo());
        values.put("canRead", String.valueOf(ward.isHasAlert()));
        values.put("draft", ward.getDeptName());
        values.put("inProgress", String.valueOf(ward.isInProgress()));
        values.put("status", ward.getWardName());
        values.put("type", ward.getNickname());
        values.put("draftUpdateTime", ward.getUpdateTime());
        values.put("events", ward.getExtraJson());
        values.put("invitedDoctorPhone", ward.getStartDate());
        values.put("appliedDoctorPhone", ward.getEndDate());
        values.put("consultationImage", ward.getBedStatus());
        values.put("consultationType", ward.getScheduleNote());
        values.put("patients", ward.getPatientsJson());
        values.put("doctorNum", ward.getPageCount());
        values.put("consultationSource", ward.getAlias());
        values.put("isGetInfo", ward.isEmergency() ? "true" : "false");
        values.put("isHasInfo", ward.isClosed() ? "true" : "false");
        result = db.update(tableName, values, "loginId=? and id=?", new String[]{SessionManager.userId, String.valueOf(ward.getId())});
        if (result > 0) {
            logger.debug("Update success.Result is {}.", result);
        }
        dbManager.closeDatabase();
        return result;
    }

    /**
     * Same grouping as queryAll. A null status is bound as the text "null".
     */
    public List<Ward> queryByStatus(String status) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and status=? group by consultationId order by creationTime desc";
        return queryList(sql, new String[]{SessionManager.userId, String.valueOf(status)});
    }

    /**
     * Same grouping and order as queryAll, filtered by both type and state.
     */
    public List<Ward> queryByTypeAndState(String type, int state) {
        String sql = "select *, count(distinct consultationId) from " + tableName
                + " where loginId=? and type=? and state=? group by consultationId order by creationTime desc";
        return queryList(sql, new String[]{SessionManager.userId, type, String.valueOf(state)});
    }

    /**
     * Sets isGetInfo on every row of the current user, across all consultations.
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
     * Sets both flags on every row of the current user carrying this consultation id. That covers
     * all of them, not just the single row the grouped queries return.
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
        int result = db.delete(tableName, "loginId=? and consultationId=?", new String[]{SessionManager.userId, consultationId});
        if (result > 0) {
            logger.debug("Delete success.");
        }
        dbManager.closeDatabase();
        return result;
    }

    /**
     * Grouping on a single consultation id yields at most one Ward.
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

    public int deleteById(String consultationId) {
        return deleteByConsultationId(consultationId);
    }

    public List<Ward> findAll() {
        return queryAll();
    }

    public List<Ward> findByRole(String type) {
        return queryByType(type);
    }

    public List<Ward> findByNickname(String type) {
        return queryByType(type);
    }

    public List<Ward> findByRoleAndProgress(String type, boolean inProgress) {
        return queryByTypeAndInProgress(type, inProgress);
    }

    public List<Ward> findByReadFlag(String type, int state) {
        return queryByTypeAndState(type, state);
    }

    public List<Ward> queryByReadState(String type, int state) {
        return queryByTypeAndState(type, state);
    }

    public List<Ward> findByStatus(String type, String status) {
        return queryByTypeAndStatus(type, status);
    }

    public List<Ward> queryByStatus(String type, String status) {
        return queryByTypeAndStatus(type, status);
    }

    public int updateFlags(String consultationId, boolean isGetInfo, boolean isHasInfo) {
        return updateInfoFlags(consultationId, isGetInfo, isHasInfo);
    }

    public List<Ward> listConsultations(boolean unprocessed, boolean hasDicom) {
        return queryUnprocessedWithDicom(unprocessed, hasDicom);
    }
}
