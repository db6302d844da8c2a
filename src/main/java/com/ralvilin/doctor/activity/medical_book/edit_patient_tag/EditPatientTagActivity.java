/*
 * Lets the user edit a patient's tags and save them to the server. The patient comes from the
 * launching intent. Its labels fill both the tags list and a row of tag views in the flow layout,
 * kept in the same order so a list index is also a child index. Typing then Enter, tapping a tag,
 * or pressing Delete on an empty box adds or removes tags, and deleted tags are gathered in
 * removedTags. Saving compares a comma-joined name string with the one taken at start, sends the
 * new names, then stores the server's labels locally and returns the patient to the caller.
 */
package com.ralvilin.doctor.activity.medical_book.edit_patient_tag;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.bean.Tag;
import com.ralvilin.doctor.activity.medical_book.DeleteTagPopupWindow;
import com.ralvilin.doctor.activity.medical_book.set_tag_and_remark.SetTagAndRemarkActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.ctrl.FlowLayout;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.DataUris;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.utils.RxSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditPatientTagActivity extends BaseActivity {
    private Logger logger = LoggerFactory.getLogger(EditPatientTagActivity.class);
    @BindView(R.id.flowLayout_patientTag)
    FlowLayout flowLayout_patientTag;
    @BindView(R.id.edit_tag)
    EditText edit_tag;
    @BindView(R.id.text_save)
    TextView text_save;

    @BindView(R.id.btnCancel)
    Button btnCancel;

    @BindView(R.id.btnOk)
    Button btnOk;

    @BindView(R.id.layout_dialog_confirm_save)
    RelativeLayout layout_dialog_confirm_save;

    @BindView(R.id.image_save)
    ImageView image_save;

    @BindView(R.id.tv_save_status)
    TextView tv_save_status;

    @BindView(R.id.layout_dialog_in_saving)
    RelativeLayout layout_dialog_in_saving;

    /**
     * Read from the intent extra "patient_bean". After a successful save its labels are replaced
     * and it is sent back as the result.
     */
    private Patient patient;

    /**
     * Tags on screen, in the same order as the tag views at the start of flowLayout_patientTag.
     * findOrCreateTag and the Delete key rely on this index match.
     */
    private ArrayList<Tag> tags = new ArrayList<Tag>();

    /**
     * 现在是否可以删除的状态
     */
    private boolean deletable = false;

    /**
     * 最初时的标签
     */
    private String originalTagText = "";

    /**
     * 现在的标签
     */
    private String currentTagText = "";

    /**
     * 删除的标签
     */
    private ArrayList<Tag> removedTags = new ArrayList<Tag>();

    /**
     * 用于弹出选择一个标签进行删除与否
     */
    DeleteTagPopupWindow tagPopup;

    /**
     * 用于记录当前选择的标签的视图
     */
    TextView selectedView;

    /**
     * 根据标签名称查找标签
     * @param tagName 标签名称
     * @return 新建或者查找标签，id为1表示创建了一个新的标签
     */
    private Tag findOrCreateTag(String tagName)
    {
        // Linear search by exact name. i is kept after the loop because the matching view sits at
        // the same child index. A found tag is taken out of both the list and the layout so the
        // caller can append it again. A re-entered name therefore moves to the last position
        // instead of appearing twice.
        Tag findedTag = null;
        int i=0;
        for(;i<tags.size();i++)
        {
            if(tags.get(i).name.equals(tagName))
            {
                findedTag = tags.get(i);
                break;
            }
        }

        //创建一个新的标签
        if(findedTag==null)
            return new Tag("1",tagName);
        else {
            tags.remove(findedTag);
            // The bounds check skips the view removal when the layout has fewer children than the
            // list index.
            if(flowLayout_patientTag.getChildCount()>i)
            {
                flowLayout_patientTag.removeViewAt(i);
            }
            return findedTag;
        }
    }

    /**
     * 根据提供的View来决定要如何对待这个标签
     * @param textView
     */
    private void changeToDeletableStatus(final View textView)
    {
        logger.debug("changeToDeletableStatus");
        deletable = true;

        // Only one tag is highlighted at a time. The previous selection is restyled and its popup
        // closed before the new view is marked and stored in selectedView.
        if(selectedView!=null)
        {
            selectedView.setBackgroundResource(R.drawable.bg_expert_video_label_normal);
            selectedView.setTextColor(getResources().getColor(R.color.tag_color));
            if(tagPopup!=null) tagPopup.dismiss();
        }

        final TextView tv = (TextView) textView;
        tv.setBackgroundResource(R.drawable.bg_expert_video_label_select);
        tv.setTextColor(Color.parseColor("#ffffff"));

        selectedView = tv;

        // The delete callback captures this view, so it removes exactly the tag that was selected
        // when the popup opened.
        tagPopup = new DeleteTagPopupWindow(App.getInstance(), new DeleteTagPopupWindow.OnDeleteListener() {
            @Override
            public void onDelete() {
                deleteOneTag(tv);
            }
        });

        // Touches outside the popup are consumed here, so the popup's own handling of them does
        // not run. Other touches pass through.
        tagPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_OUTSIDE;
            }
        });
        tagPopup.show(tv);
    }

    /**
     * 删除一个标签
     */
    private void deleteOneTag(TextView textView)
    {

        logger.debug("deleteOneTag");

        //当修改标签时，会改变界面上部的保存内容
        text_save.setTextColor(getResources().getColor(R.color.white));

        // Reached both from the popup callback and from a second Delete press, so it closes the
        // popup itself. The Tag is read back from the view tag set in addTagView.
        tagPopup.dismiss();
        Tag tag = (Tag) textView.getTag();
        if(tags.size()>0 && tags.contains(tag))
        {
            tags.remove(tag);
        }
        flowLayout_patientTag.removeView(textView);
        deletable = false;

        // The tag is recorded even if it was not in the list. These records only reach the local
        // database in finishWithSavedTags.
        removedTags.add(tag);
    }

    /**
     * 添加标签的View
     * @param flowLayout
     * @param tag
     */
    private void addTagView(final FlowLayout flowLayout,final Tag tag,int index)
    {
        // Converts dp to pixels. Horizontal padding is 10dp, and vertical padding and all four
        // margins are 5dp.
        int horizonPadding = DensityUtils.dip2px(App.getInstance(),10);
        final int verticalPadding = DensityUtils.dip2px(App.getInstance(),5);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = verticalPadding;
        params.rightMargin = verticalPadding;
        params.topMargin = verticalPadding;
        params.bottomMargin = verticalPadding;

        final TextView textView = new TextView(this);
        textView.setText(tag.name);
        textView.setPadding(horizonPadding, verticalPadding,horizonPadding, verticalPadding);
        textView.setMaxEms(20);
        textView.setLines(1);

        textView.setTextColor(getResources().getColor(R.color.tag_color));
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setBackgroundResource(R.drawable.bg_expert_video_label_normal);
        textView.setLayoutParams(params);
        // Storing the Tag on its view lets deleteOneTag map a view back to its list entry.
        textView.setTag(tag);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToDeletableStatus(textView);
            }
        });
        // index puts the view at the same position in the layout as the tag in the list.
        flowLayout.addView(textView,index);
    }

    /**
     * 初始化病人的标签
     */
    private void initTagViews(final List<Tag> tags, final FlowLayout flowLayout) {

        // Adding each view at index i makes layout order match list order from the start.
        flowLayout.setVisibility(View.VISIBLE);
        for (int i =0;i<tags.size();i++) {
            addTagView(flowLayout,tags.get(i),i);
        }

        // Delete on an empty box works in two steps: the first press selects the last tag, the
        // second deletes the selected one.
        edit_tag.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                logger.debug("keyCode:"+keyCode+","+event.getAction());

                //删除箭头
                if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    // Returning false leaves the key to the EditText when it has text, or does
                    // nothing when there are no tags.
                    if(edit_tag.getText().length()!=0 || tags.size() == 0) return false;

                    logger.debug("KeyEvent.KEYCODE_DEL:"+deletable);
                    //记录当前Tag的String
                    View lastView = flowLayout.getChildAt(tags.size()-1);


                    //如果还没有设置为可以删除，那么就设置
                    if(!deletable)
                    {
                        changeToDeletableStatus(lastView);
                    }else {
                        //如果已经可以删除了，那么就删除这个标签
                        deleteOneTag(selectedView);
                    }
                    // Consuming the event keeps the EditText from also handling this Delete.
                    return true;
                }

                //回车键
                if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    //编辑框清空，并且使用一个新的标签
                    addTagFromInput();
                    // Enter commits the typed text as a tag, and the event is consumed so the
                    // EditText does not also handle it.
                    return true;
                }
                return false;
            }
        });

        edit_tag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any edit clears a pending selection, so the next Delete press starts the
                // two-step cycle again. Clearing the box in addTagFromInput also passes through
                // here.
                String lastInputString = edit_tag.getText().toString();
                logger.debug("onTextChanged:"+lastInputString);

                //如果修改编辑框文字，停止当前的状态
                resetSelectedTag();
                // A non-empty box gets the editable-tag background and lights the save text. An
                // empty box turns transparent.
                if(lastInputString.length()>0)
                {
                    //当修改标签时，会改变界面上部的保存内容
                    text_save.setTextColor(getResources().getColor(R.color.white));
                    edit_tag.setBackgroundResource(R.drawable.bg_label_editable);
                }else
                {
                    edit_tag.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 初始化变量
     */
    private void detachPresenter() {
        // Runs once from onCreate and fills tags. It also takes the comma-joined snapshot that
        // hasTagsChanged compares against; for example, tags a and b give "a,b,".
        removedTags.clear();
        Intent intent = getIntent();
        patient = (Patient) intent.getSerializableExtra("patient_bean");
        tags = (ArrayList<Tag>) patient.labels;

        // A patient without labels starts with an empty list, so later loops and size checks work.
        if(tags==null) tags = new ArrayList<Tag>();
        for (Tag tag: tags) {
            currentTagText+=(tag.name + ",");
        }
        originalTagText = currentTagText;
    }

    /**
     * 点击ok按钮的弹出效果
     */
    private void showSavingDialog()
    {
        // The overlay stays up until the save succeeds or fails. The linear interpolator keeps the
        // rotation at constant speed.
        layout_dialog_in_saving.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_main_refresh);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        image_save.startAnimation(operatingAnim);
    }

    /**
     * Orders tags by numeric id, ascending. A null or empty id is written back into the tag as
     * "0", so ids "12", "3" and "" sort as "0", "3", "12". An id that does not parse as a long
     * makes the pair compare as equal.
     */
    Comparator tagComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            Tag tag1 = (Tag)o1;
            Tag tag2 = (Tag)o2;

            if(tag1.id==null ||tag1.id.equals("")) tag1.id = "0";
            if(tag2.id==null ||tag2.id.equals("")) tag2.id = "0";

            try {
                long tag1Int = Long.parseLong(tag1.id);
                long tag2Int = Long.parseLong(tag2.id);

                if(tag1Int<tag2Int) return -1;
                else if(tag1Int == tag2Int) return 0;
                else return 1;
            }catch (Exception e)
            {
                e.printStackTrace();
                return 0;
            }
        }
    };

    private void saveTags()
    {
        // When offline, hides the saving overlay shown by initPresenter and sends nothing.
        if (!KyUtils.networkStatusOK(this))  {
            layout_dialog_in_saving.setVisibility(View.GONE);
            Toast.makeText(EditPatientTagActivity.this, "网络不通，请先打开网络", Toast.LENGTH_SHORT).show();
            return;
        }

        //是否全部删除了
        int allDelete = 0;
        // allDelete is 0 only when the patient started with tags and now has none, such as
        // original "a," and current "". Every other case sends 1. currentTagText must first be
        // refreshed by hasTagsChanged, which onSave and OnCancel both call before a save.
        if (!originalTagText.equals("") && currentTagText.equals("")) {
            allDelete = 0;
        } else {
            allDelete = 1;
        }

        //标签列表
        String names = currentTagText.equals("")?"":currentTagText.substring(0,currentTagText.length()-1);

        // names is currentTagText without its trailing comma, so "a,b," becomes "a,b", or empty
        // when no tags remain. The request runs on the schedulers from RxSchedulers and is bound
        // to this activity's lifecycle.
        ApiClient.create(BindApiService.class).patientTag(
                patient.patientId,patient.groupId,names,"",
                allDelete,
                patient.gprId
                )
                .compose(RxSchedulers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new ResponseCallback<BaseResponse<ModifyTagWrapper>>() {
                    @Override
                    protected void onResult(BaseResponse<ModifyTagWrapper> response) {
                        // Only a response that carries a label list completes the save. The
                        // server's labels, sorted by id, replace the local list.
                        if (response != null) {
                            if (response.data == null) return;
                            ModifyTagWrapper data = response.data;

                            //获取到标签
                            if (data != null && data.labels!=null) {
                                tags = (ArrayList<Tag>) data.labels;
                                if (tags != null) {
                                    Collections.sort(tags, tagComparator);
                                }

                                finishWithSavedTags();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure only the overlay is hidden, leaving the edited tags on
                        // screen.
                        layout_dialog_in_saving.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Leaves without saving when the user declines in the confirm dialog.
     */
    public void onBtnSaveCancel(View v)
    {
        layout_dialog_confirm_save.setVisibility(View.GONE);
        finish();
    }

    private void finishWithSavedTags()
    {
        // Removed tags are deleted from the local store before the server's list is saved with a
        // fresh random UUID string. The change is then announced on PATIENT_URI.
        patient.labels = tags;
        //更新数据库
        AppComponent.getInstance().getPatientTagDao().removeTags(patient,removedTags);
        AppComponent.getInstance().getPatientTagDao().saveTags(patient,tags,true, UUID.randomUUID().toString());
        App.getInstance().getContentResolver().notifyChange(DataUris.PATIENT_URI, null);

        image_save.clearAnimation();
        image_save.setImageResource(R.drawable.ic_save_ok);
        tv_save_status.setText("保存成功");

        //通知调用者，保存成功
        Intent result = new Intent(EditPatientTagActivity.this,SetTagAndRemarkActivity.class);
        // The result carries the updated patient under the same key it arrived with.
        result.putExtra("patient_bean", patient);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * 判断用户是否编辑过标签
     * @return true：标签已改变，false：标签未改变
     */
    private boolean hasTagsChanged() {

        // Also refreshes currentTagText, which saveTags reads, so call it before saving. The check
        // is order-sensitive: with original "a,b,", re-entering "a" gives "b,a,", which counts as
        // a change.
        currentTagText = "";
        for (Tag tag : tags) {
            currentTagText += (tag.name + ",");
        }

        if (!currentTagText.equals(originalTagText)) {
            logger.debug("原来标签:"+originalTagText+",现在标签:"+currentTagText);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_edit_patient_tag_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initTagViews, which builds views from the tags loaded here.
        detachPresenter();
        initTagViews(tags, flowLayout_patientTag);
    }

    /**
     * 隐藏确认保存对话框
     */
    public void onDismissConfirmSaveDialog(View view) {
        layout_dialog_confirm_save.setVisibility(View.GONE);
    }

    public void onDismissSavingDialog(View view) {
        layout_dialog_in_saving.setVisibility(View.GONE);
    }

    /**
     * 取消编辑
     *
     * @param v
     */
    public void OnCancel(View v) {
        DensityUtils.hideSoftInput(this, edit_tag);
        // With unsaved changes the confirm dialog is shown instead of leaving. From there
        // onBtnSaveOk saves and onBtnSaveCancel leaves without saving.
        if (hasTagsChanged()) {
            //show out confirm to save dialog
            layout_dialog_confirm_save.setVisibility(View.VISIBLE);
            return;
        }
        finish();
    }

    public void onBtnSaveOk(View v) {
        layout_dialog_confirm_save.setVisibility(View.GONE);

        //保存数据，关闭页面
        initPresenter();
    }

    protected void initPresenter() {

        // Shown before saveTags so that saveTags can hide it on the offline and error paths.
        showSavingDialog();

        //保存所有标签到Server
        saveTags();

    }

    /**
     * 点击整个flowlayout
     * @param v
     */
    public void onHideEditTag(View v) {
        logger.debug("点击整个flowlayout");

        // Opens the keyboard and commits any text still in the box as a tag.
        DensityUtils.showSoftInput(this, edit_tag);

        addTagFromInput();
    }

    /**
     * 重设状态
     */
    private void resetSelectedTag()
    {
        // Does nothing unless a tag is selected. Otherwise it restores the tag's normal style,
        // closes its popup and ends the two-step delete.
        if(!deletable) return;
        if(selectedView!=null)
        {
            selectedView.setBackgroundResource(R.drawable.bg_expert_video_label_normal);
            selectedView.setTextColor(getResources().getColor(R.color.tag_color));
            if(tagPopup!=null) tagPopup.dismiss();
        }
        deletable = false;
    }

    /**
     * 添加标签
     */
    private void addTagFromInput()
    {
        if(edit_tag.getText().length()==0) return;
        // Empty input is ignored. Commas are stripped because names are sent as a comma-separated
        // string, so "a,b" becomes the single tag "ab". A matching existing tag is reused,
        // appended, and its view added at the last index. Clearing the box fires onTextChanged,
        // which resets any selection.
        Tag tag = findOrCreateTag(edit_tag.getText().toString().replace(",",""));
        tags.add(tag);
        edit_tag.setText("");
        if(tags.size()>0)
            addTagView(flowLayout_patientTag,tag,tags.size()-1);
    }
    /**
     * 保存标签
     *
     * @param v
     */
    public void onSave(View v) {
        DensityUtils.hideSoftInput(this, edit_tag);
        // This logging call also refreshes currentTagText. The second call after addTagFromInput
        // counts any text still in the box as a tag. If nothing changed, nothing is saved.
        logger.debug("onSave:"+hasTagsChanged());

        addTagFromInput();
        if (hasTagsChanged()) {
            text_save.setTextColor(Color.WHITE);
            initPresenter();
        }
    }
}
