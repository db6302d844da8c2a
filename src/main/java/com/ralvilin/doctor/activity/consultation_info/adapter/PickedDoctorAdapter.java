/*
 * Shows the doctors picked so far as a row of avatars, or a single search-icon placeholder tile
 * when none are picked. Tapping an avatar removes that doctor here and posts a DoctorSelection
 * built from false, 2 and the doctor on the default EventBus, so subscribers can update their own
 * selection. addDoctor and removeDoctor keep the placeholder in step with the list by pairing
 * removal and insertion notices.
 */
package com.ralvilin.doctor.activity.consultation_info.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.bean.DoctorSelection;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.ImageLoader2;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PickedDoctorAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private List<DoctorInfoBean> doctors = new ArrayList<>();
    private Context context;

    public PickedDoctorAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPickedDoctorViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PickedDoctorAdapter.PickedDoctorViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Never returns zero: an empty list still counts one tile, the placeholder.
        return doctors.size() == 0 ? 1 : doctors.size();
    }

    public PickedDoctorViewHolder createPickedDoctorViewHolder(ViewGroup parent, int viewType) {
        View itemView = View.inflate(parent.getContext(), R.layout.item_picked_doctor, null);
        return new PickedDoctorViewHolder(itemView);
    }

    public void bindViewHolder(PickedDoctorViewHolder holder, int position) {
        // The placeholder clears any tag and click listener left from a recycled doctor row.
        if (doctors.size() == 0) {
            holder.itemView.setTag(null);
            holder.itemView.setOnClickListener(null);
            holder.avatar.setShowCustomName(false);
            holder.avatar.setBackgroundResource(R.drawable.ic_search_small);
            holder.avatar.setImageResource(R.drawable.ic_search_small);
            holder.avatar.setBorderColor(0);
        } else {
            DoctorInfoBean doctor = doctors.get(position);
            holder.avatar.setImageResource(R.drawable.head);
            holder.avatar.setBackgroundResource(R.drawable.head);
            holder.avatar.setCustomName(doctor.name, doctor.iconurl);
            ImageLoader2.loadCircleImage(context, doctor.iconurl, holder.avatar);
            // Picked doctors get a grey border, which the placeholder resets to 0.
            holder.avatar.setBorderColor(android.graphics.Color.parseColor("#ffa5a5a5"));
            holder.itemView.setTag(doctor);
            holder.itemView.setOnClickListener(this);
        }
    }

    /**
     * Example: from empty, the placeholder at 0 is reported removed and the first doctor inserted
     * at 0; with 2 picked, the third goes in at 2. Duplicates are not checked.
     */
    public void addDoctor(DoctorInfoBean doctor) {
        if (doctors.size() == 0) {
            notifyItemRemoved(0);
        }
        doctors.add(doctor);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Matches on both doctor id and hospital id, removes only the first match, and puts the
     * placeholder back when the list becomes empty.
     */
    public void removeDoctor(DoctorInfoBean doctor) {
        for (int i = 0; i < doctors.size(); i++) {
            if (TextUtils.equals(doctor.id, doctors.get(i).id) && TextUtils.equals(doctor
                    .hospital.id, doctors.get(i).hospital.id)) {
                doctors.remove(i);
                notifyItemRemoved(i);
                if (doctors.size() == 0) {
                    notifyItemInserted(0);
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The placeholder has a null tag and no listener, so the null check only matters for a tap
        // on a view without a tag.
        DoctorInfoBean doctor = (DoctorInfoBean) v.getTag();
        if (doctor != null) {
            removeDoctor(doctor);
            EventBus.getDefault().post(new DoctorSelection(false, 2, doctor));
        }
    }


    /**
     * Holds the single avatar view of one tile.
     */
    class PickedDoctorViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;

        PickedDoctorViewHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.picked_doctor_civ_avatar);
        }
    }
}
