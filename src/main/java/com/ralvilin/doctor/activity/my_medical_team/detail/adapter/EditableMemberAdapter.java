package com.ralvilin.doctor.activity.my_medical_team.detail.adapter;

import android.content.Context;
import android.view.View;

import com.ralvilin.doctor.activity.my_medical_team.detail.model.MyMedicalMember;

import java.util.List;

/**
 * The team's doctors on the edit page. When the current doctor created the team, every other
 * doctor carries a remove mark; a tap on it takes that doctor out of the list (the change is kept
 * when the team is saved).
 */
public class EditableMemberAdapter extends MemberAdapter {

    private final boolean groupOwner;

    public EditableMemberAdapter(Context context, List<MyMedicalMember> members, boolean groupOwner) {
        super(context, members);
        this.groupOwner = groupOwner;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        MyMedicalMember member = members.get(position);
        boolean removable = groupOwner && !"1".equals(member.position);
        holder.remove.setVisibility(removable ? View.VISIBLE : View.GONE);
        holder.remove.setOnClickListener(removable ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                if (index >= 0 && index < members.size()) {
                    members.remove(index);
                    notifyItemRemoved(index);
                }
            }
        } : null);
    }
}
