package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.contacts.bean.DoctorProfileBuilder;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores DoctorProfileBuilder objects for team members of a consultation. Column names do not
 * follow the builder's field names. Each field goes to one fixed column, for example getId to
 * membersId, getName to consultationId and getRegion to type. insert, update and queryList must
 * keep the same mapping, or values come back in the wrong fields.
 */
public class ConsultationDao3 {
	private static Logger logger = LoggerFactory.getLogger(ConsultationDao3.class);

	private String tableName = "team_members_consultations";
	private DatabaseManager dbHelper;

	public ConsultationDao3() {
		this.dbHelper = DatabaseManager.getInstance();
	}

	/**
	 * @method: Delete records by consultationId.(Team members)
	 * @return: The number of rows affected.
	 */
	public int deleteByConsultationId(String id) {
		// Matches on consultationId alone, so rows of every loginId under that consultation are
		// removed.
		SQLiteDatabase db = dbHelper.getDatabase();
		logger.debug("Delete data.It is consultationId={}.", id);
		int result = db.delete(tableName, "consultationId=?", new String[] {id});
		if (result > 0) {
			logger.debug("Delete success.");
		}
		dbHelper.closeDatabase();
		return result;
	}

	/**
	 * @method: Insert a info.
	 * @return: The row ID of the newly inserted row, or -1 if an error occurred.
	 */
	public long insert(DoctorProfileBuilder info) {
		logger.debug("Add consultation an data.");
		SQLiteDatabase db = dbHelper.getDatabase();
		ContentValues values = new ContentValues();
		// Only insert writes loginId; update leaves it unchanged, so a row keeps the login that
		// created it.
		values.put("loginId", SessionManager.userId);
		values.put("membersId", info.getId());
		values.put("consultationId", info.getName());
		values.put("creationTime", info.getAvatar());
		values.put("updateTime", info.getTitle());
		values.put("purpose", info.getDepartment());
		// Booleans are stored as the strings "true" or "false". queryList reads them back with
		// Boolean.parseBoolean, which gives true only for "true" in any case and false for null or
		// any other text.
		values.put("unprocessed", String.valueOf(info.isExpert()));
		values.put("state", info.getJoinCount());
		values.put("patientId", info.getHospital());
		values.put("patientName", info.getIntro());
		values.put("patientAge", info.getLevel());
		values.put("patientGender", info.getPhone());
		values.put("patientPhone", info.getEmail());
		values.put("patBedNo", info.getAddress());
		values.put("hospitalId", info.getReason());
		values.put("hospitalName", info.getSource());
		values.put("hasEmr", String.valueOf(info.isAllowChat()));
		values.put("hasNewMedias", String.valueOf(info.isAllowCall()));
		values.put("hasNewDicom", String.valueOf(info.isAllowVideo()));
		values.put("hasNewEmr", String.valueOf(info.isAllowInvite()));
		values.put("canAddMedias", String.valueOf(info.isAllowBlock()));
		values.put("hasDicom", String.valueOf(info.isMuted()));
		values.put("canAddAdditionAdvice", String.valueOf(info.isPinned()));
		values.put("itemTitle", info.getGroup());
		values.put("itemSubtitle", info.getOrgType());
		values.put("canCallPatient", String.valueOf(info.isHidden()));
		values.put("canCallDoctor", String.valueOf(info.isBlocked()));
		values.put("appliedDoctorId", info.getEducation());
		values.put("appliedDoctorName", info.getWorkTime());
		values.put("appliedDoctorIcon", info.getProvince());
		values.put("appliedDoctorTitle", info.getArea());
		values.put("appliedHospitalId", info.getCity());
		values.put("appliedHospitalName", info.getDistrict());
		values.put("appliedDoctorDepts", info.getOrgName());
		values.put("invitedDoctorId", info.getRemark());
		values.put("invitedDoctorName", info.getInfo());
		values.put("invitedDoctorIcon", info.getStatus());
		values.put("invitedDoctorTitle", info.getRelative());
		values.put("invitedHospitalId", info.getSign());
		values.put("invitedHospitalName", info.getJob());
		values.put("invitedDoctorDepts", info.getHonor());
		values.put("conversationId", info.getNote());
		values.put("canRead", String.valueOf(info.isFriend()));
		values.put("draft", info.getDraft());
		values.put("inProgress", String.valueOf(info.isVerified()));
		values.put("status", info.getExtra());
		values.put("type", info.getRegion());
		// The value stored here must read back as a number, since queryList parses this column
		// with Long.parseLong. For example, "1500" becomes 1500L, while null or "abc" throws.
		values.put("draftUpdateTime", info.getCreateTime());
		values.put("events", info.getLabels());
		long result = db.insert(tableName, null, values);
		if (result > 0) {
			logger.debug("Add success.Result is {}.", result);
		}
		dbHelper.closeDatabase();
		return result;
	}

