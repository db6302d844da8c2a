/*
 * Follows the notice path one screen at a time. Each screen is built from the intent the previous
 * one started, so the extras checked are the ones actually passed on. The path runs from the main
 * activity to the consultation fragment's notice header, then to the notice box, its first row,
 * and the chat intent that row starts.
 */
package com.ralvilin.doctor.activity.main.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notice box, opened from the notice header of the consultation list. */
@RunWith(RobolectricTestRunner.class)
public class MessageNotifyActivityTest {

  @Test
  public void invitedNoticeFromTheServerIsListedAndOpensItsConsultation() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class);
    intent.putExtra("data", new Bundle());
    MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
    TestSupport.settle(2500);

    // The header of the invited list counts the notice the server sent; a tap opens the box.
    View header = main.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.txtMsgNotify);
    assertEquals(View.VISIBLE, header.getVisibility());
    header.performClick();
    Intent open = shadowOf(main).getNextStartedActivity();
    assertEquals(MessageNotifyActivity.class.getName(), open.getComponent().getClassName());
    // SEND_OBJECT in the started intent tells the box which group of notices to list.
    assertEquals("INVITED", open.getBundleExtra("data").getString("SEND_OBJECT"));

    // The box is built from the very intent the header click started.
    MessageNotifyActivity box = Robolectric.buildActivity(MessageNotifyActivity.class, open).setup().get();
    ListView list = (ListView) box.findViewById(R.id.lstItem);
    assertTrue(list.getAdapter().getCount() >= 1);
    // A null convertView makes the adapter inflate a fresh row, so the text read is exactly what
    // it binds at position 0.
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("Chen Jie invited you to a consultation",
        ((TextView) row.findViewById(R.id.txtSubTitle)).getText().toString());
    // performItemClick calls the list's item click listener the way a tap on row 0 would.
    list.performItemClick(row, 0, 0);
    Intent chat = shadowOf(box).getNextStartedActivity();
    assertEquals(ConsultationChatInfoActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("1001", chat.getBundleExtra("data").getString("id"));
  }
}
