/*
 * Shows a web page in a WebView and exposes this activity to the page's scripts as "HttpAction",
 * so the page can open doctor pages, start consultations, read the session cookie, pick pictures,
 * share to WeChat and save images. onCreate reads the start URL from the "data" bundle and wires
 * the back and close buttons. On its first run only, onResume seeds the cookie, configures the
 * WebView, registers the bridge and clients and loads the page. MyClient keeps currentUrl up to
 * date, and most bridge methods compare its scheme and host with pageUrl before acting. Picked
 * pictures go through CheckPictureActivity and Luban compression back to the stored chooser
 * callback, while picture saving reports back through EventBus string events.
 */
package com.ralvilin.doctor.activity.ai;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepTwoActivity;
import com.ralvilin.doctor.activity.check_picture.CheckPictureActivity;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.activity.me.SelfDoctorPageActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpSession;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.text.StrBuilder;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.slf4j.Logger;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * BaseActivity supplies the logger, the action bar title and the releaseResources hook; this class
 * fills in the layout id, the activity and the logger through the overridden getters.
 */
public class MessagesUrlActivity extends BaseActivity {

    private WebView webView;
    private TextView closeButton;
    private LinearLayout rightLayout;

    /**
     * Set on the first onResume so the cookie, settings, bridge and clients are installed and the
     * page is loaded once per activity instance, not again on every return to the foreground.
     */
    private boolean initialized = false;
    /**
     * The start URL from the intent's "data" bundle under "url". It is "" when the key is absent
     * and stays null when the bundle is absent. It is both the origin reference for bridge calls
     * and the point at which back navigation leaves the activity.
     */
    private String pageUrl;

    /**
     * Only one of these two is expected to be waiting: fileCallback comes from the legacy
     * openFileChooser overloads and fileCallbacks from onShowFileChooser. answerFileChooser
     * answers and clears whichever is set, trying fileCallbacks first.
     */
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> fileCallbacks;

    /**
     * Set by savePic2Disc before it starts its worker thread and cleared by that thread on success
     * or failure. A second save request that arrives while one is running is ignored.
     */
    private boolean savingPicture = false;
    /**
     * Created lazily by checkWeChatReady and then reused by both share methods.
     */
    private IWXAPI wxApi;

    /**
     * Written by the WebViewClient callbacks and read by the bridge methods, which WebView runs on
     * its own thread rather than the UI thread, so the field is volatile to make the latest page
     * URL visible there.
     */
    private volatile String currentUrl;

