package com.ralvilin.doctor.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvilin.doctor.activity.conversation.bean.MessageBean;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;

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
    public long insertMessage(MessageBean message) {

        // Writes one row for the current SessionManager.loginId. SQLiteDatabase.insert returns the
        // new row id, or -1 when the insert fails, so callers must check for -1.
        logger.debug("Add messages information an data.");

        // Every path that opens the database here ends with closeDatabase on the same helper, so
        // keep the two calls paired when adding early returns.
        SQLiteDatabase db = dbHelper.getDatabase();

        ContentValues values = new ContentValues();

        values.put("loginId", SessionManager.loginId);
        values.put("data", message.getData());
        values.put("adapterType", message.getAdapterType());
        values.put("sessionId", message.getSessionId());
        values.put("messageId", message.getMessageId());
        values.put("content", message.getContent());
        values.put("messageType", message.getMessageType());
        values.put("messageStatus", message.getMessageStatus());
        values.put("direct", message.getDirect());
        values.put("time", message.getTime());
        values.put("sessionType", message.getSessionType());
        values.put("attachment", message.getAttachment());
        values.put("attachStatus", message.getAttachStatus());
        values.put("messageRead", message.getMessageRead());
        values.put("audioListen", message.getAudioListen());
        values.put("messageSource", message.getMessageSource());
        // Missing nested info is stored as an empty string rather than NULL, so reads get "" back
        // for these four columns.
        values.put("userInfo", message.getUserInfo() != null ? message.getUserInfo().toJsonString() : "");
        values.put("imageInfo", message.getImageInfo() != null ? message.getImageInfo().toJsonString() : "");
        values.put("audioInfo", message.getAudioInfo() != null ? message.getAudioInfo().toJsonString() : "");
        values.put("videoInfo", message.getVideoInfo() != null ? message.getVideoInfo().toJsonString() : "");
        values.put("fileBase64", message.getFileBase64());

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
    private List<MessageBean> queryMessages(String sql, String[] params) {

        // Shared reader for every query below. It never returns null. If any row fails, the error
        // is logged and the caller gets the rows read before it, possibly an empty list.
        logger.debug("Get data is sql: {}.", sql);

        List<MessageBean> users = new ArrayList<MessageBean>();

        Cursor cursor = null;

        try {

            SQLiteDatabase db = dbHelper.getDatabase();
            cursor = db.rawQuery(sql, params);

            // Only the named columns are read. The extra count(distinct messageId) column that the
            // callers select is ignored, and loginId is not copied into the bean.
            while (cursor.moveToNext()) {

                MessageBean record_type = new MessageBean();
                // time is parsed with Long.parseLong, so a NULL or non-numeric time throws here
                // and ends the loop with a partial list.
                record_type.setData(cursor.getString(cursor.getColumnIndex("data")))
                        .setAdapterType(cursor.getString(cursor.getColumnIndex("adapterType")))
                        .setSessionId(cursor.getString(cursor.getColumnIndex("sessionId")))
                        .setMessageId(cursor.getString(cursor.getColumnIndex("messageId")))
                        .setContent(cursor.getString(cursor.getColumnIndex("content")))
                        .setMessageType(cursor.getString(cursor.getColumnIndex("messageType")))
                        .setMessageStatus(cursor.getString(cursor.getColumnIndex("messageStatus")))
                        .setDirect(cursor.getString(cursor.getColumnIndex("direct")))
                        .setTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("time"))))
                        .setSessionType(cursor.getString(cursor.getColumnIndex("sessionType")))
                        .setAttachment(cursor.getString(cursor.getColumnIndex("attachment")))
                        .setAttachStatus(cursor.getString(cursor.getColumnIndex("attachStatus")))
                        .setUserInfo(cursor.getString(cursor.getColumnIndex("userInfo")))
                        .setImageInfo(cursor.getString(cursor.getColumnIndex("imageInfo")))
                        .setAudioInfo(cursor.getString(cursor.getColumnIndex("audioInfo")))
                        .setVideoInfo(cursor.getString(cursor.getColumnIndex("videoInfo")))
                        .setMessageRead(cursor.getString(cursor.getColumnIndex("messageRead")))
                        .setAudioListen(cursor.getString(cursor.getColumnIndex("audioListen")))
                        .setMessageSource(cursor.getString(cursor.getColumnIndex("messageSource")))
                        .setFileBase64(cursor.getString(cursor.getColumnIndex("fileBase64")));

                users.add(record_type);
            }
        } catch (Exception e) {
            logger.error("Exception", e);

        } finally {
            // The cursor and the database are closed in separate try blocks, so a failure closing
            // one still lets the other close.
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
    public List<MessageBean> queryMediaMessages() {

        // Audio, image and video messages whose attachment is not yet 'transferred', oldest first.
        // Rows with a NULL attachStatus are left out, because != against NULL is not true in SQL.
        String sql = "select *, count(distinct messageId) from " + tableName
                + " where loginId=? and (messageType='audio' or messageType='image' or messageType='video')"
                + " and attachStatus!='transferred' group by messageId order by time asc";

        // group by messageId folds duplicate rows into one per id. The other columns come from an
        // arbitrary row of that group, because count() is the only aggregate.
        return queryMessages(sql, new String[] { SessionManager.loginId });
    }

    /**
     * Query messages by message id.
     */
    public List<MessageBean> queryMessagesById(String messageId) {

        // Because of group by messageId, the list holds at most one message, or is empty when the
        // id is unknown for this login.
        String sql = "select *, count(distinct messageId) from " + tableName
                + " where loginId=? and messageId=? group by messageId order by time desc";

        return queryMessages(sql, new String[] { SessionManager.loginId, messageId });
    }

    /**
     * Query messages by session id and read status.
     */
    public List<MessageBean> queryMessagesBySessionAndRead(String sessionId, String readStatus) {

        // Messages in one session with the given read flag, newest first, one row per messageId.
        String sql = "select *, count(distinct messageId) from " + tableName
                + " where loginId=? and sessionId=? and messageRead=? group by messageId order by time desc";

        return queryMessages(sql, new String[] { SessionManager.loginId, sessionId, readStatus });
    }

    /**
     * Update message by message id.
     */
    public int updateMessage(MessageBean message) {

        // Overwrites every stored column except time and messageSource, which keep their stored
        // values. Use updateMessageStatusAndTime to change the time.
        logger.debug("Update messages information data.Message id is {}.", message.getMessageId());

        SQLiteDatabase db = dbHelper.getDatabase();

        ContentValues values = new ContentValues();

        // loginId is rewritten with the same value the where clause matches, so matched rows keep
        // their owner.
        values.put("loginId", SessionManager.loginId);
        values.put("data", message.getData());
        values.put("adapterType", message.getAdapterType());
        values.put("sessionId", message.getSessionId());
        values.put("messageId", message.getMessageId());
        values.put("content", message.getContent());
        values.put("messageType", message.getMessageType());
        values.put("messageStatus", message.getMessageStatus());
        values.put("direct", message.getDirect());
        values.put("sessionType", message.getSessionType());
        values.put("attachment", message.getAttachment());
        values.put("attachStatus", message.getAttachStatus());
        values.put("messageRead", message.getMessageRead());
        values.put("audioListen", message.getAudioListen());
        values.put("userInfo", message.getUserInfo() != null ? message.getUserInfo().toJsonString() : "");
        values.put("imageInfo", message.getImageInfo() != null ? message.getImageInfo().toJsonString() : "");
        values.put("audioInfo", message.getAudioInfo() != null ? message.getAudioInfo().toJsonString() : "");
        values.put("videoInfo", message.getVideoInfo() != null ? message.getVideoInfo().toJsonString() : "");
        values.put("fileBase64", message.getFileBase64());

        // Matches on loginId and messageId, so every duplicate row with that id is rewritten.
        // Returns the number of rows changed, or 0 when none matched.
        int result = db.update(tableName, values, "loginId=? and messageId=?",
                new String[] { SessionManager.loginId, String.valueOf(message.getMessageId()) });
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

        values.put("loginId", SessionManager.loginId);
        values.put("messageRead", readStatus);

        int result = db.update(tableName, values, "loginId=? and sessionId=?", new String[] {
                SessionManager.loginId, sessionId });

        if (result > 0) {

            logger.debug("Update success.Result is {}.", result);
        }

        dbHelper.closeDatabase();
        return result;
    }

    /**
     * Query messages by session id. For display conversation messages.
     */
    public List<MessageBean> queryMessagesBySession(String sessionId) {

        // Messages shown in a conversation, oldest first. Image and video appear only once not
        // 'transferring', or when messageSource is 'local'. Text, tip and audio always appear. A
        // NULL attachStatus hides an image or video unless it is local.
        String sql = "select *, count(distinct messageId) from " + tableName
                + " where loginId=? and sessionId=?  "
                + "and ((messageType='image' and attachStatus != 'transferring') "
                + "or (messageType='video' and attachStatus != 'transferring')"
                + "or messageType='audio' or messageType='audio' or messageType='text' "
                + "or messageType='tip' or messageSource=='local')"
                + " group by messageId order by time asc";

        return queryMessages(sql, new String[] { SessionManager.loginId, sessionId });
    }

    /**
     * update time and status by message id.
     */
    public int updateMessageStatusAndTime(MessageBean message) {

        // Touches only messageStatus and time, leaving content and attachments as stored.
        logger.debug("Update time information data.Message id is {}.", message.getMessageId());

        SQLiteDatabase db = dbHelper.getDatabase();

        ContentValues values = new ContentValues();

        values.put("loginId", SessionManager.loginId);
        values.put("messageStatus", message.getMessageStatus());
        values.put("time", message.getTime());

        int result = db.update(tableName, values, "loginId=? and messageId=?",
                new String[] { SessionManager.loginId, String.valueOf(message.getMessageId()) });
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

        // Renames a message id for the current login. If newId already exists, the rows share one
        // id, and the grouped queries then return a single row for both.
        logger.debug("Update time information data.Message id is {}.", oldId);

        SQLiteDatabase db = dbHelper.getDatabase();

        ContentValues values = new ContentValues();

        values.put("loginId", SessionManager.loginId);
        values.put("messageId", newId);

        int result = db.update(tableName, values, "loginId=? and messageId=?",
                new String[] { SessionManager.loginId, oldId });
        if (result > 0) {

            logger.debug("Update success.Result is {}.", result);
        }
        dbHelper.closeDatabase();

        return result;
    }

    /**
     * Query messages by session id. For display image and video.
     */
    public List<MessageBean> queryMediaBySession(String sessionId) {

        // Image and video messages of a session for a media view, oldest first. A media message
        // shows when it is not 'transferring' or when it came from the local source.
        String sql = "select *, count(distinct messageId) from " + tableName
                + " where loginId=? and sessionId=?  "
                + "and ((messageType='image' and attachStatus != 'transferring') or "
                + "(messageType='image' and messageSource=='local') or "
                + "(messageType='video' and attachStatus != 'transferring') or "
                + "(messageType='video' and messageSource=='local'))"
                + " group by messageId order by time asc";

        return queryMessages(sql, new String[] { SessionManager.loginId, sessionId });
    }

    /**
     * Update audio listen status by message id.
     */
    public int updateAudioListen(String messageId, String listenStatus) {

        // Sets audioListen on all rows with this messageId for the current login. Returns the
        // number of rows changed.
        logger.debug("Update messages information data.Message id and read status is {}.", messageId,
                listenStatus);
        SQLiteDatabase db = dbHelper.getDatabase();
        ContentValues values = new ContentValues();

        values.put("loginId", SessionManager.loginId);
        values.put("audioListen", listenStatus);

        int result = db.update(tableName, values, "loginId=? and messageId=?", new String[] {
                SessionManager.loginId, messageId });

        if (result > 0) {
            logger.debug("Update success.Result is {}.", result);
        }
        dbHelper.closeDatabase();

        return result;
    }

    /**
     * Query draft media message.
     */
    public List<MessageBean> queryDraftMedia(String sessionId) {

        // Image and video messages still in 'draft' status for a session, oldest first.
        String sql = "select *, count(distinct messageId) from " + tableName
                + " where loginId=? and sessionId=? and messageStatus='draft' and (messageType='image' or messageType='video') group by messageId order by time asc";
        return queryMessages(sql, new String[] { SessionManager.loginId, sessionId });
    }

    /**
     * Query messages whose status differs from the given one.
     */
    public List<MessageBean> queryMessagesNotStatus(String status) {

        // Rows with a NULL messageStatus are never returned, because != against NULL is not true
        // in SQL.
        String sql = "select *, count(distinct messageId) from " + tableName
                + " where loginId=? and messageStatus!=? group by messageId order by time asc";
        return queryMessages(sql, new String[] { SessionManager.loginId, status });
    }
}
