/*
 * Every method shares one field, team. loadData and refresh fill it, show pushes it to the view,
 * and the three result handlers and saveTeam change it in place, returning early while it is null.
 * After members are added show runs again so the adapters reflect the list, while the icon and the
 * introduction update their views directly. The only server calls besides loading are the icon
 * upload and the final save. Added members and a new introduction therefore live only in the held
 * team until saveTeam sends them.
 */
package com.ralvilin.doctor.activity.my_medical_team.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.digital_ward.WardApiService;
import com.ralvilin.doctor.activity.media_check.MediaCheck;
import com.ralvilin.doctor.activity.my_medical_team.detail.adapter.EditableMemberAdapter;
import com.ralvilin.doctor.activity.my_medical_team.detail.adapter.MedicalServiceAdapter;
import com.ralvilin.doctor.activity.my_medical_team.detail.adapter.MemberAdapter;
import com.ralvilin.doctor.activity.my_medical_team.detail.model.MedicalService;
import com.ralvilin.doctor.activity.my_medical_team.detail.model.MyMedicalMember;
import com.ralvilin.doctor.activity.my_medical_team.detail.model.MyMedicalTeam;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.utils.RxSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

/**
 * Loads the doctor's medical team (from the server, or the team handed in by the caller) and
 * shows it: name, introduction, icon, background, members and services. On the edit page it also
 * takes a new icon (uploaded at once), the introduction written on its own page and picked
 * doctors, and saves the team; the saved team goes out on EventBus so the team page shows it.
 */
public class MyMedicalTeamPresenter implements MyMedicalTeamContract.Presenter {

    /**
     * The screen must use these request codes when it starts the photo picker, the doctor list and
     * the introduction page. Each result handler ignores every other code.
     */
    static final int REQUEST_PHOTO = 1024;
    static final int REQUEST_MEMBER = 1025;
    static final int REQUEST_INTRODUCE = 1026;

    private final Activity activity;
    private final MyMedicalTeamContract.TeamView view;
    private final Bundle extras;
    /**
     * True for the read-only team page; show then binds a plain MemberAdapter instead of the
     * editable one.
     */
    private final boolean viewMode;
    private MyMedicalTeam team;

    public MyMedicalTeamPresenter(Activity activity, MyMedicalTeamContract.TeamView view, Bundle extras, boolean viewMode) {
        // Without a team handed in, loadData fetches the team from the server.
        this(activity, view, extras, viewMode, null);
    }

    public MyMedicalTeamPresenter(Activity activity, MyMedicalTeamContract.TeamView view, Bundle extras, boolean viewMode,
                                  MyMedicalTeam team) {
        this.activity = activity;
        this.view = view;
        this.extras = extras;
        this.viewMode = viewMode;
        this.team = team;
    }

    @Override
    public void loadData() {
        // A team that was handed in or already loaded is shown without a request.
        if (team != null) {
            show();
            return;
        }
        ApiClient.create(WardApiService.class).getMyMedicalTeam()
                .compose(RxSchedulers.<BaseResponse<MyMedicalTeam>>applySchedulers())
                .subscribe(new ResponseCallback<BaseResponse<MyMedicalTeam>>() {
                    @Override
                    protected void onResult(BaseResponse<MyMedicalTeam> response) {
                        // A response without data leaves team null. The page then stays empty and
                        // the handlers keep returning early.
                        if (response.data != null) {
                            team = response.data;
                            show();
                        }
                    }
                });
    }

    @Override
    public void refresh() {
        // Clearing team first makes loadData skip its early return and fetch from the server.
        team = null;
        loadData();
    }

    private void show() {
        view.setTeamName(team.getDoctorGroupName());
        view.setIntroduce(team.getRemark());
        view.loadTeamAvatar(team.getIcon());
        // The team icon is used for both the avatar and the head image.
        view.loadHeadImage(team.getIcon());
        view.loadBackground(team.getBgicon());
        // Null lists are replaced by empty ones stored on the team, so the adapters,
        // onMemberResult and saveTeam can walk them.
        if (team.getDoctors() == null) {
            team.setDoctors(new ArrayList<MyMedicalMember>());
        }
        if (team.getServices() == null) {
            team.setServices(new ArrayList<MedicalService>());
        }
        if (viewMode) {
            view.bindAdapter(new MemberAdapter(activity, team.getDoctors()));
        } else {
            // The owner flag passed here decides whether the editable adapter shows remove marks.
            view.bindMemberAdapter(new EditableMemberAdapter(activity, team.getDoctors(), team.isGroupOwner()));
        }
        view.bindServiceAdapter(new MedicalServiceAdapter(activity, team.getServices()));
        view.onTeamInfoLoaded(team.getDoctorGroupName());
    }

