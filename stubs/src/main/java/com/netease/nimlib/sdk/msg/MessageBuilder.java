// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.msg.MessageBuilder): makes outgoing
// messages. A file message keeps the file's path, size and name; sending uploads it to the stand-in.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.MessageImpl;

import java.io.File;

/**
 * Builds outgoing messages as MessageImpl objects; the image, audio and video builders fill their
 * attachment from the file (absolute path, length, display name defaulting to the file name,
 * extension after the last dot or empty, so photo.jpg gives jpg) and mark it transferred, since
 * the sender already holds the file.
 */
public class MessageBuilder {

    private MessageBuilder() {
    }

    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
        MessageImpl m = new MessageImpl(sessionId, sessionType, MsgTypeEnum.text);
        m.setContent(text);
        return m;
    }

    public static IMMessage createImageMessage(String sessionId, SessionTypeEnum sessionType, File file, String displayName) {
        ImageAttachment a = new ImageAttachment();
        fill(a, file, displayName);
        return withFile(new MessageImpl(sessionId, sessionType, MsgTypeEnum.image), a);
    }

    public static IMMessage createAudioMessage(String sessionId, SessionTypeEnum sessionType, File file, long duration) {
        AudioAttachment a = new AudioAttachment();
        fill(a, file, null);
        a.setDuration(duration);
        return withFile(new MessageImpl(sessionId, sessionType, MsgTypeEnum.audio), a);
    }

    public static IMMessage createVideoMessage(String sessionId, SessionTypeEnum sessionType, File file, long duration,
                                               int width, int height, String displayName) {
        VideoAttachment a = new VideoAttachment();
        fill(a, file, displayName);
        a.setDuration(duration);
        a.setWidth(width);
        a.setHeight(height);
        return withFile(new MessageImpl(sessionId, sessionType, MsgTypeEnum.video), a);
    }

    public static IMMessage createCustomMessage(String sessionId, SessionTypeEnum sessionType, String content,
                                                MsgAttachment attachment) {
        MessageImpl m = new MessageImpl(sessionId, sessionType, MsgTypeEnum.custom);
        m.setContent(content);
        m.setAttachment(attachment);
        return m;
    }

    private static void fill(FileAttachment a, File file, String displayName) {
        a.setPath(file.getAbsolutePath());
        a.setSize(file.length());
        String name = file.getName();
        a.setDisplayName(displayName != null ? displayName : name);
        int dot = name.lastIndexOf('.');
        a.setExtension(dot >= 0 ? name.substring(dot + 1) : "");
    }

    private static IMMessage withFile(MessageImpl m, FileAttachment a) {
        m.setAttachment(a);
        // The sender holds the file itself.
        m.setAttachStatus(AttachStatusEnum.transferred);
        return m;
    }
}
