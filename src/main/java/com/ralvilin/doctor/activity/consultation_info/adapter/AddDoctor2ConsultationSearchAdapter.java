/*
 * Lists doctor search results, highlights the search keyword in each name and gives each row a
 * checkbox for picking doctors for a consultation, using the same row layout and checkbox-tag
 * guard as the hospital adapter. The caller sets the keyword with setKeyword and feeds matches
 * through updateResults, which either replaces the list or merges into it so that rows kept from
 * before keep their order. Picks are held in a copy of the given selection and posted on the
 * default EventBus, and a toast refuses them once the group is full.
 */
package com.ralvilin.doctor.activity.consultation_info.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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
import com.ralvilin.doctor.activity.consultation_info.bean.DoctorSelection;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.ImageLoader2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * As its own checkbox listener, the adapter relies on the tag of each checkbox: only a
 * DoctorInfoBean tag triggers a pick, and -1 marks changes made by code.
 */
public class AddDoctor2ConsultationSearchAdapter extends RecyclerView.Adapter implements CompoundButton.OnCheckedChangeListener {
    private Context context;
    private List<DoctorInfoBean> searchResults;
    /**
     * Filled from disabledDoctors: these doctors render unpickable and count toward the group
     * limit.
     */
    private List<DoctorInfoBean> allDoctors;
    /**
     * A copy of the caller's picks; later picks and unpicks change only this copy and are
     * announced on the EventBus.
     */
    private List<DoctorInfoBean> selectedDoctors;
    /**
     * Must be set before any row binds, since String.indexOf throws NullPointerException for a
     * null argument.
     */
    private String keyword;
    
    public AddDoctor2ConsultationSearchAdapter(Context context, List<DoctorInfoBean> disabledDoctors, List<DoctorInfoBean>
            selectedDoctors) {
        this.context = context;
        this.allDoctors = new ArrayList<>(disabledDoctors);
        this.selectedDoctors = new ArrayList<>(selectedDoctors);
        this.searchResults = new ArrayList<>();
    }
    
    private boolean isSelected(DoctorInfoBean doctor) {
        return selectedDoctors.contains(doctor);
    }
    
    private void select(DoctorInfoBean doctor) {
        if (!selectedDoctors.contains(doctor)) {
            selectedDoctors.add(doctor);
            EventBus.getDefault().post(new DoctorSelection(true, 3, doctor));
            notifyDataSetChanged();
        }
    }
    
    private void deselect(DoctorInfoBean doctor) {
        if (selectedDoctors.contains(doctor)) {
            selectedDoctors.remove(doctor);
            EventBus.getDefault().post(new DoctorSelection(false, 3, doctor));
            notifyDataSetChanged();
        }
    }
    
    private boolean isGroupFull() {
        // Full at 10 or more disabled plus picked doctors, checked before a new pick is added.
        return allDoctors.size() + selectedDoctors.size() > 9;
    }
    
    public SearchViewHolder createSearchViewHolder(ViewGroup parent, int viewType) {
        return new SearchViewHolder(View.inflate(this.context, R.layout.item_add_doctor_to_consultation, null));
    }
    
    class SearchViewHolder extends RecyclerView.ViewHolder {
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
        
