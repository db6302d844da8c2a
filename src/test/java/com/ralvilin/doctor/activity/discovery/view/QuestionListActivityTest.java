package com.ralvilin.doctor.activity.discovery.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J23: a video question thread from the server and a text reply sent to it. */
@RunWith(RobolectricTestRunner.class)
public class QuestionListActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void theThreadShowsItsAnswersAndATypedReplyIsSent() throws Exception {
    Bundle data = new Bundle();
    data.putString("rsid", "501");
    data.putString("questionId", "601");
    data.putString("questionPersonId", "11_1");
    data.putString("doctorAndHospitalId", "21_2");
    data.putBoolean("isJumpVideo", false);
    QuestionListActivity activity = Robolectric.buildActivity(QuestionListActivity.class,
        new Intent().putExtra("data", data)).setup().get();
    TestSupport.settle(1500);

    assertEquals("How long is the recovery after repair?",
        ((TextView) activity.findViewById(R.id.txtQuestion)).getText().toString());
    ListView answers = (ListView) activity.findViewById(R.id.lstItem);
    int before = answers.getAdapter().getCount();
    assertTrue(before >= 1);

    // The question's author replies by typing: at phone size the typing bar shows, the voice bar with its button does not.
    TestSupport.phoneLayout(activity);
    assertTrue(TestSupport.onScreen(activity.findViewById(R.id.edtContent)));
    assertFalse(activity.findViewById(R.id.btnVoice).isShown());

    ((EditText) activity.findViewById(R.id.edtContent)).setText("Thank you, that helps.");
    activity.findViewById(R.id.btnSend).performClick();
    TestSupport.settle(2500);

    Map<String, String> params = new HashMap<>();
    params.put("questionId", "601");
    JSONObject detail = HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "get",
        "https://api.example/app/resource/qanda/detail", params, null);
    assertTrue(detail.toString().contains("Thank you, that helps."));
    assertEquals(before + 1, answers.getAdapter().getCount());
  }
}
