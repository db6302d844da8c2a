/*
 * Binds a list of doctor contacts to RecyclerView rows, each showing avatar, name, title, first
 * department and hospital, with an accept or choose button depending on mode flags. The adapter
 * keeps its own copy of the list, and change notifications go to a wrapping HeaderFooterAdapter
 * when one is set, with positions shifted by its header counts. Row taps open DoctorPageActivity
 * in one of two forms chosen by relativeStatus, and long presses offer a delete dialog. Pending
 * friend applications are stored per user as JSON in shared preferences, and the agree and delete
 * requests update that stored list on a background thread before reporting through the hosting
 * AddContactMainActivity's handlers.
 */
package com.ralvilin.doctor.activity.contacts.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.view.AddContactMainActivity;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.ListItemClickableDialog;
import com.ralvilin.doctor.ctrl.recyclerview.HeaderFooterAdapter;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.SpUtils;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.utils.json.BaseJsonBean;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrBuilder;

/**
 * One instance serves as both click and long-click listener for every row, so the row index has to
 * travel in each view's tag rather than in a per-row listener.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    private List<DoctorInfoBean> doctors;
    /**
     * When non-null, every notification goes to this wrapper instead of to this adapter, and
     * removal positions are offset by its header and extra-header counts.
     */
    private HeaderFooterAdapter wrapperAdapter;

    // 接受好友申请模式
    private boolean acceptMode = false;
    /**
     * Read only while binding, so changing it affects only rows bound afterward.
     */
    private boolean longClickEnabled = false;
    // 为会诊选择联系人模式
    private boolean chooseMode = false;

    /**
     * Created lazily on the first long press and then reused; its listener is replaced on each
     * press so it acts on the most recently pressed row.
     */
    private ListItemClickableDialog dialog;

    public ContactAdapter(Context context, List<DoctorInfoBean> doctors) {
        this.context = context;
        // Copying means later clear, addAll and remove calls never touch the caller's list; a null
        // argument throws here.
        this.doctors = new ArrayList<>(doctors);
    }

    /**
     * Builds the extras for an accepted contact's page: hospital, department and doctor ids, plus
     * a saveId joining them with underscores. With hospital "h1", first department "d2" and doctor
     * "x9" the saveId is "h1_d2_x9"; with no departments the department part is "_ALL_DEPT",
     * giving "h1__ALL_DEPT_x9" because the separator is already appended. The hospital must be
     * non-null.
     */
    private Bundle buildBundle(int position) {
        Bundle targetBundle = new Bundle();
        targetBundle.putBoolean("is_new", true);
        DoctorInfoBean targetBean = doctors.get(position);
        StrBuilder sb = new StrBuilder();
        sb.append(targetBean.hospital.id);
        sb.append("_");
        targetBundle.putString("inviteHospitalId", targetBean.hospital.id);
        if (targetBean.depts != null && targetBean.depts.size() > 0) {
            sb.append(targetBean.depts.get(0).id);
            targetBundle.putString("inviteDeptId", targetBean.depts.get(0).id);
        } else {
            sb.append("_ALL_DEPT");
            targetBundle.putString("inviteDeptId", "_ALL_DEPT");
        }
        sb.append("_");
        sb.append(targetBean.id);
        targetBundle.putString("inviteDoctorId", targetBean.id);
        String saveId = sb.toString();
        targetBundle.putString("saveId", saveId);
        targetBundle.putSerializable("contact", targetBean);
        return targetBundle;
    }

    /**
     * Full redraw, routed through the wrapper when present so its header and footer rows stay in
     * step.
     */
    private void refresh() {
        if (wrapperAdapter != null) {
            wrapperAdapter.notifyDataSetChanged();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the row locally, then reloads the stored application list from JSON, drops the
     * matching entry by equals and writes the list back. The stored entries are freshly parsed
     * objects, so removal depends on DoctorInfoBean.equals matching them, not on identity.
     */
    private void removeApply(int position, DoctorInfoBean doctor) {
        doctors.remove(position);
        List<DoctorInfoBean> newApplyDoctors = JsonUtils2
                .fromJson((String) SpUtils.get(context, SessionManager.userId + "_sp_key_new_apply", ""),
                        new TypeToken<List<DoctorInfoBean>>() {}.getType());
        newApplyDoctors.remove(doctor);
        SpUtils.put(context, SessionManager.userId + "_sp_key_new_apply", JsonUtils2.toJson(newApplyDoctors));
        if (wrapperAdapter != null) {
            // Converts the list index to the wrapper's index, e.g. index 2 with one header and no
            // extra headers gives 3. The range change that follows rebinds every later row so the
            // position tags captured at bind time match their new indices.
            final int positionInWrapper = position + wrapperAdapter.getHeaderCount() + wrapperAdapter.getExtraHeaderCount();
            wrapperAdapter.notifyItemRemoved(positionInWrapper);
            wrapperAdapter.notifyItemRangeChanged(positionInWrapper, wrapperAdapter.getItemCount() - positionInWrapper);
        } else {
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, getItemCount() - position);
        }
    }

    // 加载头像
    private void loadAvatar(ImageView imageView, String url) {
        try {
            Glide.with(context)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when hosted by AddContactMainActivity, because its loading view and handlers are
     * used. The request runs on a new thread and results reach the UI only through handler
     * messages: 2795 on success, the server code with its msg on failure, and 1002 on
     * messageHandler when parsing throws.
     */
    private void deleteFriendApply(final DoctorInfoBean doctor) {
        if (context instanceof AddContactMainActivity){
            ((AddContactMainActivity) context).showProgressDialog(context.getString(R.string.load_tips_handler));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<>();
                    params.put("hospitalId", doctor.hospital.id);
                    params.put("doctorId", doctor.id);
                    // The response string goes straight to the parser; a parse failure falls into
                    // the catch and is reported as 1002.
                    String jsonStr = HttpRequester.requestString(context, "post", "https://api.service.example/app/user/delete-friend-apply", params,
                            ((AddContactMainActivity)context).messageHandler);

                    try {
                        BaseJsonBean bean = JsonUtils2.fromJson(jsonStr, BaseJsonBean.class);
                        // A null parse result sends nothing to either handler.
                        if (bean != null) {
                            if (bean.code == 0) {
                                // 成功， 移除此申请好友数据
                                List<DoctorInfoBean> newApplyDoctors = JsonUtils2
                                        .fromJson((String) SpUtils.get(context, SessionManager.userId + "_sp_key_new_apply", ""),
                                                new TypeToken<List<DoctorInfoBean>>() {}.getType());
                                // Only the stored copy changes here; the adapter's own list is
                                // left as it is on this thread.
                                newApplyDoctors.remove(doctor);
                                SpUtils.put(context, SessionManager.userId + "_sp_key_new_apply", JsonUtils2.toJson(newApplyDoctors));

                                if (context instanceof AddContactMainActivity) {
                                    ((AddContactMainActivity)context).handler.sendEmptyMessage(2795);
                                }
                            } else {
                                // 失败，错误代码提示
                                if (context instanceof AddContactMainActivity) {
                                    Handler handler = ((AddContactMainActivity)context).handler;
                                    handler.sendMessage(handler.obtainMessage(bean.code, bean.msg));
                                }
                            }
                        }
                    } catch (Exception e) {
                        ((AddContactMainActivity)context).messageHandler.sendEmptyMessage(1002);
                    }
                }
            }).start();
        }
    }

    /**
     * Posts the agree request on a new thread when hosted by AddContactMainActivity. On code 0 it
     * marks every stored application equal to the doctor as AGREED, saves the list, and sends 9527
     * with the row position as the message object; any other code sends that code with the
     * server's msg. Parse exceptions send 1002 on messageHandler.
     */
    private void agreeFriendApply(final DoctorInfoBean doctor, final int position) {
        if (context instanceof AddContactMainActivity) {
            ((AddContactMainActivity)context).showProgressDialog(context.getString(R.string.load_tips_handler));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<>();
                    params.put("hospitalId", doctor.hospital.id);
                    params.put("doctorId", doctor.id);
                    String jsonStr = HttpRequester.requestString(context, "post", "https://api.service.example/app/user/agree-add-friend",
                            params, ((AddContactMainActivity) context).messageHandler);
                    try {
                        BaseJsonBean bean = JsonUtils2.fromJson(jsonStr, BaseJsonBean.class);
                        if (bean != null) {
                            if (bean.code == 0) {
                                // 成功，设置已添加
                                List<DoctorInfoBean> newApplyDoctors = JsonUtils2
                                        .fromJson((String) SpUtils.get(context, SessionManager.userId + "_sp_key_new_apply", ""),
                                                new TypeToken<List<DoctorInfoBean>>() {}.getType());
                                // Entries are updated in place in the parsed list, so writing that
                                // same list back keeps any other pending applications.
                                if (newApplyDoctors != null && !newApplyDoctors.isEmpty()) {
                                    for (DoctorInfoBean temp : newApplyDoctors) {
                                        if (temp.equals(doctor)) {
                                            temp.relativeStatus = "AGREED";
                                        }
                                    }
                                }
                                SpUtils.put(context, SessionManager.userId + "_sp_key_new_apply", JsonUtils2.toJson(newApplyDoctors));
                                if (context instanceof AddContactMainActivity) {
                                    Handler handler = ((AddContactMainActivity)context).handler;
                                    // The position is boxed into the message object so the handler
                                    // can locate the row that was accepted.
                                    handler.sendMessage(handler.obtainMessage(9527, Integer.valueOf(position)));
                                }
                            } else {
                                // 失败，提示错误
                                if (context instanceof AddContactMainActivity) {
                                    Handler handler = ((AddContactMainActivity)context).handler;
                                    handler.sendMessage(handler.obtainMessage(bean.code, bean.msg));
                                }
                            }
                            // Sent for every non-null response, whether the server reported
                            // success or failure.
                            context.sendBroadcast(new Intent(BroadcastActions.ACTION_AGREE_ADD_FRIEND));
                        }
                    } catch (Exception e) {
                        ((AddContactMainActivity) context).messageHandler.sendEmptyMessage(1002);
                    }
                }
            }).start();
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactViewHolder(parent, viewType);
    }

    public ContactViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
        // With no parent passed, the layout parameters declared on the item's root are not
        // applied, and RecyclerView falls back to default ones.
        View v = View.inflate(parent.getContext(), R.layout.item_contact, null);
        ContactViewHolder contactViewHolder = new ContactViewHolder(v);
        return contactViewHolder;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        bindContactViewHolder(holder, position);
    }

    public void bindContactViewHolder(final ContactViewHolder holder, final int position) {

        // avatar
        DoctorInfoBean doctor = doctors.get(position);
        holder.avatar.setCustomName(doctor.name, doctor.iconurl);
        loadAvatar(holder.avatar, doctor.iconurl);

        // name
        holder.nameView.setText(TextUtils.isEmpty(doctor.name) ? "" : doctor.name);

        // title
        holder.titleView.setText(TextUtils.isEmpty(doctor.title) ? "" : doctor.title);

        // dept / hospital
        StringBuilder tempStr = new StringBuilder("");
        if (doctor.depts != null && doctor.depts.size() > 0) {
            // The department name carries a trailing space only when present. Department
            // "Cardiology" and hospital "City" show "Cardiology City"; no departments shows
            // "City"; a null hospital contributes an empty string.
            tempStr.append(TextUtils.isEmpty(doctor.depts.get(0).name) ? "" : doctor.depts.get(0).name + " ");
        }
        tempStr.append(doctor.hospital != null ? doctor.hospital.name : "");

        holder.deptHospitalView.setText(tempStr.toString());

        // 如果是同意好友申请
        if (acceptMode) {
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.remarkView.setVisibility(View.GONE);
            holder.chooseButton.setVisibility(View.GONE);
            if (TextUtils.equals(doctor.relativeStatus, "AGREED")) {
                // 已添加
                holder.acceptButton.setBackgroundColor(Color.TRANSPARENT);
                holder.acceptButton.setText(context.getString(R.string.txt_added));
                holder.acceptButton.setTextColor(Color.parseColor("#ff999999"));
                // Holders are recycled, so the accept listener from a previously bound row has to
                // be cleared here or the added label would still send an agree request.
                holder.acceptButton.setOnClickListener(null);
                holder.remarkView.setVisibility(View.GONE);
            } else if (TextUtils.equals(doctor.relativeStatus, "NOT_AGREE")){
                // 接受并添加
                holder.acceptButton.setBackgroundResource(R.drawable.btn_touch_style_blue);
                holder.acceptButton.setText(context.getString(R.string.txt_accept));
                holder.acceptButton.setTextColor(Color.WHITE);
                // The bind-time position is captured, and the doctor is read from the list again
                // at click time.
                holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        agreeFriendApply(doctors.get(position), position);
                    }
                });
                // Otherwise the remark stays hidden from the GONE set at the start of this branch.
                if (!TextUtils.isEmpty(doctor.remark)) {
                    holder.remarkView.setVisibility(View.VISIBLE);
                    holder.remarkView.setText(doctor.remark);
                }
            }
        } else if (chooseMode){
            holder.chooseButton.setVisibility(View.VISIBLE);
            holder.acceptButton.setVisibility(View.GONE);
            holder.remarkView.setVisibility(View.GONE);
            // The position tag lets the shared onClick read the row from the button itself.
            holder.chooseButton.setTag(position);
            holder.chooseButton.setOnClickListener(this);
        }

        // Both onClick and onLongClick read this tag to find the doctor, so it must be set on
        // every bind.
        holder.itemView.setTag(position);
        if (longClickEnabled) {
            holder.itemView.setOnLongClickListener(this);
        }
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        // Zero rows when there is no list.
        return doctors != null ? doctors.size() : 0;
    }

    public void setWrapperAdapter(HeaderFooterAdapter wrapperAdapter) {
        this.wrapperAdapter = wrapperAdapter;
    }

    /**
     * Replaces the contents in place, keeping the copy made in the constructor, then redraws
     * everything.
     */
    public void setDoctors(List<DoctorInfoBean> doctors) {
        this.doctors.clear();
        this.doctors.addAll(doctors);
        refresh();
    }

    public void setLongClickEnabled(boolean longClickEnabled) {
        this.longClickEnabled = longClickEnabled;
    }

    /**
     * Takes effect only on rows bound after the call.
     */
    public void setAcceptMode(boolean acceptMode) {
        this.acceptMode = acceptMode;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.item_contact_btn_choose_for_consultation){
            int position = (int)view.getTag();

        } else {
            // AGREED opens the full doctor page with the id and hospital id in "data" and the
            // buildBundle extras in "data_1"; NOT_AGREE opens an info-only page carrying the whole
            // bean and a flag to show the accept button; any other status does nothing.
            int position = (int) view.getTag();
            DoctorInfoBean targetBean = doctors.get(position);
            if (TextUtils.equals(targetBean.relativeStatus, "AGREED")) {
                Bundle userBundle = new Bundle();
                userBundle.putString("id", targetBean.id);
                userBundle.putString("hospitalId", targetBean.hospital.id);
                Intent intent = new Intent(context, DoctorPageActivity.class);
                intent.putExtra("data", userBundle);
                Bundle targetBundle = buildBundle(position);
                intent.putExtra("data_1", targetBundle);
                context.startActivity(intent);
            } else if (TextUtils.equals(targetBean.relativeStatus, "NOT_AGREE")) {
                Intent intent = new Intent(context, DoctorPageActivity.class);
                // 仅展示数据
                intent.putExtra("just_show_info", true);
                intent.putExtra("just_show_ENTITY", targetBean);
                intent.putExtra("show_accept_btn", true);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The row index is captured before the dialog opens and used when the choice arrives; the
        // dialog's own item index is ignored, so any selection means delete.
        final int position = (int) view.getTag();
        if (dialog == null) {
            dialog = new ListItemClickableDialog(context, null, context.getString(R.string.txt_del));
        }
        dialog.show();
        // Set after showing and replaced on every press so the reused dialog acts on this press's
        // row.
        dialog.setListener(new ListItemClickableDialog.ItemClickListener() {
            @Override
            public void onItemSelected(int position1) {
                dialog.dismiss();
                DoctorInfoBean doctor = doctors.get(position);
                // Accepted contacts are removed locally and from storage right away, while pending
                // applications go to the server first, and unknown statuses do nothing.
                if (TextUtils.equals(doctor.relativeStatus, "AGREED")) {
                    removeApply(position, doctor);
                } else if (TextUtils.equals(doctor.relativeStatus, "NOT_AGREE")) {
                    deleteFriendApply(doctor);
                }
            }
        });
        // Returning true consumes the long press, so no normal click fires after it.
        return true;
    }

    /**
     * Looks up every row view once per inflation so binding only sets values; the choose and
     * accept buttons are shown or hidden per mode while binding.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        TextView nameView, titleView, deptHospitalView;
        Button acceptButton, chooseButton;
        TextView remarkView;

        ContactViewHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.item_contact_civ_avatar);
            nameView = (TextView) itemView.findViewById(R.id.item_contact_tv_name);
            titleView = (TextView) itemView.findViewById(R.id.item_contact_tv_title);
            deptHospitalView = (TextView) itemView.findViewById(R.id.item_contact_tv_dept_hospital);
            acceptButton = (Button) itemView.findViewById(R.id.item_contact_btn_accept);

            remarkView = (TextView) itemView.findViewById(R.id.item_contact_tv_remark);
            chooseButton = (Button) itemView.findViewById(R.id.item_contact_btn_choose_for_consultation);
        }
    }


}
