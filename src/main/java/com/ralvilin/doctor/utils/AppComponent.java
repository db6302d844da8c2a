package com.ralvilin.doctor.utils;

import android.text.TextUtils;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.database.ModelHolder;
import com.ralvilin.doctor.database.dao.AnswerDao;
import com.ralvilin.doctor.database.dao.CommentRecordDao;
import com.ralvilin.doctor.database.dao.ConsultationDoctorGroupDao;
import com.ralvilin.doctor.database.dao.MediaDao;
import com.ralvilin.doctor.database.dao.MessageDao;
import com.ralvilin.doctor.database.dao.PatientDao;
import com.ralvilin.doctor.database.dao.PushNotifyDao;
import com.ralvilin.doctor.database.dao.QuestionDao;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Session state and stores of the ward screens (HomeActivity and the screens it opens): the DAOs
 * of SessionManager's data manager, a JSON cache in the preferences and the ward chat state.
 */
public class AppComponent {

    public static String userId = "";
    public static String username = "";
    public static String checkStatus;


    public static boolean initialized = false;
    public static boolean guideShown = false;
    public static boolean chatConnected = false;
    public static boolean dbReady = false;
    public static boolean refreshing = false;
    public static boolean isDownloading = false;

    /**
     * The same maps as SessionManager.progressMap and activeConnections: DICOM download progress
     * and the open download connections, by key.
     */
    public static HashMap<String, Integer> dcmLoadProgress = SessionManager.progressMap;
    public static HashMap<String, HttpURLConnection> dcmConnections = SessionManager.activeConnections;

    private static AppComponent instance;

    private final JsonCache cache = new JsonCache();
    private final ChatManager chatManager = new ChatManager();

    public static synchronized AppComponent getInstance() {
        if (instance == null) {
            instance = new AppComponent();
        }
        return instance;
    }

    public static AppComponent getAppComponent() {
        return getInstance();
    }

    /**
     * The doctor part of userId ("<doctorId>_<hospitalId>").
     */
    public static String getDoctorId() {
        int split = userId.indexOf('_');
        return split < 0 ? userId : userId.substring(0, split);
    }

    /**
     * The hospital part of userId ("<doctorId>_<hospitalId>"), "" when there is none.
     */
    public static String getHospitalId() {
        int split = userId.indexOf('_');
        return split < 0 ? "" : userId.substring(split + 1);
    }

    /**
     * The app tag the build runs as ("yxj", "xxy", "ucom").
     */
    public static String getFlavor() {
        return SessionManager.getAppTag();
    }

    private static ModelHolder data() {
        return SessionManager.getDataManager();
    }

    public QuestionDao getQuestionDao() {
        return data().getQuestionDao();
    }

    public AnswerDao getAnswerDao() {
        return data().getAnswerDao();
    }

    public PushNotifyDao getPushNotifyDao() {
        return data().getPushNotifyDao();
    }

    public PushNotifyDao getNotifyDao() {
        return data().getNotifyDao();
    }

    public MessageDao getMessageDao() {
        return data().getAdapterMessageDao();
    }

    public CommentRecordDao getCommentDao() {
        return data().getCommentDao();
    }

    public MediaDao getMediaDao() {
        return data().getMediaDao();
    }

    public ConsultationDoctorGroupDao getDoctorCache() {
        return data().getDoctorGroupDao();
    }

    public PatientDao getPatientStore() {
        return data().getPatientStore();
    }

    public PatientDao getPatientCache() {
        return data().getPatientCache();
    }

    public PatientDao getPatientDao() {
        return data().getPatientDao();
    }

    public PatientDao getPatientTagDao() {
        return data().getPatientTagDao();
    }

    public JsonCache getCache() {
        return cache;
    }

    public JsonCache getDataManager() {
        return cache;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    /**
     * Beans kept as JSON in the preferences, by key.
     */
    public static class JsonCache {

        private static final String PREFIX = "cache_";

        /**
         * The bean saved under key, or null when there is none (or "" was saved).
         */
        public Object get(String key, Class<?> type) {
            String json = SessionManager.getSharedPrefs(App.getInstance()).getString(PREFIX + key, "");
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return JsonUtils2.fromJson(json, type);
        }

        /**
         * Saves value as JSON; a String is kept as it is.
         */
        public void put(String key, Object value) {
            String json = value instanceof String ? (String) value : JsonUtils2.toJson(value);
            SessionManager.getSharedPrefs(App.getInstance()).edit().putString(PREFIX + key, json).apply();
        }

        public void insertOrUpdate(String key, Object value) {
            put(key, value);
        }
    }

    /**
     * The ward group chats (IM teams, by conversation id).
     */
    public static class ChatManager {

        /**
         * The chat on screen, so its messages are not notified; "" for none.
         */
        public void setCurrentConversation(String conversationId) {
            NIMClient.getService(MsgService.class).setChattingAccount(
                    TextUtils.isEmpty(conversationId) ? MsgService.MSG_CHATTING_ACCOUNT_NONE : conversationId,
                    SessionTypeEnum.Team);
        }

        public void clearUnreadCount(String conversationId) {
            NIMClient.getService(MsgService.class).clearUnreadCount(conversationId, SessionTypeEnum.Team);
        }

        /**
         * Removes the chat from the recent conversations.
         */
        public void deleteConversation(String conversationId) {
            NIMClient.getService(MsgService.class).deleteRecentContact2(conversationId, SessionTypeEnum.Team);
        }
    }
}
