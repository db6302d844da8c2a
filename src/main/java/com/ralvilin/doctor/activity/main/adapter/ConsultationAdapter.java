/*
 * Supplies consultation rows to a list view. Callers empty it with clear(), append Wards one at a
 * time with add(), and then getView fills or reuses a row from the Ward at that position. A row
 * shows a grey loading skeleton unless its Ward has info or is a local draft. Draft rows show
 * upload state text in place of the read, unanswered and processed flags. updateUploadProgress
 * writes a new percentage into a draft Ward and redraws, so the next getView pass shows it.
 */
package com.ralvilin.doctor.activity.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.TimeFormatter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for consultation rows. Every Ward is shown from allItems. Wards with isLocalDraft() true
 * are also kept in uploadItems, so upload progress can reach them without scanning every row.
 */
public class ConsultationAdapter extends BaseAdapter {
    private static Logger logger = LoggerFactory.getLogger(ConsultationAdapter.class);

    /**
     * Application context of the activity given to the constructor. Glide loads and string lookups
     * use it, not the activity.
     */
    private Context context;

    /**
     * Taken from the activity and used only to inflate row layouts in getView.
     */
    private LayoutInflater inflater;
    private ArrayList<Ward> allItems = new ArrayList<>();
    /**
     * This holds the same Ward objects as allItems, so setUploadProgress through this list changes what
     * getView reads.
     */
    private ArrayList<Ward> uploadItems = new ArrayList<>();

    public ConsultationAdapter(Activity activity) {
        inflater = activity.getLayoutInflater();
        context = activity.getApplicationContext();
    }

    /**
     * Holds a row's child views, found once when the row is inflated and stored as its tag, so a
     * reused row skips findViewById.
     */
    static class ViewHolder {
        CircleImageView avatar;
        TextView pointView;
        TextView titleView;
        TextView timeView;
        RelativeLayout processedLayout;
        TextView unansweredView;
        TextView subTitle1View;
        TextView subTitle2View;
        TextView draftStatusView;
        TextView line1View;
        TextView line2View;
        TextView line3View;
    }

