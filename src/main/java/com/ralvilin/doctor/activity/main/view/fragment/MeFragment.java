/*
 * Shows the signed-in doctor's profile page: name, hospital with departments, phone, title and
 * avatar, plus rows that open the doctor's own page, questions, settings, the QR code and
 * feedback. onCreateView hands a MeOnCreateViewInvoker to FragmentAspectj's around-advice, and
 * that closure calls the static createView to inflate the layout, bind the views and fill them.
 * refreshDoctorInfo repaints the page from the SessionManager profile. It is called when uiHandler
 * gets a what-0 message, when RefreshReceiver gets the verification broadcast, and when
 * retryHandler retries after an avatar load fails. onClick, onResume and setUserVisibleHint each
 * build a JoinPoint first and pass it to an aspect in a finally block.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.contacts.view.ShowMyQRDialogActivity;
import com.ralvilin.doctor.activity.main.view.FeedbackActivity;
import com.ralvilin.doctor.activity.main.view.FeedbackDialogActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.activity.me.SelfDoctorPageActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.activity.me.question.MyQuestionsActivity;
import com.ralvilin.doctor.activity.me.setting.SettingActivity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.ToastUtils;
import com.sensorsdata.analytics.android.runtime.FragmentAspectj;
import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import java.util.Iterator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeFragment extends Fragment implements View.OnClickListener {
    private boolean redPointShown;
    /**
     * Static join-point descriptors built once by the static initializer; each intercepted method
     * passes its own descriptor to Factory.makeJP.
     */
    private static JoinPoint.StaticPart onCreateViewPart;
    private static JoinPoint.StaticPart setUserVisibleHintPart;
    private static JoinPoint.StaticPart onResumePart;
    private static JoinPoint.StaticPart onClickPart;
    private static Logger logger = LoggerFactory.getLogger(MeFragment.class);
    private RelativeLayout selfInfoLayout;
    private RelativeLayout myQuestionLayout;
    private RelativeLayout settingLayout;
    private RelativeLayout qrLayout;
    private CircleImageView doctorAvatar;
    private TextView nameText;
    private TextView hospitalText;
    private TextView phoneText;
    private TextView doctorTitleText;
    private RefreshReceiver refreshReceiver;
    /**
     * Notice shown while the account is not PASS_CHECK; it stays null until createView binds it,
     * which is why setUserVisibleHint and RefreshReceiver test it for null.
     */
    private View checkingView;
    private View qrImageView;
    /**
     * Turns true on the first visible hint and stays true after that.
     */
    private boolean hasShown = false;

    /**
     * Avatar-load retries done so far; nothing resets it, so over the fragment's life at most
     * SessionManager.maxCacheSize retries happen.
     */
    private int retryCount = 0;

    /**
     * Each message, sent from the Glide error listener, reruns refreshDoctorInfo while retryCount
     * is below the limit; with a limit of 3, failures one to three each trigger a retry and the
     * fourth is only logged.
     */
    private Handler retryHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (retryCount < SessionManager.maxCacheSize) {
                retryCount++;
                refreshDoctorInfo();
            }
        }
    };

    static {
        // The static parts must exist before any method builds a JoinPoint, so they are made when
        // the class loads.
        initStaticParts();
    }

    // Join-point metadata for the woven analytics advice.
    private static void initStaticParts() {
        Factory factory = new Factory("MeFragment.java", MeFragment.class);
        onCreateViewPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onCreateView", "com.ralvilin.doctor.activity.main.view.fragment.MeFragment",
                "android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
                "inflater:container:savedInstanceState", "", "android.view.View"), 157);
        setUserVisibleHintPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setUserVisibleHint", "com.ralvilin.doctor.activity.main.view.fragment.MeFragment", "boolean",
                "isVisibleToUser", "", "void"), 213);
        onResumePart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onResume", "com.ralvilin.doctor.activity.main.view.fragment.MeFragment", "", "", "", "void"),
                234);
        onClickPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.ralvilin.doctor.activity.main.view.fragment.MeFragment", "android.view.View",
                "v", "", "void"), 243);
    }

    /**
     * Drops the references to the bound views, removing settingLayout's children first, so later
     * code no longer reaches the old layout.
     */
    public void clearViews() {
        logger.debug("Clear UI.");
        if (settingLayout != null) {
            settingLayout.removeAllViews();
            settingLayout = null;
        }
        doctorAvatar = null;
        nameText = null;
        hospitalText = null;
        phoneText = null;
    }

    /**
     * HomeActivity's me-tab red point (wallet money to withdraw). This page has no wallet row to
     * mark, so the flag is only kept.
     */
    public void setRedPoint(boolean show) {
        redPointShown = show;
    }

    /**
     * Only an OK result carrying FeedbackActivity's request code, which comes from the me_feedback
     * row, opens FeedbackDialogActivity; every other result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //如果是反馈页面返回
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FeedbackActivity.REQUEST_CODE) {
                startActivity(new Intent(getContext(), FeedbackDialogActivity.class));
            }
        }
    }

    /**
     * Dispatches on the clicked view's id; the click advice runs in finally, so it sees every
     * click, even one whose branch throws, and any throwable is passed on unchanged through
     * rethrow.
     */
    @Override
    public void onClick(View v) {
        try {
            JoinPoint joinPoint = Factory.makeJP(onClickPart, this, this, v);
            try {
                switch (v.getId()) {
                    case R.id.rlSelfInfo:
                        // The doctor's own page opens only when a cached profile exists; with none
                        // the click does nothing.
                        DoctorInfo doctorInfo = SessionManager.getUserProfile(getActivity());
                        if (doctorInfo != null) {
                            Bundle b = new Bundle();
                            // Keeps the part before the first underscore, e.g. "123_abc" gives
                            // "123"; an id without an underscore is used whole.
                            b.putString("id", doctorInfo.getDoctorId().split("_")[0]);
                            b.putString("hospitalId", doctorInfo.getHospitalId());
                            Intent intent = new Intent(getActivity(), SelfDoctorPageActivity.class);
                            intent.putExtra("data", b);
                            startActivity(intent);
                        }
                        break;
                    case R.id.rlMyQuestion:
                        // My questions is open only to verified accounts; any other status gets a
                        // long toast instead.
                        if ("PASS_CHECK".equals(SessionManager.checkStatus)) {
                            startActivity(new Intent(getActivity(), MyQuestionsActivity.class));
                        } else {
                            Toast.makeText(getContext(), getString(R.string.tips_check_info), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.rlSetting:
                        startActivity(new Intent(getActivity(), SettingActivity.class));
                        break;
                    // This row has a listener only after the status is PASS_CHECK, set either in
                    // createView or by RefreshReceiver.
                    case R.id.rlInfo:
                        //二维码
                        startActivity(new Intent(getActivity(), ShowMyQRDialogActivity.class));
                        break;
                    case R.id.me_feedback:
                        Intent intent = new Intent(getContext(), FeedbackActivity.class);
                        intent.putExtra("url", "https://api.clinic.example//h5/user/feed-back");
                        // Started for a result so that onActivityResult can follow a successful
                        // submission with the dialog.
                        startActivityForResult(intent, FeedbackActivity.REQUEST_CODE);
                        break;
                    default:
                        break;
                }
            } finally {
                ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(joinPoint);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Packs the fragment, the three arguments and the join point into the closure, whose run calls
     * createView; the around-advice receives the closure, and its return value is cast and
     * returned as the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            JoinPoint joinPoint = Factory.makeJP(onCreateViewPart, this, this, new Object[]{inflater, container, savedInstanceState});
            FragmentAspectj aspectj = FragmentAspectj.aspectOf();
            Object[] args = {this, inflater, container, savedInstanceState, joinPoint};
            // Runs createView through the analytics around-advice.
            return (View) aspectj.fragmentOnCreateViewMethod(new MeOnCreateViewInvoker(args).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Static, so it reaches the fragment only through the parameter. It inflates ml_me without
     * attaching it, binds every row and profile view, paints the cached profile at once, and gives
     * DoctorInfo.refresh the uiHandler for fresh data.
     */
    static final View createView(MeFragment fragment, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, JoinPoint joinPoint) {
        View v = inflater.inflate(R.layout.ml_me, container, false);

        //add MeFragment to MainFragmentActivity for others get it.
        if (fragment.getActivity() instanceof MainFragmentActivity) {
            ((MainFragmentActivity) fragment.getActivity()).setMeFragment(fragment);
        }

        // 标题栏
        ((ImageButton) v.findViewById(R.id.imgBtnBack)).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.txtTitle)).setText(fragment.getString(R.string.title_me));
        fragment.selfInfoLayout = (RelativeLayout) v.findViewById(R.id.rlSelfInfo);
        fragment.selfInfoLayout.setOnClickListener(fragment);

        fragment.myQuestionLayout = (RelativeLayout) v.findViewById(R.id.rlMyQuestion);
        fragment.myQuestionLayout.setOnClickListener(fragment);

        fragment.settingLayout = (RelativeLayout) v.findViewById(R.id.rlSetting);
        fragment.settingLayout.setOnClickListener(fragment);

        v.findViewById(R.id.me_feedback).setOnClickListener(fragment);

        //  头像
        fragment.doctorAvatar = (CircleImageView) v.findViewById(R.id.doctor);
        // 姓名
        fragment.nameText = (TextView) v.findViewById(R.id.txtName);
        // 医院科室
        fragment.hospitalText = (TextView) v.findViewById(R.id.txtHospital);
        // 电话
        fragment.phoneText = (TextView) v.findViewById(R.id.txtPhone);
        // 显示职称
        fragment.doctorTitleText = (TextView) v.findViewById(R.id.txtDoctorTitle);

        fragment.qrLayout = (RelativeLayout) v.findViewById(R.id.rlInfo);

        // The profile views must be bound above before this call, since refreshDoctorInfo writes
        // into them straight away.
        fragment.refreshDoctorInfo();
        DoctorInfo.refresh(fragment.getActivity(), fragment.uiHandler);

        // checkingView is bound after the first paint, so createView never sets its visibility;
        // that happens on a visible hint or on the broadcast.
        fragment.checkingView = v.findViewById(R.id.ml_me_seinfo_tv_checking);

        fragment.qrImageView = v.findViewById(R.id.me_fragment_iv_my_qr);

        // The QR row becomes clickable and its icon visible only for a verified account; otherwise
        // RefreshReceiver does this when verification finishes.
        if (TextUtils.equals(SessionManager.checkStatus, "PASS_CHECK")) {
            fragment.qrLayout.setOnClickListener(fragment);
            fragment.qrImageView.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Fills the bound views from the SessionManager profile and does nothing while the status is
     * NOT_CHECK or no profile is cached; it also stores the has_password flag in shared
     * preferences.
     */
    private void refreshDoctorInfo() {
        if (TextUtils.equals(SessionManager.checkStatus, "NOT_CHECK")) {
            return;
        }
        DoctorInfo info = SessionManager.getUserProfile(getActivity());
        if (info != null) {
            SessionManager.getSharedPrefs(getActivity()).edit().putBoolean("has_password", info.isHasPassword()).apply();
            try {
                // Joins department names with commas and drops the trailing one: departments A and
                // B give "A,B", shown as the hospital name, two spaces, then "A,B"; with no
                // departments only the hospital name appears.
                Iterator<String> i = info.getDepartments().values().iterator();
                String names = "";
                while (i.hasNext()) {
                    names += i.next() + ",";
                }
                if (names.length() > 0) {
                    names = names.substring(0, names.length() - 1);
                    hospitalText.setText(info.getHospitalName() + "  " + names);
                } else {
                    hospitalText.setText(info.getHospitalName());
                }
                nameText.setText(info.getDoctorName());
                phoneText.setText(info.getPhone());

                // A title that is blank after trimming hides the title view; a non-blank one is
                // shown untrimmed.
                if (TextUtils.isEmpty(info.getTitle().trim())) {
                    doctorTitleText.setVisibility(View.GONE);
                } else {
                    doctorTitleText.setText(info.getTitle());
                }

                doctorAvatar.setCustomName(info.getDoctorName(), info.getAvatarUrl());
                // A non-empty URL is loaded by Glide into the avatar, caching both source and
                // result on disk; a null or empty one shows the default head drawable.
                if (info.getAvatarUrl() != null && info.getAvatarUrl().length() > 0) {
                    Glide.with(MeFragment.this).load(info.getAvatarUrl())

                            .diskCacheStrategy(DiskCacheStrategy.ALL)

                            .listener(new RequestListener<String, GlideDrawable>() {
                                      @Override
                                      public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                          logger.error("Glide load error.", e);
                                          // Each failure asks retryHandler for another full
                                          // refresh, bounded by retryCount; returning false leaves
                                          // Glide's own error handling in place.
                                          retryHandler.sendEmptyMessage(0);
                                          return false;
                                      }

                                      @Override
                                      public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                          logger.debug("Glide load success.");
                                          return false;
                                      }
                                  }

                            )
                            .into(doctorAvatar);
                } else {
                    doctorAvatar.setImageResource(R.drawable.head);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Unregisters only if onCreate registered the receiver, that is, if the account was not
     * verified when the fragment was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshReceiver != null) {
            getContext().unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //监听用户认证
        if (!TextUtils.equals(SessionManager.checkStatus, "PASS_CHECK")) {
            if (refreshReceiver == null) {
                refreshReceiver = new RefreshReceiver();
            }
            getContext().registerReceiver(refreshReceiver, new IntentFilter(BroadcastActions.ACTION_USER_PASS_CHECK_FINISH));
        }
    }

    /**
     * On becoming visible it requests fresh profile data and updates the checking notice; the
     * fragment aspect gets every call in finally, whether visible or not.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        try {
            JoinPoint joinPoint = Factory.makeJP(setUserVisibleHintPart, this, this, Conversions.booleanObject(isVisibleToUser));
            try {
                if (isVisibleToUser) {
                    logger.debug("User visible hint.");
                    {
                        DoctorInfo.refresh(getActivity(), uiHandler);
                        if (checkingView != null) {
                            checkingView.setVisibility(TextUtils.equals(SessionManager.checkStatus, "PASS_CHECK") ? View.GONE : View.VISIBLE);
                        }
                    }
                    if (!hasShown) {
                        hasShown = true;
                    }
                }
            } finally {
                FragmentAspectj.aspectOf().setUserVisibleHintMethod(joinPoint);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * super.onResume runs inside the try, so the resume advice runs after it even if it throws;
     * each resume also requests fresh profile data.
     */
    @Override
    public void onResume() {
        try {
            JoinPoint joinPoint = Factory.makeJP(onResumePart, this, this);
            try {
                super.onResume();
                {
                    DoctorInfo.refresh(getActivity(), uiHandler);
                }
            } finally {
                FragmentAspectj.aspectOf().onResumeMethod(joinPoint);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so checked throwables pass with no
        // throws clause; the return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    /**
     * On the verification broadcast it repaints the profile, sets the checking notice from the
     * current status, and enables the QR row and its icon.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDoctorInfo();
            if (checkingView != null) {
                checkingView.setVisibility(TextUtils.equals(SessionManager.checkStatus, "PASS_CHECK") ? View.GONE : View.VISIBLE);
            }
            if (qrLayout != null) {
                qrLayout.setOnClickListener(MeFragment.this);
            }
            if (qrImageView != null) {
                qrImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A what above 0 is an error code shown through ToastUtils, 0 means fresh profile data and
     * triggers a repaint, and a negative what shows a short refresh-failure toast.
     */
    public Handler uiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // A reply that arrives after the fragment has left its activity is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    if (msg.what > 0) {
                        ToastUtils.showErrorCode(getActivity(), msg.what);
                    } else if(msg.what == 0) {
                        refreshDoctorInfo();
                    } else{
                        Toast.makeText(getActivity(), getString(R.string.tips_refresh_doctor_info_error), Toast.LENGTH_SHORT).show();
                    }
                }
            };
}
