/*
 * Fetches a consultation's message history from the server one page at a time and merges each
 * message into the local message store. When done it marks the consultation as listened and
 * broadcasts ACTION_REFRESH_IM_NOT_BOTTOM with status 1; a failed request or a parse error
 * broadcasts status 2. A true listened flag in the listen-state DAO skips the request and
 * broadcasts status 1 at once. Each further page is requested by posting the consultation id and
 * the last item's timestamp to the handler, which calls loadHistory again. Known message ids are
 * updated rather than duplicated, keeping their local file paths and locally produced data.
 */
package com.ralvilin.doctor.activity.conversation.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralvilin.doctor.activity.conversation.bean.AudioInfo;
import com.ralvilin.doctor.activity.conversation.bean.FileInfo;
import com.ralvilin.doctor.activity.conversation.bean.ImageInfo;
import com.ralvilin.doctor.activity.conversation.bean.ListenState;
import com.ralvilin.doctor.activity.conversation.bean.Message2;
import com.ralvilin.doctor.activity.conversation.bean.MessageContent;
import com.ralvilin.doctor.activity.conversation.bean.UserInfo2;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHistoryLoader {

    private static Logger logger = LoggerFactory.getLogger(MessageHistoryLoader.class);

    private static MessageHistoryLoader instance;
    /**
     * Per-consultation flag, set to true when a fetch starts and to false once the last page is
     * handled. It stays true after a failure or a parse error. The map is created only inside
     * getInstance, so loadHistory needs the instance that getInstance returns.
     */
    private static Map<String, Boolean> pendingFlags;

    /**
     * Drives paging. A posted message carries consultationId and lastDate in its Bundle and calls
     * loadHistory with the application context, so each next page starts from the handler's thread
     * rather than inside the previous request's callback. The no-argument Handler constructor
     * binds it to the looper of the thread that first called getInstance.
     */
    private Handler handler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            Bundle data = msg.getData();
            long lastDate = data.getLong("lastDate");
            String consultationId = data.getString("consultationId");

            loadHistory(App.getInstance(), consultationId, lastDate);
        }
    };

    public static MessageHistoryLoader getInstance() {
        logger.debug("Get instance.");

        if (instance == null) {
            instance = new MessageHistoryLoader();
            pendingFlags = new HashMap<>();
        }

        return instance;
    }

    /**
     * Only the first listen-state row of the consultation is checked, and with no row the history
     * is fetched. The states list read here is reused after the last page to choose between insert
     * and update.
     */
    public void loadHistory(Context context, final String consultationId, long lastDate) {
        logger.debug("Parse data.Consultation id is {}.", consultationId);

        boolean isListened = false;

        List<ListenState> states = SessionManager.getInstance().getListenStateDao().queryByConsultationId(consultationId);
        if (states.size() > 0) {
            isListened = states.get(0).isListened();
        }

        if (isListened) {
            // History already loaded: report completion without fetching
            Intent intent = new Intent(BroadcastActions.ACTION_REFRESH_IM_NOT_BOTTOM);
            Bundle bundle = new Bundle();
            bundle.putString("consultationId", consultationId);
            bundle.putInt("status", 1);
            intent.putExtra("data", bundle);
            App.getInstance().sendBroadcast(intent);
        } else {
            pendingFlags.put(consultationId, true);

            // Both values go as strings; lastDate 0 becomes "0". Later pages carry the timestamp
            // of the previous page's last item.
            Map<String, String> params = new HashMap<>();

            params.put("consultationId", consultationId);
            params.put("lastDate", String.valueOf(lastDate));

            HttpClient2.request(context, "https://api.consult-app.example/app/consultation/massage-history", params, new ResponseCallback2<JSONObject>() {

                @Override
                public void onSuccess(JSONObject response) {
                    logger.debug("Get data success.");

                    // A null response, or one without a data object, ends the chain with no
                    // broadcast, and the pending flag stays true.
                    if (response != null) {
                        try {
                            JSONObject data = response.optJSONObject("data");

                            if (data != null) {
                                boolean more = data.optBoolean("more");
                                JSONArray list = data.optJSONArray("list");

                                DoctorInfo myProfile = SessionManager.getUserProfile(context);
                                long newLastDate = 0;

                                if (list != null) {
                                    for (int i = 0; i < list.length(); i++) {
                                        JSONObject json = list.optJSONObject(i);
                                        String teamId = json.optString("teamId");
                                        String msgId = json.optString("msgId");
                                        String msgType = json.optString("msgType");
                                        long msgTimestamp = json.optLong("msgTimestamp");
                                        JSONObject sender = json.optJSONObject("sender");
                                        // A missing content or sender object makes later calls
                                        // throw, which aborts the rest of the page with status 2;
                                        // messages stored before that item remain.
                                        JSONObject content = json.optJSONObject("content");

                                        MessageContent messageContent = new MessageContent();
                                        MessageContent.ExtraInfo extraInfo = messageContent.getExtra();

                                        // A missing or empty extra string yields an empty object,
                                        // so every extra lookup below returns an empty string. A
                                        // non-empty string that is not valid JSON throws and ends
                                        // the page with status 2.
                                        String extraStr = content.optString("extra");
                                        JSONObject extra;

                                        if (extraStr == null || extraStr.length() == 0) {
                                            extra = new JSONObject();
                                        } else {
                                            extra = new JSONObject(extraStr);
                                        }

                                        //提取用到的值
                                        String url = content.optString("url");
                                        String text = content.optString("content");

                                        // Only text and tip messages keep the text in their
                                        // message content, and other types get an empty string.
                                        // Every message still stores the raw text as its data
                                        // through setData.
                                        if ("text".equals(ChatMessageManager.getInstance().toMessageType(msgType))
                                                || "tip".equals(ChatMessageManager.getInstance().toMessageType(msgType))) {
                                            messageContent.setContent(text);
                                        } else {
                                            messageContent.setContent("");
                                        }

                                        long dur = content.optLong("dur");

                                        extraInfo
                                                .setAppliedId(extra.optString("APPLIED_ID"))
                                                .setHospital(extra.optString("HOSPITAL"))
                                                .setConsultationId(extra.optString("CONSULTATION_ID"))
                                                .setIcon(extra.optString("ICON"));

                                        UserInfo2 userInfo2 = new UserInfo2();

                                        // The sender icon comes from the ICON extra, not from the
                                        // sender object.
                                        userInfo2
                                                .setUserId(sender.optString("userId"))
                                                .setName(sender.optString("name"))
                                                .setIcon(extraInfo.getIcon());

                                        String from = json.optString("from");
                                        Message2 message = new Message2();

                                        // Direction is "to" when the sender id equals the
                                        // logged-in doctor's id, else "in". Platform is "yun" when
                                        // from is "YUNXIN" and "rong" for any other value,
                                        // including a missing one. Server messages are stored as
                                        // read, remote, transferred and successful.
                                        message
                                                .setSessionId(teamId)
                                                .setRoomId(msgId)
                                                .setMsgType(ChatMessageManager.getInstance().toMessageType(msgType))
                                                .setStatus("success")
                                                .setDirection(myProfile.getDoctorId().equals(sender.optString("userId")) ? "to" : "in")
                                                .setFileId("remote")
                                                .setAttachStatus("transferred")
                                                .setChatType("group")
                                                .setReadStatus("read")
                                                .setListenStatus("listen")
                                                .setTimestamp(msgTimestamp)
                                                .setPlatform("YUNXIN".equals(from) ? "yun" : "rong")
                                                .setData(text)
                                                .setMessageContent(messageContent)
                                                .setSender(userInfo2);

                                        // Finds an already stored row with the same message id.
                                        // Its local paths are carried over into the new object.
                                        // For rows with file id "local" and non-empty data, that
                                        // data is carried over too, so the merge does not drop
                                        // files produced on this device.
                                        List<Message2> tempList = SessionManager.getInstance().getMessageDao().queryByMessageId(message.getRoomId());

                                        Message2 temp = null;

                                        if (tempList.size() > 0) {
                                            temp = tempList.get(0);
                                        }

                                        if ("audio".equals(message.getMsgType())) {
                                            AudioInfo audioInfo = new AudioInfo();

                                            audioInfo
                                                    .setUrl(url)
                                                    .setDuration(dur);

                                            if (temp != null) {
                                                audioInfo.setLocalPath(temp.getAudio().getLocalPath());

                                                if ("local".equals(temp.getFileId()) && temp.getData() != null && temp.getData().length() > 0) {
                                                    message.setData(temp.getData());
                                                }
                                            }

                                            message.setAudio(audioInfo);
                                        } else if ("image".equals(message.getMsgType())){
                                            FileInfo fileInfo = new FileInfo();

                                            fileInfo.setUrl(url);

                                            if (temp != null) {
                                                fileInfo.setLocalPath(temp.getFile().getLocalPath()).setThumbLocalPath(temp.getFile().getThumbLocalPath());

                                                if ("local".equals(temp.getFileId()) && temp.getData() != null && temp.getData().length() > 0) {
                                                    message.setData(temp.getData());
                                                }
                                            }

                                            message.setFile(fileInfo);
                                        } else if ("video".equals(message.getMsgType())){
                                            ImageInfo imageInfo = new ImageInfo();

                                            imageInfo.setUrl(url);

                                            if (temp != null) {
                                                if (temp.getImage() != null) {
                                                    imageInfo
                                                            .setLocalPath(temp.getImage().getLocalPath())
                                                            .setThumbLocalPath(temp.getImage().getThumbLocalPath());
                                                }

                                                if ("local".equals(temp.getFileId()) && temp.getData() != null && temp.getData().length() > 0) {
                                                    message.setData(temp.getData());
                                                }
                                            }

                                            // Runs only when no stored thumbnail path was carried
                                            // over. The message data is decoded as a Base64 image
                                            // and written out as a full-quality JPEG thumbnail,
                                            // whose path is then set on the ImageInfo.
                                            if (imageInfo.getThumbLocalPath() == null || imageInfo.getThumbLocalPath().length() == 0) {
                                                Bitmap bitmap = ChatMessageManager.getInstance().decodeBase64Bitmap(message.getData());

                                                // Named by the current time in milliseconds and the
                                                // message id. Any existing file with that name is
                                                // removed first.
                                                String cachePath = App.getInstance().getDir("image_cache", Context.MODE_PRIVATE).getAbsolutePath() + "/" + System.currentTimeMillis() + "_" + msgId;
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

                                                imageInfo.setThumbLocalPath(cachePath);
                                            }

                                            message.setImage(imageInfo);
                                        }

                                        // A message id seen for the first time is inserted; a
                                        // known one is updated in place.
                                        if (tempList.size() == 0) {
                                            SessionManager.getInstance().getMessageDao().insert(message);
                                        } else {
                                            SessionManager.getInstance().getMessageDao().update(message);

                                            message
                                                    .setTimestamp(tempList.get(0).getTimestamp())
                                                    .setFileId(tempList.get(0).getFileId());
                                        }

                                        if (i == list.length() - 1) {
                                            newLastDate = msgTimestamp;
                                        }
                                    }
                                }

                                // Another page is requested only when the server reports more and
                                // the last item had a non-zero timestamp. For example, more true
                                // with a last timestamp of 5000 posts lastDate 5000. An empty or
                                // missing list leaves newLastDate at 0, which ends paging and
                                // marks the consultation as listened.
                                if (more && newLastDate > 0) {
                                    Bundle bundle = new Bundle();

                                    bundle.putString("consultationId", consultationId);
                                    bundle.putLong("lastDate", newLastDate);

                                    Message msg = new Message();

                                    msg.setData(bundle);

                                    handler.sendMessage(msg);
                                } else {
                                    // Runs after the last page. It clears the pending flag and
                                    // records listened as true, inserting when the earlier lookup
                                    // found no row and updating otherwise, so later calls skip the
                                    // request. It then broadcasts status 1.
                                    pendingFlags.put(consultationId, false);

                                    ListenState state = new ListenState();

                                    state
                                            .setConsultationId(consultationId)
                                            .setListened(true);

                                    if (states.size() == 0) {
                                        SessionManager.getInstance().getListenStateDao().insert(state);
                                    } else {
                                        SessionManager.getInstance().getListenStateDao().update(state);
                                    }

                                    Intent intent = new Intent(BroadcastActions.ACTION_REFRESH_IM_NOT_BOTTOM);
                                    Bundle bundle = new Bundle();

                                    bundle.putString("consultationId", consultationId);
                                    bundle.putInt("status", 1);
                                    intent.putExtra("data", bundle);
                                    App.getInstance().sendBroadcast(intent);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while parsing broadcasts status 2. Rows already
                            // written for earlier items stay stored, and the listened flag is not
                            // set, so a later call fetches again.
                            logger.error("Exception", e);

                            Intent intent = new Intent(BroadcastActions.ACTION_REFRESH_IM_NOT_BOTTOM);
                            Bundle bundle = new Bundle();

                            bundle.putString("consultationId", consultationId);
                            bundle.putInt("status",2);
                            intent.putExtra("data", bundle);
                            App.getInstance().sendBroadcast(intent);
                        }
                    }
                }

                // A failed request broadcasts status 2 and leaves both the pending flag and the
                // listened flag unchanged.
                @Override
                public void onFailure(int code) {
                    logger.debug("Get data failed.Code is {}.", code);

                    Intent intent = new Intent(BroadcastActions.ACTION_REFRESH_IM_NOT_BOTTOM);
                    Bundle bundle = new Bundle();

                    bundle.putString("consultationId", consultationId);
                    bundle.putInt("status", 2);
                    intent.putExtra("data", bundle);
                    App.getInstance().sendBroadcast(intent);
                }
            });
        }
    }
}
