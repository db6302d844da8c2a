/*
 * Persists chat messages in adapter_messages for the logged-in user and reads them back as
 * AdapterMsg objects. Nested parts of a message (content, user, image, audio and video info) are
 * written as JSON strings, with an empty string when a part is absent, and are rebuilt on read
 * through the matching AdapterMsg setters. All queries pass through one private helper and use
 * GROUP BY messageId, so each message id yields one row; their filters decide which message types
 * and attachment states each view receives. Every method writes or filters with
 * SessionManager.userId and calls closeDatabase on DatabaseManager before returning.
 */
package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.conversation.bean.AdapterMsg;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message database operation class.
 */
public class MessageDao {

    /**
     * Log output.
     */
    private static Logger logger = LoggerFactory.getLogger(MessageDao.class);

    /**
     * Message table name.
     */
    private String tableName = "adapter_messages";

    /**
     * database operation entity.
     */
    private DatabaseManager dbHelper = DatabaseManager.getInstance();

    /**
     * Insert message into database
     */
    public long insertMessage(AdapterMsg message) {

        // Writes one row for the current SessionManager.userId. SQLiteDatabase.insert returns the
        // new row id, or -1 when the insert fails, so callers must check for -1.
        logger.debug("Add messages information an data.");

        SQLiteDatabase db = dbHelper.getDatabase();

        ContentValues values = new ContentValues();

        values.put("loginId", SessionManager.userId);
        values.put("data", message.data);
        values.put("adapterType", message.adapterType);
        values.put("sessionId", message.sessionId);
        values.put("messageId", message.messageId);
        // contentInfo, imageInfo and audioInfo are serialized with JsonUtils2.toJson, while
        // userInfo and videoInfo use their own toJsonString; a null part is stored as an empty
        // string, not SQL NULL.
        values.put("content", message.contentInfo != null ? JsonUtils2.toJson(message.contentInfo) : "");
        values.put("messageType", message.messageType);
        values.put("messageStatus", message.messageStatus);
        values.put("direct", message.direct);
        // time is written here and in updateMessageStatusAndTime only; queryMessages reads it back
        // with Long.parseLong, so the stored value must be numeric text.
        values.put("time", message.time);
        values.put("sessionType", message.sessionType);
        values.put("attachment", message.attachment);
        values.put("attachStatus", message.attachStatus);
        values.put("messageRead", message.messageRead);
        values.put("audioListen", message.audioListen);
        // messageSource is written only on insert; updateMessage leaves it as stored, and the
        // session queries use it to include local messages.
        values.put("messageSource", message.messageSource);
        values.put("userInfo", message.userInfo != null ? message.userInfo.toJsonString() : "");
        values.put("imageInfo", message.imageInfo != null ? JsonUtils2.toJson(message.imageInfo) : "");
        values.put("audioInfo", message.audioInfo != null ? JsonUtils2.toJson(message.audioInfo) : "");
        values.put("videoInfo", message.videoInfo != null ? message.videoInfo.toJsonString() : "");
        // The whole base64 payload is kept in the row and is read back by every query, because
        // they all select every column.
        values.put("fileBase64", message.fileBase64);

        long result = db.insert(tableName, null, values);
        if (result > 0) {

            logger.debug("Add success.Result is {}.", result);
        }
        dbHelper.closeDatabase();

        return result;
    }