	/**
	 * @method: Query info by type and membersId.
	 */
	public List<DoctorProfileBuilder> queryByTypeAndMembers(String type, String membersId) {
		// type matches the value insert took from getRegion, and membersId the value from getId.
		// Only rows of the current login are returned.
		String sql = "select * from " + tableName + " where loginId=? and type=? and membersId=?" +
				" order by creationTime desc";
		return queryList(sql,
				new String[]{SessionManager.userId, type, membersId});
	}

	/**
	 * @method: Update a record by id.(Team members)
	 * @return: The number of rows affected.
	 */
	public int update(DoctorProfileBuilder info) {
		// The row key travels in the type field, because queryList fills setType from the id
		// column. So only a builder read through queryList, or given the row id through setType,
		// updates the intended row.
		logger.debug("Update consultation data.Id is {}.", info.getType());
		SQLiteDatabase db = dbHelper.getDatabase();
		ContentValues values = new ContentValues();
		values.put("membersId", info.getId());
		values.put("consultationId", info.getName());
		values.put("creationTime", info.getAvatar());
		values.put("updateTime", info.getTitle());
		values.put("purpose", info.getDepartment());
		values.put("unprocessed", String.valueOf(info.isExpert()));
		values.put("state", info.getJoinCount());
		values.put("patientId", info.getHospital());
		values.put("patientName", info.getIntro());
		values.put("patientAge", info.getLevel());
		values.put("patientGender", info.getPhone());
		values.put("patientPhone", info.getEmail());
		values.put("patBedNo", info.getAddress());
		values.put("hospitalId", info.getReason());
		values.put("hospitalName", info.getSource());
		values.put("hasEmr", String.valueOf(info.isAllowChat()));
		values.put("hasNewMedias", String.valueOf(info.isAllowCall()));
		values.put("hasNewDicom", String.valueOf(info.isAllowVideo()));
		values.put("hasNewEmr", String.valueOf(info.isAllowInvite()));
		values.put("canAddMedias", String.valueOf(info.isAllowBlock()));
		values.put("hasDicom", String.valueOf(info.isMuted()));
		values.put("canAddAdditionAdvice", String.valueOf(info.isPinned()));
		values.put("itemTitle", info.getGroup());
		values.put("itemSubtitle", info.getOrgType());
		values.put("canCallPatient", String.valueOf(info.isHidden()));
		values.put("canCallDoctor", String.valueOf(info.isBlocked()));
		values.put("appliedDoctorId", info.getEducation());
		values.put("appliedDoctorName", info.getWorkTime());
		values.put("appliedDoctorIcon", info.getProvince());
		values.put("appliedDoctorTitle", info.getArea());
		values.put("appliedHospitalId", info.getCity());
		values.put("appliedHospitalName", info.getDistrict());
		values.put("appliedDoctorDepts", info.getOrgName());
		values.put("invitedDoctorId", info.getRemark());
		values.put("invitedDoctorName", info.getInfo());
		values.put("invitedDoctorIcon", info.getStatus());
		values.put("invitedDoctorTitle", info.getRelative());
		values.put("invitedHospitalId", info.getSign());
		values.put("invitedHospitalName", info.getJob());
		values.put("invitedDoctorDepts", info.getHonor());
		values.put("conversationId", info.getNote());
		values.put("canRead", String.valueOf(info.isFriend()));
		values.put("draft", info.getDraft());
		values.put("inProgress", String.valueOf(info.isVerified()));
		values.put("status", info.getExtra());
		values.put("type", info.getRegion());
		values.put("draftUpdateTime", info.getCreateTime());
		values.put("events", info.getLabels());
		// Matches by current login and row id. A result of 0 means no row matched, and nothing is
		// inserted then.
		int result = db.update(tableName, values, "loginId=? and id=?",
				new String[] {SessionManager.userId, String.valueOf(info.getType())});
		if (result > 0) {
			logger.debug("Update success.Result is {}.", result);
		}
		dbHelper.closeDatabase();
		return result;
	}

	/**
	 * @method: Query info by consultationId and membersId.
	 */
	public List<DoctorProfileBuilder> queryByConsultationAndMembers(String consultationId, String membersId) {
		// consultationId here holds the value insert took from getName, and membersId the value
		// from getId.
		String sql = "select * from " + tableName + " where loginId=? and consultationId=? and membersId=?";
		return queryList(sql,
				new String[]{SessionManager.userId, consultationId, membersId});
	}

