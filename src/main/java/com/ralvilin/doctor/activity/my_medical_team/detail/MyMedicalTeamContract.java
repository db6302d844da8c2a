/*
 * The screen implements TeamView and receives ready-made values and adapters from the Presenter it
 * holds. The Presenter loads the team, handles activity results and saves. The screen calls
 * loadData first, because the result methods and saveTeam do nothing until a team is loaded.
 */
package com.ralvilin.doctor.activity.my_medical_team.detail;

import android.content.Intent;

import com.ralvilin.doctor.activity.my_medical_team.detail.adapter.EditableMemberAdapter;
import com.ralvilin.doctor.activity.my_medical_team.detail.adapter.MedicalServiceAdapter;
import com.ralvilin.doctor.activity.my_medical_team.detail.adapter.MemberAdapter;
import com.ralvilin.doctor.activity.my_medical_team.detail.model.MyMedicalTeam;

/**
 * The medical team screens (the read-only page and the edit page) and their presenter.
 */
public interface MyMedicalTeamContract {

    interface TeamView {
        void onTeamInfoLoaded(String info);

        void loadHeadImage(String headUrl);

        void loadBackground(String backgroundUrl);

        void loadTeamAvatar(String headUrl);

        void closePage();

        /**
         * saveTeam reads this as the new team name; empty text keeps the old name.
         */
        String getInputText();

        /**
         * Each display of the team calls only one of bindMemberAdapter and bindAdapter, chosen by
         * the presenter's view mode.
         */
        void bindMemberAdapter(EditableMemberAdapter adapter);

        void bindAdapter(MemberAdapter adapter);

        void bindServiceAdapter(MedicalServiceAdapter adapter);

        void setIntroduce(String introduce);

        void setTeamName(String name);

        void onPrivacyChanged(boolean privacyOpen);
    }

    interface Presenter {
        void loadData();

        void refresh();

        void onPhotoResult(int requestCode, Intent data);

        void onMemberResult(int requestCode, Intent data);

        void onIntroduceResult(int requestCode, Intent data);

        String getIntroduce();

        void saveTeam();

        MyMedicalTeam getMyMedicalTeam();

        void setMyMedicalTeam(MyMedicalTeam team);
    }
}
