/*
 * Stores each consultation's doctor list as one JSON string in the table
 * "consultation_doctors_group", keyed by consultationId alone, with no loginId filter.
 * addOrUpdateGroup serializes the whole list and either updates the existing row or inserts a new
 * one. queryDoctorGroup reads the string back and deserializes it. removeDoctorFromGroup combines
 * the two as a read, an edit and a full rewrite.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsultationDoctorGroupDao {
	private static Logger logger = LoggerFactory.getLogger(ConsultationDoctorGroupDao.class);


	private DatabaseManager dbHelper;

	public ConsultationDoctorGroupDao() {
		dbHelper = DatabaseManager.getInstance();
	}

	/**
	 * Returns the update's row count when a row for consultationId already exists, otherwise the
	 * new row id from insert, and -1 if either of them throws. The existence query sits outside
	 * the try, so an error there propagates to the caller.
	 */
	public long addOrUpdateGroup(List<DoctorInfoBean> list, String consultationId) {
		SQLiteDatabase database = dbHelper.getDatabase();
		long result;
		// 插入值到列中
		ContentValues contentValues = new ContentValues();
		contentValues.put("consultationId", consultationId);
		contentValues.put("doctorsJson", JsonUtils2.toJson(list));
		Cursor cursor = database.query("consultation_doctors_group", new String[] { "consultationId" }, "consultationId=?",
				new String[] { consultationId }, null, null, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				result = database.update("consultation_doctors_group", contentValues, "consultationId=?", new String[] {
						consultationId });
			} else {
				result = database.insert("consultation_doctors_group", null, contentValues);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}

		if (result > 0) {
			logger.debug("addOrUpdateDoctorGroup success.Result is {}.", result);
		}
		dbHelper.closeDatabase();
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	public List<DoctorInfoBean> queryDoctorGroup(String consultationId) {
		String sql = "select * from consultation_doctors_group where consultationId=?";
		logger.debug(sql);
		Cursor cursor = dbHelper.getDatabase().rawQuery(sql, new String[] { consultationId });
		List<DoctorInfoBean> doctorInfoBeans = new ArrayList<>();

		// Only the first matching row is read. When no row exists, json is null and the method
		// returns an empty list.
		String json = cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("doctorsJson")) : null;
		cursor.close();
		dbHelper.closeDatabase();
		if (json != null) {
			List<DoctorInfoBean> subList = (List<DoctorInfoBean>) JsonUtils2.fromJson(json, new TypeToken<List<DoctorInfoBean>>() {}.getType());
			doctorInfoBeans.addAll(subList);
		}
		return doctorInfoBeans;
	}

	/**
	 * synchronized only serializes calls made on the same DAO instance. Only the first element
	 * equal to bean, by DoctorInfoBean.equals, is removed. When nothing matches, the unchanged
	 * list is still written back, and a consultation with no row gets a new row holding an empty
	 * list.
	 */
	public synchronized void removeDoctorFromGroup(String consultationId,DoctorInfoBean bean){
		List<DoctorInfoBean> list=queryDoctorGroup(consultationId);
		for (int i = 0; i < list.size(); i++) {
			if(list.get(i).equals(bean)){
				list.remove(i);
				break;
			}
		}
		addOrUpdateGroup(list, consultationId);
	}

	/*
	 * The same operations under the names the callers use.
	 */
	public List<DoctorInfoBean> getDoctors(String consultationId) {
		return queryDoctorGroup(consultationId);
	}

	public List<DoctorInfoBean> queryByConsultation(String consultationId) {
		return queryDoctorGroup(consultationId);
	}

	public long saveDoctors(List<DoctorInfoBean> list, String consultationId) {
		return addOrUpdateGroup(list, consultationId);
	}
}
