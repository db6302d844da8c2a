/*
 * Shows one doctor's side of a chat as a RecyclerView list, with one row per ChatItem that is
 * either a text bubble or a voice bubble. The item type picks both the holder class made in
 * onCreateViewHolder and the cast used in onBindViewHolder, so the two methods must agree. Each
 * item's send state controls whether a row shows a progress spinner or a resend icon. Playing
 * audio and resending are not done here: the holders hand the item and its index to the
 * ChatAdapterAction supplied by the caller.
 */
package net.bratetra.heart_disease.activity.education.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.model.ChatItem;
import net.bratetra.heart_disease.service.AudioService;
import net.bratetra.heart_disease.utils.DateUtils;
import net.bratetra.heart_disease.utils.Utils;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {
    private Context context;
    private List<ChatItem> list = new ArrayList<ChatItem>();
    private ChatAdapterAction mAction;
    private String doctorName;

    public ChatAdapter(Context context, List<ChatItem> list, ChatAdapterAction action) {
        super();
        this.context = context;
        this.list = list;
        this.mAction = action;
        // The doctor name is read once here from the "user_info" preferences, or an empty string
        // if the key is absent, and is put on every row. A later change to that preference is not
        // seen until a new adapter is built.
        SharedPreferences userInfo = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        doctorName = userInfo.getString("chronic_doctor_name", "");
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder builds a text holder only for ChatItem.TEXT and a voice holder for
        // every other type, and onBindViewHolder casts by the same rule, so any non-text type is
        // treated as voice.
        return list.get(position).getType();
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int index) {
        holder.txtDoctorName.setText(doctorName);
        holder.txtTime.setText(DateUtils.getTimeOfMessage(list.get(index).getTime()));
        // The holder keeps the index it was last bound to, so a resend click can pass that index
        // to reply.
        holder.position = index;

        if (list.get(index).getType() == ChatItem.TEXT) {
            ((ChatTextViewHolder) holder).txtContent.setText(list.get(index).getContent());
            ((ChatTextViewHolder) holder).chatItem = list.get(index);
            ((ChatTextViewHolder) holder).imgResend.setVisibility(View.VISIBLE);
        } else {
            ((ChatVoiceViewHolder) holder).text_length.setText(list.get(index).getDuration() + "''");
            ((ChatVoiceViewHolder) holder).layoutVoice.getLayoutParams().width = Utils.dip2px(context, 80 + list.get(index).getDuration() / 1800 * 160);
            ((ChatVoiceViewHolder) holder).chatItem = list.get(index);
        }
        // 0: sent, 1: sending, 2: failed
        switch (list.get(index).getState()) {
            case ChatItem.SEND_SUCCESS:
                holder.progressBar.setVisibility(View.GONE);
                holder.imgResend.setVisibility(View.GONE);
                break;
            case ChatItem.SEND_FAIL:
                holder.progressBar.setVisibility(View.GONE);
                holder.imgResend.setVisibility(View.VISIBLE);
                break;
            case ChatItem.IS_SENDING:
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.imgResend.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ChatItem.TEXT) {
            return new ChatTextViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_chat_item_left_text, null));
        } else {
            return new ChatVoiceViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_chat_item_left_voice, null));
        }
    }

    /**
     * Holds the views that both row layouts share, so both layouts must contain these ids.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        public int position;
        public ProgressBar progressBar;
        public ImageView imgResend;
        private TextView txtDoctorName, txtTime;

        public ChatViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            imgResend = (ImageView) view.findViewById(R.id.imgResend);
            txtDoctorName = (TextView) view.findViewById(R.id.txtDoctorName);
            txtTime = (TextView) view.findViewById(R.id.txtTime);
        }
    }

    class ChatTextViewHolder extends ChatViewHolder implements View.OnClickListener {
        private TextView txtContent;
        private ChatItem chatItem;

        public ChatTextViewHolder(View view) {
            super(view);
            txtContent = (TextView) view.findViewById(R.id.txtContent);
            imgResend.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.imgResend) {
                // The row is switched to its sending look before the callback runs. The next bind
                // resets it from the item's stored state.
                progressBar.setVisibility(View.VISIBLE);
                imgResend.setVisibility(View.GONE);
                mAction.reply(chatItem, position);
            }
        }
    }

    class ChatVoiceViewHolder extends ChatViewHolder implements View.OnClickListener, AudioService.AudioListener {
        private ImageView imgVoice;
        private LinearLayout layoutVoice;
        private TextView text_length;
        private AnimationDrawable mAnimationDrawable;
        private ChatItem chatItem;

        public ChatVoiceViewHolder(View view) {
            super(view);
            imgVoice = (ImageView) view.findViewById(R.id.imgVoice);
            layoutVoice = (LinearLayout) view.findViewById(R.id.layoutVoice);
            text_length = (TextView) view.findViewById(R.id.text_length);
            // This cast requires the voice icon's background to be an AnimationDrawable, or
            // building the holder throws.
            mAnimationDrawable = (AnimationDrawable) imgVoice.getBackground();

            layoutVoice.setOnClickListener(this);
            imgResend.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.layoutVoice) {
                // Only content containing ".aac" in all-lower or all-upper case is played. Mixed
                // case such as ".Aac" gets the error toast.
                if (chatItem.getContent().contains(".aac") || chatItem.getContent().contains(".AAC")) {
                    // The holder passes itself as the AudioListener, so whoever plays the file can
                    // start and stop this row's animation through play and stop.
                    mAction.play(chatItem.getContent(), this);
                } else {
                    Toast.makeText(context, "文件格式不支持或已损坏", Toast.LENGTH_SHORT).show();
                }
            } else if (view.getId() == R.id.imgResend) {
                progressBar.setVisibility(View.VISIBLE);
                imgResend.setVisibility(View.GONE);
                mAction.reply(chatItem, position);
            }
        }

        @Override
        public void play() {
            // The background is fetched again on every call rather than trusting the field set in
            // the constructor.
            mAnimationDrawable = (AnimationDrawable) imgVoice.getBackground();
            mAnimationDrawable.start();
        }

        @Override
        public void stop() {
            mAnimationDrawable = (AnimationDrawable) imgVoice.getBackground();
            // Frame 0 is selected before stopping so the icon goes back to its resting frame and
            // does not freeze mid-animation.
            mAnimationDrawable.selectDrawable(0);
            mAnimationDrawable.stop();
        }
    }

    /**
     * This callback is supplied by the screen that owns the adapter. play receives the voice file
     * path and a listener, and reply receives the item to resend along with its bound index.
     */
    public interface ChatAdapterAction {
        public void play(String path, AudioService.AudioListener listener);

        public void reply(ChatItem chatItem, int position);
    }
}
