/*
 * Drives the login screen and the launch sequence that follows it. login checks the inputs,
 * safeLogin posts the credentials, and a zero result leads to fetchLoginInfo, whose checkStatus
 * picks the next screen. For an approved account, uiHandler then runs a timed chain: -1 decides, 1
 * shows the organization logo, 2 the advert, and 3 opens the main screen. Each step forwards to
 * the next after a delay, or at once when it has nothing to show. skipAd and jumpToOrganization
 * cut the chain short by clearing uiHandler's queue and setting the flags that goToMain checks.
 */
package com.ralvilin.doctor.activity.login.presenter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.helper.BitmapUtils;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.conversation.message.NotificationHelper;
import com.ralvilin.doctor.activity.login.bean.LabelValue;
import com.ralvilin.doctor.activity.login.bean.LoginInfoBean;
import com.ralvilin.doctor.activity.login.bean.TitledTimeRange;
import com.ralvilin.doctor.activity.login.view.CommonWebViewActivity;
import com.ralvilin.doctor.activity.login.view.LoginActivity;
import com.ralvilin.doctor.activity.main.presenter.ConsultationSync;
import com.ralvilin.doctor.activity.main.presenter.IndexImageStore;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.ParamsBuilder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback;
import com.ralvilin.doctor.utils.http.ResponseCallback2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginPresenter {
    private static Logger logger = LoggerFactory.getLogger(LoginPresenter.class);

    /**
     * The activity this presenter drives. Every UI call, toast and intent goes through it, and it
     * is the Context for each network call.
     */
    private LoginActivity view;
    /**
     * Advert data read in checkLaunchState. showAdScreen uses its title and skipAd its subtitle.
     */
    private TitledTimeRange adInfo;
    /**
     * Set when the user taps the advert. It stops message 3 from opening the main screen a second
     * time and makes goToMain pass its url on.
     */
    private boolean adClicked = false;
    /**
     * Set when the user taps the organization logo. It suppresses the advert step at message 2 and
     * makes goToMain pass its url on.
     */
    private boolean organizationJumped = false;
    /**
     * This flag and showAd are computed in checkLaunchState and read by the later steps of the
     * launch chain.
     */
    private boolean showOrgImage;
    private boolean showAd;

    /**
     * Any message sent here, whatever its what value, starts a fetch of the id list with an empty
     * parameter map. dispatchMessage is overridden, so the fetch runs after the default dispatch.
     * The no-argument Handler binds to the looper of the thread that constructs the presenter.
     */
    private Handler fetchHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            logger.debug("Get ids data.");
            ConsultationSync.getInstance().fetchIdList(new HashMap(), null);
        }
    };

    public LoginPresenter(LoginActivity view) {
        logger.debug("Initial.");
        this.view = view;
    }

    /**
     * Sends the phone with the credential under the key "password" or "code", chosen by
     * isPwdLogin, and routes on the response's code field. A code of 0 continues to
     * fetchLoginInfo, and 99 opens the returned errorUrl in a web view. Any other code, and any
     * request error, is sent to the view's messageHandler as the message what.
     */
    private void safeLogin(final String phone, String credential, boolean isPwdLogin) {
        // login has already rejected a null or empty phone before this point.
        SessionManager.username = phone + "";
        // The device id is resolved once and cached in SessionManager. The same value is sent as
        // both uuid and deviceId.
        if (TextUtils.isEmpty(SessionManager.deviceId)) {
            SessionManager.deviceId = Utils2.getDeviceId2(view);
        }

        HttpClient2.post(view, "https://api.clinic.example/app/safe-login", new ParamsBuilder()
                .put("phone", phone)
                .put(isPwdLogin ? "password" : "code", credential)
                .put("uuid", SessionManager.deviceId)
                .put("deviceId", SessionManager.deviceId)
                .getParams(),
                new ResponseCallback2<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        if (data != null) {
                            try {
                                int resultCode = data.getInt("code");
                                if (resultCode == 0) {
                                    fetchLoginInfo();
                                } else if (resultCode == 99) {
                                    Intent intent = new Intent(view, CommonWebViewActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("url", data.getString("errorUrl"));
                                    view.startActivity(intent);
                                    App.getInstance().sendBroadcast(new Intent("action_login_switch_pwd"));
                                    view.dismissProgressDialog();
                                    uiHandler.sendEmptyMessage(9087);
                                } else {
                                    view.messageHandler.sendEmptyMessage(resultCode);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                logger.error("Login JSON error.", e);
                                // inner error
                                view.messageHandler.sendEmptyMessage(1002);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        view.messageHandler.sendEmptyMessage(errorCode);
                    }
                });
    }

    /**
     * Opens the main screen, reordering an existing instance to the front. The url goes into the
     * bundle only after a logo or advert tap, so the automatic paths (messages 0 and 3) pass an
     * empty bundle.
     */
    private void goToMain(String url) {
        // 开始进入主界面
        logger.debug("Go to MlMainActivity.");
        Intent intent = new Intent(view, MainFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle data = new Bundle();
        if (organizationJumped || adClicked) {
            data.putString("url", url);
        }
        intent.putExtra("data", data);
        view.startActivity(intent);
    }

    /**
     * Fetches the account's login info; its checkStatus chooses the route. PASS_CHECK stores the
     * doctor info and starts the launch chain, NOT_CHECK opens the web view with no url, and
     * CHECKING opens the main screen directly. Any other status reaches only the shared tail at
     * the end.
     */
    private void fetchLoginInfo() {
        if (TextUtils.isEmpty(SessionManager.deviceId)) {
            SessionManager.deviceId = Utils2.getDeviceId2(view);
        }

        HttpClient2.get(view, "https://api.clinic.example/app/get-login-info", new ResponseCallback(view) {
            @Override
            public void onSuccess(Object response) {
                // The response is cast to LoginInfoBean; any other type would throw
                // ClassCastException here.
                handleLoginInfo((LoginInfoBean) response);
            }

            public void handleLoginInfo(LoginInfoBean loginInfoBean) {
                SessionManager.saveLoginInfo(loginInfoBean);
                if ("PASS_CHECK".equals(loginInfoBean.checkStatus)) {
                    // Requests fresh splash data. On success it is written to the IndexImageStore
                    // that checkLaunchState reads.
                    fetchSplashInfo();
                    DoctorInfo.refreshing = false;
                    try {
                        // The doctor info is rewrapped as {"code":0,"data":{...}} before it is
                        // saved. A JSONException skips the save, the refresh and the chat-flag
                        // reset, but not the steps after the catch.
                        JSONObject resultObj = new JSONObject(JsonUtils2.toJson(loginInfoBean.doctorInfo));

                        JSONObject data = new JSONObject();
                        data.put("code", 0).put("data", resultObj);
                        String doctorInfo = data.toString();
                        DoctorInfo.saveDoctorInfo(view, doctorInfo);
                        DoctorInfo.refresh(view, view.messageHandler);
                        ChatMessageManager.getInstance().resetAllFlags();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    NotificationHelper.getInstance().cancelAll(false);
                    // Message 0 on fetchHandler starts the id-list fetch. The -1 message sent 500
                    // ms later begins the launch chain with checkLaunchState.
                    fetchHandler.sendEmptyMessage(0);
                    uiHandler.sendEmptyMessageDelayed(-1, 500);
                } else if ("NOT_CHECK".equals(loginInfoBean.checkStatus)) {
                    // 开始进入auth页面
                    logger.debug("Go to CommonWebViewActivity.");
                    Intent intent = new Intent(view, CommonWebViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.startActivity(intent);
                    view.dismissProgressDialog();
                } else if ("CHECKING".equals(loginInfoBean.checkStatus)) {
                    // 开始进入正在审核页面，进入主界面
                    logger.debug("Go to MainFragmentActivity.");
                    Intent intent = new Intent(view, MainFragmentActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle data = new Bundle();
                    intent.putExtra("data", data);
                    view.startActivity(intent);
                    view.dismissProgressDialog();
                }
                // Runs for every status, including unrecognised ones: message 9088 clears the
                // inputs and the broadcast is sent.
                uiHandler.sendEmptyMessage(9088);
                App.getInstance().sendBroadcast(new Intent("action_login_switch_pwd"));
            }
        });
    }

    /**
     * Decides whether any launch screen is shown. The logo counts when organizationNo is non-empty
     * and differs from the single excluded value. The advert counts when its title is non-empty
     * and now lies strictly between its start and end. For example, with start 1000 and end 2000,
     * now 1500 shows it but now 2000 does not. If neither applies, message 0 opens the main
     * screen; otherwise message 1 runs, which passes through the logo step even when only the
     * advert applies.
     */
    private void checkLaunchState() {
        showOrgImage = !SessionManager.organizationNo.isEmpty() &&
                !TextUtils.equals(SessionManager.organizationNo, "YiDongYuanChengYiLiao");

        adInfo = IndexImageStore.getInstance().readIndexData(view);
        long currentTime = System.currentTimeMillis();
        showAd = adInfo != null && adInfo.getTitle().length() > 0 && adInfo.getStartTime() < currentTime && adInfo.getEndTime() > currentTime;

        logger.debug("显示机构图:{},显示广告图:{}", showOrgImage, showAd);

        if (!showOrgImage && !showAd) {
            uiHandler.sendEmptyMessage(0);
        } else {
            uiHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Runs the launch chain and a few login UI actions on the looper of the thread that created
     * the presenter. Codes 9087 and 9088 do the same thing; they only tell the two senders apart.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // decide which launch screens to show
                case -1:
                    checkLaunchState();
                    break;

                // nothing to show, go straight to the main screen
                case 0:
                    goToMain("");
                    break;

                // Message 1 always enters the logo step. showOrganizationImage sends 2 itself when
                // no logo applies.
                case 1:
                    showOrganizationImage();
                    break;

                // After jumpToOrganization has set organizationJumped, the advert step is skipped.
                case 2:
                    if (!organizationJumped) {
                        showAdScreen();
                    }
                    break;

                // The timed end of the chain. After skipAd has set adClicked, this does nothing.
                case 3:
                    if (!adClicked)
                        goToMain("");
                    break;
                // msg.obj is cast to Integer; requestAuthCode puts leftTime there.
                case 8:
                    view.setCountdown((Integer) msg.obj);
                    view.startResendCountdown();
                    break;

                case 9:
                    Toast.makeText(view, (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
                case 9087:
                    view.clearInputs();
                    break;
                case 9088:
                    view.clearInputs();
                    break;
                default:
            }
        }
    };

    /**
     * Shows the organization logo and sends message 2 after 2000 ms, or sends 2 at once when
     * nothing can be shown. A whitelisted organization uses a bundled asset named after
     * organizationNo; for example, 123 loads organization_image/123.png. Any other organization
     * asks the server, then 500 ms later loads whatever url SessionManager.pendingInfo holds.
     */
    private void showOrganizationImage() {
        if (!showOrgImage || TextUtils.isEmpty(SessionManager.organizationNo)) {
            uiHandler.sendEmptyMessage(2);
            return;
        }

        if (SessionManager.isHospitalWhitelisted(SessionManager.organizationNo)) {
            String path = "organization_image/" + SessionManager.organizationNo + ".png";
            Bitmap bitmap = BitmapUtils.loadAssetBitmap(view, path);
            if (bitmap != null) {
                view.dismissProgressDialog();
                view.showOrganizationLogo(bitmap);
                uiHandler.sendEmptyMessageDelayed(2, 2000);
            } else {
                uiHandler.sendEmptyMessage(2);
            }
        } else {
            fetchOrganizationImage();

            // pendingInfo is checked only once, 500 ms after the request is sent. The value it
            // holds at that moment decides the step, and an empty value skips the logo.
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (TextUtils.isEmpty(SessionManager.pendingInfo)) {
                        uiHandler.sendEmptyMessage(2);
                    } else {
                        logger.debug("机构图片url：" + SessionManager.pendingInfo);
                        Glide.with(view).load(SessionManager.pendingInfo).asBitmap().into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                view.dismissProgressDialog();
                                view.showOrganizationLogo(resource);
                            }
                        });
                        // The 2000 ms count starts when the Glide load is requested, not when
                        // onResourceReady shows the logo.
                        uiHandler.sendEmptyMessageDelayed(2, 2000);
                    }
                }
            }, 500);
        }
    }

    /**
     * Shows the advert title for 2000 ms before message 3, or sends 3 at once when
     * checkLaunchState ruled the advert out.
     */
    private void showAdScreen() {
        if (!showAd) {
            uiHandler.sendEmptyMessage(3);
        } else {
            view.dismissProgressDialog();
            view.showAdvert(adInfo.getTitle());
            uiHandler.sendEmptyMessageDelayed(3, 2000);
        }
    }

    /**
     * Fetches splash info. When code is 0, the data object is stored; optJSONObject gives null if
     * it is absent. Failures are only logged.
     */
    private void fetchSplashInfo() {
        logger.debug("获取闪屏信息");

        HttpClient2.get(view, "https://api.clinic.example/app/index/image", new ResponseCallback2<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                if (data != null) {
                    try {
                        logger.debug("闪屏信息： " + data.toString());
                        int code = data.getInt("code");
                        if (code == 0) {
                            JSONObject dataObject = data.optJSONObject("data");
                            IndexImageStore.getInstance().writeIndexData(App.getInstance(), dataObject);
                        }
                    } catch (Exception e) {
                        logger.error("JSONException", e);
                    }
                }
            }

            @Override
            public void onError(int errorCode) {
                logger.debug("获取闪屏信息 failed code:" + errorCode);
            }
        });
    }

    /**
     * Fetches the organization image, used only when the returned organizationNo matches the
     * session's. The image url and jump url then go to SessionManager, for showOrganizationImage
     * and jumpToOrganization, and are saved in shared preferences. A failed or mismatched response
     * leaves the previous values in place.
     */
    private void fetchOrganizationImage() {
        logger.debug("获取机构专属图片");
        HttpClient2.get(view, "https://api.clinic.example/app/organization/image", new ResponseCallback2<JSONObject>() {

            @Override
            public void onSuccess(JSONObject data) {
                if (data != null) {
                    try {
                        logger.debug("机构图片信息: " + data.toString());
                        int code = data.getInt("code");
                        if (code == 0) {
                            JSONObject dataObject = data.optJSONObject("data");
                            if (TextUtils.equals(SessionManager.organizationNo, dataObject.getString("organizationNo"))) {
                                String imageUrl = dataObject.getString("imageUrl");
                                String orgUrl = dataObject.getString("organizationUrl");

                                SessionManager.pendingInfo = "" + imageUrl;
                                SessionManager.organizationUrl = "" + orgUrl;
                                SessionManager.getSharedPrefs(view).edit()
                                        .putString("organization_image", imageUrl)
                                        .putString("organization_jump_url", orgUrl)
                                        .apply();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int errorCode) {
                logger.debug("获取机构专属图片 failed code:" + errorCode);
            }
        });
    }

    public String getPhone() {
        return view.getPhone();
    }

    public String getPassword() {
        return view.getPassword();
    }

    /**
     * labelValue is only logged. The phone and password are read again from the view, and an empty
     * one shows a toast and stops before any request. The password field's text is sent as either
     * the password or the code.
     */
    public void login(LabelValue labelValue, boolean isPwdLogin) {
        logger.debug("Login name is {}.", labelValue.getLabel());
        String username = getPhone();

        if (username == null || username.length() == 0) {
            Toast.makeText(view, view.getString(R.string.tips_username), Toast.LENGTH_LONG).show();
            return;
        }

        String password = getPassword();
        if (password == null || password.length() == 0) {
            Toast.makeText(view, view.getString(R.string.tips_password), Toast.LENGTH_LONG).show();
            return;
        }

        view.showProgressDialog(view.getString(R.string.load_tips_login));
        safeLogin(username, password, isPwdLogin);
    }

    /**
     * Requests a login code for the phone. On any successful response, message 8 starts the resend
     * countdown with leftTime; an unsuccessful result first shows the too-often tip through
     * message 9. On a request error, the default error handling runs and the resend control
     * becomes clickable again.
     */
    public void requestAuthCode(final String username) {
        if (TextUtils.isEmpty(SessionManager.deviceId)) {
            SessionManager.deviceId = Utils2.getDeviceId2(view);
        }
        Map data = new ParamsBuilder()
                .put("phone", username)
                .put("deviceId", SessionManager.deviceId)
                .getParams();

        HttpClient2.post(view, "https://api.clinic.example/app/user/login-auth-code", data, new ResponseCallback(view) {
            @Override
            public void onSuccess(Object response) {
                handleAuthCodeInfo((LoginInfoBean) response);
            }


            @Override
            public void onError(int failCode) {
                super.onError(failCode);
                view.setResendClickable(true);
            }

            public void handleAuthCodeInfo(LoginInfoBean loginInfoBean) {
                if (!loginInfoBean.isSuccess) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(9, view.getString(R.string.tip_get_code_too_often)));
                }
                uiHandler.sendMessage(uiHandler.obtainMessage(8, loginInfoBean.leftTime));
            }
        });
    }

    /**
     * Handles an advert tap. Clearing every pending uiHandler message and runnable stops the timed
     * message 3. adClicked then makes goToMain pass the advert subtitle when withUrl is true, or
     * an empty url otherwise.
     */
    public void skipAd(final boolean withUrl) {
        adClicked = true;
        logger.debug("用户点击了广告页，准备进行跳转");
        uiHandler.removeCallbacksAndMessages(null);
        goToMain(withUrl ? adInfo.getSubtitle() : "");
    }

    /**
     * Pairs the current phone, as label, with the password field's text, as value.
     */
    public LabelValue buildLabelValue() {
        return new LabelValue().setLabel(getPhone()).setValue(getPassword());
    }

    /**
     * Handles a logo tap: it clears the pending launch messages, then opens the main screen with
     * the organization jump url. organizationJumped makes goToMain include that url.
     */
    public void jumpToOrganization() {
        organizationJumped = true;
        uiHandler.removeCallbacksAndMessages(null);
        goToMain(SessionManager.organizationUrl);
    }
}
