/*
 * Caches doctor lists in two tables with the same columns, chosen by isContact: contact doctors or
 * consultation doctors. replaceDoctors swaps out one hospital's rows for a new list, and
 * queryDoctors searches by name across all hospitals for the current user. Nested values are
 * stored as text: depts and hospital as JSON via JsonUtils2, and booleans and numbers via
 * String.valueOf. queryDoctors parses them back with JsonUtils2, Boolean.valueOf, getInt and
 * getLong, so the write and read sides must change together.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.StringUtil;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoctorContactDao {

    private static Logger logger = LoggerFactory.getLogger(DoctorContactDao.class);
    private String contactTableName = "contact_doctor_data";
    private String consultationTableName = "consultation_doctor_data";
    /**
     * Shared singleton; both methods fetch the database from it and close it before returning.
     */
    private DatabaseManager dbManager = DatabaseManager.getInstance();

    /**
     * The search word is wrapped in '%' on both sides, so it matches anywhere in the name.
     * Grouping by name merges a doctor stored under several hospitals into one result. Columns
     * that are not aggregated are taken from one row of each group.
     */
    public List<DoctorInfoBean> queryDoctors(boolean isContact, String searchWord) {
        String tableName = isContact ? contactTableName : consultationTableName;
        SQLiteDatabase sqLiteDatabase = dbManager.getDatabase();
        List<DoctorInfoBean> list = new ArrayList<>();
        // one row per doctor name; '/' escapes LIKE wildcards in the search word
        Cursor cursor = sqLiteDatabase.rawQuery("select *, count(distinct saveId)"
                + " from " + tableName
                + " where loginId=? and name like ? escape '/' group by name", new String[]{SessionManager.userId, "%" + StringUtil.escapeSqlLike(searchWord) + "%"});
        while (cursor.moveToNext()) {
            DoctorInfoBean doctorInfoBean = new DoctorInfoBean();
            // depts is parsed from its JSON text as a list of BaseInfo, the form replaceDoctors
            // wrote with toJson.
            doctorInfoBean.depts = JsonUtils2.parseJson(cursor.getString(cursor.getColumnIndex("depts")), new TypeToken<List<DoctorInfoBean.BaseInfo>>() {
            }.getType());
            doctorInfoBean.doctorConsultationStatus = cursor.getString(cursor.getColumnIndex("doctorConsultationStatus"));
            doctorInfoBean.hospital = JsonUtils2.parseJson(cursor.getString(cursor.getColumnIndex("hospital")), DoctorInfoBean.BaseInfo.class);
            doctorInfoBean.iconurl = cursor.getString(cursor.getColumnIndex("iconurl"));
            doctorInfoBean.id = cursor.getString(cursor.getColumnIndex("doctorId"));
            // Boolean.valueOf gives true only for the text "true", ignoring case. A null or any
            // other value reads as false.
            doctorInfoBean.isExpert = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("isExpert")));
            doctorInfoBean.isFriend = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("isFriend")));
            // joinConsultation and stopEndTime were stored as String.valueOf text; getInt and
            // getLong read them back, for example "3" as 3.
            doctorInfoBean.joinConsultation = cursor.getInt(cursor.getColumnIndex("joinConsultation"));
            doctorInfoBean.name = cursor.getString(cursor.getColumnIndex("name"));
            doctorInfoBean.title = cursor.getString(cursor.getColumnIndex("title"));
            doctorInfoBean.phone = cursor.getString(cursor.getColumnIndex("phone"));
            doctorInfoBean.stopEndTime = cursor.getLong(cursor.getColumnIndex("stopEndTime"));
            list.add(doctorInfoBean);
        }
        // Cursor and database are closed only on this normal path.
        cursor.close();
        dbManager.closeDatabase();
        return list;
    }

    /**
     * Replaces the stored doctors of a hospital, in the contact table or,
     * if isContact is false, in the consultation table.
     */
    public void replaceDoctors(boolean isContact, String hospitalId, List<DoctorInfoBean> doctorInfos) {
        // Same table choice as queryDoctors, written as an if/else.
        String tableName;
        if (isContact) {
            tableName = contactTableName;
        } else {
            tableName = consultationTableName;
        }

        SQLiteDatabase sqLiteDatabase = dbManager.getDatabase();
        try {
            // Clears this user's rows for the hospital before inserting. An empty list therefore
            // just empties that hospital, and the count deleted is only logged.
            int delete = sqLiteDatabase.delete(tableName, "loginId=? and hospitalId=?", new String[]{SessionManager.userId, hospitalId});
            logger.debug("删除数据总量:hid{} --> {}", hospitalId, delete);
            if (!doctorInfos.isEmpty()) {
                for (DoctorInfoBean doctorInfoBean : doctorInfos) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("loginId", SessionManager.userId);
                    // saveId joins doctor and hospital ids, for example "d7" and "h2" give
                    // "d7_h2", so the same doctor under two hospitals gets two distinct saveIds.
                    contentValues.put("saveId", doctorInfoBean.id + "_" + doctorInfoBean.hospital.id);
                    contentValues.put("depts", JsonUtils2.toJson(doctorInfoBean.depts));
                    contentValues.put("doctorConsultationStatus", doctorInfoBean.doctorConsultationStatus);
                    contentValues.put("hospital", JsonUtils2.toJson(doctorInfoBean.hospital));
                    // hospitalId is taken from each bean's own hospital, not from the parameter. A
                    // later replace matches rows by the parameter, so the two agree only when
                    // every bean belongs to that hospital.
                    contentValues.put("hospitalId", doctorInfoBean.hospital.id);
                    contentValues.put("iconurl", doctorInfoBean.iconurl);
                    contentValues.put("doctorId", doctorInfoBean.id);
                    contentValues.put("isExpert", String.valueOf(doctorInfoBean.isExpert));
                    contentValues.put("isFriend", String.valueOf(doctorInfoBean.isFriend));
                    contentValues.put("joinConsultation", String.valueOf(doctorInfoBean.joinConsultation));
                    contentValues.put("name", doctorInfoBean.name);
                    contentValues.put("title", doctorInfoBean.title);
                    contentValues.put("phone", doctorInfoBean.phone);
                    contentValues.put("stopEndTime", String.valueOf(doctorInfoBean.stopEndTime));
                    // Each doctor is a separate insert; a failed insert returns -1, is logged, and
                    // the loop moves on to the next.
                    long result = sqLiteDatabase.insert(tableName, null, contentValues);
                    if (result > 0) {
                        logger.debug("insert new data-->{} ,hid:{} ,doctor:{}", tableName, hospitalId, doctorInfoBean.name);
                    } else {
                        logger.debug("insert unknow error-->{} ,hid:{} ,doctor:{}", tableName, hospitalId, doctorInfoBean.name);
                    }
                }
            }

        } catch (Exception e) {
            // A thrown exception, such as a bean with a null hospital, ends the loop here. There
            // is no transaction, so the delete and any inserts already made stay in place.
            e.printStackTrace();
        }
        // Reached after both normal completion and a caught exception.
        dbManager.closeDatabase();

    }


}
