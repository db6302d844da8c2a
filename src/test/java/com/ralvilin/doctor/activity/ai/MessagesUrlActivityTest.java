/*
 * Drives a signed-in doctor from the main screen's notice entry, through the notice box, to the
 * web page of an AI screening notice, and then through that page's JavaScript bridge to an
 * expert's page. The @Before sign-in supplies the session whose cookie the web view must carry.
 * Each step builds the next activity from the intent the previous screen started, so the clicks
 * and builds must run in this order.
 */
package com.ralvilin.doctor.activity.ai;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.activity.main.view.MessageNotifyActivity;
import com.ralvilin.doctor.utils.http.HttpSession;
import com.squareup.okhttp.Request;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The AI screening notice in the notice box opens its page with the session; the page's bridge opens an expert's page. */
@RunWith(RobolectricTestRunner.class)
public class MessagesUrlActivityTest {

  @Before
  public void signIn() throws Exception {
    // Signing in before each test sets HttpSession.cookie, which the test later expects to find in
    // the web view's cookie store.
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  public void theNoticeOpensItsPageWhichOpensAnExpertsPage() throws Exception {
    Intent start = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class).putExtra("data", new Bundle());
    MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, start).setup().get();
    // Lets the main screen's startup loading finish so its first fragment has a view whose notice
    // entry can be clicked.
    TestSupport.settle(2500);
    main.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.txtMsgNotify).performClick();
    MessageNotifyActivity box = Robolectric.buildActivity(MessageNotifyActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    ListView list = (ListView) box.findViewById(R.id.lstItem);
    // Row 1 of the notice list is expected to be the AI screening notice; the adapter builds the
    // row detached, so its subtitle can be read without any layout.
    View row = list.getAdapter().getView(1, null, list);
    assertEquals("AI screening flagged a suspected pulmonary nodule",
        ((TextView) row.findViewById(R.id.txtSubTitle)).getText().toString());
    // Clicking position 1 makes the box start MessagesUrlActivity for that notice's page.
    list.performItemClick(row, 1, 1);
    Intent open = shadowOf(box).getNextStartedActivity();
    assertEquals(MessagesUrlActivity.class.getName(), open.getComponent().getClassName());

    MessagesUrlActivity activity = Robolectric.buildActivity(MessagesUrlActivity.class, open).setup().get();
    WebView web = (WebView) activity.findViewById(R.id.wvContent);
    String url = shadowOf(web).getLastLoadedUrl();
    assertEquals("https://api.clinic.example/pages/ai/screening-1.html", url);
    // The activity itself is registered as the bridge object named HttpAction, which lets the
    // page's script call openDoctorPage.
    assertSame(activity, shadowOf(web).getJavascriptInterface("HttpAction"));
    String cookie = CookieManager.getInstance().getCookie(url);
    // Only the cookie's name=value part, cut at its first semicolon, is compared, because
    // getCookie returns name=value pairs without attributes such as the path.
    assertTrue(cookie.contains(HttpSession.cookie.substring(0, HttpSession.cookie.indexOf(";"))));

    // The page's first "Doctor page" button, as its script calls the bridge.
    String html = TestSupport.pageClient().newCall(new Request.Builder().url(url).header("Cookie", cookie).build()).execute().body().string();
    // The page embeds its experts as a JavaScript array literal between "var experts=" and
    // ";function"; the +12 skips that 12-character prefix, and element 0 holds the first expert's
    // six arguments.
    JSONArray e = new JSONArray(html.substring(html.indexOf("var experts=") + 12, html.indexOf(";function"))).getJSONArray(0);
    activity.openDoctorPage(e.getString(0), e.getString(1), e.getString(2), e.getString(3), e.getString(4), e.getString(5));
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(DoctorPageActivity.class.getName(), page.getComponent().getClassName());
    // The expert's id travels in the data bundle, and IS_HIDE_REQUEST is true for a doctor page
    // opened through the bridge.
    assertEquals("21", page.getBundleExtra("data").getString("id"));
    assertTrue(page.getBundleExtra("data").getBoolean("IS_HIDE_REQUEST"));
  }
}
