/*
 * Lists patients' names in a strip, showing the selected row larger and blue, and passes taps to
 * an OnItemClickListener. The caller fills the list through getItems and changes the selection
 * with setSelectedPosition. Neither call refreshes any rows, so the caller must notify the adapter
 * itself.
 */
package com.ralvilin.doctor.activity.consultation_info.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.main.bean.Patient2;

import java.util.ArrayList;
import java.util.List;

public class PatientsAdapter extends RecyclerView.Adapter {

    private List<Patient2> items=new ArrayList<>();
    private ConsultationChatInfoActivity activity;
    /**
     * Index of the highlighted row; starts at the first row.
     */
    private int selectedPosition=0;
    private OnItemClickListener listener;

    public PatientsAdapter(ConsultationChatInfoActivity activity) {
        this.activity = activity;
    }


    public List<Patient2> getItems() {
        return items;
    }

    public void setSelectedPosition(int position){
        selectedPosition=position;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPatientViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PatientViewHolder) holder,position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class PatientViewHolder extends RecyclerView.ViewHolder {
        TextView numberView;
        public PatientViewHolder(View itemView) {
            super(itemView);
            numberView = (TextView) itemView.findViewById(R.id.id_num);
        }
    }


    public PatientViewHolder createPatientViewHolder(ViewGroup parent, int viewType) {
        return new PatientViewHolder(LayoutInflater.from(activity).inflate(R.layout
                .ml_consultation_horizontal_item, parent, false));
    }

    public void bindViewHolder(final PatientViewHolder holder, int position) {
        holder.numberView.setText(items.get(position).getName());
        // The selected row is 16sp blue and the others are 14sp grey. Both branches set color and
        // size, so a recycled row drops its old styling.
        if(position==selectedPosition){
            holder.numberView.setTextColor(0xff53affe);
            holder.numberView.setTextSize(16f);
        }else{
            holder.numberView.setTextColor(0xff939393);
            holder.numberView.setTextSize(14f);
        }
        // Rows bound before a listener is set get no click handler until they are bound again.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // The position is read at tap time rather than captured at bind, so it
                        // stays right after rows shift.
                        int position = holder.getLayoutPosition();
                        listener.onItemClick(holder.itemView, position);

                }
            });
        }


    }
}
