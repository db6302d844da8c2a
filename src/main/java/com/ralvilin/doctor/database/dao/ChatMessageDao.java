/*
 * Stores chat messages in the chat_messages table. toValues flattens a message into one row,
 * insert and update write that row, and the private reader queryMessages turns rows back into
 * messages for every query. Each call gets the database from DatabaseManager and calls
 * closeDatabase after its statement. SessionManager.userId is read on every call, so it must be
 * set before the first one. The methods at the end delegate to the named queries and updates
 * unchanged.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.conversation.bean.Message2;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consultation chat message database operation class. A row is one Message2: roomId holds the
 * message's own id (the IM uuid, or a timestamp for a local draft or tip) and sessionId the
 * conversation it belongs to. Every query is limited to the current login.
 */
public class ChatMessageDao {

    /**
     * Log output.
     */
    private static Logger logger = LoggerFactory.getLogger(ChatMessageDao.class);

    /**
     * Chat message table name.
     */
    private String tableName = "chat_messages";

    /**
     * database operation entity.
     */
    private DatabaseManager dbHelper = DatabaseManager.getInstance();

    /**
     * Every column is filled on each call, so update rewrites the whole row, not only the changed
     * fields, and loginId comes from the session rather than from the message.
     */
    private ContentValues toValues(Message2 message) {
        ContentValues values = new ContentValues();
        values.put("loginId", SessionManager.userId);
        values.put("sessionId", message.getSessionId());
        values.put("receiverId", message.getReceiverId());
        values.put("msgId", message.getMsgId());
        values.put("roomId", message.getRoomId());
        // A parsed content object is serialized; when there is none, the raw contentJson string is
        // stored unchanged.
        values.put("contentJson", message.getMessageContent() != null ? message.getMessageContent().toJson()
                : message.getContentJson());
        values.put("timestamp", message.getTimestamp());
        values.put("msgType", message.getMsgType());
        values.put("text", message.getText());
        values.put("time", message.getTime());
        values.put("pushId", message.getPushId());
        values.put("pushType", message.getPushType());
        values.put("extra", message.getExtra());
        // Nested objects are stored as the JSON their string setters read back.
        values.put("sender", message.getSender() != null ? message.getSender().toJson() : "");
        values.put("file", message.getFile() != null ? message.getFile().toJson() : "");
        values.put("image", message.getImage() != null ? message.getImage().toJson() : "");
        values.put("audio", message.getAudio() != null ? message.getAudio().toJson() : "");
        values.put("groupName", message.getGroupName());
        values.put("listenStatus", message.getListenStatus());
        values.put("fileId", message.getFileId());
        values.put("payload", message.getPayload());
        values.put("platform", message.getPlatform());
        values.put("readStatus", message.getReadStatus());
        values.put("status", message.getStatus());
        values.put("direction", message.getDirection());
        values.put("chatType", message.getChatType());
        values.put("data", message.getData());
        values.put("attachment", message.getAttachment());
        values.put("attachStatus", message.getAttachStatus());
        return values;
    }

    /**
     * Insert message into database. Returns the new row id, or -1 on failure.
     */
    public long insert(Message2 message) {

        logger.debug("Add chat message data.Message id is {}.", message.getRoomId());

        SQLiteDatabase db = dbHelper.getDatabase();

        long result = db.insert(tableName, null, toValues(message));
        // SQLite row ids start at 1, so a positive result marks success.
        if (result > 0) {

            logger.debug("Add success.Result is {}.", result);
        }
        // closeDatabase follows every getDatabase in this class, even after a failed insert that
        // returned -1.
        dbHelper.closeDatabase();

        return result;
    }

    /**
     * Update message by its id (roomId). Returns the number of rows changed.
     */
    public int update(Message2 message) {

        logger.debug("Update chat message data.Message id is {}.", message.getRoomId());

        SQLiteDatabase db = dbHelper.getDatabase();

        // Matches on the current login and roomId, so every row sharing that roomId is rewritten,
        // and a message that was never inserted changes 0 rows.
        int result = db.update(tableName, toValues(message), "loginId=? and roomId=?",
                new String[] { SessionManager.userId, String.valueOf(message.getRoomId()) });
        if (result > 0) {

            logger.debug("Update success.Result is {}.", result);
        }
        dbHelper.closeDatabase();

        return result;
    }

