/*
 * Signs in before each test, opens the my-questions screen under Robolectric and waits for its
 * server request to settle. It then checks that the list holds exactly one entry, and that
 * clicking that entry starts the question-thread screen with question id 601 in the "data" bundle.
 */
package com.ralvilin.doctor.activity.me.question;

import android.content.Intent;
import android.widget.ListView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.discovery.view.QuestionListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The doctor's own questions from the server, each opening its thread. */
@RunWith(RobolectricTestRunner.class)
public class MyQuestionsActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  public void myQuestionsAreListedAndOpenTheirThread() throws Exception {
    MyQuestionsActivity activity = Robolectric.buildActivity(MyQuestionsActivity.class).setup().get();
    TestSupport.settle(1500);

    ListView list = (ListView) activity.findViewById(R.id.lstItem);
    assertEquals(1, list.getAdapter().getCount());
    // performItemClick with a null view still runs the list's item click listener, so position 0
    // is enough to open the first question's thread.
    list.performItemClick(null, 0, 0);
    Intent thread = shadowOf(activity).getNextStartedActivity();
    assertEquals(QuestionListActivity.class.getName(), thread.getComponent().getClassName());
    assertEquals("601", thread.getBundleExtra("data").getString("questionId"));
  }
}
