/*
 * Shows a RecyclerView list of doctors, each row with a tick box, for picking people to add to a
 * call. The platform string chooses the mode. Under "phone", the signed-in user is removed from
 * the list and ticking one row unticks the other visible rows; getCheckedDoctor then reads the
 * pick straight from the row views. Otherwise ticks build up in selectedDoctors, and together with
 * originDoctors they may not pass SessionManager.maxAvChatDoctors. Under "yunxin", bindHolder also
 * restores ticks on recycled rows and disables rows that match originDoctors, so setOriginDoctors
 * should be called before the rows are bound.
 */
package com.ralvilin.doctor.activity.consultation_info.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddDoctor2AVChatAdapter
    extends RecyclerView.Adapter
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  private Logger logger = LoggerFactory.getLogger(AddDoctor2AVChatAdapter.class);

  private Context context;
  /**
   * The adapter's own copy of the rows, so positions and tags index into this list and not the
   * caller's.
   */
  private List<DoctorInfoBean> doctors;
  /**
   * Picks made outside "phone" mode, in tick order, matched to rows by id plus hospital id.
   */
  private List<DoctorInfoBean> selectedDoctors;
  /**
   * Null until setOriginDoctors runs; it counts against the member limit and disables matching
   * rows.
   */
  private List<DoctorInfoBean> originDoctors;
  /**
   * Used to reach row views that are laid out now; rows scrolled off screen give null and are
   * skipped.
   */
  private LinearLayoutManager layoutManager;

  private OnItemCheckListener listener;
  private String platform;

  public AddDoctor2AVChatAdapter(final Context context,
                                 List<DoctorInfoBean> contacts,
                                 String platform,
                                 LinearLayoutManager layoutManager) {
    super();
    this.context = context;
    this.doctors = new ArrayList<>(contacts);
    this.platform = platform;
    this.selectedDoctors = new ArrayList<>();
    this.layoutManager = layoutManager;

    // 对于点对点的场景，将当前用户从列表中剔除。
    if (TextUtils.equals(this.platform, "phone")) {
      for (Iterator<DoctorInfoBean> iterator = this.doctors.iterator();
           iterator.hasNext(); ) {
        DoctorInfoBean doctorInfoBean = iterator.next();
        // The user id is compared with "id_hospitalId", for example id "12" at hospital "3" gives
        // "12_3"; hospital must be non-null here.
        if (TextUtils.equals(SessionManager.userId,
            doctorInfoBean.id + "_" + doctorInfoBean.hospital.id)) {
          iterator.remove();
        }
      }
    }
  }

  public AddDoctorViewHolder createHolder(ViewGroup parent, int viewType) {
    // With a null parent the root's layout attributes from the XML are not applied.
    View view = View.inflate(
        parent.getContext(),
        R.layout.item_add_doctor_to_avchat,
        null);
    return new AddDoctorViewHolder(view);
  }

  public List<DoctorInfoBean> getSelectedDoctors() {
    return selectedDoctors;
  }

  public void bindHolder(AddDoctorViewHolder holder, int position) {
    DoctorInfoBean doctor = doctors.get(position);

    holder.avatarView.setCustomName(doctor.name, doctor.iconurl);
    loadAvatar(holder.avatarView, doctor.iconurl);
    holder.nameView.setText(doctor.name);
    holder.titleView.setText(doctor.title);

    // Builds the first department name plus two spaces, then the hospital name, for example
    // "Cardiology  City Hospital"; a missing part adds nothing.
    StringBuilder infoBuilder = new StringBuilder("");
    if (doctor.depts != null && doctor.depts.size() > 0) {
      infoBuilder.append(TextUtils.isEmpty(doctor.depts.get(0).name)
          ? "" : doctor.depts.get(0).name + "  ");
    }
    infoBuilder.append(doctor.hospital != null ? doctor.hospital.name : "");
    holder.infoView.setText(infoBuilder.toString());

    // 默认为可选择
    holder.checkBox.setEnabled(true);

    // 标记本条无效
    holder.checkBox.setTag(-1);
    holder.checkBox.setChecked(false);
    // 恢复已勾选的状态
    if (TextUtils.equals(platform, "yunxin") && selectedDoctors.size() > 0) {

      for (DoctorInfoBean selectedBean : selectedDoctors) {
        if (TextUtils.equals(doctor.id, selectedBean.id) &&
            TextUtils.equals(doctor.hospital.id, selectedBean.hospital.id)) {
          holder.checkBox.setTag(-1);
          holder.checkBox.setChecked(true);
        }
      }
    }

    // 判断本条显示的内容是否为当前正在回话的成员之一，如果是则不可选择
    if (TextUtils.equals(platform, "yunxin")) {
      // Rows for people already in the session are disabled, and onClick only toggles enabled
      // boxes.
      if (originDoctors != null && !originDoctors.isEmpty()) {
        for (DoctorInfoBean originDoctor : originDoctors) {
          if (TextUtils.equals(doctor.id, originDoctor.id) &&
              TextUtils.equals(doctor.hospital.id, originDoctor.hospital.id)) {
            logger.debug("置为不可选状态 --> {}, {}",
                originDoctor.name,
                originDoctor.id + "_" + originDoctor.hospital.id);
            holder.checkBox.setEnabled(false);
          }
        }
      }
    }

    holder.checkBox.setOnCheckedChangeListener(this);
    // The real position is set only after the state is restored, so from here on user taps are
    // acted on.
    holder.checkBox.setTag(position);
    holder.itemView.setTag(holder.checkBox);
    holder.itemView.setOnClickListener(this);
  }

  @Override
  public RecyclerView.ViewHolder
  onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindHolder((AddDoctorViewHolder) holder, position);
  }

  /**
   * An empty or null path shows the default head image. The Glide listener returns false in both
   * callbacks, so Glide keeps its normal handling of success and failure.
   */
  private void loadAvatar(ImageView imageView, String filePath) {
    try {
      if (filePath == null || filePath.length() == 0) {
        imageView.setImageResource(R.drawable.head);
      } else {
        Glide
            .with(context)
            .load(filePath)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .listener(new RequestListener<String, GlideDrawable>() {
              @Override
              public boolean onResourceReady(GlideDrawable resource,
                                             String model,
                                             Target<GlideDrawable> target,
                                             boolean isFromMemoryCache,
                                             boolean isFirstResource) {
                return false;
              }

              @Override
              public boolean onException(Exception e,
                                         String model,
                                         Target<GlideDrawable> target,
                                         boolean isFirstResource) {
                return false;
              }
            })
            .into(imageView);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
    // Tag -1 means the change came from bindHolder and is ignored.
    int position = (Integer) cb.getTag();
    if (position != -1) {
      DoctorInfoBean doctorInfoBean = doctors.get(position);
      // 将此前选择的其他条目的选择状态去掉
      if (TextUtils.equals(platform, "phone")) {
        if (isChecked) {
          for (int i = 0; i < getItemCount(); i++) {
            if (!doctors.get(i).equals(doctorInfoBean)) {
              View v = layoutManager.findViewByPosition(i);
              if (v == null) {
                continue;
              }
              CheckBox checkBox = (CheckBox) v.findViewById(R.id.item_add_doctor_to_avchat_cb_pick);
              if (checkBox.isChecked()) {
                checkBox.setChecked(false);
              }
            }
          }
        }
      } else if (isChecked) {

        // The doctor is added before the limit check, so when it is over the limit the listener
        // hears true and then false.
        selectedDoctors.add(doctorInfoBean);
        if (listener != null) {
          listener.onItemChecked(doctorInfoBean, position, true);
        }

        int count = 0;
        if (originDoctors != null) {
          count += originDoctors.size();
        }
        count += selectedDoctors.size();

        // Existing members plus new picks may not pass maxAvChatDoctors. With 3 members and a limit of
        // 4, the second new pick makes 5 and is undone.
        if (count > SessionManager.maxAvChatDoctors) {
          Toast.makeText(
              context,
              context.getString(R.string.txt_support_most_avchat_people, SessionManager.maxAvChatDoctors),
              Toast.LENGTH_LONG).show();
          // Unticking here re-enters onCheckedChanged with isChecked false, and the untick branch
          // below runs before the next line.
          cb.setChecked(false);
          selectedDoctors.remove(doctorInfoBean);
          if (listener != null) {
            listener.onItemChecked(doctorInfoBean, position, false);
          }
          logger.debug("已满人，无法完成新勾选：" +
              doctorInfoBean.id + "_" + doctorInfoBean.hospital.id +
              " name:" + doctorInfoBean.name +
              " 当前勾选人数:{},原始人数:{}",
              selectedDoctors.size(),
              originDoctors != null ? originDoctors.size() : 0);
        } else {
          logger.debug("新勾选：" +
              doctorInfoBean.id + "_" + doctorInfoBean.hospital.id +
              " name:" + doctorInfoBean.name);
        }
      } else {
        logger.debug("去掉勾选：" +
            doctorInfoBean.id + "_" + doctorInfoBean.hospital.id +
            " name:" + doctorInfoBean.name);
        selectedDoctors.remove(doctorInfoBean);
        // Rebinds the row, so bindHolder works out its tick and enabled state again from
        // selectedDoctors and originDoctors.
        notifyItemChanged(position);
        if (listener != null) {
          listener.onItemChecked(doctorInfoBean, position, false);
        }
      }
    }
  }

  @Override
  public void onClick(View v) {
    // The item view's tag is the row's checkbox, set in bindHolder; toggling it sends the change
    // through onCheckedChanged.
    CheckBox cb = (CheckBox) v.getTag();
    if (cb.isEnabled()) {
      cb.setChecked(!cb.isChecked());
    }
  }

  public void setListener(OnItemCheckListener listener) {
    this.listener = listener;
  }

  public void setOriginDoctors(List<DoctorInfoBean> originDoctors) {
    logger.debug("setOriginDoctors -->  {}", originDoctors);
    // Copied so later changes to the caller's list have no effect; rows already bound keep their
    // enabled state until they are bound again.
    this.originDoctors = new ArrayList<>(originDoctors);
  }

  /**
   * Returns the first ticked row among those on screen, or null if none is ticked or the ticked
   * row has scrolled away; this is how the "phone" choice is read.
   */
  public DoctorInfoBean getCheckedDoctor() {

    for (int i = 0; i < getItemCount(); i++) {
      View v = layoutManager.findViewByPosition(i);
      if (v == null) {
        continue;
      }
      CheckBox checkBox = (CheckBox) v.findViewById(R.id.item_add_doctor_to_avchat_cb_pick);
      if (checkBox.isChecked()) {
        return doctors.get(i);
      }
    }
    return null;
  }

  /**
   * Replaces the rows in place and applies the "phone" filter again; selectedDoctors is kept, and
   * the full refresh rebinds every visible row.
   */
  public void setDoctors(List<DoctorInfoBean> doctors) {
    logger.debug("setData -->  {}", doctors);

    this.doctors.clear();
    this.doctors.addAll(doctors);
    if (TextUtils.equals(platform, "phone")) {
      for (Iterator<DoctorInfoBean> iterator = this.doctors.iterator();
           iterator.hasNext(); ) {
        DoctorInfoBean doctorInfoBean = iterator.next();
        if (TextUtils.equals(SessionManager.userId,
            doctorInfoBean.id + "_" + doctorInfoBean.hospital.id)) {
          iterator.remove();
        }
      }
    }
    notifyDataSetChanged();
  }

  /**
   * Called with true on a new tick and with false on an untick or when the limit undoes a tick.
   */
  public interface OnItemCheckListener {
    void onItemChecked(DoctorInfoBean avChatMemberData, int position, boolean checked);
  }

  @Override
  public int getItemCount() {
    return doctors.size();
  }

  /**
   * Holds the row's child views, looked up once when the holder is created.
   */
  class AddDoctorViewHolder
      extends RecyclerView.ViewHolder {

    CircleImageView avatarView;
    TextView nameView;
    TextView titleView;
    TextView infoView;
    CheckBox checkBox;

    public AddDoctorViewHolder(View itemView) {
      super(itemView);

      avatarView = (CircleImageView) itemView.findViewById(
          R.id.item_add_doctor_to_avchat_civ_avatar);
      nameView = (TextView) itemView.findViewById(R.id.item_add_doctor_to_avchat_tv_name);
      titleView = (TextView) itemView.findViewById(R.id.item_add_doctor_to_avchat_tv_title);
      infoView = (TextView) itemView.findViewById(R.id.item_add_doctor_to_avchat_tv_info);
      checkBox = (CheckBox) itemView.findViewById(R.id.item_add_doctor_to_avchat_cb_pick);
    }
  }
}