    private boolean isPageOrigin(String url) {
        if (url == null || pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri current = Uri.parse(url);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(current.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(current.getHost());
    }

    /**
     * The do/while(false) serves as a block that can be left early with break. On the first call
     * the app id is chosen by app tag ("ucom" takes the tertiary id, "xxy" the secondary, any
     * other the primary) and registered. It returns false after a toast when WeChat is not
     * installed or the network check fails, and true otherwise.
     */
    private boolean checkWeChatReady() {
        boolean canShare = false;

        do {
            if (wxApi == null) {
                String currentTag = SessionManager.getAppTag();
                String appId = SessionManager.wxAppIdPrimary;

                switch (currentTag) {
                    case "ucom":
                        appId = SessionManager.wxAppIdTertiary;
                        break;
                    case "xxy":
                        appId = SessionManager.wxAppIdSecondary;
                        break;
                }

                wxApi = WXAPIFactory.createWXAPI(this, appId);
                wxApi.registerApp(appId);
            }

            // Installation is checked again on every call, even though wxApi is cached, because
            // the app can be removed while this activity is open.
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(this, getString(R.string.tips_install_wx), Toast.LENGTH_SHORT).show();
                canShare = false;
                break;
            }

            if (!KyUtils.networkStatusOK(this)) {
                logger.error("Network error.");
                Toast.makeText(this, getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
                break;
            }

            canShare = true;
        } while (false);

        return canShare;
    }

    /**
     * Gives the right-hand panel a fixed width of 88 dp and full height. It runs each time back
     * navigation reveals the close button. Any exception, for example after releaseResources has
     * cleared rightLayout, is logged and not thrown.
     */
    private void setLeftPanelWidth() {
        try {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils2.dpToPx(this, 88.0f), LinearLayout.LayoutParams.MATCH_PARENT);
            rightLayout.setLayoutParams(params);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_ai_messages;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    /**
     * Every link the page follows is loaded in this same WebView; returning true stops the system
     * from handing the URL to another app. Recording the URL when a page starts and when it
     * finishes makes the origin checks follow whichever page is showing.
     */
    private class MyClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Recorded at page start so that bridge calls made while the new page loads are
            // already judged against the new URL.
            currentUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            currentUrl = url;
        }
    }

    /**
     * Handles the page's alerts, title, app cache quota and file inputs. Every file-input entry
     * point stores its callback and opens the same picture picker.
     */
    private class WebChromeHandler extends WebChromeClient {
        /**
         * Replaces the WebView's own alert with a dialog titled with the app name for the current
         * tag. Returning true tells WebView that the alert is handled here, and the page's script
         * waits until OK calls result.confirm().
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            try {
                String currentTag = SessionManager.getAppTag();
                String backText;

                switch (currentTag) {
                    case "xxy":
                        backText = getString(R.string.app_name_xxy);
                        break;
                    case "ucom":
                        backText = getString(R.string.app_name_ucom);
                        break;
                    default:
                        backText = getString(R.string.app_name);
                        break;
                }

                AlertDialog.Builder b = new AlertDialog.Builder(MessagesUrlActivity.this);
                b.setTitle(backText);
                b.setMessage(message);
                b.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        result.confirm();
                    }
                });
                // The dialog cannot be dismissed by Back or an outside tap, because those paths
                // would never confirm the JsResult and the page would stay blocked.
                b.setCancelable(false);
                b.create();
                b.show();
            } catch (Exception e) {
                logger.error("Exception", e);
            }

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        /**
         * Grants twice the storage requested, so a request for 5 MB raises the quota to 10 MB.
         */
        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(requiredStorage * 2);
        }

        /**
         * The page title replaces the loading text that onCreate put in the action bar.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            logger.debug("Web title is {}.", title);

            try {
                setActionBarTitle(title);
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }

        /**
         * On API 21 and up, stores the multi-file callback and opens the picture picker. The
         * chooser params (accept types, capture) are not used. Returning true commits the activity
         * to answering the callback later, which onActivityResult does through answerFileChooser
         * on success, cancel or failure.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            logger.debug("Show file chooser.Version is 5.0");
            fileCallbacks = filePathCallback;
            checkPicture();
            return true;
        }

        // For Android < 3.0
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            // These openFileChooser overloads are not overrides and are picked up by older
            // WebViews by signature. Each stores the single-Uri callback, ignores the accept type
            // and capture hints, and opens the same picker.
            logger.debug("Open file chooser.Version is less than 3.0");
            fileCallback = valueCallback;
            checkPicture();
        }

        // For Android  >= 3.0
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
            logger.debug("Open file chooser.Version is 3.0");
            fileCallback = valueCallback;
            checkPicture();
        }

        //For Android  >= 4.1
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            logger.debug("Open file chooser.Version is 4.1");
            fileCallback = valueCallback;
            checkPicture();
        }
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Drops the close button reference and empties the right panel. The WebView itself is torn
     * down separately in onDestroy.
     */
    @Override
    protected void releaseResources() {
        closeButton = null;

        if (rightLayout != null) {
            rightLayout.removeAllViews();
            rightLayout = null;
        }
    }

    /**
     * If the WebView has history and its current URL equals pageUrl exactly, the activity is left;
     * otherwise it goes back one page. For example, with pageUrl ".../list", a back press on
     * ".../detail" returns to the list and shows the close button. The comparison is exact, so a
     * redirected or slightly different start URL takes the goBack branch instead.
     */
    @Override
    public void onBackPressed() {
        try {
            if (webView.canGoBack()) {
                if (webView.getUrl().equals(pageUrl)) {
                    super.onBackPressed();
                } else {
                    webView.goBack();
                    // Once the user has moved off the start page, the close button gives a one-tap
                    // exit however deep the history is.
                    closeButton.setVisibility(View.VISIBLE);
                    setLeftPanelWidth();
                }
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A placeholder title that stays until onReceivedTitle reports the page title.
        super.setActionBarTitle(getString(R.string.load_tips_loading));

        webView = (WebView) findViewById(R.id.wvContent);
        // The WebView is looked up here but configured and loaded only in onResume.
        Bundle inArgs = this.getIntent().getBundleExtra("data");

        if (inArgs != null) {
            pageUrl = inArgs.getString("url", "");
        }

        closeButton = (TextView) findViewById(R.id.txtClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The toolbar back area follows the same rules as onBackPressed, but calls finish()
        // directly instead of the default back handling.
        rightLayout = (LinearLayout) findViewById(R.id.llRight);
        ((LinearLayout) findViewById(R.id.llBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    if (webView.getUrl().equals(pageUrl)) {
                        finish();
                    } else {
                        webView.goBack();
                        closeButton.setVisibility(View.VISIBLE);
                        setLeftPanelWidth();
                    }
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * If doctorId + "_" + hospitalId equals the logged-in doctor's id, this opens
     * SelfDoctorPageActivity; otherwise it opens DoctorPageActivity with a display bundle and an
     * invite bundle. For example, doctorId "12" and hospitalId "7" give "12_7"; if that is the
     * user's own id, the page gets id "12". Any exception, such as a parse failure, is logged and
     * nothing opens.
     */
    @JavascriptInterface
    public void openDoctorPage(String hospitalId, String hospitalName, String doctorId, String doctorName, String iconUrl, String branch) {
        logger.debug("Open doctor page.Doctor id is {} and hospital id is {}.", doctorId, hospitalId);
        if (!isPageOrigin(currentUrl)) {
            return;
        }

        try {
            DoctorInfo doctorInfo = SessionManager.getUserProfile(this);
            String fullDoctorId = doctorId + "_" + hospitalId;

            if (doctorInfo != null && fullDoctorId.equals(doctorInfo.getDoctorId())) {
                Bundle data = new Bundle();
                // Keeps the part of the stored id before the first underscore, so "12_7" becomes
                // "12".
                data.putString("id", doctorInfo.getDoctorId().substring(0, doctorInfo.getDoctorId().indexOf("_")));
                data.putString("hospitalId", doctorInfo.getHospitalId());

                Intent intent = new Intent(MessagesUrlActivity.this, SelfDoctorPageActivity.class);
                intent.putExtra("data", data);
                startActivity(intent);

            } else {
                Bundle data = new Bundle();
                data.putString("id", doctorId);
                data.putString("hospitalId", hospitalId);
                data.putBoolean("IS_JUST_FINISH", true);
                data.putBoolean("IS_HIDE_REQUEST", true);

                Bundle data1 = new Bundle();
                data1.putBoolean("is_new", true);
                // saveId is built as hospital, department and doctor joined by underscores. For
                // example, hospital "7", first branch id "3" and doctor "12" give "7_3_12". With
                // no usable branch, the department part is "_ALL_DEPT", which gives
                // "7__ALL_DEPT_12" with a doubled underscore.
                StrBuilder builder = new StrBuilder();
                builder.append(hospitalId);
                builder.append("_");
                data1.putString("inviteHospitalId", hospitalId);

                // The page passes branch as a JSON array of BaseInfo objects. The parse result may
                // be null, which the next check handles.
                List<DoctorInfoBean.BaseInfo> branches = (List<DoctorInfoBean.BaseInfo>) JsonUtils2.parseJson(branch, new com.google.gson.reflect.TypeToken<List<DoctorInfoBean.BaseInfo>>() {
                }.getType());

                // Only the first branch decides the invited department and saveId, while the whole
                // list is stored on the contact bean.
                if (branch != null && branches != null && !branches.isEmpty() && branches.get(0) != null) {
                    builder.append(branches.get(0).id);
                    data1.putString("inviteDeptId", branches.get(0).id);
                } else {
                    builder.append("_ALL_DEPT");
                    data1.putString("inviteDeptId", "_ALL_DEPT");
                }

                builder.append("_");
                builder.append(doctorId);
                data1.putString("inviteDoctorId", doctorId);
                data1.putString("saveId", builder.toString());
                data1.putBoolean("from_contact", true);

                DoctorInfoBean info = new DoctorInfoBean();
                info.id = doctorId;
                info.name = doctorName;
                info.iconurl = iconUrl;
                info.depts = branches;
                // BaseInfo is an inner class of DoctorInfoBean, so creating it needs the enclosing
                // info instance.
                info.hospital = info.new BaseInfo();
                info.hospital.id = hospitalId;
                info.hospital.name = hospitalName;
                data1.putSerializable("contact", info);

                // The receiving page gets two bundles: "data" holds its display flags and "data_1"
                // holds the invite and contact details.
                Intent intent = new Intent(MessagesUrlActivity.this, DoctorPageActivity.class);
                intent.putExtra("data", data);
                intent.putExtra("data_1", data1);
                startActivity(intent);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Builds the same invite bundle, saveId and contact bean as the other-doctor branch of
     * openDoctorPage, but in a single "data" bundle, and opens AddConsultationStepTwoActivity. If
     * the target is the logged-in doctor, it only shows a toast.
     */
    @JavascriptInterface
    public void sendConsultation(String hospitalId, String hospitalName, String doctorId, String doctorName, String iconUrl, String branch) {
        logger.debug("Send consultation.Doctor id is {}.", doctorId);
        if (!isPageOrigin(currentUrl)) {
            return;
        }

        // The check uses the same "doctorId_hospitalId" form as the stored profile id, and the
        // toast tells the user they cannot send a consultation to themselves.
        if (SessionManager.getUserProfile(this).getDoctorId().equals(doctorId + "_" + hospitalId)) {
            Toast.makeText(this, "不能给自己发会诊哦~", Toast.LENGTH_SHORT).show();
        } else {
            Bundle data = new Bundle();
            data.putBoolean("is_new", true);
            StrBuilder builder = new StrBuilder();
            builder.append(hospitalId);
            builder.append("_");
            data.putString("inviteHospitalId", hospitalId);

            List<DoctorInfoBean.BaseInfo> branches = (List<DoctorInfoBean.BaseInfo>) JsonUtils2.parseJson(branch, new com.google.gson.reflect.TypeToken<List<DoctorInfoBean.BaseInfo>>() {
            }.getType());

            if (branch != null && branches != null && !branches.isEmpty() && branches.get(0) != null) {
                builder.append(branches.get(0).id);
                data.putString("inviteDeptId", branches.get(0).id);
            } else {
                builder.append("_ALL_DEPT");
                data.putString("inviteDeptId", "_ALL_DEPT");
            }

            builder.append("_");
            builder.append(doctorId);
            data.putString("inviteDoctorId", doctorId);
            data.putString("saveId", builder.toString());
            data.putBoolean("from_contact", true);

            DoctorInfoBean info = new DoctorInfoBean();
            info.id = doctorId;
            info.name = doctorName;
            info.iconurl = iconUrl;
            info.depts = branches;
            info.hospital = info.new BaseInfo();
            info.hospital.id = hospitalId;
            info.hospital.name = hospitalName;
            data.putSerializable("contact", info);
            data.putBoolean("IS_JUST_FINISH", true);

            Intent intent = new Intent(MessagesUrlActivity.this, AddConsultationStepTwoActivity.class);
            intent.putExtra("data", data);
            startActivity(intent);
        }
    }

    /**
     * Gives the page the app's HTTP session cookie string when the current page's scheme and host
     * match pageUrl; otherwise it logs a warning and returns "".
     */
    @JavascriptInterface
    public String getSessionId() {
        logger.debug("Get session id.");
        if (!isPageOrigin(currentUrl)) {
            logger.warn("Session id is not available for this page.");
            return "";
        }
        return HttpSession.cookie;
    }

    /**
     * Opens CheckPictureActivity with an empty preselected list and a selection limit, and its
     * result arrives in onActivityResult under request code 90. It is called both by the
     * file-chooser hooks and directly from the page.
     */
    @JavascriptInterface
    public void checkPicture() {
        logger.debug("Check pictures.");

        try {
            Intent intent = new Intent(MessagesUrlActivity.this, CheckPictureActivity.class);
            Bundle checkData = new Bundle();
            ArrayList<String> pictures = new ArrayList<>();

            checkData.putStringArrayList("lstPaths", pictures);
            // The limit is 9 on API 21 and up, where onShowFileChooser's callback takes a Uri
            // array, and 1 below that, where the legacy callback takes a single Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                checkData.putInt("CHECK_COUNT", 9);
            } else {
                checkData.putInt("CHECK_COUNT", 1);
            }
            intent.putExtra("data", checkData);

            startActivityForResult(intent, 90);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Shares a web page link with title, description and a thumbnail decoded from bitmapBase64.
     * toFriend true sends it to a chat session and false to the timeline. The transaction tag is
     * "webpage" followed by the current milliseconds.
     */
    @JavascriptInterface
    public void shareWechat(boolean toFriend, String url, String title, String description, String bitmapBase64) {
        logger.debug("Share wechat.Url is {}.", url);
        if (!isPageOrigin(currentUrl)) {
            return;
        }

        try {
            if (checkWeChatReady()) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = description;
                // This uses commons-codec's decoder on the string's bytes, while the picture
                // methods use android.util.Base64.
                msg.thumbData = org.apache.commons.codec.binary.Base64.decodeBase64(bitmapBase64.getBytes());

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = appendTimestamp("webpage");
                req.message = msg;
                req.scene = toFriend ? SendMessageToWX.Req.WXSceneSession
                        : SendMessageToWX.Req.WXSceneTimeline;

                wxApi.sendReq(req);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Shows the session-expired toast and broadcasts BroadcastActions.ACTION_EXIT.
     */
    @JavascriptInterface
    public void returnLogin() {
        logger.debug("Return login.");
        if (!isPageOrigin(currentUrl)) {
            return;
        }

        Toast.makeText(this, getString(R.string.tips_session_expired_exception), Toast.LENGTH_SHORT).show();

        Intent msg = new Intent(BroadcastActions.ACTION_EXIT);
        sendBroadcast(msg);
    }

    /**
     * The first resume does all of the WebView setup; the initialized flag makes later resumes
     * skip it.
     */
    @SuppressLint({"JavascriptInterface"})
    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (!initialized) {
                initialized = true;

                // Fallbacks in case onCreate left the view or the start URL unset.
                if (webView == null) {
                    webView = (WebView) findViewById(R.id.wvContent);
                }

                if (pageUrl == null) {
                    Bundle inArgs = MessagesUrlActivity.this.getIntent().getBundleExtra("data");

                    if (inArgs != null) {
                        pageUrl = inArgs.getString("url", "");
                    }
                }

                // The session cookie is written for the API host before the first load, so the
                // page's first request already carries it. CookieSyncManager must be created
                // before sync() is used on older platforms.
                CookieSyncManager.createInstance(this);
                CookieManager cm = CookieManager.getInstance();
                cm.setCookie("https://api.clinic.example/", HttpSession.cookie);
                CookieSyncManager.getInstance().sync();

                WebSettings settings = webView.getSettings();
                settings.setUseWideViewPort(true);
                settings.setSupportZoom(true);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setLoadWithOverviewMode(true);
                settings.setDefaultTextEncodingName("utf-8");
                // LOAD_NO_CACHE makes every load go to the network, so the page always reflects
                // current server data.
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Compatibility mode lets an HTTPS page load some HTTP subresources, which
                    // newer platforms block by default.
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                }
                settings.setJavaScriptEnabled(true);
                // Every @JavascriptInterface method of this activity can be called from the page
                // as HttpAction.methodName(...).
                webView.addJavascriptInterface(this, "HttpAction");

                WebChromeHandler webChrome = new WebChromeHandler();
                webView.setWebChromeClient(webChrome);

                WebViewClient client = new MyClient();
                webView.setWebViewClient(client);

                // Set before loadUrl so that bridge calls made before onPageStarted fires are
                // judged against the start URL.
                currentUrl = pageUrl;
                webView.loadUrl(pageUrl);
                webView.requestFocusFromTouch();
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Handles only request code 90. If it returns OK with paths, the pictures are compressed and
     * sent to the chooser; if it returns OK with an empty list, or returns anything else, the
     * chooser gets null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 90) {
            logger.debug("Check pictures success.");

            // When the result is OK, the picker is expected to return its list under "data" →
            // "lstPaths".
            final Bundle bundle = data.getBundleExtra("data");
            if (bundle != null) {
                final List<String> paths = bundle.getStringArrayList("lstPaths");
                logger.debug("Check pictures size is {}.", paths.size());

                if (paths.size() > 0) {
                    // Compression runs on a new thread started here; Luban's callbacks then call
                    // answerFileChooser when they finish.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Files below the ignoreBy threshold of 100 are left as they are,
                                // and the compressed copies go to ml_home/cache_image on external
                                // storage.
                                Luban.with(MessagesUrlActivity.this)
                                        .load(paths)
                                        .ignoreBy(100)
                                        .setTargetDir(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ml_home/cache_image/")
                                        .setCompressListener(new OnCompressListener() {

                                            // Listener state shared across callbacks: index counts
                                            // the successes, uris fills in callback order for the
                                            // multi-file callback, and lastUri holds the most
                                            // recent file for the single-Uri callback.
                                            int index = 0;
                                            JSONArray compressedPaths = new JSONArray();
                                            Uri[] uris = new Uri[paths.size()];
                                            Uri lastUri;

                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onSuccess(File file) {
                                                logger.debug("Compress path is {}.", file.getPath());

                                                uris[index] = Uri.fromFile(file);
                                                lastUri = Uri.fromFile(file);
                                                index++;
                                                compressedPaths.put(file.getAbsolutePath());

                                                // The chooser is answered once, only after every
                                                // picture has reported success. With 3 paths, that
                                                // happens on the third onSuccess.
                                                if (paths.size() == index) {
                                                    logger.debug("Compress finished.");

                                                    answerFileChooser(uris, lastUri);
                                                }
                                            }

                                            // A failure answers the chooser with null. Because the
                                            // failed file never increments index, the success
                                            // branch will not reach paths.size() afterwards.
                                            @Override
                                            public void onError(Throwable throwable) {
                                                logger.error("Exception", throwable);
                                                answerFileChooser(null, null);
                                            }
                                        }).launch();
                            } catch (Exception e) {
                                logger.error("Exception", e);
                            }
                        }
                    };
                    new Thread(r).start();
                } else {
                    // Answering with null releases the page's file input, so it can open a chooser
                    // again.
                    answerFileChooser(null, null);
                }
            }
        } else if (requestCode == 90) {
            answerFileChooser(null, null);
        }
    }

    /** Hands the chosen files to the waiting callback, or null when the choice is cancelled, and drops it. */
    private void answerFileChooser(Uri[] uris, Uri uri) {
        // At most one callback is answered, and the callback is cleared after its single use.
        if (fileCallbacks != null) {
            fileCallbacks.onReceiveValue(uris);
            fileCallbacks = null;
        } else if (fileCallback != null) {
            fileCallback.onReceiveValue(uri);
            fileCallback = null;
        }
    }

    /**
     * Decodes picBase64 into a Bitmap and shares it as an image message, to a chat session when
     * toFriend is true or to the timeline when it is false. Exceptions are printed, not logged.
     */
    @JavascriptInterface
    public void sharePic2Wechat(boolean toFriend, String picBase64) {
        logger.debug("sharePic2Wechat friend:{} , picBase64:{}", toFriend, picBase64);
        if (!isPageOrigin(currentUrl)) {
            return;
        }

        try {
            if (checkWeChatReady()) {
                byte[] decodeBytes = Base64.decode(picBase64, Base64.DEFAULT);
                Bitmap shareBitmap = BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.length);
                WXImageObject imgObj = new WXImageObject(shareBitmap);
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = appendTimestamp("img");
                req.message = msg;
                req.scene = toFriend ? SendMessageToWX.Req.WXSceneSession
                        : SendMessageToWX.Req.WXSceneTimeline;
                wxApi.sendReq(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the page origin and the savingPicture flag, then decodes and writes the image on a
     * worker thread. The result comes back to the UI thread as an EventBus string handled by
     * onEventMainThread.
     */
    @JavascriptInterface
    public void savePic2Disc(final String picBase64) {
        if (!isPageOrigin(currentUrl)) {
            return;
        }
        if (savingPicture) {
            logger.debug("savePic2Disc doing");
            return;
        }
        logger.debug("savePic2Disc:", picBase64);
        savingPicture = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] decodeBytes = Base64.decode(picBase64, Base64.DEFAULT);
                    Bitmap shareBitmap = BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.length);
                    // The picture folder under external storage is created on first use.
                    File fileDir = new File(Environment.getExternalStorageDirectory(),
                            "/ml_home/picture/");
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }

                    // The file name uses hyphens in place of colons, so it stays a valid file name
                    // on common filesystems.
                    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.CHINA);
                    String fileName = dateformat.format(new Date()) + ".jpg";

                    File file = new File(fileDir, fileName);
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        shareBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                    // 发送通知
                    EventBus.getDefault().post("savePic2Disc_success_" + file.getAbsolutePath());

                    //保存图片后发送广播通知更新数据库
                    MessagesUrlActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(file)));
                    // The flag is cleared only after the event is posted and the scan is
                    // requested, so a new save cannot start before the previous one has fully
                    // reported.
                    savingPicture = false;
                } catch (Exception e) {
                    savingPicture = false;
                    EventBus.getDefault().post("savePic2Disc_fault");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Turns savePic2Disc's events into toasts. On success, the "savePic2Disc_success_" prefix is
     * swapped for the label "保存路径:" (save path) followed by the file path; on failure, "保存失败"
     * (save failed) is shown. Any other string is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String value) {
        String prefix = "savePic2Disc_success_";
        if (value.contains(prefix)) {
            value = value.replace(prefix, "保存路径:");
            Toast.makeText(this, value, Toast.LENGTH_LONG).show();
        } else if ("savePic2Disc_fault".equals(value)) {
            value = "保存失败";
            Toast.makeText(this, value, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 填充时间戳
     */
    private String appendTimestamp(String value) {
        // A null value gives only the millisecond count; otherwise the count is appended, so "img"
        // becomes "img" followed by the digits. The result serves as the share request's
        // transaction tag.
        if (value == null) {
            value = String.valueOf(System.currentTimeMillis());
        } else {
            value = value + System.currentTimeMillis();
        }
        return value;
    }

    /**
     * Stops and destroys the WebView before calling the superclass, and clears the field so the
     * destroyed view is no longer referenced.
     */
    @Override
    protected void onDestroy() {
        try {
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            webView = null;

            super.onDestroy();
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }
}
