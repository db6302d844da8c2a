/*
 * Builds one stretched ImageView for each guide image found in assets and shows the images in a
 * ViewPager, in the order the asset listing returns them; only the last page gets a click
 * listener.
 */
package com.ralvilin.doctor.ctrl.switch_layout;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.ralvilin.doctor.activity.consultation_info.helper.BitmapUtils;
import com.ralvilin.doctor.activity.splash.WelcomePagerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * New-version guide: pages through the .png/.jpg images in the assets folder "guide" and closes on
 * a tap on the last one. With no images it closes at once.
 */
public class SplashGuideActivity extends Activity {

    private static final Logger logger = LoggerFactory.getLogger(SplashGuideActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<>();
        try {
            String[] assetNames = getAssets().list("guide");
            if (assetNames != null) {
                for (String name : assetNames) {
                    // The suffix test is case-sensitive, so a name ending in .PNG or .jpeg is
                    // skipped.
                    if (name.endsWith(".png") || name.endsWith(".jpg")) {
                        names.add(name);
                    }
                }
            }
        } catch (IOException e) {
            // A failed listing leaves names empty, which finishes the activity below.
            logger.error("Exception", e);
        }
        if (names.isEmpty()) {
            finish();
            // finish only schedules closing, so the return is what stops page building with an
            // empty list.
            return;
        }

        List<View> pages = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            ImageView page = new ImageView(this);
            page.setScaleType(ImageView.ScaleType.FIT_XY);
            // Each image is decoded up front, so the bitmaps of all pages are held while the guide
            // is open.
            page.setImageBitmap(BitmapUtils.loadAssetBitmap(this, "guide/" + names.get(i)));
            if (i == names.size() - 1) {
                page.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            pages.add(page);
        }
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new WelcomePagerAdapter(pages));
        setContentView(pager);
    }
}
