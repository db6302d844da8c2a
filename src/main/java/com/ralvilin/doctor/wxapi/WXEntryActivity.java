/*
 * Shows and changes the link between the signed-in account and a WeChat account, and is also the
 * screen the WeChat SDK calls back into with replies. onCreate registers the WeChat API for the
 * current app tag and asks the server for the bind status. Each tap on the first button either
 * starts WeChat authorization or opens an unbind confirmation. The authorization code comes back
 * through onNewIntent and onResp, and is then posted to the server. The bind, query and unbind
 * calls run on background threads that write the shared fields, store the result, then send
 * message 0 to uiHandler so the buttons are redrawn on the main thread.
 */
package com.ralvilin.doctor.wxapi;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.CancelBindDialogActivity;
import com.ralvilin.doctor.activity.me.wallet.WexinBind;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.SpUtils;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 类描述：微信绑定及关注
 * </pre>
 */
public class WXEntryActivity extends BaseActivity implements View.OnClickListener, IWXAPIEventHandler {
    private static Logger logger = LoggerFactory.getLogger(WXEntryActivity.class);
    private IWXAPI wxApi;

    private Button wxGetButton;
    private Button wxFollowButton;
    /**
     * Only the server responses from the query, bind and unbind calls set these three fields.
     * uiHandler reads them to pick the button texts and states.
     */
    private boolean subscribed = false;
    private boolean binded = false;
    /**
     * Preference key for one flag, which is true only when the account is both bound and
     * subscribed.
     */
    private static String wxBindKey = "wx_bind";
    private String nickName;
    /**
     * This is set while the unbind confirmation is open, so onResume does not overwrite state with
     * a fresh query. It is cleared once the dialog is cancelled or the unbind call returns.
     */
    private boolean unbindPending = false;
    /**
     * Guards against a second WeChat launch from repeated taps on the follow button. It is set
     * just before the launch is posted and reset in each onResume.
     */
    private boolean jumpedToWx = false;
    /**
     * Starts true and is cleared only by a button tap in this instance. If a WeChat reply reaches
     * an instance where no button was tapped, onResp just closes the screen.
     */
    private boolean finishOnResp = true;
    /** Whether a wallet screen opened this one for a result; WeChat's replies replace getIntent(). */
    private boolean enterFromMyWalletActivity;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_me_wx_band;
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
    protected void releaseResources() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 80 is the unbind confirmation started in authorize. Any result other than
        // OK means the user dismissed it, so the flag is cleared and later resumes query the
        // server again.
        if (requestCode == 80 && resultCode != RESULT_OK) {
            unbindPending = false;
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 80:
                    logger.debug("Cancel bind.");
                    this.cancelBind();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnWxGet:
                finishOnResp = false;
                authorize();
                break;
            case R.id.btnWxGZ:
                finishOnResp = false;
                goToWechat();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setActionBarTitle(getString(R.string.title_wx));
        super.initBackButton();
        // Read once here, because later WeChat replies replace the intent in onNewIntent.
        enterFromMyWalletActivity = getIntent().getBooleanExtra("enterFromMyWalletActivity", false);

        wxGetButton = (Button) this.findViewById(R.id.btnWxGet);
        wxGetButton.setOnClickListener(this);
        wxFollowButton = (Button) this.findViewById(R.id.btnWxGZ);
        wxFollowButton.setOnClickListener(this);

        String appId;
        // Picks one of three WeChat app ids by app tag, with the primary id for any unknown tag.
        // WXShareActivity uses the same mapping.
        switch (SessionManager.getAppTag()) {
            case "ucom":
                appId = SessionManager.wxAppIdTertiary;
                break;
            case "xxy":
                appId = SessionManager.wxAppIdSecondary;
                break;
            default:
                appId = SessionManager.wxAppIdPrimary;
                break;
        }
        wxApi = WXAPIFactory.createWXAPI(WXEntryActivity.this, appId);
        wxApi.registerApp(appId);
        // If WeChat started this screen with a reply, handleIntent hands the reply to onResp.
        wxApi.handleIntent(getIntent(), this);

        queryBindStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wxApi.unregisterApp();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent before WeChat's reply is handled.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        logger.debug("Wechat on resp.Is finish:{} and Errcode is {}.", finishOnResp, baseResp.errCode);
        if (finishOnResp) {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    break;
                default:
                    break;
            }
            // With no button tapped in this instance, every reply code ends the same way, by
            // closing the screen.
            finish();
        } else {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The cast assumes the reply belongs to the SendAuth request sent in authorize,
                // the only request here that expects a reply. Replies with an error code, such as
                // a cancelled login, are ignored.
                String code = ((SendAuth.Resp) baseResp).code;
                bindWechat(code);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        jumpedToWx = false;
        // Skips the refresh while the unbind confirmation is open or the unbind call is in flight.
        // Returning from that dialog resumes this screen, and a fresh query would race the unbind
        // result.
        if (!unbindPending) {
            queryBindStatus();
        }
    }

