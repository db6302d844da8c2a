/*
 * Shows a doctor's two-way consultations, with a drop-down menu that switches between the
 * invited-me and applied-to-me views. onCreate binds views, sets listeners and then calls
 * initData, which reads doctorId and hospitalId from the "data" extra, starts the background list
 * request and selects the invited tab. Tapping the title bar slides the menu in; switchTab and
 * touches on the menu slide it out, with menuClosing keeping a second exit animation from starting
 * while one runs.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Show two way consultation.
 */

public class ShowTwoWayConsultationActivity extends BaseActivity implements View.OnClickListener {
    private static Logger logger = LoggerFactory.getLogger(ShowTwoWayConsultationActivity.class);

    private RecyclerView recyclerView;

    private View backButton;
    private View titleBar;
    private View menuLayout;
    private View invitedLayout;
    private View appliedLayout;

    private TextView titleText;
    private TextView allTab;
    private TextView unprocessedTab;

    private String doctorId;
    private String hospitalId;

    /**
     * True from the start of the exit animation until it ends; closeMenu does nothing while it is
     * set.
     */
    private boolean menuClosing = false;
    /**
     * Records the tab switchTab selected last; the screen starts on invited.
     */
    private boolean invitedMode = true;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_show_two_way_consultation;
    }

    public void setMenuClosing(boolean menuClosing) {
        this.menuClosing = menuClosing;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    /**
     * The selected tab's layout is disabled so tapping it again does nothing and the other is
     * enabled; text colours swap the same way and the title matches the tab. It ends by closing
     * the menu, which does nothing when the menu is hidden.
     */
    public void switchTab(boolean invitedMode) {
        if (invitedMode){
            this.invitedMode = true;
            allTab.setTextColor(0xFF515459);
            unprocessedTab.setTextColor(0xFFFFFFFF);
            invitedLayout.setEnabled(false);
            appliedLayout.setEnabled(true);
            titleText.setText(getString(R.string.title_invited_me));
        } else {
            this.invitedMode = false;
            allTab.setTextColor(0xFFFFFFFF);
            unprocessedTab.setTextColor(0xFF515459);
            invitedLayout.setEnabled(true);
            appliedLayout.setEnabled(false);
            titleText.setText(getString(R.string.title_applied_me));
        }
        closeMenu();
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setListeners();
        initData();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.show_two_way_consultation_rv);
        backButton = findViewById(R.id.show_two_way_consultation_ib_back);

        titleBar = findViewById(R.id.show_two_way_consultation_ll_title);
        titleText = (TextView) findViewById(R.id.txtTitle);

        menuLayout = findViewById(R.id.show_two_way_consultation_ll_menu);
        invitedLayout = findViewById(R.id.llInvited);
        appliedLayout = findViewById(R.id.llApplied);
        allTab = (TextView) findViewById(R.id.txtAll);
        unprocessedTab = (TextView) findViewById(R.id.txtUnprocessed);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        titleBar.setOnClickListener(this);
        // Touches on the menu that no child consumes close it, and returning true keeps the event
        // from reaching views behind the menu.
        menuLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeMenu();
                return true;
            }
        });
        invitedLayout.setOnClickListener(this);
        appliedLayout.setOnClickListener(this);
    }

    /**
     * Without the data bundle no request is made, but the invited tab is still selected so the
     * title and tab colours are set.
     */
    private void initData() {
        Bundle data = getIntent().getBundleExtra("data");
        if (data != null) {
            doctorId = data.getString("doctorId");
            hospitalId = data.getString("hospitalId");

            loadConsultationList();
        }
        switchTab(true);
    }


    /**
     * Runs the request on a new thread to keep the network call off the UI thread, sending
     * doctorId as doctorId, hospitalId as hid and a fixed isTwoWayConsultation=true flag. The
     * response is only logged, and an exception while handling it sends message 1002 to
     * messageHandler.
     */
    public void loadConsultationList() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("doctorId", doctorId);
                params.put("hid", hospitalId);
                params.put("isTwoWayConsultation", "true");
                String jsonStr = HttpRequester.requestString(
                        ShowTwoWayConsultationActivity.this,
                        "get",
                        "https://consult-api.example/app/consultation/list",
                        params,
                        messageHandler);

                try {
                    Log.d("abc", jsonStr);

                } catch (Exception e) {
                    logger.error(e.toString());
                    messageHandler.sendEmptyMessage(1002);
                }

            }

        };
        new Thread(runnable).start();
    }



    /**
     * Starts the exit animation only when the menu is visible and not already closing; the view is
     * set to GONE and the flag cleared in onAnimationEnd, so the menu disappears only after the
     * slide finishes.
     */
    public void closeMenu() {
        logger.debug("Close menu.");
        if (menuLayout.getVisibility() == View.VISIBLE && !isMenuClosing()) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuLayout.setVisibility(View.GONE);
                    setMenuClosing(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            menuLayout.startAnimation(animation);
            setMenuClosing(true);
        }
    }

    public boolean isMenuClosing() {
        return menuClosing;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.show_two_way_consultation_ll_title:

                // Clearing the flag before showing the menu lets closeMenu accept the next close
                // request for this opening.
                setMenuClosing(false);
                menuLayout.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_in);
                menuLayout.startAnimation(animation);
                break;

            case R.id.llInvited:
                switchTab(true);
                break;

            case R.id.llApplied:
                switchTab(false);
                break;

            case R.id.show_two_way_consultation_ib_back:
                finish();
                break;

        }
    }
}
