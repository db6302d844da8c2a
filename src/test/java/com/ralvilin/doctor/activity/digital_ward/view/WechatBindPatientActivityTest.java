/*
 * Robolectric tests of the WeChat-bound patient list and the screens reached from it: the medical
 * book, the data summary, the tag-and-remark screen and the tag editor. Each flow builds one
 * activity, clicks a view and reads the intent that was started. It then builds the next activity
 * from that same intent, so extras such as "patient_bean" reach the next screen unchanged. Before
 * any view holder is looked up, RecyclerViews are measured and laid out by hand at 1080x1920 px.
 * Two private helpers support the assertions. contrast computes a colour contrast ratio, and text
 * flattens every text under a view into one string for substring and order checks.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.bean.Tag;
import com.ralvilin.doctor.activity.medical_book.MedicalBookActivity;
import com.ralvilin.doctor.activity.medical_book.edit_patient_tag.EditPatientTagActivity;
import com.ralvilin.doctor.activity.medical_book.set_tag_and_remark.SetTagAndRemarkActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The WeChat-bound patients are listed from the server; a row opens the patient's medical book. */
@RunWith(RobolectricTestRunner.class)
public class WechatBindPatientActivityTest {

  /**
   * Only the HTTP sign-in runs before each test. No IM login or reset happens here, so each test
   * starts from whatever the sign-in leaves behind.
   */
  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  public void boundPatientsListedAndMedicalBookOpens() throws Exception {
    WechatBindPatientActivity list = Robolectric.buildActivity(WechatBindPatientActivity.class).setup().get();
    TestSupport.settle(2000);
    RecyclerView rows = (RecyclerView) list.findViewById(R.id.wechat_bind_patient_rv);
    // Without a measure and layout pass the RecyclerView binds no children.
    // findViewHolderForAdapterPosition would then return null for every position.
    rows.measure(1080, 1920);
    rows.layout(0, 0, 1080, 1920);
    RecyclerView.ViewHolder first = null;
    // Scans positions in order and stops at the first bound holder whose view type equals position
    // 0's type, so position 0 itself is taken if it is bound. If none is bound, first stays null
    // and the click below throws.
    for (int i = 0; first == null && i < rows.getAdapter().getItemCount(); i++) {
      RecyclerView.ViewHolder h = rows.findViewHolderForAdapterPosition(i);
      if (h != null && rows.getAdapter().getItemViewType(i) == rows.getAdapter().getItemViewType(0)) {
        first = h;
      }
    }
    first.itemView.performClick();
    // getNextStartedActivity pops the intent that the row click started from this activity.
    Intent open = shadowOf(list).getNextStartedActivity();
    assertEquals(MedicalBookActivity.class.getName(), open.getComponent().getClassName());
    // The patient is read back from the intent, so the title check below does not need to know
    // which patient came first.
    Patient patient = (Patient) open.getSerializableExtra("patient_bean");

    MedicalBookActivity book = Robolectric.buildActivity(MedicalBookActivity.class, open).setup().get();
    TestSupport.settle(2000);
    // The title is the patient's name followed directly by the fixed suffix given in the
    // assertion.
    assertEquals(patient.patientName + "的病历本",
        ((TextView) book.findViewById(R.id.textPatientName_MedicalBook)).getText().toString());
  }

  @Test
  public void dataEntryOpensTheServersFigures() throws Exception {
    WechatBindPatientActivity list = Robolectric.buildActivity(WechatBindPatientActivity.class).setup().get();
    TestSupport.settle(1000);
    // A tap on the title root opens WechatBindDataActivity.
    list.findViewById(R.id.ll_title_root).performClick();
    Intent open = shadowOf(list).getNextStartedActivity();
    assertEquals(WechatBindDataActivity.class.getName(), open.getComponent().getClassName());
    WechatBindDataActivity data = Robolectric.buildActivity(WechatBindDataActivity.class, open).setup().get();
    TestSupport.settle(1500);
    RecyclerView rows = (RecyclerView) data.findViewById(R.id.show_all_advice_rv_content);
    rows.measure(1080, 1920);
    rows.layout(0, 0, 1080, 1920);
    // Three items are expected. In the first row, child 0 is the label and child 1 the count.
    assertEquals(3, rows.getAdapter().getItemCount());
    ViewGroup managed = (ViewGroup) rows.findViewHolderForAdapterPosition(0).itemView;
    assertEquals("Patients managed", ((TextView) managed.getChildAt(0)).getText().toString());
    assertEquals("2", ((TextView) managed.getChildAt(1)).getText().toString());
  }

