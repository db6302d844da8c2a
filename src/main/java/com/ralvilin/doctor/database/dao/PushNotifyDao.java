/*
 * Stores push notifications as PushNotify rows in the msg_notify table and reads them back, every
 * statement limited to the login in SessionManager.userId. The state column marks read status, 0
 * unread and 1 read as markReadByType sets it; most queries bind state to "0" and so list unread
 * rows only, while queryByMsgIdAndType and getServerNotifies return read rows too. Every read goes
 * through queryList, which fills each PushNotify's id from the table's id column, the key that
 * update and deleteById later match on. Many public methods near the end only forward to others,
 * so several names run the same query.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushNotifyDao {
	private static Logger logger = LoggerFactory.getLogger(PushNotifyDao.class);

	private String tableName = "msg_notify";
	private DatabaseManager dbHelper;

	public PushNotifyDao() {
		this.dbHelper = DatabaseManager.getInstance();
	}

	/**
	 * @method: Insert a notify.
	 * @return: The row ID of the newly inserted row, or -1 if an error occurred.
	 */
	public long insert(PushNotify info) {
		logger.debug("Add team members information an data.");
		SQLiteDatabase db = dbHelper.getDatabase();
		ContentValues values = new ContentValues();
		values.put("loginId", SessionManager.userId);
		values.put("type", info.type);
		values.put("iconUrl", info.iconUrl);
		values.put("itemTitle", info.itemTitle);
		values.put("message", info.message);
		// msgId is written to the consultationId column and read back into msgId, so every
		// consultation filter in this class matches against it.
		values.put("consultationId", info.msgId);
		values.put("time", info.time);
		values.put("sendObject", info.sendObject);
		// state is stored as given; the queries here treat 0 as unread, and markReadByType sets 1.
		values.put("state", info.state);
		values.put("aiUrl", info.aiUrl);
		values.put("pushId", info.pushId);
		// No row is looked up first, so the same notification can be stored more than once.
		long result = db.insert(tableName, null, values);
		if (result > 0) {
			logger.debug("Add success.Result is {}.", result);
		}
		dbHelper.closeDatabase();
		return result;
	}

	/**
	 * @method: Query by sendObject code.
	 */
	public List<PushNotify> queryBySendObject(String sendObject) {
		String sql = "select * from " + tableName + " where loginId=? and sendObject=? and state=?" +
				" order by time desc";
		// The fixed "0" binds to state, so only unread rows come back, newest time first.
		return queryList(sql, new String[] {SessionManager.userId, sendObject, "0"});
	}

	/**
	 * @method: Query info by consultationId and type.
	 */
	public List<PushNotify> queryByConsultationAndType(String consultationId, String type) {
		String sql = "select * from " + tableName + " where loginId=? and consultationId=? and type=?" +
				" and state=?";
		// Unread rows only, in no set order.
		return queryList(sql, new String[]{SessionManager.userId, consultationId, type, "0"});
	}

	/**
	 * @method: Update a notify record by id.
	 * @return: The number of rows affected.
	 */
	public int update(PushNotify info) {
		logger.debug("Update team members information data.Doctor id is {}.", info.id);
		SQLiteDatabase db = dbHelper.getDatabase();
		ContentValues values = new ContentValues();
		// Every column except loginId is rewritten from info, state included, so saving a row with
		// state 1 marks that one row read.
		values.put("type", info.type);
		values.put("iconUrl", info.iconUrl);
		values.put("itemTitle", info.itemTitle);
		values.put("message", info.message);
		values.put("consultationId", info.msgId);
		values.put("time", info.time);
		values.put("sendObject", info.sendObject);
		values.put("state", info.state);
		values.put("aiUrl", info.aiUrl);
		values.put("pushId", info.pushId);
		// info.id must be the row id that queryList filled; a null id becomes the text "null"
		// through String.valueOf, matches no row, and 0 is returned.
		int result = db.update(tableName, values, "loginId=? and id=?",
				new String[] {SessionManager.userId, String.valueOf(info.id)});
		if (result > 0) {
			logger.debug("Update success.Result is {}.", result);
		}
		dbHelper.closeDatabase();
		return result;
	}

	/**
	 * @method: Query by consultationId.
	 */
	public List<PushNotify> queryByConsultation(String consultationId) {
		String sql = "select * from " + tableName + " where loginId=? and consultationId=? and state=?";
	  	return queryList(sql, new String[]{SessionManager.userId, consultationId, "0"});
	}

	/**
	 * @method: Query by pushId.
	 */
	public List<PushNotify> queryByPushId(String pushId) {
		String sql = "select * from " + tableName + " where loginId=? and pushId=? and state=?";
		return queryList(sql, new String[]{SessionManager.userId, pushId, "0"});
	}

	/**
	 * @method: Query by type.
	 */
	public List<PushNotify> queryByType(String type) {
		String sql = "select * from " + tableName + " where loginId=? and type=? and state=?" +
				" order by time desc";
		return queryList(sql, new String[]{SessionManager.userId, type, "0"});
	}

	/**
	 * @method: Delete all records of a consultation.
	 * @return: The number of rows affected.
	 */
	public int deleteByConsultation(String id) {
		SQLiteDatabase db = dbHelper.getDatabase();
		logger.debug("Delete data.It is LoginId={}.", SessionManager.userId);
		// Read and unread rows of the consultation are removed alike.
		int result = db.delete(tableName, "loginId=? and consultationId=?",
				new String[] {SessionManager.userId, id});
		if (result > 0) {
			logger.debug("Delete success.");
		}
		dbHelper.closeDatabase();
		return result;
	}

	/**
	 * @method: Delete all records except those of the given type.
	 * @return: The number of rows affected.
	 */
	public int deleteByTypeNot(String type) {
		SQLiteDatabase db = dbHelper.getDatabase();
		logger.debug("Delete data.It is LoginId={}.", SessionManager.userId);
		// SQL != is not true when type is NULL, so rows with no type are kept along with those of
		// the given type; rows of other logins are not touched.
		int result = db.delete(tableName, "loginId=? and type!=?", new String[] {SessionManager.userId, type});
		if (result > 0) {
			logger.debug("Delete success.");
		}
		dbHelper.closeDatabase();
		return result;
	}

	/**
	 * Builds one PushNotify per row, reading id as text and state as an int. An exception ends the
	 * loop and the rows read so far are returned; the finally block closes cursor and database in
	 * separate try blocks.
	 */
	private List<PushNotify> queryList(String sql, String[] id) {
		logger.debug("Get data is sql: {}.", sql);
		List<PushNotify> infoList = new ArrayList<>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getDatabase();
			cursor = db.rawQuery(sql, id);
			while (cursor.moveToNext()) {
				PushNotify info = new PushNotify();
				info.id = cursor.getString(cursor.getColumnIndex("id"));
				info.type = cursor.getString(cursor.getColumnIndex("type"));
				info.iconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
				info.itemTitle = cursor.getString(cursor.getColumnIndex("itemTitle"));
				info.message = cursor.getString(cursor.getColumnIndex("message"));
				info.msgId = cursor.getString(cursor.getColumnIndex("consultationId"));
				info.time = cursor.getString(cursor.getColumnIndex("time"));
				info.sendObject = cursor.getString(cursor.getColumnIndex("sendObject"));
				info.state = cursor.getInt(cursor.getColumnIndex("state"));
				info.aiUrl = cursor.getString(cursor.getColumnIndex("aiUrl"));
				info.pushId = cursor.getString(cursor.getColumnIndex("pushId"));
				infoList.add(info);
			}
		} catch (Exception e) {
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
	/**
	 * @method: Query by consultationId and type, read or not. Used to find the row to update.
	 */
	public List<PushNotify> queryByMsgIdAndType(String msgId, String type) {
		// No state filter, so read rows are included, newest time first; the first element is the
		// latest match.
		String sql = "select * from " + tableName + " where loginId=? and consultationId=? and type=?" +
				" order by time desc";
		return queryList(sql, new String[]{SessionManager.userId, msgId, type});
	}

	/**
	 * This method and the six after it all run queryByMsgIdAndType, so they return read and unread
	 * rows alike.
	 */
	public List<PushNotify> findByMsgIdAndType(String msgId, String type) {
		return queryByMsgIdAndType(msgId, type);
	}

	public List<PushNotify> findByIdAndType(String msgId, String type) {
		return queryByMsgIdAndType(msgId, type);
	}

	public List<PushNotify> queryByIdAndType(String msgId, String type) {
		return queryByMsgIdAndType(msgId, type);
	}

	public List<PushNotify> queryByTargetIdAndType(String msgId, String type) {
		return queryByMsgIdAndType(msgId, type);
	}

	public List<PushNotify> queryByConsultationIdAndType(String msgId, String type) {
		return queryByMsgIdAndType(msgId, type);
	}

	public List<PushNotify> queryNotifies(String msgId, String type) {
		return queryByMsgIdAndType(msgId, type);
	}

	public List<PushNotify> query(String msgId, String type) {
		return queryByMsgIdAndType(msgId, type);
	}

	/**
	 * This and getUnreadByConversation return unread rows only, through queryByConsultation.
	 */
	public List<PushNotify> queryByConsultationId(String consultationId) {
		return queryByConsultation(consultationId);
	}

	public List<PushNotify> getUnreadByConversation(String consultationId) {
		return queryByConsultation(consultationId);
	}

	public List<PushNotify> findBySendObject(String sendObject) {
		return queryBySendObject(sendObject);
	}

	/**
	 * The argument is matched against sendObject, not state; state stays fixed at 0.
	 */
	public List<PushNotify> queryByStatus(String sendObject) {
		return queryBySendObject(sendObject);
	}

	/**
	 * Differs from the one-argument queryByType: it filters by consultation and type, unread only,
	 * with no order.
	 */
	public List<PushNotify> queryByType(String consultationId, String type) {
		return queryByConsultationAndType(consultationId, type);
	}

	public List<PushNotify> queryByCategory(String type) {
		// Same as queryByType(type): unread rows of the type, newest first.
		return queryByType(type);
	}

	public List<PushNotify> getUnreadByType(String type) {
		return queryByType(type);
	}

	/**
	 * @method: All service notices, read or not, oldest first.
	 */
	public List<PushNotify> getServerNotifies() {
		// Type is fixed to "NOTICE" with no state filter, so read notices stay in the list, oldest
		// first.
		String sql = "select * from " + tableName + " where loginId=? and type=? order by time asc";
		return queryList(sql, new String[]{SessionManager.userId, "NOTICE"});
	}

	public long saveNotify(PushNotify info) {
		return insert(info);
	}

	public long savePushNotify(PushNotify info) {
		return insert(info);
	}

	public int updateNotify(PushNotify info) {
		return update(info);
	}

	public int updatePushNotify(PushNotify info) {
		return update(info);
	}

	/**
	 * @method: Mark every record of a type as read (state 1).
	 * @return: The number of rows affected.
	 */
	public int markReadByType(String type) {
		SQLiteDatabase db = dbHelper.getDatabase();
		ContentValues values = new ContentValues();
		// Only state changes, for every row of the type, read or not; the returned count includes
		// rows that were already 1.
		values.put("state", 1);
		int result = db.update(tableName, values, "loginId=? and type=?",
				new String[] {SessionManager.userId, type});
		dbHelper.closeDatabase();
		return result;
	}

	/**
	 * @method: Delete all records of a type.
	 * @return: The number of rows affected.
	 */
	public int deleteByType(String type) {
		SQLiteDatabase db = dbHelper.getDatabase();
		logger.debug("Delete data.It is type={}.", type);
		// Read and unread rows of the type are removed alike, and no log follows.
		int result = db.delete(tableName, "loginId=? and type=?", new String[] {SessionManager.userId, type});
		dbHelper.closeDatabase();
		return result;
	}

	public int clearByType(String type) {
		return deleteByType(type);
	}

	/**
	 * @method: Delete one record by its row id.
	 * @return: The number of rows affected.
	 */
	public int deleteById(String id) {
		SQLiteDatabase db = dbHelper.getDatabase();
		// id is matched together with loginId, so a row id of another login deletes nothing.
		int result = db.delete(tableName, "loginId=? and id=?", new String[] {SessionManager.userId, id});
		dbHelper.closeDatabase();
		return result;
	}

	public int deleteByMsgId(String consultationId) {
		// This and the two methods after it all delete every row of the consultation through
		// deleteByConsultation.
		return deleteByConsultation(consultationId);
	}

	public int deleteConsultationNotify(String consultationId) {
		return deleteByConsultation(consultationId);
	}

	public int deleteChatNotify(String consultationId) {
		return deleteByConsultation(consultationId);
	}
}
