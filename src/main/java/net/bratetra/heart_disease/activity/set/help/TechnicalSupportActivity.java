/*
 * A screen whose onCreate only defers to BaseActivity, so it sets no layout of its own.
 */
package net.bratetra.heart_disease.activity.set.help;

import android.os.Bundle;

import net.bratetra.heart_disease.activity.base.BaseActivity;

/**
 * 技术支持
 */
public class TechnicalSupportActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
