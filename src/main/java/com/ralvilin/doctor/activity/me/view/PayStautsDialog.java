/*
 * Progress-and-result dialog for a withdrawal. showExtracting shows a spinning loading icon with
 * an in-progress text and hides the success prompt. showWithdrawSuccess stops the spin, shows a
 * completed icon and the prompt, and dismisses the dialog two seconds later. Views are bound only
 * in onCreate, which Android runs on the first show(), so both methods must be called after
 * show(), as the wallet screen does.
 */
package com.ralvilin.doctor.activity.me.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.app.App;

public class PayStautsDialog extends Dialog {
    @BindView(R.id.tv_withdraw_status)
    TextView tv_withdraw_status;
    @BindView(R.id.image_withdrawAnimIcon)
    ImageView image_withdrawAnimIcon;
    @BindView(R.id.tv_withdraw_succ_prompt)
    TextView tv_withdraw_succ_prompt;
    /**
     * Needed to load the rotation animation resource.
     */
    Context context;
    public PayStautsDialog(Context context) {
        super(context, R.style.loading_dialog);
        this.context=context;
    }

    /**
     * 显示提现操作中
     */
    public void showExtracting() {
        Animation animWithdrawAnimI = AnimationUtils.loadAnimation(context, R.anim.rotate_main_refresh);
        // Replaces whatever interpolator the animation resource sets, so the loading icon spins at
        // a constant speed.
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        tv_withdraw_status.setText(R.string.str_extracting);
        // The dialog is reused, so a prompt left visible by an earlier success is hidden again
        // here.
        tv_withdraw_succ_prompt.setVisibility(View.GONE);
        image_withdrawAnimIcon.setImageResource(R.drawable.loading);
        animWithdrawAnimI.setInterpolator(linearInterpolator);
        image_withdrawAnimIcon.startAnimation(animWithdrawAnimI);
    }
    /**
     * 显示提现成功
     */
    public void showWithdrawSuccess() {
        tv_withdraw_status.setText(R.string.str_withdrawal_succ);
        // Stops the spin before swapping in the completed icon, so the new image is shown still.
        image_withdrawAnimIcon.clearAnimation();
        tv_withdraw_succ_prompt.setVisibility(View.VISIBLE);
        image_withdrawAnimIcon.setImageResource(R.drawable.ic_withdrawal_completed);
        // Dismisses 2000 ms later on the app's main-thread handler, so the success state stays
        // visible for two seconds.
        App.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PayStautsDialog.this.dismiss();
            }
        },2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_withdraw);
        // Binding must follow setContentView so the annotated fields find their views.
        ButterKnife.bind(this);
    }
}
