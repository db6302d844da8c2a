/*
 * Builds a video record with a share URL, title, doctor, hospital and a JSON department list, and
 * passes it to the share screen as the video_entity extra. It then swaps in the recording WeChat
 * API and taps the timeline button. The test checks the single sent request: the timeline scene,
 * web-page URL, title, and a description built from the record. It also checks that the screen
 * finishes.
 */
package com.ralvilin.doctor.wxapi;

import android.content.Intent;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.contacts.bean.ContactRecord;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sharing a video builds the web-page message for the WeChat timeline. */
@RunWith(RobolectricTestRunner.class)
public class WXShareActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  public void videoIsSharedToTheTimeline() throws Exception {
    ContactRecord video = new ContactRecord().setShareUrl("https://static.example/v/1.html").setName("Heart failure basics")
        .setDoctorName("Li Wei").setHospitalName("City Hospital").setDepts("[{\"name\":\"Cardiology\"}]");
    WXShareActivity share = Robolectric.buildActivity(WXShareActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), WXShareActivity.class).putExtra("video_entity", video)).setup().get();
    List<BaseReq> sent = new ArrayList<>();
    // The fake is installed after setup, and its reflection needs WXShareActivity to declare its
    // own wxApi field.
    WXEntryActivityTest.fakeWeChat(share, sent);

    share.findViewById(R.id.wx_share_circle).performClick();
    SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
    assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
    assertEquals("https://static.example/v/1.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    assertEquals("Heart failure basics", req.message.title);
    // The description is the fixed prefix, the doctor name, a space, the hospital name, and then
    // the department name taken from the JSON list with no space before it.
    assertEquals("主讲人:Li Wei City HospitalCardiology", req.message.description);
    assertTrue(share.isFinishing());
  }
}
