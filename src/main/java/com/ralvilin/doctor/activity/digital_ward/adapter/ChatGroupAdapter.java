package com.ralvilin.doctor.activity.digital_ward.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.ctrl.CircleImageView;

import java.util.List;

/**
 * The doctors of a ward conversation: avatar and name, with title and hospital after the name.
 * The row layout's delete button is for editing groups and stays hidden here.
 */
public class ChatGroupAdapter extends BaseQuickAdapter<DoctorInfoBean, BaseViewHolder> {

    public ChatGroupAdapter(int layoutResId, List<DoctorInfoBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, DoctorInfoBean doctor) {
        holder.getView(R.id.doctor_group_item_iv_delete).setVisibility(View.GONE);
        CircleImageView avatar = holder.getView(R.id.doctor_group_item_civ_avatar);
        avatar.setCustomName(doctor.name, doctor.iconurl);
        StringBuilder name = new StringBuilder(doctor.name == null ? "" : doctor.name);
        if (doctor.title != null && doctor.title.length() > 0) {
            name.append(" ").append(doctor.title);
        }
        if (doctor.hospital != null && doctor.hospital.name != null && doctor.hospital.name.length() > 0) {
            name.append("\n").append(doctor.hospital.name);
        }
        holder.setText(R.id.doctor_group_item_tv_name, name.toString());
    }
}
