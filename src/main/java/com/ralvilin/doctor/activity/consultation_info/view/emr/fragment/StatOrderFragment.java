/*
 * Lists a patient's medical advices, requested with standing set to false, inside EMRActivity.
 * loadData stores the consultation, parses the copy cached under type 4, then calls fetchAdvices,
 * which requests the advices on a new thread, parses them and replaces that cache. parseAdvices
 * refills the shared list under the fragment's lock and posts to refreshHandler. On its looper,
 * refreshHandler rebuilds advicesLayout, posts titleHandler for the subtitle and dismisses the
 * progress. View creation and visibility changes go through the analytics aspect using join points
 * built in the static initializer.
 */
package com.ralvilin.doctor.activity.consultation_info.view.emr.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.bean.detail.ConsultationRecord;
import com.ralvilin.doctor.activity.consultation_info.bean.detail.ExamStatus;
import com.ralvilin.doctor.activity.consultation_info.view.emr.EMRActivity;
import com.ralvilin.doctor.activity.consultation_info.view.emr.model.EmrInfo;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.sensorsdata.analytics.android.runtime.FragmentAspectj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity comes in through the constructor and is kept directly. A fragment restored through
 * the no-argument constructor takes it from the host in onAttach.
 */
@SuppressLint("ValidFragment")
public class StatOrderFragment extends Fragment {

    /**
     * Last parsed records, filled on the fetch thread and read by renderAdvices, and both of those
     * methods lock the fragment. Null before the first parse and after clearUi.
     */
    private List<ConsultationRecord> advices;

    /**
     * The emr activity.
     */
    private EMRActivity emrActivity;

    /**
     * The consultation.
     */
    private ExamStatus consultation;

    /**
     * The advices layout.
     */
    private LinearLayout advicesLayout;

    /**
     * The logger.
     */
    private static Logger logger;

    private static JoinPoint.StaticPart onCreateViewStaticPart = null;

    private static JoinPoint.StaticPart setUserVisibleHintStaticPart = null;

    /**
     * Instantiates a new fragment.
     *
     * @param activity
     *      the activity
     */
    public StatOrderFragment(EMRActivity activity) {
        super();
        emrActivity = activity;
    }

    public StatOrderFragment() {
    }

    @Override
    public void onAttach(android.app.Activity host) {
        super.onAttach(host);
        // Keeps an activity given to the constructor. A host that is not an EMRActivity leaves the
        // field null.
        if (emrActivity == null && host instanceof EMRActivity) {
            emrActivity = (EMRActivity) host;
        }
    }

