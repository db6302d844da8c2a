/*
 * Wraps the NIM AVChat SDK for a multi-party video room and sends the call-signalling custom
 * messages that go with it. createRoom2 and joinRoom both start RTC and a camera capturer through
 * initRtc. createRenderer binds views to participants, startPreview, stopPreview and switchCamera
 * drive the local camera, and leaveRoom leaves and then releases RTC. Each signalling message is
 * an AVChatMsgBean map with a numeric type and a room id, sent through MessageProxy.sendCustom
 * with push text from getPushContent. Static fields track whether RTC is on and which session
 * receives video mute control commands.
 */
package com.garlatro.yunxinkit.avchat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.garlatro.yunxinkit.R;
import com.garlatro.yunxinkit.bean.AVChatExtraBean;
import com.garlatro.yunxinkit.bean.AVChatMsgBean;
import com.garlatro.yunxinkit.bean.Member;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatControlCommand;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoCapturerFactory;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AVChatHelper {

    private static AVChatHelper instance;

    /**
     * Created by initRtc and set to null by releaseRtc; switchCamera acts only while it is set.
     */
    private AVChatCameraCapturer cameraCapturer;

    private AVChatHelper(){
    }

    public static AVChatHelper getInstance(){
        // Checked again inside the lock so that two threads passing the first null test create
        // only one instance.
        if (instance == null){
            synchronized (AVChatHelper.class){
                if (instance == null){
                    instance = new AVChatHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Creates a surface renderer tagged with the account id. It binds as the local render when the
     * account is the logged-in one, otherwise as that account's remote render. Returns null when
     * the SDK setup reports false or throws, so callers must check for null before adding the
     * view.
     */
    public static AVChatSurfaceViewRenderer createRenderer(Context context, String accountId){
        AVChatSurfaceViewRenderer render = new AVChatSurfaceViewRenderer(context);
        render.setId(R.id.id_yunxin_plugin_render);
        render.setTag(accountId);
        boolean ok;
        try {
            ok = TextUtils.equals(accountId,YunXinManager.getAccount()) ?
                    AVChatManager.getInstance().setupLocalVideoRender(render,false, 2)
                    : AVChatManager.getInstance().setupRemoteVideoRender(accountId,render,false, 2);

        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        }
        if (ok){
            return render;
        }
        return null;
    }

    /**
     * Set from enableRtc's result in initRtc and reset to false by releaseRtc; joinRoom reads it
     * to decide whether to start RTC first.
     */
    private static boolean rtcEnabled = false;
    private static boolean controlEnabled = false;
    /**
     * Target of notifyVideoMuteState; setControlTarget sets these to an empty account and session
     * -1 when control is disabled.
     */
    private static String controlAccount;
    private static long controlSessionId;

    // Push text for the message type, empty for types without one
    private static String getPushContent(AVChatMsgBean avChatMsgBean) {
        int contentStrId = 0;
        // Types 1001 to 1008 each select one string resource, and every type matches at most one
        // branch, so the order of the 1007 and 1008 tests has no effect.
        if (avChatMsgBean.type == 1001) {
            contentStrId = R.string.str_yunxin_plugin_push_content_invite;
        } else if (avChatMsgBean.type == 1002) {
            contentStrId = R.string.str_yunxin_plugin_push_content_refuse;
        } else if (avChatMsgBean.type == 1003) {
            contentStrId = R.string.str_yunxin_plugin_push_content_accept_;
        } else if (avChatMsgBean.type == 1004) {
            contentStrId = R.string.str_yunxin_plugin_push_content_inter_invite;
        } else if (avChatMsgBean.type == 1005) {
            contentStrId = R.string.str_yunxin_plugin_push_content_hangup;
        } else if (avChatMsgBean.type == 1006) {
            contentStrId = R.string.str_yunxin_plugin_push_content_busy;
        } else if (avChatMsgBean.type == 1008) {
            contentStrId = R.string.str_yunxin_plugin_push_content_handled;
        }  else if (avChatMsgBean.type == 1007) {
            contentStrId = R.string.str_yunxin_plugin_push_content_exception;
        }
        return contentStrId == 0 ? "" : YunXinManager.getContext().getString(contentStrId);
    }

    /**
     * Sends a type-1008 message with the room id. sendRefuseMessage and sendAcceptMessage address
     * it to the logged-in account itself. Nothing is sent when the account is empty.
     */
    private void sendHandledMessage(final String account, String roomId, RequestCallback2<IMMessage> oneCallback) {
        if (TextUtils.isEmpty(account)) {
            return;
        }
        AVChatMsgBean msg = new AVChatMsgBean();
        msg.type = 1008;
        msg.roomId = roomId;
        String content = getPushContent(msg);
        MessageProxy.getInstance().sendCustom(account,content,false,msg.toMap(),oneCallback);
    }

    /**
     * Sends a type-1002 message to the given account, then a type-1008 message to the logged-in
     * account with no callback, so the given callback reports only the first send.
     */
    public void sendRefuseMessage(final String account, String roomId, RequestCallback2<IMMessage> callback){
        if (TextUtils.isEmpty(account)) {
            return;
        }
        AVChatMsgBean msg = new AVChatMsgBean();
        msg.type = 1002;
        msg.roomId = roomId;
        String content = getPushContent(msg);
        MessageProxy.getInstance().sendCustom(account,content,false,msg.toMap(),callback);
        sendHandledMessage(YunXinManager.getAccount(),roomId,null);
    }

    /**
     * Creates the room with a JSON extra holding the logged-in account as creator, the doctor id
     * and the consultation id. initRtc runs right after the request is issued, not from the
     * callback.
     */
    public void createRoom2(String account,String doctorId,String consultation,AVChatCallback<AVChatChannelInfo> callback){
        AVChatExtraBean extraBean = new AVChatExtraBean();
        extraBean.creator = YunXinManager.getAccount();
        extraBean.applyDoctorId = doctorId;
        extraBean.consultationId = consultation;
        String str = JSON.toJSONString(extraBean);
        AVChatManager.getInstance().createRoom(account,str, true, callback);
        initRtc();
    }

    public void sendInviteMessage(String account,String roomId,String consultationId,
                                  String fromAvatar,String fromName,List<Member> memberList,
                                  RequestCallback2<IMMessage> callback){
        // Sends nothing when the target account or room id is empty, or when the target is the
        // logged-in account itself.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(roomId)) {
            return;
        }
        if (TextUtils.equals(YunXinManager.getAccount(),account)){
            return;
        }
        AVChatMsgBean msg = new AVChatMsgBean();
        msg.type = 1001;
        msg.consultationId = consultationId;
        msg.fromAvatar = fromAvatar;
        msg.fromName = fromName;
        msg.roomId = roomId;
        // The bean holds the caller's list itself, so the field clearing and removal below also
        // change memberList.
        msg.members = memberList;
        // An Iterator is used because removing from the list inside a for-each loop would throw
        // ConcurrentModificationException.
        Iterator<Member> iterator = msg.members.iterator();
        while (iterator.hasNext()){
            Member member = iterator.next();
            // deptName, hName and title are nulled on every member before the list is sent.
            member.deptName = null;
            member.hName = null;
            member.title = null;
            // Members whose id equals the logged-in account are removed; the check is skipped when
            // no account is logged in.
            if (!TextUtils.isEmpty(YunXinManager.getAccount())){
                if (TextUtils.equals(YunXinManager.getAccount(),member.id)){
                    iterator.remove();
                }
            }
        }
        String content = getPushContent(msg);
        // This is the only message here sent with true as sendCustom's third argument.
        MessageProxy.getInstance().sendCustom(account,content,true,msg.toMap(),callback);
    }

    public void setControlTarget(boolean controlEnabled, String account, long sessionId) {
        this.controlEnabled = controlEnabled;
        // When disabled, the account becomes an empty string and the session id -1, so the
        // previous target is not kept.
        controlAccount = controlEnabled ? account : "";
        controlSessionId = controlEnabled ? sessionId : -1;
    }

    public void leaveRoom(String cid,AVChatCallback<Void> callback){
        // releaseRtc runs right after the leave request is issued, not from its callback.
        leaveChannel(cid,callback);
        releaseRtc();
    }

    /**
     * Mirrors sendRefuseMessage with type 1003: the given account gets the accept message and the
     * logged-in account gets a type-1008 message.
     */
    public void sendAcceptMessage(final String account, String roomId, RequestCallback2<IMMessage> callback) {

        if (TextUtils.isEmpty(account)) {
            return;
        }
        AVChatMsgBean msg = new AVChatMsgBean();
        msg.type = 1003;
        msg.roomId = roomId;
        String content = getPushContent(msg);
        MessageProxy.getInstance().sendCustom(account,content,false,msg.toMap(),callback);
        sendHandledMessage(YunXinManager.getAccount(),roomId,null);
    }

    private AVChatManager getAVChatManager(){
        return AVChatManager.getInstance();
    }

    /**
     * Starts RTC first if it is not enabled, then applies the room parameters. If any parameter
     * call throws, it posts the string event init_camera_fail on the default EventBus and returns
     * without joining, so the callback is not called in that case.
     */
    public void joinRoom(String cid,AVChatCallback<AVChatData> callback){
        if (!rtcEnabled){
            initRtc();
        }
        try {
            getAVChatManager().setParameter(AVChatParameters.KEY_AUDIO_REPORT_SPEAKER, true);
            getAVChatManager().setParameter(AVChatParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 0);
            getAVChatManager().setParameter(AVChatParameters.KEY_VIDEO_FIXED_CROP_RATIO, 4);
            getAVChatManager().setParameter(AVChatParameters.KEY_VIDEO_ROTATE_IN_RENDING, true);
            getAVChatManager().setVideoQualityStrategy(false);
        }catch (Exception e){
            e.printStackTrace();
            EventBus.getDefault().post("init_camera_fail");
            return;
        }
        getAVChatManager().joinRoom2(cid, AVChatType.VIDEO,callback);
    }

    /**
     * Sends a type-1006 message; unlike refuse and accept, no type-1008 message follows.
     */
    public void sendBusyMessage(final String account, String roomId, RequestCallback2<IMMessage> callback){

        if (TextUtils.isEmpty(account)) {
            return;
        }
        AVChatMsgBean msg = new AVChatMsgBean();
        msg.type = 1006;
        msg.roomId = roomId;
        String content = getPushContent(msg);
        MessageProxy.getInstance().sendCustom(account,content,false,msg.toMap(),callback);
    }

    /**
     * Enables RTC and video, then creates the camera capturer and hands it to the SDK. Exceptions
     * are printed and swallowed. If enableRtc throws, rtcEnabled keeps its previous value; if a
     * later step throws, rtcEnabled may be true while cameraCapturer is not set.
     */
    public void initRtc(){
        try {
            rtcEnabled = getAVChatManager().enableRtc();
            getAVChatManager().enableVideo();
            cameraCapturer = AVChatVideoCapturerFactory.createCameraCapturer();
            getAVChatManager().setupVideoCapturer(cameraCapturer);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isRtcEnabled() {
        return rtcEnabled;
    }

    public void leaveChannel(String channelId,AVChatCallback<Void> callback){
        getAVChatManager().leaveRoom2(channelId,callback);
    }

    /**
     * Sends a type-1004 message with the room id to the given account.
     */
    public void sendInterInviteMessage(final String account, String roomId, RequestCallback2<IMMessage> callback){
        AVChatMsgBean msg = new AVChatMsgBean();
        msg.type = 1004;
        msg.roomId = roomId;
        String content = getPushContent(msg);
        MessageProxy.getInstance().sendCustom(account,content,false,msg.toMap(),callback);
    }

    public void startPreview(){
        // Unmuting goes with starting preview, and stopPreview reverses both.
        getAVChatManager().muteLocalVideo(false);
        getAVChatManager().startVideoPreview();
    }

    /**
     * Sends a type-1007 message; nothing is sent when the account is empty.
     */
    public void sendExceptionMessage(final String account, String roomId, RequestCallback2<IMMessage> oneCallback) {
        if (TextUtils.isEmpty(account)) {
            return;
        }
        AVChatMsgBean msg = new AVChatMsgBean();
        msg.type = 1007;
        msg.roomId = roomId;
        String content = getPushContent(msg);
        MessageProxy.getInstance().sendCustom(account,content,false,msg.toMap(),oneCallback);
    }

    public void stopPreview(){
        getAVChatManager().muteLocalVideo(true);
        getAVChatManager().stopVideoPreview();
    }

    // NOTIFY_VIDEO_OFF when the local video is muted, NOTIFY_VIDEO_ON otherwise
    public void notifyVideoMuteState(){
        // Reads the mute state at send time. The failure and exception handlers read it again, so
        // a resend carries the state current at that moment.
        boolean muted = getAVChatManager().isLocalVideoMuted();
        Log.d("AVChatManager", "notifyVideo muted : " + muted);
        byte command = muted ? AVChatControlCommand.NOTIFY_VIDEO_OFF : AVChatControlCommand.NOTIFY_VIDEO_ON;
        // Uses controlSessionId from setControlTarget, which is -1 when control is disabled.
        getAVChatManager().sendControlCommand(controlSessionId, command, new AVChatCallback() {
            @Override
            public void onSuccess(Object result) {

            }

            @Override
            public void onFailed(int code) {
                boolean muted = getAVChatManager().isLocalVideoMuted();
                Log.d("AVChatManager", "onFailed !!! code:" + code + " resend notifyVideo muted : " + muted);
                byte command = muted ? AVChatControlCommand.NOTIFY_VIDEO_OFF : AVChatControlCommand.NOTIFY_VIDEO_ON;
                // The resend passes a null callback, so a failed command is resent at most once.
                getAVChatManager().sendControlCommand(controlSessionId, command, null);
            }

            @Override
            public void onException(Throwable exception) {
                boolean muted = getAVChatManager().isLocalVideoMuted();
                Log.d("AVChatManager", "onException !!! resend notifyVideo muted : " + muted);
                byte command = muted ? AVChatControlCommand.NOTIFY_VIDEO_OFF : AVChatControlCommand.NOTIFY_VIDEO_ON;
                getAVChatManager().sendControlCommand(controlSessionId, command, null);
            }
        });
    }

    /**
     * Stops preview and disables RTC. rtcEnabled is set to false after the try block, so it is
     * cleared even if the SDK calls throw.
     */
    public void releaseRtc(){
        try {
            getAVChatManager().stopVideoPreview();
            getAVChatManager().disableRtc();
            cameraCapturer = null;
        } catch (Exception e){
            e.printStackTrace();
        }
        rtcEnabled = false;
    }

    public void switchCamera() {
        // Does nothing until initRtc creates a capturer and after releaseRtc clears it.
        if (cameraCapturer != null){
            cameraCapturer.switchCamera();
        }
    }

    public String getControlAccount() {
        return controlAccount;
    }

    public boolean isControlEnabled() {
        return controlEnabled;
    }
}
