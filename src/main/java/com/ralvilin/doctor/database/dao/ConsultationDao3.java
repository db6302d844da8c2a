/*
 * Saves, updates, reads and deletes rows of the team_members_consultations table, one row per
 * DoctorProfileBuilder. insert, update, deleteByConsultationId and queryList each get the database
 * from the shared DatabaseManager and call closeDatabase when their statement is done. Both query
 * methods build their SQL and hand it to queryList, which turns each cursor row back into a
 * builder. Rows are stamped with the login that is current at insert, SessionManager.userId, and
 * only rows of that login are read or updated. The methods at the end forward to these under other
 * names.
 */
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
 * Stores DoctorProfileBuilder objects for team members of a consultation. Each field goes to one
 * fixed column, mostly the one of the same name; rowId is the id column, itemTitleList the
 * itemSubtitle column and read the canRead column. insert, update and queryList must keep the
 * same mapping, or values come back in the wrong fields.
 */
public class ConsultationDao3 {
	private static Logger logger = LoggerFactory.getLogger(ConsultationDao3.class);

	/**
	 * Name of the one table every statement in this class reads or writes; all the column names
	 * used below must exist in it.
	 */
	private String tableName = "team_members_consultations";
	private DatabaseManager dbHelper;

	public ConsultationDao3() {
		// Every instance shares the DatabaseManager from getInstance; each method below asks it
		// for the database and calls closeDatabase when its statement is done.
		this.dbHelper = DatabaseManager.getInstance();
	}

	/**
	 * @method: Delete records by consultationId.(Team members)
	 * @return: The number of rows affected.
	 */
	public int deleteByConsultationId(String id) {
		SQLiteDatabase db = dbHelper.getDatabase();
		logger.debug("Delete data.It is consultationId={}.", id);
		// The where clause has no loginId, so rows with this consultationId are removed for every
		// login, unlike the queries and update, which see only the current login's rows. With no
		// match it returns 0 and nothing is logged.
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
		// loginId comes from the session, not from info, and update leaves it alone, so a row
		// stays tied to the login that inserted it and is visible only while that login is
		// current.
		values.put("loginId", SessionManager.userId);
		values.put("membersId", info.getMembersId());
		values.put("consultationId", info.getConsultationId());
		values.put("creationTime", info.getCreationTime());
		values.put("updateTime", info.getUpdateTime());
		values.put("purpose", info.getPurpose());
		// Booleans are stored as the text "true" or "false"; queryList reads them back with
		// Boolean.parseBoolean, which gives true only for "true" in any letter case, so null or
		// any other text reads as false.
		values.put("unprocessed", String.valueOf(info.isUnprocessed()));
		values.put("state", info.getState());
		values.put("patientId", info.getPatientId());
		values.put("patientName", info.getPatientName());
		values.put("patientAge", info.getPatientAge());
		values.put("patientGender", info.getPatientGender());
		values.put("patientPhone", info.getPatientPhone());
		values.put("patBedNo", info.getPatBedNo());
		values.put("hospitalId", info.getHospitalId());
		values.put("hospitalName", info.getHospitalName());
		values.put("hasEmr", String.valueOf(info.isHasEmr()));
		values.put("hasNewMedias", String.valueOf(info.isHasNewMedias()));
		values.put("hasNewDicom", String.valueOf(info.isHasNewDicom()));
		values.put("hasNewEmr", String.valueOf(info.isHasNewEmr()));
		values.put("canAddMedias", String.valueOf(info.isCanAddMedias()));
		values.put("hasDicom", String.valueOf(info.isHasDicom()));
		values.put("canAddAdditionAdvice", String.valueOf(info.isCanAddAdditionAdvice()));
		values.put("itemTitle", info.getItemTitle());
		values.put("itemSubtitle", info.getItemTitleList());
		values.put("canCallPatient", String.valueOf(info.isCanCallPatient()));
		values.put("canCallDoctor", String.valueOf(info.isCanCallDoctor()));
		values.put("appliedDoctorId", info.getAppliedDoctorId());
		values.put("appliedDoctorName", info.getAppliedDoctorName());
		values.put("appliedDoctorIcon", info.getAppliedDoctorIcon());
		values.put("appliedDoctorTitle", info.getAppliedDoctorTitle());
		values.put("appliedHospitalId", info.getAppliedHospitalId());
		values.put("appliedHospitalName", info.getAppliedHospitalName());
		values.put("appliedDoctorDepts", info.getAppliedDoctorDepts());
		values.put("invitedDoctorId", info.getInvitedDoctorId());
		values.put("invitedDoctorName", info.getInvitedDoctorName());
		values.put("invitedDoctorIcon", info.getInvitedDoctorIcon());
		values.put("invitedDoctorTitle", info.getInvitedDoctorTitle());
		values.put("invitedHospitalId", info.getInvitedHospitalId());
		values.put("invitedHospitalName", info.getInvitedHospitalName());
		values.put("invitedDoctorDepts", info.getInvitedDoctorDepts());
		values.put("conversationId", info.getConversationId());
		values.put("canRead", String.valueOf(info.isRead()));
		values.put("draft", info.getDraft());
		values.put("inProgress", String.valueOf(info.isInProgress()));
		values.put("status", info.getStatus());
		values.put("type", info.getType());
		values.put("draftUpdateTime", info.getDraftUpdateTime());
		values.put("events", info.getEvents());
		// SQLiteDatabase.insert returns the new row id, or -1 if the row could not be written. No
		// existing row is looked up first, so choosing between insert and update is left to the
		// caller.
		long result = db.insert(tableName, null, values);
		if (result > 0) {
			logger.debug("Add success.Result is {}.", result);
		}
		// closeDatabase runs after the statement whether or not it added a row.
		dbHelper.closeDatabase();
		return result;
	}

