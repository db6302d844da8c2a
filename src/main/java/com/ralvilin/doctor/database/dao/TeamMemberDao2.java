/*
 * Keeps the current user's team member records in the "team_members" table, with each row tagged
 * with SessionManager.userId as loginId. Reads go through queryTeamMembers, which fills one
 * HospitalBuilder per row, and writes copy the builder's getters into ContentValues. saveId serves
 * as the per-user key for updates and lookups, and clearing removes only the current user's rows.
 * Every method gets the database from the shared DatabaseManager and calls closeDatabase() before
 * returning. The alias methods at the end forward to the longer-named ones.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.contacts.bean.HospitalBuilder;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamMemberDao2 {
    private static Logger logger = LoggerFactory.getLogger(TeamMemberDao2.class);
    private String tableName = "team_members";
    private DatabaseManager dbManager = DatabaseManager.getInstance();

    /**
     * Binds selectionArgs to the ? marks and returns the HospitalBuilder objects themselves;
     * whatever buildBaseInfos() returns is not kept. Exceptions are logged and never thrown, so
     * callers see an empty or partial list on failure.
     */
    private List<HospitalBuilder> queryTeamMembers(String sql, String[] selectionArgs){
        logger.debug("Get data is sql: {}.", sql);
        List<HospitalBuilder> TeamMembers = new ArrayList<HospitalBuilder>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbManager.getDatabase();
            cursor = db.rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
                HospitalBuilder TeamMember = new HospitalBuilder();
                // Each row is built through the builder's buildBaseInfos(). An exception on any row stops
                // the loop, and the rows read before it are still returned.
                TeamMember.setId(cursor.getString(cursor.getColumnIndex("id")))
                        .setDoctorId(cursor.getString(cursor.getColumnIndex("doctorId")))
                        .setDoctorName(cursor.getString(cursor.getColumnIndex("doctorName")))
                        .setDoctorIcon(cursor.getString(cursor.getColumnIndex("doctorIcon")))
                        .setDoctorTitle(cursor.getString(cursor.getColumnIndex("doctorTitle")))
                        .setDoctorPhone(cursor.getString(cursor.getColumnIndex("doctorPhone")))
                        .setHospitalId(cursor.getString(cursor.getColumnIndex("hospitalId")))
                        .setHospitalName(cursor.getString(cursor.getColumnIndex("hospitalName")))
                        .setDeptId(cursor.getString(cursor.getColumnIndex("deptId")))
                        .setDeptName(cursor.getString(cursor.getColumnIndex("deptName")))
                        .setSaveId(cursor.getString(cursor.getColumnIndex("saveId")))
                        .setRole(cursor.getString(cursor.getColumnIndex("role")))
                        .buildBaseInfos();

                TeamMembers.add(TeamMember);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            // The cursor and the database are closed in separate try blocks, so a failed cursor
            // close still releases the database.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }

            try {
                if (dbManager != null) {
                    dbManager.closeDatabase();
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }

        return TeamMembers;
    }
    /**
     *add a member of team
     * @param TeamMember the member to store
     */
    public long insertTeamMember(HospitalBuilder TeamMember) {
        logger.debug("Add team members information an data.");
        SQLiteDatabase db = dbManager.getDatabase();

        // The row's id is not set here, and no check is made for an existing saveId. Repeated
        // inserts therefore add duplicate rows, and a later update by saveId overwrites all of
        // them.
        ContentValues cv = new ContentValues();
        cv.put("loginId", SessionManager.userId);
        cv.put("doctorId", TeamMember.getDoctorId());
        cv.put("doctorName", TeamMember.getDoctorName());
        cv.put("doctorIcon", TeamMember.getDoctorIcon());
        cv.put("doctorTitle", TeamMember.getDoctorTitle());
        cv.put("doctorPhone", TeamMember.getDoctorPhone());
        cv.put("hospitalId", TeamMember.getHospitalId());
        cv.put("hospitalName", TeamMember.getHospitalName());
        cv.put("deptId", TeamMember.getDeptId());
        cv.put("deptName", TeamMember.getDeptName());
        cv.put("saveId", TeamMember.getSaveId());
        cv.put("role", TeamMember.getRole());
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        long id = db.insert(tableName, null, cv);

        if (id > 0) {
            logger.debug("Add success.Result is {}.", id);
        }

        dbManager.closeDatabase();

        return id;
    }

    /**
     * get all of team
     */
    public List<HospitalBuilder> getAllTeamMembers() {
        // Returns only rows stored under the current loginId; other users' members are not
        // included.
        String sql = "select * from " + tableName + " where loginId=?";
        return  queryTeamMembers(sql, new String[]{SessionManager.userId});
    }
    /**
     * May return several rows, because inserts do not keep saveId unique.
     */
    public List<HospitalBuilder> getTeamMembersBySaveId(String saveId) {
        String sql = "select * from " + tableName + " where loginId=? and saveId=?";
        return  queryTeamMembers(sql,new String[]{SessionManager.userId, saveId});
    }
    /**
     * delete all of team
     */
    public int deleteAllTeamMembers() {
        // Deletes only the current user's rows and returns how many were removed, 0 when there
        // were none.
        SQLiteDatabase db = dbManager.getDatabase();

        logger.debug("Delete data.It is LoginId={}.", SessionManager.userId);

        int result = db.delete(tableName, "loginId=?", new String[]{SessionManager.userId});

        if (result > 0) {
            logger.debug("Delete success.");
        }

        dbManager.closeDatabase();

        return  result;
    }

    /**
     * update a member of team
     * @param TeamMember the member to update
     */
    public int updateTeamMember(HospitalBuilder TeamMember) {
        logger.debug("Update team members information data.Doctor id is {}.", TeamMember.getDoctorId());
        SQLiteDatabase db = dbManager.getDatabase();

        // Unlike insertTeamMember, loginId is not written, so it keeps its stored value; the where
        // clause below already restricts the change to the current user.
        ContentValues cv = new ContentValues();

        cv.put("doctorId", TeamMember.getDoctorId());
        cv.put("doctorName", TeamMember.getDoctorName());
        cv.put("doctorIcon", TeamMember.getDoctorIcon());
        cv.put("doctorTitle", TeamMember.getDoctorTitle());
        cv.put("doctorPhone", TeamMember.getDoctorPhone());
        cv.put("hospitalId", TeamMember.getHospitalId());
        cv.put("hospitalName", TeamMember.getHospitalName());
        cv.put("deptId", TeamMember.getDeptId());
        cv.put("deptName", TeamMember.getDeptName());
        cv.put("saveId", TeamMember.getSaveId());
        cv.put("role", TeamMember.getRole());

        // saveId is both the match key and one of the written values, so this method cannot change
        // it. String.valueOf turns a null saveId into the text "null".
        int result = db.update(tableName, cv, "loginId=? and saveId=?",
                new String[]{SessionManager.userId,String.valueOf(TeamMember.getSaveId())});

        if (result > 0) {
            logger.debug("Update success.Result is {}.", result);
        }

        dbManager.closeDatabase();

        return result;
    }

    public List<HospitalBuilder> searchTeamMembersByDoctorName(String doctorName) {
        // Matches the name anywhere in doctorName. For example, "Li" becomes the argument "%Li%",
        // which matches "Lin" and "Ali". SQLite LIKE ignores case for ASCII letters by default,
        // and any % or _ typed in the name act as wildcards.
        String sql = "select * from " + tableName + " where loginId=? and doctorName like ?";
        return queryTeamMembers(sql,new String[]{SessionManager.userId,"%"+doctorName+"%"});
    }

    /*
     * The same operations under the names the callers use.
     */
    public long insert(HospitalBuilder teamMember) {
        return insertTeamMember(teamMember);
    }

    public int update(HospitalBuilder teamMember) {
        return updateTeamMember(teamMember);
    }

    public List<HospitalBuilder> queryAll() {
        return getAllTeamMembers();
    }

    /**
     * queryByLabel looks up by saveId.
     */
    public List<HospitalBuilder> queryByLabel(String saveId) {
        return getTeamMembersBySaveId(saveId);
    }

    /**
     * clear() removes only the current user's members, the same as deleteAllTeamMembers.
     */
    public int clear() {
        return deleteAllTeamMembers();
    }
}