	/**
	 * Never throws. Failures are logged and the builders completed so far are returned. A missing
	 * column (getColumnIndex gives -1) or a null or non-numeric draftUpdateTime throws inside the
	 * loop and ends reading at that row.
	 */
	private List<DoctorProfileBuilder> queryList(String sql, String[] id) {
		logger.debug("Get data is sql: {}.", sql);
		List<DoctorProfileBuilder> infoList = new ArrayList<>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getDatabase();
			cursor = db.rawQuery(sql, id);
			while (cursor.moveToNext()) {
				DoctorProfileBuilder info = new DoctorProfileBuilder();
				info.setType(cursor.getInt(cursor.getColumnIndex("id")))
						.setId(cursor.getString(cursor.getColumnIndex("membersId")))
						.setName(cursor.getString(cursor.getColumnIndex("consultationId")))
						.setAvatar(cursor.getString(cursor.getColumnIndex("creationTime")))
						.setTitle(cursor.getString(cursor.getColumnIndex("updateTime")))
						.setDepartment(cursor.getString(cursor.getColumnIndex("purpose")))
						.setExpert(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("unprocessed"))))
						.setJoinCount(cursor.getInt(cursor.getColumnIndex("state")))
						.setHospital(cursor.getString(cursor.getColumnIndex("patientId")))
						.setIntro(cursor.getString(cursor.getColumnIndex("patientName")))
						.setLevel(cursor.getInt(cursor.getColumnIndex("patientAge")))
						.setPhone(cursor.getString(cursor.getColumnIndex("patientGender")))
						.setEmail(cursor.getString(cursor.getColumnIndex("patientPhone")))
						.setAddress(cursor.getString(cursor.getColumnIndex("patBedNo")))
						.setReason(cursor.getString(cursor.getColumnIndex("hospitalId")))
						.setSource(cursor.getString(cursor.getColumnIndex("hospitalName")))
						.setAllowChat(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasEmr"))))
						.setAllowCall(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasNewMedias"))))
						.setAllowVideo(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasNewDicom"))))
						.setAllowInvite(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasNewEmr"))))
						.setAllowBlock(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canAddMedias"))))
						.setMuted(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("hasDicom"))))
						.setPinned(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canAddAdditionAdvice"))))
				.setGroup(cursor.getString(cursor.getColumnIndex("itemTitle")))
						.setOrgType(cursor.getString(cursor.getColumnIndex("itemSubtitle")))
						.setHidden(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canCallPatient"))))
						.setBlocked(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canCallDoctor"))))
						.setEducation(cursor.getString(cursor.getColumnIndex("appliedDoctorId")))
						.setWorkTime(cursor.getString(cursor.getColumnIndex("appliedDoctorName")))
						.setProvince(cursor.getString(cursor.getColumnIndex("appliedDoctorIcon")))
						.setArea(cursor.getString(cursor.getColumnIndex("appliedDoctorTitle")))
						.setCity(cursor.getString(cursor.getColumnIndex("appliedHospitalId")))
						.setDistrict(cursor.getString(cursor.getColumnIndex("appliedHospitalName")))
						.setOrgName(cursor.getString(cursor.getColumnIndex("appliedDoctorDepts")))
						.setRemark(cursor.getString(cursor.getColumnIndex("invitedDoctorId")))
						.setInfo(cursor.getString(cursor.getColumnIndex("invitedDoctorName")))
						.setStatus(cursor.getString(cursor.getColumnIndex("invitedDoctorIcon")))
				.setRelative(cursor.getString(cursor.getColumnIndex("invitedDoctorTitle")))
						.setSign(cursor.getString(cursor.getColumnIndex("invitedHospitalId")))
						.setJob(cursor.getString(cursor.getColumnIndex("invitedHospitalName")))
						.setHonor(cursor.getString(cursor.getColumnIndex("invitedDoctorDepts")))
						.setNote(cursor.getString(cursor.getColumnIndex("conversationId")))
						.setFriend(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("canRead"))))
						.setDraft(cursor.getString(cursor.getColumnIndex("draft")))
						.setVerified(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("inProgress"))))
						.setExtra(cursor.getString(cursor.getColumnIndex("status")))
						.setJoinCount(info.isFriend() == true ? 1 : 0)
						.setRegion(cursor.getString(cursor.getColumnIndex("type")))
						.setCreateTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("draftUpdateTime"))))
						.setLabels(cursor.getString(cursor.getColumnIndex("events")));
				infoList.add(info);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			// Cursor and database are closed in separate try blocks, so a failure closing the
			// cursor still lets closeDatabase run.
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					logger.error("Exception", e);
				}
			}
			try {
				if (dbHelper != null) {
					dbHelper.closeDatabase();
				}
			} catch (Exception e) {
				logger.error("Exception", e);
			}
		}
		return infoList;
	}

	/*
	 * The same operations under the names the callers use.
	 */
	public long insertConsultation(DoctorProfileBuilder info) {
		return insert(info);
	}

	public int updateConsultation(DoctorProfileBuilder info) {
		return update(info);
	}

	public List<DoctorProfileBuilder> queryConsultationsById(String consultationId, String membersId) {
		return queryByConsultationAndMembers(consultationId, membersId);
	}

	public List<DoctorProfileBuilder> queryConsultationsByType(String type, String membersId) {
		return queryByTypeAndMembers(type, membersId);
	}

	public int deleteConsultation(String consultationId) {
		return deleteByConsultationId(consultationId);
	}
}
