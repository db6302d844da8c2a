/*
 * Models one chat message, sent or received: identifier and status strings sit beside typed parts
 * (sender, file, image, audio, content). Each part can be set either as an object or as a JSON
 * string. The String overloads parse with org.json, turn missing keys into empty strings and keep
 * a half-filled object if parsing fails. Content is held twice, as contentJson and as the parsed
 * MessageContent, and each content setter fills both. Every setter returns this, so messages are
 * built by chaining.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Message2 {

    private static Logger logger = LoggerFactory.getLogger(Message2.class);

    private String sessionId;
    private String receiverId;

    private String msgId;
    private String roomId;
    /**
     * contentJson and messageContent describe the same content; setMessageContent and
     * setContentJson each update both, so write content only through those two methods.
     */
    private String contentJson;
    private MessageContent messageContent;
    private long timestamp;
    private String msgType;
    private String text;
    private String time;


    private String pushId;
    private String pushType;
    private String extra;

    /**
     * Each typed part stays null until its object setter is called or its String overload gets
     * non-empty input.
     */
    private UserInfo2 sender;
    private FileInfo file;
    private ImageInfo image;
    private AudioInfo audio;
    private String groupName;
    private String listenStatus;
    private String fileId;
    private String payload;

    private String platform;
    private String readStatus;
    private String status;
    private String direction;
    private String chatType;
    private String data;
    private String attachment;
    private String attachStatus;

    public Message2 setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /**
     * The object overloads of setAudio, setFile, setSender and setImage store the given reference
     * without copying, so later changes to that object show in this message, and passing null
     * clears the part.
     */
    public Message2 setAudio(AudioInfo audio) {
        this.audio = audio;
        return this;
    }

    /**
     * Serializes before storing, so a null argument throws NullPointerException and leaves both
     * content fields unchanged.
     */
    public Message2 setMessageContent(MessageContent messageContent) {
        this.contentJson = messageContent.toJson();
        this.messageContent = messageContent;
        return this;
    }

    public Message2 setFile(FileInfo file) {
        this.file = file;
        return this;
    }

    public Message2 setSender(UserInfo2 sender) {
        this.sender = sender;
        return this;
    }

    public Message2 setImage(ImageInfo image) {
        this.image = image;
        return this;
    }

    public Message2 setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public Message2 setReceiverId(String receiverId) {
        this.receiverId = receiverId;
        return this;
    }

    public String getReceiverId() {
        return this.receiverId;
    }



    public Message2 setMsgId(String msgId) {
        this.msgId = msgId;
        return this;
    }

    public String getMsgId() {
        return this.msgId;
    }

    public Message2 setRoomId(String roomId) {
        this.roomId = roomId;
        return this;
    }

    public String getRoomId() {
        return this.roomId;
    }
    /**
     * A null string updates contentJson but leaves the previous messageContent in place; otherwise
     * a fresh MessageContent is stored even when parsing fails. Example:
     * {"content":"hi","extra":"{\"HOSPITAL\":\"A\"}"} gives content "hi" and an ExtraInfo with
     * hospital "A" and the other three fields as empty strings.
     */
    public Message2 setContentJson(String contentJson) {
        this.contentJson = contentJson;
        if (contentJson != null) {
            MessageContent messageContent = new MessageContent();
            // getExtra creates the ExtraInfo on demand, so it is never null here even when the
            // JSON has no extra field; setExtra below stores that same object back.
            MessageContent.ExtraInfo extraInfo = messageContent.getExtra();
            try {
                JSONObject contentObj = new JSONObject(contentJson);

                // extra holds a JSON-encoded string, the form MessageContent.toJson writes, so it
                // is parsed a second time. optString returns an empty string for a missing key,
                // which skips this block.
                String extra = contentObj.optString("extra");
                if (extra != null && extra.length() > 0) {
                    JSONObject extraObj = new JSONObject(extra);
                    extraInfo
                            .setIcon(extraObj.optString("ICON"))
                            .setAppliedId(extraObj.optString("APPLIED_ID"))
                            .setHospital(extraObj.optString("HOSPITAL"))
                            .setConsultationId(extraObj.optString("CONSULTATION_ID"));
                }

                messageContent
                        .setContent(contentObj.optString("content"))
                        .setExtra(extraInfo);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after a parse error too, so malformed JSON still leaves a MessageContent in
                // place, but one whose content is null.
                this.messageContent = messageContent;
            }
        }
        return this;
    }

    public String getContentJson() {
        return this.contentJson;
    }

    public Message2 setMsgType (String msgType) {
        this.msgType = msgType;
        return this;
    }

    public MessageContent getMessageContent() {
        return this.messageContent;
    }

    public Message2 setText(String text) {
        this.text = text;
        return this;
    }

    public String getMsgType () {
        return this.msgType;
    }

    public Message2 setTime(String time) {
        this.time = time;
        return this;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Null or empty input leaves the current sender unchanged, while malformed JSON still replaces
     * it with an empty UserInfo2. The keys match UserInfo2.toJson, so a sender survives a round
     * trip, with null fields coming back as empty strings.
     */
    public Message2 setSender(String senderJson) {
        if (senderJson != null && senderJson.length() != 0) {
            UserInfo2 sender = new UserInfo2();
            try {
                JSONObject senderObj = new JSONObject(senderJson);
                sender
                    .setUserId(senderObj.optString("userId"))
                    .setName(senderObj.optString("name"))
                    .setIcon(senderObj.optString("icon"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.sender = sender;
        }
        return this;
    }

    public String getTime() {
        return this.time;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public Message2 setPushId(String pushId) {
        this.pushId = pushId;
        return this;
    }

    public Message2 setPushType(String pushType) {
        this.pushType = pushType;
        return this;
    }

    public UserInfo2 getSender () {
        return this.sender;
    }

    public Message2 setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public String getPushId () {
        return this.pushId;
    }

    /**
     * Same pattern as setSender: empty input is ignored, a parse failure stores a blank FileInfo,
     * and missing keys become empty strings.
     */
    public Message2 setFile (String fileJson) {
        if (fileJson != null && fileJson.length() != 0) {
            FileInfo file = new FileInfo();
            try {
                JSONObject fileObj = new JSONObject(fileJson);
                file.setUrl(fileObj.optString("url"))
                .setLocalPath(fileObj.optString("localPath"))
                .setThumbLocalPath(fileObj.optString("thumLocalPath"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.file = file;
        }
        return this;
    }

    public String getPushType () {
        return this.pushType;
    }

    /**
     * optLong returns 0 for a missing duration. setDuration then derives durationSeconds, so a
     * duration of 3400 gives 3 seconds.
     */
    public Message2 setAudio (String audioJson) {
        if (audioJson != null && audioJson.length() != 0) {
            AudioInfo audio = new AudioInfo();
            try {
                JSONObject audioObj = new JSONObject(audioJson);
                audio
                    .setUrl(audioObj.optString("url"))
                    .setLocalPath(audioObj.optString("localPath"))
                    .setDuration(audioObj.optLong("duration"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            this.audio = audio;
        }
        return this;
    }

    public String getExtra () {
        return this.extra;
    }

    /**
     * Reads the keys ImageInfo.toJson writes, including "thumLocalPath"; empty or malformed input
     * is handled as in setFile.
     */
    public Message2 setImage (String imageJson) {
        if (imageJson != null && imageJson.length() != 0) {
            ImageInfo image = new ImageInfo();
            try {
                JSONObject imageObj = new JSONObject(imageJson);
                image
                    .setUrl(imageObj.optString("url"))
                    .setLocalPath(imageObj.optString("localPath"))
                    .setThumbLocalPath(imageObj.optString("thumLocalPath"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.image = image;
        }

        return this;
    }

    public FileInfo getFile () {
        return this.file;
    }

    public Message2 setGroupName(String name) {
        this.groupName = name;
        return this;
    }

    public AudioInfo getAudio () {
        return this.audio;
    }

    public Message2 setListenStatus(String status) {
        this.listenStatus = status;
        return this;
    }

    public ImageInfo getImage () {
        return this.image;
    }

    public Message2 setFileId(String fileId) {
        this.fileId = fileId;
        return this;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public Message2 setPayload(String payload) {
        this.payload = payload;
        return this;
    }

    public String getListenStatus() {
        return this.listenStatus;
    }

    public String getFileId() {
        return this.fileId;
    }

    public String getPayload() {
        return this.payload;
    }

    /**
     * True only for the exact, case-sensitive value "unlisten"; null or any other value gives
     * false.
     */
    public boolean isUnlistened() {
        logger.debug("Audio message listen status is {}.", listenStatus);
        if ("unlisten".equals(listenStatus)) {
            return true;
        }
       return false;

    }

    /**
     * IM platform the message came through: "yun" or "rong".
     */
    public Message2 setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public String getPlatform() {
        return this.platform;
    }

    /**
     * "read" or "unread".
     */
    public Message2 setReadStatus(String readStatus) {
        this.readStatus = readStatus;
        return this;
    }

    public String getReadStatus() {
        return this.readStatus;
    }

    /**
     * Sending state: "draft", "sending", "success" or "fail".
     */
    public Message2 setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * "in" for received messages, "to" for sent ones.
     */
    public Message2 setDirection(String direction) {
        this.direction = direction;
        return this;
    }

    public String getDirection() {
        return this.direction;
    }

    /**
     * Conversation kind, "group" for consultation teams.
     */
    public Message2 setChatType(String chatType) {
        this.chatType = chatType;
        return this;
    }

    public String getChatType() {
        return this.chatType;
    }

    /**
     * Base64 of the media file (or the body text for history rows).
     */
    public Message2 setData(String data) {
        this.data = data;
        return this;
    }

    public String getData() {
        return this.data;
    }

    /**
     * The SDK attachment as JSON.
     */
    public Message2 setAttachment(String attachment) {
        this.attachment = attachment;
        return this;
    }

    public String getAttachment() {
        return this.attachment;
    }

    /**
     * Attachment transfer state: "def", "transferring", "transferred" or "fail".
     */
    public Message2 setAttachStatus(String attachStatus) {
        this.attachStatus = attachStatus;
        return this;
    }

    public String getAttachStatus() {
        return this.attachStatus;
    }

}
