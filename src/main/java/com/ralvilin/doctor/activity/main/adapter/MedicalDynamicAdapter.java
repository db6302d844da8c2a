/*
 * Binds a list of consultation records into cards showing the doctor, up to three titled summary
 * lines, the requesting hospital and time, and up to three thumbnails loaded with Glide. Callers
 * build the list through addEntity and prependEntity, which skip ids already present. They can
 * also sort, update in place, remove or clear it; none of these mutators notify the RecyclerView,
 * so the caller must. The divider layout of whichever holder is bound at position 0 is remembered
 * so setFirstLineVisible can show or hide it later.
 */
package com.ralvilin.doctor.activity.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.adapter.OnItemClickListener;
import com.ralvilin.doctor.activity.main.bean.medical.MedicalDynamicListEntity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicalDynamicAdapter extends RecyclerView.Adapter {
    private static Logger logger = LoggerFactory.getLogger(MedicalDynamicAdapter.class);
    private LayoutInflater inflater;
    private OnItemClickListener itemClickListener;
    private ArrayList<MedicalDynamicListEntity> entities = new ArrayList<>();
    /**
     * Divider of the holder currently bound at position 0, or null once that holder is rebound to
     * another row; only setFirstLineVisible reads it.
     */
    private LinearLayout firstLine;
    private Context context;

    public MedicalDynamicAdapter(Activity context) {
        this.inflater = context.getLayoutInflater();
        // Glide requests below use the application context, so they are not tied to this
        // activity's lifecycle.
        this.context = context.getApplicationContext();
    }

    private void loadIcon(final ImageView imageView, final String url) {
        logger.debug("Load icon url is {}.", url);
        try {
            // DiskCacheStrategy.ALL keeps both the downloaded source and the resized result on
            // disk. Both listener callbacks only log and return false, so Glide still delivers the
            // result to the view as usual.
            Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).listener(
                    new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model,
                                         Target<GlideDrawable> target, boolean isFromMemoryCache,
                                         boolean isFirstResource) {
                            logger.debug("Glide load success.");
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model,
                                         Target<GlideDrawable> target,
                                         boolean isFirstResource) {
                            logger.error("Glide load error.", e);
                            return false;
                        }
                    })
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception", e);
        }
    }

    /**
     * Inflates against the parent without attaching, so the row's layout params come from the
     * RecyclerView. If inflation throws, the error is logged and null is returned.
     */
    public MedicalDynamicViewHolder createHolder(ViewGroup parent, int viewType) {
        MedicalDynamicViewHolder viewHolder = null;

        try {
            viewHolder = new MedicalDynamicViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.ml_medical_dynamic_item, parent, false));
        } catch (Exception e) {
            logger.error("Exception", e);
        }

        return viewHolder;
    }

    public MedicalDynamicListEntity getEntity(int position) {
        // Returns null for any index outside 0..size-1, which includes every index when the list
        // is empty.
        if (position >= 0 && position <= entities.size() - 1) {
            return entities.get(position);
        }

        return null;
    }

    // Newest publish date first
    public void sortEntities() {
        logger.debug("Entity sort.");
        Collections.sort(entities, new Comparator<MedicalDynamicListEntity>() {
            @Override
            public int compare(MedicalDynamicListEntity e1, MedicalDynamicListEntity e2) {
                // The reversed comparison gives descending order. For dates 5 and 9 it returns 1,
                // placing the entry dated 5 after the one dated 9. Equal dates keep their relative
                // order because Collections.sort is stable.
                return e1.publishDate < e2.publishDate
                       ? 1
                       : (e1.publishDate == e2.publishDate ? 0 : -1);
            }
        });
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void bindEntity(final MedicalDynamicViewHolder holder, int position) {
        MedicalDynamicListEntity entity = entities.get(position);

        try {
            // Holders are recycled, so the divider is shown only at position 0. The firstLine
            // reference is dropped when its holder is reused for another row.
            if (position == 0) {
                firstLine = holder.lineLayout;
                holder.lineLayout.setVisibility(View.VISIBLE);
            } else {
                if (firstLine == holder.lineLayout) {
                    firstLine = null;
                }
                holder.lineLayout.setVisibility(View.GONE);
            }

            holder.nameText.setText(entity.doctor.name);
            holder.descText.setText(entity.doctor.opType);
            holder.infoText.setText(entity.doctor.hospital.name + "  " + entity.doctor.title);
            holder.avatar.setCustomName(entity.doctor.name, entity.doctor.icon);
            loadIcon(holder.avatar, entity.doctor.icon);

            // Cleared first so a recycled holder keeps no text from a previous record when
            // titleList is null or short.
            holder.diseaseText.setText("");
            holder.purposeText.setText("");
            holder.adviceText.setText("");

            if (entity.titleList != null) {
                if (entity.titleList.size() > 0) {
                    // Titles map by index: 0 to the disease line, 1 to the purpose line and 2 to
                    // the advice line. The span colours the first five characters, the label and
                    // its colon.
                    SpannableString string = new SpannableString("病情摘要: " + entity.titleList.get(0));
                    string.setSpan(new ForegroundColorSpan(Color.parseColor("#53affe")), 0, 5,
                                   Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.diseaseText.setText(string);
                }

                if (entity.titleList.size() > 1) {
                    SpannableString string = new SpannableString("会诊目的: " + entity.titleList.get(1));
                    string.setSpan(new ForegroundColorSpan(Color.parseColor("#53affe")), 0, 5,
                                   Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.purposeText.setText(string);
                }

                if (entity.titleList.size() > 2) {
                    SpannableString string = new SpannableString("会诊意见: " + entity.titleList.get(2));
                    string.setSpan(new ForegroundColorSpan(Color.parseColor("#53affe")), 0, 5,
                                   Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.adviceText.setText(string);
                }
            }

            holder.fromText.setText("会诊来自于" + entity.requestHospital + "  " + entity.requestDept);
            holder.timeText.setText(DateUtils.formatDate(entity.requestTime));

            // With one to three images the row is shown, and slots beyond the image count become
            // INVISIBLE so the remaining thumbnails keep their places. For example, two images
            // load slots 1 and 2 and hide slot 3. A null or empty list hides the whole row with
            // GONE, and images past the third are not shown.
            if (entity.showImages != null) {
                if (entity.showImages.size() > 0) {
                    holder.thumbsLayout.setVisibility(View.VISIBLE);
                    holder.thumbnail1.setVisibility(View.VISIBLE);
                    holder.thumbnail2.setVisibility(View.VISIBLE);
                    holder.thumbnail3.setVisibility(View.VISIBLE);
                    loadIcon(holder.thumbnail1, entity.showImages.get(0).url);

                    if (entity.showImages.size() > 1) {
                        loadIcon(holder.thumbnail2, entity.showImages.get(1).url);

                        if (entity.showImages.size() > 2) {
                            loadIcon(holder.thumbnail3, entity.showImages.get(2).url);
                        } else {
                            holder.thumbnail3.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.thumbnail2.setVisibility(View.INVISIBLE);
                        holder.thumbnail3.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.thumbsLayout.setVisibility(View.GONE);
                }
            } else {
                holder.thumbsLayout.setVisibility(View.GONE);
            }

            // The listener is attached only if one was set before binding. The position is read
            // from the holder at click time so it reflects moves since binding.
            if (itemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getLayoutPosition();

                        itemClickListener.onItemClick(holder.itemView, position);
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    public void addEntity(MedicalDynamicListEntity entity) {
        // Duplicate ids are ignored, so an entity that is already listed is neither moved nor
        // refreshed; updateEntity does the refresh.
        if (!containsId(entity.id)) {
            entities.add(entity);
        }
    }

    /**
     * Has no effect until a holder has been bound at position 0, or after that holder was rebound
     * to another row.
     */
    public void setFirstLineVisible(boolean visible) {
        if (firstLine != null) {
            firstLine.setVisibility(visible
                                    ? View.VISIBLE
                                    : View.GONE);
        }
    }

    public boolean containsId(String id) {
        logger.debug("Id is {}.", id);

        boolean contained = false;

        // Scans the whole list without stopping early and reports true if any id matches; an empty
        // list gives false.
        for (MedicalDynamicListEntity entity : entities) {
            contained = entity.id.equals(id)
                        ? true
                        : contained;
        }

        return contained;
    }

    public void clear() {
        entities.clear();
    }

    /**
     * Inserting at index 0 shifts every other position by one; like addEntity, it skips ids
     * already present.
     */
    public void prependEntity(MedicalDynamicListEntity entity) {
        if (!containsId(entity.id)) {
            entities.add(0, entity);
        }
    }

    public void removeEntity(String id) {
        // Removes only the first match and stops; the add methods keep ids unique, so there is at
        // most one. Unknown ids change nothing.
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i).id.equals(id)) {
                entities.remove(i);

                return;
            }
        }
    }

    public void updateEntity(MedicalDynamicListEntity entity) {
        logger.debug("Entity id is {}.", entity.id);

        // Copies the seven display fields onto the existing object, so its id and list position
        // stay as they are. An id not in the list is ignored.
        for (MedicalDynamicListEntity e : entities) {
            if (entity.id.equals(e.id)) {
                e.publishDate     = entity.publishDate;
                e.showImages      = entity.showImages;
                e.doctor          = entity.doctor;
                e.titleList       = entity.titleList;
                e.requestHospital = entity.requestHospital;
                e.requestDept     = entity.requestDept;
                e.requestTime     = entity.requestTime;

                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so they change whenever entries are inserted, removed or
        // sorted.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindEntity((MedicalDynamicViewHolder)viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class MedicalDynamicViewHolder extends RecyclerView.ViewHolder {
        LinearLayout  thumbsLayout;
        TextView      purposeText;
        TextView      diseaseText;
        TextView      descText;
        TextView      infoText;
        TextView      adviceText;
        TextView      fromText;
        TextView      timeText;
        TextView      nameText;
        LinearLayout  lineLayout;
        ImageView     thumbnail1;
        ImageView     thumbnail2;
        ImageView     thumbnail3;
        CircleImageView avatar;

        public MedicalDynamicViewHolder(View itemView) {
            super(itemView);
            lineLayout    = (LinearLayout)itemView.findViewById(R.id.llLine);
            avatar        = (CircleImageView)itemView.findViewById(R.id.doctor);
            nameText      = (TextView)itemView.findViewById(R.id.txtName);
            descText      = (TextView)itemView.findViewById(R.id.txtDesc);
            infoText      = (TextView)itemView.findViewById(R.id.txtInfo);
            thumbsLayout  = (LinearLayout)itemView.findViewById(R.id.llThumbs);
            thumbnail1    = (ImageView)itemView.findViewById(R.id.imgThumbnail1);
            thumbnail2    = (ImageView)itemView.findViewById(R.id.imgThumbnail2);
            thumbnail3    = (ImageView)itemView.findViewById(R.id.imgThumbnail3);
            diseaseText   = (TextView)itemView.findViewById(R.id.txtDisease);
            purposeText   = (TextView)itemView.findViewById(R.id.txtPurpose);
            adviceText    = (TextView)itemView.findViewById(R.id.txtAdvice);
            fromText      = (TextView)itemView.findViewById(R.id.txtFrom);
            timeText      = (TextView)itemView.findViewById(R.id.txtTime);
        }
    }
}
