/*
 * Caches the current user's consultation doctors as rows of the local table
 * "consultation_doctors", each built from a ContactBuilder. Rows belong to the logged-in user
 * through loginId, which is set from SessionManager.userId on insert and used to filter every
 * query, update and delete. Reads go through queryDoctors, which rebuilds ContactBuilder objects
 * column by column. Each public method pairs getDatabase with closeDatabase.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.contacts.bean.ContactBuilder;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsultationDoctorDao {
	private static Logger logger = LoggerFactory.getLogger(ConsultationDoctorDao.class);
	
	private String tableName;
	private DatabaseManager dbHelper;
	
	public ConsultationDoctorDao() {
		tableName = "consultation_doctors";
		dbHelper = DatabaseManager.getInstance();
	}

	/**
	 * Returns the new row id, or -1 when the insert fails. Nothing here checks for an existing
	 * doctorId, so inserting the same doctor twice stores two rows unless the table schema
	 * prevents it.
	 */
	public long insertDoctor(ContactBuilder builder) {
		logger.debug("Add team members information an data.");
		
		SQLiteDatabase database = dbHelper.getDatabase();
		
		// 插入值到列中
		ContentValues contentValues = new ContentValues();
		// Each column is filled from the getter of the same name, doctorPhone from getPhone.
		// queryDoctors reads the columns back with the same pairing, so both places must change
		// together.
		contentValues.put("loginId", SessionManager.userId);
		contentValues.put("doctorId", builder.getDoctorId());
		contentValues.put("doctorName", builder.getDoctorName());
		contentValues.put("doctorIcon", builder.getDoctorIcon());
		contentValues.put("doctorTitle", builder.getDoctorTitle());
		contentValues.put("doctorPhone", builder.getPhone());
		contentValues.put("hospitalId", builder.getHospitalId());
		contentValues.put("hospitalName", builder.getHospitalName());
		contentValues.put("depts", builder.getDepts());

		long result = database.insert(tableName, null, contentValues);  
		if (result > 0) {
			logger.debug("Add success.Result is {}.", result);
		}
		dbHelper.closeDatabase();
		return result;
	}

	public List<ContactBuilder> queryAll() {
		// There is no order by, so rows come back in whatever order SQLite returns.
		String sql = "select * from " + tableName + " where loginId=?";
		return queryDoctors(sql, new String[]{ SessionManager.userId });
	}

	public List<ContactBuilder> queryByDoctorId(String id) {
		String sql = "select * from " + tableName + " where loginId=? and doctorId=?";
		return queryDoctors(sql, new String[]{ SessionManager.userId, id } );
	}

	/**
	 * Deletes only the current user's rows and returns how many were removed. Rows under other
	 * loginIds stay.
	 */
	public int deleteAll() {
		SQLiteDatabase database = dbHelper.getDatabase();
		logger.debug("Delete data.It is LoginId={}.", SessionManager.userId);
		int result = database.delete(tableName, "loginId=?", new String[]{ SessionManager.userId });
		if (result > 0) {
			logger.debug("Delete success.");
		}
		dbHelper.closeDatabase();
		return result;
	}

	/**
	 * loginId is not rewritten, so a row keeps its owner. The row is matched by doctorId.
	 */
	public int updateDoctor(ContactBuilder builder) {
		logger.debug("Update team members information data.Doctor id is {}.", builder.getDoctorId());
		SQLiteDatabase database = dbHelper.getDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("doctorId", builder.getDoctorId());
		contentValues.put("doctorName", builder.getDoctorName());
		contentValues.put("doctorIcon", builder.getDoctorIcon());
		contentValues.put("doctorTitle", builder.getDoctorTitle());
		contentValues.put("doctorPhone", builder.getPhone());
		contentValues.put("hospitalId", builder.getHospitalId());
		contentValues.put("hospitalName", builder.getHospitalName());
		contentValues.put("depts", builder.getDepts());

		// Returns the number of rows changed. 0 means this user has no row with that doctorId, and
		// nothing is inserted in that case.
		int result = database.update(tableName, contentValues, "loginId=? and doctorId=?", new String[]{
				SessionManager.userId, String.valueOf(builder.getDoctorId()) });
		if (result > 0) {
			logger.debug("Update success.Result is {}.", result);
		}
		dbHelper.closeDatabase();
		return result;
	}

	/**
	 * Binds selectionArgs to the ? marks in order. An exception during the loop is logged and
	 * swallowed, so the caller may get a shorter or empty list, but never null.
	 */
	private List<ContactBuilder> queryDoctors(String sql, String[] selectionArgs) {
		logger.debug("Get data is sql: {}.", sql);
		List<ContactBuilder> list = new ArrayList<ContactBuilder>();
		Cursor cursor = null;
		try {
			SQLiteDatabase database = dbHelper.getDatabase();
			cursor = database.rawQuery(sql, selectionArgs);
			while (cursor.moveToNext()) {
				ContactBuilder constactBean = new ContactBuilder();
				// id is read as an int and is the local row id, not doctorId.
				constactBean.setId(cursor.getInt(cursor.getColumnIndex("id")))
						.setDoctorId(cursor.getString(cursor.getColumnIndex("doctorId")))
						.setDoctorName(cursor.getString(cursor.getColumnIndex("doctorName")))
						.setDoctorIcon(cursor.getString(cursor.getColumnIndex("doctorIcon")))
						.setDoctorTitle(cursor.getString(cursor.getColumnIndex("doctorTitle")))
						.setPhone(cursor.getString(cursor.getColumnIndex("doctorPhone")))
						.setHospitalId(cursor.getString(cursor.getColumnIndex("hospitalId")))
						.setHospitalName(cursor.getString(cursor.getColumnIndex("hospitalName")))
						.setDepts(cursor.getString(cursor.getColumnIndex("depts")));
				list.add(constactBean);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			// The cursor and the database are closed in separate try blocks, so a failed cursor
			// close still lets closeDatabase run.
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

	/*
	 * The same operations under the names the callers use.
	 */
	public long insert(ContactBuilder builder) {
		return insertDoctor(builder);
	}

	public int update(ContactBuilder builder) {
		return updateDoctor(builder);
	}

	public List<ContactBuilder> queryById(String doctorId) {
		return queryByDoctorId(doctorId);
	}

	/**
	 * Another name for deleteAll, so it removes only the current user's rows.
	 */
	public int resetAll() {
		return deleteAll();
	}
}
