/*
 * Tests the consultation-circle feed, which is the first page for the account that reads the
 * circle. Setup shares consultation 1002 as the first account through a direct request, then signs
 * in as the second account. The first test checks that the feed is stored in the dynamic DAO and
 * that an older stored case survives a refresh. It then opens the case page, checks the Weex
 * instance got the case id and rendered, and calls each of the four native modules as the page
 * script would, reading the intent each one starts. The second test checks that the first page
 * keeps its fragment and tab title after a language-change event.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.DicomActivity;
import com.ralvilin.doctor.activity.consultation_info.view.MediasActivity;
import com.ralvilin.doctor.activity.consultation_info.view.MedicalDynamicInfoActivity;
import com.ralvilin.doctor.activity.consultation_info.view.emr.EMRMenuActivity;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.activity.main.bean.medical.MedicalDynamicListEntity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.activity.me.SelfDoctorPageActivity;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.taobao.weex.WXSDKInstance;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The consultation-circle feed and the Weex case page with its four modules. */
@RunWith(RobolectricTestRunner.class)
public class MedicalDynamicFragmentTest {

  @Before
  public void shareACaseAndSignInWithCircle() throws Exception {
    // Doctor 11 shares consultation 1002 (it has advice) to the circle; doctor 12 reads the circle.
    TestSupport.signIn("13800000001", "123456");
    // The answer is ignored: the request only creates the shared case on the server, and it must
    // run before the switch to the second account.
    HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "post",
        "https://api.doctor-app.example/app/consultation-circle/share",
        Collections.singletonMap("consultationId", "1002"), null);
    TestSupport.signIn("13800000002", "123456");
  }

  /**
   * Reads the application's queue, so it also sees screens started by the case page built later,
   * not only by the main activity.
   */
  private static Intent next() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void feedIsStoredAndShownAndTheCasePageModulesOpenTheirScreens() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class);
    intent.putExtra("data", new Bundle());
    MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
    TestSupport.settle(2500);

    // For this account the first fragment the manager holds is the feed.
    MedicalDynamicFragment feed = (MedicalDynamicFragment) main.getSupportFragmentManager().getFragments().get(0);
    assertFalse(SessionManager.getDataManager().getMedicalDynamicDao().queryById("1002").isEmpty());
    assertEquals("1002", feed.adapter.getEntity(0).id);
    // A case stored from an earlier visit stays stored through a pull-down refresh whose answer does not list it.
    Gson gson = new Gson();
    // The Gson round trip makes a separate copy, so changing its id leaves the adapter's entity
    // untouched.
    MedicalDynamicListEntity earlier = gson.fromJson(gson.toJson(feed.adapter.getEntity(0)), MedicalDynamicListEntity.class);
    // The copy gets its own id, giving a case that the server's refresh answer does not list.
    earlier.id = "990";
    earlier.publishDate = 1;
    SessionManager.getDataManager().getMedicalDynamicDao().insert(earlier);
    // setRefreshing(true) starts the same refresh a pull-down would.
    feed.refreshListView.setRefreshing(true);
    TestSupport.settle(2500);
    assertFalse(SessionManager.getDataManager().getMedicalDynamicDao().queryById("990").isEmpty());

    // A tap on the first case opens its page, which the Weex stand-in renders from the bundle with the case's options.
    RecyclerView list = feed.refreshListView.getRefreshableView();
    // RecyclerView position 0 is the first case; this list has no header rows.
    list.findViewHolderForAdapterPosition(0).itemView.performClick();
    Intent open = next();
    assertEquals(MedicalDynamicInfoActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("1002", open.getBundleExtra("data").getString("id"));
    MedicalDynamicInfoActivity page = Robolectric.buildActivity(MedicalDynamicInfoActivity.class, open).setup().get();
    TestSupport.settle(1500);
    // The instance is read from the page's private field, since the page does not expose it.
    WXSDKInstance weex = ReflectionHelpers.getField(page, "weexInstance");
    assertEquals("1002", weex.getOptions().get("id"));
    // The bundle must be loaded and the root view attached to a parent, which shows rendering
    // happened.
    assertTrue(weex.getBundle() != null && weex.getRootView().getParent() != null);

    // What the page's script calls: the four modules open the records, images, files and doctor page.
    weex.callModuleMethod("EMRModule", "callback", "1002", "p2", "Xu Li");
    Intent emr = next();
    assertEquals(EMRMenuActivity.class.getName(), emr.getComponent().getClassName());
    assertTrue(emr.getBundleExtra("data").getBoolean("IS_CIRCLE"));
    assertEquals("p2", emr.getBundleExtra("data").getString("patientId"));
    weex.callModuleMethod("DICOMModule", "callback", "1002", "p2", "Xu Li");
    assertEquals(DicomActivity.class.getName(), next().getComponent().getClassName());
    // Given "APP" as the last argument, the files screen is opened with IS_PHONE set.
    weex.callModuleMethod("FilesModule", "callback", "1002", "p2", "APP");
    Intent files = next();
    assertEquals(MediasActivity.class.getName(), files.getComponent().getClassName());
    assertTrue(files.getBundleExtra("data").getBoolean("IS_PHONE"));
    // saveId is built from the hospital id, the id in the JSON array and the doctor id, joined by
    // underscores: "2", "202" and "22" give "2_202_22".
    weex.callModuleMethod("IntoDoctorPageModule", "callback", "22", "Liu Yang", "", "2", "Hospital 2", "[{\"id\":\"202\"}]");
    Intent doctor = next();
    assertEquals(DoctorPageActivity.class.getName(), doctor.getComponent().getClassName());
    assertEquals("2_202_22", doctor.getBundleExtra("data_1").getString("saveId"));
    // The signed-in doctor's own name in the feed opens the own page.
    weex.callModuleMethod("IntoDoctorPageModule", "callback", "12", "Zhang Min", "", "1", "Hospital 1", "[]");
    Intent self = next();
    assertEquals(SelfDoctorPageActivity.class.getName(), self.getComponent().getClassName());
    assertEquals("12", self.getBundleExtra("data").getString("id"));
  }

  @Test
  public void theFeedStaysOnTheFirstPageAfterALanguageChange() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class);
    intent.putExtra("data", new Bundle());
    ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup();
    TestSupport.settle(2500);
    // The language-change event, given to this screen alone: screens of earlier tests may still listen on the bus.
    controller.get().onEvent("action_refresh_language");
    TestSupport.settle(2500);
    // The activity is taken from the controller again after the event, so the checks read its
    // current activity.
    MainFragmentActivity main = controller.get();
    // FragmentPagerAdapter tags each page's fragment as "android:switcher:" + pager id + ":" +
    // position, so this names page 0.
    String firstPage = "android:switcher:" + R.id.viewPager + ":0";
    assertTrue(main.getSupportFragmentManager().findFragmentByTag(firstPage) instanceof MedicalDynamicFragment);
    assertEquals(main.getString(R.string.title_main), ((RadioButton) main.findViewById(R.id.tab_rb_1)).getText().toString());
  }
}
