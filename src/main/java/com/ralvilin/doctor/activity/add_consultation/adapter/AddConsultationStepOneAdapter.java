/*
 * Feeds a RecyclerView for the first step of creating a consultation: row 0 is a search header and
 * the rows after it come from three lists in the relations wrapper, in order: recent contacts,
 * hospitals, then friends. getItemCount and bindItem compute each section's range the same way, so
 * a row position is mapped to a section and an index by subtracting the sizes of the sections
 * before it. The shared collapsed flag limits the hospital section to five rows, and the show-more
 * handler flips it and notifies the changed range. Tapping a doctor either forwards a bundle built
 * by buildContactBundle to the step-two screen or opens the doctor's page, and recheck switches to
 * handing the result back to the calling activity.
 */
package com.ralvilin.doctor.activity.add_consultation.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRelationsWrapper;
import com.ralvilin.doctor.activity.add_consultation.bean.HospitalBaseInfo;
import com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepTwoActivity;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.activity.contacts.view.HospitalActivity;
import com.ralvilin.doctor.activity.contacts.view.SearchGlobalDoctorsActivity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.ImageLoader2;
import com.ralvilin.doctor.utils.TimeFormatter;

import org.apache.commons.lang.text.StrBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddConsultationStepOneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so one logger is shared by every adapter instance.
     */
    protected static Logger logger = LoggerFactory.getLogger(AddConsultationStepOneAdapter.class);

    /**
     * Several click paths cast this to Activity, so it is expected to be the hosting activity.
     */
    protected Context context;
    /**
     * While true and there are more than five hospitals, only the first five hospital rows are
     * counted and bound.
     */
    protected boolean collapsed = true;
    /**
     * When true, selections are returned to the caller through setResult or startActivityForResult
     * instead of opening a new screen.
     */
    protected boolean recheck = false;
    /**
     * Starts true; when true, tapping a doctor picks them for the consultation, otherwise it opens
     * the doctor's page.
     */
    protected boolean check = true;
    /**
     * Null until setRelations is given a non-null wrapper; until then only the header row exists.
     */
    protected ConsultationRelationsWrapper relations;

    public AddConsultationStepOneAdapter(Context context, boolean recheck) {
        this.context = context;
        this.recheck = recheck;
    }

    /**
     * Subtracts the friend rows from the full count, so the result includes the header and only
     * the visible hospital rows. Example: 2 top contacts, 8 hospitals collapsed and 3 friends give
     * 1+2+5+3=11, minus 3 is 8. With no relations it returns 0 even though the header is shown.
     */
    public int getNonFriendCount() {
        if (relations == null) {
            return 0;
        } else if (relations.friends != null) {
            return getItemCount() - relations.friends.size();
        } else {
            return getItemCount();
        }
    }

    /**
     * Returns null after showing a toast when the doctor is full, suspended or never accepts;
     * callers must handle null. Otherwise the bundle carries the invite ids, a save id and the
     * doctor bean.
     */
    protected Bundle buildContactBundle(DoctorInfoBean bean) {

        Bundle data = null;

        if ("HAVE_FULL".equals(bean.doctorConsultationStatus)) {
            Toast.makeText(context, R.string.tip_consultation_doctor_status_have_full, Toast.LENGTH_SHORT).show();
        } else if ("SUSPEND_ACCEPTS".equals(bean.doctorConsultationStatus)) {
            StringBuilder stringBuilder = new StringBuilder(context.getString(R.string.tip_consultation_doctor_status_suspend));
            // The expected recovery date is added only for a positive end time that formats to a
            // non-empty string.
            if (bean.stopEndTime > 0) {
                String endTimeTip = TimeFormatter.formatTimestamp(bean.stopEndTime, "MM月dd日");
                if (!TextUtils.isEmpty(endTimeTip)) {
                    stringBuilder.append("预计").append(endTimeTip).append("恢复");
                }
            }
            Toast.makeText(context, stringBuilder.toString(), Toast.LENGTH_SHORT).show();
        } else if ("NEVER_ACCEPTS".equals(bean.doctorConsultationStatus)) {
            Toast.makeText(context, "该专家永久停诊中", Toast.LENGTH_SHORT).show();
        } else {
            data = new Bundle();
            data.putBoolean("is_new", true);
            // Assumes bean.hospital is set; a doctor without a hospital would fail here.
            data.putString("inviteHospitalId", bean.hospital.id);
            data.putString("inviteDoctorId", bean.id);

            // The save id is hospitalId_deptId_doctorId using only the first department, e.g.
            // "h1_d3_doc9"; with no departments it becomes "h1__ALL_DEPT_doc9", with a double
            // underscore from the separator plus the placeholder.
            StrBuilder strBuilder = new StrBuilder();
            strBuilder.append(bean.hospital.id);
            strBuilder.append("_");

            if (bean.depts != null && bean.depts.size() > 0) {
                strBuilder.append(bean.depts.get(0).id);
                data.putString("inviteDeptId", bean.depts.get(0).id);
            } else {
                strBuilder.append("_ALL_DEPT");
                data.putString("inviteDeptId", "_ALL_DEPT");
            }

            strBuilder.append("_");
            strBuilder.append(bean.id);

            data.putString("saveId", strBuilder.toString());
            data.putSerializable("contact", bean);
        }

        return data;
    }

    /**
     * Opens the global doctor search, passing the current check and recheck flags, read at click
     * time, inside a "data" bundle.
     */
    protected void bindHeader(HeaderHolder holder) {

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug("Into search activity.");
                Intent intent = new Intent(context, SearchGlobalDoctorsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_check", check);
                bundle.putBoolean("is_recheck", recheck);
                intent.putExtra("data", bundle);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Receives a position with the header already removed, tests sections in the same order
     * getItemCount counts them, and returns once one matches. Holders are recycled, so every
     * visibility is set explicitly on each bind.
     */
    protected void bindItem(final ItemHolder holder, final int position) {

        // Recent contacts occupy indices 0 to size-1.
        if (relations.topContacts != null) {
            int topContactsCount = relations.topContacts.size();
            int firstIndex = 0;
            int lastIndex = topContactsCount - 1;
            if (position >= firstIndex && position <= lastIndex) {
                logger.debug("归属于最近联系人的位置:{}~{},当前:{}", firstIndex, lastIndex, position);
                holder.hospitalInfo.setVisibility(View.GONE);
                holder.doctorLayout.setVisibility(View.VISIBLE);
                holder.showMore.setVisibility(View.GONE);
                // Only the first row of the section shows its title and only the last shows the
                // bottom divider.
                holder.friendTitleLayout.setVisibility((position == firstIndex) ? View.VISIBLE : View.GONE);
                holder.friendTitle.setText(context.getString(R.string.txt_soon_request_consultation_doctor));
                holder.bottomLine.setVisibility((position == lastIndex) ? View.VISIBLE : View.GONE);
                bindContact(holder, relations.topContacts.get(position));
                return;
            }
        }

        // Hospitals start right after the recent contacts, or at 0 when there are none.
        if (relations.relation != null) {
            int relationCount = relations.relation.size();
            int firstIndex;
            if (relations.topContacts == null) {
                firstIndex = 0;
            } else {
                firstIndex = relations.topContacts.size();
            }
            int lastIndex;
            // Example: with 2 top contacts and 8 hospitals, collapsed rows cover indices 2 to 6;
            // expanded they cover 2 to 9.
            if (collapsed && relationCount > 5) {
                lastIndex = firstIndex + 4;
            } else {
                lastIndex = firstIndex + relationCount - 1;
            }
            if (position >= firstIndex && position <= lastIndex) {
                logger.debug("归属于医院的位置:{}~{},当前:{},当前折叠状态:{}", firstIndex, lastIndex, position, collapsed);
                holder.hospitalInfo.setVisibility(View.VISIBLE);
                holder.doctorLayout.setVisibility(View.GONE);
                holder.bottomLine.setVisibility(View.GONE);

                // Converts the row index into an index in the hospital list.
                final int index = position - firstIndex;
                final HospitalBaseInfo hospital = relations.relation.get(index);
                holder.hospitalName.setText(hospital.hospitalName);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, HospitalActivity.class);
                        intent.putExtra("hospitalId", hospital.hospitalId);
                        intent.putExtra("name", hospital.hospitalName);
                        intent.putExtra("is_check", check);
                        intent.putExtra("is_recheck", recheck);

                        // In recheck mode the hospital screen is started for a result with request
                        // code 100; when the context is not an Activity the tap does nothing.
                        if (recheck) {
                            if(context instanceof Activity) {
                                ((Activity)context).startActivityForResult(intent, 100);
                            }
                        } else {
                            context.startActivity(intent);
                        }
                    }
                });

                // The expand/collapse toggle appears only on the last visible hospital row and
                // only when there are more than five hospitals.
                if (relationCount > 5 && position == lastIndex) {
                    holder.showMore.setVisibility(View.VISIBLE);
                    holder.moreHospital.setText(collapsed ? "展开更多" : "收起");
                    holder.arrow.setImageResource(collapsed ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
                    // Copied into a final local so the click handler can compute the collapse
                    // range after this bind has returned.
                    final int relationStartIndex = firstIndex;
                    holder.showMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Expanding: the flag is flipped first so getItemCount already
                            // includes all hospitals, then every row from this toggle row to the
                            // end is refreshed.
                            if (collapsed) {
                                collapsed = !collapsed;

                                int start = holder.getAdapterPosition();
                                int count = getItemCount() - start;

                                logger.debug("展开操作，刷新起始位置:{},刷新item数量:{}", start, count);
                                notifyItemRangeChanged(start, count);
                            } else {
                                // Collapsing: the flag is flipped first so the count drops back to
                                // five hospitals before the removal is reported.
                                collapsed = !collapsed;

                                // relationStartIndex is header-less, so adding 5 gives the adapter
                                // position of the fifth hospital row. Example: 2 top contacts and
                                // 8 hospitals give start 7, rows 8 to 10 are reported removed
                                // (count 3), and row 7 is rebound to show the toggle.
                                int start = relationStartIndex + 5;
                                int count = relations.relation.size() - 5;

                                logger.debug("折叠操作，删除起始位位置:{},删除数量:{}", start, count);
                                notifyItemRangeRemoved(start + 1, count);
                                notifyItemChanged(start);
                            }
                        }
                    });
                } else {
                    holder.showMore.setVisibility(View.GONE);
                    // Without a toggle, the last hospital row draws the section's bottom divider.
                    holder.bottomLine.setVisibility((position == lastIndex) ? View.VISIBLE : View.GONE);
                }

                return;
            }
        }

        // Friends start after the recent contacts and the hospital rows currently visible, using
        // the same collapsed rule as getItemCount.
        if (relations.friends != null) {
            int firstIndex;
            if (relations.topContacts == null) {
                firstIndex = 0;
            } else {
                firstIndex = relations.topContacts.size();
            }
            if (relations.relation != null) {
                if (collapsed && relations.relation.size() > 5) {
                    firstIndex += 5;
                } else {
                    firstIndex += relations.relation.size();
                }
            }
            int lastIndex = firstIndex + relations.friends.size() - 1;
            if (position >= firstIndex && position <= lastIndex) {
                logger.debug("归属于《好友》的位置:{}~{},当前:{},当前折叠状态:{}", firstIndex, lastIndex, position, collapsed);
                holder.hospitalInfo.setVisibility(View.GONE);
                holder.doctorLayout.setVisibility(View.VISIBLE);
                holder.showMore.setVisibility(View.GONE);
                holder.friendTitleLayout.setVisibility((firstIndex == position) ? View.VISIBLE : View.GONE);
                holder.friendTitle.setText(context.getString(R.string.txt_my_friends));
                holder.bottomLine.setVisibility((lastIndex == position) ? View.VISIBLE : View.GONE);
                // Converts the row index into an index in the friend list.
                int index = position - firstIndex;
                bindContact(holder, relations.friends.get(index));
            }
        }
    }

    /**
     * Binds a doctor row for both recent contacts and friends: sets the tap action, avatar, name,
     * title, departments with hospital, and the status label.
     */
    protected void bindContact(final ItemHolder holder,final  DoctorInfoBean doctor) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // If buildContactBundle returns null the doctor is unavailable; only its toast is
                // shown and the screen stays open.
                if (check) {

                    Intent intnet = new Intent(context, AddConsultationStepTwoActivity.class);

                    Bundle data = buildContactBundle(doctor);
                    if (data != null) {
                        intnet.putExtra("data", data);

                        // Without recheck the step-two screen is started; with recheck the intent
                        // is returned as the result. In both cases the current activity is closed.
                        if (!recheck) {
                            context.startActivity(intnet);
                        } else {
                            ((Activity) context).setResult(Activity.RESULT_OK, intnet);
                        }
                        ((Activity) context).finish();
                    }
                } else {
                    // The doctor page receives the id and hospital id, plus the contact bundle as
                    // data_1; for an unavailable doctor buildContactBundle also shows its toast
                    // and data_1 is null.
                    Intent intent = new Intent(context, DoctorPageActivity.class);

                    Bundle bundle = new Bundle();

                    bundle.putString("id", doctor.id);
                    bundle.putString("hospitalId", doctor.hospital.id);

                    intent.putExtra("data", bundle);
                    intent.putExtra("data_1", buildContactBundle(doctor));

                    context.startActivity(intent);
                }
            }
        });

        holder.doctorLayout.setVisibility(View.VISIBLE);
        holder.showMore.setVisibility(View.GONE);
        holder.friendImage.setCustomName(doctor.name,doctor.iconurl);
        ImageLoader2.loadCircleImage(context, doctor.iconurl, holder.friendImage);
        holder.name.setText(doctor.name);
        holder.title.setText(doctor.title);

        // Departments are joined with "、" and followed by two spaces and the hospital name, e.g.
        // "Cardiology、Surgery  City Hospital"; with no departments only the hospital name is
        // shown.
        StringBuilder depts = new StringBuilder("");

        if (doctor.depts != null) {
            for (int i = 0; i < doctor.depts.size(); i++) {
                depts.append(doctor.depts.get(i).name);

                if (i != doctor.depts.size() - 1) {
                    depts.append("、");
                }
            }
        }

        if (depts.length() > 0) {
            depts.append("  ").append(doctor.hospital.name);
        } else {
            depts.append(doctor.hospital.name);
        }

        holder.info.setText(depts.toString());
        // Hidden by default so a recycled row does not keep the previous doctor's status; only
        // experts with one of three statuses show it.
        holder.status.setVisibility(View.GONE);

        if (doctor.isExpert) {
            if ("HAVE_FULL".equals(doctor.doctorConsultationStatus)) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText(context.getString(R.string.txt_doctor_consultation_status_no_order));
            } else if ("SUSPEND_ACCEPTS".equals(doctor.doctorConsultationStatus)) {
                holder.status.setVisibility(View.VISIBLE);
                StringBuilder stringBuilder = new StringBuilder(context.getString(R.string.txt_doctor_consultation_status_pause));
                // A positive end time adds a new line with the formatted date and the renew text.
                if (doctor.stopEndTime > 0) {
                    String endTimeTip = TimeFormatter.formatTimestamp(doctor.stopEndTime, "MM月dd日");
                    if (!TextUtils.isEmpty(endTimeTip)) {
                        stringBuilder.append("\n").append(endTimeTip).append(context.getString(R.string.renew));
                    }
                }
                holder.status.setText(stringBuilder.toString());
            } else if ("NEVER_ACCEPTS".equals(doctor.doctorConsultationStatus)) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText(context.getString(R.string.txt_never_accepts));
            }
        }
    }

    /**
     * A null wrapper is ignored, so the current data and rows stay unchanged.
     */
    public void setRelations(ConsultationRelationsWrapper relations) {

        if (relations != null) {
            this.relations = relations;
            notifyDataSetChanged();
        }
    }

    /**
     * Counts 1 for the header plus each section, capping hospitals at five while collapsed;
     * bindItem relies on these exact ranges.
     */
    @Override
    public int getItemCount() {

        int count = 1;

        if (relations != null) {
            if (relations.topContacts != null) {
                count += relations.topContacts.size();
            }

            if (relations.relation != null) {
                if (collapsed && relations.relation.size() > 5) {
                    count += 5;
                } else {
                    count += relations.relation.size();
                }
            }

            if (relations.friends != null) {
                count += relations.friends.size();
            }
        }

        return count;
    }

    /**
     * Type 0 is the search header and type 1 is every other row.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    /**
     * Shifts positions down by one so bindItem works with header-less indices.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position != 0) {
            bindItem(((ItemHolder) holder), position - 1);
        } else {
            bindHeader(((HeaderHolder) holder));
        }
    }

    /**
     * Layouts are inflated without a parent, so the item root is not given the RecyclerView's
     * layout parameters.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new HeaderHolder(View.inflate(context, R.layout.header_search, null));
        } else {
            return new ItemHolder(View.inflate(context, R.layout.ml_add_consultation_step_one_item, null));
        }
    }

    /**
     * The header needs no child views; bindHeader only sets a click listener on the whole row.
     */
    protected class HeaderHolder extends RecyclerView.ViewHolder {

        HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One layout serves hospital and doctor rows; bindItem toggles hospitalInfo and doctorLayout
     * to pick which part is shown.
     */
    protected class ItemHolder extends RecyclerView.ViewHolder {

        LinearLayout line; //顶部分割线
        RelativeLayout hospitalInfo; //医院节点
        CircleImageView hospitalImage;
        TextView hospitalName;
        LinearLayout showMore;
        TextView moreHospital;
        ImageView arrow;
        LinearLayout doctorLayout; //好友和最近联系联系人
        LinearLayout friendTitleLayout;
        TextView friendTitle;
        RelativeLayout friendLayout;
        CircleImageView friendImage;
        TextView name;
        TextView title;
        TextView info;
        TextView status;
        View bottomLine; //底部分割线

        ItemHolder(View itemView) {
            super(itemView);

            line = (LinearLayout) itemView.findViewById(R.id.llLine);

            hospitalInfo = (RelativeLayout) itemView.findViewById(R.id.llHospitalInfo);
            hospitalImage = (CircleImageView) itemView.findViewById(R.id.hospital);
            hospitalName = (TextView) itemView.findViewById(R.id.txtHospitalName);

            showMore = (LinearLayout) itemView.findViewById(R.id.llShowMore);
            moreHospital = (TextView) itemView.findViewById(R.id.txtMoreHospital);
            arrow = (ImageView) itemView.findViewById(R.id.imgArrow);

            doctorLayout = (LinearLayout) itemView.findViewById(R.id.llDoctor);

            friendTitleLayout = (LinearLayout) itemView.findViewById(R.id.llFriendTitle);
            friendTitle = (TextView) itemView.findViewById(R.id.txtFriendTitle);

            friendLayout = (RelativeLayout) itemView.findViewById(R.id.rlFriend);
            friendImage = (CircleImageView) itemView.findViewById(R.id.friend);
            name = (TextView) itemView.findViewById(R.id.txtName);
            title = (TextView) itemView.findViewById(R.id.txtTitle);
            info = (TextView) itemView.findViewById(R.id.txtInfo);
            status = (TextView) itemView.findViewById(R.id.txtStatus);
            bottomLine = itemView.findViewById(R.id.item_add_consultation_step_new_one_bottom_line);
        }
    }
}