  /**
   * The server sends the labels with ids 3 then 1. The book must therefore reorder them by
   * ascending id.
   */
  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void medicalBookSortsThePatientsTagsByIdAndATapOnThemOpensTagEditing() throws Exception {
    // Wu Gang's labels come from the server as PCI (id 3), Follow-up (id 1).
    WechatBindPatientActivity list = Robolectric.buildActivity(WechatBindPatientActivity.class).setup().get();
    TestSupport.settle(2000);
    RecyclerView rows = (RecyclerView) list.findViewById(R.id.wechat_bind_patient_rv);
    rows.measure(1080, 1920);
    rows.layout(0, 0, 1080, 1920);
    // Every row whose flattened text contains the name is clicked; there is no break. If several
    // rows matched, several starts would queue, and only the first is read below.
    for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
      RecyclerView.ViewHolder h = rows.findViewHolderForAdapterPosition(i);
      if (h != null && text(h.itemView).contains("Wu Gang")) {
        h.itemView.performClick();
      }
    }
    MedicalBookActivity book = Robolectric.buildActivity(MedicalBookActivity.class, shadowOf(list).getNextStartedActivity())
        .setup().get();
    TestSupport.settle(2000);
    // text() joins the texts with "|". For tags rendered as "Follow-up|PCI|" the indexes are 0 and
    // 10, so the check passes. A missing "PCI" gives indexOf -1 and fails the check, and so does a
    // missing "Follow-up".
    String tags = text(book.findViewById(R.id.flowLayout_patientTag));
    assertTrue(tags, tags.indexOf("Follow-up") >= 0 && tags.indexOf("Follow-up") < tags.indexOf("PCI"));

    TestSupport.phoneLayout(book);
    View tagArea = book.findViewById(R.id.layout_showTagAndRemark);
    assertTrue(TestSupport.onScreen(tagArea));
    tagArea.performClick();
    Intent edit = TestSupport.nextScreen();
    assertEquals(SetTagAndRemarkActivity.class.getName(), edit.getComponent().getClassName());
    // The tag area's intent carries the same patient bean, checked here by name.
    Patient patient = (Patient) edit.getSerializableExtra("patient_bean");
    assertEquals("Wu Gang", patient.patientName);

    // With no tags yet, the tag area still takes a tap, which opens the tag editor.
    patient.labels = new ArrayList<>();
    // visible() is called after setup(), so the screen is fully shown before the layout and colour
    // checks.
    SetTagAndRemarkActivity remark = Robolectric.buildActivity(SetTagAndRemarkActivity.class,
        edit.putExtra("patient_bean", patient)).setup().visible().get();
    TestSupport.phoneLayout(remark);
    // Complete, white once the remark is edited, stays readable on the title bar before and after.
    TextView complete = (TextView) remark.findViewById(R.id.text_complete);
    // The colour before editing is kept, because the contrast check below covers it as well.
    int before = complete.getCurrentTextColor();
    ((TextView) remark.findViewById(R.id.edit_remark)).setText("Stent in 2025");
    // The title bar's colour is read from its ColorDrawable background. The cast assumes the bar
    // is painted with a plain colour.
    int bar = ((ColorDrawable) ((View) complete.getParent()).getBackground()).getColor();
    assertEquals(Color.WHITE, complete.getCurrentTextColor());
    // White text must reach 4.5:1 against the bar and the earlier colour 3:1. Pure white on pure
    // black gives 21.
    assertTrue(contrast(bar, Color.WHITE) >= 4.5 && contrast(bar, before) >= 3);
    // The clickable tag area is the flow layout's parent, not the flow layout itself.
    tagArea = (View) remark.findViewById(R.id.flowLayout_patientTag).getParent();
    assertTrue(TestSupport.onScreen(tagArea));
    tagArea.performClick();
    assertEquals(EditPatientTagActivity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void theTagEditorsBackOffersToSaveAnAddedTag() throws Exception {
    Patient patient = new Patient();
    // The bean starts with one tag, so the added "PCI" makes the list differ from what was opened.
    patient.labels = new ArrayList<>(Arrays.asList(new Tag("1", "Follow-up")));
    EditPatientTagActivity editor = Robolectric.buildActivity(EditPatientTagActivity.class,
        new Intent().putExtra("patient_bean", patient)).setup().visible().get();
    TestSupport.phoneLayout(editor);
    EditText input = (EditText) editor.findViewById(R.id.edit_tag);
    input.setText("PCI");
    // A single Enter key-down is what commits the typed text as a tag.
    input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    assertTrue(text(editor.findViewById(R.id.flowLayout_patientTag)).contains("PCI"));

    View back = editor.findViewById(R.id.image_back);
    assertTrue(TestSupport.onScreen(back));
    // With a tag added but not saved, back must keep the editor open and show the Cancel and OK
    // buttons.
    back.performClick();
    // The layout runs again because the buttons appear only after the click.
    TestSupport.phoneLayout(editor);
    assertFalse(editor.isFinishing());
    assertTrue(TestSupport.onScreen(editor.findViewById(R.id.btnCancel)));
    assertTrue(TestSupport.onScreen(editor.findViewById(R.id.btnOk)));
  }

  /** The contrast ratio of two colours (1 to 21). */
  private static double contrast(int a, int b) {
    double x = Color.luminance(a) + 0.05, y = Color.luminance(b) + 0.05;
    return Math.max(x, y) / Math.min(x, y);
  }

  /** The texts of a view and its children, in order. */
  private static String text(View v) {
    StringBuilder all = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      all.append(text(((ViewGroup) v).getChildAt(i)));
    }
    return all.toString();
  }
}
