/*
 * Loads one electronic record for a consultation and shows it either in a WebView or as a
 * downloaded document that an external viewer opens. loadConsultation stores the consultation and
 * calls fetchEmr, which requests the record on a new thread and passes the "emr" object to
 * parseData. parseData fills the shared fields type, contentPath and recordTime. Non-HTML content
 * is first downloaded and contentPath is switched to the local copy. webHandler then lays out the
 * view and chains to infoHandler for the title and icon. The screen button and handleKeyDown
 * switch between portrait and landscape full screen through setPortrait and setFullScreen, and
 * onDestroy releases views and the host.
 */
package com.ralvilin.doctor.activity.consultation_info.view.emr.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.bean.detail.ExamStatus;
import com.ralvilin.doctor.activity.consultation_info.view.emr.EMRActivity;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.utils.http.HttpSession;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The view fields are bound in onCreateView. The record fields are written on fetchEmr's worker
 * thread and read in the two handlers. loadConsultation should therefore run only after the view
 * exists and a host is known.
 */
public class EMRFragment extends Fragment {

    /**
     * Set by the one-argument constructor or by onAttach. clearUi sets it back to null, after
     * which any code that uses it throws; the catch blocks that wrap that code log or ignore the
     * error.
     */
    EMRActivity activity;

    private TextView timeText;

    private LinearLayout htmlLayout;

    private WebView webView;

    private Button openButton;

    ImageView screenImage;

    private RelativeLayout guideLayout;

    private Button knowButton;

    private TextView titleText;

    private ImageView otherImage;

    private LinearLayout otherLayout;

    private ExamStatus consultation;

    /**
     * Static, so it is shared by every instance. Any inflated layout sets it true, and any
     * instance's onDestroy sets it false.
     */
    public static boolean viewCreated = false;

    private boolean portraitFlag = true;

    /**
     * True from the moment the screen button requests landscape until setPortrait runs. It decides
     * which way the button toggles and whether back is taken by handleKeyDown.
     */
    boolean isLand = false;

    boolean backPressed = false;

    boolean portraitMode = true;

    private String htmlPath;

    /**
     * "HTML" selects the WebView path. Any other value, including the empty string optString
     * returns when the key is missing, selects the download path.
     */
    private String type;

    /**
     * A value of zero or less makes webHandler show the "unknown" text instead of a formatted
     * time.
     */
    private long recordTime;

    /**
     * Starts as the "content" value from the response and is replaced by the local cache path
     * after a download is queued. The handlers and the open button look for extensions in it by
     * substring.
     */
    String contentPath;

    private String cacheDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/ml_home/cache_html/";

    static Logger logger = LoggerFactory.getLogger(EMRFragment.class);

    /**
     * Used when the host creates the fragment directly. The no-argument constructor below leaves
     * activity for onAttach to fill in.
     */
    public EMRFragment(EMRActivity activity) {
        this.activity = activity;
    }

    public EMRFragment() {
    }

