/*
 * Opens the share dialog for one consultation id, taps share and settles, then checks which of the
 * two panels shows and asks the server's circle-media endpoint whether the share was recorded.
 * Consultation 1001 must be refused and 1002 shared; the endpoint answers with code 0 only for a
 * recorded share.
 */
package com.ralvilin.doctor.activity.main.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/** After an answer, the doctor shares the consultation to the consultation circle. */
@RunWith(RobolectricTestRunner.class)
public class DealWithShareDialogActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  /**
   * Returns only after the share tap and a 1.5 s settle, so the server's answer has reached the
   * dialog.
   */
  private static DealWithShareDialogActivity share(String id) throws Exception {
    Bundle data = new Bundle();
    data.putString("id", id);
    Intent open = new Intent(RuntimeEnvironment.getApplication(), DealWithShareDialogActivity.class).putExtra("data", data);
    DealWithShareDialogActivity dialog = Robolectric.buildActivity(DealWithShareDialogActivity.class, open).setup().get();
    dialog.findViewById(R.id.deal_with_share_btn_share).performClick();
    TestSupport.settle(1500);
    return dialog;
  }

  /**
   * Asks with the signed-in session through HttpRequester and returns the answer's "code" field.
   */
  private static int circleCode(String id) throws Exception {
    return HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "get",
        "https://api.example/app/consultation-circle/medias", Collections.singletonMap("shareId", id), null).getInt("code");
  }

  @Test
  public void aConsultationIsSharedOnlyOnceItHasAdvice() throws Exception {
    DealWithShareDialogActivity refused = share("1001");
    // The dialog's root view has a background drawable, on the refused path as well.
    assertNotNull(((ViewGroup) refused.findViewById(android.R.id.content)).getChildAt(0).getBackground());
    assertEquals(View.VISIBLE, refused.findViewById(R.id.deal_with_share_ll_share).getVisibility());
    assertEquals(View.GONE, refused.findViewById(R.id.deal_with_share_ll_success).getVisibility());
    // A nonzero code shows the server recorded nothing for 1001.
    assertNotEquals(0, circleCode("1001"));

    DealWithShareDialogActivity shared = share("1002");
    assertEquals(View.GONE, shared.findViewById(R.id.deal_with_share_ll_share).getVisibility());
    assertEquals(View.VISIBLE, shared.findViewById(R.id.deal_with_share_ll_success).getVisibility());
    assertEquals(0, circleCode("1002"));
  }
}
