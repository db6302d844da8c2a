/*
 * Model of one chat message as the conversation screens use it: plain string and number fields for
 * ids, session, time, direction, status and read state, plus parsed user, content, video, image
 * and audio objects. The string constants below are the values the field javadocs link to, and
 * isUnRead and isUnListen compare against them directly. Each setXxxInfo method takes a JSON
 * string, parses it through JsonUtils2 into the matching bean and swallows failures, so a bad
 * string leaves that field as it was. Content parsing adds a hand-written org.json fallback, so
 * contentInfo is non-null whenever setContentInfo returns.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import android.text.TextUtils;

import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.io.Serializable;
import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 * 咨询列表-消息列表-消息对象
 * <p>
 * 字段含义：
 * | messageId | 消息id |
 * | sessionId | 会话id |
 * | data | 消息原始数据 |
 * | time | 消息时间 |
 * | userInfo | 消息用户信息 |
 * | contentInfo | 消息内容信息 |
 * | videoInfo | 消息视频信息 |
 * | imageInfo | 消息图片信息 |
 * | audioInfo | 消息音频信息 |
 * | sessionType | 消息会话类型 |
 * | messageType | 消息类型 |
 * | messageStatus | 消息状态：success-发送成功，fail--发送失败 |
 * | direct | 消息方向：to-自己发给别人；in-别人发来的 |
 * | messageSource | 消息来源 |
 * | messageRead | 消息已读状态：read-已读；unread-未读 |
 * | attachment | 消息附件 |
 * | attachStatus | 附件上传状态 |
 * | fileBase64 | 文件base64 |
 * | audioListen | 语音已听状态：listen-已听；unlisten-未听 |
 * | messageLocate | 消息位置 |
 */

public class AdapterMsg implements Serializable {

    //REGION 字段

    public String messageId;

    public String adapterType;

    public String sessionId;

    public String data;

    public long time;

    public UserInfo2 userInfo;

    public ContentInfo contentInfo;

    public VideoInfo videoInfo;

    public ImageInfo imageInfo;

    public AudioInfo audioInfo;

    public String sessionType;

    /**
     * 消息类型
     * <p/>
     * {@link #TYPE_TEXT},{@link #TYPE_VIDEO}...
     */
    public String messageType;

    /**
     * 消息状态
     * <p/>
     * {@link #STATUS_DRAFT} 草稿,发送中 {@link #STATUS_SENDING},发送成功 {@link #STATUS_SUCCESS}
     * , 发送失败 {@link #STATUS_FAIL}
     */
    public String messageStatus;

    /**
     * {@link #DIRECT_TO},{@link #DIRECT_IN}
     */
    public String direct;

    /**
     * {@link #SOURCE_LOCAL},{@link #SOURCE_REMOTE}
     */
    public String messageSource;

    /**
     * {@link #STATUS_READ},{@link #STATUS_UNREAD}
     */
    public String messageRead;

    public String attachment;

    /**
     * {@link #ATTACH_SUCCESS}上传成功，{@link #ATTACH_FAIL}上传失败，
     * {@link #ATTACH_DEF}可以上传，{@link #ATTACH_TRANSFERRING}上传中
     */
    public String attachStatus;

    public String fileBase64;

    /**
     * {@link #STATUS_LISTEN},{@link #STATUS_UNLISTEN}
     */
    public String audioListen;

    public String messageLocate;

    /**
     * Constant-first equals makes a null audioListen give false rather than an exception; only the
     * exact value "unlisten" returns true.
     */
    public boolean isUnListen() {
        return STATUS_UNLISTEN.equals(audioListen);
    }

    /**
     * Same pattern: null, "read" or any other text gives false, and only "unread" gives true.
     */
    public boolean isUnRead() {
        return STATUS_UNREAD.equals(messageRead);
    }

    public static final String TYPE_TEXT = "text"; // 文本消息
    public static final String TYPE_IMAGE = "image"; // 图片消息
    public static final String TYPE_AUDIO = "audio"; // 语音消息
    public static final String TYPE_VIDEO = "video"; // 视频消息
    public static final String TYPE_CUSTOM = "custom"; // 自定义消息
    public static final String TYPE_TIP = "tip"; // 提示消息

    public static final String SESSION_SINGLE = "single"; // 个人消息类型
    public static final String SESSION_GROUP = "group"; // 群消息类型
    public static final String SESSION_SYSTEM = "system"; // 系统通知类型

    public static final String DIRECT_TO = "to"; // 自己发给别人
    public static final String DIRECT_IN = "in"; // 别人发来的