        public SearchViewHolder(View itemView) {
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
     * Every row here is a doctor row, so the department header is always hidden.
     */
    public void bindSearchViewHolder(SearchViewHolder holder, int position) {
        holder.hospitalContainer.setVisibility(View.GONE);
        holder.doctorContainer.setVisibility(View.VISIBLE);
        holder.doctorTitleLayout.setVisibility(View.GONE);
        holder.bottomLine.setVisibility(View.GONE);
        holder.showMoreContainer.setVisibility(View.GONE);
        final DoctorInfoBean doctor = searchResults.get(position);
        // 设置基本信息
        holder.avatar.setCustomName(doctor.name, doctor.iconurl);
        ImageLoader2.loadCircleImage(context, doctor.iconurl, holder.avatar);
        holder.titleText.setText(doctor.title);
        holder.infoText.setText(doctor.getDeptStr());
        // 特殊设置关键字
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(doctor.name);
        // Collects the start index of every keyword match in the name. Example: keyword "li" in
        // "lili" gives 0 and 2.
        int fromIndex = 0;
        boolean toContinue = true;
        List<Integer> pIndexList = new ArrayList<>();
        while (toContinue) {
            int pIndex = doctor.name.indexOf(keyword, fromIndex);
            if (pIndex < 0 || keyword.isEmpty()) {
                toContinue = false;
            } else {
                pIndexList.add(pIndex);
                // Advancing by one instead of the keyword length also finds overlapping matches,
                // so "aa" in "aaa" is found at 0 and 1. An empty keyword highlights nothing.
                fromIndex = pIndex + 1;
            }
        }
        // Each span colours exactly the keyword's length from a match start; overlapping matches
        // simply get overlapping spans.
        for (Integer pIndex : pIndexList) {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(0xFF53AFFE),
                    pIndex, pIndex + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // 设置点击事件
        holder.doctorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.pickCheckBox.setTag(doctor);
                holder.pickCheckBox.setChecked(!holder.pickCheckBox.isChecked());
            }
        });
        // The name is set only after all spans are added, so the highlighted text is what gets
        // shown.
        holder.nameText.setText(spannableStringBuilder);
        
        holder.pickCheckBox.setOnCheckedChangeListener(this);
        // 设置checkbox
        holder.pickCheckBox.setEnabled(true);
        // The -1 tag keeps the reset below from deselecting the doctor a recycled row showed
        // before.
        holder.pickCheckBox.setTag(-1);
        holder.pickCheckBox.setChecked(false);
        // Disabled doctors keep the -1 tag and lose clickability, so no pick can be made for them.
        if (allDoctors.contains(doctor)) {
            holder.pickCheckBox.setEnabled(false);
            holder.doctorContainer.setClickable(false);
        } else if (isSelected(doctor)) {
            holder.pickCheckBox.setChecked(true);
            holder.pickCheckBox.setTag(doctor);
        } else {
            holder.pickCheckBox.setTag(doctor);
        }
    }
    
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
    
    /**
     * Example merge: results [A, B, C] and new [C, D, A] become [A, B, C, D] after appending, then
     * [A, C, D] after removing B. Matching uses DoctorInfoBean equality.
     */
    public void updateResults(boolean keywordEmpty, List<DoctorInfoBean> tempDoctors) {
        // A new keyword, an empty list or an empty result replaces the list outright; the new list
        // is copied.
        if (keywordEmpty || searchResults.isEmpty() || tempDoctors.isEmpty()) {
            searchResults = new ArrayList<>(tempDoctors);
        } else {
            for (DoctorInfoBean tempDoctor : tempDoctors) {
                if (!searchResults.contains(tempDoctor)) {
                    searchResults.add(tempDoctor);
                }
            }
            // Removing through the iterator avoids a ConcurrentModificationException while
            // dropping doctors that are no longer in the new results.
            Iterator<DoctorInfoBean> iterator = searchResults.iterator();
            while (iterator.hasNext()) {
                DoctorInfoBean resultDoctor = iterator.next();
                if (!tempDoctors.contains(resultDoctor)) {
                    iterator.remove();
                }
            }
        }
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemCount() {
        return searchResults.size();
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSearchViewHolder((SearchViewHolder) holder, position);
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getTag() instanceof DoctorInfoBean) {
            final DoctorInfoBean tag = (DoctorInfoBean) buttonView.getTag();
            // The tag is cleared before the setChecked calls below so the nested callback returns
            // at the guard.
            buttonView.setTag(-1);
            if (isChecked) {
                if (isGroupFull()) {
                    // When the group is full the box is unchecked and the tag restored, so the
                    // doctor can still be picked later.
                    buttonView.setChecked(false);
                    buttonView.setTag(tag);
                    Toast.makeText(context,R.string.txt_consultation_group_full, Toast.LENGTH_SHORT).show();
                } else {
                    // select calls notifyDataSetChanged, whose rebind gives the checkbox the
                    // doctor tag again.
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
        return createSearchViewHolder(parent, viewType);
    }
}