    /**
     * Shared reader. It never returns null; a row error is logged and the rows read so far are
     * returned.
     */
    private List<Message2> queryMessages(String sql, String[] params) {

        logger.debug("Get data is sql: {}.", sql);

        // Created before the try so that the list, empty or partial, is returned whatever happens
        // inside.
        List<Message2> messages = new ArrayList<Message2>();

        Cursor cursor = null;

        try {

            SQLiteDatabase db = dbHelper.getDatabase();
            // Bind values must be non-null: a null userId or argument makes the query throw, which
            // is logged below and gives an empty list.
            cursor = db.rawQuery(sql, params);

            // moveToNext starts before the first row, so an empty result never enters the loop and
            // yields an empty list.
            while (cursor.moveToNext()) {

                Message2 message = new Message2();
                // Only timestamp is read as a number; every other column, status flags included,
                // comes back as a string.
                message.setSessionId(cursor.getString(cursor.getColumnIndex("sessionId")))
                        .setReceiverId(cursor.getString(cursor.getColumnIndex("receiverId")))
                        // The app's writers keep the message's id as roomId; its readers ask for msgId.
                        .setMsgId(cursor.getString(cursor.getColumnIndex("roomId")))
                        .setRoomId(cursor.getString(cursor.getColumnIndex("roomId")))
                        .setContentJson(cursor.getString(cursor.getColumnIndex("contentJson")))
                        .setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")))
                        .setMsgType(cursor.getString(cursor.getColumnIndex("msgType")))
                        .setText(cursor.getString(cursor.getColumnIndex("text")))
                        .setTime(cursor.getString(cursor.getColumnIndex("time")))
                        .setPushId(cursor.getString(cursor.getColumnIndex("pushId")))
                        .setPushType(cursor.getString(cursor.getColumnIndex("pushType")))
                        .setExtra(cursor.getString(cursor.getColumnIndex("extra")))
                        .setSender(cursor.getString(cursor.getColumnIndex("sender")))
                        .setFile(cursor.getString(cursor.getColumnIndex("file")))
                        .setImage(cursor.getString(cursor.getColumnIndex("image")))
                        .setAudio(cursor.getString(cursor.getColumnIndex("audio")))
                        .setGroupName(cursor.getString(cursor.getColumnIndex("groupName")))
                        .setListenStatus(cursor.getString(cursor.getColumnIndex("listenStatus")))
                        .setFileId(cursor.getString(cursor.getColumnIndex("fileId")))
                        .setPayload(cursor.getString(cursor.getColumnIndex("payload")))
                        .setPlatform(cursor.getString(cursor.getColumnIndex("platform")))
                        .setReadStatus(cursor.getString(cursor.getColumnIndex("readStatus")))
                        .setStatus(cursor.getString(cursor.getColumnIndex("status")))
                        .setDirection(cursor.getString(cursor.getColumnIndex("direction")))
                        .setChatType(cursor.getString(cursor.getColumnIndex("chatType")))
                        .setData(cursor.getString(cursor.getColumnIndex("data")))
                        .setAttachment(cursor.getString(cursor.getColumnIndex("attachment")))
                        .setAttachStatus(cursor.getString(cursor.getColumnIndex("attachStatus")));

                messages.add(message);
            }
        } catch (Exception e) {
            logger.error("Exception", e);

        } finally {
            // Cursor and database are closed in separate try blocks, so a failure closing one
            // still lets the other close.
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

        return messages;
    }

    /**
     * Query messages by message id (roomId).
     */
    public List<Message2> queryByRoomId(String roomId) {

        // roomId is not treated as unique here, so a list is returned, newest first, and an
        // unknown id gives an empty list.
        String sql = "select * from " + tableName + " where loginId=? and roomId=? order by timestamp desc";

        return queryMessages(sql, new String[] { SessionManager.userId, roomId });
    }

    /**
     * Query the messages of one conversation, oldest first. For display.
     */
    public List<Message2> queryByConversation(String sessionId) {

        String sql = "select * from " + tableName + " where loginId=? and sessionId=? order by timestamp asc";

        return queryMessages(sql, new String[] { SessionManager.userId, sessionId });
    }

    /**
     * Query messages of a conversation by read status.
     */
    public List<Message2> queryBySessionAndReadStatus(String sessionId, String readStatus) {

        String sql = "select * from " + tableName
                + " where loginId=? and sessionId=? and readStatus=? order by timestamp desc";

        // readStatus is compared as an exact string, so the value must match what toValues stored
        // from getReadStatus.
        return queryMessages(sql, new String[] { SessionManager.userId, sessionId, readStatus });
    }

    /**
     * Query messages by send status.
     */
    public List<Message2> queryByStatus(String status) {

        // status is compared as an exact string, e.g. 'draft' as findPendingMessages uses it.
        String sql = "select * from " + tableName + " where loginId=? and status=? order by timestamp asc";

        return queryMessages(sql, new String[] { SessionManager.userId, status });
    }

    /**
     * Query media messages whose attachment is not transferred yet.
     */
    public List<Message2> queryPendingDownloads() {

        // In SQL, attachStatus != 'transferred' is not true for a NULL attachStatus, so rows that
        // never got an attach status are left out.
        String sql = "select * from " + tableName
                + " where loginId=? and (msgType='audio' or msgType='image' or msgType='video')"
                + " and attachStatus!='transferred' order by timestamp asc";

        // Only the login is bound; the type and status filters are literals in the SQL.
        return queryMessages(sql, new String[] { SessionManager.userId });
    }

    /**
     * Query the draft image and video messages of a conversation waiting to be sent, oldest first.
     */
    public List<Message2> findPendingMessages(String sessionId) {

        // Audio drafts are not included; only image and video drafts match.
        String sql = "select * from " + tableName
                + " where loginId=? and sessionId=? and status='draft' and (msgType='image' or msgType='video')"
                + " order by timestamp asc";

        return queryMessages(sql, new String[] { SessionManager.userId, sessionId });
    }

    /**
     * Writes one column on every row of the current login whose whereColumn equals whereValue and
     * returns the number of rows changed, which is 0 when none match.
     */
    private int updateColumn(String column, String value, String whereColumn, String whereValue) {

        SQLiteDatabase db = dbHelper.getDatabase();

        ContentValues values = new ContentValues();
        values.put(column, value);

        // whereColumn is spliced into the SQL text while the values are bound, so it must be a
        // column name; the three callers below pass constants.
        int result = db.update(tableName, values, "loginId=? and " + whereColumn + "=?",
                new String[] { SessionManager.userId, whereValue });
        if (result > 0) {

            logger.debug("Update success.Result is {}.", result);
        }
        dbHelper.closeDatabase();

        return result;
    }

    /**
     * Set the read status of every message of a conversation.
     */
    public int updateReadStatus(String sessionId, String readStatus) {

        logger.debug("Update read status.Session id is {}.", sessionId);

        return updateColumn("readStatus", readStatus, "sessionId", sessionId);
    }

    /**
     * Set the listen status of an audio message.
     */
    public int updateListenStatus(String roomId, String listenStatus) {

        logger.debug("Update listen status.Message id is {}.", roomId);

        return updateColumn("listenStatus", listenStatus, "roomId", roomId);
    }

    /**
     * Give a stored message the id the IM service assigned to it.
     */
    public int updateUuid(String oldRoomId, String uuid) {

        logger.debug("Update message id {} to {}.", oldRoomId, uuid);

        // After this, lookups by the old id find nothing, and queryMessages hands the uuid back as
        // both roomId and msgId.
        return updateColumn("roomId", uuid, "roomId", oldRoomId);
    }

    /*
     * The same operations under the names the callers use.
     */
    public List<Message2> queryById(String roomId) {
        // All three id lookups here resolve to queryByRoomId, so they share its order and its
        // empty-list behavior.
        return queryByRoomId(roomId);
    }

    public List<Message2> queryByMessageId(String roomId) {
        return queryByRoomId(roomId);
    }

    public List<Message2> findByUuid(String uuid) {
        return queryByRoomId(uuid);
    }

    public List<Message2> queryByChatId(String sessionId) {
        return queryByConversation(sessionId);
    }

    /**
     * Despite its name, this rewrites roomId, the column from which every read also maps msgId.
     */
    public int updateMsgId(String oldRoomId, String uuid) {
        return updateUuid(oldRoomId, uuid);
    }
}
