/*
 * Drives a drill-down list over one hospital's department tree. selectedPath holds the tapped
 * index at each level. getItemCount walks that path down from hospital.depts to find
 * currentWrapper, and bindItem reads it to show sub-departments for a center or doctors otherwise.
 * Tapping a department pushes a level, and removeLevel pops levels, finishing the activity once
 * the path is empty. Tapping a doctor either opens the doctor's page or checks their consultation
 * status and then hands buildBundle's result to the next step.
 */
package com.ralvilin.doctor.activity.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.add_consultation.bean.DepartmentWrapper;
import com.ralvilin.doctor.activity.add_consultation.bean.Hospital;
import com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepTwoActivity;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.ImageLoader2;
import com.ralvilin.doctor.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.text.StrBuilder;
import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HospitalAdapter extends RecyclerView.Adapter {

    private static Logger logger = LoggerFactory.getLogger(HospitalAdapter.class);

    /**
     * Also the activity that gets finished or given a result, when it is one.
     */
    private Context context;

    /**
     * Root of the tree. Null, or null depts, gives zero rows.
     */
    private Hospital hospital;

    /**
     * Set only by getItemCount from the current path; null means the top level. bindItem reads it,
     * so it relies on getItemCount having run for the current path, as RecyclerView does before
     * binding.
     */
    private DepartmentWrapper currentWrapper;

    private Listener listener;

    /**
     * One index per level. The first indexes hospital.depts and each later one indexes the depts
     * of the level above. For example, [2,0] selects hospital.depts[2].depts[0].
     */
    private List<Integer> selectedPath;

    //为true时点击医生进入发起会诊流程，否则打开医生主页
    private boolean browseOnly;

    //是否需要返回结果
    private boolean returnResult;

    public HospitalAdapter(Context context,boolean browseOnly,boolean returnResult){
        super();
        this.context=context;
        this.selectedPath=new ArrayList<>();
        this.browseOnly=browseOnly;
        this.returnResult=returnResult;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored. Every row uses the same layout, and bindItem chooses which part to
        // show.
        return createHospitalViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((HospitalAdapter.HospitalViewHolder)holder, position);
    }

    /**
     * An index out of range throws. getItemCount catches this and falls back to the top level.
     */
    public static DepartmentWrapper getDepartment(DepartmentWrapper wrapper,int position){
        return wrapper.depts.get(position);
    }

    public HospitalViewHolder createHospitalViewHolder(ViewGroup parent, int viewType) {
        return new HospitalViewHolder(View.inflate(context, R.layout.hospital_item,null));
    }

    /**
     * Each pass pops one level and reports a copy of the path with add=false. If the path empties
     * before count passes are done, the activity is finished and the loop stops. Example: path
     * [1,3] with count 3 pops twice, then finishes on the third pass.
     */
    public void removeLevel(int count){
        for (int i=0;i<count;i++){
            if (!selectedPath.isEmpty()){
                selectedPath.remove(selectedPath.size()-1);
                if (listener!=null){
                    // A copy, so changes the listener makes do not reach selectedPath.
                    listener.onPathChanged(new ArrayList<>(selectedPath),false);
                }
            }else {
                if (context instanceof Activity){
                    ((Activity) context).finish();
                }
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * selectedPath is kept. The old path is walked through the new hospital, and getItemCount
     * resets to the top level if it no longer fits.
     */
    public void setHospital(Hospital hospital) {
        this.hospital = hospital;
        this.notifyDataSetChanged();
    }

    /**
     * Both layouts are hidden first, because holders are recycled. Exactly one is then shown. The
     * divider appears only on the first row.
     */
    public void bindItem(HospitalViewHolder holder,int position){
        holder.departmentInfoLayout.setVisibility(View.GONE);
        holder.doctorLayout.setVisibility(View.GONE);
        holder.lineView.setVisibility(position==0?View.VISIBLE:View.GONE);
        // Default click for every row pushes the row's current adapter position as a new level.
        // Doctor rows replace this handler below.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug("点击科室列表的位置:{}",holder.getAdapterPosition());
                selectedPath.add(holder.getAdapterPosition());
                notifyDataSetChanged();
                if(listener!=null){
                    listener.onPathChanged(new ArrayList<>(selectedPath),true);
                }
            }
        });
        // Top level: rows are the hospital's own departments.
        if(currentWrapper==null){
            holder.departmentInfoLayout.setVisibility(View.VISIBLE);
            holder.departmentNameView.setText(hospital.depts.get(position).dept.deptName);
        }else {
            // A center lists sub-departments. Any other wrapper lists its doctors.
            if (currentWrapper.isCenter()){
                holder.departmentInfoLayout.setVisibility(View.VISIBLE);
                holder.departmentNameView.setText(currentWrapper.depts.get(position).dept.deptName);
            }else {
                DoctorInfoBean bean=currentWrapper.doctors.get(position);
                holder.doctorLayout.setVisibility(View.VISIBLE);
                holder.friendAvatar.setCustomName(bean.name,bean.iconurl);
                ImageLoader2.loadCircleImage(context,bean.iconurl,holder.friendAvatar);
                holder.doctorNameView.setText(bean.name);
                holder.doctorTitleView.setText(bean.title);
                holder.doctorInfoView.setText(bean.getDeptStr());
                // Hidden by default. Only experts with one of the three statuses below show a
                // label.
                holder.doctorStatusView.setVisibility(View.GONE);
                if (bean.isExpert){
                    if ("HAVE_FULL".equals(bean.doctorConsultationStatus)) {
                        holder.doctorStatusView.setVisibility(View.VISIBLE);
                        holder.doctorStatusView.setText(context.getString(R.string.txt_doctor_consultation_status_no_order));
                    } else if ("SUSPEND_ACCEPTS".equals(bean.doctorConsultationStatus)) {
                        holder.doctorStatusView.setVisibility(View.VISIBLE);
                        StringBuilder builder = new StringBuilder(context.getString(R.string.txt_doctor_consultation_status_pause));
                        // A positive stopEndTime adds a second line with the formatted date and
                        // the renew text. If formatting gives an empty string, nothing is added.
                        if (bean.stopEndTime > 0) {
                            String time = TimeFormatter.formatTimestamp(bean.stopEndTime, "MM月dd日");
                            if (!TextUtils.isEmpty(time)) {
                                builder.append("\n").append(time).append(context.getString(R.string.renew));
                            }
                        }
                        holder.doctorStatusView.setText(builder.toString());
                    } else if ("NEVER_ACCEPTS".equals(bean.doctorConsultationStatus)) {
                        holder.doctorStatusView.setVisibility(View.VISIBLE);
                        holder.doctorStatusView.setText(context.getString(R.string.txt_never_accepts));
                    }
                }
                // Replaces the drill-down handler, so tapping a doctor never pushes a level.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.debug("点击医生列表的位置:{},name:{}",holder.getAdapterPosition(),bean.name);
                        openDoctor(bean);
                    }
                });
            }
        }
    }

    /**
     * 点击医生：打开医生主页或发起会诊
     */
    private void openDoctor(DoctorInfoBean bean){

        // The doctor page gets the ids in "data" and the full invite bundle in "data_1".
        if(!browseOnly){
            //查看医生页面
            Intent intent=new Intent(context, DoctorPageActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("id",bean.id);
            bundle.putString("hospitalId",bean.hospital.id);
            intent.putExtra("data",bundle);
            intent.putExtra("data_1",buildBundle(bean));
            context.startActivity(intent);
        }else {
            // A full, suspended or never-accepting doctor gets a toast and nothing further
            // happens.
            if ("HAVE_FULL".equals(bean.doctorConsultationStatus)) {
                Toast.makeText(context, R.string.tip_consultation_doctor_status_have_full, Toast.LENGTH_SHORT).show();
                return;
            } else if ("SUSPEND_ACCEPTS".equals(bean.doctorConsultationStatus)) {
                StringBuilder builder = new StringBuilder(context.getString(R.string.tip_consultation_doctor_status_suspend));
                if (bean.stopEndTime > 0) {
                    String time = TimeFormatter.formatTimestamp(bean.stopEndTime, "MM月dd日");
                    if (!TextUtils.isEmpty(time)) {
                        builder.append("预计").append(time).append("恢复");
                    }
                }
                Toast.makeText(context, builder.toString(), Toast.LENGTH_SHORT).show();
                return;
            } else if ("NEVER_ACCEPTS".equals(bean.doctorConsultationStatus)) {
                Toast.makeText(context, "该专家永久停诊中", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent=new Intent(context, AddConsultationStepTwoActivity.class);
            intent.putExtra("data",buildBundle(bean));
            // With returnResult, the intent goes back as the activity result and is not started.
            // If context is not an Activity, nothing is returned.
            if (returnResult){
                if (context instanceof Activity){
                    ((Activity)context).setResult(Activity.RESULT_OK,intent);
                    ((Activity)context).finish();
                }
            }else {
                context.startActivity(intent);
                if (context instanceof Activity){
                    ((Activity)context).finish();
                }
            }
        }

    }

    /**
     * saveId is hospital id, first department id and doctor id joined by "_". With ids h1, d2 and
     * u3 it is "h1_d2_u3". With no departments it is "h1__ALL_DEPT_u3", and inviteDeptId becomes
     * "_ALL_DEPT".
     */
    private Bundle buildBundle(DoctorInfoBean bean){
        Bundle bundle=new Bundle();
        bundle.putBoolean("is_new",true);
        bundle.putString("inviteHospitalId",bean.hospital.id);
        bundle.putString("inviteDoctorId",bean.id);
        StrBuilder saveId=new StrBuilder();
        saveId.append(bean.hospital.id).append("_");
        if (bean.depts!=null&&bean.depts.size()>0){
            saveId.append(bean.depts.get(0).id);
            bundle.putString("inviteDeptId",bean.depts.get(0).id);
        }else {
            saveId.append("_ALL_DEPT");
            bundle.putString("inviteDeptId","_ALL_DEPT");
        }
        saveId.append("_").append(bean.id);
        bundle.putString("saveId",saveId.toString());
        bundle.putSerializable("contact",bean);
        return bundle;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Has a side effect: it rebuilds currentWrapper from selectedPath on every call, besides
     * counting rows.
     */
    @Override
    public int getItemCount() {
        int size;
        if (selectedPath.isEmpty()){
            currentWrapper=null;
            size=hospital==null||hospital.depts==null?0:hospital.depts.size();
        }else{
            try {
                // Any exception during the walk, such as an index out of range or a missing list,
                // clears the path, returns to the top level and posts a NullPointerException on
                // the default EventBus for subscribers.
                currentWrapper=hospital.depts.get(selectedPath.get(0));
                for(int i=1;i<selectedPath.size();i++){
                    currentWrapper=getDepartment(currentWrapper,selectedPath.get(i));
                }
                if(currentWrapper.isCenter()){
                    size=currentWrapper.depts.size();
                }else {
                    size=currentWrapper.doctors.size();
                }
            }catch (Exception e){
                selectedPath.clear();
                currentWrapper=null;
                EventBus.getDefault().post(new NullPointerException("no consultation relation"));
                size=hospital==null||hospital.depts==null?0:hospital.depts.size();
            }
        }
        return size;
    }


    /**
     * add is true when a level was pushed and false when one was popped. The list passed in is a
     * copy.
     */
    public interface Listener{
        void onPathChanged(List<Integer> selectedPath, boolean add);
    }

    /**
     * Finds every child view once, when it is created. bindItem then toggles the department and
     * doctor parts.
     */
    class HospitalViewHolder extends RecyclerView.ViewHolder{
        LinearLayout lineView;
        RelativeLayout departmentInfoLayout;
        TextView departmentNameView;
        LinearLayout doctorLayout;
        LinearLayout friendLayout;
        CircleImageView friendAvatar;
        TextView doctorNameView;
        TextView doctorTitleView;
        TextView doctorInfoView;
        TextView doctorStatusView;

        public HospitalViewHolder(View view){
            super(view);
            lineView=(LinearLayout)view.findViewById(R.id.llLine);
            departmentInfoLayout=(RelativeLayout)view.findViewById(R.id.llDepartmentInfo);
            departmentNameView=(TextView)view.findViewById(R.id.txtDepartmentName);
            doctorLayout=(LinearLayout)view.findViewById(R.id.llDoctor);
            friendLayout=(LinearLayout)view.findViewById(R.id.llFriend);
            friendAvatar=(CircleImageView)view.findViewById(R.id.friend);
            doctorNameView=(TextView)view.findViewById(R.id.txtName);
            doctorTitleView=(TextView)view.findViewById(R.id.txtTitle);
            doctorInfoView=(TextView)view.findViewById(R.id.txtInfo);
            doctorStatusView=(TextView) view.findViewById(R.id.txtStatus);
        }
    }
}
