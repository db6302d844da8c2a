/*
 * Holds the state of one video consultation call in static fields shared by every caller, and
 * reset() returns it all to defaults and removes the SDK observers. observeCallState registers
 * observers that, while callActive is true, keep joinedAccounts, pendingJoiners, dotAnimators,
 * pickedDoctors and videoStates in step with members joining, leaving or switching video. When a
 * remote member with a view leaves and too few members remain, onUserLeave runs the end sequence.
 * It posts RING_STOP_AVCHAT, reports invites that never connected, inserts an end tip into the
 * chat, tells the server, clears the control target and submits leaving the room.
 */
package com.ralvilin.doctor.activity.consultation_info.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.garlatro.yunxinkit.avchat.AVChatHelper;
import com.garlatro.yunxinkit.avchat.YunXinManager;
import com.garlatro.yunxinkit.bean.AVChatMsgBean;
import com.garlatro.yunxinkit.bean.Member;
import com.garlatro.yunxinkit.util.AVChatStateAdapter;
import com.garlatro.yunxinkit.util.MemberCache;
import com.garlatro.yunxinkit.util.SimpleCallback;
import com.ralvilin.doctor.activity.consultation_info.helper.DotAnimator;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.app.LoginTaskManager;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.ParamsBuilder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.TimeFormatter;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback2;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatControlCommand;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 视频会诊全局状态
 */

public class ConsultationState {
    private static Logger logger = LoggerFactory.getLogger(ConsultationState.class);
    // 为true时信令监听才有效
    public static boolean callActive = false;
    // 会诊id
    public static String consultationId;
    public static String roomId;
    public static String channelName;
    public static String inviterAccount;

    public static boolean preferVideo;
    public static boolean isHost;
    public static String invitePayload;
    public static String ringTag;
    public static String inviteId;

    public static boolean memberConnected = false;
    // 会诊开始时间，重置时为0
    public static long callStartTime;
    public static boolean inviteAccepted = false;
    // 会诊总时长
    public static int callDuration = 1;
    // 用于存放所有通话人视频的布局视图
    public static Map<String, View> memberViews = new HashMap<>();
    public static List<DoctorInfoBean> doctors = new ArrayList<>();
    public static List<DoctorInfoBean> pickedDoctors  = new ArrayList<>();
    // 已加入房间医生account
    public static List<String> joinedAccounts = new ArrayList<>();
    // 医生视频开关状态
    public static Map<String, Boolean> videoStates = new HashMap<>();
    /**
     * An entry is removed when that member leaves.
     */
    public static List<String> pendingJoiners = new ArrayList<>();
    public static MemberCache memberCache;

    // 用于获取id所对应的医生信息
    public static DoctorInfoBean findDoctor(String account){
        // Accounts have the form doctorId_hospitalId; returns the first doctor whose pair matches,
        // or null when none does or the list is empty.
        if (!doctors.isEmpty()){
            Iterator<DoctorInfoBean> iterator = doctors.iterator();
            while (iterator.hasNext()) {
                DoctorInfoBean doctorInfoBean = iterator.next();
                if (TextUtils.equals(account, doctorInfoBean.id + "_" + doctorInfoBean.hospital.id)){
                    return doctorInfoBean;
                }
            }
        }
        return null;
    }

    public static DoctorInfoBean selfDoctor;

    /**
     * Keyed by account. An animator is stopped and removed when its member joins, and removed
     * without stopping when the member leaves.
     */
    public static Map<String, DotAnimator> dotAnimators = new HashMap<>();

    private static Observer<AVChatControlEvent> controlObserver;

    public static AVChatMsgBean inviteData;

    private static AVChatStateObserver stateObserver;

    // 通话界面是否已缩为悬浮窗
    public static boolean inFloatingWindow = false;
    // 通话界面是否已显示（已接通）
    public static boolean avChatUiVisible = false;
    // 大窗口显示的账号
    public static String fullScreenAccount;
    public static String titleName;
    // 房间创建者账号，及本端是否为创建者
    public static String creatorAccount;
    public static boolean isCreator = false;
    // 会诊申请医生账号（doctorId_hospitalId）
    public static String applyDoctorId;
    public static String selfAccount;

