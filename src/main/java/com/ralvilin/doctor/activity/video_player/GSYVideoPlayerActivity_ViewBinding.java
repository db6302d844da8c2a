/*
 * Connects GSYVideoPlayerActivity's view fields to the views in its layout. The constructor looks
 * up each id under the given root view and assigns it, and unbind sets the same fields back to
 * null. The constructor needs the activity's layout to be in place already. Each binding can be
 * unbound once.
 */
package com.ralvilin.doctor.activity.video_player;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.ctrl.FlowLayout;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * Binds GSYVideoPlayerActivity's player, comment box and question list.
 * Every lookup is required: a missing id or a wrong widget type throws while the activity starts.
 * The quoted field names only appear in that exception message.
 */
public class GSYVideoPlayerActivity_ViewBinding implements Unbinder {
    /**
     * The bound activity; null once unbind has run.
     */
    private GSYVideoPlayerActivity target;

    public GSYVideoPlayerActivity_ViewBinding(GSYVideoPlayerActivity target, View source) {
        this.target = target;

        target.btnSend = Utils.findRequiredViewAsType(source, R.id.btnSend, "field 'btnSend'", Button.class);
        // Several field names differ from their ids (_llSend from llSend, _edtContent from
        // edtContent, videoPlayer from video_player, mLabelContainer from
        // video_play_label_container). Renaming either side means changing this line and its
        // counterpart in unbind.
        target._llSend = Utils.findRequiredViewAsType(source, R.id.llSend, "field '_llSend'", LinearLayout.class);
        target._edtContent = Utils.findRequiredViewAsType(source, R.id.edtContent, "field '_edtContent'", EditText.class);
        target.videoPlayer = Utils.findRequiredViewAsType(source, R.id.video_player, "field 'videoPlayer'", StandardGSYVideoPlayer.class);
        target.btnCommitQuestion = Utils.findRequiredViewAsType(source, R.id.btnCommitQuestion, "field 'btnCommitQuestion'", Button.class);
        target.lstItem = Utils.findRequiredViewAsType(source, R.id.lstItem, "field 'lstItem'", RecyclerView.class);
        target.mLabelContainer = Utils.findRequiredViewAsType(source, R.id.video_play_label_container, "field 'mLabelContainer'", FlowLayout.class);
        target.layoutVideoContent = Utils.findRequiredViewAsType(source, R.id.layoutVideoContent, "field 'layoutVideoContent'", LinearLayout.class);
        target.txtTips = Utils.findRequiredViewAsType(source, R.id.txtTips, "field 'txtTips'", TextView.class);
    }

    @Override
    public void unbind() {
        GSYVideoPlayerActivity target = this.target;
        // A second unbind throws instead of doing nothing. Clearing target first makes this
        // binding reject every later call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnSend = null;
        target._llSend = null;
        target._edtContent = null;
        target.videoPlayer = null;
        target.btnCommitQuestion = null;
        target.lstItem = null;
        target.mLabelContainer = null;
        target.layoutVideoContent = null;
        target.txtTips = null;
    }
}
