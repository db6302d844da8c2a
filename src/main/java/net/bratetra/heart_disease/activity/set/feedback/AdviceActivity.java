/*
 * Collects free-text feedback and sends it to the suggestion endpoint as the "content" query
 * parameter of a GET request. onClick rejects blank input before any request is made. When the
 * reply arrives, its integer "code" is compared with ErrorTip.CODE_SUCCESS: a match shows a toast
 * and closes the screen, and any other code is passed to ErrorTip.tip.
 */
package net.bratetra.heart_disease.activity.set.feedback;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.utils.ApiUrl;
import net.bratetra.heart_disease.utils.ErrorTip;
import net.bratetra.heart_disease.utils.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AdviceActivity extends BaseActivity implements View.OnClickListener {
    private TextView title;
    private TextView submitBtn;
    private ImageButton homeBtn;
    private EditText suggestEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        initView();
        initData();
    }

    private void initData() {

    }

    private void initView() {
        suggestEdit = (EditText) findViewById(R.id.suggestEdit);
        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        title = (TextView) findViewById(R.id.title);
        submitBtn = (TextView) findViewById(R.id.submitBtn);
        title.setText("意见反馈");
        homeBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);

    }

    /**
     * 提交反馈
     */
    private void submitAdvice(final String content) {
        HttpUtil httpUtil = new HttpUtil(this);
        String url;
        try {
            // URL-encodes the text in UTF-8, e.g. "a b" becomes "a+b" and Chinese characters
            // become %XX sequences; the catch falls back to appending the raw text.
            url = ApiUrl.getHomeSuggest() + "?content=" + URLEncoder.encode(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            url = ApiUrl.getHomeSuggest() + "?content=" + content;
        }
        httpUtil.get(url, new HttpUtil.HttpCallBack() {
            @Override
            public void onFailure() {
                // Leaves failure handling to the default behavior in HttpUtil.HttpCallBack.
                super.onFailure();
            }

            @Override
            public void success(JsonObject object) throws Exception {
                int code = object.get("code").getAsInt();
                if (code == ErrorTip.CODE_SUCCESS) {
                    // Runs inside the anonymous callback, so it names the outer activity
                    // explicitly through AdviceActivity.this, using its context field.
                    Toast.makeText(AdviceActivity.this.context, "意见提交成功", Toast.LENGTH_LONG).show();
                    AdviceActivity.this.finish();
                }else {
                    ErrorTip.tip(code);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.homeBtn){
            finish();
        }else if (v.getId() == R.id.submitBtn){
            String content = suggestEdit.getText().toString();
            // Trimming is used only for this check: "   " is rejected, while " ok " is sent with
            // its spaces kept.
            if (content.trim().isEmpty()){
                Toast.makeText(this,"意见是空的，不写点什么嘛",Toast.LENGTH_LONG).show();
            }else {
                submitAdvice(content);
            }
        }
    }
}
