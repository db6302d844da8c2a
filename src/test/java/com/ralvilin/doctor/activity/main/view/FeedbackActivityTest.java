package com.ralvilin.doctor.activity.main.view;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;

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

/** J32: the feedback page is loaded with the JS bridge; the page's submit() closes it with RESULT_OK. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    // CommonWebViewActivity.onResume calls CookieSyncManager.getInstance() without createInstance (reported to its owner)
    CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
  }

  @Test
  public void pageSubmitClosesWithOk() throws Exception {
    // as the Me tab's feedback row starts it (startActivityForResult, REQUEST_CODE)
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)
        .putExtra("url", "https://api.clinic-portal.example//h5/user/feed-back");
    FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    WebView web = (WebView) page.findViewById(R.id.registe_webview);
    assertEquals("https://api.clinic-portal.example//h5/user/feed-back", shadowOf(web).getLastLoadedUrl());
    assertSame(page, shadowOf(web).getJavascriptInterface("HttpAction"));

    page.submit();
    assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    assertTrue(page.isFinishing());
  }
}
