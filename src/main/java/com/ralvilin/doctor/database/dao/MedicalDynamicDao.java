/*
 * Keeps MedicalDynamicListEntity objects in the medical_dynamics table as JSON text made by
 * JsonUtils2, next to copies of the entity's id (column mid), publishDate and requestTime; mid and
 * publishDate are what the where and order by clauses use. Reading goes through queryList, which
 * parses only the json column, so what comes back is what the JSON holds, not the other columns.
 * Every statement, insert included, is tied to the current login, SessionManager.userId. Each
 * operation gets the database from the shared DatabaseManager and calls closeDatabase when done;
 * the last four methods only forward to others.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.activity.main.bean.medical.MedicalDynamicListEntity;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicalDynamicDao {
	private static Logger logger = LoggerFactory.getLogger(MedicalDynamicDao.class);

	private String tableName = "medical_dynamics";
	private DatabaseManager dbHelper;

	public MedicalDynamicDao() {
		this.dbHelper = DatabaseManager.getInstance();
	}

	/**
	 * @method: Delete all records of the current login.
	 * @return: The number of rows affected.
	 */
	public int deleteAll() {
		SQLiteDatabase db = dbHelper.getDatabase();
		logger.debug("Delete data.It is LoginId={}.", SessionManager.userId);
		// Only rows whose loginId is the current login go; the number removed is returned, 0 if
		// there were none.
		int result = db.delete(tableName, "loginId=?", new String[] {SessionManager.userId});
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
	public long insert(MedicalDynamicListEntity info) {
		logger.debug("Add medical dynamic information data.");
		SQLiteDatabase db = dbHelper.getDatabase();
		ContentValues values = new ContentValues();
		// mid copies info.id; no existing row is looked up first, so the same id can be stored
		// twice, and update and deleteByMid then act on all such rows.
		values.put("loginId", SessionManager.userId);
		values.put("mid", info.id);
		values.put("publishDate", info.publishDate);
		values.put("requestTime", info.requestTime);
		// The whole entity is serialized, and this text is the only column queryList turns back
		// into an entity.
		String json = JsonUtils2.toJson(info);
		values.put("json", json);
		long result = db.insert(tableName, null, values);
		if (result > 0) {
			logger.debug("Add success.Result is {}.", result);
		}
		dbHelper.closeDatabase();
		return result;
	}

	/**
	 * @method: Query recently infos.
	 */
	public List<MedicalDynamicListEntity> queryRecent(int count) {
		String sql = "select * from " + tableName + " where loginId=? order by publishDate desc" +
				" limit 0,?";
		// Newest publishDate first, offset 0, at most count rows: with 8 stored rows, count 5
		// gives the 5 latest and count 20 gives all 8.
		return queryList(sql, new String[]{SessionManager.userId, String.valueOf(count)});
	}

	/**
	 * @method: Query info by MId.
	 */
	public List<MedicalDynamicListEntity> queryByMid(String mid) {
		String sql = "select * from " + tableName + " where loginId=? and mid=?" +
				" order by publishDate desc";
		return queryList(sql, new String[] {SessionManager.userId, mid});
	}

	/**
	 * @method: Update a record by MId.
	 * @return: The number of rows affected.
	 */
	public int update(MedicalDynamicListEntity info) {
		logger.debug("Update medical dynamic information data.MId is {}.", info.id);
		SQLiteDatabase db = dbHelper.getDatabase();
		ContentValues values = new ContentValues();
		values.put("mid", info.id);
		values.put("publishDate", info.publishDate);
		values.put("requestTime", info.requestTime);
		String json = JsonUtils2.toJson(info);
		values.put("json", json);
		// When no row of this login has this mid, 0 is returned and nothing is inserted.
		int result = db.update(tableName, values, "loginId=? and mid=?",
				new String[] {SessionManager.userId, info.id});
		if (result > 0) {
			logger.debug("Update success.Result is {}.", result);
		}
		dbHelper.closeDatabase();
		return result;
	}

	/**
	 * @method: Delete records by MId.
	 * @return: The number of rows affected.
	 */
	public int deleteByMid(String id) {
		SQLiteDatabase db = dbHelper.getDatabase();
		logger.debug("Delete data.It is Id={}.", id);
		// Matches on loginId and mid, so only rows of the current login with this mid are removed.
		int result = db.delete(tableName, "loginId=? and mid=?", new String[] {SessionManager.userId, id});
		if (result > 0) {
			logger.debug("Delete success.");
		}
		dbHelper.closeDatabase();
		return result;
	}

	private List<MedicalDynamicListEntity> queryList(String sql, String[] id) {
		logger.debug("Get data is sql: {}.", sql);
		List<MedicalDynamicListEntity> infoList = new ArrayList<>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getDatabase();
			cursor = db.rawQuery(sql, id);
			while (cursor.moveToNext()) {
				String json = cursor.getString(cursor.getColumnIndex("json"));
				// The TypeToken tells Gson the target class; a row whose JSON parses to null is
				// skipped, so the list can be shorter than the row count.
				Type type = new TypeToken<MedicalDynamicListEntity>() {
				}.getType();
				MedicalDynamicListEntity info = (MedicalDynamicListEntity) JsonUtils2.fromJson(json, type);
				if (info != null) {
					infoList.add(info);
				}
			}
		} catch (Exception e) {
			// A failure on any row ends the loop; entities parsed before it are still returned.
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
	public List<MedicalDynamicListEntity> queryLatest(int count) {
		return queryRecent(count);
	}

	public List<MedicalDynamicListEntity> queryById(String mid) {
		return queryByMid(mid);
	}

	public int deleteById(String mid) {
		return deleteByMid(mid);
	}

	public int clear() {
		return deleteAll();
	}
}