	/**
	 * @method: Query info by type and membersId.
	 */
	public List<DoctorProfileBuilder> queryByTypeAndMembers(String type, String membersId) {
		// Only rows of the current login are returned.
		String sql = "select * from " + tableName + " where loginId=? and type=? and membersId=?" +
				" order by creationTime desc";
		// The three values fill the ? marks in order: login, type, membersId. Rows come back
		// newest creationTime first; with no match the list is empty.
		return queryList(sql,
				new String[]{SessionManager.userId, type, membersId});
	}

	/**
	 * @method: Update a record by id.(Team members)
	 * @return: The number of rows affected.
	 */
	public int update(DoctorProfileBuilder info) {
		// The row key travels in rowId, which queryList fills from the id column. So only a
		// builder read through queryList, or given the row id through setRowId, updates the
		// intended row.
		logger.debug("Update consultation data.Id is {}.", info.getRowId());
		SQLiteDatabase db = dbHelper.getDatabase();
		// Every mapped column except loginId is replaced with what info holds now, including
		// fields the caller never set; the column set is insert's without loginId.
		ContentValues values = new ContentValues();
		values.put("membersId", info.getMembersId());
		values.put("consultationId", info.getConsultationId());
		values.put("creationTime", info.getCreationTime());
		values.put("updateTime", info.getUpdateTime());
		values.put("purpose", info.getPurpose());
		values.put("unprocessed", String.valueOf(info.isUnprocessed()));
		values.put("state", info.getState());
		values.put("patientId", info.getPatientId());
		values.put("patientName", info.getPatientName());
		values.put("patientAge", info.getPatientAge());
		values.put("patientGender", info.getPatientGender());
		values.put("patientPhone", info.getPatientPhone());
		values.put("patBedNo", info.getPatBedNo());
		values.put("hospitalId", info.getHospitalId());
		values.put("hospitalName", info.getHospitalName());
		values.put("hasEmr", String.valueOf(info.isHasEmr()));
		values.put("hasNewMedias", String.valueOf(info.isHasNewMedias()));
		values.put("hasNewDicom", String.valueOf(info.isHasNewDicom()));
		values.put("hasNewEmr", String.valueOf(info.isHasNewEmr()));
		values.put("canAddMedias", String.valueOf(info.isCanAddMedias()));
		values.put("hasDicom", String.valueOf(info.isHasDicom()));
		values.put("canAddAdditionAdvice", String.valueOf(info.isCanAddAdditionAdvice()));
		values.put("itemTitle", info.getItemTitle());
		values.put("itemSubtitle", info.getItemTitleList());
		values.put("canCallPatient", String.valueOf(info.isCanCallPatient()));
		values.put("canCallDoctor", String.valueOf(info.isCanCallDoctor()));
		values.put("appliedDoctorId", info.getAppliedDoctorId());
		values.put("appliedDoctorName", info.getAppliedDoctorName());
		values.put("appliedDoctorIcon", info.getAppliedDoctorIcon());
		values.put("appliedDoctorTitle", info.getAppliedDoctorTitle());
		values.put("appliedHospitalId", info.getAppliedHospitalId());
		values.put("appliedHospitalName", info.getAppliedHospitalName());
		values.put("appliedDoctorDepts", info.getAppliedDoctorDepts());
		values.put("invitedDoctorId", info.getInvitedDoctorId());
		values.put("invitedDoctorName", info.getInvitedDoctorName());
		values.put("invitedDoctorIcon", info.getInvitedDoctorIcon());
		values.put("invitedDoctorTitle", info.getInvitedDoctorTitle());
		values.put("invitedHospitalId", info.getInvitedHospitalId());
		values.put("invitedHospitalName", info.getInvitedHospitalName());
		values.put("invitedDoctorDepts", info.getInvitedDoctorDepts());
		values.put("conversationId", info.getConversationId());
		values.put("canRead", String.valueOf(info.isRead()));
		values.put("draft", info.getDraft());
		values.put("inProgress", String.valueOf(info.isInProgress()));
		values.put("status", info.getStatus());
		values.put("type", info.getType());
		values.put("draftUpdateTime", info.getDraftUpdateTime());
		values.put("events", info.getEvents());
		// Matching on loginId as well as id means a rowId that belongs to another login changes
		// nothing and 0 is returned.
		int result = db.update(tableName, values, "loginId=? and id=?",
				new String[] {SessionManager.userId, String.valueOf(info.getRowId())});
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
		// No order by clause, so SQLite picks the row order; more than one row can come back if
		// the same consultation and member were inserted more than once.
		String sql = "select * from " + tableName + " where loginId=? and consultationId=? and membersId=?";
		return queryList(sql,
				new String[]{SessionManager.userId, consultationId, membersId});
	}

