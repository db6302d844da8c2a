/*
 * Shows one lab report as a scrolling list of exam rows. setReportInfo first parses any copy
 * stored in the local EMR store, then fetchInspection loads the report over HTTP on a new thread
 * and stores the fresh JSON. Both paths go through parseData, which builds ExamInfo items and
 * posts them to dataHandler, where the time line, the shared items list and the rows are
 * refreshed. The views come from onCreateView and the EMRActivity from the first constructor;
 * clearUi drops both on destroy, so data that arrives afterwards only ends in the handler's logged
 * exception.
 */
package com.ralvilin.doctor.activity.consultation_info.view.emr.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.bean.detail.ExamInfo;
import com.ralvilin.doctor.activity.consultation_info.bean.detail.ExamStatus;
import com.ralvilin.doctor.activity.consultation_info.view.emr.EMRActivity;
import com.ralvilin.doctor.activity.consultation_info.view.emr.model.EmrInfo;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class ReportFragment extends Fragment {
    private static Logger logger = LoggerFactory.getLogger(ReportFragment.class);
    private EMRActivity activity;
    private TextView timeText;
    private LinearLayout itemsContainer;
    private List<ExamInfo> items;
    private ExamStatus reportInfo;
    private ScrollView scrollView;
    /**
     * Time of the first parsed item in epoch form; 0 means no time is known.
     */
    private long checkTime;

    public ReportFragment(EMRActivity activity) {
        this.activity = activity;
    }

    public ReportFragment() {
    }

    /**
     * Handlers made with no looper argument bind to the looper of the thread that builds the
     * fragment, so messages sent from the fetch thread are handled there.
     */
    private Handler nameHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            try {
                // reportInfo is read when the message is handled, so the subtitle shows whichever
                // report is selected at that moment.
                activity.getSubTitleView().setText(reportInfo.getName());
            } catch (Exception ex) {
                logger.error("Exception", ex);
            }
        }
    };
    /**
     * msg.obj is the ExamInfo list built by parseData; this is where background results reach the
     * views.
     */
    private Handler dataHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            try {
                nameHandler.sendEmptyMessage(0);
                activity.dismissProgress();
                // A missing checkingTime parses as 0, so a value of 0 shows the unknown text
                // instead of a formatted time.
                if (checkTime > 0)
                    timeText.setText(getString(R.string.txt_report_time) + ": " + Utils2.formatTimeMinute(checkTime));
                else
                    timeText.setText(getString(R.string.txt_report_time) + ": " + getString(R.string.txt_unKnow));
                // Clearing and refilling keeps the same list object that buildItems reads.
                items.clear();
                items.addAll((List<ExamInfo>) msg.obj);
                buildItems();
                // After the rows are rebuilt the view returns to the top, so a new report does not
                // open at the previous scroll position.
                scrollView.fullScroll(View.FOCUS_UP);
            } catch (Exception ex) {
                logger.error("Exception.", ex);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("On create view.");
        View view = inflater.inflate(R.layout.ml_emr_report_fragment, container, false);


        timeText = (TextView) view.findViewById(R.id.txtTime);
        itemsContainer = (LinearLayout) view.findViewById(R.id.llItems);
        scrollView = (ScrollView) view.findViewById(R.id.sclItems);
        return view;
    }


    // Shrinks the text by 2px per layout pass while it wraps and is larger than 26px.
    private void shrinkTextToFit(final TextView textView) {
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so each call handles one layout pass; the
                // recursive call adds a new listener for the next pass.
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (textView.getLineCount() > 1) {
                    float textSize = textView.getTextSize();
                    // Example: a wrapping 32px text goes to 30, 28, then 26 over three passes; at
                    // 26 it stops shrinking and only forces a redraw and relayout.
                    if (textSize > 26) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 2);
                        shrinkTextToFit(textView);
                    } else {
                        textView.invalidate();
                        textView.requestLayout();
                    }

                }
            }
        });
    }

    private void parseData(JSONObject jsonObject) throws Exception {
        logger.debug("Parse data.");
        // With no items array nothing is posted, so the rows already on screen stay.
        JSONArray jsonArray = jsonObject.optJSONArray("items");
        if (jsonArray != null) {
            List<ExamInfo> parsed = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject throws if an element is not an object, and the exception goes to
                // the caller.
                JSONObject itemObject = jsonArray.getJSONObject(i);
                ExamInfo item = new ExamInfo();
                // buildItems reads these fields back by the same setter names, including the
                // qualitativeResult check. Keep the key-to-setter pairing in step with it.
                item.setId(itemObject.optString("id"))
                        .setChineseName(itemObject.optString("chineseName"))
                        .setCheckingTime(itemObject.optLong("checkingTime"))
                        .setEnglishName(itemObject.optString("englishName"))
                        .setQualitativeResult(itemObject.optString("qualitativeResult"))
                        .setQuantitativeResult(itemObject.optString("quantitativeResult"))
                        .setReference(itemObject.optString("reference"))
                        .setUnit(itemObject.optString("unit"));
                parsed.add(item);
                // Only the first item sets checkTime; with times 100 and 200 the report time is
                // 100.
                if (i == 0) {
                    checkTime = item.getCheckingTime();
                }
            }
            // The list is posted rather than drawn here because this method also runs on the fetch
            // thread.
            dataHandler.obtainMessage(0, parsed).sendToTarget();
        }
    }


    private void fetchInspection() {
        // The progress indicator is dismissed in dataHandler, so it is only cleared here when a
        // parse posts items.
        activity.showProgress(activity.getString(R.string.load_tips_loading));

        Runnable runnable = new Runnable() {
            private String inspectionId = "";

            @Override
            public void run() {
                // The id is taken when the thread starts, so it can later be compared with the
                // report selected by then.
                inspectionId = reportInfo.getId();
                Map<String, String> params = new HashMap<>();
                String url;
                // Circle consultations use a different endpoint and send the ids as inspectionId
                // and shareId instead of id and consultationId.
                if (activity.isCircle()) {
                    params.put("inspectionId", inspectionId);
                    params.put("shareId", activity.getConsultationId());
                    url = "https://api.service.example/app/consultation-circle/patient-info/inspection";
                } else {
                    params.put("id", inspectionId);
                    params.put("consultationId", activity.getConsultationId());
                    url = "https://api.service.example/app/consultation/patient-info/inspection";
                }
                // When this returns null, nothing more is sent from this method.
                JSONObject jsonObject = HttpRequester.requestJson(activity, "get", url, params, activity.progressHandler);

                if (jsonObject != null) {
                    try {
                        // getInt throws when the code key is missing, which leads to the 1002
                        // message below.
                        int code = jsonObject.getInt("code");
                        logger.debug("Get data result code is {}.", code);
                        // The result is applied and cached only if the same report is still selected
                        if (code == 0 && inspectionId.equals(reportInfo.getId())) {
                            parseData(jsonObject.getJSONObject("data").getJSONObject("inspection"));
                            EmrInfo emrInfo = new EmrInfo();
                            emrInfo.setConsultationId(activity.getConsultationId()).setPatientId(activity.getPatientId())
                                    .setEmrId(inspectionId).setType(2).setJson(jsonObject.getJSONObject("data").getJSONObject("inspection").toString());
                            // Deleting before inserting keeps a single stored copy per
                            // consultation, patient and report id.
                            SessionManager.getDataManager().getEmrDao().deleteByEmrId(activity.getConsultationId(), activity.getPatientId(), inspectionId);
                            SessionManager.getDataManager().getEmrDao().insert(emrInfo);
                        } else {
                            // Code 2007 is sent both for a nonzero result code and for a report
                            // that changed during the request.
                            activity.progressHandler.sendEmptyMessage(2007);
                        }
                    } catch (Exception ex) {
                        try {
                            // Any failure in parsing or storing sends 1002; a failure while
                            // sending that is ignored.
                            activity.progressHandler.sendEmptyMessage(1002);
                        } catch (Exception hex) {

                        }
                    }
                }
            }
        };
        // The request runs on its own thread so the network call does not block the looper that
        // handles the views.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    private void buildItems() {
        logger.debug("Build items.");
        // The container is rebuilt from scratch on every call, one inflated row per item.
        itemsContainer.removeAllViews();
        LayoutInflater inflater = activity.getLayoutInflater();
        for (int i = 0; i < items.size(); i++) {
            ExamInfo item = items.get(i);
            View view = inflater.inflate(R.layout.ml_emr_report_fragment_item, null);
            TextView name = (TextView) view.findViewById(R.id.txtName);
            TextView result = (TextView) view.findViewById(R.id.txtResult);
            TextView detail = (TextView) view.findViewById(R.id.txtDesc);
            ImageView arrow = (ImageView) view.findViewById(R.id.imgArrow);

            name.setText(item.getChineseName());
            // The quantitative result and unit are joined with one space.
            result.setText(item.getQuantitativeResult() + " " + item.getUnit());
            shrinkTextToFit(result);
            detail.setText(item.getReference());
            arrow.setVisibility(View.VISIBLE);
            // "h" gets a red up arrow, "l" a green down arrow, and any other value hides the arrow
            // and uses dark text.
            if ("h".equals(item.getQualitativeResult())) {
                arrow.setImageResource(R.drawable.red_up_arrow);
                result.setTextColor(0xFFFF0000);
            } else if ("l".equals(item.getQualitativeResult())) {
                arrow.setImageResource(R.drawable.greed_down_arrow);
                result.setTextColor(0xFF2FC003);
            } else {
                arrow.setVisibility(View.GONE);
                result.setTextColor(0xFF252525);
            }
            itemsContainer.addView(view);
        }
    }

    /**
     * Every view and the activity reference become null, so any later call that uses them throws.
     */
    protected void clearUi() {
        logger.debug("Clear UI.");
        this.reportInfo = null;
        activity = null;
        if (itemsContainer != null) {
            itemsContainer.removeAllViews();
            itemsContainer = null;
        }
        timeText = null;
        if (items != null) {
            items.clear();
            items = null;
        }
        this.scrollView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearUi();
    }

    /**
     * checkTime is reset so an earlier report's time is not shown. Any stored copy is parsed before
     * the network fetch starts, and is drawn while it runs. A stored copy that cannot be parsed is
     * only printed.
     */
    public void setReportInfo(ExamStatus report) {
        reportInfo = report;
        this.checkTime = 0l;
        logger.debug("Load data.Name is {} and id is {}.", reportInfo.getName(), reportInfo.getId());
        if (items == null) {
            items = new ArrayList<>();
        }
        // The lookup is keyed by consultation, patient and report id, and only the first stored
        // row is used.
        List<EmrInfo> list = SessionManager.getDataManager().getEmrDao().findByIds(activity.getConsultationId(), activity.getPatientId(), reportInfo.getId());
        if (list.size() > 0) {
            EmrInfo emrInfo = list.get(0);
            try {
                JSONObject jsonObject = new JSONObject(emrInfo.getJson());
                parseData(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The fetch starts even when a stored copy was shown, so the rows may be drawn twice for
        // one report.
        fetchInspection();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        logger.debug("User visible hint.Status is {}.", isVisibleToUser);
    }
}
