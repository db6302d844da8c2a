package com.ralvilin.doctor.activity.ai;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.utils.http.HttpSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: the AI screening notice page loads with the session and its JS bridge opens a doctor page. */
@RunWith(RobolectricTestRunner.class)
public class MessagesUrlActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  public void theNoticePageLoadsWithTheSessionAndOpensADoctorPage() throws Exception {
    Bundle data = new Bundle();
    data.putString("url", "https://api.clinic.example/pages/ai-notice.html");
    MessagesUrlActivity activity = Robolectric.buildActivity(MessagesUrlActivity.class,
        new Intent().putExtra("data", data)).setup().get();

    WebView web = (WebView) activity.findViewById(R.id.wvContent);
    assertEquals("https://api.clinic.example/pages/ai-notice.html", shadowOf(web).getLastLoadedUrl());
    assertSame(activity, shadowOf(web).getJavascriptInterface("HttpAction"));
    String session = HttpSession.cookie.substring(0, HttpSession.cookie.indexOf(";"));
    assertTrue(CookieManager.getInstance().getCookie("https://api.clinic.example/").contains(session));

    activity.openDoctorPage("2", "Provincial People's Hospital", "21", "Chen Jie", "", "[]");
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(DoctorPageActivity.class.getName(), page.getComponent().getClassName());
    assertEquals("21", page.getBundleExtra("data").getString("id"));
    assertTrue(page.getBundleExtra("data").getBoolean("IS_HIDE_REQUEST"));
  }
}
