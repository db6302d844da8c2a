/*
 * Shows one medical case's detail page, rendered by Weex from a remote script. onCreate reads the
 * case id from the "data" bundle. Only when that id is non-empty does it bind the views, record
 * the entry time and call loadData, which builds a fresh WXSDKInstance and renders the script with
 * the id, session cookie and client info as options. The render callbacks switch between the
 * loading label, the reload label and the container, and a click on the reload label runs loadData
 * again. Lifecycle events are forwarded to the current instance, and onDestroy reports a leave
 * event with the entry time, leave time and stay duration.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.c.LanguageManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpSession;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicalDynamicInfoActivity extends BaseActivity implements IWXRenderListener {


    private TextView loadingText;

    private TextView reloadText;

    private FrameLayout container;

    private String medicalId;

    /**
     * The same URL is used both as the render target and as the "bundleUrl" option.
     */
    private static String detailsUrl = "https://api.doctor-app.example/js/details.js";

    /**
     * Replaced on every loadData call, and still null when the intent has no usable id, so each
     * lifecycle hook checks it first.
     */
    private WXSDKInstance weexInstance;

    /**
     * Stays 0 unless onCreate accepted an id, and onDestroy uses 0 to skip tracking.
     */
    private long enterTime = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_medical_dynamic_info;
    }


    @Override
    protected Activity getActivity() {
        return this;
    }


    @Override
    protected void releaseResources() {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();
        super.setActionBarTitle("病例详情");
        // The toast only warns, and loading still goes ahead offline. A failed render then shows
        // the reload label through onException.
        if (!KyUtils.networkStatusOK(this)) {
            Toast.makeText(this, getString(R.string.tips_network_error), Toast.LENGTH_LONG).show();
        }

        Bundle data = super.getIntent().getBundleExtra("data");

        if (data != null) {
            // Defaults to "", so a missing id fails the length check and no views are bound or
            // loaded.
            this.medicalId = data.getString("id", "");
            if (this.medicalId.length() > 0) {
                getLogger().debug("Medical dynamic id is {}.", medicalId);
                this.container = (FrameLayout) findViewById(R.id.container);
                this.enterTime = System.currentTimeMillis();
                this.loadingText = (TextView) findViewById(R.id.txtLoad);
                this.reloadText = (TextView) findViewById(R.id.txtReload);
                this.reloadText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MedicalDynamicInfoActivity.this.loadData();
                    }
                });
                this.loadData();
            }
        }


    }

    private void loadData() {
        getLogger().debug("Load data.");
        // Puts the page into its loading state first. onRenderSuccess or onException later decides
        // which label or container stays visible.
        this.loadingText.setVisibility(View.VISIBLE);
        this.reloadText.setVisibility(View.GONE);
        this.container.setVisibility(View.VISIBLE);
        // Unregisters the listener before destroying the old instance, so late callbacks from it
        // cannot change this activity's views.
        if (weexInstance != null) {
            weexInstance.registerRenderListener((IWXRenderListener) null);
            weexInstance.onActivityDestroy();
            weexInstance = null;
        }
        weexInstance = new WXSDKInstance(this);
        weexInstance.registerRenderListener(this);
        Map<String, Object> options = new HashMap<>();
        options.put("id", this.medicalId);
        options.put("cookie", HttpSession.cookie);
        // Example: version code 42 yields "ver=42,type=" followed by the app tag, then ",lang="
        // and the current language.
        options.put("version", "ver=" + Utils2.getVersionCode(this) + ",type=" + SessionManager.getAppTag()
                + ",lang=" + LanguageManager.getInstance().getLanguage(this));
        options.put("bundleUrl", detailsUrl);
        weexInstance.renderByUrl("WXSample", detailsUrl, options, null, WXRenderStrategy.APPEND_ONCE);

    }

    @Override
    public void onViewCreated(WXSDKInstance wxSDKInstance, View view) {
        // A View can have only one parent, and adding one that is still attached elsewhere throws,
        // so it is detached first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);

    }

    @Override
    public void onRenderSuccess(WXSDKInstance wxSDKInstance, int i, int i1) {
        getLogger().debug("onRenderSuccess.");
        this.reloadText.setVisibility(View.GONE);
        this.loadingText.setVisibility(View.GONE);
        this.container.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance wxSDKInstance, int i, int i1) {

    }

    @Override
    public void onException(WXSDKInstance wxSDKInstance, String errCode, String msg) {
        getLogger().error("onException error code is {}.", errCode);
        getLogger().error("onException {}", msg);
        // Any render error hides the container and the loading label and shows the reload label,
        // whose click restarts loadData.
        this.reloadText.setVisibility(View.VISIBLE);
        this.container.setVisibility(View.GONE);
        this.loadingText.setVisibility(View.GONE);
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (weexInstance != null) {
            weexInstance.onActivityStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (weexInstance != null) {
            weexInstance.onActivityStop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (weexInstance != null) {
            weexInstance.onActivityResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (weexInstance != null) {
            weexInstance.onActivityPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (weexInstance != null) {
            weexInstance.onActivityDestroy();
        }

        // enterTime is 0 when no id was accepted, so a page that never loaded sends no leave
        // event.
        if (this.enterTime == 0) {
            return;
        }
        long leaveTime = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("进入时间", Utils2.formatDateTime(this.enterTime));
            jsonObject.put("返回时间", Utils2.formatDateTime(leaveTime));
            // Example: enterTime 1000 and leaveTime 151000 give 150000 ms, which is passed to
            // formatDuration.
            jsonObject.put("停留时间", Utils2.formatDuration(leaveTime - this.enterTime));
            // A JSONException while building the parameters skips the event instead of
            // interrupting destruction.
            EventTracker.getInstance().trackEventWithParams(App.getInstance(), "病例详情-返回", jsonObject);
        } catch (JSONException e) {
        }
    }
}
