/*
 * Lets the user choose man or woman and hands the choice back to the launching activity. onCreate
 * pre-checks one of two images from the incoming "data" bundle. OnMan and OnWoman, used as click
 * handlers, flip the images, write the choice into the same intent and finish with RESULT_OK.
 * Leaving any other way sets no result, so the caller gets RESULT_CANCELED.
 */
package com.ralvilin.doctor.activity.add_consultation.view.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckSexDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(CheckSexDialogActivity.class);

    private ImageView manImage;
    private ImageView womanImage;

    /**
     * Puts 1 under "SEX" in a new bundle that replaces the "data" extra on the launching intent.
     * The caller therefore reads the answer with the same keys it used to send the current choice.
     */
    public void OnMan(View view) {
        logger.debug("Click man.");

        manImage.setImageResource(R.drawable.rdo_check);
        womanImage.setImageResource(R.drawable.rdo_normal);

        Bundle b = new Bundle();
        b.putInt("SEX", 1);

        Intent intent = getIntent();
        intent.putExtra("data", b);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void OnWoman(View view) {
        logger.debug("Click woman.");

        // Same as OnMan but stores 0, which onCreate treats as woman.
        manImage.setImageResource(R.drawable.rdo_normal);
        womanImage.setImageResource(R.drawable.rdo_check);

        Bundle b = new Bundle();
        b.putInt("SEX", 0);

        Intent intent = getIntent();
        intent.putExtra("data", b);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_add_consultation_check_sex;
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

    }

    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        manImage = (ImageView)findViewById(R.id.imgChkMan);
        womanImage = (ImageView)findViewById(R.id.imgChkWoman);

        // Only a value of 1 checks the man image. Any other value checks the woman image,
        // including a missing "SEX" key, which getInt reads as 0. With no bundle, both images keep
        // whatever the layout shows.
        Intent intent = getIntent();
        Bundle b = intent.getBundleExtra("data");
        if(b != null) {
            int sex = b.getInt("SEX");
            if (sex == 1) {
                manImage.setImageResource(R.drawable.rdo_check);
                womanImage.setImageResource(R.drawable.rdo_normal);
            } else {
                manImage.setImageResource(R.drawable.rdo_normal);
                womanImage.setImageResource(R.drawable.rdo_check);
            }
        }
    }
}
