/*
 * Shows MyMedicalMember entries as RecyclerView cells built in code: a 44 dp avatar square with a
 * small remove badge pinned to its top-end corner, over a single-line name. The static
 * ViewHolder.create builds one cell and keeps references to the avatar, name and badge.
 * onBindViewHolder fills them from the member at that position and hides the badge. The context
 * and list are protected and the holder type is public, so subclasses can bind the same cell
 * differently.
 */
package com.ralvilin.doctor.activity.my_medical_team.detail.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.activity.my_medical_team.detail.model.MyMedicalMember;
import com.ralvilin.doctor.ctrl.CircleImageView;

import java.util.List;

/**
 * The team's doctors as grid cells: avatar over name.
 */
public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.ViewHolder> {

    protected final Context context;
    protected final List<MyMedicalMember> members;

    public MemberAdapter(Context context, List<MyMedicalMember> members) {
        this.context = context;
        this.members = members;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No layout is inflated; the whole cell comes from ViewHolder.create using the parent's
        // context.
        return ViewHolder.create(parent.getContext());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MyMedicalMember member = members.get(position);
        // The member's name and icon go to the avatar view together. The name text falls back to
        // "" when null or empty, so a recycled cell drops the old name.
        holder.avatar.setCustomName(member.name, member.icon);
        holder.name.setText(TextUtils.isEmpty(member.name) ? "" : member.name);
        // This adapter hides the remove badge on every bind, so its cells show no remove control
        // even though each holder builds one.
        holder.remove.setVisibility(android.view.View.GONE);
    }

    @Override
    public int getItemCount() {
        return members == null ? 0 : members.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView avatar;
        final TextView name;
        final ImageView remove;

        ViewHolder(LinearLayout itemView, CircleImageView avatar, TextView name, ImageView remove) {
            super(itemView);
            this.avatar = avatar;
            this.name = name;
            this.remove = remove;
        }

        static ViewHolder create(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            int padding = (int) (6 * density);
            cell.setPadding(padding, padding, padding, padding);
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The avatar edge is 44 dp in pixels, e.g. 132 px at density 3.0. The badge is 16 dp,
            // and Gravity.TOP | Gravity.END places it at the box's top-right corner in
            // left-to-right layouts.
            int size = (int) (44 * density);
            FrameLayout avatarBox = new FrameLayout(context);
            CircleImageView avatar = new CircleImageView(context);
            avatarBox.addView(avatar, new FrameLayout.LayoutParams(size, size));
            ImageView remove = new ImageView(context);
            remove.setImageResource(android.R.drawable.ic_delete);
            int removeSize = (int) (16 * density);
            avatarBox.addView(remove, new FrameLayout.LayoutParams(removeSize, removeSize, Gravity.TOP | Gravity.END));
            // The FrameLayout gets the same fixed size as the avatar, so the badge overlaps the
            // avatar's corner instead of enlarging the box.
            cell.addView(avatarBox, new LinearLayout.LayoutParams(size, size));
            TextView name = new TextView(context);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            name.setTextColor(0xFF333333);
            name.setGravity(Gravity.CENTER);
            // A single line with an end ellipsis keeps a long name from wrapping onto extra lines.
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            cell.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ViewHolder(cell, avatar, name, remove);
        }
    }
}