    /**
     * Loads the avatar for one row. Any exception is logged and swallowed, so a failed image never
     * stops the rest of the row from binding.
     */
    private void loadIcon(ImageView avatarView, String url) {
        logger.debug("Load icon url is {}.", url);
        try {
            if (url != null && url.length() != 0) {
                Glide
                        .with(context)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                logger.debug("Glide load success.");
                                // Returning false lets Glide go on and put the drawable into the
                                // view as usual; the listener only logs.
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                logger.error("Glide load error.", e);
                                // Returning false leaves the failure to Glide's normal handling;
                                // only a log entry is added.
                                return false;
                            }
                        }).into(avatarView);
            } else {
                // Cancels any load still pending for this recycled view, so an earlier row's image
                // cannot arrive after the default head is set.
                Glide.clear(avatarView);
                avatarView.setImageResource(R.drawable.head);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception", e);
        }
    }

    /**
     * Typed form of getItem. An index outside 0..getCount()-1 throws IndexOutOfBoundsException.
     */
    public Ward getConsultation(int index) {
        return allItems.get(index);
    }

    /**
     * Empties both lists together, so uploadItems never keeps a Ward that allItems has dropped. No
     * redraw is requested here; the caller must notify.
     */
    public void clear() {
        allItems.clear();
        uploadItems.clear();
    }

    /**
     * Only local draft wards receive upload progress updates.
     */
    public void add(Ward item) {
        // No redraw here either. Adding the same Ward twice shows it in two rows.
        allItems.add(item);
        // Draft status is read only once, at add time. A Ward that becomes a draft later never
        // gets progress updates through this adapter.
        if(item.isLocalDraft()) {
            uploadItems.add(item);
        }
    }

    /**
     * Only the first ward whose consultation id equals consultationCode is updated. The list is
     * redrawn even when nothing matched.
     */
    public void updateUploadProgress(String consultationCode, int level) {
        // Scans only the drafts, not every row.
        for(Ward ward : uploadItems) {
            if(ward.getConsultationId().equals(consultationCode)) {
                ward.setUploadProgress(level);
                break;
            }
        }
        // Redraws so getView reads the new progress from the shared Ward.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return allItems.size();
    }

    @Override
    public Object getItem(int pos) {
        return allItems.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Uses the position as the id, so ids shift whenever rows are added or cleared.
        return pos;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a new row: inflate it and cache its views. Otherwise the holder
        // comes back from the tag. Reused rows keep their old text, colours and visibility, so
        // each branch below has to reset what it uses.
        if (convertView == null) {
            holder = new ViewHolder();
            // With a null parent, the layout params on the XML root are not applied.
            convertView = inflater.inflate(
                    R.layout.ml_main_consultation_item, null);
            holder.avatar = (CircleImageView) convertView
                    .findViewById(R.id.doctor);
            holder.pointView = (TextView) convertView
                    .findViewById(R.id.txtPoint);
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.txtTitle);
            holder.processedLayout = (RelativeLayout) convertView.findViewById(R.id.rlProcessed);
            holder.subTitle1View = (TextView) convertView
                    .findViewById(R.id.txtSubTitle1);
            holder.subTitle2View = (TextView) convertView.findViewById(R.id.txtSubTitle2);
            holder.timeView = (TextView) convertView
                    .findViewById(R.id.txtTime);
            holder.unansweredView = (TextView) convertView.findViewById(R.id.txtUnAnswered);
            holder.draftStatusView = (TextView) convertView.findViewById(R.id.txtDraftStatus);
            holder.line1View = (TextView) convertView.findViewById(R.id.txtLine1);
            holder.line2View = (TextView) convertView.findViewById(R.id.txtLine2);
            holder.line3View = (TextView) convertView.findViewById(R.id.txtLine3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Ward ward = allItems.get(position);

        // Any exception while binding, such as a bad JSON array, is logged. The row is still
        // returned, bound as far as it got.
        try {
            // Wards with info or local drafts show real content. All other wards get the loading
            // placeholder in the last branch.
            if (ward.isHasInfo() || ward.isLocalDraft()) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.timeView.setVisibility(View.VISIBLE);
                holder.subTitle1View.setVisibility(View.VISIBLE);
                holder.line1View.setVisibility(View.GONE);
                holder.line2View.setVisibility(View.GONE);
                holder.line3View.setVisibility(View.GONE);
                holder.avatar.setShowCustomName(true);
                // For INVITED, itemTitleList must be a JSON array: [0] is the title and [1] is the
                // subtitle. A malformed list throws, and the row stays partly bound.
                if ("INVITED".equals(ward.getRole())) {
                    JSONArray array = new JSONArray(ward.getItemTitleList());
                    holder.avatar.setCustomName(ward.getAppliedDoctorName(), ward.getConsultationImage());
                    holder.titleView.setText(array.getString(0));
                    holder.subTitle1View.setText(array.getString(1));
                    holder.draftStatusView.setVisibility(View.GONE);
                } else {
                    // Each role shows the other side's name: INVITED rows show the applied doctor
                    // and APPLIED rows show the invited one. Any other role turns the custom name
                    // off.
                    if ("APPLIED".equals(ward.getRole())) {
                        holder.avatar.setCustomName(ward.getInvitedDoctorName(), ward.getConsultationImage());
                    } else {
                        holder.avatar.setShowCustomName(false);
                    }
                }
                // Runs after the name is set. A null or empty image url falls back to the default
                // head.
                loadIcon(holder.avatar, ward.getConsultationImage());
                // Local draft wards overwrite the title and subtitle set above with getItemTitle()
                // and the raw itemTitleList text.
                if (ward.isLocalDraft()) {
                    holder.titleView.setText(ward.getItemTitle());
                    holder.subTitle1View.setText(ward.getItemTitleList());
                    holder.subTitle2View.setVisibility(View.GONE);
                    holder.draftStatusView.setVisibility(View.VISIBLE);
                    // A status that matches no branch below leaves draftStatusView with whatever
                    // text this recycled row had before.
                    if ("status_draft".equals(ward.getUploadStatus())) {
                        holder.draftStatusView.setText(context.getString(R.string.txt_save_draft));
                    } else if ("status_uploading".equals(ward.getUploadStatus())
                            || "status_finished".equals(ward.getUploadStatus())
                            || "status_prepare".equals(ward.getUploadStatus())) {
                        // The display is capped below completion. A progress of 100 or more shows
                        // "99%", while 42 shows "42%".
                        if(ward.getUploadProgress() < 100){
                            holder.draftStatusView.setText(context.getString(R.string.txt_uploading) + " " + ward.getUploadProgress() + "%");
                        } else {
                            holder.draftStatusView.setText(context.getString(R.string.txt_uploading) + " 99%");
                        }
                    } else if ("status_error".equals(ward.getUploadStatus())
                            || "status_finished_server_error".equals(ward.getUploadStatus())
                            || "status_error_server_success".equals(ward.getUploadStatus())
                            || "status_error_server_error".equals(ward.getUploadStatus())
                            || "status_prepare_error".equals(ward.getUploadStatus())) {
                        holder.draftStatusView.setText(context.getString(R.string.txt_upload_failed));
                    }
                } else {
                    // itemTitleList is a JSON array here. Index 2 is optional and feeds the second
                    // subtitle.
                    JSONArray array = new JSONArray(ward.getItemTitleList());
                    holder.titleView.setText(array.getString(0));
                    holder.subTitle1View.setText(array.getString(1));
                    holder.draftStatusView.setVisibility(View.GONE);
                    if(array.length() >= 3) {
                        holder.subTitle2View.setText(array.getString(2));
                        holder.subTitle2View.setVisibility(View.VISIBLE);
                    } else {
                        holder.subTitle2View.setVisibility(View.GONE);
                    }
                }
                // Both draft and non-draft rows get the relative creation time.
                holder.timeView.setText(TimeFormatter.formatRelativeDate(context, ward.getCreationTime()));

                // Flags apply only to non-draft rows. Local draft rows reset all of them in the
                // else branch.
                if(!ward.isLocalDraft()) {
                    // The processed badge needs both conditions. An ANSWERED row of any other
                    // consultation type stays without it.
                    if (("ANSWERED".equals(ward.getStatus()) ||
                            "FINISHED".equals(ward.getStatus())) &&
                            "CONSULTATION".equals(ward.getConsultationType())) {
                        holder.processedLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.processedLayout.setVisibility(View.GONE);
                    }

                    // FINISHED gives a grey title with no label. UNANSWERD_AND_EXPIRED gives a
                    // grey title plus the unanswered label. Every other status gives a black title
                    // and no label.
                    if ("UNANSWERD_AND_EXPIRED".equals(ward.getStatus()) ||
                            "FINISHED".equals(ward.getStatus())) {
                        holder.titleView.setTextColor(0xFF939393);
                        if ("UNANSWERD_AND_EXPIRED".equals(ward.getStatus())) {
                            holder.unansweredView.setVisibility(View.VISIBLE);
                        } else {
                            holder.unansweredView.setVisibility(View.GONE);
                        }
                    } else {
                        holder.titleView.setTextColor(0xFF000000);
                        holder.unansweredView.setVisibility(View.GONE);
                    }

                    // The point is shown when isRead() is false or the room has unread
                    // messages.
                    if (!ward.isRead() || ChatMessageManager.getInstance().getUnreadCount(ward.getConversationId()) > 0) {
                        holder.pointView.setVisibility(View.VISIBLE);
                    } else {
                        holder.pointView.setVisibility(View.GONE);
                    }
                } else {
                    holder.unansweredView.setVisibility(View.GONE);
                    holder.pointView.setVisibility(View.GONE);
                    holder.processedLayout.setVisibility(View.GONE);
                    holder.titleView.setTextColor(0xFF000000);
                }
            } else {
                // Loading placeholder: any pending avatar load is cancelled and the default head
                // is set. The text fields get the loading string but are then hidden.
                holder.avatar.setShowCustomName(false);
                Glide.clear(holder.avatar);
                holder.avatar.setImageResource(R.drawable.head);
                holder.pointView.setVisibility(View.GONE);
                holder.titleView.setText(context.getString(R.string.txt_loading));
                holder.subTitle1View.setText(context.getString(R.string.txt_loading));
                holder.subTitle2View.setText(context.getString(R.string.txt_loading));
                holder.timeView.setText(context.getString(R.string.txt_loading));
                holder.processedLayout.setVisibility(View.GONE);
                holder.draftStatusView.setText(context.getString(R.string.txt_loading));

                holder.titleView.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.GONE);
                holder.subTitle1View.setVisibility(View.GONE);
                holder.subTitle2View.setVisibility(View.GONE);
                holder.unansweredView.setVisibility(View.GONE);
                holder.draftStatusView.setVisibility(View.GONE);
                // The three line views are shown only in this state, as the skeleton for an
                // unloaded row.
                holder.line1View.setVisibility(View.VISIBLE);
                holder.line2View.setVisibility(View.VISIBLE);
                holder.line3View.setVisibility(View.VISIBLE);
            }
        } catch(Exception e) {
            logger.error("Exception",e);
        }
        return convertView;
    }
}
