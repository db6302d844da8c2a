/*
 * Shows a list of MedicalService objects as RecyclerView cells built entirely in code. Each cell
 * is a vertical LinearLayout with a name line over a smaller grey description line.
 * onCreateViewHolder builds the views and hands them to ViewHolder, so onBindViewHolder can fill
 * them without lookups. Binding also installs a click listener that starts OnlineInquiryActivity
 * with the tapped MedicalService as a Serializable extra. The adapter only reads the list it was
 * given.
 */
package com.ralvilin.doctor.activity.my_medical_team.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.activity.my_medical_team.detail.model.MedicalService;
import com.ralvilin.doctor.activity.my_medical_team.open_service.inquiry.OnlineInquiryActivity;

import java.util.List;

/**
 * The services the team has opened, as grid cells: name over description. A tap opens the
 * service's page (OnlineInquiryActivity) with the service under "service".
 */
public class MedicalServiceAdapter extends RecyclerView.Adapter<MedicalServiceAdapter.ViewHolder> {

    private final Context context;
    private final List<MedicalService> services;

    public MedicalServiceAdapter(Context context, List<MedicalService> services) {
        this.context = context;
        this.services = services;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        float density = ctx.getResources().getDisplayMetrics().density;
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        // Padding is 8 dp turned into pixels with the screen density and truncated, e.g. 8 × 2.75
        // = 22 px on a density-2.75 screen.
        int padding = (int) (8 * density);
        cell.setPadding(padding, padding, padding, padding);
        cell.setBackgroundColor(0xFFF7F7F7);
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView name = new TextView(ctx);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        name.setTextColor(0xFF333333);
        name.setGravity(Gravity.CENTER);
        TextView desc = new TextView(ctx);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        desc.setTextColor(0xFF999999);
        desc.setGravity(Gravity.CENTER);
        cell.addView(name);
        cell.addView(desc);
        return new ViewHolder(cell, name, desc);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MedicalService service = services.get(position);
        // Null and empty names and descriptions both become "", so a recycled cell never keeps the
        // previous service's text.
        holder.name.setText(TextUtils.isEmpty(service.getName()) ? "" : service.getName());
        holder.desc.setText(TextUtils.isEmpty(service.getDesc()) ? "" : service.getDesc());
        // A new listener is set on every bind and captures this position's service, replacing the
        // one from the holder's earlier use. The activity is started from the constructor's
        // context, not the parent view's.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OnlineInquiryActivity.class);
                intent.putExtra("service", service);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields 0, so no bind ever reaches services.get in that case.
        return services == null ? 0 : services.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView desc;

        ViewHolder(View itemView, TextView name, TextView desc) {
            super(itemView);
            this.name = name;
            this.desc = desc;
        }
    }
}
