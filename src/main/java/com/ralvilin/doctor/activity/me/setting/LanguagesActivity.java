/*
 * Lets the user follow the system language or choose Chinese or English, marking the stored choice
 * with a check image. onCreate binds the three rows and their check views, then showChecked
 * reflects the value read from LanguageManager. A tap maps the row to a language code, stores and
 * applies it, updates the checks and closes the screen.
 */
package com.ralvilin.doctor.activity.me.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.task.c.LanguageManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Language choice opened from the settings: follow the system ("auto"), Chinese ("zh") or English
 * ("en"). The choice is stored and applied through LanguageManager, whose value SettingActivity
 * shows when it resumes; screens opened afterwards apply it in BaseActivity.onCreate.
 */
public class LanguagesActivity extends BaseActivity implements View.OnClickListener {
    private static Logger logger = LoggerFactory.getLogger(LanguagesActivity.class);

    /**
     * One check mark per row; exactly one is visible when the stored language is one of the three
     * codes, and none otherwise.
     */
    private View autoCheck;
    private View chineseCheck;
    private View englishCheck;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_me_languages;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void releaseResources() {
        // Cleared so the finished screen holds no references to its views.
        autoCheck = null;
        chineseCheck = null;
        englishCheck = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();
        super.setActionBarTitle(getString(R.string.title_language));

        ((TextView) findViewById(R.id.txtAuto)).setText(R.string.txt_auto);
        ((TextView) findViewById(R.id.txtChinese)).setText(R.string.txt_chinese);
        ((TextView) findViewById(R.id.txtEnglish)).setText(R.string.txt_english);
        findViewById(R.id.llAuto).setOnClickListener(this);
        findViewById(R.id.llChinese).setOnClickListener(this);
        findViewById(R.id.llEnglish).setOnClickListener(this);
        autoCheck = findViewById(R.id.imgAuto);
        chineseCheck = findViewById(R.id.imgChinese);
        englishCheck = findViewById(R.id.imgEnglish);

        showChecked(LanguageManager.getInstance().getLanguage(this));
    }

    private void showChecked(String language) {
        // INVISIBLE rather than GONE keeps each check's space, so the rows do not shift when the
        // mark moves.
        autoCheck.setVisibility("auto".equals(language) ? View.VISIBLE : View.INVISIBLE);
        chineseCheck.setVisibility("zh".equals(language) ? View.VISIBLE : View.INVISIBLE);
        englishCheck.setVisibility("en".equals(language) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        String language;
        switch (v.getId()) {
            case R.id.llChinese:
                language = "zh";
                break;
            case R.id.llEnglish:
                language = "en";
                break;
            // Only the three rows have this listener, so in practice this branch is llAuto.
            default:
                language = "auto";
                break;
        }
        logger.debug("Choose language {}.", language);
        LanguageManager.getInstance().setLanguage(this, language);
        // Applied with the application context rather than this activity, which finishes right
        // after.
        LanguageManager.getInstance().applyLanguage(getApplicationContext());
        showChecked(language);
        finish();
    }
}
