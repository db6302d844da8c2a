/*
 * Hosts one patient's medical-record viewer, swapping four fragments into one container for record
 * pages, reports, standing orders and stat orders. onCreate reads from the launch bundle the
 * starting page, the ordered record and report ids, their names and which order pages exist, then
 * shows the first page. The previous and next buttons walk the sequence standing order, stat
 * order, each record in list order, then each report, keeping the position in type and currentId.
 * When the patient is flagged with new records, a background request may clear that flag and write
 * the change to the local ward store. Public getters and progress methods expose state, each
 * fragment is built with a reference to this activity, and onDestroy releases references and logs
 * the time spent on screen.
 */
package com.ralvilin.doctor.activity.consultation_info.view.emr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.bean.detail.ExamStatus;
import com.ralvilin.doctor.activity.consultation_info.view.emr.fragment.EMRFragment;
import com.ralvilin.doctor.activity.consultation_info.view.emr.fragment.ReportFragment;
import com.ralvilin.doctor.activity.consultation_info.view.emr.fragment.StandingOrderFragment;
import com.ralvilin.doctor.activity.consultation_info.view.emr.fragment.StatOrderFragment;
import com.ralvilin.doctor.activity.main.bean.Patient2;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.ctrl.LoadingDialog;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.download.FileDownloader;
import com.ralvilin.doctor.task.c.LanguageManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.ToastUtils;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMRActivity extends FragmentActivity implements View.OnClickListener {

    private static Logger logger = LoggerFactory.getLogger(EMRActivity.class);
    /**
     * When true, clearReadPoint returns before any request; set from the bundle's IS_CIRCLE flag,
     * default false.
     */
    private boolean isCircle = false;

    /**
     * Built with the no-argument constructor on the thread creating the activity, so messages are
     * handled on the main looper; it is passed to HttpRequester, and each message shows a toast
     * for the error code carried in what and closes the progress dialog.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ToastUtils.showErrorCode(EMRActivity.this, msg.what);
            dismissProgress();
        }
    };

    private FragmentManager fragmentManager;

    private RelativeLayout actionBar;

    private ImageButton backButton;
    private ImageButton nextButton;
    private ImageButton preButton;
    private LinearLayout guideSwitchLayout;
    private ImageView guideSwitchImage;

    private TextView titleView;
    private TextView subTitleView;

    /**
     * One downloader per activity, created in onCreate and nulled by clearUi.
     */
    private FileDownloader downloader;

    /**
     * Each is created once in onCreate and reused on every page change; showCurrentPage swaps them
     * into the same container and then feeds them the new ExamStatus.
     */
    private EMRFragment emrFragment;
    private ReportFragment reportFragment;
    private StandingOrderFragment standingOrderFragment;
    private StatOrderFragment statOrderFragment;

    private LoadingDialog progressDialog;

    private String name;
    private String consultationId;
    private String patientId;
    /**
     * First ward matching consultationId in the local store, or null when none is found; patient
     * is the entry in it whose id equals patientId.
     */
    private Ward consultation;
    private Patient2 patient;

    // 1: EMR, 2: report, 3: standing order, 4: stat order
    private int type;

    /**
     * Id of the page on screen. Order pages are given the id that was current before switching to
     * them, since previousPage and nextPage only change it on record and report moves.
     */
    private String currentId;

    /**
     * Whether a standing order page (type 3) and a stat order page (type 4) exist; they sit before
     * the records in the page sequence.
     */
    private boolean hasStandingOrder;
    private boolean hasStatOrder;
    /**
     * Ids in page order; lookups use indexOf, which finds the first match, so a repeated id always
     * resolves to its first position.
     */
    private ArrayList<String> emrIds;
    private ArrayList<String> reportIds;
    // Names of the EMRs followed by the names of the reports
    private ArrayList<String> orderNames;

    /**
     * Set in onCreate and clearUi; their difference is the duration sent with the exit analytics
     * event.
     */
    private long startTime;
    private long endTime;

    /**
     * Overrides dispatchMessage rather than handleMessage, setting the title after the default
     * dispatch: what 0 gives the record title, 1 the report title and any other value the order
     * title, each formatted with the patient name. Sending through the handler queues the update
     * instead of setting the text at once.
     */
    private Handler titleHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            try {
                if (msg.what == 0) {
                    titleView.setText(String.format(getString(R.string.txt_patient_emr), name));
                } else if (msg.what == 1) {
                    titleView.setText(String.format(getString(R.string.txt_patient_report), name));
                } else {
                    titleView.setText(String.format(getString(R.string.txt_patient_order), name));
                }
            } catch (Exception e) {
                // Errors from formatting, or a null titleView when a queued message runs after
                // clearUi, are logged rather than thrown.
                logger.error("Exception.", e);
            }
        }
    };

    /**
     * Used for the first page shown in onCreate; page changes go through the two-argument form.
     */
    private void showFragment(Fragment fragment) {
        showFragment(fragment, true);
    }

    /**
     * Does nothing once clearUi has nulled fragmentManager; otherwise replaces whatever fragment
     * is in the emr_fragment container.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        if (null != fragmentManager) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.emr_fragment, fragment);

            if (!addToBackStack) {
                transaction.addToBackStack(null);
            }

            transaction.commit();

        }
    }

    /**
     * Maps type to a title code (1 to 0, 2 to 1, 3 and 4 to 2), queues the title change, swaps in
     * the matching fragment and hands it examStatus; a type outside 1 to 4 only queues the order
     * title.
     */
    private void showCurrentPage(ExamStatus examStatus) {
        titleHandler.sendEmptyMessage(type == 1 ? 0 : (type == 2 ? 1 : 2));
        if (type == 1) {
            showFragment(emrFragment, false);
            emrFragment.loadConsultation(examStatus);
        } else if (type == 2) {
            showFragment(reportFragment, false);
            reportFragment.setReportInfo(examStatus);
        } else if (type == 3) {
            showFragment(standingOrderFragment, false);
            standingOrderFragment.loadData(examStatus);
        } else if (type == 4) {
            showFragment(statOrderFragment, false);
            statOrderFragment.loadData(examStatus);
        }
    }

    /**
     * Stores FIRST_GUIDE_SWITCH as false so later showGuide calls keep the overlay hidden; apply
     * writes the preference asynchronously.
     */
    private void hideGuide() {
        SessionManager.getSharedPrefs(this).edit().putBoolean("FIRST_GUIDE_SWITCH", false).apply();
        guideSwitchLayout.setVisibility(View.GONE);
        guideSwitchImage.setVisibility(View.GONE);
    }

    /**
     * The flag defaults to true, so the guide overlay appears on every non-record entry until
     * hideGuide runs.
     */
    public void showGuide() {
        SharedPreferences sharedPrefs = SessionManager.getSharedPrefs(this);
        if (sharedPrefs.getBoolean("FIRST_GUIDE_SWITCH", true)) {
            guideSwitchLayout.setVisibility(View.VISIBLE);
            guideSwitchImage.setVisibility(View.VISIBLE);
        } else {
            guideSwitchLayout.setVisibility(View.GONE);
            guideSwitchImage.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onCreate only when the patient is flagged with new records.
     */
    private void clearReadPoint() {
        logger.debug("Clear read point.");

        if (isCircle) {
            return;
        }

        // The HTTP call runs on a plain thread, off the main thread.
        Runnable launchRunnable = new Runnable() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("consultationId", consultationId);
                params.put("patientId", patientId);
                params.put("type", "EMR");

                JSONObject objResult = HttpRequester.requestJson(
                        EMRActivity.this, "post", "https://api.medical-app.example/app/consultation/read-medias",
                        params, progressHandler);
                // A null result leaves the flag untouched; only code 0 clears hasNewEmr on the
                // matching patient and saves the ward through the ward DAO, so the local flag
                // changes only after the server reports success.
                if (null != objResult) {
                    try {
                        int code = objResult.getInt("code");
                        logger.debug("Clear read point result code is {}.", code);

                        if (0 == code) {
                            for (Patient2 patient : consultation.getPatients()) {
                                if (patient.getPatientId().equals(patientId)) {
                                    patient.setHasNewEmr(false);
                                }
                            }

                            consultation.setPatients(consultation.getPatients());
                            SessionManager.getDataManager().getWardDao().update(consultation);
                        }
                    } catch (JSONException e) {
                        logger.error("Clear read point JSON error.", e);
                    }
                }
            }
        };

        Thread launchThread = new Thread(launchRunnable);
        launchThread.start();
    }

    /**
     * The message is set only when a new dialog is built, so a later call with another message
     * reuses the old text until dismissProgress clears the dialog.
     */
    public void showProgress(String msg) {
        logger.debug("Start progress dialog.");

        if (null == progressDialog) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setMessage(msg);
        }

        progressDialog.show();
    }

    /**
     * GONE also frees the bar's layout space, unlike INVISIBLE.
     */
    public void setActionBarHidden(boolean isHidden) {
        if (isHidden) {
            actionBar.setVisibility(View.GONE);
        } else {
            actionBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onDestroy: drops view, fragment and helper references, dismisses any open
     * dialog, then sends one analytics event with the formatted start time, end time and their
     * difference; a JSONException skips the event.
     */
    protected void clearUi() {
        logger.debug("Clear UI.");

        fragmentManager = null;

        backButton = null;
        titleView = null;
        subTitleView = null;

        emrFragment = null;
        reportFragment = null;
        standingOrderFragment = null;
        statOrderFragment = null;
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        downloader = null;

        JSONObject map = new JSONObject();
        try {
            endTime = System.currentTimeMillis();
            map.put("进入时间", Utils2.formatDateTime(startTime));
            map.put("返回时间", Utils2.formatDateTime(endTime));
            map.put("处理时长", Utils2.formatDuration(endTime - startTime));
            EventTracker.getInstance().trackEventWithParams(App.getInstance(), "病历-返回", map);
        } catch (JSONException e) {
        }
    }

    /**
     * Does nothing when no dialog exists; nulling it makes the next showProgress build a fresh
     * dialog with its new message.
     */
    public void dismissProgress() {

        logger.debug("Stop progress dialog.");

        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public String getConsultationId() {
        return consultationId;
    }

    public String getPatientId() {
        return patientId;
    }

    /**
     * Returns null after clearUi has run.
     */
    public TextView getSubTitleView() {
        return subTitleView;
    }

    /**
     * Unregisters from ActivityManager, pairing the addActivity call in onCreate.
     */
    @Override
    public void finish() {
        logger.info("Finish activity.");
        super.finish();
        ActivityManager.getInstance().removeActivity(this);
    }

    /**
     * Returns null after clearUi has run.
     */
    public FileDownloader getDownloader() {
        return downloader;
    }

    public boolean isCircle() {
        return isCircle;
    }

    /**
     * Handles the three action bar buttons wired in onCreate; other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBtnBack:
                finish();
                break;

            case R.id.imgBtnPre:
                previousPage();
                break;

            case R.id.imgBtnNxt:
                nextPage();
                break;

            default:
                break;
        }
    }

    /**
     * Moves one step back in the sequence standing order, stat order, records, reports. From the
     * first record it goes to the stat order, or to the standing order if there is no stat order;
     * from the first report it goes to the last record, or to an order page when there are no
     * records; from the stat order it goes to the standing order. Where no earlier page exists, a
     * toast says this is the first page.
     */
    private void previousPage() {
        ExamStatus examStatus = new ExamStatus();
        int index = 0;
        switch (type) {
            case 1:
                index = emrIds.indexOf(currentId);
                if (index == 0) {
                    if (hasStatOrder || hasStandingOrder) {
                        if (hasStatOrder) {
                            examStatus.setName(getString(R.string.txt_stat_order));
                            type = 4;
                        } else {
                            examStatus.setName(getString(R.string.txt_standing_order));
                            type = 3;
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.tips_first_report), Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                    // With records [a, b, c] and b on screen (index 1), currentId becomes a and
                    // the name orderNames.get(0).
                    currentId = emrIds.get(index - 1);
                    examStatus.setId(currentId).setName(orderNames.get(index - 1));
                }
                // Order pages keep the record id still held in currentId.
                examStatus.setId(currentId).setType(type);
                showCurrentPage(examStatus);
                break;

            case 2:
                index = reportIds.indexOf(currentId);
                // Only with no records does the first report step back to an order page.
                if (emrIds.size() == 0 && index == 0) {
                    if (hasStatOrder) {
                        examStatus.setName(getString(R.string.txt_stat_order));
                        type = 4;
                    } else {
                        if (hasStandingOrder) {
                            examStatus.setName(getString(R.string.txt_standing_order));
                            type = 3;
                        } else {
                            Toast.makeText(this, getString(R.string.tips_first_report), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // With records [a, b] and reports [r, s], going back from r (index 0) lands on
                    // record b with orderNames.get(1); going back from s lands on r with
                    // orderNames.get(0 + 2).
                    if (index == 0) {
                        currentId = emrIds.get(emrIds.size() - 1);
                        type = 1;
                        examStatus.setName(orderNames.get(emrIds.size() - 1));
                    } else {
                        currentId = reportIds.get(index - 1);
                        examStatus.setName(orderNames.get(index - 1 + emrIds.size()));
                    }
                }
                examStatus.setId(currentId).setType(type);
                showCurrentPage(examStatus);
                break;

            case 3:
                Toast.makeText(this, getString(R.string.tips_first_report), Toast.LENGTH_SHORT).show();
                break;

            case 4:
                // The stat order goes back only to the standing order; without one it is the first
                // page.
                if (hasStandingOrder) {
                    examStatus.setName(getString(R.string.txt_standing_order));
                    type = 3;
                    examStatus.setId(currentId).setType(type);
                    showCurrentPage(examStatus);
                } else {
                    Toast.makeText(this, getString(R.string.tips_first_report), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Moves one step forward: standing order to stat order, an order page to the first record or,
     * with no records, the first report, each record to the next and the last record to the first
     * report. Past the last report, or with nothing after an order page or the last record, a
     * toast says this is the last page and the page does not change.
     */
    private void nextPage() {
        logger.debug("Next page.");
        ExamStatus examStatus = new ExamStatus();
        int index = 0;
        switch (type) {
            case 1:
                index = emrIds.indexOf(currentId);
                if (index == emrIds.size() - 1) {
                    if (reportIds.size() > 0) {
                        currentId = reportIds.get(0);
                        type = 2;
                        // orderNames.get(emrIds.size()) is the first report name, since report
                        // names follow record names; with two records it is index 2.
                        examStatus.setName(orderNames.get(emrIds.size()));
                    } else {
                        Toast.makeText(this, getString(R.string.tips_last_report), Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                    currentId = emrIds.get(index + 1);
                    examStatus.setName(orderNames.get(index + 1));
                }
                examStatus.setId(currentId).setType(type);
                showCurrentPage(examStatus);
                break;

            case 2:
                index = reportIds.indexOf(currentId);
                if (index == reportIds.size() - 1) {
                    Toast.makeText(this, getString(R.string.tips_last_report), Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    currentId = reportIds.get(index + 1);
                    // With two records, going from report 0 to report 1 reads orderNames.get(0 + 1
                    // + 2), that is index 3.
                    examStatus.setName(orderNames.get(index + 1 + emrIds.size()));
                    examStatus.setId(currentId).setType(type);
                    showCurrentPage(examStatus);
                }
                break;

            case 3:
                if (hasStatOrder) {
                    examStatus.setName(getString(R.string.txt_stat_order));
                    type = 4;
                } else {
                    // Without a stat order, the standing order is followed by the first record, or
                    // by the first report when there are no records.
                    if (emrIds.size() == 0) {
                        if (reportIds.size() > 0) {
                            currentId = reportIds.get(0);
                            type = 2;
                            examStatus.setName(orderNames.get(emrIds.size()));
                        } else {
                            Toast.makeText(this, getString(R.string.tips_last_report), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    } else {
                        currentId = emrIds.get(0);
                        type = 1;
                        examStatus.setName(orderNames.get(0));
                    }
                }
                examStatus.setId(currentId).setType(type);
                showCurrentPage(examStatus);
                break;

            case 4:
                if (emrIds.size() == 0) {
                    if (reportIds.size() > 0) {
                        currentId = reportIds.get(0);
                        type = 2;
                        examStatus.setName(orderNames.get(emrIds.size()));
                    } else {
                        Toast.makeText(this, getString(R.string.tips_last_report), Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                    currentId = emrIds.get(0);
                    type = 1;
                    examStatus.setName(orderNames.get(0));
                }
                examStatus.setId(currentId).setType(type);
                showCurrentPage(examStatus);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView, so the layout is inflated after the
        // language is set.
        LanguageManager.getInstance().applyLanguage(this);

        logger.info("Create activity.");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ml_emr_emr);

        // Registers this activity; finish removes it again.
        ActivityManager.getInstance().addActivity(this);

        // Start of the on-screen time reported by clearUi.
        startTime = System.currentTimeMillis();

        fragmentManager = getSupportFragmentManager();

        downloader = new FileDownloader();

        actionBar = (RelativeLayout) findViewById(R.id.rlActionBar);

        backButton = (ImageButton) findViewById(R.id.imgBtnBack);
        backButton.setOnClickListener(this);

        preButton = (ImageButton) findViewById(R.id.imgBtnPre);
        preButton.setOnClickListener(this);

        nextButton = (ImageButton) findViewById(R.id.imgBtnNxt);
        nextButton.setOnClickListener(this);

        guideSwitchLayout = (LinearLayout) findViewById(R.id.llGuideSwitch);
        guideSwitchLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideGuide();
            }
        });
        guideSwitchImage = (ImageView) findViewById(R.id.imgGuideSwitch);
        guideSwitchImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideGuide();
            }
        });

        titleView = (TextView) findViewById(R.id.txtTitle);

        subTitleView = (TextView) findViewById(R.id.txtSubTitle);

        // Without the data bundle nothing below runs: no page is shown, type stays 0, and the
        // navigation buttons then do nothing.
        Bundle bundleData = getIntent().getBundleExtra("data");
        if (null != bundleData) {

            name = bundleData.getString("name");

            consultationId = bundleData.getString("consultationId");
            patientId = bundleData.getString("patientId");

            // type picks the first page, 1 to 4; LST_EMR, LST_REPORT and LST_NAME must line up as
            // described on orderNames, since navigation looks names up by position.
            type = bundleData.getInt("type");
            emrIds = bundleData.getStringArrayList("LST_EMR");
            reportIds = bundleData.getStringArrayList("LST_REPORT");
            orderNames = bundleData.getStringArrayList("LST_NAME");
            hasStandingOrder = bundleData.getBoolean("HAS_STAND");
            hasStatOrder = bundleData.getBoolean("HAS_STAT");
            isCircle = bundleData.getBoolean("IS_CIRCLE", false);

            // Only the first matching ward is used; an empty result leaves consultation and
            // patient null and skips clearReadPoint.
            List<Ward> listConsultations = SessionManager.getDataManager().getWardDao().queryByConsultationId(consultationId);
            if (listConsultations.size() > 0) {
                consultation = listConsultations.get(0);
            }

            if (null != consultation) {
                // The loop variable shadows the patient field; the field is assigned explicitly,
                // and the null check after the loop reads the field.
                for (Patient2 patient : consultation.getPatients()) {
                    if (patient.getPatientId().equals(patientId)) {
                        this.patient = patient;
                        break;
                    }
                }
                if (null != patient) {
                    if (patient.isHasNewEmr()) {
                        clearReadPoint();
                    }
                }
            }

            // Built before the first page so showCurrentPage can reuse them for every later move.
            emrFragment = new EMRFragment(this);
            reportFragment = new ReportFragment(this);
            standingOrderFragment = new StandingOrderFragment(this);
            statOrderFragment = new StatOrderFragment(this);

            // id and item_name describe the starting page, and type selects which fragment
            // receives it.
            currentId = bundleData.getString("id");

            ExamStatus examStatus = new ExamStatus();
            examStatus.setId(currentId).setName(bundleData.getString("item_name")).setType(type);

            if (type == 1) {
                showFragment(emrFragment);
                emrFragment.loadConsultation(examStatus);
            } else {
                if (type == 2) {
                    showFragment(reportFragment);
                    reportFragment.setReportInfo(examStatus);
                } else if (type == 3) {
                    showFragment(standingOrderFragment);
                    standingOrderFragment.loadData(examStatus);
                } else if (type == 4) {
                    showFragment(statOrderFragment);
                    statOrderFragment.loadData(examStatus);
                }
            }

            // The title handler is sent 0 for EMR, 1 for report and 2 for order.
            titleHandler.sendEmptyMessage(type == 1 ? 0 : (type == 2 ? 1 : 2));

            // The switch guide is offered only when starting on a non-record page.
            if (type != 1) {
                showGuide();
            }
        }
    }

    /**
     * With the back key, finishes when EMRFragment.viewCreated is false or when the record
     * fragment's handleKeyDown returns true (&& binds tighter than ||); other keys, or a false
     * result, return false without calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isProcessed = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!EMRFragment.viewCreated ||
                    null != emrFragment && emrFragment.handleKeyDown(keyCode, event)) {
                finish();
                // Fragment references are dropped right after finish; onDestroy later clears the
                // rest.
                emrFragment = null;
                reportFragment = null;
                standingOrderFragment = null;
                statOrderFragment = null;
                isProcessed = true;
            }
        }

        return isProcessed;
    }

    @Override
    protected void onDestroy() {
        // super runs first, then clearUi releases references and logs the exit event.
        super.onDestroy();
        clearUi();
    }
}
