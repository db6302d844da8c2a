/*
 * Keeps a single observer on the NIM online status and republishes each change as a LoginEvent on
 * the default EventBus, updating needReLogin on the way. observeStatus must be called to start the
 * flow, and later calls do nothing because the observing flag is checked first. registerEvent and
 * unregisterEvent check the current registration first, so subscribers are never registered twice
 * or unregistered when absent.
 */
package com.garlatro.yunxinkit.util;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;

import org.greenrobot.eventbus.EventBus;

public class LoginManager {

    private static LoginManager instance;
    private boolean observing = false;

    private LoginManager(){
    }

    public synchronized static LoginManager getInstance(){
        if (instance == null){
            instance = new LoginManager();
        }
        return instance;
    }

    public static boolean isLoggedIn(){
        return NIMClient.getStatus() == StatusCode.LOGINED;
    }

    public boolean needReLogin;

    public void registerEvent(Object o){
        if (!EventBus.getDefault().isRegistered(o)){
            EventBus.getDefault().register(o);
        }
    }

    public void unregisterEvent(Object o){
        if (EventBus.getDefault().isRegistered(o)){
            EventBus.getDefault().unregister(o);
        }
    }

    private Observer<StatusCode> statusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode statusCode) {
            onStatusChanged(statusCode);
        }

        public void onStatusChanged(StatusCode statusCode) {
            // True when the SDK will not log in again by itself or asks for a fresh login; it is
            // overwritten on every status change.
            needReLogin = statusCode.wontAutoLogin() || statusCode.shouldReLogin();
            // loggedIn is true only for LOGINED.
            LoginEvent event = new LoginEvent(statusCode == StatusCode.LOGINED,statusCode);
            EventBus.getDefault().post(event);
        }
    };

    public void observeStatus(){
        if (!observing){
            observing = true;
            NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver,true);
        }
    }

    public static class LoginEvent{
        public boolean loggedIn;
        public StatusCode status;

        public LoginEvent(boolean loggedIn,StatusCode statusCode){
            this.loggedIn = loggedIn;
            status = statusCode;
        }
    }
}
