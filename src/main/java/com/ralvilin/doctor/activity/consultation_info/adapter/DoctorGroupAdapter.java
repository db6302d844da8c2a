/*
 * Shows one consultation's doctors as avatar tiles, plus an add tile if the user may invite and a
 * manage tile if the user may manage, and turns taps into actions. onClick dispatches on each
 * tile's tag: a DoctorInfoBean opens that doctor's page or, in delete mode, a removal dialog;
 * Integer.MAX_VALUE enters delete mode; Integer.MAX_VALUE - 1 opens the add-doctor screen for a
 * result. A confirmed removal sends a delete request, and only its success callback drops the
 * doctor from the local store and the list. The list stays null until setDoctors runs, so that
 * call must come before binding or addDoctor.
 */
package com.ralvilin.doctor.activity.consultation_info.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.view.AddDoctor2ConsultationActivity;
import com.ralvilin.doctor.activity.consultation_info.view.MoreConsultationInfoActivity;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.activity.me.SelfDoctorPageActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.ParamsBuilder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.ErrorResponseCallback;
import com.ralvilin.doctor.utils.http.HttpClient2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrBuilder;

public class DoctorGroupAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * When true, the add and manage tiles are left out of the count and doctor tiles may show a
     * delete badge; the manage tile sets it and exitDeleteMode clears it.
     */
    private boolean deleteMode = false;
    /**
     * Controls the add tile; setDoctors and addDoctor clear it once the list reaches 10 doctors.
     */
    private boolean canInvite;
    private boolean canManage;
    private Context context;
    /**
     * The same object as context, cast once so its consultation id, showFinishState and activity
     * launching can be used.
     */
    private MoreConsultationInfoActivity activity;
    /**
     * Null until setDoctors; afterwards an ArrayList owned by the adapter and filled by copying.
     */
    private List<DoctorInfoBean> doctors;

    /**
     * Throws a RuntimeException unless context is a MoreConsultationInfoActivity, because taps and
     * removal call into that activity.
     */
    public DoctorGroupAdapter(Context context, boolean canInvite, boolean canManage) {
        this.context = context;
        this.canInvite = canInvite;
        this.canManage = canManage;
        if (this.context instanceof MoreConsultationInfoActivity) {
            activity = (MoreConsultationInfoActivity) this.context;
        } else {
            throw new RuntimeException("context isn't MoreConsultationInfoActivity");
        }
    }

    /**
     * With neither permission, only doctor tiles are counted.
     */
    public DoctorGroupAdapter(Context context) {
        this(context, false, false);
    }

    /**
     * A null or empty URL shows the default head drawable. Both listener callbacks return false,
     * so Glide still applies the image or its error handling to the view itself. Any exception
     * while setting up the load is printed and swallowed, so one bad avatar does not stop binding.
     */
    private void loadAvatar(ImageView imageView, String url) {
        try {
            if (url != null && url.length() != 0) {
                Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String s, Target<GlideDrawable> target,
                                               boolean b) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable>
                            target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                }).into(imageView);
            } else {
                imageView.setBackgroundResource(R.drawable.head);
                imageView.setImageResource(R.drawable.head);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving delete mode can bring the tiles back, so the whole list is rebound.
     */
    public void exitDeleteMode() {
        deleteMode = false;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDoctorGroupViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((DoctorGroupViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Example: 3 doctors with both permissions and delete mode off give 5 tiles, with
        // positions 0 to 2 as doctors, 3 as add and 4 as manage. With only one permission there
        // are 4 tiles, and in delete mode there are 3. An empty or null list gives 0, so no add or
        // manage tile is shown either.
        int c = 0;
        if (canInvite && canManage && !deleteMode) {// 邀请权限可见点击加号， 管理权限可见点击删除减号
            if (doctors != null && doctors.size() > 0) {
                c = doctors.size() + 2;
            }
        } else if ((canInvite || canManage) && !deleteMode) {
            if (doctors != null && doctors.size() > 0) {
                c = doctors.size() + 1;
            }
        } else {
            if (doctors != null && doctors.size() > 0) {
                c = doctors.size();
            }
        }
        return c;
    }

    public DoctorGroupViewHolder createDoctorGroupViewHolder(ViewGroup parent, int viewType) {
        View itemView = View.inflate(parent.getContext(), R.layout.item_doctor_group, null);
        return new DoctorGroupViewHolder(itemView);
    }

    public void bindViewHolder(DoctorGroupViewHolder holder, int position) {
        holder.itemView.setOnClickListener(this);
        // Position size+1 only exists when both permissions are on, and it is the manage tile.
        if (position == doctors.size() + 1) {
            holder.avatar.setShowCustomName(false);
            holder.avatar.setBackgroundResource(R.drawable.ic_doctor_group_remove);
            holder.avatar.setImageResource(R.drawable.ic_doctor_group_remove);
            holder.nameView.setText("");
            holder.itemView.setTag(Integer.MAX_VALUE);
            holder.deleteIcon.setVisibility(View.GONE);
        } else if (position == doctors.size()) {
            holder.deleteIcon.setVisibility(View.GONE);
            if (!canInvite && canManage) { // 无邀请权限有管理权限显示修改按钮
                holder.avatar.setShowCustomName(false);
                holder.avatar.setBackgroundResource(R.drawable.ic_doctor_group_remove);
                holder.avatar.setImageResource(R.drawable.ic_doctor_group_remove);
                holder.nameView.setText("");
                holder.itemView.setTag(Integer.MAX_VALUE);
            } else {
                holder.avatar.setShowCustomName(false);
                holder.avatar.setBackgroundResource(R.drawable.ic_doctor_group_add);
                holder.avatar.setImageResource(R.drawable.ic_doctor_group_add);
                holder.nameView.setText("");
                holder.itemView.setTag(Integer.MAX_VALUE - 1);
            }
        } else {
            // Reset to the default head first so a recycled tile does not keep the previous
            // doctor's avatar while the new one loads.
            holder.avatar.setImageResource(R.drawable.head);
            holder.avatar.setBackgroundResource(R.drawable.head);
            DoctorInfoBean doctor = doctors.get(position);
            holder.nameView.setText(doctor.name);
            holder.avatar.setCustomName(doctor.name, doctor.iconurl);
            loadAvatar(holder.avatar, doctor.iconurl);
            holder.itemView.setTag(doctor);

            // The logged-in doctor is matched as "doctorId_hospitalId" against the session user
            // id, so doctor 7 at hospital 3 matches user id "7_3".
            boolean isCurrentDoctor = TextUtils.equals(doctor.id + "_" +
                    doctor.hospital.id, SessionManager.userId);
            // The badge appears only in delete mode and never for the logged-in doctor. It is also
            // never shown at positions 0 and 1, so the first two doctors cannot be picked for
            // removal.
            if (position > 1 && deleteMode && !isCurrentDoctor) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.deleteIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the given list into the adapter's own list; a null argument throws from addAll.
     */
    public void setDoctors(List<DoctorInfoBean> doctors) {
        if (this.doctors == null) {
            this.doctors = new ArrayList<>();
        }
        this.doctors.clear();
        this.doctors.addAll(doctors);

        // At 10 or more doctors invite is turned off, so the add tile drops out of the count
        // before the full rebind.
        if (this.doctors.size() >= 10) {
            notifyItemRemoved(11);
            canInvite = false;
        }
        notifyDataSetChanged();
    }

    public void setPermissions(boolean canInvite, boolean canManage) {
        this.canManage = canManage;
        this.canInvite = canInvite;
        notifyDataSetChanged();
    }

    public List<DoctorInfoBean> getDoctors() {
        return doctors;
    }

    /**
     * setDoctors must have run first, since the list is null before that.
     */
    public void addDoctor(DoctorInfoBean doctor) {
        doctors.add(doctor);

        // The new doctor lands at index size-1, just before any add or manage tile.
        notifyItemInserted(doctors.size() - 1);

        // Example: with both permissions and 9 doctors there are 11 tiles. The 10th doctor goes in
        // at 9, invite turns off, and the add tile now at position 10 is reported removed, leaving
        // 10 doctors and the manage tile. In delete mode no add tile was shown, so no removal is
        // reported.
        if (this.doctors.size() >= 10 && canInvite) {
            canInvite = false;
            if (!deleteMode) {
                notifyItemRemoved(doctors.size());
            }
        }
    }

    /**
     * Matches with equals and reports each removed index to the RecyclerView.
     */
    public void removeDoctorItem(DoctorInfoBean doctor) {
        for (int i = 0; i < doctors.size(); i++) {
            if (doctor.equals(doctors.get(i))) {
                doctors.remove(i);
                notifyItemRemoved(i);
                continue;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // bindViewHolder tags every tile with either its doctor or one of the two integer markers,
        // and the casts below rely on that.
        Object tag = v.getTag();
        if (tag instanceof DoctorInfoBean) { // 普通医生
            DoctorInfoBean doctor = (DoctorInfoBean) tag;
            View vd = v.findViewById(R.id.doctor_group_item_iv_delete);
            // In delete mode a doctor tile without a visible badge ignores the tap, while one with
            // a badge opens the removal dialog.
            if (deleteMode) {
                if (vd.getVisibility() == View.GONE) {
                    // 将无权限的点击取消
                } else {
                    // Any earlier dialog is dismissed before a new one is made for this doctor, so
                    // only one removal dialog is on screen at a time.
                    if (removeDialog == null) { // 使用Dialog来显示
                        removeDialog = new RemoveDoctorDialog(context, doctor);
                        removeDialog.show();
                    } else {
                        removeDialog.dismiss();
                        removeDialog = null;
                        removeDialog = new RemoveDoctorDialog(context, doctor);
                        removeDialog.show();
                    }

                }
            } else { // 查看医生信息页面
                // Outside delete mode the tap opens a profile: the own-profile page if the tile is
                // the logged-in doctor, otherwise that doctor's page.
                DoctorInfo doctorInfo = SessionManager.getUserProfile(activity);
                // 如果doctor表示当前登录的医生
                String key = doctor.id + "_" + doctor.hospital.id;
                if (doctorInfo != null && key.equals(doctorInfo.getDoctorId())) {
                    // bundle由一个key为data 的bundle构成，作为startActiviity的intent的内容
                    Bundle parameters = new Bundle();
                    // The id is the part of the stored doctor id before the first underscore, so
                    // "7_3" gives "7".
                    parameters.putString("id",
                            doctorInfo.getDoctorId().substring(0, doctorInfo.getDoctorId()
                                    .indexOf("_")));
                    parameters.putString("hospitalId", doctorInfo.getHospitalId());
                    Intent selfDoc = new Intent(activity, SelfDoctorPageActivity.class);
                    selfDoc.putExtra("data", parameters);
                    activity.startActivity(selfDoc);
                } else {
                    // bundle由一个key为data 的bundle构成，作为startActiviity的intent的内容
                    Bundle parameters = new Bundle();
                    parameters.putString("id", doctor.id);
                    parameters.putString("hospitalId", doctor.hospital.id);

                    // Besides the id bundle, the page gets a second bundle from createDoctorBundle
                    // under data_1.
                    Intent intent = new Intent(activity, DoctorPageActivity.class);
                    intent.putExtra("data", parameters);
                    intent.putExtra("data_1", createDoctorBundle(doctor));
                    activity.startActivity(intent);
                }
            }
        } else if ((Integer) tag == Integer.MAX_VALUE) {// 管理（这种情况是没有+，只有减）
            // The activity switches to its finish state and all tiles are rebound, which hides the
            // extra tiles and shows the delete badges.
            activity.showFinishState();
            deleteMode = true;
            notifyDataSetChanged();
        } else if ((Integer) tag == Integer.MAX_VALUE - 1) { // + 号
            Intent intentAdd = new Intent(context, AddDoctor2ConsultationActivity.class);
            // The current list is passed so the add screen knows who is already picked; setDoctors
            // made it an ArrayList, which is serializable.
            intentAdd.putExtra("picked_doctor_list", (Serializable) doctors);

            if (context instanceof MoreConsultationInfoActivity) {
                MoreConsultationInfoActivity consultationActivity =
                        (MoreConsultationInfoActivity) context;
                intentAdd.putExtra("consultationId", consultationActivity.getIntent().getStringExtra
                        ("consultationId"));
                // Started for a result with request code 1009 and the consultation id from the
                // activity's own intent.
                consultationActivity.startActivityForResult(intentAdd, 1009);

            } else {
                context.startActivity(intentAdd);

            }
            // Records that the add tile was tapped.
            EventTracker.getInstance().trackEvent(context, "协诊信息-多方会诊拉人(+号)");


        }
    }

    /**
     * Builds the extras for a doctor page from the hospital, first department and doctor ids, plus
     * the doctor itself. saveId joins them as hospital_dept_doctor: hospital h1, department d2 and
     * doctor 7 give "h1_d2_7", and with no departments the result is "h1__ALL_DEPT_7".
     */
    public Bundle createDoctorBundle(DoctorInfoBean doctor) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_new", true);
        StrBuilder saveId = new StrBuilder();
        saveId.append(doctor.hospital.id);
        saveId.append("_");
        bundle.putString("inviteHospitalId", doctor.hospital.id);
        if (doctor.depts != null && doctor.depts.size() > 0) {
            saveId.append(doctor.depts.get(0).id);
            bundle.putString("inviteDeptId", doctor.depts.get(0).id);
        } else {
            saveId.append("_ALL_DEPT");
            bundle.putString("inviteDeptId", "_ALL_DEPT");
        }
        saveId.append("_");
        saveId.append(doctor.id);
        bundle.putString("inviteDoctorId", doctor.id);
        bundle.putString("saveId", saveId.toString());
        bundle.putSerializable("contact", doctor);
        return bundle;
    }

    /**
     * Holds the open removal dialog so onClick and removeDoctor can dismiss it.
     */
    private RemoveDoctorDialog removeDialog;

    /**
     * Wraps one confirmation dialog for removing a single doctor.
     */
    private class RemoveDoctorDialog {
        private Context context;
        private DoctorInfoBean doctor;
        private Dialog dialog;

        RemoveDoctorDialog(Context context, DoctorInfoBean doctor) {
            this.context = context;
            this.doctor = doctor;
        }

        public void show() {
            // The dialog is built lazily and built again after dismiss, which nulls it.
            if (dialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
                dialog = builder.create();
            }
            if (!dialog.isShowing()) {
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                // The custom layout is attached after the dialog is shown. Its text names the
                // doctor, cancel closes the dialog and confirm starts the server removal.
                View contentView = View.inflate(context, R.layout.dialog_remove_doctor_from_consultation_group, null);
                TextView tmp = (TextView) contentView.findViewById(R.id.dialog_remove_doctor_info);
                tmp.setText(context.getString(R.string.txt_confirm_remove_doctor, doctor.name));
                contentView.findViewById(R.id.dialog_remove_doctor_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                contentView.findViewById(R.id.dialog_remove_doctor_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeDoctor(doctor);
                    }
                });
                dialog.setContentView(contentView);
            }
        }

        /**
         * Does nothing once the dialog is already gone.
         */
        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    /**
     * Asks the server to remove the doctor from this consultation, sending the consultation,
     * doctor and hospital ids.
     */
    private void removeDoctor(final DoctorInfoBean doctor) {
        String url = "https://api.example/app/consultation/delete-doctor";
        Map<String, Object> params = new ParamsBuilder().put("consultationId", activity.getConsultationId())
                .put("doctorId", doctor.id).put("hospitalId", doctor.hospital.id).getParams();
        HttpClient2.request(context, url, params, new ErrorResponseCallback(activity) {
            @Override
            public void onSuccess() {
                // The local store and the list change on the UI thread and only after success, so
                // a failed request leaves the tile in place.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SessionManager.getDataManager().getConsultationDoctorGroupDao().removeDoctorFromGroup
                                (activity.getConsultationId(), doctor);
                        removeDoctorItem(doctor);
                    }
                });
            }
        });
        // The dialog closes right after the request is sent, without waiting for the reply.
        if (removeDialog != null) {
            removeDialog.dismiss();
        }
    }


    /**
     * Holds the avatar, name and delete badge views of one tile.
     */
    class DoctorGroupViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        TextView nameView;
        ImageView deleteIcon;

        DoctorGroupViewHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.doctor_group_item_civ_avatar);
            nameView = (TextView) itemView.findViewById(R.id.doctor_group_item_tv_name);
            deleteIcon = (ImageView) itemView.findViewById(R.id.doctor_group_item_iv_delete);
        }

    }




}
