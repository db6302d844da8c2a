/*
 * Shows system notifications for the app and tracks them by a group key, so they can be cancelled
 * together or suppressed. showNotificationWithKey builds each notification, routes its tap through
 * TransparentActivity carrying the caller's Intent, and records its id under the key. cancel,
 * filterKey and cancelAll later read that record. All state is static and is created by the
 * private constructor, so getInstance must be called before any of it is used; ids restart from a
 * counter set to 0 by each new instance.
 */
package com.ralvilin.doctor.activity.conversation.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.garlatro.yunxinkit.avchat.AVChatHelper;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.conversation.view.TransparentActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationHelper {

    private static Logger logger = LoggerFactory.getLogger(NotificationHelper.class);

    private static NotificationHelper instance = null;

    /**
     * Keys whose notifications are blocked: filled by filterKey, emptied by unfilterKey or
     * cancelAll.
     */
    private static List<String> filteredKeys;

    /**
     * Ids shown under each non-empty key, so cancel(key) can remove them; ids of notifications
     * shown with an empty key are not recorded.
     */
    private static Map<String, List<Integer>> notificationIdsByKey;

    /**
     * The last id handed out, which is also used as the PendingIntent request code, so each
     * notification gets its own PendingIntent.
     */
    private static int lastNotificationId;

    private NotificationHelper() {
        filteredKeys = new ArrayList<>();
        notificationIdsByKey = new HashMap<>();
        lastNotificationId = 0;
    }

    public static NotificationHelper getInstance() {
        if (instance == null) {
            // The double-checked creation locks on AVChatHelper's class object, so it shares that
            // monitor with any other code that locks the same class.
            synchronized (AVChatHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing when the notification service is unavailable; cancelling an id that is not
     * showing has no effect.
     */
    public void cancelNotification(int id) {
        NotificationManager notificationManager = (NotificationManager)App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    /**
     * An unknown key is a no-op. Afterwards the key's ids are forgotten, so a second call does
     * nothing.
     */
    public void cancel(String key) {
        if (notificationIdsByKey.containsKey(key)) {
            List<Integer> list = notificationIdsByKey.get(key);
            for (int i : list) {
                cancelNotification(i);
            }
            notificationIdsByKey.remove(key);
        }
    }

    /**
     * Uses the current time in milliseconds as the key, so each call normally gets its own group;
     * two calls in the same millisecond share one.
     */
    public void showNotification(String title, String content, Intent intent) {
        showNotificationWithKey(title, content, String.valueOf(System.currentTimeMillis()), intent);
    }

    /**
     * A filtered non-empty key makes the call return before anything is built or any id is used
     * up.
     */
    public void showNotificationWithKey(String title, String content, String key, Intent intent) {
        if (!TextUtils.isEmpty(key) && filteredKeys.contains(key)) {
            logger.debug("过滤了关键字 key = " + key);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance());

        int icon = R.drawable.ic_launcher;
        // The small icon depends on the app tag: "xxy" and "ucom" each get their own launcher
        // icon, and any other tag gets the default.
        switch (SessionManager.getAppTag()) {
            case "xxy":
                icon = R.drawable.ic_launcher_xxy;
                break;
            case "ucom":
                icon = R.drawable.ic_launcher_ucom;
                break;
            default:
                icon = R.drawable.ic_launcher;
        }

        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Pre-increment, so the first notification after construction gets id 1 and the next gets
        // 2; the same number is used as the notify id and as the request code.
        int code = ++lastNotificationId;
        // 跳转
        Intent transparentIntent = new Intent(App.getInstance(), TransparentActivity.class);
        transparentIntent.putExtra("yunxin_wake_up_transparent_activity", intent);
        // FLAG_UPDATE_CURRENT only replaces extras of a PendingIntent with the same request code.
        // The increasing code prevents that, so earlier notifications keep their own target
        // Intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getInstance(), code, transparentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // 设置分类
        builder.setGroup(key);

        NotificationManager notificationManager = (NotificationManager)App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Notification notification = builder.build();

            // These assignments replace what build() set: defaults become sound only instead of
            // DEFAULT_ALL, and flags become only FLAG_AUTO_CANCEL, dropping any other flag the
            // builder had set.
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.flags = Notification.FLAG_AUTO_CANCEL;   // Notification.FLAG_AUTO_CANCEL用户点击后自动清除通知
            notificationManager.notify(code, notification);

            // Empty-key notifications are only logged and not tracked, so cancel(key) cannot reach
            // them.
            if (TextUtils.isEmpty(key)) {
                logger.debug("显示通知 title = {} , content = {} , code = {}", title, content, code);
            } else {
                if (!notificationIdsByKey.containsKey(key) || notificationIdsByKey.get(key) == null) {
                    List<Integer> list = new ArrayList<>();
                    list.add(code);
                    notificationIdsByKey.put(key, list);
                } else {
                    // The contains check keeps a key's list from holding the same id twice.
                    if (!notificationIdsByKey.get(key).contains(code))
                        notificationIdsByKey.get(key).add(code);
                }
                logger.debug("显示通知并且分类存储, title = {} , content = {} , key = {} code = {}", title, content, key, code);
            }
        }
    }

    /**
     * 取消通知
     * @param keepOtherLogin
     */
    public void cancelAll(boolean keepOtherLogin) {
        NotificationManager notificationManager = (NotificationManager)App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (keepOtherLogin && notificationIdsByKey.containsKey("OTHER_LOGIN")) {
                for (String key : notificationIdsByKey.keySet()) {
                    if (!TextUtils.equals("OTHER_LOGIN", key)) {
                        List<Integer> list = notificationIdsByKey.get(key);
                        for (int i : list) {
                            cancelNotification(i);
                        }
                    }
                }
            } else {
                notificationManager.cancelAll();
            }
            filteredKeys.clear();
            notificationIdsByKey.clear();
        }
    }

    /**
     * 添加指定关键字过滤，过滤后不能再显示这个分组下的通知
     * @param key 关键字
     */
    public void filterKey(String key) {
        // The key is blocked first, then any notifications already shown under it are cancelled;
        // adding the same key twice keeps one entry.
        if (!filteredKeys.contains(key)) {
            filteredKeys.add(key);
        }
        cancel(key);
    }

    /**
     * 取消通知过滤
     * @param key 关键字
     */
    public void unfilterKey(String key) {
        // Only affects later calls; notifications that filterKey cancelled are not shown again.
        if (filteredKeys.contains(key)) {
            filteredKeys.remove(key);
        }
    }
}