    @Override
    public void onPhotoResult(int requestCode, Intent data) {
        if (requestCode != REQUEST_PHOTO || team == null) {
            return;
        }
        // Only the first picked path is used. A result with no data or an empty list does nothing.
        List<String> paths = MediaCheck.obtainResult(data);
        if (paths == null || paths.isEmpty()) {
            return;
        }
        File file = new File(paths.get(0));
        // The image is sent as a multipart part named "file", carrying the file's own name.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("image/*"), file));
        ApiClient.create(WardApiService.class).uploadTeamIcon(part)
                .compose(RxSchedulers.<BaseResponse<String>>applySchedulers())
                .subscribe(new ResponseCallback<BaseResponse<String>>() {
                    @Override
                    protected void onResult(BaseResponse<String> response) {
                        // The returned url becomes the team icon in memory only; it reaches the
                        // server with saveTeam.
                        if (!TextUtils.isEmpty(response.data)) {
                            team.setIcon(response.data);
                            view.loadHeadImage(response.data);
                            view.loadTeamAvatar(response.data);
                        }
                    }
                });
    }

    /**
     * Doctors picked on a doctor list ("picked_doctor_list") join the team's members.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onMemberResult(int requestCode, Intent data) {
        if (requestCode != REQUEST_MEMBER || team == null || data == null) {
            return;
        }
        List<DoctorInfoBean> picked = (List<DoctorInfoBean>) data.getSerializableExtra("picked_doctor_list");
        if (picked == null) {
            return;
        }
        // A picked doctor joins only if no member has the same doctorId; TextUtils.equals also
        // compares null ids. With members A and B and picks B and C, only C is added. If C is
        // picked twice it joins once, because the first copy is already in the list when the
        // second is checked.
        for (DoctorInfoBean doctor : picked) {
            boolean present = false;
            for (MyMedicalMember member : team.getDoctors()) {
                if (TextUtils.equals(member.doctorId, doctor.id)) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                MyMedicalMember member = new MyMedicalMember();
                member.doctorId = doctor.id;
                member.name = doctor.name;
                member.icon = doctor.iconurl;
                member.title = doctor.title;
                member.hospitalName = doctor.hospital == null ? null : doctor.hospital.name;
                // New members get position "0". EditableMemberAdapter hides the remove mark only
                // for position "1", so the owner can remove these members again.
                member.position = "0";
                team.getDoctors().add(member);
            }
        }
        // Runs show again so the adapters are rebuilt over the longer list.
        show();
    }

    @Override
    public void onIntroduceResult(int requestCode, Intent data) {
        if (requestCode != REQUEST_INTRODUCE || team == null || data == null) {
            return;
        }
        // A missing "introduce" extra stores null, which getIntroduce returns as "".
        team.setRemark(data.getStringExtra("introduce"));
        view.setIntroduce(team.getRemark());
    }

    @Override
    public String getIntroduce() {
        return team == null || team.getRemark() == null ? "" : team.getRemark();
    }

    @Override
    public void saveTeam() {
        if (team == null) {
            return;
        }
        String name = view.getInputText();
        // Empty input keeps the current name.
        if (!TextUtils.isEmpty(name)) {
            team.setDoctorGroupName(name);
        }
        // Member ids are joined with commas: members "a", "b" and "c" give "a,b,c", and a team
        // with no members gives "".
        StringBuilder doctorIds = new StringBuilder();
        for (MyMedicalMember member : team.getDoctors()) {
            if (doctorIds.length() > 0) {
                doctorIds.append(",");
            }
            doctorIds.append(member.doctorId);
        }
        ApiClient.create(WardApiService.class)
                .updateMyMedicalTeam(team.getDoctorGroupId(), team.getDoctorGroupName(), team.getRemark(),
                        team.getIcon(), doctorIds.toString())
                .compose(RxSchedulers.<BaseResponse<Object>>applySchedulers())
                .subscribe(new ResponseCallback<BaseResponse<Object>>() {
                    @Override
                    protected void onResult(BaseResponse<Object> response) {
                        // When the callback's onResult runs, a toast confirms the save, the same
                        // team object is posted on EventBus and the edit page closes.
                        Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(team);
                        view.closePage();
                    }
                });
    }

    @Override
    public MyMedicalTeam getMyMedicalTeam() {
        return team;
    }

    @Override
    public void setMyMedicalTeam(MyMedicalTeam team) {
        // Replaces the held team without updating the view; a later loadData shows it because team
        // is then non-null.
        this.team = team;
    }
}