    // Runs the view creation through the analytics aspect.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            JoinPoint joinPoint = Factory.makeJP(onCreateViewStaticPart, this, this, new Object[]{inflater, container, savedInstanceState});
            FragmentAspectj aspectj = FragmentAspectj.aspectOf();
            // The element order must match the casts in StatOrderCreateViewCall.run.
            Object[] state = {this, inflater, container, savedInstanceState, joinPoint};
            // The aspect runs the closure, which calls onCreateViewBody, and that view comes back
            // through the cast.
            return (View) aspectj.fragmentOnCreateViewMethod(new StatOrderCreateViewCall(state).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Inflates the same layout as StandingOrderFragment without attaching it, and keeps llArrays
     * as the parent that renderAdvices fills.
     */
    static final View onCreateViewBody(StatOrderFragment fragment, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, JoinPoint joinPoint) {
        logger.debug("On create view.");
        View v = inflater.inflate(R.layout.ml_emr_standing_fragment, container, false);
        // advices
        fragment.advicesLayout = (LinearLayout)v.findViewById(R.id.llArrays);
        return v;
    }

    /**
     * Maps beginTime, endTime, pcxs to remark, and each advices[].name to the name list. isEnded
     * is not read, and optLong gives 0 for a missing time. A non-object element makes
     * getJSONObject throw to the caller. By then the list is cleared and holds only the earlier
     * elements, and no refresh is posted.
     */
    private synchronized void parseAdvices(JSONArray array) throws Exception {
        logger.debug("Parse data.");
        if (advices == null) {
            advices = new ArrayList<>();
        }
        advices.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);

            ConsultationRecord advice = new ConsultationRecord();
            advice.setBeginTime(object.optLong("beginTime")).setEndTime(
                    object.optLong("endTime"))
            .setRemark(object.optString("pcxs"));
            JSONArray items = object.optJSONArray("advices");
            List<String> tags = new ArrayList<>();
            // A missing advices key makes optJSONArray return null, which gives an empty name
            // list.
            for (int j = 0; items != null && j < items.length(); j++) {
                tags.add(items.getJSONObject(j).optString("name"));
            }
            advice.setAdviceNames(tags);
            advices.add(advice);
        }
        // Posted so rendering happens on the handler's looper even when parsing ran on the fetch
        // thread.
        refreshHandler.sendEmptyMessage(0);
    }

    private void fetchAdvices() {
        emrActivity.showProgress(emrActivity.getString(R.string.load_tips_loading));
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                Map<String, String> params = new HashMap<>();
                String url;
                params.put("patientId", emrActivity.getPatientId());
                // This is the only request difference from StandingOrderFragment. The shareId or
                // consultationId choice below works the same way.
                params.put("standing", "false");
                if (emrActivity.isCircle()){
                    //分享会诊
                    params.put("shareId", emrActivity.getConsultationId());
                    url = "https://api.consult-service.example/app/consultation-circle/patient-info/medical-advices";
                }else{
                    //普通会诊
                    params.put("consultationId", emrActivity.getConsultationId());
                    url = "https://api.consult-service.example/app/consultation/patient-info/medical-advices";
                }
                // Blocks this worker thread. A null result is not handled further here.
                result = HttpRequester.requestJson(emrActivity, "get", url, params, emrActivity.progressHandler);

                if (result != null) {
                    try {
                        int code = result.getInt("code");
                        logger.debug("Get data result code is {}.", code);
                        if (code == 0) {
                            // Parsing first means a reply that fails to parse leaves the type 4
                            // cache unchanged.
                            parseAdvices(result.getJSONObject("data").getJSONArray("medicalAdvices"));
                            EmrInfo emrInfo = new EmrInfo();
                            emrInfo.setConsultationId(emrActivity.getConsultationId()).setPatientId(emrActivity.getPatientId())
                                    .setEmrId("").setType(4).setJson(result.getJSONObject("data").getJSONArray("medicalAdvices").toString());
                            // Deleting before inserting leaves a single row per consultation,
                            // patient and type 4 for loadData.
                            SessionManager.getDataManager().getEmrInfoDao().deleteByType(emrActivity.getConsultationId(),emrActivity.getPatientId(), String.valueOf(4));
                            SessionManager.getDataManager().getEmrInfoDao().insert(emrInfo);
                        } else {
                            // A non-zero code is sent to the activity as 2006, and the current
                            // list stays.
                            emrActivity.progressHandler.sendEmptyMessage(2006);
                        }
                    } catch (Exception e) {
                        // Guarded because emrActivity may already be null after clearUi.
                        try {
                            emrActivity.progressHandler.sendEmptyMessage(1002);
                        } catch (Exception ignore) {}
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Nothing here is caught. An exception, such as from a null advicesLayout before onCreateView
     * or after clearUi, reaches refreshHandler, which then skips the subtitle and dismissProgress.
     */
    private synchronized void renderAdvices() {
        advicesLayout.removeAllViews();
        LayoutInflater inflater = emrActivity.getLayoutInflater();
        for (ConsultationRecord advice: advices) {
            // Rows are inflated with a null root, so addView gives them default layout parameters.
            View itemOfList = inflater.inflate(R.layout.ml_emr_doctor_arrays, null);
            TextView txtTime = (TextView)itemOfList.findViewById(R.id.txtTime);
            TextView txtPcxs = (TextView)itemOfList.findViewById(R.id.txtPcxs);
            // Only the start time is shown, minus the first two characters of the formatted
            // string. endTime is parsed but not displayed.
            txtTime.setText(Utils2.formatTimeMinute(advice.getBeginTime()).substring(2));
            txtPcxs.setText(advice.getRemark());
            LinearLayout llItems = (LinearLayout)itemOfList.findViewById(R.id.llItems);
            for (int i = 0; i < advice.getAdviceNames().size(); i++) {
                String item = advice.getAdviceNames().get(i);
                View itemOfItems = inflater.inflate(R.layout.ml_emr_doctor_arrays_items, null);
                // Only the last advice name gets the bl_br_ffffff_shape background.
                if (i == advice.getAdviceNames().size() - 1) {
                    itemOfItems.setBackgroundResource(R.drawable.bl_br_ffffff_shape);
                }
                TextView txtItemName = (TextView)itemOfItems.findViewById(R.id.txtItemName);
                txtItemName.setText(item);
                llItems.addView(itemOfItems);
            }
            advicesLayout.addView(itemOfList);
        }
    }

    private Handler refreshHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            try {
                // If renderAdvices throws, the catch below skips both the subtitle post and
                // dismissProgress.
                renderAdvices();
                titleHandler.sendEmptyMessage(0);
                emrActivity.dismissProgress();
            } catch (Exception e) {
                logger.error("Exception.", e);
            }
        }
    };

    /**
     * Sets the subtitle to the consultation name. If the fields are null, the exception is only
     * logged.
     */
    private Handler titleHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            try {
                emrActivity.getSubTitleView().setText(consultation.getName());
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    };

    /**
     * Nulls the activity, data and views, so later handler messages and a still running fetch
     * thread fail into their catches.
     */
    protected void clearUi() {
        logger.debug("Clear UI.");
        consultation = null;
        emrActivity = null;
        if (advices != null) {
            advices.clear();
            advices = null;
        }
        if (advicesLayout != null) {
            advicesLayout.removeAllViews();
            advicesLayout = null;
        }
    }

    /**
     * 加载数据
     *
     */
    public void loadData(ExamStatus consultation) {
        this.consultation = consultation;
        // The consultation must be non-null, since the log dereferences it, and emrActivity must
        // be set for the cache lookup below.
        logger.debug("Load data.Name is {} and id is {}.", this.consultation.getName(), this.consultation.getId());
        // The cache for key 4 is parsed on this thread before the fetch starts, so the network
        // result is always parsed and shown last.
        List<EmrInfo> emrinfo = SessionManager.getDataManager().getEmrInfoDao().findByType(emrActivity.getConsultationId(), emrActivity.getPatientId(),String.valueOf(4));
        // Only the first cached row is read. A parse failure is just printed, and the fetch starts
        // anyway.
        if (emrinfo.size() > 0){
            EmrInfo info = emrinfo.get(0);
            try {
                parseAdvices(new JSONArray(info.getJson()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fetchAdvices();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearUi();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        try {
            JoinPoint joinPoint = Factory.makeJP(setUserVisibleHintStaticPart, this, this, Conversions.booleanObject(isVisibleToUser));
            try {
                super.setUserVisibleHint(isVisibleToUser);
                logger.debug("User visible hint.Status is {}.", isVisibleToUser);
            } finally {
                // In finally, so the aspect is told of each visibility change even if the super
                // call throws.
                FragmentAspectj.aspectOf().setUserVisibleHintMethod(joinPoint);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("StatOrderFragment.java", StatOrderFragment.class);
        // The static parts give the aspect each method's modifiers, declaring type,
        // colon-separated parameter types and names, and return type.
        onCreateViewStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onCreateView", "com.ralvilin.doctor.activity.consultation_info.view.emr.fragment.StatOrderFragment", "android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle", "inflater:container:savedInstanceState", "", "android.view.View"), 106);
        setUserVisibleHintStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setUserVisibleHint", "com.ralvilin.doctor.activity.consultation_info.view.emr.fragment.StatOrderFragment", "boolean", "isVisibleToUser", "", "void"), 344);
    }

    // Rethrows a checked throwable without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T becomes RuntimeException at the call sites, so checked throwables pass through without
        // a throws clause.
        throw (T) thrown;
    }

    static {
        // The join points must exist before the first onCreateView. The logger is static so
        // onCreateViewBody can use it.
        initJoinPoints();
        logger = LoggerFactory.getLogger(StatOrderFragment.class);
    }
}
