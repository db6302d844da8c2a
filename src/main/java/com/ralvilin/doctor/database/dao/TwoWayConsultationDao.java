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

/**
 * Reads and writes rows of the two_way_consultations table. Inserts, updates and finds only touch
 * rows whose loginId is the current SessionManager.userId; deleteByConsultationId does not filter
 * by loginId.
 */
public class TwoWayConsultationDao
{
    private String tableName = "two_way_consultations";// 表名
    private DatabaseManager databaseHelper;
    private static Logger logger = LoggerFactory.getLogger(TwoWayConsultationDao.class);

    public TwoWayConsultationDao()
    {
        // Every public method pairs one getDatabase call with one closeDatabase call, and new
        // methods should keep that pairing.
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
        // Returns the new row id, or -1 when SQLite rejects the insert. Only a positive id is
        // logged as success.
        logger.debug("Add consultation an data.");
        SQLiteDatabase db = databaseHelper.getDatabase();
        ContentValues cValue = new ContentValues();

        // loginId ties the row to the current session, so the find methods and updateConsultation
        // only see rows written under the same userId.
        cValue.put("loginId", SessionManager.userId); // 用户Id
        cValue.put("membersId", consultation.getId()) ; //getId
        cValue.put("consultationId", consultation.getName()) ;//getName
        cValue.put("creationTime", consultation.getIconUrl()) ;//getIconUrl
        cValue.put("updateTime", consultation.getDoctorTitle()) ;//getDoctorTitle
        cValue.put("purpose", consultation.getHospitalId()) ;//getHospitalId
        // Boolean fields are stored as the text "true" or "false". queryConsultations reads them
        // back with Boolean.parseBoolean, so NULL or any other text reads as false.
        cValue.put("unprocessed", String.valueOf(consultation.isExpanded())) ;//isExpanded
        cValue.put("state", consultation.getCount()) ;//getCount

        cValue.put("patientId", consultation.getDepts()) ;//getDepts
        cValue.put("patientName", consultation.getHospitalName()) ;//getHospitalName
        cValue.put("patientAge", consultation.getLevel()) ;//getLevel
        cValue.put("patientGender", consultation.getDeptCode()) ;//getDeptCode
        cValue.put("patientPhone", consultation.getMobile()) ;//getMobile
        cValue.put("patBedNo", consultation.getAddress()) ;//getAddress

        cValue.put("hospitalId", consultation.getDeptName()) ;//getDeptName
        cValue.put("hospitalName", consultation.getIntro()) ;//getIntro
        cValue.put("hasEmr", String.valueOf(consultation.isFriend())) ;//isFriend
        cValue.put("hasNewMedias", String.valueOf(consultation.isBlocked())) ;//isBlocked
        cValue.put("hasNewDicom", String.valueOf(consultation.isNew())) ;//isNew
        cValue.put("hasNewEmr", String.valueOf(consultation.isStar())) ;//isStar
        cValue.put("canAddMedias", String.valueOf(consultation.isTop())) ;//isTop
        cValue.put("hasDicom", String.valueOf(consultation.isMuted())) ;//isMuted
        cValue.put("canAddAdditionAdvice", String.valueOf(consultation.isDoctor())) ;//isDoctor
        cValue.put("itemTitle", consultation.getSortKey()) ;//getSortKey
        cValue.put("itemSubtitle", consultation.getPhone()) ;//getPhone
        cValue.put("canCallPatient", String.valueOf(consultation.isHidden())) ;//isHidden
        cValue.put("canCallDoctor", String.valueOf(consultation.isSelf())) ;//isSelf

        cValue.put("appliedDoctorId", consultation.getGender()) ;//getGender
        cValue.put("appliedDoctorName", consultation.getBirthday()) ;//getBirthday
        cValue.put("appliedDoctorIcon", consultation.getSignature()) ;//getSignature
        cValue.put("appliedDoctorTitle", consultation.getNickname()) ;//getNickname
        cValue.put("appliedHospitalId", consultation.getRegion()) ;//getRegion
        cValue.put("appliedHospitalName", consultation.getCity()) ;//getCity
        cValue.put("appliedDoctorDepts", consultation.getDoctorName()) ;//getDoctorName

        cValue.put("invitedDoctorId", consultation.getCode()) ;//getCode
        cValue.put("invitedDoctorName", consultation.getIntroduction()) ;//getIntroduction
        cValue.put("invitedDoctorIcon", consultation.getQrCode()) ;//getQrCode
        cValue.put("invitedDoctorTitle", consultation.getRemark()) ;//getRemark
        cValue.put("invitedHospitalId", consultation.getStatus()) ;//getStatus
        cValue.put("invitedHospitalName", consultation.getTag()) ;//getTag
        cValue.put("invitedDoctorDepts", consultation.getAlias()) ;//getAlias

        // These columns match updateConsultation apart from loginId. A column added here must also
        // be added there and read in queryConsultations.
        cValue.put("conversationId",consultation.getLocation());
        cValue.put("canRead",String.valueOf(consultation.isEnabled()));
        cValue.put("draft",consultation.getDraft());
        cValue.put("inProgress",String.valueOf(consultation.isVerified()));
        cValue.put("status",consultation.getDepartment());
        cValue.put("type",consultation.getSpecialty());

        // queryConsultations reads this column with Long.parseLong. A NULL or non-numeric value
        // throws there and ends reading at that row.
        cValue.put("draftUpdateTime",consultation.getUpdateTime());
        cValue.put("events",consultation.getDepartmentsText());

        // 插入数据
        long result = db.insert(tableName, null, cValue);
        if (result > 0)
        {
            logger.debug("Add success.Result is {}.", result);
        }
        // This line is reached even when the insert fails, because SQLiteDatabase.insert reports
        // failure as -1 rather than throwing.
        databaseHelper.closeDatabase();

        return result;
    }

