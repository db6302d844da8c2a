/*
 * Shows one patient's medical book screen. It reads a Patient from the launching intent, fills a
 * header with name, age, sex, discharge date and diagnosis, and hosts two fragment pages behind a
 * tab indicator. Tags and remark live in the fields tags, remarkContent and a comma-joined name
 * string: detachPresenter copies them from patient and refreshTagAndRemarkViews draws them.
 * onCreate must call initPresenter first, because every later step reads patient. loadPatient then
 * fetches a fresh Patient, caches it when its JSON differs and redraws, while results from the
 * tag/remark editor update the same fields through updateTagsAndRemark.
 */
package com.ralvilin.doctor.activity.medical_book;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.adapter.ConversationPagerAdapter;
import com.ralvilin.doctor.activity.digital_ward.adapter.TabTitleAdapter;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.bean.RemarkInfo;
import com.ralvilin.doctor.activity.digital_ward.bean.Tag;
import com.ralvilin.doctor.activity.digital_ward.view.ChatActivity;
import com.ralvilin.doctor.activity.medical_book.health_data.HealthDataFragment;
import com.ralvilin.doctor.activity.medical_book.medical_record.MedicalRecordFragment;
import com.ralvilin.doctor.activity.medical_book.set_tag_and_remark.SetTagAndRemarkActivity;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.ctrl.FlowLayout;
import com.ralvilin.doctor.magicindicator.ViewPagerHelper;
import com.ralvilin.doctor.magicindicator.MagicIndicator;
import com.ralvilin.doctor.magicindicator.buildins.commonnavigator.CommonNavigator;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.DateUtils;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.ralvilin.doctor.utils.RxSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicalBookActivity extends BaseActivity {


    private Logger logger = LoggerFactory.getLogger(MedicalBookActivity.class);

    @BindView(R.id.imageBack_MedicalBook)
    ImageView imageBack_MedicalBook;

    @BindView(R.id.textPatientName_MedicalBook)
    TextView textPatientName_MedicalBook;
    @BindView(R.id.textPatientInfo_MedicalBook)
    TextView textPatientInfo_MedicalBook;
    @BindView(R.id.layoutContent_MedicalBook)
    LinearLayout layoutContent_MedicalBook;

    @BindView(R.id.indicator_MedicalBook)
    MagicIndicator indicator_MedicalBook;
    @BindView(R.id.viewpager_MedicalBook)
    ViewPager viewpager_MedicalBook;
    @BindView(R.id.textConversation_MedicalBook)
    TextView textConversation_MedicalBook;
    @BindView(R.id.layout_setTagAndRemark)
    RelativeLayout layout_setTagAndRemark;
    @BindView(R.id.layout_showTagAndRemark)
    LinearLayout layout_showTagAndRemark;
    @BindView(R.id.flowLayout_patientTag)
    FlowLayout flowLayout_patientTag;
    @BindView(R.id.text_remarkDetail)
    TextView text_remarkDetail;

    @BindView(R.id.text_ellipsize)
    TextView text_ellipsize;
    /**
     * Parallel lists: the title at index i labels the fragment at index i, and both are filled
     * together in setupViewPager.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> pageTitles = new ArrayList<>();


    private Patient patient;
    private String type;
    /**
     * Never null after detachPresenter, so the equals calls in updateTagsAndRemark and
     * refreshTagAndRemarkViews can run directly.
     */
    private String remarkContent = "";
    private ArrayList<Tag> tags = new ArrayList<>();

    @BindView(R.id.tv_tagNote)
    TextView tv_tagNote;
    private String originalTagNames = "";
    /**
     * Tag names joined with a trailing comma, e.g. tags A and B give "A,B,"; used only to detect a
     * change in tags, not for display.
     */
    private String currentTagNames = "";
    /**
     * Read from the intent extra "type_sensorsdata" (default 0) and handed unchanged to both
     * fragments.
     */
    int sensorsDataType;

    // Orders tags by their numeric id; empty ids count as 0
    Comparator tagComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            Tag tag1 = (Tag) o1;
            Tag tag2 = (Tag) o2;

            // As a side effect the comparator writes "0" into the Tag itself, so sorted labels
            // keep "0" as their id afterwards.
            if (tag1.id == null || tag1.id.equals("")) {
                tag1.id = "0";
            }
            if (tag2.id == null || tag2.id.equals("")) {
                tag2.id = "0";
            }

            long first;
            long second;
            int ret = 0;
            // A non-numeric id makes parseLong throw, and that pair then counts as equal. Example:
            // ids "12" and "3" give 1, so "3" sorts first, unlike string order.
            try {
                try {
                    first = Long.parseLong(tag1.id);
                    second = Long.parseLong(tag2.id);
                    if (first < second) {
                        ret = -1;
                    } else if (first == second) {
                        ret = 0;
                    } else {
                        ret = 1;
                    }
                } catch (Exception nf) {
                    nf.printStackTrace();
                    ret = 0;
                }
            } catch (Throwable t) {
                ret = 0;
            }
            return ret;
        }
    };


    @Override
    protected int getLayoutId() {
        return R.layout.ml_medical_book_activity;
    }


    // Returns true when the tags or the remark differ from what is currently shown
    private boolean updateTagsAndRemark(String remark, ArrayList<Tag> tags) {
        boolean result = false;
        if (remark == null) {
            remark = "";
        }
        if (tags == null) {
            tags = new ArrayList<>();
        }
        // The old joined names are kept before rebuilding so the two can be compared. Order
        // counts: shown "A,B," and new [B, A] give "B,A," and so a change, while a changed id with
        // the same names gives none.
        String shownTagNames = currentTagNames;
        currentTagNames = "";
        for (Tag tag : tags) {
            currentTagNames += tag.name + ",";
        }

        if (!shownTagNames.equals(currentTagNames)) {
            // The list is swapped only when names differ; the remark check below is independent,
            // so either difference alone makes the result true.
            this.tags = tags;
            result = true;
        }
        if (!this.remarkContent.equals(remark)) {
            this.remarkContent = remark;
            result =true;
        }
        return result;

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.debug("onNewIntent");
        this.setIntent(intent);
        patient = (Patient) getIntent().getSerializableExtra("patient_bean");
        type = getIntent().getStringExtra("type");
    }


    private void initPresenter() {
        patient = (Patient) getIntent().getSerializableExtra("patient_bean");
        type = getIntent().getStringExtra("type");
        sensorsDataType = getIntent().getIntExtra("type_sensorsdata", 0);
        // Labels are sorted in place so this list and the server copy sorted in loadPatient share
        // one order, which keeps both the JSON comparison and the joined names stable.
        if (null != patient && null != patient.labels) {
            Collections.sort(patient.labels, tagComparator);
        }
        // tags refers to the same list object as patient.labels, so later sorting of
        // patient.labels is seen through tags too.
        tags = (ArrayList<Tag>) patient.labels ;
        if (tags == null) {
            tags = new ArrayList<>();
        }
        for (Tag tag : tags) {
            originalTagNames += tag.name + ",";
        }

        // Sets remarkContent and currentTagNames from patient; originalTagNames is built just
        // above and is not reset there.
        detachPresenter();
    }

    private void detachPresenter() {

        // A missing remarkInfo becomes an empty one so reading content here and writing it in
        // onActivityResult need no null checks.
        if (null == patient.remarkInfo) {
            patient.remarkInfo = new RemarkInfo(0L, "");
        }
        this.remarkContent = patient.remarkInfo.content;
        this.remarkContent = this.remarkContent == null ? "" : this.remarkContent;


        tags = (ArrayList<Tag>) patient.labels ;
        if (tags == null) {
            tags = new ArrayList<>();
        }
        currentTagNames = "";
        for (Tag tag : tags) {
            currentTagNames += tag.name + ",";
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the three view steps all read patient, which only initPresenter sets from
        // the intent.
        initPresenter();
        showPatientInfo();
        setupViewPager();
        refreshTagAndRemarkViews();

        // The screen is first drawn from intent data; the server copy replaces it when the request
        // returns.
        loadPatient(patient.conversationId);
    }

    private void showPatientInfo() {
        textPatientName_MedicalBook.setText(patient.patientName + "的病历本");
        // sex and age must be non-null; an empty string means the value is absent, and when both
        // are absent the info line is hidden.
        if (patient.sex.equals("") && patient.age.equals("")) {
            textPatientInfo_MedicalBook.setVisibility(View.GONE);
        }

        String time = DateUtils.formatDate(patient.dischargeDate);
        String info = "";
        // Present pieces are joined with " | ". Example: age "45", empty sex and formatted date D
        // give "45 | D", and a non-empty diagnosis adds a second line.
        if (!patient.age.equals("")) {
            info = "" + patient.age;
        }
        if (!patient.sex.equals("")) {
            if (info.isEmpty()) {
                info += patient.sex;
            } else {
                info += " | " + patient.sex;
            }
        }
        if (!time.equals("")) {
            if (!info.isEmpty()) {
                info += " | " + time;
            } else {
                info += time;
            }
        }
        if (!TextUtils.isEmpty(patient.diagnosis)) {
            info += "\n" + patient.diagnosis;
        }

        textPatientInfo_MedicalBook.setText(info);
    }

    private void setupViewPager() {
        fragments.add(MedicalRecordFragment.newInstance(patient, sensorsDataType));
        pageTitles.add("病历");
        fragments.add(HealthDataFragment.newInstance(patient, sensorsDataType));
        pageTitles.add("健康数据");


        ConversationPagerAdapter conversationPagerAdapter = new ConversationPagerAdapter(getSupportFragmentManager(), fragments);
        viewpager_MedicalBook.setAdapter(conversationPagerAdapter);
        // With only two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // recreate them.
        viewpager_MedicalBook.setOffscreenPageLimit(2);


        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new TabTitleAdapter(pageTitles, viewpager_MedicalBook));
        indicator_MedicalBook.setNavigator(commonNavigator);
        // Ties the indicator to the pager so tab selection follows page scrolls.
        ViewPagerHelper.bind(indicator_MedicalBook, viewpager_MedicalBook);
    }

    private void openSetTagAndRemark() {
        Intent intent = new Intent(MedicalBookActivity.this, SetTagAndRemarkActivity.class);
        intent.putExtra("patient_bean", patient);
        // Request code 20 is matched in onActivityResult to read back the remark and tags.
        startActivityForResult(intent, 20);
    }

    private void openChat() {
        Intent intent = new Intent(MedicalBookActivity.this, ChatActivity.class);
        intent.putExtra("conversationId", patient.conversationId);
        intent.putExtra("type", type);
        // The tracking type follows the visible page: 9 when the first page (index 0) is shown, 10
        // otherwise.
        int chatSensorsDataType = viewpager_MedicalBook.getCurrentItem() == 0 ? 9 : 10;
        intent.putExtra("type_sensorsdata", chatSensorsDataType);
        intent.putExtra("chat_from", "DPA");
        // Request code 8971 is matched in onActivityResult; a true "content" extra then closes
        // this screen too.
        startActivityForResult(intent, 8971);
    }


    private void refreshTagAndRemarkViews() {
        // Guards against being called while the views are not bound.
        if (layout_showTagAndRemark == null) {
            return;
        }
        // With neither remark nor tags, the entry area for adding them is shown instead of the
        // display block.
        if (remarkContent.equals("") && tags.size() == 0) {
            layout_showTagAndRemark.setVisibility(View.GONE);
            layout_setTagAndRemark.setVisibility(View.VISIBLE);
            return;
        }
        layout_showTagAndRemark.setVisibility(View.VISIBLE);
        layout_setTagAndRemark.setVisibility(View.GONE);
        showRemarkDetail();
        // The boolean from showPreviewTags decides whether text_ellipsize is shown.
        boolean bShowEllipsizeImageView = flowLayout_patientTag.showPreviewTags(this, tags, flowLayout_patientTag, true);
        if (bShowEllipsizeImageView) {
            text_ellipsize.setVisibility(View.VISIBLE);
        } else {
            text_ellipsize.setVisibility(View.GONE);
        }


        // tv_tagNote appears only in the remark-only case, since the no-tags, no-remark case
        // returned above.
        if (tags.size() > 0) {
            tv_tagNote.setVisibility(View.GONE);
        } else {
            tv_tagNote.setVisibility(View.VISIBLE);
        }
    }

    private void showRemarkDetail() {
        if (remarkContent == null || remarkContent.length() == 0) {
            text_remarkDetail.setText("");
        } else {
            text_remarkDetail.setText(remarkContent);
            ViewTreeObserver vto = text_remarkDetail.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed first because the setText below triggers another
                    // layout pass and would call it again.
                    text_remarkDetail.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Cut the remark down to three lines ending with "..."
                    if (text_remarkDetail.getLineCount() > 3) {
                        // getLineEnd(2) is the end offset of the third line. Example: if that line
                        // ends at offset 90, the text becomes its first 87 characters plus "...",
                        // keeping the same length.
                        int endIndex = text_remarkDetail.getLayout().getLineEnd(2);
                        String text = text_remarkDetail.getText().subSequence(0, endIndex - 3) + "...";
                        text_remarkDetail.setText(text);
                    }


                }
            });
        }
    }

    @OnClick({R.id.imageBack_MedicalBook, R.id.textConversation_MedicalBook, R.id.layout_setTagAndRemark})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.imageBack_MedicalBook:
                finish();
                break;
            case R.id.textConversation_MedicalBook:
                // The button stays disabled for 500 ms after a tap so a quick double tap cannot
                // open two chat screens.
                textConversation_MedicalBook.setEnabled(false);
                openChat();
                delayRequest(500L, new ResponseCallback() {
                    @Override
                    protected void onResult(Object object) {
                        textConversation_MedicalBook.setEnabled(true);
                    }
                });

                break;
            case R.id.layout_setTagAndRemark:
                openSetTagAndRemark();
                break;
        }
    }

    public void loadPatient(String conversationId) {
        // Captured as final so the callback can use it as the cache key.
        final String param = conversationId;

        BindApiService bindApiService = ApiClient.create(BindApiService.class);
        bindApiService.getPatient("patient", conversationId).compose(RxSchedulers.applySchedulers()).subscribe(new ResponseCallback<BaseResponse<Patient>>() {
            @Override
            protected void onResult(BaseResponse<Patient> patientBaseResponse) {
                Patient newPatient = patientBaseResponse.data;
                // The new copy is normalized the same way as the old one, so a null versus empty
                // remarkInfo alone does not count as a change.
                if (null == newPatient.remarkInfo) {
                    newPatient.remarkInfo = new RemarkInfo(0L, "");
                }
                // The old JSON snapshot must be taken before patient is replaced.
                String oldPatientJson = JsonUtils2.toJson(patient);
                logger.debug("旧患者数据:" + oldPatientJson + ",新患者数据:" + JsonUtils2.toJson(newPatient));

                patient = newPatient;
                // Sorting before the comparison means server label order alone does not make the
                // JSON differ.
                if (null != patient && null != patient.labels) {
                    Collections.sort(patient.labels, tagComparator);
                }

                if (!JsonUtils2.toJson(patient).equals(oldPatientJson)) {
                    logger.debug("数据有变化");
                    // The cache is written only on a real change, keyed by the conversation id
                    // used in the request.
                    AppComponent.getInstance().getPatientCache().savePatient(param, patient);
                }

                // The fields and views are refreshed whether or not the data changed.
                detachPresenter();
                refreshTagAndRemarkViews();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are ignored, but the super call below still runs for every result.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 8971:
                    // data is read without a null check, so an OK result must carry an intent.
                    if (data.getBooleanExtra("content", false)) {
                        EventBus.getDefault().post("refreshWechatBindPatientData");
                        finish();
                    }
                    break;
                case 20:
                    String remark = data.getStringExtra("remark");
                    ArrayList<Tag> tags = (ArrayList<Tag>) data.getSerializableExtra("content");

                    logger.debug("RETURN_TO_MEDICAL_BOOK:" + remark);
                    if (null == patient.remarkInfo) {
                        patient.remarkInfo = new RemarkInfo(0L, "");
                    }
                    // patient is updated before the comparison so the next editor launch starts
                    // from the new values; the views are redrawn only when updateTagsAndRemark
                    // reports a change.
                    patient.remarkInfo.content = remark;
                    patient.labels = tags;
                    boolean update = updateTagsAndRemark(remark, tags);
                    if (update) {
                        refreshTagAndRemarkViews();
                    }
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the same editor as tapping layout_setTagAndRemark, with the same request code 20.
     */
    public void onModifyTagAndRemark(View view) {
        openSetTagAndRemark();
    }

}
