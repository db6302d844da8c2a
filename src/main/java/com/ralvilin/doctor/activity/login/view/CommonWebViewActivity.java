/*
 * Hosts a WebView that shows the app's user page, or a page named by the intent's "url" extra,
 * with the session cookie injected and this activity exposed to page JavaScript as "HttpAction".
 * All WebView setup and the first load happen once, on the first onResume. Page scripts call skip,
 * submit, skipLogin, skipHomePage and logout to leave for other screens, and getSessionId answers
 * only pages on the app host. A page file input goes through checkPicture to the picture picker
 * (request 90). onActivityResult compresses the picked images on a background thread and passes
 * the resulting Uris to whichever chooser callback is pending, through answerFileChooser.
 */
package com.ralvilin.doctor.activity.login.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.check_picture.CheckPictureActivity;
import com.ralvilin.doctor.activity.login.bean.LoginInfoBean;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.DateUtils;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpSession;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class CommonWebViewActivity extends BaseActivity {

	private static Logger logger = LoggerFactory.getLogger(CommonWebViewActivity.class);

	/**
	 * Url from the intent; when it is empty the default user page loads, the back button stays
	 * hidden and the back key behaves normally.
	 */
	private String url;
	private WebView webView;
	/**
	 * Pending file-chooser callbacks from the page; answerFileChooser answers at most one per call
	 * and clears it.
	 */
	private ValueCallback<Uri> singleFileCallback;
	private ValueCallback<Uri[]> multiFileCallback;
	/**
	 * Makes onResume run the WebView setup and first load only once per activity instance.
	 */
	private boolean pageLoaded = false;
	/**
	 * Written in onPageStarted and read by getSessionId, which page JavaScript calls on the
	 * WebView's bridge thread rather than the UI thread, hence volatile.
	 */
	private volatile String currentPageUrl;
	/**
	 * Message 88 reloads the default user page; this Handler is created with the activity, so it
	 * runs the reload on the main thread's looper.
	 */
	@SuppressLint("HandlerLeak")
	private Handler reloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 88) {
				webView.loadUrl("https://api.clinic.example/app/user/get-user-page");
			}
		}
	};

	@Override
	protected int getLayoutId() {

		return R.layout.layout_registe_webview;
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@JavascriptInterface
	public void checkPicture() {
		logger.debug("Check pictures.");
		try {
			Intent intent = new Intent(this, CheckPictureActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("lstPaths", new ArrayList<>());
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				bundle.putInt("CHECK_COUNT",1);
			}else{
				bundle.putInt("CHECK_COUNT",1);
			}
			intent.putExtra("data", bundle);
			startActivityForResult(intent, 90);
		} catch (Exception e) {
			logger.error("Exception", e);
		}
	}

	@Override
	protected void releaseResources() {

	}

	@JavascriptInterface
	public String getSessionId() {
		if (!isAppPage(currentPageUrl)) {
			return null;
		}
		return HttpSession.cookie;
	}

	private static boolean isAppPage(String pageUrl) {
		if (TextUtils.isEmpty(pageUrl)) {
			return false;
		}
		Uri page = Uri.parse(pageUrl);
		Uri app = Uri.parse("https://api.clinic.example/");
		return app.getScheme().equalsIgnoreCase(page.getScheme()) && app.getHost().equalsIgnoreCase(page.getHost());
	}

	@JavascriptInterface
	public void logout() {
		if (MainFragmentActivity.isForeground) {
			sendBroadcast(new Intent(BroadcastActions.ACTION_EXIT));
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick still answers the pending callback with null, so the page's
		// file input gets a result.
		if (resultCode != RESULT_OK && requestCode == 90) {
			answerFileChooser(null, null);
		}
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 90 :
					logger.debug("Check pictures success.");
					final Bundle bundle = data.getBundleExtra("data");
					if (bundle != null) {
						final ArrayList<String> paths = bundle.getStringArrayList("lstPaths");
						logger.debug("Check pictures size is {}.",paths.size());
						if (paths.size() > 0) {
							// Compress the picked pictures off the UI thread, then hand them to the page
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									try {
										// ignoreBy(100) is Luban's threshold in KB, and smaller
										// files are not compressed; output goes to
										// ml_home/cache_image under external storage.
										Luban.with(CommonWebViewActivity.this).load(paths).ignoreBy(100)
                                                .setTargetDir(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ml_home/cache_image/").setCompressListener(new OnCompressListener() {

											// Per-batch state: index counts finished files and
											// fills uris in the order they finish, and lastUri is
											// the newest file, which is the one given to a
											// single-file callback.
											private int index = 0;
											private Uri[] uris = new Uri[paths.size()];
											private Uri lastUri;
											private JSONArray jsonArray = new JSONArray();
                                            @Override
                                            public void onStart() {

                                            }

                                            @Override
											public void onError(Throwable e) {
												logger.error("Compress failed.", e);
												answerFileChooser(null, null);

											}

											@Override
											public void onSuccess(File file) {
												logger.debug("Compress path is {}.",file.getPath());
												uris[index] = Uri.fromFile(file);
												lastUri = Uri.fromFile(file);
												index++;
												jsonArray.put(file.getAbsolutePath());
												// Answers only after every path has produced a file;
												// e.g. with 3 paths, the third onSuccess makes index
												// 3 and sends all three Uris.
												if (paths.size() == index) {
													logger.debug("Compress finished.");
													answerFileChooser(uris, lastUri);
												}

											}
										}).launch();
									} catch (Exception e) {
										logger.error("Exception", e);
									}
								}
							};
							new Thread(runnable).start();
						} else {
							// An empty selection is answered like a cancel.
							answerFileChooser(null, null);
						}
					}
					break;
			}
		}
	}

	/** Hands the chosen files to the waiting callback, or null when the choice is cancelled, and drops it. */
	private void answerFileChooser(Uri[] uris, Uri uri) {
		// The multi-file callback is checked first; uri is used only when just the single-file
		// callback is pending.
		if (multiFileCallback != null) {
			multiFileCallback.onReceiveValue(uris);
			multiFileCallback = null;
		} else if (singleFileCallback != null) {
			singleFileCallback.onReceiveValue(uri);
			singleFileCallback = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only looks up the view; the rest of the setup waits for the first onResume, which needs
		// the intent url and the session cookie.
		webView = (WebView) findViewById(R.id.registe_webview);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key is swallowed when a url was passed, unless it is exactly the feedback page
		// string, so those pages close only through the back button wired in onResume.
		if (keyCode == KeyEvent.KEYCODE_BACK && !TextUtils.isEmpty(url) && !TextUtils.equals(url, "https://api.clinic.example//h5/user/feed-back")) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pageLoaded == false) {
			pageLoaded = true;
			// Copies the app session cookie into the WebView cookie store for the app host before
			// the first load, so page requests carry the session.
			CookieManager cm = CookieManager.getInstance();
			String key = "https://api.clinic.example/";
			cm.setCookie(key, HttpSession.cookie);
			CookieSyncManager.getInstance().sync();

			WebSettings settings = webView.getSettings();
			settings.setUseWideViewPort(true);
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setDisplayZoomControls(false);
			settings.setLoadWithOverviewMode(true);
			settings.setDefaultTextEncodingName("utf-8");
			// Every load comes from the network, not the cache.
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// On Lollipop and later the platform blocks mixed http/https content by default;
				// compatibility mode lets some of it through.
				settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
			settings.setJavaScriptEnabled(true);
			// Page JavaScript sees this activity as window.HttpAction; only its
			// @JavascriptInterface methods can be called.
			webView.addJavascriptInterface(this, "HttpAction");
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					// Keeps every navigation inside this WebView instead of passing links to
					// another app.
					view.loadUrl(request.getUrl().toString());
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
					// Records the url before the page loads, so getSessionId checks the page
					// actually shown.
					currentPageUrl = pageUrl;
					super.onPageStarted(view, pageUrl, favicon);
				}
			});
			FileChooserChromeClient chromeClient = new FileChooserChromeClient();
			webView.setWebChromeClient(chromeClient);

			url = getIntent().getStringExtra("url");
			if (!TextUtils.isEmpty(url)) {
				// The back button shows only when a url was passed, and it simply closes the page.
				findViewById(R.id.imgBtnBack).setVisibility(View.VISIBLE);
				findViewById(R.id.imgBtnBack).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
			webView.loadUrl(TextUtils.isEmpty(url) ? "https://api.clinic.example/app/user/get-user-page" : url);
			webView.requestFocusFromTouch();
		}
	}
	@JavascriptInterface
	public void skip() {
		SessionManager.getSharedPrefs(this).edit().putString("date", DateUtils.getCurrentDate()).putString("checkStatus", "NOT_CHECK").apply();
		SessionManager.loggedIn = true;
		SessionManager.checkStatus = "NOT_CHECK";

		Intent intent = new Intent(this, MainFragmentActivity.class);
		// REORDER_TO_FRONT brings an existing main activity forward instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Bundle bundle = new Bundle();
		intent.putExtra("data", bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * Sends every file-input request to checkPicture; the openFileChooser overloads are not
	 * overrides but are looked up by name on older platforms.
	 */
	private class FileChooserChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			logger.debug("Web title is {}.", title);
			try {
				// The page title becomes the action bar title; any failure is only logged.
				setActionBarTitle(title);
			} catch (Exception e) {
				logger.error("Exception", e);
			}
		}

		//	设置监听，扩充数据库的储存大小
		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded, long quota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the requested space each time the cache limit is hit; e.g. spaceNeeded
			// of 5 MB sets the quota to 10 MB.
			quotaUpdater.updateQuota(spaceNeeded * 2);
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			logger.debug("Show file chooser.Version is 5.0");
			// Returning true tells the WebView that this callback will be answered later, by
			// answerFileChooser.
			multiFileCallback = filePathCallback;
			checkPicture();
			return true;
		}

		// For Android 4.1
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType, String capture) {
			logger.debug("Open file chooser.Version is 4.1");
			// Older platforms pass a single-Uri callback, which is answered with lastUri.
			singleFileCallback = uploadMsg;
			checkPicture();
		}

		// For Android 3.0
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType) {
			logger.debug("Open file chooser.Version is 3.0");
			singleFileCallback = uploadMsg;
			checkPicture();
		}

		// For Android < 3.0
		public void openFileChooser(ValueCallback<Uri> uploadMsgs) {
			logger.debug("Open file chooser.Version is less than 3.0");
			singleFileCallback = uploadMsgs;
			checkPicture();
		}
		@Override
		public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
			try {
				String title = null;
				// The dialog title follows the app tag: ucom, xxy or the default app name.
				switch (SessionManager.getAppTag()) {
					case "ucom" :
						title = getString(R.string.app_name_ucom);
						break;
					case "xxy" :
						title = getString(R.string.app_name_xxy);
						break;
					default :
						title = getString(R.string.app_name);
						break;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(CommonWebViewActivity.this);
				builder.setTitle(title).setMessage(message).setPositiveButton("ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming releases the page script, which waits on the alert; because
						// the dialog can't be cancelled, closing it always goes through confirm.
						result.confirm();

					}
				});
				builder.setCancelable(false);
				builder.create();
				builder.show();
			} catch (Exception e) {
				logger.error("Exception", e);
			}
			// Returning true means this dialog, not the WebView's own, handles the alert, even
			// when building it threw.
			return true;
		}
	}

	@JavascriptInterface
	public void skipLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	@JavascriptInterface
	public void skipHomePage() {
		showProgressDialog(getString(R.string.load_tips_loading));
		String url = "https://api.clinic.example/app/get-login-info";
		HttpClient2.request(this, url, new ResponseCallback(this) {
			@Override
			public void onError(int errorCode) {
				super.onError(errorCode);
				// A request error closes this page.
				finish();
			}

			public void handleLoginInfo(LoginInfoBean responseBean) {
				SessionManager.saveLoginInfo(responseBean);
				if (LoginInfoBean.PASS_CHECK.equals(responseBean.checkStatus)) {
					DoctorInfo.refreshing = false;
					try {
						// Wraps the doctor info in a {"code":0,"data":...} envelope before caching
						// it; e.g. the result is {"code":0,"data":{"imToken":...,"doctor":{...}}}.
						JSONObject infoObj = new JSONObject(JsonUtils2.toJson(responseBean.doctorInfo));
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("code",0).put("data", infoObj);
						DoctorInfo.saveDoctorInfo(getActivity(), jsonObject.toString());
						DoctorInfo.refresh(getActivity(), messageHandler);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					//登陆成功
					logger.debug("Go to MainFragmentActivity.");
					Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					Bundle bundle = new Bundle();
					intent.putExtra("data", bundle);
					startActivity(intent);
					finish();
				} else if(LoginInfoBean.NOT_CHECK.equals(responseBean.checkStatus)){
					// The reload goes through reloadHandler instead of calling the WebView
					// directly, so it runs on the main thread.
					reloadHandler.sendEmptyMessage(88);
				} else if(LoginInfoBean.CHECKING.equals(responseBean.checkStatus)){
					//登陆成功
					logger.debug("Go to MainFragmentActivity.");
					Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					Bundle bundle = new Bundle();
					intent.putExtra("data", bundle);
					startActivity(intent);
					finish();
				}
				// Reached for every status, including ones that match no branch.
				dismissProgressDialog();
			}

			@Override
			public void onSuccess(Object response) {
				// The response must already be a LoginInfoBean; any other type throws
				// ClassCastException here.
				handleLoginInfo((LoginInfoBean) response);
			}
		});
	}

	@JavascriptInterface
	public void submit(boolean showUcomWelcomePage) {
		SessionManager.getSharedPrefs(this).edit().putString("date", DateUtils.getCurrentDate()).putString("checkStatus", "CHECKING").apply();
		SessionManager.loggedIn = true;
		SessionManager.checkStatus = "CHECKING";

		Intent intent = new Intent(this, MainFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Bundle bundle = new Bundle();
		bundle.putBoolean("show_ucom_welcome_page", showUcomWelcomePage);
		intent.putExtra("data", bundle);
		startActivity(intent);
		finish();
	}
}