    /**
     * Sends the one-time WeChat authorization code to the server on a background thread, then
     * stores the returned bind state. The stored flag is true only when the account is both
     * subscribed and bound, for example subscribed=false and binded=true stores false.
     */
    private void bindWechat(final String wxCode) {
        logger.debug("Wechat bind.Code received.");
        showProgressDialog(getString(R.string.load_tips_commit));
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("code", wxCode);
                JSONObject jsonObject = HttpRequester.requestJson(WXEntryActivity.this, "post", "https://api.medapp.example/app/wechat/bind", params, messageHandler);
                if (jsonObject != null) {
                    try {
                        int returnCode = jsonObject.getInt("code");
                        logger.debug("Wechat bind result code is {}.", returnCode);
                        if (returnCode == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            // When the server returns code 0 but no data object, nothing is
                            // updated or redrawn, and only the progress dialog is dismissed.
                            if (data != null) {
                                subscribed = data.optBoolean("subscribed");
                                binded = data.optBoolean("binded");
                                nickName = data.optString("nickName");
                                if (subscribed && binded) {
                                    SessionManager.getSharedPrefs(WXEntryActivity.this).edit().putBoolean(wxBindKey, true).apply();
                                } else {
                                    SessionManager.getSharedPrefs(WXEntryActivity.this).edit().putBoolean(wxBindKey, false).apply();
                                }
                                // The wallet screens open this one for a result and read the
                                // stored bind on RESULT_OK.
                                SpUtils.saveWexinBind(new WexinBind(subscribed, binded, nickName));
                                if (enterFromMyWalletActivity) {
                                    // Reports success to the wallet screen only when it opened
                                    // this screen, and only after the bind is saved.
                                    setResult(RESULT_OK);
                                }
                                uiHandler.sendEmptyMessage(0);
                            }
                        } else {
                            // A nonzero server code is passed to messageHandler as message 2007,
                            // and a parse failure as message 1002.
                            messageHandler.sendEmptyMessage(2007);
                        }
                        dismissProgressDialog();
                    } catch (JSONException e) {
                        dismissProgressDialog();
                        messageHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Opens the WeChat app so the user can follow the account. First it copies a fixed text to the
     * clipboard and shows a tip about it. Then it starts WeChat's launcher 100 ms later on the
     * main thread.
     */
    private void goToWechat() {
        logger.debug("Go to wechat main.");
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, getString(R.string.tips_install_wx), Toast.LENGTH_SHORT).show();
        } else if (!KyUtils.networkStatusOK(this)) {
            logger.error("Network error.");
            Toast.makeText(this, getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
        } else {
            ClipboardManager cmb = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText("移动远程医疗");
            Toast.makeText(this, getString(R.string.load_tips_copy_yxj), Toast.LENGTH_LONG).show();

            if (!jumpedToWx) {
                jumpedToWx = true;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Starting WeChat's launcher component directly fails if WeChat is missing
                        // or the component is unavailable. That failure is caught and shown as the
                        // install tip.
                        try {
                            //启动微信
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setComponent(cmp);
                            WXEntryActivity.this.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(WXEntryActivity.this, getString(R.string.tips_install_wx), Toast.LENGTH_LONG).show();
                        }
                    }
                }, 100);
            } else {
                Toast.makeText(this, getString(R.string.load_tips_jump_wx), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The first button toggles: when the account is unbound it starts WeChat authorization, and
     * when it is bound it asks to unbind. The network check comes first in both cases.
     */
    private void authorize() {
        logger.debug("Authorization wechat.Binded status is {}.", binded);
        if (!KyUtils.networkStatusOK(this)) {
            logger.error("Network error.");
            Toast.makeText(this, getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
        } else {
            if (!binded) {
                if (!wxApi.isWXAppInstalled()) {
                    Toast.makeText(this, getString(R.string.tips_install_wx), Toast.LENGTH_SHORT).show();
                } else {
                    SendAuth.Req req = new SendAuth.Req();
                    // Authorization does not block. WeChat returns the result later through
                    // onNewIntent, then onResp, then bindWechat.
                    req.scope = "snsapi_userinfo";
                    req.state = "example_medical";
                    wxApi.sendReq(req);
                }
            } else {
                // Set before the dialog starts, so the onResume that follows its return does not
                // query the server.
                unbindPending = true;
                Intent intent = new Intent(this, CancelBindDialogActivity.class);
                startActivityForResult(intent, 80);
            }
        }
    }

    /**
     * Loads the current bind state from the server on a background thread. It runs from onCreate
     * and from each onResume that has no unbind pending.
     */
    private void queryBindStatus() {
        showProgressDialog(getString(R.string.load_tips_loading_data));
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                JSONObject jsonObject = HttpRequester.requestJson(WXEntryActivity.this, "get", "https://api.medapp.example/app/wechat/query-bind", params, messageHandler);
                if (jsonObject != null) {
                    try {
                        int returnCode = jsonObject.getInt("code");
                        logger.debug("Search bind result code is {}.", returnCode);
                        if (returnCode == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                subscribed = data.optBoolean("subscribed");
                                binded = data.optBoolean("binded");
                                nickName = data.optString("nickName");
                            }
                            // Even when data is missing, the flag and the buttons are refreshed
                            // from the current field values.
                            if (subscribed && binded) {
                                SessionManager.getSharedPrefs(WXEntryActivity.this).edit().putBoolean(wxBindKey, true).apply();
                            } else {
                                SessionManager.getSharedPrefs(WXEntryActivity.this).edit().putBoolean(wxBindKey, false).apply();
                            }
                            uiHandler.sendEmptyMessage(0);
                            dismissProgressDialog();
                        } else {
                            messageHandler.sendEmptyMessage(2007);
                        }
                    } catch (JSONException e) {
                        logger.error("Search bind JSON error.", e);
                        messageHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Runs only after the confirmation dialog returns OK. It asks the server to unbind on a
     * background thread.
     */
    private void cancelBind() {
        showProgressDialog(getString(R.string.load_tips_cancel_bind));
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                JSONObject jsonObject = HttpRequester.requestJson(WXEntryActivity.this, "post", "https://api.medapp.example/app/wechat/unbind", params, messageHandler);
                // Cleared as soon as the request returns, whatever the outcome, so the next
                // onResume queries the server again.
                unbindPending = false;
                if (jsonObject != null) {
                    try {
                        int returnCode = jsonObject.getInt("code");
                        logger.debug("Cancel bind result code is {}.", returnCode);
                        if (returnCode == 0) {
                            subscribed = false;
                            binded = false;
                            unbindPending = false;
                            nickName = "";
                            SessionManager.getSharedPrefs(WXEntryActivity.this).edit().putBoolean(wxBindKey, false).apply();
                            SpUtils.saveWexinBind(new WexinBind(subscribed, binded, nickName));
                            uiHandler.sendEmptyMessage(0);
                            dismissProgressDialog();
                        } else {
                            messageHandler.sendEmptyMessage(2007);
                        }
                    } catch (JSONException e) {
                        logger.error("Cancel bind JSON error.", e);
                        messageHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Built on the main thread when the activity is created, so messages from the worker threads
     * are handled there. The message content is not read, and each message redraws both buttons
     * from the current fields.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            logger.debug("Handler status:binded is {} and subscribed is {}.", binded, subscribed);
            try {
                if (binded) {
                    wxGetButton.setText(getString(R.string.btn_bind) + " " + nickName);
                    wxGetButton.setBackgroundColor(0xFF939393);
                } else {
                    wxGetButton.setText(getString(R.string.txt_accept_yxj_get_info));
                    wxGetButton.setBackgroundResource(R.drawable.btn_touch_style_blue2);
                }
                // The follow button is enabled only when the account is bound but not subscribed.
                // For example, binded=true and subscribed=false enables it, while an unbound
                // account always disables it.
                if (subscribed) {
                    wxFollowButton.setEnabled(false);
                    wxFollowButton.setText(getString(R.string.txt_case_yxj));
                } else {
                    if (binded) {
                        wxFollowButton.setEnabled(true);
                    } else {
                        wxFollowButton.setEnabled(false);
                    }
                    wxFollowButton.setText(getString(R.string.txt_go_wx_case_yxj));
                }
            } catch (Exception e) {
                // 界面更新失败时忽略
            }
        }
    };
}
