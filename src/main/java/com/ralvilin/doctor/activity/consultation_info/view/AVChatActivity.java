/*
 * Runs the screen for a multi-party video consultation, covering the incoming-invite prompt, the
 * ringing wait, the live call with one full-screen video and a column of small member tiles, and
 * the restore from a floating window. SDK callbacks (the state observer and the control observer)
 * and EventBus messages drive most UI changes, while button clicks go to AVChatPresenter, which
 * calls back into the public methods here. Call state that must outlive the activity lives in the
 * static ConsultationState: the account-to-container map memberViews, fullScreenAccount, ringing
 * animators, video flags and joined accounts. The finishing flag set by showFloatingWindow decides
 * in onDestroy whether the call is hung up and torn down or kept running behind the floating
 * window.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.garlatro.yunxinkit.event.InterruptEvent;
import com.garlatro.yunxinkit.event.InviteTimeOutEvent;
import com.garlatro.yunxinkit.event.RefuseEvent;
import com.garlatro.yunxinkit.event.InterruptInvitationEvent;
import com.garlatro.yunxinkit.event.HandledEvent;
import com.garlatro.yunxinkit.bean.AVChatMsgBean;
import com.garlatro.yunxinkit.bean.Member;
import com.garlatro.yunxinkit.util.AVChatStateAdapter;
import com.garlatro.yunxinkit.util.SimpleCallback;
import com.garlatro.yunxinkit.avchat.AVChatHelper;
import com.garlatro.yunxinkit.avchat.YunXinManager;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.consultation_info.adapter.ConsultationState;
import com.ralvilin.doctor.activity.consultation_info.bean.ChatControlNotification;
import com.ralvilin.doctor.activity.consultation_info.helper.DotAnimator;
import com.ralvilin.doctor.activity.consultation_info.presenter.AVChatPresenter;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.app.LoginTaskManager;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.TimeFormatter;
import com.ralvilin.doctor.utils.JsonBuilder;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.ImageLoader2;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(21)
public class AVChatActivity extends BaseActivity implements View.OnClickListener, MultiplePermissionsListener {
    public static Logger logger = LoggerFactory.getLogger(AVChatActivity.class);

    // state
    private boolean manualHangup = false;
    /**
     * True only while leaving for the floating window; onDestroy then keeps the call alive, and
     * each path that really ends the call resets it to false before finishing.
     */
    private boolean finishing = false;
    /**
     * Set once the user is sent to the system app settings from the permission dialog. onResume
     * then re-runs the permission check, and a second denial aborts the call instead of asking
     * again.
     */
    private boolean permissionSettingsOpened = false;
    // data
    private boolean restoreFromFloatingWindow;
    /**
     * Holds the last toast shown by showToast. It is nulled in the hang-up branch of onDestroy,
     * after which showToast shows nothing.
     */
    private Toast overlayToast;
    /**
     * Drives the once-per-990-ms call-duration ticker started in showAVChatUI and is cancelled in
     * onDestroy.
     */
    private Timer timer;
    /**
     * Navigation requested over EventBus while the call is open. showFloatingWindow broadcasts it
     * or starts it after the call moves to the floating window.
     */
    private Intent pendingIntent;

    // view
    private LinearLayout inviteLayout;
    private CircleImageView inviteAvatar;
    private TextView inviteName;
    private View inviteListTitle;
    private LinearLayout inviteMembers;
    private TextView handUpButton;
    private TextView pickUpButton;


    /**
     * Parent of the small local preview area, which is hidden while the invite prompt is shown.
     */
    private RelativeLayout previewLayout;
    /**
     * Container for the full-screen video; showRender maps fullScreenAccount to this layout in
     * memberViews.
     */
    private RelativeLayout renderLayout;

    /**
     * Clicks go to the presenter. It is re-enabled after the overlay-permission result in
     * onActivityResult.
     */
    private ImageView suspendWindowButton;
    private TextView titleText;
    private TextView subTitleText;
    private ImageView switchCameraButton;
    private ImageView addDoctorButton;
    private LinearLayout memberContainer;
    private CheckBox micCheckBox;
    /**
     * A checked box means the camera is off; isCameraOn inverts it.
     */
    private CheckBox cameraCheckBox;
    private TextView stopButton;
    private View topControl;
    private View bottomControl;
    /**
     * Its visibility marks the ringing phase: onUserJoined switches to the call UI only while this
     * text is still visible.
     */
    private TextView waitAcceptText;
    private TextView signalBadText;

    // presenter
    private AVChatPresenter presenter;

    // handler
    private Handler handler;

    // listener
    private AVChatStateObserver avChatStateObserver = new AVChatStateAdapter() {
        // Wall-clock time of the last speaker refresh, used to throttle onReportSpeaker to at most
        // one UI update per second.
        private long lastSpeakerReport = 0;
        // Counts every session-stats callback so only every third one pushes the mute state.
        private int statsCounter = 0;

        // When the call connects, the local preview follows the camera checkbox, so a camera
        // switched off before connecting stays off.
        @Override
        public void onCallEstablished() {
            super.onCallEstablished();

            // isCameraOn reads the checkbox inversely: an unchecked box starts the preview and a
            // checked one stops it.
            if (isCameraOn()) {
                AVChatHelper.getInstance().startPreview();
            } else {
                AVChatHelper.getInstance().stopPreview();
            }
        }

        // Shows or clears a bad-signal hint per account. The full-screen member uses the shared
        // signalBadText, and each small tile uses its own signal icon.
        @Override
        public void onNetworkQuality(String account, int quality, AVChatNetworkStats stats) {
            // Updates are ignored while the call runs behind the floating window or before any
            // member has connected, because the views may not be attached.
            if (ConsultationState.inFloatingWindow || !ConsultationState.memberConnected) {
                return;
            }
            // Only a quality value of 3 raises the hint; any other value clears it for that
            // account.
            if (3 == quality) {
                if (TextUtils.equals(account, ConsultationState.fullScreenAccount)) {
                    showSignalBadHint(getString(R.string.txt_signal_bad_now));
                    logger.debug("首屏用户的网络信号不好:{}-->{}", account, quality);
                } else {
                    logger.debug("右侧小屏用户的网络信号不好:{}-->{}", account, quality);
                    // A tile may not exist yet, or may have been inflated from a layout without
                    // the icon, so both lookups are null-checked before changing visibility.
                    View v = ConsultationState.memberViews.get(account);
                    if (null != v && null != v.findViewById(R.id.item_avchat_member_iv_signal_bad)) {
                        v.findViewById(R.id.item_avchat_member_iv_signal_bad).setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (TextUtils.equals(account, ConsultationState.fullScreenAccount)) {
                    // The full-screen hint is hidden unless it is currently showing the "phone not
                    // around" message, so a good-quality report does not wipe that separate
                    // warning.
                    if (signalBadText.getVisibility() != View.VISIBLE
                            || !signalBadText.getText().toString().contains(getString(R.string.txt_phone_not_be_around))) {
                        signalBadText.setVisibility(View.GONE);
                        logger.debug("首屏用户的网络信号正常:{}-->{}", account, quality);
                    }
                } else {
                    logger.debug("右侧小屏用户的网络信号正常:{}-->{}", account, quality);
                    View v = ConsultationState.memberViews.get(account);
                    if (null != v && null != v.findViewById(R.id.item_avchat_member_iv_signal_bad)) {
                        v.findViewById(R.id.item_avchat_member_iv_signal_bad).setVisibility(View.GONE);
                    }
                }
            }
        }

        // Lights the speaking icon on small tiles by volume, skipping the full-screen member,
        // whose tile has no such icon.
        @Override
        public void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy) {
            if (ConsultationState.inFloatingWindow) {
                return;
            }

            // Throttle example: reports at 0 ms, 400 ms and 1100 ms update the UI at 0 ms and 1100
            // ms only, because each update stores now in lastSpeakerReport.
            long now = System.currentTimeMillis();
            if (ConsultationState.memberConnected && !speakers.isEmpty() && now - lastSpeakerReport >= 1000) {

                logger.debug("onReportSpeaker:{}", speakers);
                for (Map.Entry<String, Integer> entry : speakers.entrySet()) {
                    String account = entry.getKey();
                    if (TextUtils.equals(ConsultationState.fullScreenAccount, account)) {
                        continue;
                    }
                    // A volume of 25 or more shows the icon, so 30 shows it and 10 hides it;
                    // accounts missing from the map keep their last state.
                    int volume = entry.getValue();
                    View v = ConsultationState.memberViews.get(account);
                    if (null != v && null != v.findViewById(R.id.item_avchat_member_iv_speaking)) {
                        v.findViewById(R.id.item_avchat_member_iv_speaking).setVisibility(
                                (volume >= 25 ? View.VISIBLE : View.GONE));
                    }
                }
                lastSpeakerReport = now;
            }
        }

        // Pushes the video mute state on every third stats callback (the 3rd, 6th, 9th, and so on)
        // to keep remote tiles in sync without sending on each report.
        @Override
        public void onSessionStats(AVChatSessionStats sessionStats) {
            statsCounter++;
            if (statsCounter % 3 == 0) {
                AVChatHelper.getInstance().notifyVideoMuteState();
            }

        }

        // Handles a member joining the channel: it builds or refreshes that member's render, stops
        // the ringing animation, and on the first join switches from the waiting screen to the
        // call UI.
        @Override
        public void onUserJoined(String account) {
            if (ConsultationState.inFloatingWindow) {
                return;
            }
            logger.debug("onUserJoined：" + account + " name:" + presenter.getMember(account).name);
            // The presenter is told about every join, including the local account, before the
            // early return below, so connection bookkeeping also covers this device.
            presenter.onMemberConnected(account);

            // The local account needs no remote render or tile, so the UI work stops here.
            if (TextUtils.equals(account, YunXinManager.getAccount())) {
                return;
            }

            // A second join by the same account means a rejoin. Its old render is replaced with a
            // fresh one from refreshRender, because the old surface may no longer receive video.
            if (ConsultationState.joinedAccounts.contains(account)) {
                refreshRender(account);
            } else {
                ConsultationState.joinedAccounts.add(account);
            }
            // showRender puts the render in the full-screen layout if this account owns it, and
            // otherwise adds or reuses a small tile.
            showRender(account);

            // 取消麻点动画，显示头像
            DotAnimator animator = ConsultationState.dotAnimators.get(account);
            // The animator and cover exist only while the member was ringing. Removing the
            // animator here keeps restoreCall from treating the member as still ringing.
            if (null != animator) {
                animator.stop();
                ConsultationState.dotAnimators.remove(account);
                View view = ConsultationState.memberViews.get(account);
                if (null != view.findViewById(R.id.item_avchat_member_cover)) {
                    view.findViewById(R.id.item_avchat_member_ll_dots).setVisibility(View.GONE);
                    view.findViewById(R.id.item_avchat_member_cover).setVisibility(View.GONE);
                }
            }

            // The waiting text is visible only until the first remote member connects, so this
            // call to showAVChatUI runs once per call.
            if (waitAcceptText.getVisibility() == View.VISIBLE) {
                showAVChatUI(account);
            }

            // A join clears any pending bad-signal or "not around" hint on the full-screen area.
            signalBadText.setVisibility(View.GONE);

            // memberViews holds the full-screen entry plus one per tile, so a size below 3 means a
            // one-to-one call, where the other person's name is shown as the title.
            if (ConsultationState.memberViews.size() < 3) {
                titleText.setVisibility(View.VISIBLE);
                ConsultationState.titleName = presenter.getMember(account).name;
                titleText.setText(ConsultationState.titleName);
                logger.debug("显示title的名字");
            } else {
                titleText.setVisibility(View.GONE);
                logger.debug("不不不不显示title的名字");
            }

            // 刷新audio/camera状态
            AVChatHelper.getInstance().notifyVideoMuteState();

            // Applies a video on/off state received by the control observer before this member's
            // tile existed.
            Boolean videoOn = ConsultationState.videoStates.get(account);
            if (null != videoOn) {
                setRenderVisible(account, videoOn);
            }
        }

        // Handles a member leaving: their tile is removed with a leave toast, and the screen
        // closes if nobody is left.
        @Override
        public void onUserLeave(final String account, int event) {
            if (ConsultationState.inFloatingWindow) {
                return;
            }
            logger.debug("onUserLeave：" + account);

            // The local account's own leave event is ignored; teardown of the local side happens
            // in onDestroy.
            if (TextUtils.equals(account, YunXinManager.getAccount())) {
                return;
            }

            // The animator is only dropped from the map here; removeMember removes the view it
            // animates.
            ConsultationState.dotAnimators.remove(account);
            Member member = presenter.getMember(account);
            // Fallback display name for the toast when the member record or its name is missing.
            String memberName = "...";
            if (null != member && null != member.name) {
                memberName = member.name;
            }
            logger.debug("onUserLeave：" + account + "  name:" + memberName);
            // removeMember also swaps the local render into full screen if the leaver held it, and
            // may finish the activity through finishIfNoMembers.
            removeMember(account, getString(R.string.txt_live_plugin_refuse_leave, memberName));
            ConsultationState.joinedAccounts.remove(account);
        }
    };

    /**
     * Reacts to remote audio/video control commands by account. restoreCall also calls it with
     * synthetic ChatControlNotification objects to replay stored video states.
     */
    private Observer<AVChatControlEvent> controlObserver = new Observer<AVChatControlEvent>() {
        @Override
        public void onEvent(AVChatControlEvent event) {
            String account = event.getAccount();
            // Command 2 only hides the speaking icon, 3 and 4 record and apply the video flag, and
            // any other command is ignored. Each case returns without effect while in the floating
            // window.
            switch (event.getControlCommand()) {
                case 2:
                    if (ConsultationState.inFloatingWindow) {
                        return;
                    }
                    logger.debug("关闭了音频:" + account);
                    hideSpeakingIcon(account);
                    break;
                case 3:
                    if (ConsultationState.inFloatingWindow) {
                        return;
                    }
                    logger.debug("打开了视频:" + account);
                    // The flag is stored before touching views so that onUserJoined,
                    // addRenderToView and restoreCall can apply it later if the tile does not
                    // exist yet.
                    ConsultationState.videoStates.put(account, true);
                    // Exceptions from the view update are caught and printed so that one bad view
                    // does not break event delivery.
                    try {
                        setRenderVisible(account, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    if (ConsultationState.inFloatingWindow) {
                        return;
                    }
                    logger.debug("关闭了视频:" + account);
                    // Recorded even when the view update below finds no tile, so a later join or
                    // restore still shows the avatar instead of a black render.
                    ConsultationState.videoStates.put(account, false);
                    // 首屏不是自己，且首屏的人关闭了视频时，把自己的画面切换到首屏
                    if (!TextUtils.equals(ConsultationState.fullScreenAccount, YunXinManager.getAccount())) {
                        // Example: if full screen shows member A and A turns video off, the local
                        // render is swapped into full screen and A moves to a small tile that
                        // shows the avatar.
                        if (TextUtils.equals(ConsultationState.fullScreenAccount, account)) {
                            AVChatSurfaceViewRenderer myRender = getRenderer(YunXinManager.getAccount());
                            switchRenderToFull(myRender);
                        }
                    }
                    // Runs after any swap, so it acts on whichever container memberViews now maps
                    // to this account.
                    setRenderVisible(account, false);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.layout_avchat_activity;
    }

    /**
     * Shows the incoming-call prompt with the inviter's name and avatar and, for group calls, a
     * row of the other invitees. It also arms a 30-second auto-hang-up.
     */
    public void showInviteUI(AVChatMsgBean jsonAttach) {
        logger.debug("showInviteUI member size:" + jsonAttach.members.size());
        inviteLayout.setVisibility(View.VISIBLE);
        renderLayout.setVisibility(View.GONE);
        previewLayout.setVisibility(View.GONE);

        inviteName.setText(jsonAttach.fromName);

        inviteAvatar.setCustomName(jsonAttach.fromName, jsonAttach.fromAvatar);
        ImageLoader2.loadCircleImage(this, jsonAttach.fromAvatar, inviteAvatar);

        // A list of two or fewer holds at most the inviter and this user, so the list of other
        // invitees stays hidden.
        if (jsonAttach.members == null || jsonAttach.members.size() <= 2) {

            inviteListTitle.setVisibility(View.GONE);
            inviteMembers.setVisibility(View.GONE);
        } else {
            inviteListTitle.setVisibility(View.VISIBLE);
            inviteMembers.setVisibility(View.VISIBLE);
            inviteMembers.removeAllViews();
            int index = 0;
            for (Member member : jsonAttach.members) {
                // The inviter and the current user are skipped. Example: with members inviter,
                // self, B and C, only B and C get items.
                if (!TextUtils.equals(member.id, jsonAttach.fromAccount) && !TextUtils.equals(SessionManager.userId, member.id)) {

                    View itemView = View.inflate(this, R.layout.item_avchat_other_inviter, null);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    // Only items after the first get a left margin, so the row starts flush and
                    // the items are spaced evenly.
                    if (index > 0) {
                        layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.avchat_member_left_margin);
                    }
                    itemView.setLayoutParams(layoutParams);
                    // The member id is stored as the tag so that InterruptInvitationEvent and
                    // RefuseEvent can find and remove this item later.
                    itemView.setTag(member.id);
                    inviteMembers.addView(itemView);
                    CircleImageView avatar = (CircleImageView) itemView.findViewById(R.id.item_avchat_other_inviter_iv_avatar);

                    avatar.setCustomName(member.name, member.avatar);
                    ImageLoader2.loadCircleImage(this, member.avatar, avatar);
                    index++;

                    logger.debug("初始化右侧小窗口：{} -- {}", member.id, member.name);
                }
            }
        }

        // Posted on the main handler; onDestroy's removeCallbacksAndMessages drops it if the
        // activity is destroyed outside the floating-window path first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // showAVChatUI sets this flag once a call is connected or restored, which cancels
                // the auto-hang-up.
                if (ConsultationState.avChatUiVisible) {
                    return;
                }
                // 响铃30秒还没人接，自动挂断
                logger.debug("响铃30秒没有响应，主动挂断");
                // Clearing finishing makes onDestroy take the full hang-up path instead of keeping
                // the call alive.
                finishing = false;
                // Tells the inviter about the timeout. When the callback's onFinished runs, the
                // same message is sent once more with no callback.
                AVChatHelper.getInstance().sendExceptionMessage(ConsultationState.inviterAccount, ConsultationState.roomId, new SimpleCallback<IMMessage>() {
                    @Override
                    public void onFinished() {
                        logger.debug("受邀超时信息id《{}》失败", ConsultationState.inviterAccount);
                        AVChatHelper.getInstance().sendExceptionMessage(ConsultationState.inviterAccount, ConsultationState.roomId, null);
                    }
                });
                // The activity finishes right away rather than waiting for the message send to
                // complete.
                AVChatActivity.this.finish();
            }
        }, 30 * 1000);

    }

    /**
     * The default step of -1 marks a normal add: a restore may reuse the cached tile, and a new
     * ringing animation starts from step 0.
     */
    public void addMember(Member member) {
        addMember(member, -1);
    }

    /**
     * Adds a small tile for a remote member, either by re-attaching a cached tile after a
     * floating-window restore or by inflating a new one with a ringing-dots animation that starts
     * at dotStep.
     */
    public void addMember(Member member, int dotStep) {
        // add member
        if (restoreFromFloatingWindow && dotStep == -1 && ConsultationState.memberViews.containsKey(member.id)) {
            // Restore branch: the tile survived in ConsultationState while the old activity was
            // destroyed, so it is moved into this activity's container instead of being rebuilt.
            logger.debug("从悬浮窗恢复addMember addView之前 id:{} -- 数量:{}", member.id, memberContainer.getChildCount());
            View itemView = ConsultationState.memberViews.get(member.id);
            // An Android view can have only one parent, so the cached tile is detached from any
            // old container before addView.
            if (itemView.getParent() != null) {
                ((ViewGroup) itemView.getParent()).removeView(itemView);
            }
            memberContainer.addView(itemView);
            logger.debug("从悬浮窗恢复addMember addView之后 id:{} -- 数量:{}", member.id, memberContainer.getChildCount());
            // Transient icons from before the floating window are reset, because their state is
            // out of date.
            if (null != itemView.findViewById(R.id.item_avchat_member_iv_signal_bad)) {
                itemView.findViewById(R.id.item_avchat_member_iv_signal_bad).setVisibility(View.GONE);
            }

            if (null != itemView.findViewById(R.id.item_avchat_member_iv_speaking)) {
                itemView.findViewById(R.id.item_avchat_member_iv_speaking).setVisibility(View.GONE);
            }

            ImageView avatar = (ImageView) itemView.findViewById(R.id.item_avchat_member_iv_avatar);
            if (null != avatar) {
                ImageLoader2.loadCircleImage(App.getInstance(), member.avatar, avatar);
            }
            // The cover stays only for members still ringing. In practice restoreCall removes
            // ringing members from memberViews, so they take the inflate branch instead.
            if (null != itemView.findViewById(R.id.item_avchat_member_cover)) {
                if (ConsultationState.dotAnimators.containsKey(member.id)) {
                    itemView.findViewById(R.id.item_avchat_member_cover).setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(R.id.item_avchat_member_cover).setVisibility(View.GONE);
                }
            }
        } else if (!TextUtils.equals(member.id, YunXinManager.getAccount()) && !ConsultationState.memberViews.containsKey(member.id)) {
            // Inflate branch: runs only for a remote account without a tile, so repeated calls for
            // the same member do not stack tiles.
            View itemView = View.inflate(this, R.layout.item_avchat_member, null);
            itemView.setTag(member.id);
            // New tiles start in the ringing look, with dots and cover shown, until onUserJoined
            // or setRenderVisible hides them.
            itemView.findViewById(R.id.item_avchat_member_ll_dots).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.item_avchat_member_cover).setVisibility(View.VISIBLE);
            int size = getResources().getDimensionPixelSize(R.dimen.avchat_member);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.avchat_member_margin);

            itemView.setLayoutParams(layoutParams);
            DotAnimator animator = new DotAnimator(this,
                    (LinearLayout) itemView.findViewById(R.id.item_avchat_member_ll_dots), member.id, member.name);

            // Example: restoreCall passes a saved step such as 4 so the dots continue where they
            // stopped; the default -1 starts them at 0.
            animator.start(dotStep == -1 ? 0 : dotStep);

            memberContainer.addView(itemView);
            // Any older animator for this member is stopped before being replaced, so two
            // animators never drive the same account.
            if (ConsultationState.dotAnimators.containsKey(member.id)) {
                DotAnimator prevAnimator = ConsultationState.dotAnimators.get(member.id);
                if (null != prevAnimator) {
                    prevAnimator.stop();
                }
            }
            // This map is how onUserJoined, onUserLeave, restoreCall and onDestroy find and stop
            // the animation.
            ConsultationState.dotAnimators.put(member.id, animator);

            // add view
            ConsultationState.memberViews.put(member.id, itemView);
            // init view
            // name
            TextView name = (TextView) itemView.findViewById(R.id.item_avchat_member_tv_name);
            name.setText(member.name);
            CircleImageView avatar = (CircleImageView) itemView.findViewById(R.id.item_avchat_member_iv_avatar);

            avatar.setCustomName(member.name, member.avatar);
            ImageLoader2.loadCircleImage(App.getInstance(), member.avatar, avatar);
            logger.debug("add member " + member.id);
        }
    }

    /**
     * Removes a member's tile with a toast, moves the local render to full screen if the member
     * held it, and for ringing timeouts also cancels their invite and reports the failure. It ends
     * by checking whether the call should close.
     */
    public void removeMember(final String account, String hint) {
        logger.debug("removeMember,{} -- {} -- {}", account, hint, memberContainer.getChildCount());
        final Member member = presenter.getMember(account);
        // An unknown member or one without a tile changes nothing, but the empty-call check still
        // runs so the screen can close.
        if (null == member || !ConsultationState.memberViews.containsKey(account)) {
            finishIfNoMembers();
            return;
        }
        final View memberView = ConsultationState.memberViews.get(account);
        // A tile already detached from the screen means the member was removed before, so the
        // method returns without a second toast or any further work.
        if (null == memberView || null == memberView.getParent()) {
            return;
        }
        // The toast is shown only after the duplicate checks, so repeated leave or refuse events
        // toast once.
        showToast(hint);
        // Handles a remote member who holds full screen; the local account's own full-screen
        // render is never removed here.
        if (TextUtils.equals(ConsultationState.fullScreenAccount, account)
                && !TextUtils.equals(YunXinManager.getAccount(), account)) {
            // 如果在首屏，则首屏切换为自己的视频画面
            AVChatSurfaceViewRenderer myRender = getRenderer(YunXinManager.getAccount());
            // The leaving account is copied before the swap, because switchRenderToFull overwrites
            // fullScreenAccount.
            String msg = "" + ConsultationState.fullScreenAccount;
            // Trace with the leaver A in full screen and the local account S in a tile: the swap
            // puts S into renderLayout and A's render into S's old tile, and after the map swap
            // memberViews.get(A) returns that tile.
            boolean success = switchRenderToFull(myRender);
            logger.debug("switchRenderToFull -- " + success);
            // The lookup uses the account saved before the swap, so the tile removed is the one
            // that now holds the leaver's render, not renderLayout.
            View memberView2 = ConsultationState.memberViews.get(msg);
            memberContainer.removeView(memberView2);
        } else {
            memberContainer.removeView(memberView);
        }
        // Presenter data and the view map are both cleared so that later lookups and the size
        // checks in finishIfNoMembers no longer count this member.
        presenter.removeMember(account);
        ConsultationState.memberViews.remove(account);

        // The "%1$s" placeholder is removed from the timeout template so its fixed text can be
        // matched as a substring of the formatted hint.
        String longTimeNoAcceptHint = getString(R.string.txt_long_time_no_response).replace("%1$s", "");
        // Only the ringing-timeout hint takes this path; leave and refuse hints skip the invite
        // cancel and the report.
        if (hint.contains(longTimeNoAcceptHint)) {
            // 30s都没接起来，通知《account》不用接听了
            logger.debug("受邀方30秒都没接起来，通知《{}》不用接听了", account);
            // 删除响铃动画对象
            ConsultationState.dotAnimators.remove(account);
            // Tells the unanswered invitee to stop ringing. When the callback's onFinished runs,
            // the message is sent once more with no callback.
            AVChatHelper.getInstance().sendInterInviteMessage(account, ConsultationState.roomId, new SimpleCallback<IMMessage>() {
                @Override
                public void onFinished() {
                    logger.debug("中断视频邀请id《{}》，name《{}》失败", member.id, member.name);
                    AVChatHelper.getInstance().sendInterInviteMessage(account, ConsultationState.roomId, null);
                }
            });
            // Builds a one-element JSON array by hand for the failure report.
            StringBuilder doctors = new StringBuilder("[");
            // Expects accounts of the form doctorId_hospitalId, as built in restoreCall. Example:
            // "12_7" yields [{"doctorId":"12","hospitalId":"7"}].
            String[] ss = account.split("_");
            doctors.append("{\"doctorId\":\"").append(ss[0]).append("\",\"hospitalId\":\"").append(ss[1]).append("\"}]");
            presenter.reportVideoFailed(doctors.toString());

            // 清除掉可能的信号差的提示
            signalBadText.setVisibility(View.GONE);
        }
        // Runs on every path that removed a tile, so the title and the auto-close are re-evaluated
        // after each removal.
        finishIfNoMembers();
        logger.debug("removeMember member " + member.name);
    }

    /**
     * 显示或隐藏成员的视频画面，隐藏时显示头像信息
     */
    public void setRenderVisible(String account, boolean visible) {
        logger.debug("setRenderVisible:{} , account:{} ", visible, account);
        View memberView = ConsultationState.memberViews.get(account);

        // Only tiles that contain a render are changed; accounts without a tile or render are
        // ignored.
        if (null != memberView && null != memberView.findViewById(R.id.id_yunxin_plugin_render)) {

            // A video state arriving means the member has connected, so the ringing dots and cover
            // are hidden in either case.
            if (null != memberView.findViewById(R.id.item_avchat_member_ll_dots)) {
                memberView.findViewById(R.id.item_avchat_member_ll_dots).setVisibility(View.GONE);
                memberView.findViewById(R.id.item_avchat_member_cover).setVisibility(View.GONE);
            }

            // The info block (avatar and name) and the render are shown in opposite states: video
            // on shows the render, video off shows the avatar.
            if (memberView.findViewById(R.id.item_avchat_member_rl_info) != null) {
                memberView.findViewById(R.id.item_avchat_member_rl_info)
                        .setVisibility(visible ? View.GONE : View.VISIBLE);
            }
            memberView.findViewById(R.id.id_yunxin_plugin_render).setVisibility(
                    visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The presenter sets this on a user hang-up; InterruptEvent then skips the "other side
     * stopped" toast.
     */
    public void setManualHangup(boolean manualHangup) {
        logger.debug("主动挂断：" + manualHangup);
        this.manualHangup = manualHangup;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    // 观察者注册
    public void observeAVChatState2(boolean enable) {
        // Both SDK observers are registered or removed together, and the detached flag in
        // ConsultationState records the result for code outside this activity.
        AVChatManager.getInstance().observeAVChatState(avChatStateObserver, enable);
        AVChatManager.getInstance().observeControlNotification(controlObserver, enable);
        ConsultationState.setObserverDetached(!enable);
    }

    /**
     * Nothing to release here; the call teardown happens in onDestroy.
     */
    @Override
    protected void releaseResources() {

    }

    // ****************************** 音视频邀请 ********************************
    public void showWaitAcceptUI(boolean oneByone) {
        // Shown to the caller while invitees ring. INVISIBLE keeps the top bar's space in the
        // layout until showAVChatUI shows it again.
        logger.debug("showWaitAcceptUI");
        topControl.setVisibility(View.INVISIBLE);
        waitAcceptText.setVisibility(View.VISIBLE);

        if (oneByone) {
            waitAcceptText.setText(getString(R.string.txt_wait_for_accept_1v1));
        } else {
            waitAcceptText.setText(getString(R.string.txt_wait_for_accept_1vn));
        }
    }

    /**
     * The full-screen member has no speaking icon tile, so only small tiles are affected.
     */
    public void hideSpeakingIcon(String account) {
        // Skips the full-screen account, whose entry in memberViews is the full-screen layout
        // rather than a tile.
        if (!TextUtils.equals(ConsultationState.fullScreenAccount, account)) {
            View v = ConsultationState.memberViews.get(account);
            if (null != v) {
                View vv = v.findViewById(R.id.item_avchat_member_iv_speaking);
                if (null != vv) {
                    logger.debug(account + " 的声音提示图标置为不可见");
                    vv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Called by the presenter to show or hide the add-doctor button.
     */
    public void setAddDoctorVisible(boolean visible) {
        addDoctorButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates a tile's name and avatar after member data changes. Accounts without a tile are
     * ignored.
     */
    public void refreshMemberInfo(final String account) {
        logger.debug("refreshMember info " + account);
        // The tile is captured now, but the member record is read when the post runs, so the
        // newest data is used.
        if (ConsultationState.memberViews.containsKey(account)) {
            final View itemView = ConsultationState.memberViews.get(account);
            // Posting moves the view update to the handler's thread, which lets callers on other
            // threads use this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Member member = presenter.getMember(account);

                    TextView nameView = (TextView) itemView.findViewById(R.id.item_avchat_member_tv_name);
                    if (null != nameView) {
                        nameView.setText(member.name);
                    }

                    CircleImageView avatarView = (CircleImageView) itemView.findViewById(R.id.item_avchat_member_iv_avatar);

                    if (null != avatarView) {
                        avatarView.setCustomName(member.name, member.avatar);
                        ImageLoader2.loadCircleImage(App.getInstance(), member.avatar, avatarView);
                    }
                }
            });
        }
    }

    /**
     * Places the account's render: into renderLayout if the account owns full screen, otherwise
     * into its small tile, creating the tile first when needed.
     */
    public void showRender(String account) {
        AVChatSurfaceViewRenderer render = getRenderer(account);
        // getRenderer is tried a second time before giving up; if both return null the account
        // gets no render.
        if (null == render) {
            logger.debug("showRender --> {}  render = null !!!", account);
            render = getRenderer(account);
            if (null == render) {
                logger.debug("showRender --> {} render = null again!!!", account);
                return;
            }
        }
        // 全屏的render
        if (TextUtils.equals(account, ConsultationState.fullScreenAccount)) {
            // The full-screen surface is not a media overlay, so the small tiles' overlay surfaces
            // draw on top of it.
            logger.debug("全屏的render --> " + account);
            render.setZOrderMediaOverlay(false);
            addRenderToView(render, renderLayout);
            ConsultationState.memberViews.put(account, renderLayout);

        } else {
            // account为其他人，render小屏
            logger.debug("右侧小屏的render --> " + account);
            // Small renders are media overlays so their SurfaceViews stay above the full-screen
            // surface.
            render.setZOrderMediaOverlay(true);

            // Without a member record no tile can be built, so remote renders for unknown accounts
            // are not shown.
            Member m = presenter.getMember(account);
            if (null != m) {
                addMember(m);
                addRenderToView(render, (ViewGroup) ConsultationState.memberViews.get(account));
            }
        }
    }

    /**
     * Shows a hint in the shared signal-bad text, except for the "phone not around" hint, which is
     * shown only to the host before anyone connects.
     */
    public void showSignalBadHint(String message) {
        // Example: an invitee, or a host after someone connected, who gets the "not around"
        // message sees nothing; any other message is always shown.
        if (TextUtils.equals(message, getString(R.string.txt_phone_not_be_around))
                && (!ConsultationState.isHost || ConsultationState.memberConnected)) {
            // 非发起方或已接通时不显示这个提示
        } else {
            signalBadText.setText(message);
            signalBadText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exposes the main-thread handler to the presenter; it is null after onDestroy's hang-up path.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Switches from the invite prompt to the call layout; used when accepting and on restore.
     */
    public void hideInviteUI() {
        inviteLayout.setVisibility(View.GONE);
        renderLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.VISIBLE);
        // The add-doctor button is hidden for the doctor whose id matches applyDoctorId and shown
        // for everyone else.
        addDoctorButton.setVisibility(
                TextUtils.equals(SessionManager.userId, ConsultationState.applyDoctorId) ? View.GONE : View.VISIBLE);
    }

    /**
     * Moves the call to a floating window: the call keeps running, this activity finishes, and any
     * pending navigation is carried out.
     */
    public void showFloatingWindow() {
        // Set before finish so onDestroy only unregisters listeners and keeps the call and shared
        // state.
        finishing = true;
        // The floating window runs as a separate service, so the call UI continues after this
        // activity is gone.
        startService(new Intent(this, FloatingWindowService.class));
        // The two switch actions are sent as broadcasts, and any other pending intent is started
        // as an activity.
        if (null != pendingIntent) {
            if (BroadcastActions.ACTION_SWITCH_TO_CONTACT.equals(pendingIntent.getAction())
                    || BroadcastActions.ACTION_SWITCH_TO_MAIN.equals(pendingIntent.getAction())) {
                sendBroadcast(pendingIntent);
            } else {
                startActivity(pendingIntent);
            }
        }
        // The flag is set after finish() because destroy runs later, while the SDK callbacks that
        // check it must stop drawing into this activity from now on.
        finish();
        // SDK callbacks and onUserJoined check this flag and skip UI work while it is true.
        ConsultationState.inFloatingWindow = true;
        logger.debug("showFloatingWindow startService");
    }

    /**
     * Used by the presenter to clear the name shown in the title.
     */
    public void hideTitleName() {
        logger.debug("hideTitleName");
        titleText.setVisibility(View.GONE);
    }

    /**
     * Inverted: a checked box means the camera is muted, so unchecked returns true.
     */
    public boolean isCameraOn() {
        return !cameraCheckBox.isChecked();
    }


    // ----------------------------- Activity回调 ---------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the presenter first; the request code checked below is handled here
        // as well.
        logger.debug("onActivityResult");
        presenter.onActivityResult(requestCode, resultCode, data);
        // 悬浮窗权限申请返回
        if (requestCode == 10111) {
            // The system overlay permission decides the outcome: without it a toast explains the
            // failure; with it the call moves to the floating window.
            if (!Settings.canDrawOverlays(this)) {
                showToast(getString(R.string.txt_get_overlay_permission_default));
            } else {
                logger.debug("onActivityResult --  showFloatingWindow");
                showFloatingWindow();
            }
            // The floating-window button is re-enabled whatever the outcome.
            suspendWindowButton.setEnabled(true);
        }
    }

    /**
     * Sets up a new or restored call screen. A restored call reattaches to the live session from
     * ConsultationState, while a new one resets that state, reads the intent and asks for camera
     * and microphone access.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These flags let an incoming call show over the lock screen, wake the display and keep it
        // on during the call.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The window flags are added before super.onCreate so they apply from the first frame.
        super.onCreate(savedInstanceState);


        // The handler, presenter, timer and toast are created before bindViews and bindListeners,
        // which hand the presenter to the views as a listener.
        handler = new Handler();
        presenter = new AVChatPresenter(this);
        timer = new Timer();
        overlayToast = Toast.makeText(this, "", Toast.LENGTH_LONG);

        // Views must be bound before the restore or invite paths, which touch them right away.
        bindViews();
        bindListeners();

        // The floating-window service sets this extra when reopening the call; a normal launch
        // lacks it and defaults to false.
        restoreFromFloatingWindow = getIntent().getBooleanExtra("restore_from_floating_window",
                false);
        logger.debug("onCreate  mRestoreFromFloatingWindow: " + restoreFromFloatingWindow);
        // A restore keeps the shared call state and rebuilds only the UI from it.
        if (restoreFromFloatingWindow) {
            restoreCall();
        } else {
            // A new call starts from cleared shared state, so tiles and flags from an earlier call
            // are not reused.
            ConsultationState.reset();
            // Pending leave-room tasks are cancelled except the one with id 1, so they do not act
            // on the new call.
            LoginTaskManager.getInstance().cancelLeaveRoomTasksExcept(1L);
            initIntent();
            // Dexter reports back through the MultiplePermissionsListener methods on this
            // activity; for a host, the CAMERA grant is what creates the room.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Dexter.withActivity(AVChatActivity.this)
                            .withPermissions(
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.RECORD_AUDIO)
                            .withListener(AVChatActivity.this).check();
                }
            }).start();

            // Five seconds after start, a host whose control channel is still not enabled gets a
            // slow-network toast, unless the user has gone to the permission settings.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 主动邀请状态下检查连通性
                    if (ConsultationState.isHost && !AVChatHelper.getInstance().isControlEnabled()) {
                        // Skipped after a trip to settings, where the delay comes from the user
                        // rather than the network.
                        if (!permissionSettingsOpened) {
                            Toast.makeText(getActivity(), R.string.tip_net_bad_and_loading,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }, 5000);
        }
    }

    /**
     * Handles one denied permission: after a trip to settings it ends the call; otherwise, for
     * camera or microphone, it offers to open settings or cancel.
     */
    private void handlePermissionDenied(PermissionDeniedResponse response) {
        logger.debug("用户拒绝 " + response.getPermissionName() + " 授权........onPermissionDenied");
        // A denial after visiting settings is final: invitees go through the hang-up button's
        // handler, and hosts mark the room aborted and finish.
        if (permissionSettingsOpened) {
            // 用户打开了应用的权限设置界面，并且又拒绝了权限，无法开启视频
            Toast.makeText(AVChatActivity.this, "获取权限失败，无法开启视频功能", Toast.LENGTH_LONG).show();
            // performClick routes through the presenter's hang-up handling, so the inviter is
            // notified as on a manual refusal.
            if (!ConsultationState.isHost) {
                handUpButton.performClick();
            } else {
                finishing = false;
                presenter.markRoomAborted();
                AVChatActivity.this.finish();
            }
            return;
        }
        // Only camera and microphone denials get the dialog; other permissions are ignored.
        if (!TextUtils.equals(Manifest.permission.CAMERA, response.getPermissionName())
                && !TextUtils.equals(response.getPermissionName(), Manifest.permission.RECORD_AUDIO)) {
            return;
        }
        // The dialog cannot be dismissed by tapping outside, so the user must cancel, which aborts
        // the room, or go to settings.
        new AlertDialog.Builder(AVChatActivity.this, R.style.AppCompatDialogStyle).setTitle(
                getString(R.string.title_permissions_request)).setMessage(
                TextUtils.equals(Manifest.permission.CAMERA, response.getPermissionName()) ?
                        getString(R.string.camera_step) :
                        getString(R.string.audio_step)).setCancelable(false).setNegativeButton(
                getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finishing = false;
                        presenter.markRoomAborted();
                        AVChatActivity.this.finish();
                    }
                }).setPositiveButton(getString(R.string.btn_go_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AVChatActivity.this.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                dialogInterface.dismiss();
                // The flag makes onResume run the permission check again when the user comes back.
                permissionSettingsOpened = true;
            }
        }).show();
    }

    /**
     * Handles one granted permission; only CAMERA triggers any action.
     */
    private void handlePermissionGranted(PermissionGrantedResponse response) {
        logger.debug("获取 " + response.getPermissionName() + " 权限成功........onPermissionGranted");
        // Room creation is tied to the CAMERA grant, so a host whose camera is denied never
        // creates a room.
        if (TextUtils.equals(Manifest.permission.CAMERA, response.getPermissionName())) {
            // Only a host on a new call that is not leaving creates the room; restores and
            // invitees join an existing one.
            if (ConsultationState.isHost && !restoreFromFloatingWindow && !finishing) { // 主动邀请状态下创建房间
                presenter.initIntent(getIntent());
                presenter.createRoom();
            }
        }
    }

    /**
     * Explains why a permission is needed before Dexter asks again. The negative button cancels
     * the request and the positive one continues it.
     */
    private void showPermissionRationale(final PermissionRequest request, final PermissionToken token) {
        new AlertDialog.Builder(AVChatActivity.this, R.style.AppCompatDialogStyle)
                .setTitle(getString(R.string.title_permissions_request))
                .setMessage(TextUtils.equals(Manifest.permission.CAMERA, request.getName()) ?
                        getString(R.string.title_yxj_permissions_camera) :
                        getString(R.string.title_yxj_permissions_audio)).setCancelable(false)
                .setNegativeButton(getString(R.string.btn_disable), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        token.cancelPermissionRequest();
                    }
                }).setPositiveButton(getString(R.string.btn_enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                token.continuePermissionRequest();
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Any dismissal, including via the buttons, calls cancelPermissionRequest on the
            // token.
            @Override
            public void onDismiss(DialogInterface dialog) {
                token.cancelPermissionRequest();
            }
        }).show();
    }

    /**
     * Moves a render into a container, replacing any render already there, and for remote small
     * tiles chooses between video and avatar from the stored video state.
     */
    private void addRenderToView(AVChatSurfaceViewRenderer render, ViewGroup parent) {
        if (null == render || null == parent) {
            logger.debug("addRenderToView fault");
            return;
        }
        // The render is detached from its current parent first, because a view can have only one
        // parent.
        if (null != render.getParent()) {
            ((ViewGroup) render.getParent()).removeView(render);
        }

        // The container's old render is removed, so each container holds at most one render view.
        if (parent.findViewById(R.id.id_yunxin_plugin_render) != null) {
            parent.removeView(parent.findViewById(R.id.id_yunxin_plugin_render));
        }
        // The container forwards clicks to onClick, whose container branch toggles the controls
        // only for renderLayout.
        parent.setOnClickListener(this);
        // Index 0 puts the render beneath the container's other children, so the avatar, dots and
        // icons draw on top of it.
        parent.addView(render, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The local render is always left visible; only remote renders follow the stored video
        // flags.
        if (!TextUtils.equals((String) render.getTag(), YunXinManager.getAccount())) {
            // The check relies on small tiles being FrameLayouts, while renderLayout is a
            // RelativeLayout, so the full-screen container never has its render hidden here.
            if (parent instanceof FrameLayout) {
                View rlu = parent.findViewById(R.id.item_avchat_member_rl_info);
                if (null != rlu) {
                    // No stored flag counts as video on. Example: null or true shows the render
                    // and hides the info block, and false does the opposite.
                    Boolean videoOn = ConsultationState.videoStates.get(render.getTag());
                    if (null != videoOn && !videoOn) {
                        logger.debug("小屏的render没有打开视频 --> " + render.getTag());
                        rlu.setVisibility(View.VISIBLE);
                        render.setVisibility(View.GONE);
                    } else {
                        logger.debug("小屏的render隐藏头像 --> " + render.getTag());
                        rlu.setVisibility(View.GONE);
                        render.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
    // ---------------------------- view相关 ---------------------------------------

    // 把小屏的render切换到首屏
    private boolean switchRenderToFull(AVChatSurfaceViewRenderer render) {
        // render当前在小Render那里，与首屏的render互换位置
        if (null == render || TextUtils.equals((String) render.getTag(), ConsultationState.fullScreenAccount)) {
            // Returns false without changes if the render is missing or already full screen, so
            // callers can check whether a swap happened.
            logger.debug("switchRenderToFull fault");
            return false;
        }
        // currentParent为小Render
        ViewGroup currentParent = (ViewGroup) render.getParent();
        // Returns false if full screen has no render to swap back into the tile.
        AVChatSurfaceViewRenderer fullRender = (AVChatSurfaceViewRenderer) renderLayout.findViewById(R.id.id_yunxin_plugin_render);
        if (null == fullRender) {
            logger.debug("switchRenderToFull fault");
            return false;
        }


        // The two renders swap places and swap z-order overlay flags, so the new tile surface
        // still draws above the new full-screen one.
        render.setZOrderMediaOverlay(false);
        // The tile that held the incoming render is captured before this move, because
        // addRenderToView detaches the render from it.
        addRenderToView(render, renderLayout); // 视频大屏
        fullRender.setZOrderMediaOverlay(true);
        addRenderToView(fullRender, currentParent);
        // 修改头像
        Member member = presenter.getMember((String) fullRender.getTag());
        // The tile now shows the member who left full screen, so its name and avatar are rewritten
        // from that member's record.
        if (null != member) {
            TextView nameView = (TextView) currentParent.findViewById(R.id.item_avchat_member_tv_name);
            nameView.setText(member.name);
            CircleImageView avatarView = (CircleImageView) currentParent.findViewById(R.id.item_avchat_member_iv_avatar);
            avatarView.setCustomName(member.name, member.avatar);
            ImageLoader2.loadCircleImage(this, member.avatar, avatarView);
            // Only the local user's avatar is clickable, and clicking it brings the local video
            // back to full screen through onClick.
            if (TextUtils.equals(member.id, YunXinManager.getAccount())) {
                avatarView.setOnClickListener(this);
            } else {
                avatarView.setOnClickListener(null);
            }

            // Ringing, speaking and signal markers belonged to the previous occupant, so they are
            // all cleared, along with the full-screen signal hint.
            currentParent.findViewById(R.id.item_avchat_member_cover).setVisibility(View.GONE);
            currentParent.findViewById(R.id.item_avchat_member_ll_dots).setVisibility(View.GONE);
            currentParent.findViewById(R.id.item_avchat_member_iv_speaking).setVisibility(View.GONE);
            currentParent.findViewById(R.id.item_avchat_member_iv_signal_bad).setVisibility(View.GONE);
            signalBadText.setVisibility(View.GONE);
        }


        // Concatenating with an empty string stores a non-null copy; a null tag would become the
        // text "null".
        ConsultationState.fullScreenAccount = "" + (String) render.getTag();
        // The two map entries are swapped so each account maps to its new container. Example:
        // A→renderLayout and S→tile become S→renderLayout and A→tile.
        View mapTmp1 = ConsultationState.memberViews.remove((String) render.getTag());
        View mapTmp2 = ConsultationState.memberViews.remove((String) fullRender.getTag());
        ConsultationState.memberViews.put((String) fullRender.getTag(), mapTmp1);
        ConsultationState.memberViews.put((String) render.getTag(), mapTmp2);
        logger.debug("switchRenderToFull success");
        return true;
    }

    /**
     * A new toast is made for each hint so the text is always current; nothing shows once
     * overlayToast has been nulled in onDestroy.
     */
    private void showToast(String hint) {
        // The non-null check acts only as an after-destroy guard; the field is overwritten right
        // away.
        if (null != overlayToast) {
            overlayToast = Toast.makeText(this, hint, Toast.LENGTH_LONG);
            overlayToast.show();
        }
    }

    /**
     * Switches the screen from waiting to the live call, sets the title and starts the per-second
     * duration ticker.
     */
    private void showAVChatUI(String account) {
        logger.debug("showAVChatUI " + account);
        // The flag cancels the 30-second invite timeout and lets taps on the video toggle the
        // control bars.
        ConsultationState.avChatUiVisible = true;
        // Shows the top bar that showWaitAcceptUI made invisible and hides the waiting text.
        topControl.setVisibility(View.VISIBLE);
        waitAcceptText.setVisibility(View.GONE);
        micCheckBox.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.GONE);
        // A map size below 3 means a one-to-one call, so the title names the other person; larger
        // calls show no title.
        if (ConsultationState.memberViews.size() < 3) {
            // 显示视频对方姓名或者群聊
            if (restoreFromFloatingWindow) {
                // On restore, the saved title is reused because presenter data for the account
                // passed in may not be ready.
                if (!TextUtils.isEmpty(ConsultationState.titleName)) {
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(ConsultationState.titleName);
                } else {
                    titleText.setVisibility(View.GONE);
                }
            } else {
                // Temporary members are not named in the title, and their name is not saved as
                // titleName.
                Member otherOne = presenter.getMember(account);
                if (null != otherOne && !otherOne.temp) {
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(otherOne.name);
                    ConsultationState.titleName = "" + otherOne.name;
                }
            }
        } else {
            titleText.setVisibility(View.GONE);
        }
        // Starts at once and repeats every 990 ms on the Timer thread; each tick posts the UI work
        // to the main handler.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The handler is null after the hang-up path in onDestroy, so late ticks are
                // dropped.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Turns RTC on lazily from the ticker if it is not already on, so a
                            // call shown before RTC was ready gets it started.
                            if (!AVChatHelper.getInstance().isRtcEnabled()) {
                                AVChatHelper.getInstance().initRtc();
                            }
                            // Shows the current duration and then increments it, so the first tick
                            // shows the value carried in ConsultationState, which a restore keeps.
                            subTitleText.setText(TimeFormatter.formatDuration(ConsultationState.callDuration++));
                        }
                    });
                }
            }
        }, 0, 990);
    }

    /**
     * Records the call start for the host's exit tracking in onDestroy, then lets the presenter
     * read the launch intent.
     */
    private void initIntent() {
        ConsultationState.callStartTime = System.currentTimeMillis();
        presenter.initIntent(getIntent());
    }

    // ----------------------------- 恢复操作--------------------------------------//

    private AVChatSurfaceViewRenderer getRenderer(String account) {
        // Returns an existing render for the account, or a new one from AVChatHelper; either way
        // its clicks are routed to onClick.
        AVChatSurfaceViewRenderer render = null;

        View memberView = null;
        // The account's container is found through memberViews; it may be renderLayout or a small
        // tile.
        if (ConsultationState.memberViews.containsKey(account)
                && null != ConsultationState.memberViews.get(account)) {
            memberView = ConsultationState.memberViews.get(account);
        }

        // Only a child with the render id that really is an AVChatSurfaceViewRenderer is reused.
        if (null != memberView) {
            View tmp = memberView.findViewById(R.id.id_yunxin_plugin_render);
            if (null != tmp && tmp instanceof AVChatSurfaceViewRenderer) {
                render = (AVChatSurfaceViewRenderer) tmp;
            }
        }

        // The click listener is set on reused and new renders alike, so tapping any render reaches
        // onClick.
        if (null != render) {
            render.setOnClickListener(this);
        } else {
            // 没有现成的render时新建一个
            render = AVChatHelper.createRenderer(this, account);
            // createRenderer may return null, in which case showRender retries once and then gives
            // up.
            if (null != render) {
                render.setOnClickListener(this);
            }
        }
        return render;
    }

    /**
     * Replaces an account's render with a newly created one in its current container, used when a
     * member rejoins.
     */
    private void refreshRender(String account) {
        logger.debug("refreshRender:{}", account);
        // Accounts without a container are skipped.
        View renderContainer = ConsultationState.memberViews.get(account);
        if (null != renderContainer) {
            ViewGroup currentParent = (ViewGroup) renderContainer;
            View fullRender = renderContainer.findViewById(R.id.id_yunxin_plugin_render);
            if (null != fullRender) {
                currentParent.removeView(fullRender);
            }
            // The new render is appended at the end rather than at index 0 as in addRenderToView,
            // and no video-state check is made.
            fullRender = AVChatHelper.createRenderer(AVChatActivity.this, account);
            if (null != fullRender) {
                fullRender.setOnClickListener(this);
                currentParent.addView(fullRender);
            }
        }
    }

    /**
     * Binds every view field. It must run before bindListeners and before any UI method, all of
     * which use these fields without null checks.
     */
    private void bindViews() {
        inviteLayout = (LinearLayout) findViewById(R.id.avchat_invite_ll_content);
        inviteAvatar = (CircleImageView) findViewById(R.id.avchat_invite_raiv_avatar);
        inviteName = (TextView) findViewById(R.id.avchat_invite_tv_name);
        inviteListTitle = findViewById(R.id.avchat_invite_rv_list_title);
        inviteMembers = (LinearLayout) findViewById(R.id.avchat_invite_ll_members);
        handUpButton = (TextView) findViewById(R.id.avchat_invite_tv_hand_up);
        pickUpButton = (TextView) findViewById(R.id.avchat_invite_pick_up);
        previewLayout = (RelativeLayout) findViewById(R.id.avchat_rl_preview);
        renderLayout = (RelativeLayout) findViewById(R.id.avchat_render);
        suspendWindowButton = (ImageView) findViewById(R.id.avchat_iv_suspended_window);
        titleText = (TextView) findViewById(R.id.avchat_tv_title);
        subTitleText = (TextView) findViewById(R.id.avchat_tv_sub_title);
        switchCameraButton = (ImageView) findViewById(R.id.avchat_iv_switch_camera);
        addDoctorButton = (ImageView) findViewById(R.id.avchat_iv_add_doctor);
        memberContainer = (LinearLayout) findViewById(R.id.avchat_ll_member_container);
        micCheckBox = (CheckBox) findViewById(R.id.avchat_cb_close_mic);
        cameraCheckBox = (CheckBox) findViewById(R.id.avchat_cb_camera_switch);
        stopButton = (TextView) findViewById(R.id.avchat_tv_stop);
        topControl = findViewById(R.id.avchat_rl_top_control);
        bottomControl = findViewById(R.id.avchat_rl_bottom_control);
        waitAcceptText = (TextView) findViewById(R.id.avchat_tv_wait_accept);
        signalBadText = (TextView) findViewById(R.id.avchat_tv_signal_bad);
    }

    /**
     * Routes nearly all controls to the presenter and registers for the EventBus events handled by
     * the onEventMainThread methods.
     */
    private void bindListeners() {

        // Only renderLayout uses this activity as listener, so tapping the full-screen area can
        // toggle the control bars.
        renderLayout.setOnClickListener(this);
        // The floating-window button is also clicked from code when an Intent event asks to
        // navigate away.
        suspendWindowButton.setOnClickListener(presenter);
        switchCameraButton.setOnClickListener(presenter);
        addDoctorButton.setOnClickListener(presenter);
        handUpButton.setOnClickListener(presenter);
        pickUpButton.setOnClickListener(presenter);
        micCheckBox.setOnCheckedChangeListener(presenter);
        cameraCheckBox.setOnCheckedChangeListener(presenter);
        stopButton.setOnClickListener(presenter);
        // Registered here and unregistered on both paths of onDestroy.
        YunXinManager.registerEventBus(this);
    }

    /**
     * Rebuilds the call UI from ConsultationState after returning from the floating window,
     * without reconnecting. The order matters: full screen first, then connected tiles, then
     * ringing members, then replayed video states and joins missed while away.
     */
    private void restoreCall() {
        // Cleared before observing, because the callbacks skip all UI work while this flag is
        // true.
        ConsultationState.inFloatingWindow = false;
        // Observers are reattached to this new activity instance; the old one removed them in
        // onDestroy.
        observeAVChatState2(true);
        hideInviteUI();
        // 自己先建自己的view
        if (TextUtils.isEmpty(YunXinManager.getAccount())) {
            logger.debug("FUCK!!! YunXin.getAccount() == null!!!!");
            // Rebuilds the local account as doctorId_hospitalId from the saved doctor if the
            // account was lost; removeMember relies on this same format.
            YunXinManager.setAccount(ConsultationState.selfDoctor.id + "_"
                    + ConsultationState.selfDoctor.hospital.id);
        }
        // The call UI is shown right away, even if no member has connected yet.
        showAVChatUI(YunXinManager.getAccount()); // 也许还没有接通


        // If the full-screen owner no longer has a container, the local user takes full screen.
        if (!ConsultationState.memberViews.containsKey(ConsultationState.fullScreenAccount)) {
            ConsultationState.fullScreenAccount = "" + YunXinManager.getAccount();
        }
        // Full screen is placed first, so its render occupies renderLayout before the tiles are
        // rebuilt.
        showRender(ConsultationState.fullScreenAccount);
        // Saves each ringing member's animation step so the dots resume from the same point.
        Map<String, Integer> dotSteps = new HashMap<String, Integer>();
        // Ringing members are removed from memberViews so the showRender loop below skips them;
        // their tiles are recreated by addMember with the saved step.
        if (!ConsultationState.dotAnimators.isEmpty()) {
            for (String key : ConsultationState.dotAnimators.keySet()) {
                // Each old animator is stopped after its step is read, because it belonged to the
                // destroyed activity's views.
                ConsultationState.memberViews.remove(key);
                dotSteps.put(key, ConsultationState.dotAnimators.get(key).getStep());
                ConsultationState.dotAnimators.get(key).stop();
            }
            ConsultationState.dotAnimators.clear();

        }

        // Every remaining non-full-screen account gets its render back; addMember's restore branch
        // reattaches the cached tile.
        for (String account : ConsultationState.memberViews.keySet()) {
            if (!TextUtils.equals(account, ConsultationState.fullScreenAccount)) {
                showRender(account);
            }
        }

        // Ringing members are re-added with their saved step, so new tiles continue the animation.
        if (!dotSteps.isEmpty()) {
            for (String key : dotSteps.keySet()) {
                Member member = presenter.getMember(key);
                logger.debug("还原正在响铃的用户:{}", member.name);
                addMember(member, dotSteps.get(key));
            }
        }

        // Video flags are replayed through the control observer. Example: true becomes command 3,
        // which shows the render; false becomes 4, which shows the avatar and may move the local
        // render to full screen.
        if (!ConsultationState.videoStates.isEmpty()) {
            for (String key : ConsultationState.videoStates.keySet()) {
                Boolean videoOn = ConsultationState.videoStates.get(key);
                // Unboxes the stored flag; each map entry is expected to hold a non-null Boolean.
                byte type = videoOn ? (byte) 3 : (byte) 4;
                ChatControlNotification notification = new ChatControlNotification(key, type);
                controlObserver.onEvent(notification);
            }
        }

        // Members who joined while in the floating window were queued, because onUserJoined
        // skipped them then; they are replayed now and the queue is cleared.
        if (!ConsultationState.pendingJoiners.isEmpty()) {
            for (String account : ConsultationState.pendingJoiners) {
                logger.debug("悬浮窗期间新加进来的用户：" + account);
                avChatStateObserver.onUserJoined(account);
            }
            ConsultationState.pendingJoiners.clear();
        }

        // The checkboxes are synced to the SDK's real mute states, since the listeners' earlier
        // changes are not visible on this new instance.
        micCheckBox.setChecked(AVChatManager.getInstance().isLocalAudioMuted());
        cameraCheckBox.setChecked(AVChatManager.getInstance().isLocalVideoMuted());

        // If only the full-screen entry remains and nobody is waiting, the restored call closes
        // after 1.5 seconds.
        if (ConsultationState.memberViews.size() <= 1) {
            if (null == ConsultationState.memberCache || ConsultationState.memberCache.getWaitingMembers().size() < 1) {
                titleText.setVisibility(View.GONE);

                // The 1.5-second delay lets the rebuilt screen appear briefly before the activity
                // finishes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishing = false;
                        finish();
                    }
                }, 1500);
            }
        }
    }

    /**
     * Updates the title for small calls and closes the screen when nobody but the local user is
     * left and nobody is still waiting.
     */
    private void finishIfNoMembers() {
        // With fewer than 3 entries at most one remote member remains, so the first remote account
        // found becomes the title.
        if (ConsultationState.memberViews.size() < 3) {
            logger.debug("dealFinishActivity AVChatData.memberRenders.size() < 3");
            titleText.setVisibility(View.VISIBLE);
            // The local account is skipped; that entry is the full-screen or own tile.
            for (String acc : ConsultationState.memberViews.keySet()) {
                if (!TextUtils.equals(acc, YunXinManager.getAccount())) {
                    Member otherOne = presenter.getMember(acc);
                    ConsultationState.titleName = otherOne.name;
                    titleText.setText(otherOne.name);
                    break;
                }
            }
        }
        // One entry or none means only the local view is left, so the call closes unless the
        // member cache still lists waiting members.
        if (ConsultationState.memberViews.size() <= 1) {
            logger.debug("dealFinishActivity AVChatData.memberRenders.size() < 1");
            // A null member cache is treated the same as having no waiting members.
            if (null == ConsultationState.memberCache || ConsultationState.memberCache.getWaitingMembers().size() < 1) {
                titleText.setVisibility(View.GONE);
                // The activity finishes after 200 ms with finishing cleared, so onDestroy hangs up
                // the call.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        logger.debug("dealFinishActivity finish()");
                        finishing = false;
                        getActivity().finish();
                    }
                }, 200);
            }
        }

    }

    /**
     * Handles taps on renders, on the local avatar in a tile, and on the full-screen container.
     */
    @Override
    public void onClick(final View v) {
        // Renders are told apart by their id and carry the account in their tag.
        if (v.getId() == R.id.id_yunxin_plugin_render) {
            // Tapping the full-screen render during a live call toggles both control bars
            // together.
            if (TextUtils.equals((String) v.getTag(), ConsultationState.fullScreenAccount)
                    && ConsultationState.avChatUiVisible) {
                // 会话页面可视时才显示/隐藏控制栏
                boolean visible = topControl.getVisibility() == View.VISIBLE;
                topControl.setVisibility(visible ? View.GONE : View.VISIBLE);
                bottomControl.setVisibility(visible ? View.GONE : View.VISIBLE);
            } else {
                // Tapping a small render swaps it into full screen.
                boolean success = switchRenderToFull((AVChatSurfaceViewRenderer) v);
                // After a successful swap with local video muted, the info block is shown in the
                // view stored under SessionManager.userId.
                if (success && AVChatManager.getInstance().isLocalVideoMuted()) {
                    View v2 = ConsultationState.memberViews.get(SessionManager.userId);
                    if (v2.findViewById(R.id.item_avchat_member_rl_info) != null) {
                        v2.findViewById(R.id.item_avchat_member_rl_info).setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (v.getId() == R.id.item_avchat_member_iv_avatar) {
            // The only clickable avatar belongs to the local user, so the local render is brought
            // to full screen.
            switchRenderToFull(getRenderer(YunXinManager.getAccount()));
        } else if (v.getId() == R.id.avchat_render && ConsultationState.avChatUiVisible) {
            // 会话页面可视时才显示/隐藏控制栏
            boolean visible = topControl.getVisibility() == View.VISIBLE;
            topControl.setVisibility(visible ? View.GONE : View.VISIBLE);
            bottomControl.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * On a switch to the floating window, only listeners are detached. Otherwise the call is hung
     * up, the host's session is tracked and all ringing animations stop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tiles are detached from this activity's container, so a later restore can add the same
        // cached views to a new container.
        memberContainer.removeAllViews();
        logger.debug("onDestroy");
        // The duration ticker stops in both cases; a restored activity starts a new one in
        // showAVChatUI.
        if (null != timer) {
            timer.cancel();
        }
        // finishing is true only after showFloatingWindow, so the call, its shared state and the
        // SDK session stay alive.
        if (finishing) {
            YunXinManager.unregisterEventBus(this);
            observeAVChatState2(false);
        } else {
            // Pending posts such as the 30-second timeout and the delayed finishes are dropped,
            // and the handler is nulled so late timer ticks do nothing.
            handler.removeCallbacksAndMessages(null);
            handler = null;
            // Only hosts send the exit event, with room id, whether anyone answered, start and end
            // times and time spent.
            if (ConsultationState.isHost) {
                long now = System.currentTimeMillis();
                EventTracker.getInstance().trackEventWithParams(this,
                        "(发起人)音视频通话页-挂断",
                        new JsonBuilder().put("协诊id", "" + ConsultationState.roomId)
                                .put("是否接听通话", ConsultationState.memberConnected ? "yes" : "no")
                                .put("进入时间", Utils2.formatDateTime(ConsultationState.callStartTime))
                                .put("返回时间", Utils2.formatDateTime(now))
                                .put("停留时间", Utils2.formatDuration(now - ConsultationState.callStartTime)).getJson());
            }
            // The presenter ends the SDK call for every non-floating exit, including timeouts,
            // refusals and permission aborts.
            presenter.hangUp();

            // Every ringing animator is stopped before the map is cleared, so none keeps running
            // after the screen is gone.
            for (String k : ConsultationState.dotAnimators.keySet()) {
                DotAnimator da = ConsultationState.dotAnimators.get(k);
                if (null != da) {
                    da.stop();
                }
            }

            ConsultationState.dotAnimators.clear();
            // With the toast nulled, later showToast calls do nothing.
            overlayToast = null;
            YunXinManager.unregisterEventBus(this);
            observeAVChatState2(false);
        }
    }

    // ---- listener
    @Subscribe
    public void onEventMainThread(Intent pendingIntent) {
        // 跳转页面前先切换到悬浮窗
        logger.debug("onEventMainThread --> jump page");
        // The intent is kept for showFloatingWindow, which broadcasts it or starts it after
        // finishing this screen.
        this.pendingIntent = pendingIntent;
        // Clicking the button runs the presenter's floating-window flow, including its
        // overlay-permission handling, rather than navigating directly.
        suspendWindowButton.performClick();
    }

    /**
     * Handles an invitee who is busy in another session: their tile and invite item are removed,
     * and the screen closes if nobody is left and nobody has connected.
     */
    @Subscribe
    public void onEventMainThread(InterruptInvitationEvent event) {
        logger.debug("onEventMainThread --> MessageReceiver.InterruptInvitationEvent:" + event.account);
        // Only events from a different, non-empty session about another account count; an
        // interrupt for this room is handled by InterruptEvent.
        if (!TextUtils.isEmpty(event.sessionId) && !TextUtils.equals(ConsultationState.roomId, event.sessionId) &&
                !TextUtils.equals(event.account, YunXinManager.getAccount())) {
            String account = event.account;
            Member member = presenter.getMember(account);
            // Temporary members are removed without a "busy" toast.
            if (!member.temp) {
                showToast(getString(R.string.txt_busy_ing, member.name));
            }
            presenter.removeMember(account);
            // The animator is stopped but left in the map; onDestroy stops and clears all entries
            // later.
            DotAnimator da = ConsultationState.dotAnimators.get(account);
            if (null != da) {
                da.stop();
            }
            // Tiles are matched by the member id stored in their tag by addMember.
            for (int i = 0; i < memberContainer.getChildCount(); i++) {
                View v = memberContainer.getChildAt(i);
                if (TextUtils.equals((String) v.getTag(), member.id)) {
                    memberContainer.removeView(v);
                }
            }
            // The delayed finish runs only if no tiles remain and nobody has connected yet, and it
            // hangs up because finishing is cleared.
            if (memberContainer.getChildCount() <= 0 && !ConsultationState.memberConnected) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        logger.debug("受邀方都忙，且没人跟你视频了，主动挂断");
                        finishing = false;
                        AVChatActivity.this.finish();
                    }
                }, 100);
            }
            // While the invite prompt is open, the busy member's item is also removed from the
            // invitee row.
            if (inviteLayout.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < inviteMembers.getChildCount(); i++) {
                    View v = inviteMembers.getChildAt(i);
                    if (TextUtils.equals((String) v.getTag(), event.account)) {
                        inviteMembers.removeView(v);
                    }
                }
            }
        }
    }

    /**
     * Handles an invite that another device of the same user has answered or declined.
     */
    @Subscribe
    public void onEventMainThread(HandledEvent event) {
        logger.debug("onEventMainThread --> MessageReceiver.HandledEvent:" + event.account);
        // Only events for this room close the screen, with a toast and a full hang-up.
        if (TextUtils.equals(ConsultationState.roomId, event.sessionId)) {
            // 已在其他设备处理
            showToast(getString(R.string.txt_other_device_handled));
            finishing = false;
            AVChatActivity.this.finish();
        }
    }

    /**
     * Handles the inviter cancelling before the call UI is shown.
     */
    @Subscribe
    public void onEventMainThread(InterruptEvent event) {
        logger.debug("onEventMainThread --> MessageReceiver.InterruptInvitationEvent:" + event.account);

        // 对方取消了通话
        if (!ConsultationState.avChatUiVisible && TextUtils.equals(ConsultationState.roomId, event.sessionId)) {

            // No toast after the user's own hang-up, and only the inviter's cancel produces one.
            if (!manualHangup && TextUtils.equals(event.account, ConsultationState.inviterAccount)) {
                showToast(getString(R.string.txt_other_side_stop));
            }
            // 非发起方时，finish
            if (!ConsultationState.isHost && TextUtils.equals(event.account, ConsultationState.inviterAccount)) {
                // Only invitees close the screen; a host receiving an interrupt from the inviter
                // account stays on it.
                finishing = false;
                AVChatActivity.this.finish();
            }
        }
    }

    /**
     * Invite timeouts are only logged; unanswered invites are handled by the 30-second timers
     * instead.
     */
    @Subscribe
    public void onEventMainThread(InviteTimeOutEvent event) {
        logger.debug("onEventMainThread --> MessageReceiver.InviteTimeOutEvent:" + event.account);
    }

    /**
     * Handles an invitee refusing: their tile and invite item are removed, and the screen closes
     * once all invitees have refused before anyone connected.
     */
    @Subscribe
    public void onEventMainThread(RefuseEvent event) {

        logger.debug("onEventMainThread --> MessageReceiver.RefuseEvent:" + event.account);
        String account = event.account;
        // Refusal events about the local account are ignored.
        if (TextUtils.equals(account, YunXinManager.getAccount())) {
            return;
        }


        // Unknown members skip the toast and removal, but the all-refused check below still runs.
        Member member = presenter.getMember(account);
        if (null != member) {
            showToast(getString(R.string.txt_live_plugin_refuse_invite, member.name));
            removeMember(account, getString(R.string.txt_live_plugin_refuse_invite, member.name));
            // With the invite row visible, the matching item is removed and the presenter drops
            // the member. removeMember has already done this when the member had a tile.
            if (inviteMembers.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < inviteMembers.getChildCount(); i++) {
                    View v = inviteMembers.getChildAt(i);
                    if (TextUtils.equals((String) v.getTag(), member.id)) {
                        inviteMembers.removeView(v);
                    }
                }
                // Also covers members who had no tile, since removeMember returns early for those.
                presenter.removeMember(account);
            }
        }
        // 受邀方都拒绝了
        if (inviteMembers.getVisibility() == View.GONE && memberContainer.getChildCount() <= 0
                && !ConsultationState.memberConnected) {
            // Closes with a full hang-up when the invite row is hidden, no tiles remain and nobody
            // has connected.
            finishing = false;
            AVChatActivity.this.finish();
        }
    }

    /**
     * Plain string events drive room creation and error exits; any string that is not recognised
     * is treated as a network timeout.
     */
    @Subscribe
    public void onEventMainThread(String event) {
        logger.debug("onEventMainThread  " + event);
        // A feedback-success event retries room creation through the presenter.
        if (TextUtils.equals("event_bus_feedback_success", event)) {
            presenter.createRoom();
        } else if (TextUtils.equals("OTHER_LOGIN", event)) {
            finish();
        } else if (TextUtils.equals("init_camera_fail", event)) {
            Toast.makeText(App.getInstance(), R.string.tip_init_camera_fail, Toast.LENGTH_LONG).show();
            presenter.markRoomAborted();
            AVChatActivity.this.finish();
        } else {
            // Any other string shows a timeout toast, marks the room aborted and closes the
            // screen.
            Toast.makeText(App.getInstance(), R.string.tip_net_timeout_and_retry, Toast.LENGTH_LONG).show();
            presenter.markRoomAborted();
            AVChatActivity.this.finish();
        }
    }

    /**
     * The Back key is consumed so the call cannot be left that way; volume keys go to the
     * presenter instead of the system volume.
     */
    @Override
    public boolean onKeyDown(int key, android.view.KeyEvent event) {
        // Returning true for Back means nothing happens; leaving the screen needs the hang-up or
        // floating-window buttons.
        if (key == KeyEvent.KEYCODE_BACK) {
            return true;
        } else if (key == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume-down and volume-up are both consumed after the presenter handles them.
            presenter.onVolumeDown();
            return true;
        } else if (key == KeyEvent.KEYCODE_VOLUME_UP) {
            presenter.onVolumeUp();
            return true;
        } else {
            return super.onKeyDown(key, event);
        }
    }

    /**
     * Shows one rationale dialog per request, and all of them share the same token.
     */
    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        logger.debug("onPermissionRationaleShouldBeShown");
        // A null list is skipped, so no dialog is shown.
        if (permissions != null) {
            for (PermissionRequest per : permissions) {
                // With both camera and microphone pending, two dialogs are stacked, each able to
                // continue or cancel the shared token.
                showPermissionRationale(per, token);
            }
        }
    }

    /**
     * Denials are handled before grants, so a final denial after visiting settings can finish the
     * screen before the camera grant tries to create a room.
     */
    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        // Each list is null-checked before it is iterated.
        if (report.getDeniedPermissionResponses() != null) {
            for (PermissionDeniedResponse per : report.getDeniedPermissionResponses()) {
                handlePermissionDenied(per);
            }
        }
        // Grants are processed even after a denial dialog has appeared, so a host with camera
        // allowed but microphone denied still creates the room.
        if (report.getGrantedPermissionResponses() != null) {
            for (PermissionGrantedResponse per : report.getGrantedPermissionResponses()) {
                handlePermissionGranted(per);
            }
        }
    }

    /**
     * After the user returns from settings, camera and microphone access are checked again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The flag stays set, so any denial from this check goes to the finishing branch of
        // handlePermissionDenied.
        if (permissionSettingsOpened) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Dexter.withActivity(AVChatActivity.this)
                            .withPermissions(
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.RECORD_AUDIO)
                            .withListener(AVChatActivity.this).check();
                }
            }).start();
        }
    }
}
