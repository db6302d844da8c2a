/*
 * Edit-mode screen for a team that acts as the view side of the presenter contract. The presenter
 * pushes the name, header image and list adapters in through TeamView callbacks, while the
 * activity forwards user actions back to it: choosing a header image, editing the introduction and
 * saving. Picker and editor results return through onActivityResult, which hands each one to all
 * three presenter result handlers. getInputText gives the presenter the edited name, and closePage
 * lets it end the screen.
 */
package com.ralvilin.doctor.activity.my_medical_team.detail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.media_check.MediaCheck;
import com.ralvilin.doctor.activity.media_check.MediaType;
import com.ralvilin.doctor.activity.my_medical_team.detail.adapter.EditableMemberAdapter;
import com.ralvilin.doctor.activity.my_medical_team.detail.adapter.MedicalServiceAdapter;
import com.ralvilin.doctor.activity.my_medical_team.detail.adapter.MemberAdapter;
import com.ralvilin.doctor.activity.my_medical_team.detail.model.MyMedicalTeam;
import com.ralvilin.doctor.activity.my_medical_team.edit_introduce.EditMedicalTeamIntroduceActivity;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.utils.glide.ImageLoader;

/**
 * Edit mode for a medical team. Loading and saving go through teamPresenter, which is built in
 * onCreate from the team passed under "MyMedicalTeam".
 */
public class EditMyMedicalTeamActivity extends BaseActivity implements MyMedicalTeamContract.TeamView {
    @BindView(R.id.editText_MedicalTeamName)
    EditText editText_MedicalTeamName;
    @BindView(R.id.recyclerView_medicalTeamMembers)
    RecyclerView recyclerView_medicalTeamMembers;
    @BindView(R.id.recyclerView_openedMedicalService)
    RecyclerView recyclerView_openedMedicalService;
    @BindView(R.id.image_myMedicalTeamHead)
    ImageView image_myMedicalTeamHead;

    /**
     * Null until initPresenter runs; built with false and the passed team, while
     * MyMedicalTeamActivity passes true and no team.
     */
    private MyMedicalTeamContract.Presenter teamPresenter;

    /**
     * Stays null until the first bindMemberAdapter call, and that null decides whether the adapter
     * still needs to be attached.
     */
    private EditableMemberAdapter memberAdapter;
    private MedicalServiceAdapter serviceAdapter;
    private GridLayoutManager memberLayoutManager;
    private GridLayoutManager serviceLayoutManager;

    /**
     * Left empty in edit mode; the header image arrives through loadHeadImage instead.
     */
    @Override
    public void loadTeamAvatar(String headUrl) {

    }

    @Override
    public void loadHeadImage(String headUrl) {
        ImageLoader.loadImage(this, headUrl, image_myMedicalTeamHead);
    }

    @Override
    public void setIntroduce(String introduce) {

    }

    @Override
    public void loadBackground(String backgroundUrl) {

    }

    public void onEditMyMedicalTeamHead(View view) {
        // Picks one image. Request code REQUEST_PHOTO comes back through onActivityResult.
        MediaCheck.from(this).chooseWithFlag(MediaType.ofImage(), false)
                .maxCount(1)
                .forResult(MyMedicalTeamPresenter.REQUEST_PHOTO);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_edit_my_medical_team_activity;
    }

    @Override
    protected void afterCreate() {
        // Members are laid out in five columns and services in four, each in a vertical grid.
        memberLayoutManager = new GridLayoutManager(this, 5, LinearLayoutManager.VERTICAL, false);
        recyclerView_medicalTeamMembers.setLayoutManager(memberLayoutManager);
        recyclerView_medicalTeamMembers.setItemAnimator(new DefaultItemAnimator());
        recyclerView_medicalTeamMembers.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (memberLayoutManager.findLastVisibleItemPosition() + 1 == memberLayoutManager.getItemCount()) {

                    }
                }
            }
        });

        serviceLayoutManager = new GridLayoutManager(this, 4, LinearLayoutManager.VERTICAL, false);
        recyclerView_openedMedicalService.setLayoutManager(serviceLayoutManager);
        recyclerView_openedMedicalService.setItemAnimator(new DefaultItemAnimator());
        recyclerView_openedMedicalService.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (serviceLayoutManager.findLastVisibleItemPosition() + 1 == serviceLayoutManager.getItemCount()) {

                    }
                }
            }
        });

        // Loading runs last, so adapters the presenter binds land on lists that already have their
        // layout managers.
        teamPresenter.loadData();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs on every touch event, including moves, so any touch anywhere closes the keyboard
        // before normal dispatch.
        DensityUtils.hideKeyboard(this);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void closePage() {
        finish();
    }

    @Override
    public String getInputText() {
        return editText_MedicalTeamName.getText().toString();
    }

    private void initPresenter() {
        MyMedicalTeam team = (MyMedicalTeam) getIntent().getSerializableExtra("MyMedicalTeam");
        // The whole extras bundle is passed along with the team, which is null if the
        // "MyMedicalTeam" extra is absent.
        teamPresenter = new MyMedicalTeamPresenter(this, this, getIntent().getExtras(), false, team);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are dropped; every OK result reaches all three handlers, each given
        // the request code.
        if (resultCode == RESULT_OK) {
            teamPresenter.onPhotoResult(requestCode, data);
            teamPresenter.onMemberResult(requestCode, data);
            teamPresenter.onIntroduceResult(requestCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter must exist before super.onCreate, which runs afterCreate and its loadData.
        initPresenter();
        super.onCreate(savedInstanceState);
        super.initBackButton();
        super.setTitle2(getString(R.string.txt_my_medical_team));
    }

    @Override
    public void bindMemberAdapter(EditableMemberAdapter adapter) {
        // The first call attaches the adapter to the list; later calls only store the passed
        // adapter and call notifyDataSetChanged on it, without calling setAdapter again.
        if (memberAdapter == null) {
            memberAdapter = adapter;
            recyclerView_medicalTeamMembers.setAdapter(memberAdapter);
        } else {
            memberAdapter = adapter;
            memberAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void bindAdapter(MemberAdapter adapter) {

    }

    @Override
    public void bindServiceAdapter(MedicalServiceAdapter adapter) {
        // Unlike the member list, the service adapter is set on the list on every call.
        serviceAdapter = adapter;
        recyclerView_openedMedicalService.setAdapter(serviceAdapter);
    }

    @Override
    public void setTeamName(String name) {
        // Fills the editable name field; getInputText later reads it back.
        editText_MedicalTeamName.setText(name);
    }

    @Override
    public void onTeamInfoLoaded(String info) {

    }

    @Override
    public void onPrivacyChanged(boolean privacyOpen) {

    }

    public void onEditMedicalTeamIntroduce(View view) {
        Intent intent = new Intent(this, EditMedicalTeamIntroduceActivity.class);
        intent.putExtra("introduce", teamPresenter.getIntroduce());
        // The new text comes back through onActivityResult to onIntroduceResult.
        startActivityForResult(intent, MyMedicalTeamPresenter.REQUEST_INTRODUCE);
    }

    public void onTitleRightClick(View view) {
        // The right title action saves through the presenter; closing the page is left to
        // closePage.
        teamPresenter.saveTeam();
    }
}
