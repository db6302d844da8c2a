/*
 * Drives the add-contact screens under Robolectric against the server the tests sign in to,
 * checking both the screen and what the server returns afterwards. The friend-request test lays
 * out the RecyclerView by hand so its rows exist, clicks accept, and rereads the friend list
 * through friendsOnServer. The scan test hands a scan result back to the activity, skips any
 * scanner intents that were started again, and builds the doctor page from the intent it finds.
 * The note test signs in as the receiving doctor to read the requests.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.utils.http.HttpRequester;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friend requests, a scanned contact card and a request with a note. */
@RunWith(RobolectricTestRunner.class)
public class AddContactMainActivityTest {

  @Before
  public void signIn() throws Exception {
    // Runs before every test, so each test starts as this doctor; the note test later switches
    // accounts itself.
    TestSupport.signIn("13800000001", "123456");
  }

  /**
   * Fetches the signed-in doctor's relations and returns the friends array as JSON text, so
   * callers can check membership with a plain substring search.
   */
  private static String friendsOnServer() throws Exception {
    JSONObject relations = HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "get",
        "https://api.clinic-service.example/app/contacts/relations", null, null);
    // A missing data or friends key throws a JSONException, which fails the calling test rather
    // than yielding an empty list.
    return relations.getJSONObject("data").getJSONArray("friends").toString();
  }

  @Test
  public void aFriendRequestIsListedAndAccepted() throws Exception {
    // The extra asks the screen to show its new-contact list; settle then gives the background
    // request time to fill it.
    AddContactMainActivity activity = Robolectric.buildActivity(AddContactMainActivity.class,
        new Intent().putExtra("show_new_contact_list", true)).setup().get();
    TestSupport.settle(1500);

    RecyclerView list = (RecyclerView) activity.findViewById(R.id.add_contact_main_rv_new_contact);
    // Robolectric does not lay out views by itself, so measuring and laying out at a phone-sized
    // frame is what makes findViewHolderForAdapterPosition return a bound row instead of null.
    list.measure(1080, 1920);
    list.layout(0, 0, 1080, 1920);
    // Two rows are expected from the server's data; position 1 is the pending request whose button
    // still reads accept.
    assertEquals(2, list.getAdapter().getItemCount());
    RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
    Button accept = (Button) row.itemView.findViewById(R.id.item_contact_btn_accept);
    assertEquals(activity.getString(R.string.txt_accept), accept.getText().toString());

    accept.performClick();
    TestSupport.settle(1500);
    // The sender's id 31 must appear quoted in the friends JSON, which shows the accept reached
    // the server and did not only change the label.
    assertTrue(friendsOnServer().contains("\"31\""));
    // Laying out again rebinds the changed row, so the holder fetched next shows the new label.
    list.layout(0, 0, 1080, 1920);
    accept = (Button) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_contact_btn_accept);
    assertEquals(activity.getString(R.string.txt_added), accept.getText().toString());
  }

  @Test
  public void aScannedCardOfANonFriendShowsThatDoctorWithAnAddButton() throws Exception {
    AddContactMainActivity activity = Robolectric.buildActivity(AddContactMainActivity.class).setup().get();
    activity.findViewById(R.id.add_contact_main_header_rl_scan_QR).performClick();
    // The scan header starts the scanner for a result; this captured intent is reused below so the
    // result matches that request.
    Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(ScanQRActivity.class.getName(), scan.getComponent().getClassName());

    shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
        new Intent().putExtra("scan_qr_result_str", "https://card.doc-portal.example/af22h2"));
    TestSupport.settle(1500);

    Intent page;
    // Started intents come off a queue; skipping those aimed at the scanner leaves the first other
    // screen, which must be the doctor page. If the queue runs out, page is null and the assertion
    // fails.
    do {
      page = shadowOf(activity).getNextStartedActivity();
    } while (page != null && ScanQRActivity.class.getName().equals(page.getComponent().getClassName()));
    assertEquals(DoctorPageActivity.class.getName(), page.getComponent().getClassName());
    // A scanned card of someone not yet a friend opens the page with the add button on and the
    // doctor's bean, id 22, attached.
    assertTrue(page.getBooleanExtra("show_add_friend_btn", false));
    assertEquals("22", ((DoctorInfoBean) page.getSerializableExtra("just_show_ENTITY")).id);

    // The page opens on the card's doctor; its add button asks for the request note.
    DoctorPageActivity doctor = Robolectric.buildActivity(DoctorPageActivity.class, page).setup().get();
    assertEquals("Liu Yang", ((TextView) doctor.findViewById(R.id.txtName)).getText().toString());
    // Tapping add starts the note screen for a result and passes the doctor id, so the note goes
    // to the right doctor.
    doctor.findViewById(R.id.ml_contact_doctor_page_add_or_accept_contact).performClick();
    Intent note = shadowOf(doctor).getNextStartedActivityForResult().intent;
    assertEquals(EditVerifyMsgActivity.class.getName(), note.getComponent().getClassName());
    assertEquals("22", note.getStringExtra("doctorId"));
  }

  @Test
  public void aFriendRequestCarriesTheTypedNote() throws Exception {
    EditVerifyMsgActivity activity = Robolectric.buildActivity(EditVerifyMsgActivity.class,
        new Intent().putExtra("hospitalId", "2").putExtra("doctorId", "22")).setup().get();
    ((EditText) activity.findViewById(R.id.verify_apply_edit_edtxt_msg)).setText("Li Wei, cardiology");
    // Sending posts the note, and the screen finishes once the request is made.
    activity.findViewById(R.id.verify_apply_edit_tv_send).performClick();
    TestSupport.settle(1500);
    assertTrue(activity.isFinishing());

    // Switching to the receiving doctor's account lets the request list be read from the other
    // side.
    TestSupport.signIn("13900000022", "123456");
    JSONObject applies = HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "get",
        "https://api.clinic-net.example/app/user/get-friends-apply", null, null);
    // The typed note must appear somewhere in that doctor's pending requests.
    assertTrue(applies.toString().contains("Li Wei, cardiology"));
  }
}
