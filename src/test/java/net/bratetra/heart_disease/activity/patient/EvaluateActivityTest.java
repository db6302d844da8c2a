package net.bratetra.heart_disease.activity.patient;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralvilin.doctor.TestSupport;

import net.bratetra.heart_disease.HdSupport;
import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.home.HomeActivity;
import net.bratetra.heart_disease.utils.ApiUrl;
import net.bratetra.heart_disease.utils.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A pending follow-up shows its questions and is evaluated by taps; the server keeps the evaluation, with the text typed into a chosen option. */
@RunWith(RobolectricTestRunner.class)
public class EvaluateActivityTest {

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void anEvaluationIsStoredOnTheServer() throws Exception {
    UndisposedFollowupActivity followUp = openPendingFollowUp();
    // At phone size each question of the form shows its whole text: the title takes its text's own width (the
    // list's at most), not the row's 48dp picture's, and the height of all its lines.
    RecyclerView questions = questions(followUp);
    for (int i = 0; i < questions.getChildCount(); i++) {
      TextView title = (TextView) questions.getChildAt(i).findViewById(R.id.text_questionTitle);
      int needs = (int) Math.ceil(Layout.getDesiredWidth(title.getText(), title.getPaint())) + title.getTotalPaddingLeft() + title.getTotalPaddingRight();
      assertEquals(title.getText().toString(), Math.min(needs, questions.getWidth()), title.getWidth());
      assertTrue(title.getLayout().getHeight() <= title.getHeight() - title.getTotalPaddingTop() - title.getTotalPaddingBottom());
    }
    // Both questions answered: "No" to the first, a distance in the blank of the second.
    RecyclerView choices = (RecyclerView) questions(followUp).getChildAt(0).findViewById(R.id.recyclerView_questionItems);
    choices.getChildAt(1).findViewById(R.id.layout_single_select).performClick();
    ((EditText) questions(followUp).getChildAt(1).findViewById(R.id.edit_category_one_gap_content)).setText("3000");
    TextView good = (TextView) followUp.findViewById(R.id.text_goodEvaluation);
    good.performClick();
    Intent next = shadowOf(followUp).getNextStartedActivity();

    EvaluateActivity activity = Robolectric.buildActivity(EvaluateActivity.class, next).setup().get();
    ViewGroup labels = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.layout_impression)).getChildAt(1).findViewById(R.id.flowLayout);
    labels.getChildAt(0).performClick();
    ((EditText) activity.findViewById(R.id.edit_evaluate)).setText("Keep walking daily & rest {more}");
    activity.findViewById(R.id.txt_confirmEvaluate).performClick();
    TestSupport.settle(1500);

    JsonObject disposed = disposedFollowUp();
    assertEquals(good.getText().toString(), disposed.get("evaluation").getAsString());
    assertEquals("Keep walking daily & rest {more}", disposed.get("suggestion").getAsString());
    assertEquals("Takes it as told", disposed.get("labelNames").getAsString());
    JsonArray answers = disposed.getAsJsonArray("questions");
    assertEquals("No", answers.get(0).getAsJsonObject().get("content").getAsString());
    assertEquals("3000", answers.get(1).getAsJsonObject().get("content").getAsString());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void questionsThatNoOptionLeadsToAreShown() throws Exception {
    UndisposedFollowupActivity followUp = openPendingFollowUp();
    // "Not sure" leads to question 12, which makes neither question 1 nor question 2 a follow-up: both show.
    RecyclerView questions = questions(followUp);
    assertTrue(questions.getChildAt(0).findViewById(R.id.layout_question).isShown());
    assertTrue(questions.getChildAt(1).findViewById(R.id.layout_question).isShown());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void textTypedIntoTheChosenOptionIsSent() throws Exception {
    UndisposedFollowupActivity followUp = openPendingFollowUp();
    // "Yes" is chosen first, then its own blank is filled in.
    RecyclerView choices = (RecyclerView) questions(followUp).getChildAt(0).findViewById(R.id.recyclerView_questionItems);
    choices.getChildAt(0).findViewById(R.id.layout_single_select).performClick();
    choices = (RecyclerView) questions(followUp).getChildAt(0).findViewById(R.id.recyclerView_questionItems);
    ((EditText) choices.getChildAt(0).findViewById(R.id.edit_one_choice_content)).setText("At night");
    ((EditText) questions(followUp).getChildAt(1).findViewById(R.id.edit_category_one_gap_content)).setText("3000");
    followUp.findViewById(R.id.text_goodEvaluation).performClick();
    EvaluateActivity activity = Robolectric.buildActivity(EvaluateActivity.class, shadowOf(followUp).getNextStartedActivity()).setup().get();
    activity.findViewById(R.id.txt_confirmEvaluate).performClick();
    TestSupport.settle(1500);

    JsonObject disposed = disposedFollowUp();
    assertEquals("Yes At night", disposed.getAsJsonArray("questions").get(0).getAsJsonObject().get("content").getAsString());
  }

  /** The seed's pending follow-up, opened by a tap on the signed-in doctor's home list. */
  private static UndisposedFollowupActivity openPendingFollowUp() throws Exception {
    TestSupport.freshStart();
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HdSupport.signIn()).setup().get();
    TestSupport.settle(2000);
    ((RecyclerView) home.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
    UndisposedFollowupActivity followUp = Robolectric.buildActivity(UndisposedFollowupActivity.class,
        shadowOf(home).getNextStartedActivity()).setup().get();
    TestSupport.settle(2000);
    return followUp;
  }

  /** The evaluated follow-up as the server gives it back. */
  private static JsonObject disposedFollowUp() throws Exception {
    final JsonObject[] held = new JsonObject[1];
    new HttpUtil(RuntimeEnvironment.getApplication()).get(ApiUrl.getFollowupDisposed() + "?replyId=11", new HttpUtil.HttpCallBack() {
      @Override
      public void success(JsonObject jsonObject) {
        held[0] = jsonObject;
      }
    });
    TestSupport.settle(1000);
    return held[0];
  }

  /** The question rows of the follow-up's first category, with the form laid out on a phone's screen. */
  private static RecyclerView questions(UndisposedFollowupActivity followUp) {
    TestSupport.phoneLayout(followUp);
    RecyclerView categories = (RecyclerView) followUp.findViewById(R.id.recyclerView_followup);
    return (RecyclerView) categories.getChildAt(0).findViewById(R.id.recyclerView_category_question);
  }
}
