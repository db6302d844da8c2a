package com.ralvilin.doctor.activity.conversation;

import android.content.Context;

import com.garlatro.yunxinkit.avchat.YunXinManager;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.NimServer;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.app.LoginTaskManager;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** A doctor signed in to the app and to IM the way the app does it (profile cached, LoginTaskManager's IM login). */
public final class ImSession {

  private ImSession() {
  }

  /** Signs in, caches the profile as DoctorInfo stores it, and logs in to the NIM stand-in; returns the profile. */
  public static DoctorInfo signIn(String phone, String password) throws Exception {
    if (YunXinManager.isLoggedIn()) {
      YunXinManager.logout2();
    }
    NimServer.reset();
    TestSupport.signIn(phone, password);
    Context app = RuntimeEnvironment.getApplication();
    Map<String, String> params = new HashMap<>();
    params.put("needNewToken", "false");
    JSONObject profile = HttpRequester.requestJson(app, "get", "https://api.example/app/user/profile", params, null);
    // Where DoctorInfo.saveDoctorInfo keeps it.
    app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("doctor_info", profile.toString()).commit();
    DoctorInfo info = SessionManager.getUserProfile(app);

    LoginTaskManager.getInstance().login(false);
    for (int i = 0; i < 60 && !YunXinManager.isLoggedIn(); i++) {
      TestSupport.settle(50);
    }
    TestSupport.settle(100);
    assertTrue(YunXinManager.isLoggedIn());
    return info;
  }

  /** The app server's common push (custom type 80008) to an account, as NIM carries it. */
  public static void push(String to, String pushContent, Map<String, Object> payload) throws InterruptedException {
    Thread.sleep(2); // later than the IM login time
    IMMessage m = MessageBuilder.createCustomMessage(to, SessionTypeEnum.P2P, "", null);
    Map<String, Object> ext = new HashMap<>();
    ext.put("type", 80008);
    m.setRemoteExtension(ext);
    m.setPushPayload(payload);
    NimServer.deliver("system", "Consultation", pushContent, m);
    TestSupport.settle(100);
  }

  public static Map<String, Object> payload(String... keyValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      map.put(keyValues[i], keyValues[i + 1]);
    }
    return map;
  }
}