    /**
     * While the call screen's own observers are detached (floating window), the observers here
     * take over and their callbacks are honoured.
     */
    public static void setObserverDetached(boolean detached) {
        // callActive gates every observer callback below. Passing false unregisters both observers
        // but keeps their references.
        callActive = detached;
        observeCallState(detached);
    }

    /**
     * Returns every field to its start value: preferVideo goes back to true, and callDuration to
     * 1, which saveCallEndRecord treats as no duration. selfDoctor and the memberCache instance
     * are kept; the cache is only emptied.
     */
    public static void reset() {
        consultationId = null;
        roomId = null;
        channelName = null;
        inviterAccount = null;
        preferVideo = true;
        isHost = false;
        invitePayload = null;
        ringTag = null;
        callStartTime = 0;
        memberViews.clear();
        dotAnimators.clear();
        memberConnected = false;
        inviteAccepted = false;
        callDuration = 1;
        doctors.clear();
        pickedDoctors.clear();
        inviteData = null;
        if (memberCache != null) {
            memberCache.clear();
        }
        joinedAccounts.clear();
        inviteId = null;
        videoStates.clear();
        callActive = false;
        pendingJoiners.clear();
        inFloatingWindow = false;
        avChatUiVisible = false;
        fullScreenAccount = null;
        titleName = null;
        creatorAccount = null;
        isCreator = false;
        applyDoctorId = null;
        selfAccount = null;
        // 取消通话状态监听
        if (stateObserver != null) {
            // Unregistering and nulling both observers means a later observeCallState(true) starts
            // with new ones and a fresh stats counter.
            AVChatManager.getInstance().observeAVChatState(stateObserver, false);
            stateObserver = null;
        }
        // 取消控制信令监听
        if (controlObserver != null) {
            AVChatManager.getInstance().observeControlNotification(controlObserver, false);
            controlObserver = null;
        }
    }

