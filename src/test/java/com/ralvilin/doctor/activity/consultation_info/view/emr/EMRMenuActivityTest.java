package com.ralvilin.doctor.activity.consultation_info.view.emr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stub.server.StubServer;

import static com.ralvilin.doctor.activity.consultation_info.view.MediasActivityTest.openFromChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A patient's EMR menu, opened from the consultation chat, and the pages it leads to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EMRMenuActivityTest {

  private EMRMenuActivity menu;

  @Before
  public void openMenu() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    Intent intent = openFromChat("1001", R.id.llEMR);
    assertEquals(EMRMenuActivity.class.getName(), intent.getComponent().getClassName());
    menu = Robolectric.buildActivity(EMRMenuActivity.class, intent).setup().get();
    TestSupport.settle(1500);
  }

  /** Taps the row's entry and returns the page it opened, started. */
  private EMRActivity open(int row) throws Exception {
    return start(row).get();
  }

  private ActivityController<EMRActivity> start(int row) throws Exception {
    ListView list = (ListView) menu.findViewById(R.id.lstItem);
    View item = list.getAdapter().getView(row, null, list);
    item.findViewById(R.id.llChkItem).performClick();
    Intent page = shadowOf(menu).getNextStartedActivity();
    ActivityController<EMRActivity> controller = Robolectric.buildActivity(EMRActivity.class, page).setup();
    TestSupport.settle(1500);
    return controller;
  }

  @Test
  public void menuListsOrdersRecordsAndReportsAndARecordOpensItsPage() throws Exception {
    ListAdapter rows = ((ListView) menu.findViewById(R.id.lstItem)).getAdapter();
    String[] names = new String[rows.getCount()];
    for (int i = 0; i < names.length; i++) {
      ListView list = (ListView) menu.findViewById(R.id.lstItem);
      names[i] = ((TextView) rows.getView(i, null, list).findViewById(R.id.txtItemName)).getText().toString();
    }
    assertEquals(Arrays.asList(menu.getString(R.string.txt_standing_order), menu.getString(R.string.txt_stat_order),
        "Admission record", "Discharge summary", "Blood routine"), Arrays.asList(names));
    assertTrue(StubServer.start().consultation("1001").contains("11_1|EMR"));

    EMRActivity page = open(2);
    Bundle data = page.getIntent().getBundleExtra("data");
    assertEquals(1, data.getInt("type"));
    assertEquals("e1", data.getString("id"));
    WebView web = (WebView) page.findViewById(R.id.wvContent);
    assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/emr-1001-e1.html"));
    // At phone size the record has room under the action bar; full screen hides the bar with its paging buttons.
    TestSupport.phoneLayout(page);
    assertTrue(web.getMeasuredHeight() > 0 && TestSupport.onScreen(page.findViewById(R.id.imgBtnNxt)));
    page.setActionBarHidden(true);
    assertFalse(page.findViewById(R.id.imgBtnNxt).isShown());
  }

  @Test
  public void fullScreenTurnsTheRecordWithoutClosingIt() throws Exception {
    ActivityController<EMRActivity> controller = start(2);
    EMRActivity page = controller.get();
    TestSupport.phoneLayout(page);
    ImageView screen = (ImageView) page.findViewById(R.id.imgScreen);
    screen.performClick();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
    // The turn as Android applies it: the screen takes it itself instead of being rebuilt.
    Configuration landscape = new Configuration(page.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(landscape);
    assertSame(page, controller.get());
    assertFalse(page.isFinishing());
    assertEquals(R.drawable.emr_part_screen, shadowOf(screen.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void labReportShowsItsResults() throws Exception {
    EMRActivity page = open(4);
    LinearLayout items = (LinearLayout) page.findViewById(R.id.llItems);
    assertEquals(2, items.getChildCount());
    assertEquals("White blood cells", ((TextView) items.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
    String time = ((TextView) page.findViewById(R.id.txtTime)).getText().toString();
    assertTrue(time, time.matches("Report time: \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
  }

  /** The first advice of an order page: its frequency and its items' names. */
  private static String firstOrder(EMRActivity page) {
    LinearLayout orders = (LinearLayout) page.findViewById(R.id.llArrays);
    View order = orders.getChildAt(0);
    StringBuilder text = new StringBuilder(((TextView) order.findViewById(R.id.txtPcxs)).getText());
    LinearLayout items = (LinearLayout) order.findViewById(R.id.llItems);
    for (int i = 0; i < items.getChildCount(); i++) {
      text.append(", ").append(((TextView) items.getChildAt(i).findViewById(R.id.txtItemName)).getText());
    }
    assertEquals(1, orders.getChildCount());
    assertTrue(((TextView) order.findViewById(R.id.txtTime)).getText().length() > 0);
    return text.toString();
  }

  @Test
  public void standingAndStatOrdersListTheirAdvices() throws Exception {
    assertEquals("qd, Aspirin 100 mg, Atorvastatin 20 mg", firstOrder(open(0)));
    assertEquals("once, Nitroglycerin 0.5 mg", firstOrder(open(1)));
  }
}
