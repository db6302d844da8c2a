/*
 * Lets a reviewer judge one patient's checkup submission. It loads the attachment categories and
 * their defects, records pass or fail, collects the chosen defect ids and sends the verdict. The
 * patient comes from the "patient" intent extra. initData requests the details, and updateScreen
 * adds an id "0" normal option to each non-empty defect list before handing the categories to
 * CheckupImageAdapter. The nested DefectsAdapter instances post CheckUpAnswer events, which
 * onEventMainThread folds into idList while the activity is registered on EventBus, from onCreate
 * to onDestroy. commitResult then builds one GET request from the reply id, approval and, for a
 * fail, the collected ids.
 */
package net.bratetra.heart_disease.activity.pretreatment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.patient.PatientDetailActivity;
import net.bratetra.heart_disease.model.Category;
import net.bratetra.heart_disease.model.CheckUpAnswer;
import net.bratetra.heart_disease.model.CheckUpPatient;
import net.bratetra.heart_disease.model.CheckupDetail;
import net.bratetra.heart_disease.model.Defects;
import net.bratetra.heart_disease.model.PendingPatient;
import net.bratetra.heart_disease.utils.ApiUrl;
import net.bratetra.heart_disease.utils.DateUtils;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.JsonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PretreatmentDetailActivity extends BaseActivity implements View.OnClickListener{

    private ImageButton homeBtn;
    private TextView title;  //主题
    private TextView text_patient_status_patientName;
    private TextView text_patient_status_diseaseName;
    private TextView text_patient_status_patientAge;
    private TextView text_checkup_fail;
    private TextView text_checkup_pass;
    private ImageView image_checkup_fail;
    private ImageView image_checkup_pass;
    private LinearLayout layout_checkup_fail;
    private LinearLayout layout_checkup_pass;
    private LinearLayout layout_no_attachment;
    private Button button_checkup_commit;
    private RecyclerView recyclerView_checkup_images;

    /**
     * 1 means pass and 0 means fail; the pass and fail layouts set it, and commitResult sends it
     * as approval.
     */
    private int approval = 1;   //默认是合格的
    /**
     * Holds the defect ids currently checked across all categories and changes only through
     * CheckUpAnswer events. add does not check for duplicates, and remove drops one occurrence.
     */
    private List<String> idList = new ArrayList<>();

    private CheckUpPatient mPatient;  //需要判断的病人

    CheckupImageAdapter mAdapter;

    //展现信息
    private void updateScreen(List<Category> catagoryList, CheckupDetail detail) {

        //判空
        if(catagoryList == null || catagoryList.size() == 0) {
            layout_no_attachment.setVisibility(View.VISIBLE);
        }
        //对发回的数据进行预处理，使返回的catagorylist杂开头有一个正常选项（值为0），以便于adapter的逻辑处理
        for(int i=0 ; i<catagoryList.size() ; i++) {
            List<Defects> mDefectsList = catagoryList.get(i).getDefects();
            if(mDefectsList != null && mDefectsList.size() > 0) {
                // The id "0" entry at index 0 is the exclusive normal option DefectsAdapter
                // expects, so defects [a,b] become [0,a,b]. Categories without defects are left
                // unchanged and show no checklist.
                mDefectsList.add(0, new Defects("0", "没有问题"));
                catagoryList.get(i).setDefects(mDefectsList);
            }
        }

        //设置adapter
        mAdapter = new CheckupImageAdapter(PretreatmentDetailActivity.this, catagoryList);
        recyclerView_checkup_images.setAdapter(mAdapter);

        //设置病人信息
        text_patient_status_patientName.setText(detail.getName());
        text_patient_status_diseaseName.setText(detail.getDiseaseNames() + "  " + detail.getPhase());
        text_patient_status_patientAge.setText("  " + detail.getGender() + "   " + DateUtils.getAge(detail.getBirthDate()));

    }

    //网络请求，上传数据
    private void commitResult() {
        // With replyId 7 failed on ids 3 and 5, the URL ends in
        // ?replyId=7&approval=0&defectIds=3,5, with the trailing comma added by the loop. A pass,
        // or a fail with no ids, sends no defectIds.
        String url = ApiUrl.getCheckupResult() + "?replyId=" + mPatient.getReplyId() + "&approval=" + approval;
        //组装缺陷Id
        String ids = "";
        for(String s : idList) {
            ids += s + ",";
        }

        //提交数据
        if(approval == 0 && !ids.isEmpty()) {
            url += "&defectIds=" + ids;
        }

        // The response is only logged; the caller finishes the activity right after this call,
        // without waiting for it.
        new HttpUtil(context).get(url, new HttpUtil.HttpCallBack() {
            @Override
            public void success(JsonObject result) throws Exception {
                Log.d("gxp", "HttpUtil");
            }
        });
    }


    //网络请求，获取数据
    private void initData() {
        // The launching screen must put a CheckUpPatient under "patient"; its reply id keys both
        // the detail request and the later commit.
        mPatient = (CheckUpPatient) getIntent().getSerializableExtra("patient");
        title.setText(mPatient.getName() + "的附件详情");

        //获取病人附件及详情
        String url = ApiUrl.getCheckupDetail() + "?replyId=" + mPatient.getReplyId();

        new HttpUtil(context).get(url, new HttpUtil.HttpCallBack() {
            @Override
            public void success(JsonObject result) throws Exception {
                //result 详情
                if(result.has("categorys")) {
                    //获得病人基本信息(状态信息)
                    CheckupDetail mCheckupDetail = new CheckupDetail();
                    mCheckupDetail.setPatientId(result.get("patientId").getAsInt());
                    mCheckupDetail.setName(result.get("name").getAsString());
                    mCheckupDetail.setGender(result.get("gender").getAsString());
                    mCheckupDetail.setBirthDate(result.get("birthDate").getAsString());
                    mCheckupDetail.setPhase(result.get("phase").getAsString());
                    mCheckupDetail.setDiseaseNames(result.get("diseaseNames").getAsString());
                    //获得附件和缺陷集合
                    JsonArray categorys_json_array = result.get("categorys").getAsJsonArray();
                    List<Category> mCategoryList = JsonUtils.
                            toList(categorys_json_array, new TypeToken<List<Category>>(){}.getType());
                    mCheckupDetail.setCategoryList(mCategoryList);
                    //加载adapter
                    updateScreen(mCategoryList, mCheckupDetail);

                }
            }
        });

    }



    //跳转到病人详情页面
    private void jumpToPatientDetail() {
        Intent mIntent = new Intent(PretreatmentDetailActivity.this, PatientDetailActivity.class);
        // The patient detail screen reads a PendingPatient, so the same fields are passed as one.
        mIntent.putExtra("patient", JsonUtils.toObject(JsonUtils.toJsonString(mPatient), PendingPatient.class));
        startActivity(mIntent);
    }


    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }


    @Subscribe
    public void onEventMainThread(CheckUpAnswer answer) {

        // A selection adds its id unless it is the normal option "0". A deselection, including
        // those posted for other items when normal is picked, removes one occurrence if present.
        if(answer.change && !answer.defectId.equals("0")) {
            idList.add(answer.defectId);
        } else {
            if(idList.contains(answer.defectId)) {
                idList.remove(answer.defectId);
            }
        }
    }




    // 控件
    private void initView() {

        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        title = (TextView) findViewById(R.id.title);
        homeBtn.setOnClickListener(this);

        text_patient_status_patientName = (TextView)findViewById(R.id.text_patient_status_patientName);
        text_patient_status_diseaseName = (TextView)findViewById(R.id.text_patient_status_diseaseName);
        text_patient_status_patientAge = (TextView)findViewById(R.id.text_patient_status_patientAge);

        image_checkup_pass = (ImageView)findViewById(R.id.image_checkup_pass);
        image_checkup_fail = (ImageView)findViewById(R.id.image_checkup_fail);
        text_checkup_fail = (TextView)findViewById(R.id.text_checkup_fail);
        text_checkup_pass = (TextView)findViewById(R.id.text_checkup_pass);
        button_checkup_commit = (Button)findViewById(R.id.button_checkup_commit);
        button_checkup_commit.setOnClickListener(this);

        layout_checkup_fail = (LinearLayout)findViewById(R.id.layout_checkup_fail);
        layout_checkup_fail.setOnClickListener(this);
        layout_checkup_pass = (LinearLayout)findViewById(R.id.layout_checkup_pass);
        layout_checkup_pass.setOnClickListener(this);
        layout_no_attachment = (LinearLayout)findViewById(R.id.layout_no_attachment);

        //设置RecyclerView
        recyclerView_checkup_images = (RecyclerView) findViewById(R.id.recyclerView_checkup_images);
        recyclerView_checkup_images.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

    }




    @Override
    public void onClick(View v)  {

        //返回
        if (v.getId() == R.id.homeBtn) {
            this.finish();
        }
        //查看病人详情
        else if (v.getId() == R.id.text_patientDetail) {
            jumpToPatientDetail();
        }
        //合格
        else if (v.getId() == R.id.layout_checkup_pass) {
            // Only the indicator and approval change here. idList is kept even when switching back
            // to pass, but commitResult sends it only for a fail.
            approval = 1;
            text_checkup_fail.setTextColor(getResources().getColor(R.color.gray_666666));
            image_checkup_fail.setImageResource(R.drawable.one_nochecked);
            text_checkup_pass.setTextColor(getResources().getColor(R.color.blue));
            image_checkup_pass.setImageResource(R.drawable.one_checked);
        }

        //不合格
        else if(v.getId() == R.id.layout_checkup_fail) {
            approval = 0;
            text_checkup_fail.setTextColor(getResources().getColor(R.color.blue));
            image_checkup_fail.setImageResource(R.drawable.one_checked);
            text_checkup_pass.setTextColor(getResources().getColor(R.color.gray_666666));
            image_checkup_pass.setImageResource(R.drawable.one_nochecked);
        }

        //提交
        else if(v.getId() == R.id.button_checkup_commit) {
            // The request is sent and the activity finished in the same click, so the request's
            // callback runs after the screen has closed.
            commitResult();
            this.finish();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pretreatment_detail);
        initView();
        initData();
        // Answers are posted only from checklist clicks, so registering after the detail request
        // has started still catches every one.
        registerEventBus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate, this stops answers from reaching a destroyed
        // activity.
        unregisterEventBus();
    }
}