    // 注册或取消通话状态及控制指令监听
    public static void observeCallState(boolean b) {
        // Any earlier observer is unregistered before its replacement is made, so this class keeps
        // at most one of each registered with AVChatManager.
        if (b) {
            if (stateObserver != null) {
                AVChatManager.getInstance().observeAVChatState(stateObserver, false);
            }
            stateObserver = new AVChatStateAdapter() {
                // Counts per observer instance, so it restarts at 0 whenever
                // observeCallState(true) builds a new observer.
                private int sessionStatsCount = 0;

                @Override
                public void onSessionStats(AVChatSessionStats sessionStats) {
                    if (!callActive) {
                        logger.debug("非法响应 onSessionStats");
                        return;
                    }
                    sessionStatsCount += 1;
                    if (sessionStatsCount % 3 == 0) {
                        // 每收到3个onSessionStats才通知一次
                        AVChatHelper.getInstance().notifyVideoMuteState();
                    }
                }

                @Override
                public void onUserJoined(String account) {
                    if (!callActive) {
                        logger.debug("非法响应 onUserJoined: " + account);
                        return;
                    }
                    logger.debug("onUserJoined: " + account);
                    // Keeps the list free of duplicates when the same join is reported twice.
                    if (!joinedAccounts.contains(account)) {
                        joinedAccounts.add(account);
                    }
                    // A joined member no longer needs its waiting animation, so the animation is
                    // stopped and dropped.
                    DotAnimator dotAnimator = dotAnimators.get(account);
                    if (dotAnimator != null) {
                        dotAnimator.stop();
                        dotAnimators.remove(account);
                    }
                }

                @Override
                public void onUserLeave(String account, int event) {
                    if (!callActive) {
                        logger.debug("非法响应 onUserLeave: " + account);
                        return;
                    }
                    logger.debug("onUserLeave: " + account);

                    // Our own leave is ignored; only remote members change the lists.
                    if (TextUtils.equals(account, YunXinManager.getAccount())) {
                        return;
                    }
                    dotAnimators.remove(account);
                    pendingJoiners.remove(account);
                    Member member = memberCache.findMember(account);
                    // Falls back to "..." when the member or its name is unknown.
                    String name = member != null && member.name != null ? member.name : "...";
                    Toast.makeText(App.getInstance(), name + "结束了通话", Toast.LENGTH_LONG).show();
                    // 移除已接听列表里对应的医生
                    for (Iterator<DoctorInfoBean> iterator = pickedDoctors.iterator(); iterator.hasNext(); ) {
                        DoctorInfoBean doctorInfoBean = iterator.next();
                        // Matches the member id against doctorId_hospitalId, the same key
                        // findDoctor uses; if the member is unknown, nothing is removed.
                        if (member != null && TextUtils.equals(member.id, doctorInfoBean.id + "_" + doctorInfoBean
                            .hospital.id)) {
                            logger.debug("remove picked " + member.name);
                            iterator.remove();
                        }
                    }
                    memberCache.onMemberLeft(account);
                    if (videoStates.containsKey(account)) {
                        videoStates.remove(account);
                    }
                    if (joinedAccounts.contains(account)) {
                        joinedAccounts.remove(account);
                    }
                    // The end check runs only for a member that had a view. Example: if after
                    // removal memberViews has 1 entry, joinedAccounts is empty and pickedDoctors
                    // has at most 1, the call is over; with 2 views left it just returns.
                    if (memberViews.containsKey(account)) {
                        memberViews.remove(account);
                        if (memberViews.size() > 1  || joinedAccounts.size() >= 1 ||
                            pickedDoctors.size() > 1) {
                            return;
                        }
                        // Stops any ringing through the event bus before the reports and the room
                        // leave.
                        EventBus.getDefault().post("RING_STOP_AVCHAT");

                        reportFailedInvites();
                        saveCallEndRecord();
                        notifyLeaveVideoCall();
                        AVChatHelper.getInstance().setControlTarget(false, "", 1L);
                        LoginTaskManager.getInstance().submitLeaveRoom();
                    }
                }
            };
            AVChatManager.getInstance().observeAVChatState(stateObserver, true);

            if (controlObserver != null) {
                AVChatManager.getInstance().observeControlNotification(controlObserver, false);
            }
            // 监听点对点控制指令
            controlObserver = new Observer<AVChatControlEvent>() {
                @Override
                public void onEvent(AVChatControlEvent AVChatControlEvent) {
                    handleControlEvent(AVChatControlEvent);
                }

                private void handleControlEvent(AVChatControlEvent controlEvent) {
                    String account = controlEvent.getAccount();
                    // Only video on and off commands are tracked, and callActive is checked only
                    // for those two; other commands are ignored.
                    switch (controlEvent.getControlCommand()) {
                        case AVChatControlCommand.NOTIFY_VIDEO_ON:
                            if (!callActive) {
                                logger.debug("非法响应 NOTIFY_VIDEO_ON: " + account);
                                return;
                            }
                            logger.debug("打开了视频:" + account);
                            // true means the member's camera is on; the entry is removed when the
                            // member leaves.
                            videoStates.put(account, true);
                            break;
                        case AVChatControlCommand.NOTIFY_VIDEO_OFF:
                            if (!callActive) {
                                logger.debug("非法响应 NOTIFY_VIDEO_OFF: " + account);
                                return;
                            }
                            logger.debug("关闭了视频:" + account);
                            videoStates.put(account, false);
                            break;
                        default:
                            break;
                    }
                }
            };
            AVChatManager.getInstance().observeControlNotification(controlObserver, true);
        } else {
            // Unregisters but keeps the references, so a later true call unregisters them again
            // before replacing them.
            if (stateObserver != null) {
                AVChatManager.getInstance().observeAVChatState(stateObserver, false);
            }
            if (controlObserver != null) {
                AVChatManager.getInstance().observeControlNotification(controlObserver, false);
            }
        }
    }

    private static void notifyLeaveVideoCall(){
        // Sent only when there is a consultation id, and the reply is ignored either way.
        if (!TextUtils.isEmpty(consultationId)){
            String leaveVideoPath = "https://api.consult.example/app/consultation/action";
            HttpClient2.request(App.getInstance(), leaveVideoPath, new ParamsBuilder().put
                    ("consultationId", consultationId + "").put("type", "LEAVE_VIDEO_CALL").getParams(),
                    new ResponseCallback2<String>() {
                        @Override
                        public void onFailed(int code) {
                            // do nothing
                        }

                        @Override
                        public void onSuccess(String data) {

                        }
                    });
        }
    }

