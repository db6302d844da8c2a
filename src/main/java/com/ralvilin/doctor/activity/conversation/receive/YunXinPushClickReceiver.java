/*
 * Turns taps on system notifications into navigation. A click broadcast carries a PushNotify as
 * JSON under "intent_notify_push_payload", and its type chooses the destination. For every type
 * except OTHER_LOGIN, when the app is not alive or the main activity is not in the foreground,
 * StartActivity is launched, usually with a "data" bundle whose OPEN_VIEW key names the screen to
 * open. Otherwise the screen is opened directly, or, in several branches, the intent is posted to
 * the EventBus while AV chat control is enabled and no floating window is shown. Any intent left
 * after the switch is started in a new task.
 */
package com.ralvilin.doctor.activity.conversation.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.garlatro.yunxinkit.avchat.AVChatHelper;
import com.google.android.exoplayer.util.Util;
import com.ralvilin.doctor.activity.ai.MessagesUrlActivity;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.contacts.view.AddContactMainActivity;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.discovery.view.LaboratoryUrlActivity;
import com.ralvilin.doctor.activity.discovery.view.QuestionListActivity;
import com.ralvilin.doctor.activity.login.view.LoginActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.activity.splash.StartActivity;
import com.ralvilin.doctor.activity.video_player.SwitchScreenPlayerActivity;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.ralvilin.doctor.activity.consultation_info.adapter.ConsultationState;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YunXinPushClickReceiver extends BroadcastReceiver {
    private static Logger LOG = LoggerFactory.getLogger(YunXinPushClickReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.debug("YunXinPushClickReceiver --> onReceive 《{}》" + intent.getAction());
        // 此处处理一些必要业务逻辑，UI展示由Intent跳转处理

        if ("yunxin_push_notify_click".equals(intent.getAction())||"yunxin_chat_notify_click".equals(intent.getAction())) {
            String payload = intent.getStringExtra("intent_notify_push_payload");
            LOG.debug("YunXinPushClickReceiver onReceive --> "+payload);
            // An empty or missing payload ends handling without opening anything.
            if (!TextUtils.isEmpty(payload)) {
                // A payload that parses to null also ends handling.
                PushNotify notify = JsonUtils2.fromJson(payload, PushNotify.class);
                if(notify==null){
                    return;
                }
                LOG.debug("用户点击了《{}》的下拉通知", notify.type);



                // Stays null in branches that only broadcast or post to the EventBus. The block
                // after the switch starts it only if it is set.
                Intent targetIntent = null;

                switch (notify.type) {
                    case "OTHER_LOGIN":
                        // Before the session cache is ready, the app is started from
                        // StartActivity. Otherwise the login screen opens, and reorder-to-front
                        // brings an existing instance forward rather than adding another.
                        if (!SessionManager.cacheReady) {
                            targetIntent = new Intent(context, StartActivity.class);
                        } else {
                            Intent mainIntent = new Intent(context, LoginActivity.class);
                            targetIntent = mainIntent;
                        }
                        targetIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        break;

                    case "NEW_CONSULTATION":
                    case "CONSULTATION_ANSWERED":
                    case "UNPROCESSED_CONSULTATION":
                    case "CONSULTATION_ADD_ADVICE":
                    case "CONSULTATION_ADD_MEDIA":
                    case "CONSULTATION_ADD_CASEHISTORY":
                    case "CONSULTATION_ADD_DICOM":
                    case "CONSULTATION_UNANSWERD_AND_EXPIRED":
                    case "AGREE_TRANSFER_HOSPITAL":
                    case "NEW_DRAFT":
                    // All consultation-related types, including the chat click type "90009", open
                    // the consultation identified by notify.id.
                    case "90009":
                        
                        if (!Utils2.isAppAlive(context) || !MainFragmentActivity.isForeground) {
                            targetIntent = new Intent(context, StartActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("id", notify.id);
                            bundle.putString("OPEN_VIEW", "CONSULTATION_VIEW");

                            targetIntent.putExtra("data", bundle);
                            
                        } else {
                            // In the foreground, the main screen is asked to refresh its data
                            // before the consultation opens.
                            context.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_DATA));
                            targetIntent = new Intent(context, ConsultationChatInfoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("id", notify.id);
                            targetIntent.putExtra("data", bundle);
                            //跳转判断
                            if (AVChatHelper.getInstance().isControlEnabled()&& !ConsultationState.inFloatingWindow) {
                                EventBus.getDefault().post(targetIntent);
                                return;
                            }
                            // Closes activities other than the main one, so the consultation
                            // starts on top of the main screen.
                            ActivityManager.getInstance().finishAllExceptMain();
                        }
                        break;

                    case "MEDIAS_QANDA":
                        // Both branches build the same question bundle. Only the background one
                        // adds OPEN_VIEW "QUESTION_VIEW" and goes through StartActivity.
                        if (!Utils2.isAppAlive(context) || !MainFragmentActivity.isForeground) {
                            targetIntent = new Intent(context, StartActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("rsid", notify.resourceId);
                            bundle.putString("questionId", notify.questionId);
                            bundle.putString("questionPersonId", notify.questionDoctorAndHId);
                            bundle.putString("doctorAndHospitalId", notify.videoDoctorAndHId);
                            bundle.putBoolean("isJumpVideo", true);
                            bundle.putString("OPEN_VIEW", "QUESTION_VIEW");
                            targetIntent.putExtra("data", bundle);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("rsid", notify.resourceId);
                            bundle.putString("questionId", notify.questionId);
                            bundle.putString("questionPersonId", notify.questionDoctorAndHId);
                            bundle.putString("doctorAndHospitalId", notify.videoDoctorAndHId);
                            bundle.putBoolean("isJumpVideo", true);

                            targetIntent = new Intent(context, QuestionListActivity.class);
                            targetIntent.putExtra("data", bundle);

                            //跳转判断
                            if (AVChatHelper.getInstance().isControlEnabled()&& !ConsultationState.inFloatingWindow) {
                                EventBus.getDefault().post(targetIntent);
                                return;
                            }
                            ActivityManager.getInstance().finishAllExceptMain();
                        }
                        break;

                    case "MEDIAS_NEW_ARRIVAL":

                        if (!Utils2.isAppAlive(context) || !MainFragmentActivity.isForeground) {
                            Bundle bundle = new Bundle();
                            bundle.putString("rsid", notify.resourceId);
                            bundle.putString("OPEN_VIEW", "PLAYER_VIEW");

                            targetIntent = new Intent(context, StartActivity.class);
                            targetIntent.putExtra("data", bundle);

                        } else {
                            // The player needs the current doctor id. Without a stored profile,
                            // nothing is opened.
                            final DoctorInfo userProfile = SessionManager.getUserProfile(context);
                            if (userProfile != null) {
                                targetIntent = new Intent(context, SwitchScreenPlayerActivity.class);
                                // Clears the data URI and passes the fixed "demouser" content and
                                // provider values, the resource id and the doctor id as the
                                // player's extras.
                                targetIntent.setData(null)
                                        .putExtra("content_id", "demouser")
                                        .putExtra("content_type", Util.TYPE_OTHER)
                                        .putExtra("provider", "demouser")
                                        .putExtra("id", notify.resourceId)
                                        .putExtra("doctorAndHospitalId", userProfile.getDoctorId());
                            } else {
                                return;
                            }

                            //跳转判断
                            if (AVChatHelper.getInstance().isControlEnabled()&& !ConsultationState.inFloatingWindow) {
                                EventBus.getDefault().post(targetIntent);
                                return;
                            }
                            ActivityManager.getInstance().finishAllExceptMain();

                        }


                        break;

                    case "ADD_FRIEND":
                        if (!Utils2.isAppAlive(context) || !MainFragmentActivity.isForeground) {

                            Bundle bundle = new Bundle();
                            bundle.putString("OPEN_VIEW", "ADD_FRIEND");

                            targetIntent = new Intent(context, StartActivity.class);
                            targetIntent.putExtra("data", bundle);


                        } else {
                            // This foreground path skips the AV chat EventBus check and
                            // finishAllExceptMain.
                            targetIntent = new Intent(context, AddContactMainActivity.class);
                            targetIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            targetIntent.putExtra("show_new_contact_list", true);
                        }
                        break;

                    case "AGREE_ADD_FRIEND":
                        if (!Utils2.isAppAlive(context) || !MainFragmentActivity.isForeground) {

                            Bundle bundle = new Bundle();
                            bundle.putString("OPEN_VIEW", "AGREE_ADD_FRIEND");

                            targetIntent = new Intent(context, StartActivity.class);
                            targetIntent.putExtra("data", bundle);

                        } else {
                            // In the foreground no activity is started. targetIntent stays null and only
                            // the switch-to-contact broadcast is sent, or posted to EventBus.
                            Intent agreeContact = new Intent(BroadcastActions.ACTION_SWITCH_TO_CONTACT);

                            //跳转判断
                            if (AVChatHelper.getInstance().isControlEnabled()&& !ConsultationState.inFloatingWindow) {
                                EventBus.getDefault().post(agreeContact);
                                return;
                            }
                            context.sendBroadcast(new Intent(BroadcastActions.ACTION_SWITCH_TO_CONTACT));
                        }
                        break;

                    case "NOTICE_TASK":
                        if (!Utils2.isAppAlive(context) || !MainFragmentActivity.isForeground) {
                            Bundle bundle = new Bundle();
                            bundle.putString("noticeUrl", notify.noticeUrl);
                            bundle.putString("OPEN_VIEW", "NOTICE_TASK");

                            targetIntent = new Intent(context, StartActivity.class);
                            targetIntent.putExtra("data", bundle);
                        } else {
                            String input = notify.noticeUrl;
                            if (!input.contains("http://") && !input.contains("https://")) {
                                input = "http://" + input;
                            }
                            // ACTION_VIEW with this URI lets the system choose an app to open it,
                            // outside this app's own screens.
                            targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(input));
                        }
                        break;
                    // Both branches build the same normalised url and id. Only the background
                    // bundle adds OPEN_VIEW and goes through StartActivity.
                    case "LAB_PUSH":
                        if (!Utils2.isAppAlive(context) || !MainFragmentActivity.isForeground) {
                            String input = notify.url;
                            if (!input.contains("http://") && !input.contains("https://")) {
                                input = "http://" + input;
                            }
                            Bundle extra = new Bundle();
                            extra.putString("url", input);
                            extra.putString("id", notify.labId);
                            extra.putString("OPEN_VIEW", "LAB_PUSH");

                            targetIntent = new Intent(context, StartActivity.class);
                            targetIntent.putExtra("data", extra);
                        } else {
                            String input = notify.url;
                            if (!input.contains("http://") && !input.contains("https://")) {
                                input = "http://" + input;
                            }
                            Bundle extra = new Bundle();
                            extra.putString("url", input);
                            extra.putString("id", notify.labId);

                            targetIntent = new Intent(context, LaboratoryUrlActivity.class);
                            targetIntent.putExtra("data", extra);
                        }
                        break;

                    // Unlike LAB_PUSH, no id is passed to the screen. After the target is chosen,
                    // the stored rows for this push id are updated in both branches.
                    case "AI_SCREEING_NOTICE":
                        if (!Utils2.isAppAlive(context) || !MainFragmentActivity.isForeground) {
                            String input = notify.url;
                            if (!input.contains("http://") && !input.contains("https://")) {
                                input = "http://" + input;
                            }
                            Bundle extra = new Bundle();
                            extra.putString("url", input);
                            extra.putString("OPEN_VIEW", "AI_SCREEING_NOTICE");

                            targetIntent = new Intent(context, StartActivity.class);
                            targetIntent.putExtra("data", extra);
                        } else {
                            String input = notify.url;
                            if (!input.contains("http://") && !input.contains("https://")) {
                                input = "http://" + input;
                            }

                            Bundle extra = new Bundle();
                            extra.putString("url", input);
                            targetIntent = new Intent(context, MessagesUrlActivity.class);
                            targetIntent.putExtra("data", extra);
                        }

                        // Sets state to 1 on every row stored under notify.pushId. New-message
                        // rows are written with state 0.
                        List<PushNotify> notifications = SessionManager.getInstance().getPushNotifyDao().queryByPushId(notify.pushId);
                        if (notifications.size() > 0) {
                            for (PushNotify notification : notifications) {
                                notification.state = 1;
                                SessionManager.getInstance().getPushNotifyDao().update(notification);
                            }
                        }
                        break;

                    default:
                        // In the background, unknown types open StartActivity with no bundle. In
                        // the foreground, they close other activities and broadcast a switch to
                        // the main screen, or post that intent to the EventBus during AV chat
                        // control.
                        if (!Utils2.isAppAlive(context) || !MainFragmentActivity.isForeground) {
                            Intent mainIntent = new Intent(context, StartActivity.class);

                            targetIntent = mainIntent;
                        } else {
                            Intent toMainIntent = new Intent(BroadcastActions.ACTION_SWITCH_TO_MAIN);

                            //跳转判断
                            if (AVChatHelper.getInstance().isControlEnabled()&& !ConsultationState.inFloatingWindow) {
                                EventBus.getDefault().post(toMainIntent);
                                return;
                            }
                            ActivityManager.getInstance().finishAllExceptMain();
                            context.sendBroadcast(toMainIntent);
                        }
                        break;
                }

                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // activity, and starting an activity from it without this flag throws.
                if (targetIntent != null) {
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(targetIntent);
                }
            }
        } else if ("yunxin_avchat_notify_click".equals(intent.getAction())) {
            // The AV chat payload is only checked for presence, never parsed. In the foreground,
            // this tap has no effect here.
            String payload = intent.getStringExtra("intent_notify_push_payload");
            if (!TextUtils.isEmpty(payload)) {

                if (!Utils2.isAppAlive(context) || !MainFragmentActivity.isForeground) {
                    Intent startIntent = new Intent(context, StartActivity.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startIntent);
                }
            }
        }

    }
}
