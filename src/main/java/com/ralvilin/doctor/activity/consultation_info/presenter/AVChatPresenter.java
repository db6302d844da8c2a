/*
 * Drives the video consultation call screen for AVChatActivity: it handles the screen's clicks and
 * toggles, creates or joins the call room through AVChatHelper, sends invite, accept, refuse and
 * interrupt notices as IM messages, and reports each call step to the consultation HTTP endpoints.
 * Nearly all call state lives in the static ConsultationState, which the activity reads too, so
 * values written here outlive this presenter. initIntent must run first, since it fills
 * selfDoctor, memberCache, isHost and, for an invitee, roomId. A host then goes createRoom,
 * joinRoom, onRoomJoined, inviteCallMembers, while an invitee goes pick-up click, acceptInvite,
 * joinRoom. hangUp closes the call, and the instance flags choose between a short reset and full
 * reporting with a chat tip.
 */
package com.ralvilin.doctor.activity.consultation_info.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.garlatro.yunxinkit.avchat.AVChatCallbackAdapter;
import com.garlatro.yunxinkit.avchat.AVChatHelper;
import com.garlatro.yunxinkit.avchat.RequestCallback2;
import com.garlatro.yunxinkit.avchat.YunXinManager;
import com.garlatro.yunxinkit.bean.AVChatExtraBean;
import com.garlatro.yunxinkit.bean.AVChatMsgBean;
import com.garlatro.yunxinkit.bean.Member;
import com.garlatro.yunxinkit.sound.SoundPlayer;
import com.garlatro.yunxinkit.util.MemberCache;
import com.garlatro.yunxinkit.util.SimpleCallback;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.adapter.ConsultationState;
import com.ralvilin.doctor.activity.consultation_info.view.AVChatActivity;
import com.ralvilin.doctor.activity.consultation_info.view.AddDoctor2AVChatActivity;
import com.ralvilin.doctor.activity.contacts.bean.ContactBeanWrapper;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.app.LoginTaskManager;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.ParamsBuilder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.TimeFormatter;
import com.ralvilin.doctor.utils.http.ErrorResponseCallback;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.JsonCallback;
import com.ralvilin.doctor.utils.http.ResponseCallback;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AVChatPresenter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set by handUp and cleared by acceptInvite; on the invitee side hangUp uses it to pick the
     * "no pick up" tip text whatever the call duration.
     */
    private boolean callRejected = false;
    /**
     * Set when the room is missing, room creation is denied, or markRoomAborted is called; hangUp
     * then only stops sound, resets ConsultationState and clears the control target, skipping
     * reports and the chat tip.
     */
    private boolean roomAborted = false;
    /**
     * Makes initIntent run its body once per presenter, so a second delivery of the intent cannot
     * overwrite the shared state built by the first.
     */
    private boolean intentInitialized = false;
    private AVChatActivity activity;

    public AVChatPresenter(AVChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Works only when the camera is off (isCameraOn() is false). The button is disabled for 1000 ms so repeated taps
     * are ignored.
     */
    private void onSwitchCameraClick(final View v) {
        if (!activity.isCameraOn()) {
            v.setEnabled(false);
            activity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 1000);
            AVChatHelper.getInstance().switchCamera();
        }
    }

    /**
     * Sends the accept message to this device's own IM account, not to the inviter, carrying the
     * current roomId; acceptInvite calls it.
     */
    private void sendSelfNotice(RequestCallback2<IMMessage> callback) {
        AVChatHelper.getInstance().sendAcceptMessage(YunXinManager.getAccount(), ConsultationState.roomId, callback);
    }

    /**
     * Sends a refuse message for the current roomId to one account; handUp calls it once for each
     * member listed in the received invite.
     */
    private void sendNoticeToAccount(String account, RequestCallback2<IMMessage> callback) {
        AVChatHelper.getInstance().sendRefuseMessage(account, ConsultationState.roomId, callback);
    }

    /**
     * Reports one call step (CREATE_VIDEO_ROOM, JOIN_VIDEO_CALL, INVITE_VIDEO_CALL,
     * INVITE_DOCTOR_CALL or LEAVE_VIDEO_CALL) with an optional doctor JSON array string. Nothing
     * is sent while consultationId is empty, and only a success is logged; there is no resend.
     */
    private void postConsultationAction(final String type, String doctors) {
        if (!TextUtils.isEmpty(ConsultationState.consultationId)) {
            HttpClient2.post(activity, "https://api.consult.example/app/consultation/action",
                    new ParamsBuilder()
                            .put("consultationId", ConsultationState.consultationId + "")
                            .put("type", type)
                            .put("doctorArray", doctors)
                            .getParams(), new JsonCallback<JSONObject>(activity) {
                        @Override
                        public void onSuccess(JSONObject response) {
                            AVChatActivity.logger.debug("上报视频成功《{}》", type);
                        }
                    });
        }
    }


    /**
     * Each invitee receives the whole dataList along with the room id, consultation id and this
     * doctor's name and avatar, so selfDoctor must already be set by initIntent.
     */
    private void sendGroupInvite(String account, List<Member> dataList, RequestCallback2<IMMessage> callback) {
        AVChatHelper.getInstance().sendInviteMessage(account,
                ConsultationState.roomId, ConsultationState.consultationId,
                ConsultationState.selfDoctor.iconurl, ConsultationState.selfDoctor.name,
                dataList, callback);
    }

    /**
     * With a memberId, only that member is filled in from the fetched list. With an empty
     * memberId, the full member list and the applying doctor are rebuilt. A null response or an
     * empty doctor list changes nothing except maxAvChatDoctors.
     */
    private void loadDoctorGroup(final String memberId) {
        // The fetch needs a consultation id; without one, placeholder members created by getMember
        // keep their placeholder data.
        if (!TextUtils.isEmpty(ConsultationState.consultationId)) {
            AVChatActivity.logger.debug("asyncDoctorGroupData " + memberId);
            HttpClient2.get(activity, "https://api.consult.example/app/consultation/get-doctors",
                    new ParamsBuilder().put("consultationId", ConsultationState.consultationId)
                    .getParams(), new ResponseCallback(activity) {

                @Override
                public void onFailure(int errorCode) {
                    super.onFailure(errorCode);
                }

                @Override
                public void onResponse(Object obj) {
                    onDoctorsLoaded((ContactBeanWrapper) obj);
                }

                private void onDoctorsLoaded(ContactBeanWrapper data) {
                    if (data != null) {
                        // maxAvChatDoctors is overwritten from doctorVideoNum on every non-null
                        // response, even when the doctor list is empty.
                        SessionManager.maxAvChatDoctors = data.doctorVideoNum;
                        if (data.doctors != null && !data.doctors.isEmpty()) {
                            ConsultationState.doctors.clear();
                            ConsultationState.doctors.addAll(data.doctors);
                            // The fetched list is stored under consultationId, which is where
                            // openAddDoctor and the invitee branch of initIntent read it back.
                            SessionManager.getDataManager().getDoctorGroupDao().saveDoctors(ConsultationState.doctors, ConsultationState.consultationId);
                            if (!TextUtils.isEmpty(memberId)) {
                                DoctorInfoBean tempDoctor = null;
                                for (DoctorInfoBean doctorInfo : ConsultationState.doctors) {
                                    // Member ids have the form "<doctorId>_<hospitalId>"; doctor
                                    // id 12 at hospital 3 gives "12_3".
                                    if (TextUtils.equals(memberId, doctorInfo.id + "_" + doctorInfo.hospital.id)) {
                                        tempDoctor = doctorInfo;
                                        break;
                                    }
                                }
                                if (tempDoctor != null) {
                                    // getMember returns the cached placeholder; its fields are set
                                    // here directly from the matched doctor and the activity is
                                    // told to redraw that member.
                                    Member member = getMember(memberId);
                                    member.temp = false;
                                    member.name = tempDoctor.name;
                                    member.avatar = tempDoctor.iconurl;
                                    if (!ConsultationState.pickedDoctors.contains(tempDoctor)) {
                                        ConsultationState.pickedDoctors.add(tempDoctor);
                                        AVChatActivity.logger.debug("add picked " + tempDoctor.name);
                                    }
                                    activity.refreshMemberInfo(memberId);
                                }
                            } else {
                                List<Member> memberList = new ArrayList<>();
                                if (!ConsultationState.doctors.isEmpty()) {
                                    for (DoctorInfoBean doctorInfo : ConsultationState.doctors) {
                                        Member member = new Member();
                                        member.name = doctorInfo.name;
                                        member.id = doctorInfo.id + "_" + doctorInfo.hospital.id;
                                        member.avatar = doctorInfo.iconurl;
                                        member.hName = doctorInfo.hospital.name;
                                        member.title = doctorInfo.title;
                                        memberList.add(member);
                                    }
                                }
                                ConsultationState.memberCache.setAllMembers(memberList);
                                // The first doctor in the returned list is taken as the applying
                                // doctor, in the same "<id>_<hospitalId>" form.
                                ConsultationState.applyDoctorId = data.doctors.get(0).id + "_" + data.doctors.get(0).hospital.id;
                                // The visibility change goes through the activity's handler; the
                                // add-doctor button is shown only when the signed-in user id
                                // differs from the applying doctor id.
                                activity.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.setAddDoctorVisible(!TextUtils.equals(SessionManager.userId, ConsultationState.applyDoctorId));

                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    private void joinRoom() {
        // Turns on the activity's call-state observer before the join request is made.
        activity.observeAVChatState2(true);
        AVChatHelper.getInstance().joinRoom(ConsultationState.roomId, new AVChatCallback<AVChatData>() {
            @Override
            public void onSuccess(AVChatData avChatData) {
                // On success the join is reported, and the room and chat id become the control
                // target that createRoom checks through isControlEnabled and that hangUp clears.
                postConsultationAction("JOIN_VIDEO_CALL", "");
                AVChatHelper.getInstance().setControlTarget(true, ConsultationState.roomId, avChatData.getChatId());
                AVChatActivity.logger.debug("joinRoom -- onSuccess " + ConsultationState.roomId + "  " + avChatData.getExtra());
                try {
                    // The room's extra JSON names the creator, the applying doctor and the
                    // consultation. If parsing throws, including on a null result, this device
                    // counts as creator and the other fields keep their earlier values.
                    AVChatExtraBean extra = JsonUtils2.fromJson(avChatData.getExtra(), AVChatExtraBean.class);
                    ConsultationState.isCreator = TextUtils.equals(extra.creator, YunXinManager.getAccount());
                    ConsultationState.applyDoctorId = extra.applyDoctorId;
                    ConsultationState.creatorAccount = extra.creator;
                    ConsultationState.consultationId = extra.consultationId;
                } catch (Exception e) {
                    e.printStackTrace();
                    ConsultationState.isCreator = true;
                }
                onRoomJoined();
                // The doctor group is fetched when no applying doctor is known yet, or when an
                // invitee has no cached doctors for this consultation.
                if (TextUtils.isEmpty(ConsultationState.applyDoctorId)||
                        (!ConsultationState.isHost && ConsultationState.doctors.size() <= 0))
                    loadDoctorGroup("");
            }

            @Override
            public void onFailed(int i) {
                AVChatActivity.logger.debug("joinRoom -- onFailed -- " + i);
                // A missing room means the call ended before joining; roomAborted makes a later
                // hangUp take the short cleanup path.
                if (i == YunXinManager.RoomErrorCode.ROOM_NOT_EXISTS.getCode()) {
                    Toast.makeText(activity, "视频通话已取消", Toast.LENGTH_LONG).show();
                    roomAborted = true;
                    activity.finish();
                } else if(i == 9)
                    EventBus.getDefault().post("init_camera_fail");
                else
                    EventBus.getDefault().post("event_bus_feedback_failed");
                // Every join failure and exception clears the control target, so the next
                // createRoom does not try to leave this room first.
                AVChatHelper.getInstance().setControlTarget(false, "", 1L);
            }

            @Override
            public void onException(Throwable throwable) {
                AVChatActivity.logger.debug("joinRoom -- onException");
                EventBus.getDefault().post("event_bus_feedback_exception");
                AVChatHelper.getInstance().setControlTarget(false, "", 1L);
            }
        });
    }

    private void onRoomJoined() {
        // With no IM account, the account is rebuilt from selfDoctor in the same
        // "<id>_<hospitalId>" form used for member ids.
        if (TextUtils.isEmpty(YunXinManager.getAccount())) {
            AVChatActivity.logger.debug("FUCK!!! YunXin.getAccount() == null!!!!");
            YunXinManager.setAccount(ConsultationState.selfDoctor.id + "_" + ConsultationState.selfDoctor.hospital.id);
        }
        activity.hideInviteUI();
        ConsultationState.selfAccount = YunXinManager.getAccount() + "";
        if (ConsultationState.isHost) {
            // The host sees the waiting UI; its flag is true when at most two doctors are picked,
            // and the self doctor can be one of them.
            activity.showWaitAcceptUI(ConsultationState.pickedDoctors.size() <= 2);
        }
        activity.showRender(YunXinManager.getAccount());
        // Marking self as joined before inviteCallMembers lets later joined checks exclude this
        // device.
        ConsultationState.memberCache.onMemberJoined(YunXinManager.getAccount());
        inviteCallMembers();
    }

    private void inviteCallMembers() {
        // Only the host sends invites, and only to waiting members other than self. Members "12_3"
        // and "40_7" give [{"doctorId":"12","hid":"3"},{"doctorId":"40","hid":"7"}]; the trailing
        // comma is removed only when someone was added, so no invitees reports "[]".
        if (ConsultationState.isHost) {
            final List<Member> dataList = new ArrayList<>();
            StringBuilder builder = new StringBuilder("[");
            for (final Member member : ConsultationState.memberCache.getWaitingMembers()) {
                if (!TextUtils.equals(ConsultationState.selfDoctor.id + "_" + ConsultationState.selfDoctor.hospital.id, member.id)) {
                    dataList.add(member);
                    AVChatActivity.logger.debug("invite:" + member.name);
                    // Every waiting member id must contain an underscore, otherwise strings[1]
                    // throws.
                    String strings[] = member.id.split("_");
                    builder.append("{\"doctorId\":\"").append(strings[0]).append("\",\"hid\":\"").append(strings[1]).append("\"},");
                }
            }
            if (!dataList.isEmpty())
                builder.deleteCharAt(builder.lastIndexOf(","));
            postConsultationAction("INVITE_DOCTOR_CALL", builder.append("]").toString());
            for (final Member member : dataList) {
                // When the first send's callback reaches onFinished, the invite is sent once more
                // with no callback, so each member gets at most one resend.
                sendGroupInvite(member.id, dataList, new SimpleCallback<IMMessage>() {
                    @Override
                    public void onFinished() {
                        AVChatActivity.logger.debug("第一次邀请id《{}》，name《{}》失败", member.id, member.name);
                        sendGroupInvite(member.id, dataList, null);
                    }
                });
            }
        }
        // Host and invitee both put every waiting member except self on screen.
        for (Member member : ConsultationState.memberCache.getWaitingMembers()) {
            if (!TextUtils.equals(member.id, ConsultationState.selfDoctor.id + "_" + ConsultationState.selfDoctor.hospital.id))
                activity.addMember(member);
        }
    }

    private void checkOverlayPermission() {
        // From API 23 a floating window needs the overlay permission. Without it a non-cancelable
        // dialog offers Cancel or the system settings page for this package, and the window is not
        // shown in either case; below API 23 it is shown directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {
                new AlertDialog.Builder(activity, R.style.AppCompatDialogStyle)
                        .setTitle(activity.getString(R.string.title_permissions_request))
                        .setMessage(activity.getString(R.string.floating_window_step))
                        .setCancelable(false)
                        .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(activity.getString(R.string.btn_go_setting), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //启动Activity让用户授权
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                                // Request code 10111 differs from 187, the only code
                                // onActivityResult acts on.
                                activity.startActivityForResult(intent, 10111);
                                dialog.dismiss();
                            }
                        }).show();
            } else {
                activity.showFloatingWindow();
            }
        } else {
            activity.showFloatingWindow();
        }
    }

    private void openAddDoctor() {
        // The doctor list is reloaded from the stored group for this consultation before it is
        // passed to the picker.
        ConsultationState.doctors.clear();
        SessionManager.getDataManager().getDoctorGroupDao().getDoctors(ConsultationState.consultationId);
        List<DoctorInfoBean> doctors = SessionManager.getDataManager().getDoctorGroupDao().getDoctors(ConsultationState.consultationId);
        ConsultationState.doctors.addAll(doctors);
        Intent intent = new Intent(activity, AddDoctor2AVChatActivity.class);
        intent.putExtra("doctor_info", ConsultationState.selfDoctor);
        intent.putExtra("doctor_list", (Serializable) ConsultationState.doctors);
        intent.putExtra("consultationId", ConsultationState.consultationId);
        intent.putExtra("type", "yunxin");

        // Picked doctors who have not joined the call are removed, matched by a Member that
        // carries only the id, and the self doctor is then added back if missing. The picker
        // receives the trimmed list as already picked.
        Iterator<DoctorInfoBean> iterator = ConsultationState.pickedDoctors.iterator();
        while (iterator.hasNext()) {
            DoctorInfoBean doctorInfo = iterator.next();
            Member member = new Member();
            member.id = doctorInfo.id + "_" + doctorInfo.hospital.id;
            if (!ConsultationState.memberCache.getJoinedMembers().contains(member)) {
                iterator.remove();
                AVChatActivity.logger.debug("remove error data " + doctorInfo.name);
            }
        }
        if (!ConsultationState.pickedDoctors.contains(ConsultationState.selfDoctor)) {
            ConsultationState.pickedDoctors.add(ConsultationState.selfDoctor);
        }
        intent.putExtra("picked_doctor_list", (Serializable) ConsultationState.pickedDoctors);
        intent.putExtra("first_time", false);
        // Request code 187 returns the new picks to onActivityResult.
        activity.startActivityForResult(intent, 187);
    }

    /**
     * Used on the invitee side only, since it reads inviteData, which only the invitee branch of
     * initIntent sets.
     */
    private void handUp() {
        callRejected = true;
        //通知邀请id
        for (final Member member : ConsultationState.inviteData.members) {
            sendNoticeToAccount(member.id, new SimpleCallback<IMMessage>() {
                @Override
                public void onFinished() {
                    AVChatActivity.logger.debug("第一次拒绝id《{}》,name《{}》失败", member.id, member.name);
                    sendNoticeToAccount(member.id, null);
                }
            });
        }
        SoundPlayer.getInstance().stop();
        activity.finish();
    }

    private void acceptInvite() {
        callRejected = false;
        // The inviter account comes from the "account" intent extra; without it the call cannot be
        // joined, so the ring stops and the screen closes.
        if (!TextUtils.isEmpty(ConsultationState.inviterAccount)) {
            AVChatActivity.logger.debug("acceptInvite:" + ConsultationState.inviterAccount);
            SoundPlayer.getInstance().stop();
            ConsultationState.inviteAccepted = true;

            // The accept notice is sent before the join starts, with one resend through
            // onFinished.
            sendSelfNotice(new SimpleCallback<IMMessage>() {
                @Override
                public void onFinished() {
                    sendSelfNotice(null);
                }
            });
            joinRoom();
        } else {
            SoundPlayer.getInstance().stop();
            Toast.makeText(activity, "加入视频房间失败，InviteAccount = null", Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    /**
     * findMember must return a member, since its temp flag is read straight away. A placeholder is
     * filled from the cached doctors when one matches; otherwise it is registered as a temp member
     * and the doctor group is fetched with this uid, so loadDoctorGroup fills it in later and
     * refreshes its view. The returned member may still hold placeholder data.
     */
    public Member getMember(String uid) {
        Member member = ConsultationState.memberCache.findMember(uid);
        if (member.temp) {
            DoctorInfoBean doctor = ConsultationState.findDoctor(uid);
            if (doctor != null) {
                member.temp = false;
                member.name = doctor.name;
                member.avatar = doctor.iconurl;
            } else {
                ConsultationState.memberCache.addTempMember(member);
                loadDoctorGroup(uid);
            }
        }
        return member;
    }

    public void createRoom() {
        // When not logged in, only a login is started and no room is created.
        if (!YunXinManager.isLoggedIn()) {
            LoginTaskManager.getInstance().login(true);
        } else if (AVChatHelper.getInstance().isControlEnabled()) {
            AVChatActivity.logger.debug("createRoom, isAVChat: true");
            AVChatHelper.getInstance().leaveChannel(AVChatHelper.getInstance().getControlAccount(), new AVChatCallbackAdapter<Void>() {
                @Override
                public void onResult(Void aVoid, int code, Throwable throwable) {
                    AVChatActivity.logger.debug("createRoom onResult code:" + code + " ,e == null? --> " + ((throwable == null) ? "true" : "false"));
                    AVChatHelper.getInstance().setControlTarget(false, "", -1L);
                    createRoom();
                }
            });

        } else {
            AVChatActivity.logger.debug("createRoom, isAVChat: false");
            // The room id is the current time in milliseconds as a string; when the server reports
            // ROOM_EXISTS, the retry gets a new id from a later time.
            ConsultationState.roomId = System.currentTimeMillis() + "";
            AVChatHelper.getInstance().createRoom2(ConsultationState.roomId, ConsultationState.applyDoctorId, ConsultationState.consultationId, new AVChatCallback<AVChatChannelInfo>() {

                @Override
                public void onFailed(int code) {
                    if (code == YunXinManager.RoomErrorCode.ROOM_EXISTS.getCode()) {
                        createRoom();
                    } else if (code == YunXinManager.RoomErrorCode.PERMISSION_DENIED.getCode()) {
                        Toast.makeText(activity, "没有创建房间的权限", Toast.LENGTH_LONG).show();
                        roomAborted = true;
                        activity.finish();
                    } else {
                        EventBus.getDefault().post("event_bus_feedback_failed");
                    }
                }

                @Override
                public void onException(Throwable throwable) {
                    EventBus.getDefault().post("event_bus_feedback_failed");
                }

                @Override
                public void onSuccess(AVChatChannelInfo info) {
                    // After creation the step is reported, the ring starts, and the host joins the
                    // room it just made.
                    postConsultationAction("CREATE_VIDEO_ROOM", "");
                    SoundPlayer.getInstance().play(SoundPlayer.SoundEvent.RING);
                    joinRoom();
                }
            });
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return with request code 187 from openAddDoctor is handled.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 187: {
                    List<DoctorInfoBean> doctors = (List<DoctorInfoBean>) data.getSerializableExtra("new_pick");
                    if (doctors != null) {
                        final List<Member> dataList = new ArrayList<>();
                        // Each newly picked doctor is added to pickedDoctors if missing, cached as
                        // a temp member, shown, and placed in one batch list.
                        for (DoctorInfoBean doctor : doctors) {
                            if (!ConsultationState.pickedDoctors.contains(doctor)) {
                                ConsultationState.pickedDoctors.add(doctor);
                                AVChatActivity.logger.debug("add picked " + doctor.name);
                            }
                            Member member = new Member();
                            member.name = doctor.name;
                            member.id = doctor.id + "_" + doctor.hospital.id;
                            member.avatar = doctor.iconurl;
                            member.hName = doctor.hospital.name;
                            member.title = doctor.title;
                            ConsultationState.memberCache.addTempMember(member);
                            dataList.add(member);
                            activity.addMember(member);
                            AVChatActivity.logger.debug("invite:" + member.name);
                        }
                        // Every new invitee receives the same batch list, and each invite is
                        // resent at most once.
                        for (final Member member : dataList) {
                            sendGroupInvite(member.id, dataList, new SimpleCallback<IMMessage>() {
                                @Override
                                public void onFinished() {
                                    sendGroupInvite(member.id, dataList, null);
                                }
                            });
                        }
                    }
                    break;
                }
            }
        }
    }

    public void initIntent(Intent intent) {
        if (intentInitialized) {
            AVChatActivity.logger.debug("already initIntent");
        } else {
            intentInitialized = true;
            AVChatActivity.logger.debug("initIntent");
            // consultationId from the intent can be replaced later by the invite's own
            // consultationId on the invitee path.
            ConsultationState.selfDoctor = (DoctorInfoBean) intent.getSerializableExtra("doctor_info");
            ConsultationState.consultationId = intent.getStringExtra("consultationId");
            ConsultationState.applyDoctorId = intent.getStringExtra("apply_doctor_id");
            // Without a doctor_info extra, self is built from the stored profile; the part of the
            // profile doctor id before the first underscore becomes the id and the hospital id
            // comes from the profile.
            if (ConsultationState.selfDoctor == null) {
                DoctorInfo doctorInfo = SessionManager.getUserProfile(activity);
                ConsultationState.selfDoctor = new DoctorInfoBean();
                ConsultationState.selfDoctor.name = doctorInfo.getDoctorName();
                ConsultationState.selfDoctor.iconurl = doctorInfo.getAvatarUrl();
                ConsultationState.selfDoctor.id = doctorInfo.getDoctorId().split("_")[0];
                ConsultationState.selfDoctor.hospital = ConsultationState.selfDoctor.new BaseInfo();
                ConsultationState.selfDoctor.hospital.id = doctorInfo.getHospitalId();
            }
            // Doctor and picked lists replace the shared ones only when the extras are non-empty;
            // otherwise earlier static contents stay.
            List<DoctorInfoBean> doctors = (List<DoctorInfoBean>) intent.getSerializableExtra("doctor_list");
            if (doctors != null && !doctors.isEmpty()) {
                ConsultationState.doctors.clear();
                ConsultationState.doctors.addAll(doctors);
            }
            List<DoctorInfoBean> pickedDoctors = (List<DoctorInfoBean>) intent.getSerializableExtra("picked_doctor_list");
            if (pickedDoctors != null && !pickedDoctors.isEmpty()) {
                ConsultationState.pickedDoctors.clear();
                ConsultationState.pickedDoctors.addAll(pickedDoctors);
            }
            // The screen is the host unless the avchat_invite extra is true.
            ConsultationState.isHost = !intent.getBooleanExtra("avchat_invite", false);
            AVChatActivity.logger.debug("host? -- " + ConsultationState.isHost);
            if (ConsultationState.isHost) {
                // The host's member cache starts from the picked doctors, so they become the
                // waiting members that inviteCallMembers invites after the room is joined.
                List<Member> memberList = new ArrayList<>();
                if (!ConsultationState.pickedDoctors.isEmpty()) {
                    for (DoctorInfoBean doctorInfo : ConsultationState.pickedDoctors) {
                        Member member = new Member();
                        member.name = doctorInfo.name;
                        member.id = doctorInfo.id + "_" + doctorInfo.hospital.id;
                        member.avatar = doctorInfo.iconurl;
                        member.hName = doctorInfo.hospital.name;
                        member.title = doctorInfo.title;
                        memberList.add(member);
                    }
                }
                ConsultationState.memberCache = new MemberCache(memberList);
                postConsultationAction("INVITE_VIDEO_CALL", "");
            } else {
                // The invitee path needs invite_data, since its roomId, consultationId and members
                // are read at once. An empty roomId closes the screen and returns before the
                // all-members list is built.
                ConsultationState.inviteData = (AVChatMsgBean) intent.getSerializableExtra("invite_data");
                ConsultationState.inviterAccount = intent.getStringExtra("account");
                ConsultationState.roomId = ConsultationState.inviteData.roomId;
                ConsultationState.consultationId = ConsultationState.inviteData.consultationId;
                if (TextUtils.isEmpty(ConsultationState.roomId)) {
                    activity.finish();
                    return;
                }
                ConsultationState.doctors.clear();
                List<DoctorInfoBean> data = SessionManager.getDataManager().getDoctorGroupDao().getDoctors(ConsultationState.consultationId);
                if (data.size() > 0)
                    ConsultationState.doctors.addAll(data);
                // Members named in the received invite are marked as not temp, so getMember uses
                // them as they are without fetching the doctor group.
                for (Member member : ConsultationState.inviteData.members)
                    member.temp = false;
                ConsultationState.memberCache = new MemberCache(ConsultationState.inviteData.members);
                activity.showInviteUI(ConsultationState.inviteData);
                SoundPlayer.getInstance().play(SoundPlayer.SoundEvent.RING);
            }
            // The full member list is replaced only when doctors are known; with none, the cache
            // keeps what its constructor received.
            List<Member> memberList = new ArrayList<>();
            if (!ConsultationState.doctors.isEmpty()) {
                for (DoctorInfoBean doctorInfo : ConsultationState.doctors) {
                    Member member = new Member();
                    member.name = doctorInfo.name;
                    member.id = doctorInfo.id + "_" + doctorInfo.hospital.id;
                    member.avatar = doctorInfo.iconurl;
                    member.hName = doctorInfo.hospital.name;
                    member.title = doctorInfo.title;
                    memberList.add(member);
                }
                ConsultationState.memberCache.setAllMembers(memberList);
            }
        }
    }

    public void hangUp() {
        // For an aborted room, only sound, shared state and the control target are reset, with no
        // reports or chat tip.
        if (roomAborted) {
            SoundPlayer.getInstance().stop();
            ConsultationState.reset();
            AVChatHelper.getInstance().setControlTarget(false, "", 1L);
        } else {
            SoundPlayer.getInstance().play(SoundPlayer.SoundEvent.HANGUP);
            // For a host with waiting members, each one who never joined, other than self, gets an
            // interrupt notice with one resend and is listed for the failure report.
            if (ConsultationState.isHost
                    && ConsultationState.memberCache != null
                    && ConsultationState.memberCache.getWaitingMembers() != null
                    && ConsultationState.memberCache.getWaitingMembers().size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (final Member member : ConsultationState.memberCache.getWaitingMembers()) {
                    if (!ConsultationState.memberCache.getJoinedMembers().contains(member) && !TextUtils.equals(YunXinManager.getAccount(), member.id)) {
                        String strings[] = member.id.split("_");
                        // Waiting 12_3 (joined) and 40_7 (not joined) give
                        // [{"doctorId":"40","hospitalId":"7"}]. This report uses the key
                        // "hospitalId", while the invite report uses "hid".
                        builder.append("{\"doctorId\":\"").append(strings[0]).append("\",\"hospitalId\":\"").append(strings[1]).append("\"},");
                        AVChatHelper.getInstance().sendInterInviteMessage(member.id, ConsultationState.roomId, new SimpleCallback<IMMessage>() {
                            @Override
                            public void onFinished() {
                                AVChatActivity.logger.debug("中断视频邀请id《{}》，name《{}》失败", member.id, member.name);
                                AVChatHelper.getInstance().sendInterInviteMessage(member.id, ConsultationState.roomId, null);
                            }
                        });
                    }
                }
                // Brackets are added only when someone was listed; otherwise reportVideoFailed
                // still posts, with an empty string.
                if (builder.length() > 0) {
                    builder.insert(0, "[");
                    builder.deleteCharAt(builder.lastIndexOf(","));
                    builder.append("]");
                }
                reportVideoFailed(builder.toString());
            }
            String content;
            // The host gets "ended" plus the duration once any remote member connected. The
            // invitee gets "no pick up" after rejecting or when callDuration is at most 1;
            // otherwise it gets "ended" plus the duration.
            if (ConsultationState.isHost) {
                if (ConsultationState.memberConnected) {
                    content = activity.getString(R.string.txt_avchat_end) + ":" + TimeFormatter.formatDuration(ConsultationState.callDuration);
                } else {
                    content = activity.getString(R.string.txt_avchat_end);
                }
            } else {
                if (callRejected) {
                    content = activity.getString(R.string.txt_avchat_no_pick_up);
                } else {
                    if (ConsultationState.callDuration > 1) {
                        content = activity.getString(R.string.txt_avchat_end) + ":" + TimeFormatter.formatDuration(ConsultationState.callDuration);
                    } else {
                        content = activity.getString(R.string.txt_avchat_no_pick_up);
                    }
                }
            }
            String consultationId = ConsultationState.consultationId + "";
            // The tip goes into the conversation of the first ward stored for this consultation,
            // and a refresh broadcast carries the consultation id. With no ward, neither the tip
            // nor the broadcast is sent.
            List<Ward> consultationList = SessionManager.getDataManager().getWardDao().findByConsultationId(consultationId);
            if (consultationList.size() > 0) {
                ChatMessageManager.getInstance().insertTipNow(consultationList.get(0).getConversationId(), content);
                Intent intent = new Intent(BroadcastActions.ACTION_REFRESH_IM);
                Bundle bundle = new Bundle();
                bundle.putString("consultationId", consultationId);
                intent.putExtra("data", bundle);
                App.getInstance().sendBroadcast(intent);
                AVChatActivity.logger.debug("灰条消息:" + content);
            }
            postConsultationAction("LEAVE_VIDEO_CALL", "");
            // The leave is reported every time, but leaving the room and clearing the target
            // happen only while a control target is active.
            if (AVChatHelper.getInstance().isControlEnabled()) {
                LoginTaskManager.getInstance().submitLeaveRoom();
                AVChatHelper.getInstance().setControlTarget(false, "", 1L);
            }
        }
    }

    public void onMemberConnected(String memberId) {
        // The title is hidden only when a remote member had already connected before this call,
        // because the flag is checked before this member sets it.
        if (ConsultationState.memberConnected)
            activity.hideTitleName();
        // Only a remote member marks the call connected and stops the ring; the device's own join
        // does neither.
        if (!TextUtils.equals(memberId, YunXinManager.getAccount())) {
            AVChatActivity.logger.debug("标记有人连接成功");
            ConsultationState.memberConnected = true;
            SoundPlayer.getInstance().stop();
        }
        ConsultationState.memberCache.onMemberJoined(memberId);
        // A picked doctor is recorded with only its doctor id and hospital id. For an id with no
        // underscore, split(...)[1] throws, the exception is printed, and the bean is still added
        // with an empty hospital.
        DoctorInfoBean pickedDoctor = new DoctorInfoBean();
        try {
            pickedDoctor.id = memberId.split("_")[0];
            pickedDoctor.hospital = pickedDoctor.new BaseInfo();
            pickedDoctor.hospital.id = memberId.split("_")[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!ConsultationState.pickedDoctors.contains(pickedDoctor)) {
            ConsultationState.pickedDoctors.add(pickedDoctor);
        }
    }

    public void onVolumeDown() {
        AVChatActivity.logger.debug("volumeDown");
        SoundPlayer.getInstance().decreaseVolume();
    }

    public void removeMember(String memberId) {
        // getMember can start a doctor-group fetch for an unknown id even though the member is
        // leaving.
        Member member = getMember(memberId);
        // Every picked doctor whose "<id>_<hospitalId>" equals the member id is removed, and then
        // the cache records the departure.
        Iterator<DoctorInfoBean> iterator = ConsultationState.pickedDoctors.iterator();
        while (iterator.hasNext()) {
            DoctorInfoBean doctor = iterator.next();
            if (TextUtils.equals(member.id, doctor.id + "_" + doctor.hospital.id)) {
                AVChatActivity.logger.debug("remove picked " + member.name);
                iterator.remove();
            }
        }
        ConsultationState.memberCache.onMemberLeft(memberId);
    }

    public void onVolumeUp() {
        AVChatActivity.logger.debug("volumeUp");
        SoundPlayer.getInstance().increaseVolume();
    }

    /**
     * Posts the doctors who never joined for this consultation, and only when consultationId is
     * set; onComplete just logs the list.
     */
    public void reportVideoFailed(final String doctors) {
        if (!TextUtils.isEmpty(ConsultationState.consultationId)) {
            HttpClient2.post(activity, "https://api.consult.example/app/consultation/video-failed",
                    new ParamsBuilder()
                            .put("consultationId", ConsultationState.consultationId + "")
                            .put("doctors", doctors)
                            .getParams(), new ErrorResponseCallback(activity) {
                        @Override
                        public void onComplete() {
                            AVChatActivity.logger.debug("video-failed: " + doctors);
                        }
                    });
        }
    }

    /**
     * Lets the activity send a later hangUp down the short cleanup path.
     */
    public void markRoomAborted() {
        roomAborted = true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // Checked means the camera is off: the preview stops and the local render is hidden.
            // Unchecked restarts the engine and preview and shows the render. The label names the
            // action that comes next, and the box is disabled for 1000 ms so taps cannot overlap a
            // start or stop.
            case R.id.avchat_cb_camera_switch:
                if (isChecked) {
                    AVChatHelper.getInstance().stopPreview();
                } else {
                    AVChatHelper.getInstance().initRtc();
                    AVChatHelper.getInstance().startPreview();
                }
                buttonView.setText(isChecked
                        ? activity.getString(R.string.txt_open_camera) : activity.getString(R.string.txt_close_camera));
                activity.setRenderVisible(YunXinManager.getAccount(), isChecked ? false : true);
                final CompoundButton v = buttonView;
                v.setEnabled(false);
                activity.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 1000);
                break;
            case R.id.avchat_cb_close_mic:
                // Checked mutes local audio and hides this device's speaking icon; unchecking
                // unmutes but leaves the icon to later updates.
                if (isChecked) {
                    activity.hideSpeakingIcon(YunXinManager.getAccount());
                }
                AVChatManager.getInstance().muteLocalAudio(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avchat_tv_stop:
                activity.finish();
                break;
            case R.id.avchat_invite_pick_up:
                // Pending leave-room tasks, except those for id 1L, are cancelled and the engine
                // is started before acceptInvite joins the room; the button then stops taking
                // clicks so the invite is accepted once.
                LoginTaskManager.getInstance().cancelLeaveRoomTasksExcept(1L);
                AVChatHelper.getInstance().initRtc();
                acceptInvite();
                v.setClickable(false);
                break;
            case R.id.avchat_invite_tv_hand_up:
                // Hanging up an invite stops the auto reset, clears the control target, releases
                // the engine, marks the hangup as manual, then sends the refuse notices.
                LoginTaskManager.getInstance().interruptAutoReset();
                AVChatHelper.getInstance().setControlTarget(false, "", 1L);
                AVChatHelper.getInstance().releaseRtc();
                activity.setManualHangup(true);
                handUp();
                break;
            case R.id.avchat_iv_switch_camera:
                onSwitchCameraClick(v);
                break;
            case R.id.avchat_iv_add_doctor:
                openAddDoctor();
                break;
            case R.id.avchat_iv_suspended_window:
                checkOverlayPermission();
                // The button is disabled after the check whether or not the permission dialog
                // appeared; nothing in this class enables it again.
                v.setEnabled(false);
                break;
            default:
                break;
        }
    }

}
