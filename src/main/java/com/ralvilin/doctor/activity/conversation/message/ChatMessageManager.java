/*
 * Builds outgoing picture and video messages as local drafts with generated thumbnails, then hands
 * the session to MediaMessageSender. It also inserts tip rows, resets interrupted sends and counts
 * or sets read status. It maps IM type and attach-status names to the stored strings, and converts
 * between files, Base64 strings, bitmaps and data URIs. Every persistent change goes through the
 * message DAO or the listen-state DAO, both reached via SessionManager.getInstance(). In stored
 * messages, roomId holds the message id and sessionId holds the conversation. MessageHistoryLoader
 * reads picture paths from getFile() and video paths from getImage(), so the two draft builders
 * keep that split.
 */
package com.ralvilin.doctor.activity.conversation.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.ralvilin.doctor.activity.consultation_info.helper.BitmapUtils;
import com.ralvilin.doctor.activity.conversation.bean.FileInfo;
import com.ralvilin.doctor.activity.conversation.bean.ImageInfo;
import com.ralvilin.doctor.activity.conversation.bean.KeyValue;
import com.ralvilin.doctor.activity.conversation.bean.Message2;
import com.ralvilin.doctor.activity.conversation.bean.MessageContent;
import com.ralvilin.doctor.activity.conversation.bean.UserInfo2;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageManager {

    private static Logger logger = LoggerFactory.getLogger(ChatMessageManager.class);

    /**
     * Created on the first getInstance() call and shared by all later callers; apart from the
     * logger the class holds no other state.
     */
    private static ChatMessageManager instance;

    public static ChatMessageManager getInstance() {
        if (instance == null) {
            instance = new ChatMessageManager();
        }

        return instance;
    }

    /**
     * Builds one outgoing picture message and inserts it as a draft; no network call happens here.
     * The content JSON nests the extras as a string: extra {"a":1} with path /p.jpg gives
     * {"content":"/p.jpg","extra":"{\"a\":1}"}. The row carries status "draft", attach status
     * "transferring" and file id "local". Because the insert is the last step, any exception
     * before it is only logged and leaves no row.
     */
    private void sendPicture(String roomId, String path, Map<String, Object> extra) {
        logger.debug("Send pictures.Path is {}.", path);

        try {
            Context context = App.getInstance();

            DoctorInfo myProfile = SessionManager.getUserProfile(context);

            JSONObject contentJson = new JSONObject();
            JSONObject extraJson = new JSONObject();

            UserInfo2 userInfo2 = new UserInfo2();

            userInfo2.setUserId(myProfile.getDoctorId()).setName(myProfile.getDoctorName()).setIcon(myProfile.getAvatarUrl());

            if (extra != null) {
                for (String key : extra.keySet()) {
                    extraJson.put(key, extra.get(key));
                }
            }

            Message2 message = new Message2();

            contentJson.put("content", path).put("extra", extraJson.toString());

            Bitmap bitmap = BitmapUtils.loadRotatedThumbnail(context, path, -1, -1);
            // Without a thumbnail the picture is dropped: only the error is logged and no draft
            // row is stored for it.
            if (bitmap == null) {
                logger.error("No thumbnail for {}.", path);
                return;
            }

            // The thumbnail sits next to the original, named by the path plus the current
            // millisecond, e.g. /p.jpg becomes /p.jpg_1234. The delete only matters if a file with
            // that exact name already exists.
            String cachePath = path + "_" + System.currentTimeMillis();
            File file = new File(cachePath);

            if (file.exists()) {
                logger.debug("File exists then to delete.");
                file.delete();
            }

            FileOutputStream out = new FileOutputStream(file);

            try {
                // The finally block closes the stream even when compress or flush throws, so the
                // file handle is not left open.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.flush();
            } finally {
                out.close();
            }

            FileInfo fileInfo = new FileInfo();

            // The url stays empty on the draft. The local path is the original picture and the
            // thumb path is the JPEG just written.
            fileInfo
                    .setUrl("")
                    .setLocalPath(path)
                    .setThumbLocalPath(cachePath);

            // roomId receives the current millisecond as the message id, while sessionId receives
            // the conversation id passed in as roomId. Both refreshRecentContacts and
            // MessageHistoryLoader look messages up by getRoomId().
            message
                    .setRoomId("" + System.currentTimeMillis())
                    .setSessionId(roomId)
                    .setPlatform("yun")
                    .setContentJson(contentJson.toString())
                    .setMsgType("image")
                    .setReadStatus("read")
                    .setFileId("local")
                    .setAttachment("")
                    .setAttachStatus("transferring")
                    .setStatus("draft")
                    .setDirection("to")
                    .setTimestamp(System.currentTimeMillis())
                    .setChatType("group")
                    .setSender(userInfo2)
                    .setFile(fileInfo);

            SessionManager.getInstance().getMessageDao().insert(message);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Follows the same steps as sendPicture, with three differences. The thumbnail is a frame
     * taken by Utils2.getVideoFrame, saved in the app-private image_cache directory. The paths go
     * into an ImageInfo set with setImage, not a FileInfo. The message type is "video".
     */
    private void sendVideo(String roomId, String path, Map<String, Object> extra) {
        logger.debug("Send video.Path is {}.", path);

        try {
            Context context = App.getInstance();

            DoctorInfo myProfile = SessionManager.getUserProfile(context);

            JSONObject contentJson = new JSONObject();
            JSONObject extraJson = new JSONObject();

            UserInfo2 userInfo2 = new UserInfo2();

            userInfo2.setUserId(myProfile.getDoctorId()).setName(myProfile.getDoctorName()).setIcon(myProfile.getAvatarUrl());

            if (extra != null) {
                for (String key : extra.keySet()) {
                    extraJson.put(key, extra.get(key));
                }
            }

            Message2 message = new Message2();

            contentJson.put("content", path).put("extra", extraJson.toString());

            Bitmap bitmap = Utils2.getVideoFrame(path);

            // Named only by the current millisecond inside the image_cache directory returned by
            // getDir; an existing file of that name is deleted before writing.
            String cachePath = App.getInstance().getDir("image_cache", Context.MODE_PRIVATE).getAbsolutePath() + "/" + System.currentTimeMillis();
            File file = new File(cachePath);

            if (file.exists()) {
                logger.debug("File exists then to delete.");
                file.delete();
            }

            FileOutputStream out = new FileOutputStream(file);

            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.flush();
            } finally {
                out.close();
            }

            ImageInfo imageInfo = new ImageInfo();

            imageInfo
                    .setUrl("")
                    .setLocalPath(path)
                    .setThumbLocalPath(cachePath);

            message
                    .setRoomId("" + System.currentTimeMillis())
                    .setSessionId(roomId)
                    .setPlatform("yun")
                    .setContentJson(contentJson.toString())
                    .setMsgType("video")
                    .setReadStatus("read")
                    .setFileId("local")
                    .setAttachment("")
                    .setAttachStatus("transferring")
                    .setStatus("draft")
                    .setDirection("to")
                    .setTimestamp(System.currentTimeMillis())
                    .setChatType("group")
                    .setSender(userInfo2)
                    .setImage(imageInfo);

            SessionManager.getInstance().getMessageDao().insert(message);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Loads every unread row of the session and returns the size of that list.
     */
    public int getUnreadCount(String id) {
        logger.debug("Get message unread count.SessionId is {}.", id);

        List<Message2> list = SessionManager.getInstance().getMessageDao().queryBySessionAndReadStatus(id, "unread");

        return list.size();
    }

    /**
     * Sets the read status ("read"/"unread") of every stored message of the session.
     */
    public void updateMessageStatus(String roomId, String readStatus) {
        logger.debug("Set message read status.SessionId is {}.", roomId);

        SessionManager.getInstance().getMessageDao().updateReadStatus(roomId, readStatus);
    }

    /**
     * Inserts a tip into the session, using the given message id as roomId and the given
     * timestamp. The tip is stored as unread, with direction "to", status "success" and no sender.
     * Exceptions are logged and nothing is inserted.
     */
    public void insertTip(String roomId, String msgId, String tip, long msgTimestamp) {
        try {
            Message2 message2 = new Message2();
            MessageContent messageContent = new MessageContent();

            messageContent.setContent(tip);

            message2
                    .setSessionId(roomId)
                    .setChatType("group")
                    .setMessageContent(messageContent)
                    .setDirection("to")
                    .setTimestamp(msgTimestamp)
                    .setRoomId(msgId)
                    .setReadStatus("unread")
                    .setPlatform("yun")
                    .setMsgType("tip")
                    .setStatus("success");

            SessionManager.getInstance().getMessageDao().insert(message2);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Each KeyValue pairs a local path (key) with a type (value). Only the value "video" goes to
     * sendVideo; anything else, including null, is treated as a picture. sendPicture and sendVideo
     * catch their own exceptions, so one bad file does not stop the rest. sendPendingMessages runs
     * once, after every draft of the batch has been inserted. A null list does nothing, not even
     * that call.
     */
    public void sendFiles(String roomId, List<KeyValue> list, Map<String, Object> extra) {
        if (list != null) {
            logger.debug("Send files.Size is {}.", list.size());

            try {
                for (KeyValue value : list) {
                    String path = value.getKey();

                    if ("video".equals(value.getValue())) {
                        sendVideo(roomId, path, extra);
                    } else {
                        sendPicture(roomId, path, extra);
                    }
                }

                MediaMessageSender.getInstance().sendPendingMessages(roomId);
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    }

    /**
     * Returns the same string for the four listed enum names. The comparison is case-sensitive, so
     * "transferred" gives "transferred" while "TRANSFERRED", any other value or null gives null.
     */
    public String toAttachStatusName(String attachStatus) {
        String name = null;

        if (AttachStatusEnum.def.name().equals(attachStatus)) {
            name = "def";
        } else if (AttachStatusEnum.transferring.name().equals(attachStatus)) {
            name = "transferring";
        } else if (AttachStatusEnum.transferred.name().equals(attachStatus)) {
            name = "transferred";
        } else if (AttachStatusEnum.fail.name().equals(attachStatus)) {
            name = "fail";
        }

        return name;
    }

    /**
     * Run when the main screen starts: every stored message still "sending" from an earlier run
     * gets status and attach status "fail".
     */
    public void init() {
        logger.debug("Reset message status by start.");

        // Each matching row is changed and written back one by one. Rows in any other status, such
        // as "draft", are left as they are.
        List<Message2> list = SessionManager.getInstance().getMessageDao().queryByStatus("sending");

        for (Message2 message2 : list) {
            message2
                    .setStatus("fail")
                    .setAttachStatus("fail");

            SessionManager.getInstance().getMessageDao().update(message2);
        }
    }

    /**
     * Writes the listen status of one message, found by its message id; the status string is
     * passed through unchecked.
     */
    public void updateStatus(String id, String status) {
        logger.debug("Set audio message listen status.Message id is {}.", id);

        SessionManager.getInstance().getMessageDao().updateListenStatus(id, status);
    }

    /**
     * Maps upper-case type names to the stored lower-case types; for example "PICTURE" becomes
     * "image" and "CUSTOM_TEAM_MSG" becomes "tip". Any other name, including null, returns null,
     * and MessageHistoryLoader stores that result as the message type.
     */
    public String toMessageType(String msgType) {
        String messageType = null;

        if ("TEXT".equals(msgType)) {
            messageType = "text";
        } else if ("AUDIO".equals(msgType)) {
            messageType = "audio";
        } else if ("VIDEO".equals(msgType)) {
            messageType = "video";
        } else if ("PICTURE".equals(msgType)) {
            messageType = "image";
        } else if ("CUSTOM_TEAM_MSG".equals(msgType)) {
            messageType = "tip";
        }

        return messageType;
    }

    /**
     * Calls setAllListened(false) on the listen-state DAO. MessageHistoryLoader.loadHistory skips
     * the server request only while a consultation's listened flag is true, so clearing it makes
     * the next loadHistory call fetch again.
     */
    public void resetAllFlags() {
        logger.debug("Reset all flag");

        SessionManager.getInstance().getListenStateDao().setAllListened(false);
    }

    /**
     * Works like insertTip, but the id and the timestamp both come from the current time.
     * setTimestamp runs before the argument of setRoomId is evaluated, so the id equals the stored
     * timestamp: 1234 ms gives id "1234". Moving setRoomId above setTimestamp would read the
     * earlier timestamp instead.
     */
    public void insertTipNow(String roomId, String tip) {
        try {
            Message2 message2 = new Message2();
            MessageContent messageContent = new MessageContent();

            messageContent.setContent(tip);

            message2
                    .setSessionId(roomId)
                    .setChatType("group")
                    .setMessageContent(messageContent)
                    .setDirection("to")
                    .setTimestamp(System.currentTimeMillis())
                    .setRoomId(String.valueOf(message2.getTimestamp()))
                    .setReadStatus("unread")
                    .setPlatform("yun")
                    .setMsgType("tip")
                    .setStatus("success");

            SessionManager.getInstance().getMessageDao().insert(message2);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    //转化成base64文件
    public String encodeFileToBase64(String path){
        logger.debug("Encode base 64.Path is {}.", path);

        // Reads the file into a buffer sized by its length cast to int, then encodes it with
        // Base64.DEFAULT, which wraps the output into lines. Any exception, such as a missing
        // file, is logged and null is returned.
        try {
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);
            byte[] bFile = new byte[(int) file.length()];

            fis.read(bFile);
            fis.close();

            return Base64.encodeToString(bFile, Base64.DEFAULT);
        } catch (Exception e) {
            logger.error("Exception", e);
        }

        return null;
    }

    /**
     * Run after the IM login: looks up the messages awaiting attachment download by id, marks each
     * attachment as failed, then starts downloadAttachment with true. The download results are
     * only logged.
     */
    public void refreshRecentContacts() {
        logger.debug("Continue download attach.");

        try {
            List<Message2> list = SessionManager.getInstance().getMessageDao().queryPendingDownloads();
            List<String> ids = new ArrayList<>();

            for (Message2 message2 : list) {
                ids.add(message2.getRoomId());
            }

            logger.debug("Ids size is {}.", ids.size());

            // The stored roomId values are passed as IM message uuids, so the SDK returns the
            // matching IMMessage objects; an empty id list still issues the query.
            NIMClient.getService(MsgService.class).queryMessageListByUuid(ids).setCallback(new RequestCallbackWrapper<List<IMMessage>>() {

                @Override
                public void onResult(int code, List<IMMessage> imMessages, Throwable throwable) {
                    // A null result list skips all downloads; the result code is not checked, so
                    // any non-null list is processed.
                    if (imMessages != null) {
                        try {
                            logger.debug("Result size is {}.", imMessages.size());

                            for (IMMessage imMessage : imMessages) {
                                logger.debug("Message id is {}.", imMessage.getUuid());

                                imMessage.setAttachStatus(AttachStatusEnum.fail);

                                NIMClient.getService(MsgService.class).downloadAttachment(imMessage, true).setCallback(new RequestCallbackWrapper() {

                                    @Override
                                    public void onResult(int downloadCode, Object obj, Throwable throwable) {
                                        logger.debug("Download code is {}.", downloadCode);

                                        if (throwable != null) {
                                            logger.error("Throwable", throwable);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            logger.error("Exception", e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * The size comes from available(). Files above 500 * 1024 = 512000 bytes are replaced by a
     * thumbnail from BitmapUtils.createThumbnailFromFile, written as JPEG quality 50 to path +
     * "_1" over any earlier one, and that file is encoded instead. For example, a 600 KB picture
     * is encoded as its thumbnail and a 300 KB one unchanged. Errors are logged and give null.
     */
    public String encodeCompressedBase64(String path) {
        logger.debug("Encode base 64.Path is {}.", path);

        try {
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);

            // This first stream only measures the size and is closed right away.
            long avail = fis.available();

            fis.close();

            file = new File(path);

            if (avail > 500 * 1024) {
                Bitmap bitmap = BitmapUtils.createThumbnailFromFile(App.getInstance(), path);
                String cachePath = path + "_1";
                File file1 = new File(cachePath);

                if (file1.exists()) {
                    logger.debug("File exists then to delete.");
                    file1.delete();
                }

                FileOutputStream out = new FileOutputStream(file1);

                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);

                    out.flush();
                } finally {
                    out.close();
                }

                file = new File(cachePath);
            }

            // At this point file is either the original or the thumbnail, and its length sizes the
            // buffer.
            FileInputStream fis2 = new FileInputStream(file);
            byte[] bFile = new byte[(int) file.length()];

            fis2.read(bFile);
            fis2.close();

            return Base64.encodeToString(bFile, Base64.DEFAULT);
        } catch (Exception e) {
            logger.error("Exception", e);
        }

        return null;
    }

    /**
     * Decodes a local picture file; null when it cannot be read.
     */
    public Bitmap loadBitmap(String path) {
        logger.debug("Load bitmap.Path is {}.", path);

        try {
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            logger.error("Exception", e);
        }

        return null;
    }

    /**
     * Text that Base64 cannot decode ends in the catch block and gives null. Bytes that decode but
     * are not an image also give null, since BitmapFactory.decodeByteArray returns null for them.
     */
    public Bitmap decodeBase64Bitmap(String base64Data) {
        logger.debug("Base64 to bitmap.");

        Bitmap bitmap = null;

        try {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);

            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            logger.error("Exception", e);
        }

        return bitmap;
    }

    /**
     * Builds a data URI without decoding anything, e.g. "AAAA" becomes data:audio/mp3;base64,AAAA.
     * The media type is audio/mp3 whatever the data holds.
     */
    public Uri decodeBase64Audio(String base64Data) {
        logger.debug("Base64 to audio.");

        Uri uri = null;

        try {
            String media = "audio/mp3";

            String uriData = "data:" + media + ";base64," + base64Data;

            uri = Uri.parse(uriData);
        } catch (Exception e) {
            logger.error("Exception", e);
        }

        return uri;
    }
}