    public static final String STATUS_SENDING = "sending"; // 发送中
    public static final String STATUS_SUCCESS = "success"; // 发送成功
    public static final String STATUS_FAIL = "fail"; // 发送失败
    public static final String STATUS_DRAFT = "draft"; // 草稿
    public static final String STATUS_READ = "read";// 已读
    public static final String STATUS_UNREAD = "unread";// 未读
    public static final String STATUS_LISTEN = "listen";// 语音已听
    public static final String STATUS_UNLISTEN = "unlisten";// 语音未听

    public static final String ATTACH_SUCCESS = "transferred"; // 上传成功
    /**
     * Shares the text "fail" with STATUS_FAIL, so a raw "fail" only has meaning together with its
     * field, attachStatus versus messageStatus.
     */
    public static final String ATTACH_FAIL = "fail"; // 上传失败
    public static final String ATTACH_DEF = "def"; // 可以上传
    public static final String ATTACH_TRANSFERRING = "transferring"; // 上传中

    public static final String SOURCE_LOCAL = "local"; // 本地消息
    public static final String SOURCE_REMOTE = "remote"; // 远程消息

    // 消息接入平台类型
    public static final String ADAPTER_RONG = "rong";
    public static final String ADAPTER_YUN = "yun";

    /**
     * On any exception the stack trace is printed and videoInfo keeps its previous value; the
     * image, audio and user setters below behave the same way.
     */
    public void setVideoInfo(String videoInfo) {
        try {
            this.videoInfo = (VideoInfo) JsonUtils2.fromJson(videoInfo, (Type) VideoInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setImageInfo(String imageInfo) {
        try {
            this.imageInfo = (ImageInfo) JsonUtils2.fromJson(imageInfo, (Type) ImageInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAudioInfo(String audioInfo) {
        try {
            this.audioInfo = (AudioInfo) JsonUtils2.fromJson(audioInfo, (Type) AudioInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUserInfo(String userInfo) {
        try {
            this.userInfo = (UserInfo2) JsonUtils2.fromJson(userInfo, (Type) UserInfo2.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The JsonUtils2 result is used when it is non-null; otherwise a fresh ContentInfo is filled
     * by hand from the "content" key and a nested "extra" JSON. If the first parse throws while
     * contentInfo already holds an older value, that value stays and the fallback is skipped.
     */
    public void setContentInfo(String content) {

        try {
            this.contentInfo = (ContentInfo) JsonUtils2.fromJson(content, (Type) ContentInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 解析失败时手动读取 content 和 extra 字段
        if (null == this.contentInfo) {
            // The no-arg constructor creates an ExtraInfo, so the extra fields below can be
            // written without a null check, and MSG_LOCATE starts as CONSULTATION.
            this.contentInfo = new ContentInfo();
            // Null or empty input stops here, leaving an empty ContentInfo rather than null.
            if (TextUtils.isEmpty(content)) return;

            try {
                JSONObject contentJson = new JSONObject(content);
                // optString returns an empty string for a missing key, so content becomes ""
                // rather than null.
                this.contentInfo.content = contentJson.optString("content");

                // If "extra" holds a JSON object instead of a string, optString returns its text,
                // which the parse below reads the same way.
                String extra = contentJson.optString("extra");
                // A missing or empty extra stops here and keeps the default ExtraInfo values.
                if (extra == null || extra.length() <= 0) return;

                // Example: extra {"ICON":"a.png"} sets ICON to "a.png" and every other field read
                // below to "", including MSG_LOCATE, which loses its CONSULTATION default;
                // PATIENT_BED_NO is not read and stays null.
                JSONObject extraJson = new JSONObject(extra);
                this.contentInfo.extra.ICON = extraJson.optString("ICON");
                this.contentInfo.extra.APPLIED_ID = extraJson.optString("APPLIED_ID");
                this.contentInfo.extra.HOSPITAL = extraJson.optString("HOSPITAL");
                this.contentInfo.extra.CONSULTATION_ID = extraJson.optString("CONSULTATION_ID");
                this.contentInfo.extra.MSG_LOCATE = extraJson.optString("MSG_LOCATE");
                this.contentInfo.extra.PATIENT_NAME = extraJson.optString("PATIENT_NAME");
            } catch (Exception e) {
                // Invalid JSON is caught after contentInfo was created, so fields set before the
                // failure remain and contentInfo is still non-null.
                e.printStackTrace();
            }
        }
    }
}