    /**
     * query messages by sql
     */
    private List<AdapterMsg> queryMessages(String sql, String[] params) {

        logger.debug("Get data is sql: {}.", sql);

        // Never returns null: the list is empty when nothing matches and holds only the rows
        // mapped before any exception.
        List<AdapterMsg> users = new ArrayList<AdapterMsg>();

        Cursor cursor = null;

        try {

            SQLiteDatabase db = dbHelper.getDatabase();
            cursor = db.rawQuery(sql, params);

            while (cursor.moveToNext()) {

                AdapterMsg record_type = new AdapterMsg();
                record_type.data = cursor.getString(cursor.getColumnIndex("data"));
                record_type.adapterType = cursor.getString(cursor.getColumnIndex("adapterType"));
                record_type.sessionId = cursor.getString(cursor.getColumnIndex("sessionId"));
                record_type.messageId = cursor.getString(cursor.getColumnIndex("messageId"));
                // These setters receive the stored JSON strings, including the empty string
                // written for an absent part; how an empty string is handled is up to AdapterMsg.
                record_type.setContentInfo(cursor.getString(cursor.getColumnIndex("content")));
                record_type.messageType = cursor.getString(cursor.getColumnIndex("messageType"));
                record_type.messageStatus = cursor.getString(cursor.getColumnIndex("messageStatus"));
                record_type.direct = cursor.getString(cursor.getColumnIndex("direct"));
                // A null or non-numeric time makes Long.parseLong throw, which ends the loop so
                // that only the earlier rows are returned.
                record_type.time = Long.parseLong(cursor.getString(cursor.getColumnIndex("time")));
                record_type.sessionType = cursor.getString(cursor.getColumnIndex("sessionType"));
                record_type.attachment = cursor.getString(cursor.getColumnIndex("attachment"));
                record_type.attachStatus = cursor.getString(cursor.getColumnIndex("attachStatus"));
                record_type.setUserInfo(cursor.getString(cursor.getColumnIndex("userInfo")));
                record_type.setImageInfo(cursor.getString(cursor.getColumnIndex("imageInfo")));
                record_type.setAudioInfo(cursor.getString(cursor.getColumnIndex("audioInfo")));
                record_type.setVideoInfo(cursor.getString(cursor.getColumnIndex("videoInfo")));
                record_type.messageRead = cursor.getString(cursor.getColumnIndex("messageRead"));
                record_type.audioListen = cursor.getString(cursor.getColumnIndex("audioListen"));
                record_type.messageSource = cursor.getString(cursor.getColumnIndex("messageSource"));
                record_type.fileBase64 = cursor.getString(cursor.getColumnIndex("fileBase64"));

                users.add(record_type);
            }
        } catch (Exception e) {
            // Logged and not rethrown, so a failed query reaches callers as a short or empty list.
            logger.error("Exception", e);

        } finally {
            // Cursor and database are closed in separate try blocks so an error closing the cursor
            // still lets closeDatabase run.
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

        return users;
    }

    /**
     * Query media file messages.
     */
    public List<AdapterMsg> queryMediaMessages() {

        // Audio, image and video messages whose attachStatus is not 'transferred', oldest first;
        // rows with a NULL attachStatus are also left out, because a comparison with NULL is not
        // true in SQL. The extra count column is ignored, since queryMessages reads columns only
        // by name.
        String sql = "select *, count(distinct messageId) from " + tableName
                + " where loginId=? and (messageType='audio' or messageType='image' or messageType='video')"
                + " and attachStatus!='transferred' group by messageId order by time asc";

        return queryMessages(sql, new String[] { SessionManager.userId });
    }

    /**
     * Query messages by message id.
     */
    public List<AdapterMsg> queryMessagesById(String messageId) {

        // The WHERE clause and GROUP BY use the same messageId, so the list holds at most one
        // message.
        String sql = "select *, count(distinct messageId) from " + tableName
                + " where loginId=? and messageId=? group by messageId order by time desc";

        return queryMessages(sql, new String[] { SessionManager.userId, messageId });
    }

    /**
     * Query messages by session id and read status.
     */
    public List<AdapterMsg> queryMessagesBySessionAndRead(String sessionId, String readStatus) {

        // readStatus must equal the stored messageRead text exactly; results are newest first.
        String sql = "select *, count(distinct messageId) from " + tableName
                + " where loginId=? and sessionId=? and messageRead=? group by messageId order by time desc";

        return queryMessages(sql, new String[] { SessionManager.userId, sessionId, readStatus });
    }

    /**
     * Update message by message id.
     */
    public int updateMessage(AdapterMsg message) {

        logger.debug("Update messages information data.Message id is {}.", message.messageId);

        SQLiteDatabase db = dbHelper.getDatabase();

        ContentValues values = new ContentValues();

        // loginId is set to the same value the WHERE clause matches, so the owner does not change;
        // time and messageSource are not in these values and keep their stored contents.
        values.put("loginId", SessionManager.userId);
        values.put("data", message.data);
        values.put("adapterType", message.adapterType);
        values.put("sessionId", message.sessionId);
        values.put("messageId", message.messageId);
        values.put("content", message.contentInfo != null ? JsonUtils2.toJson(message.contentInfo) : "");
        values.put("messageType", message.messageType);
        values.put("messageStatus", message.messageStatus);
        values.put("direct", message.direct);
        values.put("sessionType", message.sessionType);
        values.put("attachment", message.attachment);
        values.put("attachStatus", message.attachStatus);
        values.put("messageRead", message.messageRead);
        values.put("audioListen", message.audioListen);
        values.put("userInfo", message.userInfo != null ? message.userInfo.toJsonString() : "");
        values.put("imageInfo", message.imageInfo != null ? JsonUtils2.toJson(message.imageInfo) : "");
        values.put("audioInfo", message.audioInfo != null ? JsonUtils2.toJson(message.audioInfo) : "");
        values.put("videoInfo", message.videoInfo != null ? message.videoInfo.toJsonString() : "");
        values.put("fileBase64", message.fileBase64);

        // Every row of the user with this messageId is rewritten, and result is how many rows that
        // was, 0 when none exist.
        int result = db.update(tableName, values, "loginId=? and messageId=?",
                new String[] { SessionManager.userId, String.valueOf(message.messageId) });
        if (result > 0) {

            logger.debug("Update success.Result is {}.", result);
        }
        dbHelper.closeDatabase();

        return result;

    }

    /**
     * Update message read status by session id.
     */
    public int updateReadStatus(String sessionId, String readStatus) {

        logger.debug("Update messages information data.Session id and read status is {}.", sessionId,
                readStatus);

        SQLiteDatabase db = dbHelper.getDatabase();
        ContentValues values = new ContentValues();

        values.put("loginId", SessionManager.userId);
        // Every message of the session is marked at once, whatever its type or current read state.
        values.put("messageRead", readStatus);

        // Returns the number of rows changed, which counts stored rows, not distinct message ids.
        int result = db.update(tableName, values, "loginId=? and sessionId=?", new String[] {
                SessionManager.userId, sessionId });

        if (result > 0) {

            logger.debug("Update success.Result is {}.", result);
        }

        dbHelper.closeDatabase();
        return result;
    }

    /**
     * Query messages by session id. For display conversation messages.
     */
    public List<AdapterMsg> queryMessagesBySession(String sessionId) {

        // Conversation view: text, tip and audio messages are always listed; images and videos
        // only when attachStatus is not 'transferring' (a NULL attachStatus also fails that test);
        // any message with messageSource 'local' is listed regardless of type or status. Results
        // are oldest first for display.
        String sql = "select *, count(distinct messageId) from " + tableName
                + " where loginId=? and sessionId=?  "
                + "and ((messageType='image' and attachStatus != 'transferring') "
                + "or (messageType='video' and attachStatus != 'transferring')"
                + "or messageType='audio' or messageType='audio' or messageType='text' "
                + "or messageType='tip' or messageSource=='local')"
                + " group by messageId order by time asc";

        return queryMessages(sql, new String[] { SessionManager.userId, sessionId });
    }

    /**
     * update time and status by message id.
     */
    public int updateMessageStatusAndTime(AdapterMsg message) {

        logger.debug("Update time information data.Message id is {}.", message.messageId);

        SQLiteDatabase db = dbHelper.getDatabase();

        ContentValues values = new ContentValues();

        // Only status and time change; since the lists sort by time, a new time can move the
        // message within them.
        values.put("loginId", SessionManager.userId);
        values.put("messageStatus", message.messageStatus);
        values.put("time", message.time);

        int result = db.update(tableName, values, "loginId=? and messageId=?",
                new String[] { SessionManager.userId, String.valueOf(message.messageId) });
        if (result > 0) {

            logger.debug("Update success.Result is {}.", result);
        }
        dbHelper.closeDatabase();

        return result;
    }

    /**
     * update message id.
     */
    public int updateMessageId(String oldId, String newId) {

        logger.debug("Update time information data.Message id is {}.", oldId);

        SQLiteDatabase db = dbHelper.getDatabase();

        ContentValues values = new ContentValues();

        values.put("loginId", SessionManager.userId);
        // Every row that had oldId for this user takes newId, so later lookups must use newId and
        // queries by oldId return nothing.
        values.put("messageId", newId);

        int result = db.update(tableName, values, "loginId=? and messageId=?",
                new String[] { SessionManager.userId, oldId });
        if (result > 0) {

            logger.debug("Update success.Result is {}.", result);
        }
        dbHelper.closeDatabase();

        return result;
    }

    /**
     * Query messages by session id. For display image and video.
     */
    public List<AdapterMsg> queryMediaBySession(String sessionId) {

        // Gallery view: only images and videos, each listed when its attachStatus is not
        // 'transferring' or when messageSource is 'local', so local media still being transferred
        // is included.
        String sql = "select *, count(distinct messageId) from " + tableName
                + " where loginId=? and sessionId=?  "
                + "and ((messageType='image' and attachStatus != 'transferring') or "
                + "(messageType='image' and messageSource=='local') or "
                + "(messageType='video' and attachStatus != 'transferring') or "
                + "(messageType='video' and messageSource=='local'))"
                + " group by messageId order by time asc";

        return queryMessages(sql, new String[] { SessionManager.userId, sessionId });
    }

    /**
     * Update audio listen status by message id.
     */
    public int updateAudioListen(String messageId, String listenStatus) {

        logger.debug("Update messages information data.Message id and read status is {}.", messageId,
                listenStatus);
        SQLiteDatabase db = dbHelper.getDatabase();
        ContentValues values = new ContentValues();

        values.put("loginId", SessionManager.userId);
        // Only audioListen changes; the row is matched by user and messageId, not by session.
        values.put("audioListen", listenStatus);

        int result = db.update(tableName, values, "loginId=? and messageId=?", new String[] {
                SessionManager.userId, messageId });

        if (result > 0) {
            logger.debug("Update success.Result is {}.", result);
        }
        dbHelper.closeDatabase();

        return result;
    }

    /**
     * Query draft media message.
     */
    public List<AdapterMsg> queryDraftMedia(String sessionId) {

        // Draft images and videos of one session, oldest first, whatever their attachStatus.
        String sql = "select *, count(distinct messageId) from " + tableName
                + " where loginId=? and sessionId=? and messageStatus='draft' and (messageType='image' or messageType='video') group by messageId order by time asc";
        return queryMessages(sql, new String[] { SessionManager.userId, sessionId });
    }

    /**
     * Query messages whose status differs from the given one.
     */
    public List<AdapterMsg> queryMessagesNotStatus(String status) {

        // Rows whose messageStatus is NULL are excluded along with those equal to status, because
        // a comparison with NULL is not true in SQL.
        String sql = "select *, count(distinct messageId) from " + tableName
                + " where loginId=? and messageStatus!=? group by messageId order by time asc";
        return queryMessages(sql, new String[] { SessionManager.userId, status });
    }

    /*
     * The same operations under the names the callers use.
     */
    public long insert(AdapterMsg message) {
        // Aliases forward their arguments unchanged; queryByChatId uses the conversation filter of
        // queryMessagesBySession, not the media-only one.
        return insertMessage(message);
    }

    public int update(AdapterMsg message) {
        return updateMessage(message);
    }

    public List<AdapterMsg> queryByMessageId(String messageId) {
        return queryMessagesById(messageId);
    }

    public List<AdapterMsg> queryByChatId(String sessionId) {
        return queryMessagesBySession(sessionId);
    }
}
