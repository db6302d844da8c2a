/*
 * Shows a web page in a WebView and exposes this activity to the page's JavaScript under the name
 * "HttpAction", so the page can pick and upload pictures, open doctor pages, start a consultation,
 * save or share images through WeChat, and report an expired session. onCreate reads the URL from
 * the launch bundle and wires the back and close buttons. The first onResume sets the session
 * cookie, configures the WebView, installs the chrome and view clients and loads the page. A
 * file-chooser request stores a pending callback and opens the picture picker with request code
 * 90; onActivityResult compresses the picks on a worker thread, then answerFileChooser delivers
 * them and clears the callback.
 */
package com.ralvilin.doctor.activity.discovery.view;

import android.annotation.SuppressLint;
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

import com.google.gson.reflect.TypeToken;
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
 * Laboratory url activity.<br/>
 * 网页界面
 */
public class LaboratoryUrlActivity extends BaseActivity {

    /**
     * Found in the layout in onCreate, with a fallback lookup in onResume; stopped, destroyed and
     * set to null in onDestroy.
     */
    private WebView webView;
    /**
     * Page loaded on first resume, read from the "url" key of the "data" bundle. Back navigation
     * finishes the activity once the current URL equals it, and its host decides which links stay
     * inside the WebView.
     */
    private String initialUrl;
    /**
     * Makes WebView setup and the first load run only on the first onResume, so coming back from
     * the picture picker or any other activity does not reload the page.
     */
    private boolean loaded = false;
    private String labId;
	/**
	 * Single-Uri callback from the older openFileChooser variants; it waits here until
	 * answerFileChooser answers it and clears it.
	 */
	private ValueCallback<Uri> fileCallback;
    /**
     * Array callback from onShowFileChooser; answerFileChooser checks it before fileCallback.
     */
    private ValueCallback<Uri[]> fileCallbacks;
    /**
     * Close button that finishes the activity; it is made visible once the user steps back through
     * the web history.
     */
    private TextView closeView;
    private LinearLayout rightContainer;

    /**
     * Callable from page script and from each chooser method of the chrome client; the result
     * comes back to onActivityResult under request code 90.
     */
    @JavascriptInterface
    public void checkPicture() {
        logger.debug("Check pictures.");
        try {
            Intent _intent = new Intent(this, CheckPictureActivity.class);
            Bundle _bundle = new Bundle();

            // Starts the picker with no preselected paths; the chosen paths come back under the
            // same "lstPaths" key.
            _bundle.putStringArrayList("lstPaths", new ArrayList<String>());
            // A count of 9 on Lollipop and later, where onShowFileChooser's array callback can
            // take several URIs, and 1 on earlier versions, where the callback takes a single Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _bundle.putInt("CHECK_COUNT", 9);
            } else {
                _bundle.putInt("CHECK_COUNT", 1);
            }
            _intent.putExtra("data", _bundle);

            // Request code 90 must match the check in onActivityResult, or the pending callback is
            // never answered.
            startActivityForResult(_intent, 90);
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    @Override
    protected void releaseResources() {
        closeView = null;
        if (rightContainer != null) {
            rightContainer.removeAllViews();

            rightContainer = null;
        }
    }

    /**
     * Routes the page's alerts, title, file-chooser requests and storage quota requests to this
     * activity.
     */
    private class LaboratoryChromeClient extends WebChromeClient {

        // 以应用名为标题显示js的alert，确认后通过JsResult.confirm()返回
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            try {
                // Default title; only the "xxy" and "ucom" app tags switch to their own app name,
                // and any other tag keeps this one.
                String _appName = getString(R.string.app_name);

                switch (SessionManager.getAppTag()) {
                    case "xxy":
                        _appName = getString(R.string.app_name_xxy);
                        break;

                    case "ucom":
                        _appName = getString(R.string.app_name_ucom);
                        break;
                }

                AlertDialog.Builder b = new AlertDialog.Builder(LaboratoryUrlActivity.this);

                b.setTitle(_appName).setMessage(message).setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming unblocks the script waiting on alert(); the dialog is not
                        // cancelable, so dismissing it always goes through this call.
                        result.confirm();
                    }
                });

