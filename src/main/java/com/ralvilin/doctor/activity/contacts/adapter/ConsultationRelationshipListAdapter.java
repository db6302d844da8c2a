/*
 * Lists doctor contacts in a RecyclerView, grouping them under a hospital header shown only on the
 * first doctor of each hospital. Callers fill the list with addItem and empty it with clear.
 * bindItem fills a row and stores in the header's tag whether it needs a top margin, and
 * applyTopMargin reads that tag when the row is attached, so binding must come before attachment.
 * A row tap opens DoctorPageActivity with two bundles, one naming the doctor and hospital, the
 * other built by buildInviteBundle for starting an invitation.
 */
package com.ralvilin.doctor.activity.contacts.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.contacts.bean.ContactBuilder;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.Utils2;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.text.StrBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 联系人列表
 */
public class ConsultationRelationshipListAdapter extends RecyclerView.Adapter {

    private static Logger logger = LoggerFactory.getLogger(ConsultationRelationshipListAdapter.class);

    /**
     * Holds the row's views, looked up once per inflated row.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout titleLayout;
        public LinearLayout hospitalLayout;
        public TextView hospitalText;
        public RelativeLayout itemLayout;
        public CircleImageView doctorAvatar;
        public TextView nameText;
        public TextView titleText;
        public TextView infoText;

        public ItemViewHolder(View view) {
            super(view);
            titleLayout = (LinearLayout) view.findViewById(R.id.llTitle);
            hospitalLayout = (LinearLayout) view.findViewById(R.id.llHospital);
            hospitalText = (TextView) view.findViewById(R.id.txtHospital);
            itemLayout = (RelativeLayout) view.findViewById(R.id.rlItem);
            doctorAvatar = (CircleImageView) view.findViewById(R.id.doctor);
            nameText = (TextView) view.findViewById(R.id.txtName);
            titleText = (TextView) view.findViewById(R.id.txtTitle);
            infoText = (TextView) view.findViewById(R.id.txtInfo);
        }
    }

    private Context context;
    private List<ContactBuilder> items;
    /**
     * A single params object, reused for every inflated row, that makes each row match the
     * parent's width and wrap its height.
     */
    private LinearLayout.LayoutParams itemLayoutParams;

    public ConsultationRelationshipListAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds the extras for starting an invitation.
     */
    private Bundle buildInviteBundle(int position) {
        // The "is_new" flag is set to true for every bundle built here.
        Bundle inviteBudle = new Bundle();
        inviteBudle.putBoolean("is_new", true);
        DoctorInfoBean contactsBean = new DoctorInfoBean();
        ContactBuilder contactBuilder = items.get(position);
        contactsBean.id = contactBuilder.getDoctorId();
        contactsBean.name = contactBuilder.getDoctorName();
        contactsBean.iconurl = contactBuilder.getDoctorIcon();
        contactsBean.depts = contactBuilder.baseInfos;
        contactsBean.hospital = contactsBean.new BaseInfo();
        contactsBean.hospital.id = contactBuilder.getHospitalId();
        contactsBean.hospital.name = contactBuilder.getHospitalName();
        // saveId joins hospital id, department id and doctor id with underscores. Example:
        // hospital "h1", first department "d2", doctor "7" gives "h1_d2_7"; with no departments
        // the marker already starts with an underscore, giving "h1__ALL_DELT_7".
        StrBuilder buffer = new StrBuilder();
        buffer.append(contactsBean.hospital.id);
        buffer.append("_");
        inviteBudle.putString("inviteHospitalId", contactsBean.hospital.id);
        // Only the first department counts when there are several.
        if (contactsBean.depts != null && contactsBean.depts.size() > 0) {
            buffer.append(contactsBean.depts.get(0).id);
            inviteBudle.putString("inviteDeptId", contactsBean.depts.get(0).id);
        } else {
            buffer.append("_ALL_DELT");
            inviteBudle.putString("inviteDeptId", "_ALL_DELT");
        }
        buffer.append("_");
        buffer.append(contactsBean.id);
        inviteBudle.putString("inviteDoctorId", contactsBean.id);
        inviteBudle.putString("saveId", buffer.toString());
        // The whole contact bean is passed as well, so the receiver has the name, icon and
        // department list along with the ids.
        inviteBudle.putSerializable("contact", contactsBean);
        return inviteBudle;
    }


