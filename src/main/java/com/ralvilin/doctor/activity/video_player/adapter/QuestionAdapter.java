/*
 * Renders a list of Question2 items, one inflated row each. Under each row it inflates one sub-row
 * per loaded Answer2, rebuilding those sub-rows on every bind. Audio answers show a bar whose
 * width voiceBarWidthDp derives from the clip length in seconds; other answers show their text.
 * The two keys given to the constructor drive the reply action's visibility and the Bundle sent to
 * QuestionListActivity on a tap. addItem and clearItems change the same list that binding reads.
 */
package com.ralvilin.doctor.activity.video_player.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.discovery.model.Answer2;
import com.ralvilin.doctor.activity.discovery.model.Question2;
import com.ralvilin.doctor.activity.discovery.view.QuestionListActivity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.utils.TimeFormatter;
import com.ralvilin.doctor.utils.glide.ImageLoader;

import java.util.List;

/**
 * The question rows under a video in GSYVideoPlayerActivity: the asker, the question and its
 * loaded answers (text, or a voice bar as long as the clip). The video's owner sees the reply
 * action on each row. A tap opens the question's thread in QuestionListActivity.
 */
public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {

    private final Context context;
    private final List<Question2> items;
    /**
     * Compared with SessionManager.userId on each bind and passed on as "doctorAndHospitalId";
     * when null, the reply action stays hidden.
     */
    private final String doctorAndHospitalKey;
    /**
     * Sent to the thread screen under the key "rsid".
     */
    private final String videoId;

    public QuestionAdapter(Context context, List<Question2> items, String doctorAndHospitalKey, String videoId) {
        this.context = context;
        this.items = items;
        this.doctorAndHospitalKey = doctorAndHospitalKey;
        this.videoId = videoId;
    }

    /**
     * addItem and clearItems change the list passed to the constructor without notifying the
     * adapter. The RecyclerView shows the change only after one of the adapter's notify methods is
     * called.
     */
    public void addItem(Question2 question) {
        items.add(question);
    }

    public void clearItems() {
        items.clear();
    }

    static class QuestionViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatarView;
        TextView doctorNameView;
        TextView doctorTitleView;
        TextView questionView;
        TextView questionTimeView;
        TextView replyView;
        LinearLayout subQuestionsLayout;

        /**
         * Each row's views are looked up once here, so binds skip findViewById for them.
         */
        QuestionViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleImageView) itemView.findViewById(R.id.doctor);
            doctorNameView = (TextView) itemView.findViewById(R.id.txtName);
            doctorTitleView = (TextView) itemView.findViewById(R.id.txtTitle);
            questionView = (TextView) itemView.findViewById(R.id.txtQuestion);
            questionTimeView = (TextView) itemView.findViewById(R.id.txtTime);
            replyView = (TextView) itemView.findViewById(R.id.txtReply);
            subQuestionsLayout = (LinearLayout) itemView.findViewById(R.id.llSubQuestions);
        }
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QuestionViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.ml_discovery_video_question_item, parent, false));
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {
        final Question2 question = items.get(position);
        ImageLoader.loadAvatar(context, question.getDoctorName(), question.getIconUrl(), holder.avatarView);
        holder.doctorNameView.setText(question.getDoctorName());
        holder.doctorTitleView.setText(question.getTitle());
        holder.questionView.setText(question.getContent());
        // The creation time is turned into its decimal string because formatRelativeDate is given
        // text.
        holder.questionTimeView.setText(TimeFormatter.formatRelativeDate(context,
                String.valueOf(question.getCreationTime())));
        // Only the video's owner sees the reply action.
        holder.replyView.setVisibility(doctorAndHospitalKey != null
                && doctorAndHospitalKey.equals(SessionManager.userId) ? View.VISIBLE : View.GONE);
        // A recycled holder still holds the previous question's answer views. They are removed
        // before this question's answers are added.
        holder.subQuestionsLayout.removeAllViews();
        // getAnswers must not return null. An empty list leaves the answer area empty and shows no
        // More link.
        List<Answer2> answers = question.getAnswers();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < answers.size(); i++) {
            Answer2 answer = answers.get(i);
            // Inflated against the answer container with attachToRoot false, so it gets that
            // parent's layout params, then added explicitly.
            View subView = inflater.inflate(R.layout.ml_discovery_video_question_sub_item, holder.subQuestionsLayout, false);
            holder.subQuestionsLayout.addView(subView);
            ImageLoader.loadAvatar(context, answer.getDoctorName(), answer.getIconUrl(),
                    (CircleImageView) subView.findViewById(R.id.subDoctor));
            ((TextView) subView.findViewById(R.id.txtSubName)).setText(answer.getDoctorName());
            ((TextView) subView.findViewById(R.id.txtSubTitle)).setText(answer.getTitle());
            TextView subQuestionView = (TextView) subView.findViewById(R.id.txtSubQuestion);
            LinearLayout listenVoiceLayout = (LinearLayout) subView.findViewById(R.id.llListenVoice);
            // For audio, the content holds the clip length in seconds as text, e.g. "12" shows
            // 12'' and a 130 dp bar. Any other media type shows the content as text and hides the
            // voice bar.
            if ("AUDIO".equals(answer.getMediaType())) {
                subQuestionView.setVisibility(View.GONE);
                listenVoiceLayout.setVisibility(View.VISIBLE);
                ((TextView) subView.findViewById(R.id.txtTimeLength)).setText(answer.getContent() + "''");
                LinearLayout voiceLengthLayout = (LinearLayout) subView.findViewById(R.id.llVoiceLength);
                ViewGroup.LayoutParams params = voiceLengthLayout.getLayoutParams();
                // The width is written into the existing params and the params are set again so
                // the new size takes effect. DensityUtils converts dp to pixels.
                params.width = DensityUtils.dpToPx(context, voiceBarWidthDp(answer.getContent()));
                voiceLengthLayout.setLayoutParams(params);
            } else {
                subQuestionView.setText(answer.getContent());
                subQuestionView.setVisibility(View.VISIBLE);
                listenVoiceLayout.setVisibility(View.GONE);
            }
            ((TextView) subView.findViewById(R.id.txtSubTime)).setText(TimeFormatter.formatRelativeDate(context,
                    String.valueOf(answer.getCreationTime())));
            // "More" sits under the last loaded answer when the server holds more answers.
            subView.findViewById(R.id.txtMore).setVisibility(i == answers.size() - 1
                    && question.getSubCount() > answers.size() ? View.VISIBLE : View.GONE);
        }
        // The listener is replaced on each bind and captures this row's question.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("rsid", videoId);
                bundle.putString("questionId", question.getQuestionId());
                bundle.putString("questionPersonId", question.getDoctorAndHospitalId());
                bundle.putString("doctorAndHospitalId", doctorAndHospitalKey);
                // isJumpVideo is always false from here, and the whole Bundle travels as a single
                // extra named "data".
                bundle.putBoolean("isJumpVideo", false);
                context.startActivity(new Intent(context, QuestionListActivity.class).putExtra("data", bundle));
            }
        });
    }

    /** 70 dp up to 5 s, then 10 dp a second to 10 s, 5 dp a second to 20 s, 2 dp a second after. */
    private static int voiceBarWidthDp(String secondsText) {
        int seconds;
        try {
            seconds = Integer.parseInt(secondsText);
        } catch (NumberFormatException e) {
            // Text that is not an integer, null included, counts as 0 seconds and gives the 70 dp
            // minimum.
            seconds = 0;
        }
        // Each band starts where the previous one ends, so the width never jumps: 5 s gives 70, 10
        // s gives 120, 20 s gives 170. For example, 7 s gives 70 + 2 × 10 = 90 and 25 s gives 170
        // + 5 × 2 = 180 dp. Negative values also give 70.
        if (seconds > 20) {
            return 170 + (seconds - 20) * 2;
        } else if (seconds > 10) {
            return 120 + (seconds - 10) * 5;
        } else if (seconds > 5) {
            return 70 + (seconds - 5) * 10;
        }
        return 70;
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, since its size is read directly.
        return items.size();
    }
}
