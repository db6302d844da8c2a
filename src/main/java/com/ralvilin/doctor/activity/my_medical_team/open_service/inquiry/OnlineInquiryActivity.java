/*
 * Shows one online consultation service taken from the "service" extra, along with its amount. A
 * toggle shows or hides the amount row. Editing opens EditOnLineInquiryActivity with the amount
 * and rate for a result. A returned amount that differs from the current one is sent to the server
 * through updateServiceAmount with type "O". On success the amount field, the service description
 * and the label are updated, and an empty MyMedicalTeam is posted on the default EventBus.
 */
package com.ralvilin.doctor.activity.my_medical_team.open_service.inquiry;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;

import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.my_medical_team.detail.model.MedicalService;
import com.ralvilin.doctor.activity.my_medical_team.detail.model.MyMedicalTeam;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.utils.RxSchedulers;

import org.greenrobot.eventbus.EventBus;

/**
 * 在线咨询服务详情
 */

public class OnlineInquiryActivity extends BaseActivity  {

  /**
   * initPresenter replaces this with the service's amount. It is then the last amount saved, which
   * is used to skip unchanged updates.
   */
  int amount = 66; //默认66
  /**
   * Set from the "service" extra in initPresenter. Later methods dereference it, so that extra
   * must be present.
   */
  private MedicalService service ;
  /**
   * onActivityResult tests the literal 1 rather than this field, so both must change together.
   */
  private final int requestCode = 1;
  @BindView(R.id.toggleButton_openInquiryService)
  ToggleButton toggleButton_openInquiryService;

  @BindView(R.id.layout_InquisitionAmount)
  RelativeLayout layout_InquisitionAmount;

  @BindView(R.id.text_InquisitionAmount)
  TextView text_InquisitionAmount;

  @BindView(R.id.imgBtnBack)
  ImageButton imgBtnBack;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any other request code, or a cancelled edit, is ignored.
    if(requestCode==1&&resultCode==RESULT_OK){
      if(data==null)return;
      // A result without "money" yields 0, which goes on to updateAmount like any other value.
      int money = data.getIntExtra("money",0);
      updateAmount(money);

    }
  }

  /**
   * Posts a fresh MyMedicalTeam with no fields set on the default EventBus. The event carries no
   * data and acts only as a signal to subscribers.
   */
  private void postTeamUpdate(int amount){
    MyMedicalTeam team = new MyMedicalTeam();
    EventBus.getDefault().post(team);
  };

  private void updateAmount(int amount){

    // The network check comes first, so while offline even an unchanged amount reports the network
    // error.
    if(!KyUtils.networkStatusOK(this)){
      Toast.makeText(this, R.string.txt_network_inactive,Toast.LENGTH_SHORT).show();
      return ;
    }
    // An unchanged amount reports success without making any request.
    if(amount==this.amount) {
      Toast.makeText(this,R.string.txt_modify_success,Toast.LENGTH_SHORT).show();
      return ;
    }
    // The field is set only after a successful request, so after a failed request a retry with the
    // same value is sent again.
    final int newAmount = amount;
    // Sends the service id, the type code "O" and the amount as a string. ResponseCallback's
    // onResult casts the reply to BaseResponse and passes it to handleResponse.
    ApiClient.create(BindApiService.class)
        .updateServiceAmount(service.getServiceId(),"O",newAmount+"")
        .compose(RxSchedulers.applySchedulers())
        .subscribe(new ResponseCallback() {
          protected void handleResponse(BaseResponse baseResponse) {
            OnlineInquiryActivity.this.amount = newAmount;
            // The description is rebuilt from the amount string resource, so the service object
            // matches what was saved.
            service.setDesc(getString(R.string.txt_inquiry_amount,OnlineInquiryActivity.this.amount+""));
            text_InquisitionAmount.setText(OnlineInquiryActivity.this.amount+"");
            postTeamUpdate(OnlineInquiryActivity.this.amount);
            Toast.makeText(OnlineInquiryActivity.this, R.string.txt_modify_success,Toast.LENGTH_SHORT).show();
          }

          @Override
          protected void onResult(Object o) {
            handleResponse((BaseResponse) o);
          }
        })  ;
  }

  private void initPresenter(){
    service = (MedicalService) getIntent().getSerializableExtra("service");
    // Replaces the default 66 with the service's stored amount.
    amount = service.getAmount();
    text_InquisitionAmount.setText(amount+"");
  }


  @Override
  protected int getLayoutId() {
    return R.layout.ml_online_inquiry_activity;
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.initBackButton();
    super.setTitle2(getString(R.string.txt_online_inquiry));
    initPresenter();
  }

  /**
   * Only shows or hides the amount row; no request is sent here.
   */
  public void toggleInquiryService(View v){
    if(toggleButton_openInquiryService.isChecked()){
      layout_InquisitionAmount.setVisibility(View.VISIBLE);
    }else{
      layout_InquisitionAmount.setVisibility(View.GONE);
    }
  }

  public void onFinishActivity(View v){
    finish();
  }

  public void onModifyOnlineInquiry(View view){
    Intent intent = new Intent(this, EditOnLineInquiryActivity.class);
    // Passes the last saved amount and the service rate, which the editor reads as "tax".
    intent.putExtra("money",amount);
    intent.putExtra("tax",service.getRate());
    startActivityForResult(intent,requestCode);
  }
}
