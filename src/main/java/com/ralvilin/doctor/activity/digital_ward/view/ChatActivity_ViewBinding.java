/*
 * Connects ChatActivity's view fields to views found under a layout root, and routes clicks on
 * eleven of them to the activity's single onViewClicked handler. The constructor does every lookup
 * at once, failing fast if a required view is missing or has the wrong type, and keeps each
 * clickable view in a private field. unbind undoes this work: it nulls every field it set on the
 * activity, then removes the click listeners through those saved views. It may be called only
 * once; a second call throws.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;

/**
 * Implements ButterKnife's Unbinder so the owner can release the activity's views by calling
 * unbind; the constructor is the only place bindings are made.
 */
public class ChatActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind, which uses null as its marker that the bindings
     * were already cleared.
     */
    private ChatActivity target;

    /**
     * The eleven clickable views are kept here rather than read back from the activity, because
     * unbind nulls the activity fields before removing listeners and still needs these references.
     */
    private View viewBack;
    private View viewGroup;
    private View viewEmrContainer;
    private View viewChangeKeyboard;
    private View viewVoiceMore;
    private View viewInputMore;
    private View viewChangeVoice;
    private View viewSend;
    private View viewMoreCamera;
    private View viewMorePic;
    private View viewMoreAVChat;

    /**
     * Each lookup searches source by resource id, and the quoted description only names the field
     * and handler in the exception thrown when a view is missing or cannot be cast. A layout
     * lacking any of these ids therefore stops construction with that message.
     */
    public ChatActivity_ViewBinding(final ChatActivity target, View source) {
        this.target = target;

        // Scratch holder reused for every clickable view: each is found as a plain View, cast into
        // the activity field, saved, then given a listener.
        View view;
        target.mActionBar = Utils.findRequiredViewAsType(source, R.id.chat_action_bar, "field 'mActionBar'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.chat_back, "field 'mBack' and method 'onViewClicked'");
        target.mBack = Utils.castView(view, R.id.chat_back, "field 'mBack'", ImageButton.class);
        viewBack = view;
        // ButterKnife's debouncing listener shares one enabled flag across all its instances and
        // re-enables it with a post to the main thread. After one click, any further click on any
        // of these eleven views in the same frame is dropped.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Every clickable view calls this same method and passes itself, so the activity
                // must tell the views apart by v's id.
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.chat_group, "field 'mGroup' and method 'onViewClicked'");
        target.mGroup = Utils.castView(view, R.id.chat_group, "field 'mGroup'", ImageButton.class);
        viewGroup = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // Views that only need a field use the single-call find-and-cast, and no reference is kept
        // because there is no listener to remove later.
        target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.chat_title, "field 'mTvTitle'", TextView.class);
        target.mTvSubTitle = Utils.findRequiredViewAsType(source, R.id.chat_sub_title, "field 'mTvSubTitle'", TextView.class);
        target.mEmrTvPatientName = Utils.findRequiredViewAsType(source, R.id.chat_emr_tv_patient_name, "field 'mEmrTvPatientName'", TextView.class);
        view = Utils.findRequiredView(source, R.id.chat_emr_container, "field 'mEmrContainer' and method 'onViewClicked'");
        target.mEmrContainer = Utils.castView(view, R.id.chat_emr_container, "field 'mEmrContainer'", LinearLayout.class);
        viewEmrContainer = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.mRcMsg = Utils.findRequiredViewAsType(source, R.id.chat_rc_msg, "field 'mRcMsg'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.chat_voice_iv_change_keyboard, "field 'mIvChangeKeyboard' and method 'onViewClicked'");
        target.mIvChangeKeyboard = Utils.castView(view, R.id.chat_voice_iv_change_keyboard, "field 'mIvChangeKeyboard'", ImageView.class);
        viewChangeKeyboard = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.mVoiceTvSpeak = Utils.findRequiredViewAsType(source, R.id.chat_voice_tv_speak, "field 'mVoiceTvSpeak'", TextView.class);
        view = Utils.findRequiredView(source, R.id.chat_voice_iv_more, "field 'mVoiceIvMore' and method 'onViewClicked'");
        target.mVoiceIvMore = Utils.castView(view, R.id.chat_voice_iv_more, "field 'mVoiceIvMore'", ImageView.class);
        viewVoiceMore = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.chat_input_iv_more, "field 'mInputIvMore' and method 'onViewClicked'");
        target.mInputIvMore = Utils.castView(view, R.id.chat_input_iv_more, "field 'mInputIvMore'", ImageView.class);
        viewInputMore = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.mVoiceContainer = Utils.findRequiredViewAsType(source, R.id.chat_ll_voice_container, "field 'mVoiceContainer'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.chat_input_iv_change_voice, "field 'mIvChangeVoice' and method 'onViewClicked'");
        target.mIvChangeVoice = Utils.castView(view, R.id.chat_input_iv_change_voice, "field 'mIvChangeVoice'", ImageView.class);
        viewChangeVoice = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.mInputEdtxtMsg = Utils.findRequiredViewAsType(source, R.id.chat_input_edtxt_msg, "field 'mInputEdtxtMsg'", EditText.class);
        view = Utils.findRequiredView(source, R.id.chat_input_btn_send, "field 'mInputBtnSend' and method 'onViewClicked'");
        target.mInputBtnSend = Utils.castView(view, R.id.chat_input_btn_send, "field 'mInputBtnSend'", Button.class);
        viewSend = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.mInputContainer = Utils.findRequiredViewAsType(source, R.id.chat_ll_input_container, "field 'mInputContainer'", LinearLayout.class);
        // The three more-panel entries are cast to TextView, so the layout must declare each as a
        // TextView or a subclass, or castView throws.
        view = Utils.findRequiredView(source, R.id.chat_more_camera, "field 'mMoreCamera' and method 'onViewClicked'");
        target.mMoreCamera = Utils.castView(view, R.id.chat_more_camera, "field 'mMoreCamera'", TextView.class);
        viewMoreCamera = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.chat_more_pic, "field 'mMorePic' and method 'onViewClicked'");
        target.mMorePic = Utils.castView(view, R.id.chat_more_pic, "field 'mMorePic'", TextView.class);
        viewMorePic = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.chat_more_avchat, "field 'mMoreAVChat' and method 'onViewClicked'");
        target.mMoreAVChat = Utils.castView(view, R.id.chat_more_avchat, "field 'mMoreAVChat'", TextView.class);
        viewMoreAVChat = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // From here to the end only plain field bindings remain; none gets a listener, so none
        // appears in the listener teardown in unbind.
        target.mMoreContainer = Utils.findRequiredViewAsType(source, R.id.chat_ll_more_container, "field 'mMoreContainer'", LinearLayout.class);
        target.mRecordVolume = Utils.findRequiredViewAsType(source, R.id.chat_record_volume, "field 'mRecordVolume'", ImageView.class);
        target.mRecordTimer = Utils.findRequiredViewAsType(source, R.id.chat_record_timer, "field 'mRecordTimer'", TextView.class);
        target.mRecordVolumeContainer = Utils.findRequiredViewAsType(source, R.id.chat_record_volume_container, "field 'mRecordVolumeContainer'", LinearLayout.class);
        target.mRecordCancel = Utils.findRequiredViewAsType(source, R.id.chat_voice_record_cancel, "field 'mRecordCancel'", TextView.class);
        target.mRecordProgress = Utils.findRequiredViewAsType(source, R.id.chat_voice_record_progress, "field 'mRecordProgress'", ProgressBar.class);
        target.mRecordShort = Utils.findRequiredViewAsType(source, R.id.chat_voice_record_short, "field 'mRecordShort'", TextView.class);
        target.mRecordContainer = Utils.findRequiredViewAsType(source, R.id.chat_record_container, "field 'mRecordContainer'", RelativeLayout.class);
        target.mLlInputRoot = Utils.findRequiredViewAsType(source, R.id.chat_input_root, "field 'mLlInputRoot'", LinearLayout.class);
        // This last lookup also throws if the id is absent, so every layout inflated for
        // ChatActivity must contain rl_layout_outOfMedicalTeam.
        target.rl_layout_outOfMedicalTeam = Utils.findRequiredViewAsType(source, R.id.rl_layout_outOfMedicalTeam, "field 'rl_layout_outOfMedicalTeam'", RelativeLayout.class);
    }

    /**
     * Order matters: the target reference is taken and cleared first, then the activity's fields
     * are nulled, then listeners are removed through the saved views.
     */
    @Override
    public void unbind() {
        ChatActivity target = this.target;
        // A second unbind finds null here and throws IllegalStateException instead of touching
        // views that were already released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Clearing this before the field resets means a repeated call is rejected by the check
        // above, while the local copy is still used below.
        this.target = null;

        // After these resets any activity code that reads a view field gets null, so callers must
        // not use the views once unbind has run.
        target.mActionBar = null;
        target.mBack = null;
        target.mGroup = null;
        target.mTvTitle = null;
        target.mTvSubTitle = null;
        target.mEmrTvPatientName = null;
        target.mEmrContainer = null;
        target.mRcMsg = null;
        target.mIvChangeKeyboard = null;
        target.mVoiceTvSpeak = null;
        target.mVoiceIvMore = null;
        target.mInputIvMore = null;
        target.mVoiceContainer = null;
        target.mIvChangeVoice = null;
        target.mInputEdtxtMsg = null;
        target.mInputBtnSend = null;
        target.mInputContainer = null;
        target.mMoreCamera = null;
        target.mMorePic = null;
        target.mMoreAVChat = null;
        target.mMoreContainer = null;
        target.mRecordVolume = null;
        target.mRecordTimer = null;
        target.mRecordVolumeContainer = null;
        target.mRecordCancel = null;
        target.mRecordProgress = null;
        target.mRecordShort = null;
        target.mRecordContainer = null;
        target.mLlInputRoot = null;
        target.rl_layout_outOfMedicalTeam = null;

        // Each anonymous listener captured the activity through the constructor's final target
        // parameter, so detaching it drops the view's reference to the activity; the saved field
        // is then nulled too.
        viewBack.setOnClickListener(null);
        viewBack = null;
        viewGroup.setOnClickListener(null);
        viewGroup = null;
        viewEmrContainer.setOnClickListener(null);
        viewEmrContainer = null;
        viewChangeKeyboard.setOnClickListener(null);
        viewChangeKeyboard = null;
        viewVoiceMore.setOnClickListener(null);
        viewVoiceMore = null;
        viewInputMore.setOnClickListener(null);
        viewInputMore = null;
        viewChangeVoice.setOnClickListener(null);
        viewChangeVoice = null;
        viewSend.setOnClickListener(null);
        viewSend = null;
        viewMoreCamera.setOnClickListener(null);
        viewMoreCamera = null;
        viewMorePic.setOnClickListener(null);
        viewMorePic = null;
        // Last of the eleven pairs, which match one-to-one the listener blocks in the constructor;
        // a new clickable view needs a matching pair here.
        viewMoreAVChat.setOnClickListener(null);
        viewMoreAVChat = null;
    }
}
