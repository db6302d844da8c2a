/*
 * Shows one outpatient medical record passed in through the launching Intent: its name, hospital,
 * visit date, diagnosis and a four-column grid of images. onCreate first reads the extras, which
 * also sends an analytics event when a patient is present, then sets the title and fills the views
 * from the record. Tapping an image opens a pager over all of the record's image URLs, starting at
 * that image. Tapping the conversation view opens a chat for the patient.
 */
package com.ralvilin.doctor.activity.medical_book.medical_record.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.view.ChatActivity;
import com.ralvilin.doctor.activity.image_viewer.ImagePagerSingleActivity;
import com.ralvilin.doctor.activity.image_viewer.bean.FileEntity;
import com.ralvilin.doctor.activity.image_viewer.bean.FilesEntity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 门诊 病历详情
 */

public class OutpatientMedicalRecordsDetailActivity extends BaseActivity {

    @BindView(R.id.text_hospital_medicalRecordDetail)
    TextView text_hospital_medicalRecordDetail;
    @BindView(R.id.text_date_medicalRecordDetail)
    TextView text_date_medicalRecordDetail;
    @BindView(R.id.text_diagnosis_medicalRecordDetail)
    TextView text_diagnosis_medicalRecordDetail;
    @BindView(R.id.recyclerView_images_medicalRecordDetail)
    RecyclerView recyclerView_images_medicalRecordDetail;
    @BindView(R.id.textConversation_MedicalRecord)
    TextView textConversation_MedicalRecord;
    @BindView(R.id.text_name_medicalRecordDetail)
    TextView text_name_medicalRecordDetail;

    /**
     * Created only when the record has at least one image URL; otherwise it stays null.
     */
    private ImageAdapter adapter;

    /**
     * Read from the content extra in initPresenter. When it is null, no title is set and the
     * detail views keep their layout defaults.
     */
    private MedicalRecord2 medicalRecord;

    private Patient patient;
    /**
     * Passed on unchanged to the chat screen as its type extra. The local of the same name in
     * detachPresenter does not touch it.
     */
    private String type;

    Logger logger16 = LoggerFactory.getLogger(OutpatientMedicalRecordsDetailActivity.class);//Android打印日志

    String secondType, firstType;
    /**
     * Selects the event name in detachPresenter and is forwarded to the chat screen. It defaults
     * to 0 when the extra is absent.
     */
    int sensorsDataType; // 神策埋点 类型

    @Override
    protected int getLayoutId() {
        return R.layout.ml_activity_outpatient_medical_record_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because the title and showRecordDetails both read the medicalRecord set
        // here.
        initPresenter();
        super.initBackButton();
        if (medicalRecord != null) {
            super.setTitle2(medicalRecord.getName() + "病程详情");
        }
        showRecordDetails();
    }

