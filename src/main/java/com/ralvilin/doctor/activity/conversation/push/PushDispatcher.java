/*
 * Entry point for two kinds of input. dispatchYunXinMessage reads an AVChatMsgBean from an IM
 * message's remote extension and switches on its numeric type. Invites either open AVChatActivity
 * or get a busy reply. Other call-signal codes are re-posted on EventBus with the sender account
 * and room id. The common-push type has its push payload parsed into a PushNotify, which picks a
 * system notification and refresh broadcasts by type. dispatchThroughPush handles PushNotify
 * records from the message box and mostly updates local stores and sends broadcasts. All
 * broadcasts and activity launches go through the App instance as context.
 */
package com.ralvilin.doctor.activity.conversation.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.garlatro.yunxinkit.avchat.AVChatHelper;
import com.garlatro.yunxinkit.avchat.MessageProxy;
import com.garlatro.yunxinkit.avchat.YunXinManager;
import com.garlatro.yunxinkit.event.HandledEvent;
import com.garlatro.yunxinkit.event.IncomingMessageEvent;
import com.garlatro.yunxinkit.event.InterruptEvent;
import com.garlatro.yunxinkit.event.InterruptInvitationEvent;
import com.garlatro.yunxinkit.event.InviteTimeOutEvent;
import com.garlatro.yunxinkit.event.RefuseEvent;
import com.garlatro.yunxinkit.bean.AVChatMsgBean;
import com.garlatro.yunxinkit.bean.Member;
import com.garlatro.yunxinkit.util.SimpleCallback;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRecord;
import com.ralvilin.doctor.activity.consultation_info.view.AVChatActivity;
import com.ralvilin.doctor.activity.contacts.consultation.ContactsLoader;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.conversation.bean.PushType;
import com.ralvilin.doctor.activity.conversation.bean.PushTypes;
import com.ralvilin.doctor.activity.conversation.message.NotificationHelper;
import com.ralvilin.doctor.activity.conversation.receive.YunXinPushClickReceiver;
import com.ralvilin.doctor.activity.discovery.view.QuestionListActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.app.LoginTaskManager;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.SpUtils;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushDispatcher {
    private static Logger logger = LoggerFactory.getLogger(PushDispatcher.class);

    /**
     * Every broadcast in this class goes through the application context returned by getContext.
     */
    private static void sendIntentBroadcast(Intent intent) {
        getContext().sendBroadcast(intent);
    }

    /***********************
     * 处理云信消息
     ***********************/
    public static void dispatchYunXinMessage(IncomingMessageEvent event) {
        logger.debug(event.message.getRemoteExtension().toString());
        // The bean is built from the remote extension map, and its type field picks the branch
        // below.
        AVChatMsgBean bean = AVChatMsgBean.fromMap(event.message.getRemoteExtension());

        // Type values that match no case are dropped with no effect.
        switch (bean.type) {
            case 1001:
                handleInvite(event, bean);
                break;
            case 1002:
                // Codes 1002 to 1008 are only re-posted as EventBus events carrying the sender
                // account and the room id. Subscribers elsewhere act on them.
                EventBus.getDefault().post(new RefuseEvent(event.message.getFromAccount(), bean.roomId));
                break;
            case 1004:
                EventBus.getDefault().post(new InterruptEvent(event.message.getFromAccount(), bean.roomId));
                break;
            case 1006:
                EventBus.getDefault().post(new InterruptInvitationEvent(event.message.getFromAccount(), bean.roomId));
                break;
            case 1007:
                EventBus.getDefault().post(new InviteTimeOutEvent(event.message.getFromAccount(), bean.roomId));
                break;
            case 1008:
                EventBus.getDefault().post(new HandledEvent(event.message.getFromAccount(), bean.roomId));
                break;

            case PushType.CUSTOM_MSG_COMMON_PUSH:
                // Common pushes timed at or before the IM login are ignored, so pushes that are
                // delivered again at login are not shown.
                if (event.message.getTime() > MessageProxy.getInstance().loginTime) {
                    handleCommonPush(event);
                }
                break;
        }
    }

    private static void handleInvite(IncomingMessageEvent event, AVChatMsgBean bean) {
        // Invites sent from this device's own account are ignored.
        if (TextUtils.equals(YunXinManager.getAccount(), event.message.getFromAccount())) {
            return;
        }

        // Invites are accepted from up to 30 seconds before login. For example, with loginTime
        // 100000, ignoreBeforeTime is 70000, so an invite at 80000 is handled and one at 60000 is
        // dropped.
        final long ignoreBeforeTime = MessageProxy.getInstance().loginTime - 30000L;
        logger.debug("invite time {}  ignoreBeforeTime {}", event.message.getTime(), ignoreBeforeTime);
        // 忽略登录前 30s 以前的邀请
        if (event.message.getTime() < ignoreBeforeTime) {
            return;
        }

        // While the control state is enabled, an invite from any account other than the control
        // account gets a busy reply. An invite from the control account itself gets no reply here.
        if (AVChatHelper.getInstance().isControlEnabled()) {
            if (!TextUtils.equals(event.message.getFromAccount(), AVChatHelper.getInstance().getControlAccount())) {
                AVChatHelper.getInstance().sendBusyMessage(event.message.getFromAccount(),
                        AVChatHelper.getInstance().getControlAccount(), new SimpleCallback<IMMessage>() {
                            @Override
                            public void onFinished() {
                                logger.debug("\u5f53\u524d\u6b63\u5fd9\u6d88\u606f --> id\u300a{}\u300b\u5931\u8d25", event.message.getFromAccount());
                                AVChatHelper.getInstance().sendBusyMessage(event.message.getFromAccount(),
                                        AVChatHelper.getInstance().getControlAccount(), null);
                            }
                        });
            }
        } else {
            // Invites without a room id are ignored.
            if (bean == null || TextUtils.isEmpty(bean.roomId)) {
                return;
            }

            // The inviter is built as a Member and added to the bean's member list if contains()
            // does not already find it there.
            Member member = new Member();
            member.name = bean.fromName;
            member.avatar = bean.fromAvatar;
            member.id = event.message.getFromAccount();

            if (bean.members == null) {
                bean.members = new ArrayList<>();
            }

            if (!bean.members.contains(member)) {
                bean.members.add(member);
            }

            // The sender account is stored on the bean, so the call screen receives it both in the
            // bean and in the "account" extra.
            bean.fromAccount = event.message.getFromAccount();

            Intent intent = new Intent(getContext(), AVChatActivity.class);
            intent.setAction("com.garlatro.invite.avchat");
            intent.putExtra("avchat_invite", true);
            intent.putExtra("invite_data", bean);
            intent.putExtra("account", event.message.getFromAccount());
            // The context here is the Application, not an Activity, and starting an Activity from
            // such a context needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);

            // After the call screen is launched, this room is recorded as the control target and
            // the login task manager's auto reset is started.
            AVChatHelper.getInstance().setControlTarget(true, bean.roomId, 1L);
            LoginTaskManager.getInstance().startAutoReset();
        }
    }

    /***********************
     * 处理消息盒子的消息
     ***********************/
    public static void dispatchThroughPush(PushNotify notify) {
        // A null notify, or a type that is not in actionTypes, is ignored. Types in actionTypes
        // that have no case below also do nothing.
        if (notify == null) return;
        if (!PushTypes.actionTypes.contains(notify.type)) return;

        logger.debug("handleThroughPushMsg --> \u63a5\u6536\u5230\u300a{}\u300b\u7684\u63a8\u9001", notify.type);
        switch (notify.type) {
            case "CHANGE_CONSULTATION_RELATION":
                // The loader's flag is reset first, and then the contacts are loaded.
                ContactsLoader.getInstance().resetFlag().loadContacts();
                break;
            case "NEW_CONSULTATION_APPLY":
                // An empty id skips everything in this case, including both broadcasts.
                if (!TextUtils.isEmpty(notify.id)) {
                    List<ConsultationRecord> records = SessionManager.getDataManager().getConsultationStore().queryConsultations(notify.id);
                    // Only the first stored record for the id is marked with the finished status.
                    // The main-data refresh and the uploading broadcast are sent even when no
                    // record is found.
                    if (records.size() > 0) {
                        ConsultationRecord record = records.get(0);
                        if (record != null) {
                            record.setStatus("status_finished_server_success");
                            SessionManager.getDataManager().getConsultationStore().updateConsultation(record);
                        }
                    }
                    sendActionBroadcast(BroadcastActions.ACTION_REFRESH_MAIN_DATA);
                    Intent intent = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOADING);
                    Bundle bundle = new Bundle();
                    bundle.putString("consultationId", notify.id);
                    intent.putExtra("data", bundle);
                    sendIntentBroadcast(intent);
                }
                break;
            case "NEW_RESOURCE":
                // The key is built from the user id; for example, user "42" gives
                // "42_NEW_VIDEO_RESOURCE_URL". The value stored is the notify's iconUrl field.
                SpUtils.put(getContext(),
                        SessionManager.userId + "_NEW_VIDEO_RESOURCE_URL", notify.iconUrl);
                sendActionBroadcast(BroadcastActions.ACTION_NEW_RESOURCE);
                break;
            case "USER_PASS_CHECK":
                sendActionBroadcast(BroadcastActions.ACTION_USER_PASS_CHECK);
                break;
            case "DELETE_CONSULTATION":
                sendActionBroadcast(BroadcastActions.ACTION_REFRESH_MAIN_DATA);
                break;
        }
    }

    private static void sendActionBroadcast(String action) {
        sendIntentBroadcast(new Intent(action));
    }

    /***********************
     * 公共 处理
     ***********************/
    private static Context getContext() {
        return App.getInstance();
    }

    /**
     * 处理普通推送
     *
     * @param event 云信消息事件
     */
    private static void handleCommonPush(IncomingMessageEvent event) {
        Map<String, Object> payload = event.message.getPushPayload();
        // A null or empty payload ends handling with no notification.
        if (payload == null || payload.isEmpty()) return;

        // The payload map is serialized back to JSON with fastjson and then parsed into a
        // PushNotify by JsonUtils2.
        String jsonStr = JSON.toJSONString(payload);

        PushNotify notify = JsonUtils2.fromJson(jsonStr, PushNotify.class);
        if (notify == null) return;
        // Only types listed in noticeTypes go on. A listed type that has no case below falls to
        // the default branch.
        if (!PushTypes.noticeTypes.contains(notify.type)) return;

        logger.debug("handleCommonPush --> \u63a5\u6536\u5230\u300a{}\u300b\u7684\u63a8\u9001", notify.type);
        // One click intent is built for every branch and carries the whole notify as JSON for
        // YunXinPushClickReceiver.
        Intent intent = new Intent(getContext(), YunXinPushClickReceiver.class);
        intent.setAction("yunxin_push_notify_click");
        intent.putExtra("intent_notify_push_payload", JsonUtils2.toJson(notify));

        switch (notify.type) {
            case "OTHER_LOGIN":
                // The device id is filled in on first use so it can be compared with the uuid in
                // the push.
                if (TextUtils.isEmpty(SessionManager.deviceId)) {
                    SessionManager.deviceId = Utils2.getDeviceId2(App.getInstance());
                }

                logger.debug("\u672c\u673auuid\uff1a{}, \u63a8\u9001\u6d88\u606f\u7684uuid\uff1a{}", SessionManager.deviceId, notify.uuid);
                // The check only applies when the push's uuid matches this device's id.
                if (TextUtils.equals(SessionManager.deviceId, notify.uuid)) {
                    logger.debug("\u672c\u7aef\u767b\u5f55\u65f6\u95f4:{} <--> \u5176\u4ed6\u7aef\u767b\u5f55\u65f6\u95f4:{}", SessionManager.loginTime, notify.time);
                    Long otherLoginTime = Long.parseLong(notify.time);
                    // The app logs out only if the local login is older than the other one. For
                    // example, local loginTime 1000 with notify.time "2000" sends the exit
                    // broadcast, posts "OTHER_LOGIN" on EventBus and shows a notification. A later
                    // local login ignores the push.
                    if (SessionManager.loginTime < otherLoginTime) {
                        sendActionBroadcast(BroadcastActions.ACTION_EXIT);
                        EventBus.getDefault().post("OTHER_LOGIN");

                        NotificationHelper.getInstance().showNotificationWithKey(
                                event.message.getFromNick(), event.message.getPushContent(), "OTHER_LOGIN", intent);
                    }
                }
                break;

            case "NEW_CONSULTATION":
            case "UNPROCESSED_CONSULTATION":
            case "CONSULTATION_ANSWERED":
            case "CONSULTATION_ADD_ADVICE":
            case "CONSULTATION_ADD_MEDIA":
            case "CONSULTATION_ADD_CASEHISTORY":
            case "CONSULTATION_ADD_DICOM":
            case "CONSULTATION_UNANSWERD_AND_EXPIRED":
            case "AGREE_TRANSFER_HOSPITAL":
                // Every consultation-related type refreshes the main data and shows a notification
                // keyed by the consultation id.
                sendActionBroadcast(BroadcastActions.ACTION_REFRESH_MAIN_DATA);
                NotificationHelper.getInstance().showNotificationWithKey(
                        event.message.getFromNick(), event.message.getPushContent(), notify.id, intent);
                break;

            case "MEDIAS_QANDA":
                NotificationHelper.getInstance().showNotificationWithKey(event.message.getFromNick(),
                        event.message.getPushContent(), notify.resourceId, intent);

                // If the question open in QuestionListActivity is the one this push is about, that
                // screen gets "new_message_notify"; otherwise the main data is refreshed.
                if (TextUtils.equals(notify.questionId, QuestionListActivity.getQuestionId())) {
                    sendActionBroadcast("new_message_notify");
                } else {
                    //刷新消息
                    sendActionBroadcast(BroadcastActions.ACTION_REFRESH_MAIN_DATA);
                }
                break;

            case "MEDIAS_NEW_ARRIVAL":
                NotificationHelper.getInstance().showNotificationWithKey(event.message.getFromNick(),
                        event.message.getPushContent(), notify.resourceId, intent);
                sendActionBroadcast(BroadcastActions.ACTION_REFRESH_MAIN_DATA);
                break;

            // These branches call showNotification with no key, unlike the keyed calls above.
            case "NEW_DRAFT":
                NotificationHelper.getInstance().showNotification(event.message.getFromNick(),
                        event.message.getPushContent(), intent);
                break;

            case "ADD_FRIEND":
                NotificationHelper.getInstance().showNotification(event.message.getFromNick(),
                        event.message.getPushContent(), intent);
                sendActionBroadcast(BroadcastActions.ACTION_ADD_FRIEND);
                break;

            case "AGREE_ADD_FRIEND":
                NotificationHelper.getInstance().showNotification(event.message.getFromNick(),
                        event.message.getPushContent(), intent);
                sendActionBroadcast(BroadcastActions.ACTION_AGREE_ADD_FRIEND);
                break;

            case "NOTICE_TASK": //任务管理推送
            case "LAB_PUSH"://检验推送
                NotificationHelper.getInstance().showNotification(event.message.getFromNick(),
                        event.message.getPushContent(), intent);
                break;

            // This branch refreshes the main messages rather than the main data, and keys its
            // notification by pushId.
            case "AI_SCREEING_NOTICE":
                sendIntentBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_MESSAGES));
                NotificationHelper.getInstance().showNotificationWithKey(event.message.getFromNick(),
                        event.message.getPushContent(), notify.pushId, intent);
                break;

            // Any notice type without its own case gets a plain notification and no broadcast.
            default: //默认显示通知
                NotificationHelper.getInstance().showNotification(event.message.getFromNick(),
                        event.message.getPushContent(), intent);

                break;
        }
    }
}