    /**
     * Maps each selected row to a bean. Any exception ends the loop and is only logged, and the
     * rows read before it are returned. The result is therefore never null but may be partial or
     * empty. A column missing from the select makes getColumnIndex return -1, and the getter then
     * throws.
     */
    private List<ContactProfileBean> queryConsultations(String sql,String[] args){
        logger.debug("Get data is sql: {}.", sql);
        List<ContactProfileBean> consultations = new ArrayList<>();

        Cursor cursor = null;
        // Opening the database sits inside the try, so a failure there also gives an empty list
        // and still reaches closeDatabase.
        try {
            SQLiteDatabase db = databaseHelper.getDatabase();
            cursor = db.rawQuery(sql, args);
            ContactProfileBean consultation = null;

            while (cursor.moveToNext()) {
                consultation = new ContactProfileBean();
                // The second setCount call in this chain replaces the value read from the state
                // column with 1 or 0 from isEnabled(). Its argument is taken from consultation
                // when the chain reaches that call, so its position after the other setters
                // matters.
                consultation.setType(cursor.getInt(cursor.getColumnIndex("id")))
                      .setId(cursor.getString(cursor.getColumnIndex("membersId")))
                      .setName(cursor.getString(cursor.getColumnIndex("consultationId")))
                      .setIconUrl(cursor.getString(cursor.getColumnIndex("creationTime")))
                      .setDoctorTitle(cursor.getString(cursor.getColumnIndex("updateTime")))
                      .setHospitalId(cursor.getString(cursor.getColumnIndex("purpose")))
                      .setExpanded(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("unprocessed"))))
                      .setCount(cursor.getInt(cursor.getColumnIndex("state")))
                      .setDepts(cursor.getString(cursor.getColumnIndex("patientId")))
                      .setHospitalName(cursor.getString(cursor.getColumnIndex("patientName")))
                      .setLevel(cursor.getInt(cursor.getColumnIndex("patientAge")))
                      .setDeptCode(cursor.getString(cursor.getColumnIndex("patientGender")))
                      .setMobile(cursor.getString(cursor.getColumnIndex("patientPhone")))
                      .setAddress(cursor.getString(cursor.getColumnIndex("patBedNo")))
                .setDeptName(cursor.getString(cursor.getColumnIndex("hospitalId")))
                .setIntro(cursor.getString(cursor.getColumnIndex("hospitalName")))
                .setFriend(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasEmr"))))
                .setBlocked(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasNewMedias"))))
                .setNew(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasNewDicom"))))
                .setStar(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasNewEmr"))))
                .setTop(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canAddMedias"))))
                .setMuted(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasDicom"))))
                .setDoctor(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canAddAdditionAdvice"))))
                .setSortKey(cursor.getString(cursor.getColumnIndex("itemTitle")))
                .setPhone(cursor.getString(cursor.getColumnIndex("itemSubtitle")))
                .setHidden(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canCallPatient"))))
                .setSelf(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canCallDoctor"))))

                .setGender(cursor.getString(cursor.getColumnIndex("appliedDoctorId")))
                .setBirthday(cursor.getString(cursor.getColumnIndex("appliedDoctorName")))
                .setSignature(cursor.getString(cursor.getColumnIndex("appliedDoctorIcon")))
                .setNickname(cursor.getString(cursor.getColumnIndex("appliedDoctorTitle")))
                .setRegion(cursor.getString(cursor.getColumnIndex("appliedHospitalId")))
                .setCity(cursor.getString(cursor.getColumnIndex("appliedHospitalName")))
                .setDoctorName(cursor.getString(cursor.getColumnIndex("appliedDoctorDepts")))

                .setCode(cursor.getString(cursor.getColumnIndex("invitedDoctorId")))
                .setIntroduction(cursor.getString(cursor.getColumnIndex("invitedDoctorName")))
                .setQrCode(cursor.getString(cursor.getColumnIndex("invitedDoctorIcon")))
                .setRemark(cursor.getString(cursor.getColumnIndex("invitedDoctorTitle")))
                .setStatus(cursor.getString(cursor.getColumnIndex("invitedHospitalId")))
                .setTag(cursor.getString(cursor.getColumnIndex("invitedHospitalName")))
                .setAlias(cursor.getString(cursor.getColumnIndex("invitedDoctorDepts")))

                .setLocation(cursor.getString(cursor.getColumnIndex("conversationId")))
                .setEnabled(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canRead"))))
                .setDraft(cursor.getString(cursor.getColumnIndex("draft")))
                .setVerified(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("inProgress"))))
                .setDepartment(cursor.getString(cursor.getColumnIndex("status")))
                // state 按 canRead 重新赋值
                .setCount(consultation.isEnabled()?1:0)
                .setSpecialty(cursor.getString(cursor.getColumnIndex("type")))
                .setUpdateTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("draftUpdateTime"))))
                .setDepartments(cursor.getString(cursor.getColumnIndex("events")))
                ;
                consultations.add(consultation);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            if (cursor != null) {
                // The cursor is closed in its own try so that a failure here does not skip
                // closeDatabase below.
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
        // A null userId, type or memberId makes rawQuery throw on binding. queryConsultations
        // catches that and returns an empty list. Rows come newest creationTime first.
        return queryConsultations(sql,new String[] {SessionManager.userId, type, memberId});
    }

    /** 根据会诊标识和成员ID查询数据 */
    public List<ContactProfileBean> findByConsultationAndMembers(String consultationId, String memberId)
    {
        // 查询语句
        String sql = "select * from " + tableName + " where loginId=? and consultationId=? and membersId=?" ;
        // The same null rule applies here. There is no order by, so rows come in whatever order
        // SQLite returns them.
        return queryConsultations(sql,new String[] {SessionManager.userId, consultationId, memberId});
    }

    /** 根据ID更新数据 */
    public int updateConsultation(ContactProfileBean consultation)
    {
        // The row is matched on the id column against consultation.getType(), which is also the
        // value this log prints.
        logger.debug("Update consultation data.Id is {}.", consultation.getType());

        SQLiteDatabase db = databaseHelper.getDatabase();
        ContentValues cValue = new ContentValues();

        // loginId is not written, so an update never moves a row to another login. The where
        // clause below also limits the update to the current login.
        cValue.put("membersId", consultation.getId()) ; //getId
        cValue.put("consultationId", consultation.getName()) ;//getName
        cValue.put("creationTime", consultation.getIconUrl()) ;//getIconUrl
        cValue.put("updateTime", consultation.getDoctorTitle()) ;//getDoctorTitle
        cValue.put("purpose", consultation.getHospitalId()) ;//getHospitalId
        cValue.put("unprocessed", String.valueOf(consultation.isExpanded())) ;//isExpanded
        cValue.put("state", consultation.getCount()) ;//getCount

        cValue.put("patientId", consultation.getDepts()) ;//getDepts
        cValue.put("patientName", consultation.getHospitalName()) ;//getHospitalName
        cValue.put("patientAge", consultation.getLevel()) ;//getLevel
        cValue.put("patientGender", consultation.getDeptCode()) ;//getDeptCode
        cValue.put("patientPhone", consultation.getMobile()) ;//getMobile
        cValue.put("patBedNo", consultation.getAddress()) ;//getAddress

        cValue.put("hospitalId", consultation.getDeptName()) ;//getDeptName
        cValue.put("hospitalName", consultation.getIntro()) ;//getIntro
        cValue.put("hasEmr", String.valueOf(consultation.isFriend())) ;//isFriend
        cValue.put("hasNewMedias", String.valueOf(consultation.isBlocked())) ;//isBlocked
        cValue.put("hasNewDicom", String.valueOf(consultation.isNew())) ;//isNew
        cValue.put("hasNewEmr", String.valueOf(consultation.isStar())) ;//isStar
        cValue.put("canAddMedias", String.valueOf(consultation.isTop())) ;//isTop
        cValue.put("hasDicom", String.valueOf(consultation.isMuted())) ;//isMuted
        cValue.put("canAddAdditionAdvice", String.valueOf(consultation.isDoctor())) ;//isDoctor
        cValue.put("itemTitle", consultation.getSortKey()) ;//getSortKey
        cValue.put("itemSubtitle", consultation.getPhone()) ;//getPhone
        cValue.put("canCallPatient", String.valueOf(consultation.isHidden())) ;//isHidden
        cValue.put("canCallDoctor", String.valueOf(consultation.isSelf())) ;//isSelf

        cValue.put("appliedDoctorId", consultation.getGender()) ;//getGender
        cValue.put("appliedDoctorName", consultation.getBirthday()) ;//getBirthday
        cValue.put("appliedDoctorIcon", consultation.getSignature()) ;//getSignature
        cValue.put("appliedDoctorTitle", consultation.getNickname()) ;//getNickname
        cValue.put("appliedHospitalId", consultation.getRegion()) ;//getRegion
        cValue.put("appliedHospitalName", consultation.getCity()) ;//getCity
        cValue.put("appliedDoctorDepts", consultation.getDoctorName()) ;//getDoctorName

        cValue.put("invitedDoctorId", consultation.getCode()) ;//getCode
        cValue.put("invitedDoctorName", consultation.getIntroduction()) ;//getIntroduction
        cValue.put("invitedDoctorIcon", consultation.getQrCode()) ;//getQrCode
        cValue.put("invitedDoctorTitle", consultation.getRemark()) ;//getRemark
        cValue.put("invitedHospitalId", consultation.getStatus()) ;//getStatus
        cValue.put("invitedHospitalName", consultation.getTag()) ;//getTag
        cValue.put("invitedDoctorDepts", consultation.getAlias()) ;//getAlias

        cValue.put("conversationId",consultation.getLocation());
        cValue.put("canRead",String.valueOf(consultation.isEnabled()));
        cValue.put("draft",consultation.getDraft());
        cValue.put("inProgress",String.valueOf(consultation.isVerified()));
        cValue.put("status",consultation.getDepartment());
        cValue.put("type",consultation.getSpecialty());

        cValue.put("draftUpdateTime",consultation.getUpdateTime());
        cValue.put("events",consultation.getDepartmentsText());

        // Returns the number of rows changed, which is 0 when this login has no row with that id.
        int result = db.update(tableName, cValue, "loginId=? and id=?",
                new String[] { SessionManager.userId, String.valueOf(consultation.getType()) });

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

        // The where clause has no loginId, so matching rows of every login are removed. Returns
        // the number removed, 0 if none.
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
        return findByConsultationAndMembers(consultationId, membersId);
    }

    public List<ContactProfileBean> queryConsultationsByType(String type, String membersId)
    {
        return findByTypeAndMembers(type, membersId);
    }

    public int deleteConsultation(String consultationId)
    {
        return deleteByConsultationId(consultationId);
    }
}