	/**
	 * Runs sql with id as the values for its ? marks, in order, and turns each row into a
	 * DoctorProfileBuilder through the chained setters. It never returns null: with no rows the
	 * list is empty, and after an exception it holds the rows built so far.
	 */
	private List<DoctorProfileBuilder> queryList(String sql, String[] id) {
		logger.debug("Get data is sql: {}.", sql);
		List<DoctorProfileBuilder> infoList = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Taken inside the try, so a failure in getDatabase or rawQuery is logged and an empty
			// list is returned instead of the exception reaching the caller.
			SQLiteDatabase db = dbHelper.getDatabase();
			cursor = db.rawQuery(sql, id);
			// moveToNext starts before the first row, so the loop visits each row once and stops
			// after the last.
			while (cursor.moveToNext()) {
				DoctorProfileBuilder info = new DoctorProfileBuilder();
				// Columns are looked up by name, so their order in the table does not matter, but
				// each name must match what insert and update write.
				info.setRowId(cursor.getInt(cursor.getColumnIndex("id")))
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
						.setState(info.isRead() == true ? 1 : 0)
						.setType(cursor.getString(cursor.getColumnIndex("type")))
						.setDraftUpdateTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("draftUpdateTime"))))
						.setEvents(cursor.getString(cursor.getColumnIndex("events")));
				// Added only after the whole setter chain has run, so a row that throws part way
				// never reaches the list.
				infoList.add(info);
			}
		} catch (Exception e) {
			// An exception in any row, for example Long.parseLong on a draftUpdateTime that is
			// null or not a number, ends the loop here; the rows already added are still returned.
			logger.error("Exception", e);
		} finally {
			// Cursor and database are closed in separate try blocks, so a failure closing the
			// cursor still lets closeDatabase run, and neither failure reaches the caller.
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
		// Each of these forwarding methods returns exactly what its target returns, so
		// insertConsultation gives the row id or -1.
		return insert(info);
	}

	public int updateConsultation(DoctorProfileBuilder info) {
		return update(info);
	}

	public List<DoctorProfileBuilder> queryConsultationsById(String consultationId, String membersId) {
		// Login, consultation and member must all match.
		return queryByConsultationAndMembers(consultationId, membersId);
	}

	public List<DoctorProfileBuilder> queryConsultationsByType(String type, String membersId) {
		return queryByTypeAndMembers(type, membersId);
	}

	public int deleteConsultation(String consultationId) {
		// Like deleteByConsultationId, this removes matching rows of every login, not only the
		// current one.
		return deleteByConsultationId(consultationId);
	}
}
