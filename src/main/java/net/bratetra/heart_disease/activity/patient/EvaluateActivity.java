/*
 * Collects impression labels and written feedback for one follow-up reply, then sends them to the
 * server. initData reads the reply id, evaluation, name and answers from the intent and loads the
 * label groups. initView binds the screen, and createTagLayout turns each group into a row of
 * label views that can be toggled. Each label view's tag records its group index, label index and
 * selection flag, and every click keeps that flag and the model's selected field in step.
 * commitEvaluation gathers the text, the extras and the selected label ids into one GET request
 * and broadcasts a close action when the server reports success.
 */
package net.bratetra.heart_disease.activity.patient;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.model.ChildTag;
import net.bratetra.heart_disease.model.ImpressionTag;
import net.bratetra.heart_disease.utils.ApiUrl;
import net.bratetra.heart_disease.utils.ErrorTip;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.Utils;
import net.bratetra.heart_disease.view.FlowLayout;

public class EvaluateActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton homeBtn;
    private TextView title;
    private TextView txt_confirmEvaluate;
    private TextView txt_evaluateResult;
    private TextView text_impression;
    private TextView text_evaluateLabel;
    private EditText edit_evaluate;
    private LinearLayout layout_impression;
    /**
     * Label groups come from Utils.getImpressions. The indexes stored in each label view's tag
     * point into this list and its inner label lists, so it must not be reordered after
     * createTagLayout runs.
     */
    private List<ImpressionTag> tags;
    String evaluateResult = "";
    String name = "";
    /**
     * Stays -1 when the intent carries no "replyId", and that value is then sent as it is.
     */
    int replyId = -1;
    String answers = "";
    private String labelIds = "";

    /**
     * 子标签点击事件
     *
     * @param v 当前的textView
     */
    private void childTagClickFunction(TextView v) {
        // The tag has the form "group,label,flag", so "1,2,0" is the third label of the second
        // group, unselected.
        String[] items = ((String) v.getTag()).split(",");
        int index1 = Integer.parseInt(items[0]);
        int index2 = Integer.parseInt(items[1]);
        // Only flag "0" selects. Any other state, including a tag without a third part, falls
        // through to deselect, so each click flips the label between the two styles.
        if (items.length == 3 && items[2].equals("0")) {
            v.setTag(items[0] + "," + items[1] + ",1");
            v.setBackgroundResource(R.drawable.bg_shape_blue_raduis_2);
            v.setTextColor(Color.WHITE);
            // commitEvaluation reads this model flag, so the view style and this field must change
            // together.
            tags.get(index1).labels.get(index2).selected = 1;
        } else {
            v.setTag(items[0] + "," + items[1] + ",0");
            v.setBackgroundResource(R.drawable.blue_border_transparent_content);
            v.setTextColor(getResources().getColor(R.color.blue_4f8cbd));
            tags.get(index1).labels.get(index2).selected = 0;
        }

    }

    /**
     * 提交评价
     */
    private void commitEvaluation() {
        String suggestion = edit_evaluate.getText().toString();
        String url;
        try {
            // Encoding keeps the answers' JSON, spaces and Chinese text from breaking the query string.
            url = ApiUrl.getFollowupEvaluation() + "?replyId=" + replyId + "&evaluation=" + URLEncoder.encode(evaluateResult, "UTF-8")
                    + "&suggestion=" + URLEncoder.encode(suggestion, "UTF-8") + "&answer=" + URLEncoder.encode(answers, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this path is not expected; it is rethrown
            // unchecked rather than sending an unencoded URL.
            throw new IllegalStateException(e);
        }
        // Reset so that a second tap on confirm does not append the ids collected by the first.
        labelIds = "";
        for (int i = 0; i < tags.size(); i++) {
            List<ChildTag> tagInnerList = tags.get(i).getLabels();
            for (int j = 0; j < tagInnerList.size(); j++) {
                if (tagInnerList.get(j).selected == 1) {
                    // Each id is prefixed with a comma, so selected ids 3 and 7 give ",3,7", and
                    // no selection gives an empty labelIds parameter.
                    labelIds = labelIds + "," + tagInnerList.get(j).getLabelId();
                }
            }
        }
        url = url + "&labelIds=" + labelIds;
        new HttpUtil(this).get(url, new HttpUtil.HttpCallBack() {
            @Override
            public void success(JsonObject jsonObject) throws Exception {
                // Only the success code triggers the broadcast; any other code leaves the screen
                // open and shows no message here.
                if (jsonObject.get("code").getAsInt() == ErrorTip.CODE_SUCCESS) {
                    sendBroadcast(new Intent("ACTION_CLOSE_ACTIVITY"));
                }
            }
        });
    }

    /**
     * 根据获得的数据动态生成标签
     */
    private void createTagLayout() {
        // With no label groups, the impression area is left empty and nothing more is built.
        if (tags == null || tags.size() == 0) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < tags.size(); i++) {
            View view = inflater.inflate(R.layout.layout_impression_tag, null);
            TextView txt_evaluateResult = (TextView) view.findViewById(R.id.txt_evaluateResult);
            txt_evaluateResult.setText(tags.get(i).type.toString());
            FlowLayout flowl_layout = (FlowLayout) view.findViewById(R.id.flowLayout);
            // Sets horizontal and vertical gaps of 12dp, converted to pixels for the screen's
            // density.
            flowl_layout.setSpace(Utils.dip2px(EvaluateActivity.this, 12), Utils.dip2px(EvaluateActivity.this, 12));
            for (int j = 0; j < tags.get(i).labels.size(); j++) {
                TextView textView = (TextView) inflater.inflate(R.layout.layout_label, null);
                textView.setText(tags.get(i).labels.get(j).getName());
                flowl_layout.addView(textView);
                textView.setTag(i + "," + j + ",0");   // flag 用来标识label是否点击
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        childTagClickFunction((TextView) view);
                    }
                });
            }

            layout_impression.addView(view);
        }
    }

    /**
     * 获取父类界面传过来的数据
     */
    private void initData() {
        replyId = getIntent().getIntExtra("replyId", -1);
        evaluateResult = getIntent().getStringExtra("evaluation");
        name = getIntent().getStringExtra("name");
        answers = getIntent().getStringExtra("answers");
        tags = Utils.getImpressions(context);
    }

    private void initView() {
        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        title = (TextView) findViewById(R.id.title);
        txt_confirmEvaluate = (TextView) findViewById(R.id.txt_confirmEvaluate);
        txt_confirmEvaluate.setOnClickListener(this);
        txt_evaluateResult = (TextView) findViewById(R.id.txt_evaluateResult);
        homeBtn.setOnClickListener(this);
        edit_evaluate = (EditText) findViewById(R.id.edit_evaluate);
        text_evaluateLabel = (TextView) findViewById(R.id.text_evaluateLabel);
        text_impression = (TextView) findViewById(R.id.text_impression);
        layout_impression = (LinearLayout) findViewById(R.id.layout_impression);
        text_impression.setText("对" + name + "的印象");
        txt_evaluateResult.setText("恢复状态:" + evaluateResult);
        title.setText("医生印象");
        text_evaluateLabel.setText("给予" + name + "的反馈");
        createTagLayout();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.homeBtn:
                finish();
                break;
            case R.id.txt_confirmEvaluate:
                commitEvaluation();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate);
        // initData must run first, because initView writes name and evaluateResult into texts and
        // builds the labels from tags.
        initData();
        initView();
    }
}
