/*
 * Stores hospital JSON for the logged-in user in one of two tables, picked by the contact flag:
 * the contact table when true, the consultation table when false. getHospital finds the row for
 * the session user and hid, reads its json column and parses it into a Hospital. addOrUpdate
 * writes the same three columns, updating a row that already exists and inserting one otherwise.
 * Both methods get the database from DatabaseManager and close it themselves.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.add_consultation.bean.Hospital;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HospitalDao {

    private static Logger logger = LoggerFactory.getLogger(HospitalDao.class);

    private DatabaseManager dbHelper;

    private String contactTable = "contact_hospital_data";
    private String consultationTable = "consultation_hospital_data";

    public HospitalDao() {
        dbHelper = DatabaseManager.getInstance();
    }

    public Hospital getHospital(boolean contact, String hid) {
        String sql = "select * from " + (contact ? contactTable : consultationTable)
                + " where loginId=? and hid=?";

        logger.debug(sql);
        Hospital hospital = null;
        // If anything in this block throws, the stack trace is printed and hospital stays null,
        // because it is assigned only on the last step.
        try {
            Cursor cursor = dbHelper.getDatabase().rawQuery(sql,
                    new String[]{SessionManager.userId, hid});
            // Only the first row is read
            String json = cursor.moveToNext()
                    ? cursor.getString(cursor.getColumnIndex("json"))
                    : null;
            cursor.close();
            dbHelper.closeDatabase();
            // When no row matches or the json column is null, this returns null without parsing.
            hospital = json != null ? JsonUtils2.fromJson(json, Hospital.class) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hospital;
    }

    public void addOrUpdate(boolean contact, String hid, String json) {
        String table = contact ? contactTable : consultationTable;

        // Get the database
        SQLiteDatabase sqLiteDatabase = dbHelper.getDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("loginId", SessionManager.userId);
        contentValues.put("hid", hid);
        contentValues.put("json", json);

        Cursor cursor = sqLiteDatabase.query(table, new String[]{"loginId", "hid"},
                "loginId=? and hid=?", new String[]{SessionManager.userId, hid},
                null, null, null);
        // Stays -1 if update or insert throws, so the success log below is skipped.
        long results = -1;
        try {
            // A row found for this user and hid is overwritten instead of a second row being
            // inserted, so getHospital's first-row read sees the latest json.
            if (cursor != null && cursor.getCount() > 0) {
                results = sqLiteDatabase.update(table, contentValues,
                        "loginId=? and hid=?", new String[]{SessionManager.userId, hid});
            } else {
                results = sqLiteDatabase.insert(table, null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (results > 0) {
            logger.debug("addOrUpdateDoctorGroup success.Result is {}. contact {}", results, contact);
        }
        dbHelper.closeDatabase();
        if (cursor != null) {
            cursor.close();
        }
    }
}
