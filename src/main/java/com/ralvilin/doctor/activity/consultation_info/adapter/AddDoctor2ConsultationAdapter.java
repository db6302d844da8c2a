/*
 * Lists doctors and hospitals that can be added to a consultation and tracks which doctors the
 * user picks, as a single-layout RecyclerView adapter in three sections: recent consultation
 * doctors, hospitals and friends. getItemCount and bindItem derive each row's section from the
 * list sizes and the collapsed flag, which caps the hospital section at 5 rows when there are
 * more. Check boxes report picks through onCheckedChanged, which tells user taps from programmatic
 * changes by the box's tag. Selection changes and hospital taps are posted on the default EventBus
 * for the hosting screen.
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
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRelationsWrapper;
import com.ralvilin.doctor.activity.add_consultation.bean.HospitalBaseInfo;
import com.ralvilin.doctor.activity.consultation_info.bean.DoctorSelection;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.ImageLoader2;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 添加医生到会诊中的Adapter
 */
public class AddDoctor2ConsultationAdapter extends RecyclerView.Adapter implements CompoundButton.OnCheckedChangeListener {
    protected static Logger logger = LoggerFactory.getLogger(AddDoctor2ConsultationAdapter.class);

    private Context context;//上下文

    /**
     * Stays null until setConsultationRelations gets a non-null result; getItemCount returns 0
     * meanwhile, so bindItem, which dereferences it without a check, is never reached for any
     * position.
     */
    private ConsultationRelationsWrapper consultationRelations;//可作为会诊医生的关系集合

    /**
     * A copy of the constructor argument, so later changes to the caller's list do not affect
     * which doctors are shown as disabled; membership is tested with contains, that is by the
     * bean's equals.
     */
    private List<DoctorInfoBean> existingDoctors;//已有医生集合
    private List<DoctorInfoBean> selectedDoctors;//已选定医生集合

    /**
     * True limits the hospital section to 5 rows when it has more than 5; toggled only by the
     * show-more row's click listener.
     */
    private boolean collapsed = true;//折叠状态

    /**
     * A null existingDoctors throws here, because the ArrayList copy constructor needs a
     * collection.
     */
    public AddDoctor2ConsultationAdapter(Context context, List<DoctorInfoBean> existingDoctors) {
        this.context = context;
        this.existingDoctors = new ArrayList<>(existingDoctors);
        this.selectedDoctors = new ArrayList<>();
    }

    /**
     * 好友列表之前的item数量
     */
    public int getHeaderCount() {
        // With 3 recent contacts, 8 hospitals collapsed and 4 friends, the count is 12 and this
        // returns 12 - 4 = 8; without a friends list every row counts as a header.
        return consultationRelations == null ? 0 : consultationRelations.friends != null ? getItemCount() - consultationRelations.friends.size() : getItemCount();
    }