    private static void saveCallEndRecord() {
        String tipContent;
        // The host's tip shows the duration only once another member connected. An invitee's tip
        // shows it only when callDuration is above its reset value of 1.
        if (isHost) {
            if (memberConnected) {
                tipContent = "视频通话结束" + ":" + TimeFormatter.formatDuration(callDuration);
            } else {
                tipContent = "视频通话结束";
            }
        } else {
            if (callDuration > 1) {
                tipContent = "视频通话结束" + ":" + TimeFormatter.formatDuration(callDuration);
            } else {
                tipContent = "视频通话结束";
            }
        }
        String consultationIdString = consultationId + "";
        // Finds ward rows for this consultation. The tip goes into the first row's conversation,
        // and a refresh broadcast carries the id under "data"; with no row, nothing is written.
        List<Ward> contacts = SessionManager.getDataManager().getWardDao().queryByConsultationId(consultationIdString);
        if (contacts.size() > 0) {
            // 插入聊天提示
            ChatMessageManager.getInstance().insertTipNow(contacts.get(0).getConversationId(), tipContent);
            Intent note = new Intent(BroadcastActions.ACTION_REFRESH_IM);
            Bundle bundle = new Bundle();
            bundle.putString("consultationId", consultationIdString);
            note.putExtra("data", bundle);
            App.getInstance().sendBroadcast(note);
        }

    }

    private static void reportFailedInvites() {
        // Only the host reports, and only when some members are still listed as waiting.
        if (isHost && memberCache != null && memberCache.getWaitingMembers() != null &&
            memberCache.getWaitingMembers().size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (Member member : memberCache.getWaitingMembers()) {
                // 这里记录的是最终都没有被邀请成功的
                if (memberCache.getJoinedMembers().contains(member)) {
                    // 跳过已加入的
                    continue;
                }

                if (TextUtils.equals(YunXinManager.getAccount(), member.id)) {
                    // 跳过自己
                    continue;
                } else {
                    // Expects member ids as doctorId_hospitalId; each becomes one JSON object
                    // followed by a comma.
                    String[] account = member.id.split("_");
                    builder.append("{\"doctorId\":\"").append(account[0]).append("\",\"hospitalId" +
                            "\":\"").append(account[1]).append("\"},");
                    // 在上报之前先发中断邀请
                    AVChatHelper.getInstance().sendInterInviteMessage(member.id, roomId, new SimpleCallback<IMMessage>() {
                        @Override
                        public void onFinished() {
                            // When the first send finishes, this logs it as failed and sends the
                            // interrupt once more with no callback.
                            logger.debug("中断视频邀请id《{}》，name《{}》失败", member.id, member.name);
                            AVChatHelper.getInstance().sendInterInviteMessage(member.id, roomId, null);
                        }
                    });
                }
            }
            // Wraps the objects in brackets and drops the trailing comma. Example: members 12_3
            // and 45_6 give
            // [{"doctorId":"12","hospitalId":"3"},{"doctorId":"45","hospitalId":"6"}]. If every
            // waiting member was skipped, doctors is sent as an empty string.
            if (builder.length() > 0) {
                builder.insert(0, "[");
                builder.deleteCharAt(builder.lastIndexOf(","));
                builder.append("]");
            }
            // The report is skipped when there is no consultation id, and its reply is ignored.
            if (!TextUtils.isEmpty(consultationId)) {
                String reportPath = "https://api.consult.example/app/consultation/video-failed";
                HttpClient2.request(App.getInstance(), reportPath, new ParamsBuilder().put
                        ("consultationId", consultationId + "").put("doctors", builder.toString
                        ()).getParams(), new ResponseCallback2<String>() {
                    @Override
                    public void onSuccess(String data) {

                    }

                    @Override
                    public void onFailed(int errCode) {
                    }
                });
            }
        }
    }
}