    @Override
    public void onAttach(android.app.Activity host) {
        super.onAttach(host);
        // Only fills activity when it is still null, so a host passed to the constructor is kept.
        // A host that is not an EMRActivity leaves it null.
        if (activity == null && host instanceof EMRActivity) {
            activity = (EMRActivity) host;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        logger.debug("User visible hint.Status is {}.", isVisibleToUser);
    }

    /**
     * Messages sent from the worker thread are handled on the looper thread the fragment was built
     * on, so the views change there. The work runs after super.dispatchMessage. A name like
     * "report.docx" already matches the ".doc" test. A path with neither extension keeps the
     * layout's default icon, and a null consultation after clearUi ends in the logged catch.
     */
    private Handler infoHandler = new Handler() {

        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            try {
                activity.getSubTitleView().setText(consultation.getName());
                titleText.setText(consultation.getName());
                if (contentPath.toLowerCase().contains(".doc") || contentPath
                        .toLowerCase().contains(".docx")) {
                    otherImage.setImageResource(
                            R.drawable.doc_icon);
                } else if (contentPath.toLowerCase().contains(".pdf")) {
                    otherImage.setImageResource(
                            R.drawable.pdf_icon);
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    };

    /**
     * Posted by parseData once contentPath points at something showable. After the HTML or
     * non-HTML layout is chosen, it always posts infoHandler and dismisses the progress. An
     * exception thrown earlier skips both, and the progress stays on screen.
     */
    private Handler webHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            try {
                if ("HTML".equals(type)) {
                    // createInstance must run before CookieSyncManager.getInstance, which throws
                    // otherwise. The session cookie is set for contentPath before loadUrl, so the
                    // page request carries HttpSession.cookie.
                    CookieSyncManager.createInstance(getActivity());
                    android.webkit.CookieManager
                            .getInstance()
                            .setCookie(
                                    contentPath, HttpSession.cookie);
                    CookieSyncManager.getInstance().sync();
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setUseWideViewPort(true);// 设置是否应该自动缩放浏览器的布局以适应屏幕（例如，通过改变所使用的显示的zoom和视口的WebView的后缩放内容meta标签）。默认为flase
                    webSettings.setSupportZoom(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setDisplayZoomControls(false);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setDefaultTextEncodingName("utf-8");
                    webSettings.setCacheMode(
                            WebSettings.LOAD_DEFAULT);// 设置缓冲的模式
                    // This controls whether all of the Web Storage APIs are enabled or disabled
                    // 这个将确定是否为所有的HTML5相关的API开启Web存储功能或关闭
                    webSettings.setDomStorageEnabled(true);
                    webSettings.setAllowFileAccess(true);
                    webSettings.setAppCacheEnabled(true);
                    // The TEXT_AUTOSIZING layout algorithm only exists from KitKat (API 19), so
                    // older devices keep the default layout.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webSettings
                                .setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                    }
                    webSettings.setJavaScriptEnabled(true);
                    webView.loadUrl(contentPath);
                    // With recordTime 0, as after loadConsultation when the response has no
                    // "recordTime", the text reads the record-time label, then ": ", then the
                    // unknown string.
                    if (recordTime > 0) {
                        timeText.setText(
                                getString(R.string.txt_emr_record_time) + ": "
                                        + Utils2.
                                        formatTimeMinute(
                                                recordTime));
                    } else {
                        timeText.setText(
                                getString(R.string.txt_emr_record_time) + ": "
                                        + getString(R.string.txt_unKnow));
                    }
                    timeText.setVisibility(View.VISIBLE);
                    htmlLayout.setVisibility(View.VISIBLE);
                    otherLayout.setVisibility(View.GONE);
                    screenImage.setVisibility(View.VISIBLE);
                    if (SessionManager.getSharedPrefs(getActivity())
                            .getBoolean("guide_emr_screen", true)) {
                        guideLayout.setVisibility(View.VISIBLE);
                        // The guide overlay swallows all touches until it is dismissed
                        guideLayout.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                        screenImage.setEnabled(false);
                        knowButton
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SessionManager.getSharedPrefs(
                                                        getActivity())
                                                .edit()
                                                .putBoolean(
                                                        "guide_emr_screen",
                                                        false).apply();
                                        guideLayout.setVisibility(View.GONE);
                                        screenImage.setEnabled(true);
                                        activity.showGuide();
                                    }
                                });
                    } else {
                        activity.showGuide();
                    }
                } else {
                    // Documents use the open-button layout, and the full-screen toggle is hidden
                    // because only the WebView can go full screen.
                    timeText.setVisibility(View.GONE);
                    htmlLayout.setVisibility(View.GONE);
                    otherLayout.setVisibility(View.VISIBLE);
                    screenImage.setVisibility(View.GONE);
                }
                infoHandler.sendEmptyMessage(0);
                activity.dismissProgress();
            } catch (Exception e) {
                logger.error("Exception.", e);
            }
        }
    };

    /**
     * Binds every view and listener the handlers use. The layout is inflated without attaching,
     * and the framework adds the returned view to container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        logger.debug("On create view.");
        View contentView =
                inflater.inflate(R.layout.ml_emr_emr_fragment, container, false);
        if (contentView != null) {
            viewCreated = true;
            timeText = (TextView) contentView.findViewById(R.id.txtTime);
            htmlLayout = (LinearLayout) contentView.findViewById(R.id.llHtml);
            webView = (WebView) contentView.findViewById(R.id.wvContent);
            openButton = (Button) contentView.findViewById(R.id.btnOpen);
            openButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The button only acts when contentPath names an existing file, so a path that
                    // stayed remote does nothing. A path with neither extension launches
                    // ACTION_VIEW with no data set.
                    File fileExist = new File(contentPath);
                    if (fileExist.exists()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (contentPath.toLowerCase().contains(".doc") || contentPath
                                .toLowerCase().contains(".docx")) {
                            intent.setDataAndType(Uri.fromFile(fileExist),
                                    "application/msword");
                        } else if (contentPath.toLowerCase().contains(".pdf")) {
                            intent.setDataAndType(Uri.fromFile(fileExist),
                                    "application/pdf");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            startActivity(
                                    intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, getString(
                                            R.string.tips_not_have_open_file),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            screenImage =
                    (ImageView) contentView.findViewById(R.id.imgScreen);
            // From portrait, swaps the icon to the part-screen image, requests landscape, sets the
            // full-screen window flags and hides the action bar. From landscape, setPortrait
            // undoes all of that.
            screenImage.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            logger.debug("On click button full.Is land: {}.", isLand);
                            backPressed = true;
                            try {
                                if (!isLand) {
                                    screenImage.setImageResource(
                                            R.drawable.emr_part_screen);
                                    getActivity().setRequestedOrientation(
                                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    isLand = true;
                                    portraitMode = false;
                                    setFullScreen(true);
                                    activity.setActionBarHidden(true);
                                } else {
                                    setPortrait();
                                }
                            } catch (Exception e) {
                                logger.error("Exception", e);
                            }
                        }
                    });
            guideLayout = (RelativeLayout) contentView.findViewById(R.id.rlGuideEmr);
            knowButton = (Button) contentView.findViewById(R.id.btnIKnow);
            otherLayout = (LinearLayout) contentView.findViewById(R.id.llOther);
            titleText = (TextView) contentView.findViewById(R.id.txtTitle);
            otherImage = (ImageView) contentView.findViewById(R.id.imgOther);
        }
        return contentView;
    }

    /**
     * setActionBarHidden has to run before clearUi sets activity to null. Its empty catch covers a
     * host that is already null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        viewCreated = false;
        try {
            activity.setActionBarHidden(false);
        } catch (Exception e) {
        }
        clearUi();
    }

    /**
     * Runs on fetchEmr's worker thread. optString and optLong give "" and 0 for missing keys, so
     * type "" takes the download branch.
     */
    private void parseData(JSONObject result) {
        logger.debug("Parse data.");
        try {
            type = result.optString("type");
            contentPath = result.optString("content");
            recordTime = result.optLong("recordTime");
            if ("HTML".equals(type)) {
                webHandler.sendEmptyMessage(0);
            } else {
                // Non-HTML records are downloaded and shown from the local copy
                logger.debug("Download path is {}.", contentPath);
                String fileName =
                        contentPath.substring(contentPath.lastIndexOf("/") + 1);
                int downloadId = activity.getDownloader().download(contentPath, "/ml_home/cache_file/",
                        fileName);
                // A negative id keeps contentPath remote and posts 1002 to the progress handler.
                if (downloadId < 0) {
                    // 1002 is the same code fetchEmr sends on any exception, so the host handles a
                    // failed download and a failed request alike. webHandler is not posted, and
                    // the layout is left as it was.
                    activity.progressHandler.sendEmptyMessage(1002);
                } else {
                    String localPath = activity.getDownloader().getFileCachePath(contentPath);
                    logger.debug("Local path is {}.", localPath);
                    contentPath = localPath;
                    webHandler.sendEmptyMessage(0);
                }
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * true sets FLAG_FULLSCREEN through the window attributes and adds FLAG_LAYOUT_NO_LIMITS.
     * false clears both flags the same two ways. A missing host activity ends in the logged catch.
     */
    private void setFullScreen(boolean on) {
        logger.debug("Full screen status is {}.", on);
        try {
            if (on) {
                WindowManager.LayoutParams attrs =
                        getActivity().getWindow().getAttributes();
                attrs.flags |=
                        WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getActivity().getWindow().setAttributes(attrs);
                getActivity().getWindow()
                        .addFlags(
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {
                WindowManager.LayoutParams attrs =
                        getActivity().getWindow().getAttributes();
                attrs.flags &=
                        (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().setAttributes(attrs);
                getActivity().getWindow()
                        .clearFlags(
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * setFullScreen(false) runs outside the try, so the window flags are cleared even when an
     * earlier step throws, for example when activity is already null.
     */
    final void setPortrait() {
        logger.debug("Screen portrait.");
        try {
            screenImage.setImageResource(R.drawable.emr_full_screen);
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isLand = false;
            portraitFlag = false;
            activity.setActionBarHidden(false);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        setFullScreen(false);
    }

    /**
     * showProgress runs on the calling thread, and the request and parsing run on a new thread. A
     * response with code 0 must hold data.emr. Any other code sends 2007 to the host's progress
     * handler, and a null result sends nothing from here.
     */
    private void fetchEmr() {
            activity.showProgress(activity.getString(R.string.load_tips_loading));
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        String url;
                        // Circle records send emrId and shareId; the other endpoint sends id and
                        // consultationId. Both use consultation.getId() as the record id.
                        if (activity.isCircle()) {
                            params.put("emrId", consultation.getId());
                            params.put("shareId", activity.getConsultationId());
                            url = "https://api.doctor-app.example/app/consultation-circle/patient-info/emr";
                        } else {
                            params.put("id", consultation.getId());
                            params.put("consultationId", activity.getConsultationId());
                            url =
                                    "https://api.doctor-app.example/app/consultation/patient-info/emr";
                        }
                        // The progress handler is passed in, so the requester can report to the
                        // host through it as well.
                        JSONObject result =
                                HttpRequester.requestJson(activity, "get", url, params,
                                        activity.progressHandler);
                        if (result != null) {
                            int code = result.getInt("code");
                            logger.debug("Get data result code is {}.", code);
                            if (code == 0) {
                                JSONObject data = result.getJSONObject("data");
                                JSONObject emr = data.getJSONObject("emr");
                                parseData(emr);
                            } else {
                                activity.progressHandler.sendEmptyMessage(2007);
                            }
                        }
                    } catch (Exception e) {
                        try {
                            activity.progressHandler.sendEmptyMessage(1002);
                        } catch (Exception e1) {
                        }
                    }
                }
            };
            new Thread(runnable).start();
    }

    /**
     * Destroys the WebView and drops the references. A later loadConsultation on this instance
     * throws at activity unless onAttach sets it again.
     */
    protected void clearUi() {
        logger.debug("Clear UI.");
        consultation = null;
        activity = null;
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
        openButton = null;
        timeText = null;
    }

    /**
     * ex must not be null, since its name and id are read for logging. recordTime is reset so an
     * earlier record's time is not shown if parseData does not set a new one.
     */
    public void loadConsultation(ExamStatus ex) {
        consultation = ex;
        recordTime = 0;
        logger.debug("Load data.Name is {} and id is {}.", consultation.getName(),
                consultation.getId());
        // For example, consultation id "12" and record id "34" give cacheDir + "12_34.html".
        htmlPath = cacheDir + activity.getConsultationId() + "_"
                + consultation.getId() + ".html";
        fetchEmr();
    }

    /**
     * Back in landscape restores portrait and returns false. Every other key or state returns
     * true, so the caller can tell when back was used only to leave full screen.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backPressed = true;
            logger.debug("On key down back.Is land: {}.", isLand);
            if (isLand) {
                setPortrait();
                return false;
            }
        }
        return true;
    }

}
