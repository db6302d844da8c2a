/*
 * Sets up the NIM SDK and manages the login session. init must run first: it stores the
 * application context, registers a vendor push service chosen by ROM and channel, initialises the
 * SDK and, only in the main process, hooks up MessageProxy's event relay. login2 then
 * authenticates and, on success, records the account, stamps MessageProxy.loginTime and registers
 * observers; logout2 reverses these steps. Context, account and profile fields are static and
 * shared by every caller.
 */
package com.garlatro.yunxinkit.avchat;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garlatro.yunxinkit.config.AppChannel;
import com.garlatro.yunxinkit.config.AppConfig;
import com.garlatro.yunxinkit.receiver.PushClickHandler;
import com.garlatro.yunxinkit.util.LoginManager;
import com.garlatro.yunxinkit.util.RomUtils;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.mixpush.NIMPushClient;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.Date;
import java.util.List;

public class YunXinManager {

    public static Context getContext() {
        return appContext;
    }

    /**
     * Set by init and null until then; MessageProxy.sendVideo depends on it.
     */
    private static Context appContext;
    private static NimUserInfo userInfo;
    /**
     * Non-null only between a successful login2 or a setAccount call and a later failed login,
     * logout2 or clear.
     */
    private static String account;
    /**
     * Stored by login2 before the login request is made, whatever its outcome.
     */
    private static String nickname, avatarUrl;


    /**
     * callClassName is passed to EventBus registration, so it must be an object with subscriber
     * methods.
     */
    public static <T> void init(Context context, T callClassName, AppConfig appConfig, AppChannel appChannel) {
        appContext = context;
        // Only MIUI and Huawei ROMs get a vendor push registration. The certificate name is picked
        // by comparing the channel's value, and any channel other than UCOM or XXY gets the third
        // name.
        if (RomUtils.isMiui()) {
            String miPushCertName;
            if (appChannel.getValue() == AppChannel.UCOM.getValue()) {
                miPushCertName = "ReleaseUcomMiPush";
            } else if (appChannel.getValue() == AppChannel.XXY.getValue()) {
                miPushCertName = "ReleaseXxyMiPush";
            } else {
                miPushCertName = "ReleaseYdycMiPush";
            }
            NIMPushClient.registerMiPush(context, miPushCertName, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
        } else if (RomUtils.isHuawei()) {
            String hwPushCertName;
            if (appChannel.getValue() == AppChannel.UCOM.getValue()) {
                hwPushCertName = "ReleaseUcomHWPush";
            } else if (appChannel.getValue() == AppChannel.XXY.getValue()) {
                hwPushCertName = "ReleaseXxyHWPush";
            } else {
                hwPushCertName = "ReleaseYdycHWPush";
            }
            NIMPushClient.registerHWPush(context, hwPushCertName);
        }
        // The click handler and SDK init run on every ROM, after any vendor push registration.
        NIMPushClient.registerMixPushMessageHandler(new PushClickHandler());
        NIMClient.init(context, null, buildSdkOptions(context));
        // init messageProxy
        if (isMainProcess(context)) {
            MessageProxy.getInstance().registerEventBus(callClassName);
            MessageProxy.getInstance().registerObservers();
        }
    }


    /**
     * Null-safe wrapper around MessageProxy.registerEventBus.
     */
    public static void registerEventBus(Object o) {
        if (o != null) {
            MessageProxy.getInstance().registerEventBus(o);
        }
    }

    /**
     * LOCAL_EXCEPTION's code 1000 is the send code that MessageProxy.sendMessage routes to
     * onException.
     */
    public enum RoomErrorCode {
        ALREADY_IN_ROOM(9), PERMISSION_DENIED(403), TIMEOUT(408), ROOM_EXISTS(417), ROOM_NOT_EXISTS(404),
        LOCAL_EXCEPTION(1000);
        int code;

        RoomErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static void setAccount(String account) {
        // Concatenation stores the string "null" when the argument is null.
        YunXinManager.account = "" + account;
    }

    public static void login2(String account, String token, String nick, String avatarUrl, RequestCallback callback) {

        YunXinManager.nickname = nick;
        YunXinManager.avatarUrl = avatarUrl;

        // The caller's callback is wrapped so this class's state is updated before the caller is
        // notified.
        RequestCallback<LoginInfo> callbackWrapper = new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo param) {
                // The account comes from the server's LoginInfo, not the argument.
                // registerObservers is a no-op here if init already registered in this process.
                YunXinManager.account = "" + param.getAccount();
                MessageProxy.getInstance().loginTime = new Date().getTime();
                MessageProxy.getInstance().registerObservers();

                LoginManager.getInstance().observeStatus();
                if (callback != null)
                    callback.onSuccess(new LoginInfo(param.getAccount(), param.getToken()));

            }

            @Override
            public void onFailed(int code) {
                // Failure or exception clears the account, so getAccount then returns null.
                YunXinManager.account = null;
                if (callback != null)
                    callback.onFailed(code);
            }

            @Override
            public void onException(Throwable exception) {
                YunXinManager.account = null;
                if (callback != null)
                    callback.onException(exception);
            }
        };

        LoginInfo loginInfo = new LoginInfo(account, token);
        NIMClient.getService(AuthService.class).login(loginInfo).setCallback(callbackWrapper);
    }

    /**
     * 判断当前应用是否在主进程
     */
    public static boolean isMainProcess(Context mContext) {
        // True only when the process name equals the package name, which is the app's default
        // process.
        String packageName = mContext.getPackageName();
        String processName = getProcessName(mContext);
        Log.e("YunXin", "packageName:" + packageName + ", processname" + processName);
        return packageName.equals(processName);
    }

    public static final String getProcessName(Context mContext) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        String processName = null;

        // Blocks the calling thread, polling every 100 ms, until the running-process list has an
        // entry for this pid with a non-empty name. An interrupt is printed and polling goes on.
        while (true) {
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == android.os.Process.myPid()) {
                        processName = info.processName;
                        break;
                    }
                }
            }
            if (!TextUtils.isEmpty(processName)) {
                return processName;
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Only account and userInfo are reset; context, nickname and avatarUrl keep their values.
     */
    public static void clear() {
        account = null;
        userInfo = null;
    }

    public static void unregisterEventBus(Object o) {
        if (o != null) {
            MessageProxy.getInstance().unregisterEventBus(o);
        }
    }

    private static SDKOptions buildSdkOptions(Context context) {
        SDKOptions options = new SDKOptions();

        // The SDK storage root becomes the app-private directory named image_cache, which getDir
        // creates if absent; on any exception the option is left unset.
        String imgDir = "image_cache";
        try {
            String path = context.getDir(imgDir, Context.MODE_PRIVATE).getAbsolutePath();
            options.sdkStorageRootPath = path;
        }
        catch (Exception e) {
        }
        return options;
    }

    public static String getAccount() {
        return account;
    }

    /**
     * Order: detach the observers, log out of the SDK, then drop the cached account.
     */
    public static void logout2() {
        MessageProxy.getInstance().unregisterObservers();
        NIMClient.getService(AuthService.class).logout();
        YunXinManager.clear();
    }

    public static boolean isLoggedIn() {
        // Reads the live SDK status rather than the cached account, so the result can disagree
        // with whether getAccount is non-null.
        return NIMClient.getStatus() == StatusCode.LOGINED;
    }
}