    /**
     * A null or empty URL shows the default head drawable; otherwise Glide loads the URL into the
     * view, caching on disk both source and transformed images.
     */
    private void loadIcon(ImageView imageView, String resource) {
        logger.debug("Load icon url is {}.", resource);
        try {
            if (resource == null || resource.length() == 0) {
                imageView.setImageResource(R.drawable.head);
            } else {
                Glide
                        .with(context)
                        .load(resource)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                logger.debug("Glide load success.");
                                // Returning false in both callbacks lets Glide go on with its
                                // default handling; the listener only logs.
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                logger.error("Glide load error.", e);
                                return false;
                            }
                        })
                        .into(imageView);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated with no parent, so the root layout params from the XML are not
        // applied; the full-width params are set instead.
        View view = View.inflate(parent.getContext(), R.layout.ml_contact_doctor_item, null);
        view.setLayoutParams(itemLayoutParams);
        return new ItemViewHolder(view);
    }

    public void clear() {
        items.clear();
    }

    /**
     * Sets a 10 dp top margin on the hospital header when its tag is true and none when false. The
     * tag is unboxed directly, so bindItem must have set it for this holder first.
     */
    public void applyTopMargin(ItemViewHolder vh) {
        super.onViewAttachedToWindow(vh);
        Boolean topMargin = (Boolean) vh.hospitalLayout.getTag();
        LinearLayout.LayoutParams hospitalLayoutParams = (LinearLayout.LayoutParams) vh.hospitalLayout.getLayoutParams();
        if (topMargin) {
            hospitalLayoutParams.topMargin = Utils2.dpToPx(context, 10.0F);
        } else {
            hospitalLayoutParams.topMargin = 0;
        }
        vh.hospitalLayout.setLayoutParams(hospitalLayoutParams);
    }

    public void bindItem(ItemViewHolder vh, final int position) {
        final ContactBuilder contactBuilder = items.get(position);
        // The title block is hidden on every row.
        vh.titleLayout.setVisibility(View.GONE);
        vh.nameText.setText(contactBuilder.getDoctorName());
        vh.titleText.setText(contactBuilder.getDoctorTitle());
        String depts = "";
        // getDepts must not be null. An empty string skips parsing and leaves the departments
        // blank.
        if (contactBuilder.getDepts().length() > 0) {
            try {
                JSONArray deptArray = new JSONArray(contactBuilder.getDepts());
                if (deptArray.length() > 0) {
                    for (int i = 0; i < deptArray.length(); i++) {
                        JSONObject dept = deptArray.optJSONObject(i);
                        if (dept != null) {
                            depts += dept.optString("name") + "、";
                        }
                    }
                }
                // drop the trailing separator, if any name was added
                if (depts.length() > 0) {
                    depts = depts.substring(0, depts.length() - 1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The info line is the department list, two spaces, then the hospital name.
        vh.infoText.setText(depts + "  " + contactBuilder.getHospitalName());
        vh.doctorAvatar.setCustomName(contactBuilder.getDoctorName(), contactBuilder.getDoctorIcon());
        loadIcon(vh.doctorAvatar, contactBuilder.getDoctorIcon());
        vh.hospitalText.setText(contactBuilder.getHospitalName());
        // The header is shown only on the first doctor of a hospital, which gives the grouped
        // look.
        if (contactBuilder.isFirstInHospital()) {
            vh.hospitalLayout.setVisibility(View.VISIBLE);
        } else {
            vh.hospitalLayout.setVisibility(View.GONE);
        }
        // The first row gets no top margin above its header, and every other row does;
        // applyTopMargin applies this when the row is attached.
        if (position == 0) {
            vh.hospitalLayout.setTag(false);
        } else {
            vh.hospitalLayout.setTag(true);
        }
        // position is captured when the row is bound, so the invite bundle reads items at that
        // index when the row is tapped.
        vh.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.debug("On click item position is {}.", position);
                Bundle mBundle = new Bundle();
                mBundle.putString("id", contactBuilder.getDoctorId());
                mBundle.putString("hospitalId", contactBuilder.getHospitalId());
                Intent intent = new Intent(context, DoctorPageActivity.class);
                intent.putExtra("data", mBundle);
                //邀请会话需要的穿件参数
                Bundle inviteBundle = buildInviteBundle(position);
                intent.putExtra("data_1", inviteBundle);
                context.startActivity(intent);

            }
        });

    }

    public void addItem(ContactBuilder item) {
        items.add(item);
    }

    @Override
    public int getItemCount() {
        // Null-guarded, although the constructor always creates the list.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Does the margin work through applyTopMargin, which also calls the superclass hook.
        applyTopMargin((ItemViewHolder) holder);
    }

}
