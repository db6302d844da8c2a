/*
 * Reads and refreshes the doctor profile cached in shared preferences under "doctor_info".
 * getProfile parses that cached JSON either as a wrapped response whose data is a Profile or as a
 * bare Profile, and returns null if parsing throws. The update overloads default forceUpdate to
 * false and callback to true. They fetch the profile from the API, store the whole response under
 * the same key, post a success or failure string on the default EventBus when callback is true,
 * and start a task sync after each successful fetch.
 */
package com.ralvilin.doctor.activity.me.bean;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.activity.login.bean.DoctorInfoWrapper;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.task.sync.SyncTasks;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.ralvilin.doctor.utils.RxSchedulers;
import com.ralvilin.doctor.utils.SpUtils;

import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;

/**
 * The type Profile.
 */
public class Profile extends DoctorInfoWrapper {
    /**
     * Plain strings posted as EventBus events, so subscribers must receive String events and
     * compare them to these constants.
     */
    public static final String EVENT_BUS_UPDATE_FAIL = "event_bus_update_fail";
    public static final String EVENT_BUS_UPDATE_SUCCESS = "event_bus_update_success";

    /**
     * Gets profile.
     *
     * @return the profile
     */
    public static Profile getProfile() {
        try {
            String jsonStr = (String) SpUtils.get(App.getContext(), "doctor_info", "");
            // update stores the whole response, so cached text starting with this exact prefix
            // (code 0 first, no whitespace) is unwrapped to its data field; any change in
            // serialized field order sends it down the bare-Profile path instead.
            if (jsonStr != null && !TextUtils.isEmpty(jsonStr) && jsonStr.startsWith("{\"code\":0,\"data\":")) {
                BaseResponse response = (BaseResponse) JsonUtils2.fromJson(jsonStr, new TypeToken<BaseResponse<Profile>>() {
                }.getType());
                return (Profile) response.data;
            }
            // Anything else, including the empty default, is parsed as a bare Profile; what
            // JsonUtils2 returns for empty input decides the result.
            return (Profile) JsonUtils2.fromJson(jsonStr, (Type) Profile.class);

        } catch (Exception e) {
            // Any parse or cast failure is only logged, and the method falls through to return
            // null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Update.
     */
    public static void update() {
        update(false);
    }

    /**
     * Update.
     *
     * @param forceUpdate the force update
     */
    public synchronized static void update(boolean forceUpdate) {
        update(forceUpdate, true);
    }

    /**
     * The lock covers only building and subscribing the request; responses are handled later by
     * the callback, so concurrent calls can still overlap in flight.
     */
    public synchronized static void update(boolean forceUpdate, boolean callback) {
        ApiClient.create(BindApiService.class)
                .getProfile(forceUpdate)
                .compose(RxSchedulers.<BaseResponse<Profile>>ioToMain())
                .subscribe(new ResponseCallback<BaseResponse<Profile>>() {
                    @Override
                    public void onError(Throwable e) {
                        // On failure the cached profile is left as it was.
                        if (callback)
                            EventBus.getDefault().post(EVENT_BUS_UPDATE_FAIL);
                    }

                    @Override
                    protected void onResult(BaseResponse<Profile> result) {
                        // The full BaseResponse is cached, which is the wrapped form getProfile
                        // unwraps.
                        SpUtils.put(App.getContext(), "doctor_info",
                                JsonUtils2.toJson(result));
                        if (callback)
                            EventBus.getDefault().post(EVENT_BUS_UPDATE_SUCCESS);
                        // Runs after the cache write on every successful fetch, whether or not the
                        // callback events were posted.
                        SyncTasks.getInstance().sync();
                    }
                });
    }
}
