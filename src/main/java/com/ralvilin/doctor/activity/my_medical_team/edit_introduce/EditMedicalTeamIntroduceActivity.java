/*
 * Edits a team introduction. It receives the current text as the "introduce" extra, shows it with
 * a live "n/800" length counter, and returns changed text as the same extra with RESULT_OK.
 * initPresenter must run before afterCreate, which calls length() on the received text, so the
 * extra is required.
 */
package com.ralvilin.doctor.activity.my_medical_team.edit_introduce;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.base.BaseActivity;

/**
 * 编辑我的医疗团队简介
 */

public class EditMedicalTeamIntroduceActivity extends BaseActivity {

  /**
   * Text as received. onComplete compares the edit against it to decide whether anything changed.
   */
  private String introduceText;
  private Context context;
  @BindView(R.id.edit_medicalTeamIntroduceActivity)
  EditText edit_medicalTeamIntroduceActivity;
  @BindView(R.id.txtCount)
  TextView txtCount;

  private void initPresenter(){
    introduceText = getIntent().getStringExtra("introduce");
    context = this;
  }


  /**
   * Builds the result from the current field text. An empty text returns early with no result and
   * no finish.
   */
  private void detachPresenter(){
    String introduceText  = edit_medicalTeamIntroduceActivity.getText().toString();
    if(introduceText!=null&&introduceText.isEmpty())return;
    // Hands the new text back to the team edit page.
    Intent intent = getIntent();
    // Reuses the launching intent, so any other extras it carried go back with the result as well.
    intent.putExtra("introduce", introduceText);
    setResult(RESULT_OK, intent);
    finish();
  }

  private void addTextWatcher(){
    edit_medicalTeamIntroduceActivity.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the whole field instead of using s. The count is in chars, so "hello" shows
        // "5/800"; the counter only displays the 800 limit.
        String str = edit_medicalTeamIntroduceActivity.getText().toString();
        if(str!=null&&str.length()>0){
          txtCount.setText(str.length()+"/800");
        }else{
          txtCount.setText("0/800");
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.ml_edit_medical_team_introduce_activity;
  }

  @Override
  protected void afterCreate() {
    edit_medicalTeamIntroduceActivity.setText(introduceText);
    // Puts the cursor after the received text.
    edit_medicalTeamIntroduceActivity.setSelection(introduceText.length());
    // Set by hand because the watcher is added only after setText, so the initial text does not
    // trigger it.
    txtCount.setText(introduceText.length()+"/800");

    addTextWatcher();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Read before super.onCreate, which runs afterCreate with introduceText.
    initPresenter();
    super.onCreate(savedInstanceState);
  }

  public void onComplete(View v){
    // Unchanged text closes the screen. Changed text goes back through detachPresenter; an
    // emptied text is not sent and the screen stays open.
    if(edit_medicalTeamIntroduceActivity.getText().toString().equals(introduceText)){
      finish();
    }else{
      detachPresenter();
    }
  }


}
