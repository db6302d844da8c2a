/*
 * Animates three dots on a call screen, lighting one at a time every 300 ms, and times out a
 * member who has not connected. As a Handler that posts itself, each run advances step. At tick
 * 50, about 15 s after start(0), it shows a weak-signal hint, and at tick 100, about 30 s, it
 * removes the member; both happen only while ConsultationState.memberConnected is false. The
 * Handler binds to the Looper of the thread that constructs it, and run changes views, so it
 * should be created on the UI thread.
 */
package com.ralvilin.doctor.activity.consultation_info.helper;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.adapter.ConsultationState;
import com.ralvilin.doctor.activity.consultation_info.view.AVChatActivity;

public class DotAnimator extends Handler implements Runnable {

    /**
     * Tick counter, which also picks the lit dot through step % 3.
     */
    private int step = 0;

    private View firstDot;

    private View secondDot;

    private View thirdDot;

    private LinearLayout dotContainer;

    private AVChatActivity activity;

    private String userName;

    private String userId;

    public int getStep() {
        return step;
    }

    /**
     * The container's first three children are taken as the dots, so the container must hold at
     * least three.
     */
    public DotAnimator(AVChatActivity activity, LinearLayout dotContainer, String userId, String userName) {
        this.activity = activity;
        this.dotContainer = dotContainer;
        this.firstDot = this.dotContainer.getChildAt(0);
        this.secondDot = this.dotContainer.getChildAt(1);
        this.thirdDot = this.dotContainer.getChildAt(2);
        this.userId = userId;
        this.userName = userName;
    }

    /**
     * Stopping first clears a pending post, so repeated start calls never run two loops at double
     * speed; start(0) lights the first dot at once.
     */
    public void start(int step) {
        stop();
        this.step = step;
        post(this);
    }

    public void stop() {
        step = 0;
        removeCallbacks(this);
    }

    @Override
    public void run() {
        // 50 ticks at 300 ms is about 15 s, not counting the time each run takes.
        if (step == 50 && !ConsultationState.memberConnected) {
            try {
                activity.showSignalBadHint(activity.getString(R.string.txt_phone_not_be_around));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (step == 100) {
            if (!ConsultationState.memberConnected) {
                try {
                    activity.removeMember(userId, activity.getString(R.string.txt_long_time_no_response, userName));
                }catch (Exception e){
                    e.printStackTrace();
                }
                stop();
                return;
            } else {
                // When connected by tick 100, stop only resets step to 0 and drops pending posts.
                // Execution continues below and reposts, so the dots keep cycling and both checks
                // start over.
                stop();
            }
        }
        // A negative starting step gives a negative remainder and hits default, which leaves the
        // dots unchanged for that tick.
        switch (step++ % 3) {
            case 0:
                firstDot.setBackgroundResource(R.drawable.avchat_dot_bg_white);
                secondDot.setBackgroundResource(R.drawable.avchat_dot_bg_d7d2cc);
                thirdDot.setBackgroundResource(R.drawable.avchat_dot_bg_d7d2cc);
                break;
            case 1:
                firstDot.setBackgroundResource(R.drawable.avchat_dot_bg_d7d2cc);
                secondDot.setBackgroundResource(R.drawable.avchat_dot_bg_white);
                thirdDot.setBackgroundResource(R.drawable.avchat_dot_bg_d7d2cc);
                break;
            case 2:
                firstDot.setBackgroundResource(R.drawable.avchat_dot_bg_d7d2cc);
                secondDot.setBackgroundResource(R.drawable.avchat_dot_bg_d7d2cc);
                thirdDot.setBackgroundResource(R.drawable.avchat_dot_bg_white);
                break;
            default:
                break;
        }

        postDelayed(this, 300);
    }
}