                b.setCancelable(false);
                b.create();
                b.show();
            } catch (Exception ex) {
                logger.error("Exception", ex);
            }

            // True tells the WebView the alert is handled here, so it does not show its own
            // dialog.
            return true;
        }
		
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			
			logger.debug("Web title is {}.", title);
			try {
                // Replaces the loading text set in onCreate with the page's own title.
                setActionBarTitle(title);
			} catch (Exception ex) {
				logger.error("Exception", ex);
			}
		}

		/**
		 * 打开图片选择，结果回传给网页
		 */
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadFile, WebChromeClient.FileChooserParams fileChooserParams) {
			logger.debug("Show file chooser.Version is 5.0");
			// Returning true below commits to answering this callback; answerFileChooser does so
			// after the picker returns or is cancelled.
			fileCallbacks = uploadFile;
			
			checkPicture();
			
			return true;
		}
		/**
		 * 打开图片选择，结果回传给网页
		 */
		public void openFileChooser(ValueCallback<Uri> uploadFile) {
			logger.debug("Open file chooser.Version is less than 3.0");
			fileCallback = uploadFile;
			
			checkPicture();
		}

		/**
		 * 打开图片选择，结果回传给网页
		 */
		public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
			logger.debug("Open file chooser.Version is 3.0");
			fileCallback = uploadFile;
			
			checkPicture();
		}

		/**
		 * 打开图片选择，结果回传给网页
		 */
		public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
			logger.debug("Open file chooser.Version is 4.1");
			fileCallback = uploadFile;
			
			checkPicture();
		}

		@Override
		public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the required size; for example a need of 5 MB gets a 10 MB quota.
			quotaUpdater.updateQuota(requiredStorage * 2);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

	}

    @Override
    protected int getLayoutId() {
        return R.layout.ml_discovery_laboratory;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,

    final Intent data) {
        // Request code 90 with RESULT_OK compresses the chosen pictures; any other result for 90
        // answers the page with null, so its file input is not left waiting.
        super.onActivityResult(requestCode, resultCode, data);

        // choose select multi pictures
        if (resultCode == RESULT_OK && requestCode == 90) {
            logger.debug("Check pictures success.");
            // Reads the picker's result from the same "data" bundle and "lstPaths" key used by
            // checkPicture.
            Bundle _bundle = data.getBundleExtra("data");

            if (_bundle != null) {
                final ArrayList<String> paths = _bundle.getStringArrayList("lstPaths");

                logger.debug("Check pictures size is {}.", paths.size());

                if (paths.size() > 0) {
                    // Compression runs on a new thread, so file work stays off the main thread.
                    Runnable _runnable = new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Luban leaves files under 100 KB uncompressed and writes its
                                // output under ml_home/cache_image on external storage.
                                Luban.with(LaboratoryUrlActivity.this).load(paths).ignoreBy(100).setTargetDir(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ml_home/cache_image/").setCompressListener(new OnCompressListener() {
                                    // Listener state: index counts finished files, and uriArray
                                    // has one slot per chosen path.
                                    private int index = 0;
                                    private Uri[] uriArray = new Uri[paths.size()];
                                    private Uri lastUri;
                                    private JSONArray jsonPaths = new JSONArray();

                                    @Override
                                    public void onSuccess(File file) {
                                        logger.debug("Compress path is {}.", file.getPath());

                                        // Each success fills the next slot; with 3 picks the third
                                        // success makes index equal 3 and triggers delivery.
                                        // lastUri keeps the latest file for the single-Uri
                                        // callback.
                                        uriArray[index] = Uri.fromFile(file);
                                        lastUri = Uri.fromFile(file);
                                        index++;

                                        jsonPaths.put(file.getAbsolutePath());
                                        if (paths.size() == index) {
                                            logger.debug("Compress finished.");

                                            answerFileChooser(uriArray, lastUri);
                                        }
                                    }

                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        logger.error("Exception", e);
                                        // Any compression error answers the page with null instead
                                        // of partial results.
                                        answerFileChooser(null, null);
                                    }
                                }).launch();
                            } catch (Exception ex) {
                                logger.error("Exception", ex);
                            }
                        }
                    };
                    Thread _thread = new Thread(_runnable);
                    _thread.start();
                } else {
                    // An empty selection counts as a cancel.
                    answerFileChooser(null, null);
                }
            }
        } else if (requestCode == 90) {
            answerFileChooser(null, null);
        }

    }

    /** Hands the chosen files to the waiting callback, or null when the choice is cancelled, and drops it. */
    private void answerFileChooser(Uri[] uris, Uri uri) {
        if (fileCallbacks != null) {
            fileCallbacks.onReceiveValue(uris);
            fileCallbacks = null;
        } else if (fileCallback != null) {
            fileCallback.onReceiveValue(uri);
            fileCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // With web history, Back steps back unless the page is at initialUrl, where it leaves the
        // activity even if history remains.
        try {
            if (webView.canGoBack()) {
                if (webView.getUrl().equals(initialUrl)) {
                    super.onBackPressed();
                } else {
                    webView.goBack();
                    // After any in-page back step the close button appears, so the user can leave
                    // without walking back through every page.
                    closeView.setVisibility(View.VISIBLE);
                    setRightContainerWidth();
                }
            } else {
                super.onBackPressed();
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    private void setRightContainerWidth() {
        try {
            // Fixed width of 88 dp converted to pixels, full parent height.
            LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(Utils2.dpToPx(this, 88.0F), LinearLayout.LayoutParams.MATCH_PARENT);

            rightContainer.setLayoutParams(_params);
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Placeholder title until onReceivedTitle supplies the page's title.
        super.setActionBarTitle(getString(R.string.load_tips_loading));

        webView = findViewById(R.id.wvContent);

        Bundle _bundle = getIntent().getBundleExtra("data");

        if (_bundle != null) {
            // Defaults to an empty string when the key is missing; if the bundle is missing
            // entirely, initialUrl stays null and onResume tries again.
            initialUrl = _bundle.getString("url", "");
            labId = _bundle.getString("id", "");
        }

        closeView = findViewById(R.id.txtClose);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes immediately, whatever web history exists.
                finish();
            }
        });

        rightContainer = findViewById(R.id.llRight);

        LinearLayout _back = findViewById(R.id.llBack);

        _back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toolbar back follows the same rule as onBackPressed.
                if (webView.canGoBack()) {
                    if (webView.getUrl().equals(initialUrl)) {
                        finish();
                    } else {
                        webView.goBack();
                        closeView.setVisibility(View.VISIBLE);
                        setRightContainerWidth();
                    }
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        try {
            // The WebView is stopped and stripped before destroy and then nulled, so no handler
            // keeps working on a destroyed view.
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            webView = null;

            super.onDestroy();
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

	/** 保存网页图片至本地响应事件 */
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String picName) {
        if (picName.contains("savePic2Disc_success_")) {
            Toast.makeText(this, picName.replace("savePic2Disc_success_", "保存路径:"), Toast.LENGTH_LONG).show();
        } else if ("savePic2Disc_fault".equals(picName)) {
            Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show();
        }
    }

	@SuppressLint("JavascriptInterface")
    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Only the first resume gets past this check.
            if (loaded == false) {
                loaded = true;

                if (webView == null) {
                    webView = findViewById(R.id.wvContent);
                }

                if (initialUrl == null) {
                    Bundle _bundle = getIntent().getBundleExtra("data");

                    if (_bundle != null) {
                        initialUrl = _bundle.getString("url", "");
                    }
                }

                // The session cookie from HttpSession is set for the API host before any load, so
                // the page's requests carry the app session; sync pushes it to the store on older
                // platforms.
                CookieSyncManager.createInstance(this);
                CookieManager _cookieManager = CookieManager.getInstance();

                _cookieManager.setCookie("https://api.webapp.example/", HttpSession.cookie);
                CookieSyncManager.getInstance().sync();

                // webview基础属性配置
                WebSettings _webSettings = webView.getSettings();
                
                _webSettings.setUseWideViewPort(true);
                _webSettings.setSupportZoom(true);
                _webSettings.setBuiltInZoomControls(true);
                _webSettings.setDisplayZoomControls(false);
                _webSettings.setLoadWithOverviewMode(true);
                _webSettings.setDefaultTextEncodingName("utf-8");
                // Skips the cache, so each load fetches fresh content.
                _webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on, allows some http content inside https pages instead of
                    // blocking all of it.
                    _webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    _webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                }
                
                _webSettings.setJavaScriptEnabled(true);
                // Exposes this activity as window.HttpAction; from API 17 on, only its
                // @JavascriptInterface methods can be called from script.
                webView.addJavascriptInterface(this, "HttpAction");
                // 自定义WebChromeClient
                LaboratoryChromeClient _webChromeClient = new LaboratoryChromeClient();

                webView.setWebChromeClient(_webChromeClient);

                // 自定义WebViewClient
                WebViewClient _webViewClient = new WebViewClient() {

                    @Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Links to the initial URL's host, compared without case, or to the API
						// host load in this WebView. Any other link goes to an outside app through
						// ACTION_VIEW. If the initial URL has no host, only API-host links stay
						// inside.
						Uri _uri = Uri.parse(url);
						String _host = Uri.parse(initialUrl).getHost();
						if ((_host != null && _host.equalsIgnoreCase(_uri.getHost())) || "api.webapp.example".equalsIgnoreCase(_uri.getHost())) {
							webView.loadUrl(url);
						} else {
							try {
								// If no app can handle the link, the error is logged and the page
								// stays where it is.
								startActivity(new Intent(Intent.ACTION_VIEW, _uri));
							} catch (Exception ex) {
								logger.error("Exception", ex);
							}
						}
						// True in both branches, because this method already loaded or dispatched
						// the URL.
						return true;
					}
				};
                
				webView.setWebViewClient(_webViewClient);

                // 页面加载
                webView.loadUrl(initialUrl);
                // Gives the WebView touch focus, so page inputs can take keyboard input.
                webView.requestFocusFromTouch();
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }

    }

    @JavascriptInterface
    public String getSessionId() {
        logger.debug("Get session id.");
        // The same cookie value that onResume sets for the API host.
        return HttpSession.cookie;
    }

    @JavascriptInterface
    public void openDoctorPage(String hospid, String hospName, String doctorId, String doctorName, String doctorIconUrl, String myresourceProps) {
        logger.debug("Open doctor page.Doctor id is {} and hospital id is {}.", doctorId, hospid);

        try {
            DoctorInfo _profile = SessionManager.getUserProfile(this);
            String _doctorId = doctorId + "_" + hospid;

            if (_profile != null && _doctorId.equals(_profile.getDoctorId())) {
                Bundle _info = new Bundle();

                _info.putString("id", _profile.getDoctorId().substring(0, _profile.getDoctorId().indexOf("_")));
                _info.putString("hospitalId", _profile.getHospitalId());

                Intent _intent = new Intent(this, SelfDoctorPageActivity.class);

                _intent.putExtra("data", _info);

                startActivity(_intent);
            } else {
                Bundle _info = new Bundle();

                _info.putString("id", doctorId);
                _info.putString("hospitalId", hospid);
				_info.putBoolean("IS_JUST_FINISH", true);
				_info.putBoolean("IS_HIDE_REQUEST", true);
                Bundle consutlBundle = new Bundle();
                consutlBundle.putBoolean("is_new", true);
                StrBuilder strBuffer =new StrBuilder();
                strBuffer.append(hospid);
                strBuffer.append("_");
                consutlBundle.putString("inviteHospitalId", hospid);
                // myresourceProps holds a JSON list of departments; only the first one sets the
                // invited department.
                List<DoctorInfoBean.BaseInfo> data = JsonUtils2.fromJson(myresourceProps, new TypeToken<List<DoctorInfoBean.BaseInfo>>() {
                }.getType());
                if (myresourceProps!=null&&!data.isEmpty()&&data.get(0) != null) {
                    strBuffer.append(data.get(0).id);
                    consutlBundle.putString("inviteDeptId", data.get(0).id);
                } else {
                    strBuffer.append("_ALL_DEPT");
                    consutlBundle.putString("inviteDeptId", "_ALL_DEPT");
                }

                strBuffer.append("_");
                strBuffer.append(doctorId);
                consutlBundle.putString("inviteDoctorId", doctorId);
                // saveId is hospital_department_doctor, for example "3_7_12"; with no department
                // it becomes "3__ALL_DEPT_12", because "_ALL_DEPT" follows the separator.
                consutlBundle.putString("saveId", strBuffer.toString());
                DoctorInfoBean bean = new DoctorInfoBean();
                bean.id = doctorId;
                bean.name = doctorName;
                bean.iconurl = doctorIconUrl;
                bean.depts = data;
                bean.hospital = bean.new BaseInfo();
                bean.hospital.id = hospid;
                bean.hospital.name = hospName;
                consutlBundle.putSerializable("contact", bean);
				Intent _intent = new Intent(this, DoctorPageActivity.class);
				_intent.putExtra("data", _info);
				_intent.putExtra("data_1", consutlBundle);
                startActivity(_intent);
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    @JavascriptInterface
    public void returnLogin() {
        logger.debug("Return login.");

        // Shows the session-expired notice, then broadcasts ACTION_EXIT for the app's receivers to
        // act on.
        Toast.makeText(this, this.getString(R.string.tips_session_expired_exception), Toast.LENGTH_SHORT).show();
        sendBroadcast(new Intent(BroadcastActions.ACTION_EXIT));
    }

    /**
     * Allows one save at a time; it is reset on both the success and the failure path.
     */
    private boolean saving = false;

    @JavascriptInterface
    public void savePic2Disc(final String base64) {
        // A second request made while a save is running is dropped without any message to the
        // page.
        if (saving) {
            logger.debug("savePic2Disc doing");
            return;
        }
        logger.debug("savePic2Disc:", base64);
        saving = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream fos = null;
                    // Decodes the page's base64 image to a bitmap and saves it under
                    // ml_home/picture on external storage, creating the folder if it is missing.
                    byte[] buffer = Base64.decode(base64, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    File file = new File(Environment.getExternalStorageDirectory(), "/ml_home/picture/");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // The file name is the current time to the second in yyyy-MM-dd HH-mm-ss form,
                    // with a .jpg extension.
                    String filename = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.CHINA).format(new Date()) + ".jpg";
                    file = new File(file, filename);
                    fos = new FileOutputStream(file);
                    try {
                        // JPEG at quality 100; the stream is closed in finally even if compress or
                        // flush throws.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                    // Reports the full path to onEventMainThread, then asks the media scanner to
                    // index the new file.
                    EventBus.getDefault().post("savePic2Disc_success_" + file.getAbsolutePath());
                    sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    saving = false;
                } catch (Exception e) {
                    saving = false;
                    // Any failure in decoding or writing posts the fault string that
                    // onEventMainThread turns into a failure toast.
                    EventBus.getDefault().post("savePic2Disc_fault");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @JavascriptInterface
    public void sendConsultation(String hospid, String hospName, String doctorId, String doctorName, String doctorIconUrl, String myresourceProps) {
        logger.debug("Send consultation.Doctor id is {}.", doctorId);
        DoctorInfo _profile = SessionManager.getUserProfile(this);
        String _doctorId = doctorId + "_" + hospid;
        if (_profile.getDoctorId().equals(_doctorId)) {
            Toast.makeText(this, "不能给自己发会诊哦~", Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle consutlBundle = new Bundle();
        consutlBundle.putBoolean("is_new", true);
        StrBuilder strBuffer = new StrBuilder();
        strBuffer.append(hospid);
        strBuffer.append("_");
        consutlBundle.putString("inviteHospitalId", hospid);
        List<DoctorInfoBean.BaseInfo> data = JsonUtils2.fromJson(myresourceProps, new TypeToken<List<DoctorInfoBean.BaseInfo>>() {
        }.getType());
        if (myresourceProps!=null&&!data.isEmpty()&&data.get(0) != null) {
            strBuffer.append(data.get(0).id);
            consutlBundle.putString("inviteDeptId", data.get(0).id);
        } else {
            strBuffer.append("_ALL_DEPT");
            consutlBundle.putString("inviteDeptId", "_ALL_DEPT");
        }

        strBuffer.append("_");
        strBuffer.append(doctorId);
        consutlBundle.putString("inviteDoctorId", doctorId);
        consutlBundle.putString("saveId", strBuffer.toString());

        DoctorInfoBean bean = new DoctorInfoBean();
        bean.id = doctorId;
        bean.name = doctorName;
        bean.iconurl = doctorIconUrl;
        bean.depts = data;
        bean.hospital = bean.new BaseInfo();
        bean.hospital.id = hospid;
        bean.hospital.name = hospName;
        consutlBundle.putSerializable("contact", bean);
        consutlBundle.putBoolean("IS_JUST_FINISH",true);
        Intent intent = new Intent(this, AddConsultationStepTwoActivity.class);
        intent.putExtra("data", consutlBundle);
        startActivity(intent);
    }

    /**
     * Created lazily on the first share and kept for later ones.
     */
    private IWXAPI wxApi;

    /**
     * Picks the WeChat app id by app tag, with the primary id for any tag other than "xxy" or
     * "ucom", and creates and registers the API once. It then returns false with a toast if WeChat
     * is not installed or the network is down.
     */
    private boolean isWechatReady() {
        if (wxApi == null) {
            String wxAppId;

            switch (SessionManager.getAppTag()) {
                case "xxy":
                    wxAppId = SessionManager.wxAppIdSecondary;
                    break;
                case "ucom":
                    wxAppId = SessionManager.wxAppIdTertiary;
                    break;
                default:
                    wxAppId = SessionManager.wxAppIdPrimary;
                    break;
            }

            wxApi = WXAPIFactory.createWXAPI(this, wxAppId);
            wxApi.registerApp(wxAppId);
        }

        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, this.getString(R.string.tips_install_wx), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!KyUtils.networkStatusOK(this)) {
            logger.error("Network error.");

            Toast.makeText(this, this.getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();

            return false;
        }

        return true;
    }

    private String buildTransactionId(String type) {
        // Type followed by the current milliseconds, for example "img" plus the time; a null type
        // gives the milliseconds alone.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @JavascriptInterface
    public void sharePic2Wechat(boolean isShareFriend, String picBase64) {
        logger.debug("sharePic2Wechat friend:{} , picBase64:{}", isShareFriend, picBase64);

        try {
            if (isWechatReady()) {
                // base64转bitmap
                byte[] bis = Base64.decode(picBase64, Base64.DEFAULT);
                Bitmap image = BitmapFactory.decodeByteArray(bis, 0, bis.length);

                WXImageObject imgObj = new WXImageObject(image);

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                SendMessageToWX.Req _req = new SendMessageToWX.Req();

                _req.transaction = buildTransactionId("img");
                _req.message = msg;
                _req.scene = isShareFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

                wxApi.sendReq(_req);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void shareWechat(boolean isShareFriend, String betaUrl, String title, String desc, String imgBase64) {
        logger.debug("Share wechat.Url is {}.", betaUrl);

        try {
            if (isWechatReady()) {
                WXWebpageObject webPage = new WXWebpageObject();

                webPage.webpageUrl = betaUrl;

                WXMediaMessage msg = new WXMediaMessage(webPage);

                msg.title = title;
                msg.description = desc;

                // Uses the commons-codec decoder on the string's bytes rather than the Android
                // Base64 class used elsewhere in this activity.
                byte[] image = org.apache.commons.codec.binary.Base64.decodeBase64(imgBase64.getBytes());

                msg.thumbData = image;

                SendMessageToWX.Req _req = new SendMessageToWX.Req();

                _req.transaction = buildTransactionId("webpage");
                _req.message = msg;
                _req.scene = isShareFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

                wxApi.sendReq(_req);
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

}
