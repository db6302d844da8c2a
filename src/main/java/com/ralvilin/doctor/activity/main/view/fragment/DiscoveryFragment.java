/*
 * Builds the discovery tab from two fixed entries, expert videos and heart disease education, plus
 * one row per laboratory item held by CacheCleaner. The rows are rebuilt on view creation, on each
 * visible hint and on the refresh-laboratory broadcast. Every click first checks
 * SessionManager.checkStatus: it shows a toast while checking, opens CommonWebViewActivity when
 * not checked, and otherwise opens the target screen. refreshPoint turns stored push notifications
 * and a new-video preference into either a count or a red dot with a picture, then broadcasts
 * new_message_notify. The broadcast receiver is registered in onCreateView and unregistered in
 * clearUi.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.discovery.view.ExpertVideosActivity;
import com.ralvilin.doctor.activity.discovery.view.LaboratoryUrlActivity;
import com.ralvilin.doctor.activity.login.view.CommonWebViewActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.laboratory.CacheCleaner;
import com.ralvilin.doctor.utils.laboratory.LaboratoryItem;
import com.ralvilin.doctor.utils.http.HttpSession;

import java.util.List;

import net.bratetra.heart_disease.activity.education.HeartDiseaseGroupListActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryFragment extends Fragment implements View.OnClickListener {

    private final static Logger logger = LoggerFactory.getLogger(DiscoveryFragment.class);

    private RelativeLayout doctorPlayLayout;
    private RelativeLayout heartDiseaseLayout;

    private RelativeLayout redPointLayout;
    private TextView numberText;
    private ImageView pictureView;

    private LinearLayout pluginContainer;

    /**
     * Set on the first visible hint; the refresh work above its check still runs on every visible
     * hint.
     */
    private boolean userVisibleHintShown = false;

    /**
     * Registered for a single action, so only ACTION_REFRESH_LABORATORY rebuilds the laboratory
     * rows.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());
            if (intent.getAction().equals(BroadcastActions.ACTION_REFRESH_LABORATORY))
                refreshLaboratory();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ml_discovery, container, false);
        //let the activity keep a reference to this fragment
        // HomeActivity hosts this tab too; only the main screen keeps the reference.
        if (getActivity() instanceof MainFragmentActivity) {
            ((MainFragmentActivity) getActivity()).setDiscoveryFragment(this);
        }

        // Registered on the activity each time the view is created; clearUi is the only place that
        // unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_LABORATORY);
        getActivity().registerReceiver(refreshReceiver, intentFilter);


        pluginContainer = (LinearLayout) v.findViewById(R.id.llItems);

        doctorPlayLayout = (RelativeLayout) v.findViewById(R.id.rlDoctorPlay);
        doctorPlayLayout.setOnClickListener(this);

        heartDiseaseLayout = (RelativeLayout) v.findViewById(R.id.rlHeartDiseaseEducation);
        heartDiseaseLayout.setOnClickListener(this);

        // Must run after pluginContainer and heartDiseaseLayout are found, since it uses both; the
        // red-dot views found below are used only by refreshPoint.
        refreshLaboratory();

        redPointLayout = (RelativeLayout) v.findViewById(R.id.rlRedPoint);
        numberText = (TextView) v.findViewById(R.id.txtNumberPoint);
        pictureView = (ImageView) v.findViewById(R.id.imgPicture);

        return v;
    }

    /**
     * A null or empty url shows the default head drawable; otherwise Glide loads it with disk
     * caching of both source and result. Both listener methods return false, so Glide still
     * handles putting the image or its error state into the view, and the listener only logs.
     */
    private void loadIcon(ImageView view, String url) {
        logger.debug("Load icon url is {}.", url);
        try {
            if (url == null || url.length() == 0)
                view.setImageResource(R.drawable.head);
            else {
                Glide.with(this)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(
                                new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        logger.debug("Glide load success.");
                                        return false;
                                    }

                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        logger.error("Glide load error.", e);
                                        return false;
                                    }
                                }
                        )
                        .into(view);
            }
        } catch (Exception e) {
        }
    }

    private void refreshLaboratory() {
        logger.debug("Refresh laboratory.");
        try {
            if (CacheCleaner.enabled) {
                heartDiseaseLayout.setVisibility(View.VISIBLE);
            } else {
                heartDiseaseLayout.setVisibility(View.GONE);
            }
            // Clearing first keeps repeated calls from stacking duplicate rows; each item then
            // gets a fresh row with its icon, name and red dot.
            pluginContainer.removeAllViews();
            for (final LaboratoryItem item : CacheCleaner.laboratories) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.ml_discovery_plugin, pluginContainer, false);
                loadIcon((ImageView) view.findViewById(R.id.imgLogo), item.getIconUrl());
                ((TextView) view.findViewById(R.id.txtName)).setText(item.getName());
                (view.findViewById(R.id.rlRedPoint)).setVisibility(item.isShowRedPoint() ? View.VISIBLE : View.GONE);
                // item is final so each click handler captures its own row's item; the url and id
                // travel in a Bundle under the data extra.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Same status gate as onClick: CHECKING shows a toast, NOT_CHECK opens
                            // the web view, and any other value opens the laboratory page.
                            if ("CHECKING".equals(SessionManager.checkStatus)) {
                                Toast.makeText(getContext(), getString(R.string.tips_check_info), Toast.LENGTH_SHORT).show();
                            } else if ("NOT_CHECK".equals(SessionManager.checkStatus)) {
                                getContext().startActivity(new Intent(getContext(), CommonWebViewActivity.class));
                            } else {
                                logger.debug("On click url is {}.", item.getUrl());
                                Bundle bundle = new Bundle();
                                bundle.putString("url", item.getUrl());
                                bundle.putString("id", item.getId());
                                Intent intent = new Intent(getActivity(), LaboratoryUrlActivity.class);
                                intent.putExtra("data", bundle);
                                getActivity().startActivity(intent);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                pluginContainer.addView(view);
            }
        } catch (Exception e) {
        }
    }

    public void refreshPoint() {
        logger.debug("Refresh point.");
        try {
            // Counts pushes of the two media types; for example 2 Q&A and 1 new-arrival
            // notifications show the number 3 and hide the red dot.
            List videos = SessionManager.getDataManager().getPushNotifyDao().queryByType("MEDIAS_QANDA");
            videos.addAll(SessionManager.getDataManager().getPushNotifyDao().queryByType("MEDIAS_NEW_ARRIVAL"));

            if (videos.size() > 0) {
                redPointLayout.setVisibility(View.GONE);
                numberText.setVisibility(View.VISIBLE);
                numberText.setText("" + (videos.size()));
            } else if (SessionManager.getSharedPrefs(getActivity()).getBoolean(SessionManager.userId + "_NEW_VIDEO_RESOURCE", false)) {
                redPointLayout.setVisibility(View.VISIBLE);
                numberText.setVisibility(View.GONE);
                numberText.setText("");

                String iconUrl = SessionManager.getSharedPrefs(getActivity()).getString(SessionManager.userId + "_NEW_VIDEO_RESOURCE_URL", "");
                if (iconUrl.length() > 0) {
                    loadIcon(pictureView, iconUrl);
                }
            } else {
                redPointLayout.setVisibility(View.GONE);
                numberText.setVisibility(View.GONE);
            }

            // Sent after whichever branch ran, but skipped if anything above throws.
            getActivity().sendBroadcast(new Intent("new_message_notify"));
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Undoes onCreateView's registration; unregistering a receiver that is not registered throws
     * IllegalArgumentException, which the catch absorbs, and doctorPlayLayout is nulled so its
     * views are cleared only once.
     */
    public void clearUi() {
        logger.debug("Clear UI.");
        try {
            if (doctorPlayLayout != null) {
                doctorPlayLayout.removeAllViews();
                doctorPlayLayout = null;
            }
            getActivity().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View view) {
        // Status gate: CHECKING shows a toast, NOT_CHECK opens CommonWebViewActivity, and any
        // other value, including null, reaches the switch.
        if ("CHECKING".equals(SessionManager.checkStatus)) {
            Toast.makeText(getContext(), getString(R.string.tips_check_info), Toast.LENGTH_SHORT).show();
        } else if ("NOT_CHECK".equals(SessionManager.checkStatus)) {
            getContext().startActivity(new Intent(getContext(), CommonWebViewActivity.class));
        } else {
            switch (view.getId()) {
                case R.id.rlDoctorPlay:
                    logger.debug("Expert play.");
                    EventTracker.getInstance().trackEvent(
                            getActivity(), "\u53d1\u73b0-\u4e13\u5bb6\u76f4\u64ad");
                    startActivity(new Intent(getActivity(), ExpertVideosActivity.class));
                    break;
                case R.id.rlHeartDiseaseEducation:
                    logger.debug("Heart disease education");
                    DoctorInfo currentDoctor = SessionManager.getUserProfile(getActivity());
                    Intent intent = new Intent(getActivity(), HeartDiseaseGroupListActivity.class);

                    intent.putExtra("testService", !"https://api.example/app/".equals("https://beta.api.example/app/"));
                    // For example hospital "H1" and doctor "42_7" give "H1_42".
                    String uuid = currentDoctor.getHospitalId() + "_" + currentDoctor.getDoctorId().split("_")[0];
                    logger.debug("uuid:" + uuid);
                    // session id is the cookie value between '=' and ';'
                    intent.putExtra("sessionId", HttpSession.cookie.substring(HttpSession.cookie.indexOf("=") + 1, HttpSession.cookie.indexOf(";")));
                    intent.putExtra("doctorName", currentDoctor.getDoctorName());
                    startActivity(intent);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPoint();
        // Refreshes both the counters and the laboratory cache whenever the tab resumes.
        CacheCleaner.getInstance(getActivity()).refresh();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Can arrive before onCreateView; the view fields are then null, and the refresh methods
        // end in their own catch blocks.
        if (isVisibleToUser) {
            logger.debug("User visible hint.");
            refreshPoint();
            refreshLaboratory();
            CacheCleaner.getInstance(getActivity()).refresh();
            if (userVisibleHintShown)
                return;
            userVisibleHintShown = true;
        }
        if (isVisibleToUser
                && userVisibleHintShown) {
        }
    }
}