    /**
     * 显示 网络图片
     *
     * @param position  当前图片位置
     * @param imageUrls 图片地址列表
     */
    private void showImagePager(int position, ArrayList<String> imageUrls) {
        List<FileEntity> files = new ArrayList<>();
        // Each URL becomes a remote FileEntity in list order, so position still points to the same
        // image in the pager.
        for (String imageUrl :
                imageUrls) {
            FileEntity fileEntity = new FileEntity();
            fileEntity.setType("remote").setPath(imageUrl).setUrl("image");
            files.add(fileEntity);
        }
        FilesEntity filesEntity = new FilesEntity();
        filesEntity.setFiles(files);
        // The pager reads everything from one Bundle under the data extra: files, the starting
        // index idx, and the isLong_click flag set to true.
        Intent intent = new Intent(this, ImagePagerSingleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("files", filesEntity);
        bundle.putInt("idx", position);
        bundle.putBoolean("isLong_click", true);
        intent.putExtra("data", bundle);
        startActivity(intent);
    }

    /**
     * 读取 Intent 传入的参数
     */
    private void initPresenter() {
        patient = (Patient) getIntent().getSerializableExtra("patient_bean");
        type = getIntent().getStringExtra("type");
        medicalRecord = (MedicalRecord2) getIntent().getSerializableExtra("content");
        secondType = (String) getIntent().getSerializableExtra("second_type");
        firstType = (String) getIntent().getSerializableExtra("first_type");
        sensorsDataType = getIntent().getIntExtra("type_sensorsdata", 0);
        // first_type and second_type on the patient are overwritten with this Intent's extras
        // before tracking, so the event carries them. Without a patient, no event is sent.
        if (patient != null) {
            patient.second_type = secondType;
            patient.first_type = firstType;
            detachPresenter();
        }
    }

    /**
     * 上报神策埋点
     */
    private void detachPresenter() {
        // Codes 1 to 9 map to string resources. Any other code, including the default 0, leaves
        // the event name empty.
        String type = "";
        if (sensorsDataType == 1) {
            type = App.getInstance().getString(R.string.str_remote_bed);
        } else if (sensorsDataType == 2) {
            type = App.getInstance().getString(R.string.str_out_hospital_management);
        } else if (sensorsDataType == 3) {
            type = App.getInstance().getString(R.string.str_medical_examination);
        } else if (sensorsDataType == 4) {
            type = App.getInstance().getString(R.string.str_remote_bed_session);
        } else if (sensorsDataType == 5) {
            type = App.getInstance().getString(R.string.str_out_hospital_management_session);
        } else if (sensorsDataType == 6) {
            type = App.getInstance().getString(R.string.str_home_remote_bed_session);
        } else if (sensorsDataType == 7) {
            type = App.getInstance().getString(R.string.str_home_outside_management_session);
        } else if (sensorsDataType == 8) {
            type = App.getInstance().getString(R.string.str_home_consultation_session);
        } else if (sensorsDataType == 9) {
            type = App.getInstance().getString(R.string.str_out_hospital_management_medical_records);
        }
        // Formats the admission date as year-month-day and sends it with the patient's hospital,
        // department, group, diagnosis and identifiers, with the medical imaging string as the
        // last argument.
        EventTracker.getInstance().track(type,
                DateUtils.formatDate(patient.admissionDate, "yyyy-MM-dd"),
                patient.hid, patient.commHName, patient.deptName, patient.group_name,
                patient.diagnosis, patient.patientId, patient.patientName,
                patient.first_type, patient.second_type, App.getInstance().getString(R.string.str_medical_imaging));
    }

    /**
     * 显示病历详情
     */
    private void showRecordDetails() {
        if (medicalRecord == null) {
            return;
        }

        text_name_medicalRecordDetail.setText(medicalRecord.getName());
        text_hospital_medicalRecordDetail.setText("就诊医院:  " + medicalRecord.getHospital());
        String admissionDate = medicalRecord.getVisitDate();
        // Keeps only the text before the first space, so a value with a time part shows just its
        // leading part. A value without a space is shown whole, and a null or empty value shows a
        // fixed placeholder.
        if (admissionDate != null && admissionDate.length() > 0) {
            // 只保留日期部分
            int spaceIndex = admissionDate.indexOf(" ");
            if (spaceIndex >= 0) {
                admissionDate = admissionDate.substring(0, spaceIndex);
            }
        } else {
            admissionDate = "未知";
        }
        text_date_medicalRecordDetail.setText("就诊日期:  " + admissionDate);
        text_diagnosis_medicalRecordDetail.setText(medicalRecord.getDiagnosis());
        // Four columns with vertical scrolling. The layout manager is set even when no adapter
        // follows.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        recyclerView_images_medicalRecordDetail.setLayoutManager(layoutManager);
        // With no image URLs no adapter is attached, so the grid stays empty.
        if (medicalRecord.getImgUrls() != null && medicalRecord.getImgUrls().size() > 0) {
            adapter = new ImageAdapter(this, (ArrayList<String>) medicalRecord.getImgUrls());
            recyclerView_images_medicalRecordDetail.setAdapter(adapter);

        }

    }

    /**
     * 打开聊天界面
     */
    private void openChat() {
        // Without a patient there is no conversation id, so a short toast is shown instead of
        // opening the chat.
        if (patient == null) {
            Toast.makeText(this, "获取患者信息失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent it = new Intent(this, ChatActivity.class);
        it.putExtra("conversationId", patient.conversationId);
        it.putExtra("type_sensorsdata", sensorsDataType);
        it.putExtra("type", type);
        it.putExtra("chat_from", "DPA");
        startActivity(it);
    }

    @OnClick(R.id.textConversation_MedicalRecord)
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.textConversation_MedicalRecord:
                // Disabled before opening the chat and re-enabled in the callback given to
                // delayRequest with 500 ms, which keeps a quick second tap from starting the chat
                // screen twice.
                textConversation_MedicalRecord.setEnabled(false);
                openChat();
                delayRequest(500L, new ResponseCallback() {
                    @Override
                    protected void onResult(Object o) {
                        textConversation_MedicalRecord.setEnabled(true);
                    }
                });
                break;
        }
    }

    /**
     * Loads one image per URL with Glide. It keeps a reference to the list passed to its
     * constructor, and the click handler reads that same list.
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
        private ArrayList<String> imageUrls = new ArrayList<>();

        private Context context;

        public ImageAdapter(Context context, ArrayList<String> imageUrls) {
            this.context = context;
            this.imageUrls = imageUrls;
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(context).inflate(R.layout.item_image_outpatient_medical_record, null);
            ImageViewHolder viewHolder = new ImageViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            Glide.with(context).load(imageUrls.get(position)).into(holder.imageView);

        }

        @Override
        public int getItemCount() {
            // Guards against a null list passed to the constructor.
            if (imageUrls == null) {
                return 0;
            }
            return imageUrls.size();
        }

        class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView imageView;

            public ImageViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.image_outpatientMedicalRecord);
                imageView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The adapter position indexes both this list and the pager's file list, which
                // share the same order.
                int position = getAdapterPosition();
                showImagePager(position, imageUrls);
            }
        }
    }


}
