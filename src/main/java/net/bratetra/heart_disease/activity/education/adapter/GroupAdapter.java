/*
 * Lists chat groups in a RecyclerView, showing each group's name, member count and whether it is
 * pending or handled. A tap on a row opens PatientEducationActivity with that Group as an intent
 * extra. Each holder remembers the index it was last bound to, and its click listener uses that
 * index to look up the group.
 */
package net.bratetra.heart_disease.activity.education.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.education.PatientEducationActivity;
import net.bratetra.heart_disease.model.Group;

public class GroupAdapter extends RecyclerView.Adapter<net.bratetra.heart_disease.activity.education.adapter.GroupAdapter.GroupViewHolder> {
    private List<Group> list = new ArrayList<Group>();
    public Context context;
    private String subject;

    public GroupAdapter(Context context, List<Group> list) {
        super();
        this.context = context;
        this.list = list;
    }

    public GroupAdapter(Context context, List<Group> list, String subject) {
        super();
        this.context = context;
        this.list = list;
        // The subject passed to this constructor is stored, but nothing in this class reads it.
        this.subject = subject;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int index) {
        holder.txtName.setText(list.get(index).getName());
        // The count is shown in parentheses followed by a unit suffix, for example "(12人)" for 12
        // members.
        holder.txtCount.setText("(" + list.get(index).getNum() + "人)");
        holder.index = index;
        // Only Group.UNDONE gets the pending label in blue. Every other status is shown as handled
        // in gray.
        if (list.get(index).getStatus() == Group.UNDONE) {
            holder.txtStatus.setText("待处理");
            holder.txtStatus.setTextColor(context.getResources().getColor(R.color.blue));
        } else {
            holder.txtStatus.setText("已处理");
            holder.txtStatus.setTextColor(context.getResources().getColor(R.color.gray_999999));
        }
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_group, null));
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView txtName, txtCount, txtStatus;
        public int index;

        public GroupViewHolder(View view) {
            super(view);
            txtName = (TextView) view.findViewById(R.id.txtName);
            txtCount = (TextView) view.findViewById(R.id.txtCount);
            txtStatus = (TextView) view.findViewById(R.id.txtStatus);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // index is the value from the holder's last bind, and the null check only
                    // covers a null entry. An index beyond the list's current size still throws.
                    if (list.get(index) != null) {
                        Intent intent = new Intent(context, PatientEducationActivity.class);
                        // The cast to Serializable only succeeds if Group implements it. Otherwise
                        // the click throws ClassCastException.
                        intent.putExtra("group", (Serializable) list.get(index));
                        context.startActivity(intent);
                    }
                }
            });
        }
    }
}
