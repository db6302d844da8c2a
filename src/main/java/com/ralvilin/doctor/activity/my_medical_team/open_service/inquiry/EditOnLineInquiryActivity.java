/*
 * Edits the fee of an online consultation. It takes a "money" int and a "tax" fraction as extras,
 * and as the user types it shows the amount left after tax. It returns "money" with RESULT_OK when
 * the value is at most 10000. The activity is itself the TextWatcher of the amount field, and
 * onTextChanged clamps larger input to 10000.
 */
package com.ralvilin.doctor.activity.my_medical_team.open_service.inquiry;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.utils.DensityUtils;

public class EditOnLineInquiryActivity extends BaseActivity implements TextWatcher {

  private int amount = 0;
  /**
   * A fraction, e.g. 0.2, shown as "20%" in the tax note.
   */
  private float tax = 0;

  @BindView(R.id.textTax)
  TextView textTax;

  @BindView(R.id.edit_serviceAmount)
  EditText edit_serviceAmount;

  @BindView(R.id.textRealMoney)
  TextView textRealMoney;


  // Amount after tax, rounded to the nearest integer
  private String calculateRealMoney(float amount){
    // Adding 0.5 before the int cast rounds. For example 66 with tax 0.2 gives 52.8, then 53.3,
    // then 53.
    return ((int)(amount*(1-tax)+0.5f))+"";
  }

  private void initPresenter(){
    amount = getIntent().getIntExtra("money",0);
    tax = getIntent().getFloatExtra("tax",0);
    // The percentage is truncated: a tax of 0.155 gives 15.5 and shows "15%".
    textTax.setText(getString(R.string.txt_inquiry_amount_note,((int)(100*tax))+"%"));
    textRealMoney.setText(amount+"");

  }

  @Override
  protected int getLayoutId() {
    return R.layout.ml_edit_online_inquiry_activity;
  }

  @Override
  protected void afterCreate() {
    // The watcher is detached while the text is set, so filling the field does not run
    // onTextChanged. Removing the watcher first also keeps repeated calls from adding it twice.
    edit_serviceAmount.removeTextChangedListener(this);
    String amountStr = amount+"";
    edit_serviceAmount.setText(amountStr);
    edit_serviceAmount.setSelection(amountStr.length());
    edit_serviceAmount.addTextChangedListener(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initPresenter();
    // Run after initPresenter so the field shows the amount from the extra rather than the initial
    // 0.
    afterCreate();
  }
  public void onFinish(View v){
    finish();
  }

  public void onOpenInput(View v){
    DensityUtils.openInput(this);
  }

  public void onComplete(View v){
    String str  = edit_serviceAmount.getText().toString();
    // An empty field gives 0. Text that fails to parse, such as "99999999999" (too big for int),
    // becomes MAX_VALUE, so it fails the limit check below.
    int  amount= 0;
    if(str.length()>0){
      try{
        amount = Integer.parseInt(str);
      }catch(NumberFormatException e){
        amount = Integer.MAX_VALUE;
      }
    }
    // Exactly 10000 is accepted. Any larger value shows a toast and keeps the screen open with no
    // result.
    if(amount>10000){
      Toast.makeText(this,R.string.txt_max_input_money,Toast.LENGTH_SHORT).show();
      return;
    }

    // The launching intent is reused, so the "tax" extra goes back with the result as well.
    Intent intent = getIntent();
    intent.putExtra("money",amount);
    setResult(RESULT_OK,intent);
    finish();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
      if(s.toString().length()==0){
        textRealMoney.setText("0");
        return ;
      }
      try{
      int number = Integer.parseInt(s.toString());
      // Setting "10000" here runs this watcher again with that text, which updates the net amount.
      // The outer call then sets the same net value.
      if(number>10000){
        Toast.makeText(this,R.string.txt_max_input_money,Toast.LENGTH_SHORT).show();
        number = 10000;
        edit_serviceAmount.setText("10000");
      }
      textRealMoney.setText(calculateRealMoney(number));
      }catch(Exception e){
        e.printStackTrace();
        // An all-digit string that fails to parse is too large for int, so it is clamped like
        // above. Any other text shows 0 as the net amount.
        if(s.toString().matches("\\d+")){
          Toast.makeText(this,R.string.txt_max_input_money,Toast.LENGTH_SHORT).show();
          edit_serviceAmount.setText("10000");
        }else{
          textRealMoney.setText("0");
        }
      }
  }

  @Override
  public void afterTextChanged(Editable s) {

  }
}
