/*
 * Shows a hospital's department tree in one RecyclerView list and lets the user drill down by
 * tapping department rows until a level lists doctors, who can then be checked to add them to a
 * consultation. The drill-down path is kept as a list of tapped row positions, and getItemCount
 * walks that path from the hospital's top-level departments on every call. It caches the level it
 * reaches in currentWrapper, which binding then reads. Path changes are reported to a
 * SelectionListener, while checking or unchecking a doctor posts a DoctorSelection on the default
 * EventBus.
 */
package com.ralvilin.doctor.activity.consultation_info.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.add_consultation.bean.DepartmentWrapper;
import com.ralvilin.doctor.activity.add_consultation.bean.Hospital;
import com.ralvilin.doctor.activity.consultation_info.bean.DoctorSelection;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.main.adapter.HospitalAdapter;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.ImageLoader2;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The adapter is its own checkbox listener, so every bound row shares onCheckedChanged and tells
 * doctors apart only by the checkbox tag: a DoctorInfoBean tag lets a change act, while -1 marks a
 * change made by code that must be ignored.
 */
public class AddDoctor2ConsultationHospitalAdapter extends RecyclerView.Adapter implements
        CompoundButton.OnCheckedChangeListener {
    private static Logger logger = LoggerFactory.getLogger(AddDoctor2ConsultationHospitalAdapter.class);
    private Context context;
    private Hospital hospital;
    private DepartmentWrapper currentWrapper;
    /**
     * Path of tapped positions, one per level: the first indexes hospital.depts, and each later
     * one is passed to HospitalAdapter.getDepartment with the wrapper reached so far. An empty
     * list means the top level.
     */
    private List<Integer> selectedPositions;
    /**
     * Doctors shown but never pickable; they still count toward the group limit.
     */
    private List<DoctorInfoBean> disabledDoctors;
    /**
     * Null until setData runs, so no doctor row may bind and no checkbox may fire before then.
     */
    private List<DoctorInfoBean> selectedDoctors;
    private SelectionListener selectionListener;
    
    /**
     * The disabled list is copied, so later changes to the caller's list are not seen here.
     */
    public AddDoctor2ConsultationHospitalAdapter(Context context, List<DoctorInfoBean> disabledDoctors) {
        this.context = context;
        this.selectedPositions = new ArrayList<>();
        this.disabledDoctors = new ArrayList<>(disabledDoctors);
    }
    
    private boolean isSelected(DoctorInfoBean doctor) {
        return selectedDoctors.contains(doctor);
    }
    
    private void select(DoctorInfoBean doctor) {
        if (!selectedDoctors.contains(doctor)) {
            selectedDoctors.add(doctor);
            EventBus.getDefault().post(new DoctorSelection(true, 1, doctor));
            notifyDataSetChanged();
        }
    }
    
    private void deselect(DoctorInfoBean doctor) {
        if (selectedDoctors.contains(doctor)) {
            selectedDoctors.remove(doctor);
            EventBus.getDefault().post(new DoctorSelection(false, 1, doctor));
            notifyDataSetChanged();
        }
    }
    
    /**
     * The group counts disabled plus picked doctors and is full at 10 or more: 4 disabled and 5
     * picked (9) still allows one more pick, after which 4 + 6 = 10 refuses the next.
     */
    private boolean isGroupFull() {
        return disabledDoctors.size() + selectedDoctors.size() > 9;
    }
    
    public HospitalViewHolder createHospitalViewHolder(ViewGroup parent, int viewType) {
        return new HospitalViewHolder(
                View.inflate(context, R.layout.item_add_doctor_to_consultation, null));
    }
    
    class HospitalViewHolder extends RecyclerView.ViewHolder {
        LinearLayout topLine;
        RelativeLayout hospitalContainer;
        TextView hospitalName;
        LinearLayout showMoreContainer;
        TextView moreText;
        ImageView arrowIcon;
        LinearLayout doctorContainer;
        LinearLayout doctorTitleLayout;
        TextView doctorTitle;
        RelativeLayout doctorContentLayout;
        CircleImageView avatar;
        TextView nameText;
        TextView titleText;
        TextView infoText;
        CheckBox pickCheckBox;
        View bottomLine;
        
        HospitalViewHolder(View itemView) {
            super(itemView);
            topLine = (LinearLayout) itemView.findViewById(R.id.item_add_doctor_to_consultation_ll_top_line);
            hospitalContainer = (RelativeLayout) itemView.findViewById(R.id
                    .item_add_doctor_to_consultation_hospital_container);
            hospitalName = (TextView) itemView.findViewById(R.id.item_add_doctor_to_consultation_tv_hospital_name);
            showMoreContainer = (LinearLayout) itemView.findViewById(R.id.item_add_doctor_to_consultation_ll_show_more);
            moreText = (TextView) itemView.findViewById(R.id.item_add_doctor_to_consultation_tv_more);
            arrowIcon = (ImageView) itemView.findViewById(R.id.item_add_doctor_to_consultation_iv_arrow);
            doctorContainer = (LinearLayout) itemView.findViewById(R.id
                    .item_add_doctor_to_consultation_ll_doctor_container);
            doctorTitleLayout = (LinearLayout) itemView.findViewById(R.id
                    .item_add_doctor_to_consultation_ll_doctor_title);
            doctorTitle = (TextView) itemView.findViewById(R.id.item_add_doctor_to_consultation_tv_doctor_title);
            doctorContentLayout = (RelativeLayout) itemView.findViewById(R.id
                    .item_add_doctor_to_consultation_rl_doctor_content);
            avatar = (CircleImageView) itemView.findViewById(R.id.item_add_doctor_to_consultation_civ_avatar);
            nameText = (TextView) itemView.findViewById(R.id.item_add_doctor_to_consultation_tv_name);
            titleText = (TextView) itemView.findViewById(R.id.item_add_doctor_to_consultation_tv_title);
            infoText = (TextView) itemView.findViewById(R.id.item_add_doctor_to_consultation_tv_info);
            pickCheckBox = (CheckBox) itemView.findViewById(R.id.item_add_doctor_to_consultation_cb_pick);
            bottomLine = itemView.findViewById(R.id.item_add_doctor_to_consultation_bottom_line);
        }
    }
    
    /**
     * Also drops the hospital, so getItemCount returns 0 until setData is called again; the
     * listener is not told about the emptied path.
     */
    public void clearSelection() {
        hospital = null;
        currentWrapper = null;
        selectedPositions.clear();
        notifyDataSetChanged();
    }
    
    /**
     * lastCount must not exceed the path size, or remove(-1) throws IndexOutOfBoundsException. The
     * shortened path is reported with false, meaning levels were removed.
     */
    public void removeLastDepartments(int lastCount) {
        for (int i = 0; i < lastCount; i++) {
            selectedPositions.remove(selectedPositions.size() - 1);
        }
        if (null != selectionListener) {
            selectionListener.onSelectionChanged(new ArrayList<>(selectedPositions), false);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Only the hospital and a copy of the picks change; the drill-down path is kept.
     */
    public void setData(Hospital hospital, List<DoctorInfoBean> selectedDoctors) {
        this.hospital = hospital;
        this.selectedDoctors = new ArrayList<>(selectedDoctors);
        notifyDataSetChanged();
    }
    
    /**
     * Every optional part is hidden first because holders are recycled, then either the department
     * header or the doctor block is shown.
     */
    public void bindHospitalViewHolder(HospitalViewHolder holder, int position) {
        holder.hospitalContainer.setVisibility(View.GONE);
        holder.doctorContainer.setVisibility(View.GONE);
        holder.bottomLine.setVisibility(View.GONE);
        holder.showMoreContainer.setVisibility(View.GONE);
        holder.doctorTitleLayout.setVisibility(View.GONE);
        
        // Tapping appends this row's adapter position to the path; the next getItemCount then
        // descends one level, and the listener gets the new path with true.
        holder.hospitalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug("点击科室列表的位置:{}", holder.getAdapterPosition());
                selectedPositions.add(holder.getAdapterPosition());
                notifyDataSetChanged();
                if (null != selectionListener) {
                    selectionListener.onSelectionChanged(new ArrayList<>(selectedPositions), true);
                }
            }
        });
        
        // A null currentWrapper means the top level. This depends on getItemCount having already
        // run for the current path, which RecyclerView does before binding.
        if (null == currentWrapper) {
            holder.hospitalContainer.setVisibility(View.VISIBLE);
            holder.hospitalName.setText(hospital.depts.get(position).dept.deptName);
        } else if (currentWrapper.isCenter()) {
            holder.hospitalContainer.setVisibility(View.VISIBLE);
            holder.hospitalName.setText(currentWrapper.depts.get(position).dept.deptName);
        } else {
            holder.doctorContainer.setVisibility(View.VISIBLE);
            final DoctorInfoBean doctor = currentWrapper.doctors.get(position);
            holder.avatar.setCustomName(doctor.name, doctor.iconurl);
            ImageLoader2.loadCircleImage(context, doctor.iconurl, holder.avatar);
            holder.titleText.setText(doctor.title);
            holder.nameText.setText(doctor.name);
            holder.infoText.setText(doctor.getDeptStr());
            // 设置点击事件
            holder.doctorContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-tagging before the toggle makes onCheckedChanged act on this doctor even
                    // if the tag was left at -1.
                    holder.pickCheckBox.setTag(doctor);
                    holder.pickCheckBox.setChecked(!holder.pickCheckBox.isChecked());
                }
            });
            holder.pickCheckBox.setOnCheckedChangeListener(this);
            // 设置checkbox
            holder.pickCheckBox.setEnabled(true);
            // The tag is set to -1 before clearing the box, so unchecking a recycled row does not
            // deselect the doctor it showed before.
            holder.pickCheckBox.setTag(-1);
            holder.pickCheckBox.setChecked(false);
            // Disabled doctors keep the -1 tag, so no change to their box can select them.
            if (disabledDoctors.contains(doctor)) {
                holder.pickCheckBox.setEnabled(false);
                holder.doctorContainer.setClickable(false);
            } else if (isSelected(doctor)) {
                holder.pickCheckBox.setChecked(true);
                holder.pickCheckBox.setTag(doctor);
            } else {
                holder.pickCheckBox.setTag(doctor);
            }
        }
    }
    
    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }
    
    public interface SelectionListener {
        void onSelectionChanged(List<Integer> departmentSelectionPath, boolean isAddNewItems);
    }
    
    @Override
    public int getItemCount() {
        // With an empty path the list shows the top-level departments, and it is empty when there
        // is no hospital or no department list.
        if (this.selectedPositions.isEmpty()) {
            this.currentWrapper = null;
            return null == hospital || null == hospital.depts ? 0 : hospital.depts.size();
        }
        // 不为空,需要根据选择的position进行选择处理
        DepartmentWrapper wrapper = hospital.depts.get(selectedPositions.get(0));
        for (int i = 1; i < selectedPositions.size(); i++) {
            wrapper = HospitalAdapter.getDepartment(wrapper, selectedPositions.get(i));
        }
        this.currentWrapper = wrapper;
        // Center levels list their sub-departments; other levels list their doctors.
        return wrapper.isCenter() ? wrapper.depts.size() : wrapper.doctors.size();
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHospitalViewHolder((HospitalViewHolder) holder, position);
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getTag() instanceof DoctorInfoBean) {
            final DoctorInfoBean tag = (DoctorInfoBean) buttonView.getTag();
            // The tag is cleared before the setChecked calls below so the callback they trigger
            // returns at the guard above.
            buttonView.setTag(-1);
            if (isChecked) {
                if (isGroupFull()) {
                    // When the group is full the box is unchecked again and the tag restored, so
                    // the row can be tried once a slot frees up.
                    buttonView.setChecked(false);
                    buttonView.setTag(tag);
                    Toast.makeText(context, R.string.txt_consultation_group_full, Toast.LENGTH_SHORT).show();
                } else {
                    // select calls notifyDataSetChanged, which rebinds the row and gives its
                    // checkbox the doctor tag again.
                    select(tag);
                    buttonView.setChecked(true);
                }
            } else {
                deselect(tag);
                buttonView.setChecked(false);
            }
        }
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHospitalViewHolder(parent, viewType);
    }
}
