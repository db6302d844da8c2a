/*
 * Follows feedback from the Me tab through the page: main opens FeedbackActivity for a result, its
 * WebView loads the form with the session cookie and exposes the activity to scripts as
 * HttpAction. The test posts the form itself with that cookie, once with a picture and once
 * without, and reads back the stored entries. It then calls submit() as the page's script would,
 * hands the page's result back to main and checks that main opens the thanks dialog.
 */
package com.ralvilin.doctor.activity.main.view;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.utils.http.HttpSession;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Me tab's feedback row opens the feedback page with the session; the page's form stores text and pictures
 * for the doctor and then calls the bridge's submit(), which brings up the thanks dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    // CommonWebViewActivity.onResume calls CookieSyncManager.getInstance() without createInstance (reported to its owner)
    CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
  }

  /** The page's form as the WebView posts it, with the cookie the WebView holds for the page. */
  private static String post(String url, String cookie, String content, byte[] picture) throws Exception {
    // The text goes in the "content" part; a picture, when given, is added as a png in the
    // "pictures" part.
    MultipartBuilder form = new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("content", content);
    if (picture != null) {
      form.addFormDataPart("pictures", "shot.png", RequestBody.create(MediaType.parse("image/png"), picture));
    }
    // The Cookie header carries the WebView's cookie, so the server files the post under the
    // signed-in doctor.
    return TestSupport.pageClient().newCall(new Request.Builder().url(url).header("Cookie", cookie).post(form.build()).build())
        .execute().body().string();
  }

  @Test
  public void feedbackFromTheMeTabIsStoredAndThanked() throws Exception {
    Intent start = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class).putExtra("data", new Bundle());
    MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, start).setup().get();
    TestSupport.settle(1500);
    // The fifth tab is selected first so the feedback row is on screen to tap.
    main.findViewById(R.id.tab_rb_5).performClick();
    main.findViewById(R.id.me_feedback).performClick();
    ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(FeedbackActivity.class.getName(), open.intent.getComponent().getClassName());

    FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class, open.intent).setup().get();
    WebView web = (WebView) page.findViewById(R.id.registe_webview);
    String url = shadowOf(web).getLastLoadedUrl();
    // The object bound under HttpAction is the page activity itself, which is what lets the script
    // reach submit().
    assertSame(page, shadowOf(web).getJavascriptInterface("HttpAction"));
    String cookie = CookieManager.getInstance().getCookie(url);
    // Only the name=value part of the session cookie, before the first ';', has to be in the
    // WebView's cookie.
    assertTrue(cookie.contains(HttpSession.cookie.split(";")[0]));

    // Real image bytes are fetched so the stored post carries a picture the page can show.
    byte[] picture = new OkHttpClient().newCall(new Request.Builder().url("https://static.example/files/ecg.png").build())
        .execute().body().bytes();
    // A stored post answers with a script that calls HttpAction.submit().
    assertTrue(post(url, cookie, "The upload froze on the second picture", picture).contains("HttpAction.submit()"));
    String listed = post(url, cookie, "Please keep the draft", null);
    // Splitting and subtracting one counts matches: two entries for the two posts, one image for
    // the one post that had a picture.
    assertEquals(2, listed.split("<li class=\"feedback\">").length - 1);
    assertEquals(1, listed.split("<img src=").length - 1);

    page.submit(); // as the page's script calls it after a stored post
    // Robolectric doesn't pass results between activities, so the page's result is delivered to
    // main by hand.
    shadowOf(main).receiveResult(open.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    assertTrue(page.isFinishing());
    Intent thanks = shadowOf(main).getNextStartedActivity();
    assertEquals(FeedbackDialogActivity.class.getName(), thanks.getComponent().getClassName());
    FeedbackDialogActivity dialog = Robolectric.buildActivity(FeedbackDialogActivity.class, thanks).setup().get();
    assertEquals("Thank you for your feedback", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
  }
}
