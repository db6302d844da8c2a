/*
 * Read-only display of a team, also acting as the view side of the presenter contract. afterCreate
 * builds the presenter from the intent extras, sets up the introduction text and the two grids,
 * then calls loadData. The presenter answers through callbacks for the background, avatar, name,
 * introduction and adapters. The edit button opens EditMyMedicalTeamActivity with the presenter's
 * current team, and MyMedicalTeam events delivered to onEvent either refresh the data or load the
 * team carried by the event.
 */
package com.ralvilin.doctor.activity.my_medical_team.detail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.my_medical_team.detail.adapter.EditableMemberAdapter;
import com.ralvilin.doctor.activity.my_medical_team.detail.adapter.MedicalServiceAdapter;
import com.ralvilin.doctor.activity.my_medical_team.detail.adapter.MemberAdapter;
import com.ralvilin.doctor.activity.my_medical_team.detail.model.MyMedicalTeam;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.ExpandTextView;
import com.ralvilin.doctor.ctrl.recyclerview.GridSpacingItemDecoration;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.utils.glide.ImageLoader;

import org.greenrobot.eventbus.Subscribe;

public class MyMedicalTeamActivity extends BaseActivity implements MyMedicalTeamContract.TeamView {
    @BindView(R.id.recyclerView_medicalTeamMembers)
    RecyclerView recyclerView_medicalTeamMembers;
    @BindView(R.id.recyclerView_openedMedicalService)
    RecyclerView recyclerView_openedMedicalService;
    @BindView(R.id.layout_teamBackground)
    RelativeLayout layout_teamBackground;
    @BindView(R.id.circleView_medicalTeam)
    CircleImageView circleView_medicalTeam;
    @BindView(R.id.text_myMedicalTeamIntroduce)
    ExpandTextView text_myMedicalTeamIntroduce;
    @BindView(R.id.text_MedicalTeamName)
    TextView text_MedicalTeamName;
    @BindView(R.id.text_enterEditMode)
    TextView text_enterEditMode;

    private GridLayoutManager memberLayoutManager;
    private GridLayoutManager serviceLayoutManager;

    /**
     * Built in afterCreate, so it stays null until then.
     */
    private MyMedicalTeamContract.Presenter teamPresenter;

    @Override
    public void onTeamInfoLoaded(String info) {

    }

    /**
     * Left empty here; the team picture arrives through loadTeamAvatar instead.
     */
    @Override
    public void loadHeadImage(String headUrl) {

    }

    @Override
    public void loadBackground(String backgroundUrl) {
        // Only onResourceReady is overridden, so the background changes only once a drawable
        // arrives.
        ImageLoader.loadToTarget(this, backgroundUrl, new SimpleTarget<GlideDrawable>() {

            @Override
            public void onResourceReady(GlideDrawable bmp,
                                        GlideAnimation<? super GlideDrawable> transition) {
                layout_teamBackground.setBackground(bmp);
            }
        });
    }

    @Override
    public void loadTeamAvatar(String headUrl) {
        ImageLoader.loadImage(this, headUrl, circleView_medicalTeam);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_my_medical_team_activity;
    }

    @Override
    protected void afterCreate() {
        teamPresenter = new MyMedicalTeamPresenter(this, this, getIntent().getExtras(),
                true);

        //view more text for introduction
        text_myMedicalTeamIntroduce.setMaxLines(5);
        text_myMedicalTeamIntroduce.setEllipsize(TextUtils.TruncateAt.END);
        int maxTextWidth = DensityUtils.getScreenWidth(this) - DensityUtils
                .dp2px(this, 32);
        text_myMedicalTeamIntroduce.setLayoutWidth(maxTextWidth);

        // Five columns for members and four for services, matching the edit screen.
        memberLayoutManager = new GridLayoutManager(this, 5, LinearLayoutManager.VERTICAL, false);
        recyclerView_medicalTeamMembers.setLayoutManager(memberLayoutManager);
        recyclerView_medicalTeamMembers.setItemAnimator(new DefaultItemAnimator());

        serviceLayoutManager = new GridLayoutManager(this, 4, LinearLayoutManager.VERTICAL, false);
        recyclerView_openedMedicalService.setLayoutManager(serviceLayoutManager);
        //网格间距
        recyclerView_openedMedicalService.addItemDecoration(new GridSpacingItemDecoration
                (4, DensityUtils
                        .dp2px(this, 6), true));
        recyclerView_openedMedicalService.setItemAnimator(new DefaultItemAnimator());

        // Loading starts only after both lists and the text view are set up.
        teamPresenter.loadData();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        DensityUtils.hideKeyboard(this);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void closePage() {
        finish();
    }

    @Override
    public String getInputText() {
        // This screen has no editable name, so it returns an empty string.
        return "";
    }

    public void onFinish(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only photo and member results are forwarded; introduction results are not handled on
        // this screen.
        if (resultCode == RESULT_OK) {
            teamPresenter.onPhotoResult(requestCode, data);
            teamPresenter.onMemberResult(requestCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void bindMemberAdapter(EditableMemberAdapter adapter) {

    }

    @Override
    public void bindAdapter(MemberAdapter adapter) {
        // The adapter is set on the list on every call.
        recyclerView_medicalTeamMembers.setAdapter(adapter);
    }

    @Override
    public void bindServiceAdapter(MedicalServiceAdapter adapter) {
        recyclerView_openedMedicalService.setAdapter(adapter);
    }

    @Override
    public void setIntroduce(String introduce) {
        // A null introduction is ignored, and a null or empty name is ignored too, so the text
        // already shown stays.
        if (introduce != null) text_myMedicalTeamIntroduce.setCloseText(introduce);
    }

    @Override
    public void setTeamName(String teamName) {
        if (teamName != null && !teamName.isEmpty()) text_MedicalTeamName.setText(teamName);
    }

    @Override
    public void onPrivacyChanged(boolean privacyOpen) {

    }

    public void onEnterEditMode(View view) {
        Intent intent = new Intent(this, EditMyMedicalTeamActivity.class);
        // Passes the current team under the key that EditMyMedicalTeamActivity.initPresenter
        // reads; it is started without a request code, so onActivityResult sees nothing from it.
        intent.putExtra("MyMedicalTeam", teamPresenter.getMyMedicalTeam());
        startActivity(intent);
    }

    @Subscribe
    public void onEvent(MyMedicalTeam team) {
        if (team == null) return;
        if (team.getDoctors() == null && team.getDoctorGroupName() == null) {
            teamPresenter.refresh();
        } else {
            teamPresenter.setMyMedicalTeam(team);
            teamPresenter.loadData();
        }
    }
}