    /**
     * Every row uses the same layout whatever the view type; bindItem shows one section's
     * containers and hides the rest.
     */
    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(View.inflate(context, R.layout.item_add_doctor_to_consultation, null));
    }

    //绑定可作为会诊医生集合
    public void setConsultationRelations(ConsultationRelationsWrapper apiResult) {
        // A null result is ignored, so the previously bound data and rows stay as they were.
        if (apiResult != null) {
            consultationRelations = apiResult;
            notifyDataSetChanged();
        }
    }

    public void bindItem(final ViewHolder holder, int position) {
        // Holders are recycled between sections, so every optional part is hidden first and only
        // the matching branch turns its parts back on.
        holder.hospitalContainer.setVisibility(View.GONE);
        holder.doctorContainer.setVisibility(View.GONE);
        holder.bottomLine.setVisibility(View.GONE);
        holder.showMoreContainer.setVisibility(View.GONE);
        final int myPosition = position;

        if (consultationRelations.topContacts != null) {
            // An empty recent list gives topEnd -1, so no position matches and the check falls
            // through to hospitals.
            int topEnd = consultationRelations.topContacts.size() - 1;//最近联系人的位置结束
            if (myPosition >= 0 && myPosition <= topEnd) {
                logger.debug("归属于最近联系人的位置:{}~{},当前:{}", 0, topEnd, myPosition);
                holder.doctorContainer.setVisibility(View.VISIBLE);
                // The section heading appears only on the first row of the section, and the
                // divider only on its last.
                holder.doctorTitleContainer.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.doctorTitleText.setText(context.getString(R.string.txt_soon_request_consultation_doctor));
                holder.bottomLine.setVisibility(position == topEnd ? View.VISIBLE : View.GONE);
                bindDoctor(holder, consultationRelations.topContacts.get(myPosition));
                return;
            }
        }
        if (consultationRelations.relation != null) {
            int hosStart = consultationRelations.topContacts == null ? 0 : consultationRelations.topContacts.size();//医院开始位置
            // With 3 recent contacts and 8 hospitals, collapsed gives rows 3..7 (hosStart + 4) and
            // expanded gives rows 3..10.
            int hosEnd = collapsed && consultationRelations.relation.size() > 5 ? hosStart + 4 : (consultationRelations.relation.size() + hosStart - 1);//医院结束位置
            if (myPosition >= hosStart && myPosition <= hosEnd) {
                logger.debug("归属于医院的位置:{}~{},当前:{},当前折叠状态:{}", hosStart, hosEnd, myPosition, collapsed);
                holder.hospitalContainer.setVisibility(View.VISIBLE);
                final HospitalBaseInfo hos = consultationRelations.relation.get(myPosition - hosStart);
                holder.hospitalName.setText(hos.hospitalName);

                holder.hospitalContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped hospital object itself is posted as the event, so subscribers
                        // receive the HospitalBaseInfo instance.
                        EventBus.getDefault().post(hos);
                    }
                });

                // The toggle row is shown only when there are more than 5 hospitals, on the last
                // hospital row currently visible, which is row hosStart + 4 when collapsed and the
                // real last hospital when expanded.
                if (consultationRelations.relation.size() > 5 && myPosition == hosEnd) {//进行展开/折叠操作
                    holder.showMoreContainer.setVisibility(View.VISIBLE);
                    holder.moreText.setText(collapsed ? "展开更多" : "收起");
                    holder.arrowIcon.setImageResource(collapsed ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
                    final int finalHosStart = hosStart;
                    holder.showMoreContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (collapsed) {//展开操作
                                collapsed = !collapsed;
                                // The flag is flipped before getItemCount is read, so the
                                // refreshed range already uses the expanded count; in the example,
                                // clicking row 7 refreshes rows 7..14 of 15.
                                int start = holder.getAdapterPosition();//开始刷新的位置
                                logger.debug("展开操作，刷新起始位置:{},刷新item数量:{}", start, getItemCount() - start);
                                notifyItemRangeChanged(start, getItemCount() - start);
                            } else {//折叠操作
                                collapsed = !collapsed;
                                logger.debug("折叠操作，删除起始位位置:{},删除数量:{}",
                                        finalHosStart + 5,
                                        consultationRelations.relation.size() - 5);
                                // In the example the removed rows are 8..10 (hosStart + 5, size -
                                // 5 = 3 rows), and row 7 is redrawn so its toggle text and arrow
                                // switch back to the collapsed form.
                                notifyItemRangeRemoved(finalHosStart + 5, consultationRelations
                                        .relation.size() - 5);
                                notifyItemChanged(finalHosStart + 4);
                            }
                        }
                    });
                } else {
                    holder.showMoreContainer.setVisibility(View.GONE);
                    // Without a toggle row, the last hospital row gets the divider instead.
                    holder.bottomLine.setVisibility(position == hosEnd ? View.VISIBLE : View.GONE);
                }

                return;
            }
        }
        if (consultationRelations.friends != null) {
            int start = consultationRelations.topContacts == null ? 0 : consultationRelations.topContacts.size();//好友开始位置
            if (consultationRelations.relation != null) {
                // Friends begin after the recent contacts and the visible hospitals; in the
                // example they start at 3 + 5 = 8 when collapsed and at 3 + 8 = 11 when expanded.
                start = collapsed && consultationRelations.relation.size() > 5 ? start + 5 : start + consultationRelations
                        .relation.size();
            }
            int friendEnd = consultationRelations.friends.size() + start - 1;//好友结束位置

            if (myPosition >= start && myPosition <= friendEnd) {
                logger.debug("归属于《好友》的位置:{}~{},当前:{},当前折叠状态:{}", start, friendEnd, myPosition, collapsed);
                holder.doctorContainer.setVisibility(View.VISIBLE);
                holder.doctorTitleContainer.setVisibility(start == myPosition ? View.VISIBLE : View.GONE);
                holder.doctorTitleText.setText(context.getString(R.string.txt_my_friends));
                holder.bottomLine.setVisibility(friendEnd == myPosition ? View.VISIBLE : View.GONE);
                bindDoctor(holder, consultationRelations.friends.get(myPosition - start));
                return;
            }
        }
    }

    //绑定医生信息
    private void bindDoctor(final ViewHolder holder, final DoctorInfoBean doctor) {
        // Fills one doctor row and sets up its check box so that only user actions, not this
        // rebinding, change the selection.
        holder.avatar.setCustomName(doctor.name, doctor.iconurl);
        ImageLoader2.loadCircleImage(context, doctor.iconurl, holder.avatar);
        holder.nameText.setText(doctor.name);
        holder.titleText.setText(doctor.title);
        holder.infoText.setText(doctor.getDeptStr());

        holder.doctorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set to the doctor before toggling, so onCheckedChanged treats the row
                // tap as a user pick.
                holder.pickBox.setTag(doctor);
                holder.pickBox.setChecked(!holder.pickBox.isChecked());
            }
        });

        holder.pickBox.setOnCheckedChangeListener(this);
        holder.pickBox.setEnabled(true);
        // The tag -1 makes onCheckedChanged ignore the setChecked(false) that clears the state
        // left by the previous doctor bound to this holder.
        holder.pickBox.setTag(-1);
        holder.pickBox.setChecked(false);

        // Doctors already in the consultation keep tag -1 with a disabled box; setClickable(false)
        // is needed because the setOnClickListener call above makes the container clickable again.
        if (existingDoctors.contains(doctor)) {//该医生已有，不可选择
            holder.pickBox.setEnabled(false);
            holder.doctorContainer.setClickable(false);
        } else {//不是已有的医生
            // Checked while the tag is still -1, so no selection event fires. The doctor is then
            // set as the tag, so unchecking the box directly deselects it.
            if (isSelected(doctor)) {//若是在已添加列表中,则勾选
                holder.pickBox.setChecked(true);
                holder.pickBox.setTag(doctor);
                return;
            }

            // A non-existing doctor keeps the doctor as the tag, so checking the box directly
            // selects it.
            holder.pickBox.setTag(doctor);//否则,绑定该医生，并且不勾选
        }
    }

    //判断医生是否在已选列表中
    private boolean isSelected(DoctorInfoBean doctor) {
        // Also used by bindDoctor to restore the check mark when a row is rebound after scrolling.
        return selectedDoctors.contains(doctor);
    }

    //选定医生
    private void selectDoctor(DoctorInfoBean doctor) {
        // Duplicates are ignored, so no second event is posted; the full rebind restores the
        // doctor tag that onCheckedChanged cleared.
        if (!selectedDoctors.contains(doctor)) {
            selectedDoctors.add(doctor);
            EventBus.getDefault().post(new DoctorSelection(true, 0, doctor));
            notifyDataSetChanged();
        }
    }

    //取消选定医生
    private void deselectDoctor(DoctorInfoBean doctor) {
        // Posts a DoctorSelection with false only when the doctor was actually selected, then
        // rebinds every row.
        if (selectedDoctors.contains(doctor)) {
            selectedDoctors.remove(doctor);
            EventBus.getDefault().post(new DoctorSelection(false, 0, doctor));
            notifyDataSetChanged();
        }
    }

    //判断群组是否满了
    private boolean isGroupFull() {
        // Full means 10 or more doctors; with 9 in total one more pick is still allowed, giving
        // 10, after which further picks are refused.
        return existingDoctors.size() + selectedDoctors.size() > 9;
    }

    //移除一个已添加的医生
    public void removeDoctor(DoctorInfoBean doctor) {
        // Changes the selection from outside without posting a DoctorSelection event, so a caller
        // that handles those events does not receive its own change back.
        if (selectedDoctors.contains(doctor)) {
            selectedDoctors.remove(doctor);
            notifyDataSetChanged();
        }
    }

    //添加一个已添加的医生
    public void addDoctor(DoctorInfoBean doctor) {
        // Like removeDoctor it posts no event, and it does not check isGroupFull, so the total can
        // pass the limit that onCheckedChanged enforces.
        if (!selectedDoctors.contains(doctor)) {
            selectedDoctors.add(doctor);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Sums the three sections with the hospital count capped at 5 while collapsed; in the
        // example 3 + 5 + 4 = 12 collapsed and 3 + 8 + 4 = 15 expanded.
        int count = 0;
        if (consultationRelations != null) {
            if (consultationRelations.topContacts != null) {
                count += consultationRelations.topContacts.size();
            }
            if (consultationRelations.relation != null) {
                count += collapsed && consultationRelations.relation.size() > 5 ? 5 : consultationRelations.relation.size();
            }
            if (consultationRelations.friends != null) {
                count += consultationRelations.friends.size();
            }
        }
        return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only this adapter's ViewHolder.
        bindItem((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a box tagged with a doctor is a user change; any other tag, such as -1, marks a
        // programmatic setChecked and is ignored.
        if (buttonView.getTag() instanceof DoctorInfoBean) {
            DoctorInfoBean doctor = (DoctorInfoBean) buttonView.getTag();
            // Setting the tag to -1 first makes the setChecked calls below re-enter this method as
            // ignored changes instead of recursing into another selection.
            buttonView.setTag(-1);
            if (isChecked) {//选定
                if (isGroupFull()) {//群已经满了,不能增加
                    buttonView.setChecked(false);
                    // The box is unchecked while the tag is -1, and the doctor tag is restored so
                    // the user can try again once room frees up.
                    buttonView.setTag(doctor);
                    Toast.makeText(context, R.string.txt_consultation_group_full, Toast.LENGTH_SHORT).show();
                } else {//群没有满,可以增加
                    // selectDoctor posts the event and schedules a rebind, which sets the doctor
                    // tag on this box again.
                    selectDoctor(doctor);
                    buttonView.setChecked(true);
                }
            } else {//取消选择
                deselectDoctor(doctor);
                buttonView.setChecked(false);
            }
        }
    }

    /**
     * Holds the views of the single row layout; hospital, show-more and doctor parts are all
     * present in each row and toggled by visibility.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout topLine;

        RelativeLayout hospitalContainer;
        TextView hospitalName;

        LinearLayout showMoreContainer;
        TextView moreText;
        ImageView arrowIcon;

        LinearLayout doctorContainer;
        LinearLayout doctorTitleContainer;
        TextView doctorTitleText;
        RelativeLayout doctorContent;
        CircleImageView avatar;
        TextView nameText;
        TextView titleText;
        TextView infoText;
        CheckBox pickBox;
        View bottomLine;

        public ViewHolder(View itemView) {
            super(itemView);

            topLine = (LinearLayout) itemView.findViewById(R.id.item_add_doctor_to_consultation_ll_top_line);

            hospitalContainer = (RelativeLayout) itemView.findViewById(R.id.item_add_doctor_to_consultation_hospital_container);
            hospitalName = (TextView) itemView.findViewById(R.id.item_add_doctor_to_consultation_tv_hospital_name);

            showMoreContainer = (LinearLayout) itemView.findViewById(R.id.item_add_doctor_to_consultation_ll_show_more);
            moreText = (TextView) itemView.findViewById(R.id.item_add_doctor_to_consultation_tv_more);
            arrowIcon = (ImageView) itemView.findViewById(R.id.item_add_doctor_to_consultation_iv_arrow);

            doctorContainer = (LinearLayout) itemView.findViewById(R.id.item_add_doctor_to_consultation_ll_doctor_container);
            doctorTitleContainer = (LinearLayout) itemView.findViewById(R.id.item_add_doctor_to_consultation_ll_doctor_title);
            doctorTitleText = (TextView) itemView.findViewById(R.id.item_add_doctor_to_consultation_tv_doctor_title);
            doctorContent = (RelativeLayout) itemView.findViewById(R.id.item_add_doctor_to_consultation_rl_doctor_content);
            avatar = (CircleImageView) itemView.findViewById(R.id.item_add_doctor_to_consultation_civ_avatar);
            nameText = (TextView) itemView.findViewById(R.id.item_add_doctor_to_consultation_tv_name);
            titleText = (TextView) itemView.findViewById(R.id.item_add_doctor_to_consultation_tv_title);
            infoText = (TextView) itemView.findViewById(R.id.item_add_doctor_to_consultation_tv_info);
            pickBox = (CheckBox) itemView.findViewById(R.id.item_add_doctor_to_consultation_cb_pick);
            bottomLine = itemView.findViewById(R.id.item_add_doctor_to_consultation_bottom_line);

        }
    }
}
