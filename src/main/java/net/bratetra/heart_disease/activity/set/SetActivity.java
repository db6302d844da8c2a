/*
 * Shows the logged-in doctor's name, title, hospital, phone and head image, all read from the
 * "user_info" preferences, and sends taps on its rows to account settings, a phone call or the
 * feedback screen. onCreate binds the views first and then fills them. The phone number read
 * during filling is kept in a field so that dial can use it later, when the technical-support row
 * is tapped.
 */
package net.bratetra.heart_disease.activity.set;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.set.account.SetAccountActivity;
import net.bratetra.heart_disease.activity.set.feedback.AdviceActivity;
import net.bratetra.heart_disease.app.App;
import de.hdodenhof.circleimageview.CircleImageView;

public class SetActivity extends BaseActivity implements View.OnClickListener {

    private TextView title;
    private ImageButton homeBtn;

    private RelativeLayout layout_setAccount,layout_set_technicalSupport,layout_set_feedBack;
    private TextView text_doctorName, text_doctorTitle, text_hospital,text_telephone;
    private CircleImageView image_doctorHead;

    /**
     * Set from the "telephone" preference in initData; dial reads it to build the tel: URI.
     */
    private String telephoneNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        // initView must run before initData, because initData writes into the view fields that
        // initView assigns; in the other order those fields would still be null.
        initView();
        initData();
    }
    /**
     * ACTION_CALL places the call at once instead of opening the dialer; if CALL_PHONE has not
     * been granted, the tap does nothing and no permission prompt is shown here.
     */
    private void dial() {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telephoneNumber));
        //只有已授予拨号权限时才拨打
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(intent);
        }
    }

    private void initData() {
        // Each key falls back to "" when absent, so a missing profile shows blank text rather than
        // failing.
        SharedPreferences sp = getSharedPreferences("user_info",MODE_PRIVATE);
        text_doctorName.setText(sp.getString("name", ""));
        text_doctorTitle.setText(sp.getString("title", ""));
        text_hospital.setText(sp.getString("hospitalName", ""));
        telephoneNumber = sp.getString("telephone", "");
        text_telephone.setText(telephoneNumber);
        String headImg = sp.getString("headImg","");
        // Only a non-empty URL is handed to ImageLoader, with the shared display options from App;
        // otherwise the layout's own image stays.
        if (!headImg.isEmpty()){
            ImageLoader.getInstance().displayImage(headImg,image_doctorHead, App.getInstance().getOptions());

        }
    }

    private void initView() {

        image_doctorHead = (CircleImageView)findViewById(R.id.image_doctorHead);
        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        text_doctorName = (TextView) findViewById(R.id.text_doctorName);
        text_doctorTitle = (TextView) findViewById(R.id.text_doctorTitle);
        text_hospital = (TextView) findViewById(R.id.text_hospital);
        text_telephone = (TextView) findViewById(R.id.text_telephone);

        layout_setAccount = (RelativeLayout)findViewById(R.id.layout_setAccount);
        layout_set_technicalSupport = (RelativeLayout)findViewById(R.id.layout_set_technicalSupport);
        layout_set_feedBack = (RelativeLayout)findViewById(R.id.layout_set_feedBack);


        title = (TextView) findViewById(R.id.title);
        title.setText("个人中心");

        // This activity is the one listener for all four clickable views, and onClick tells them
        // apart by view id.
        homeBtn.setOnClickListener(this);
        layout_setAccount.setOnClickListener(this);
        layout_set_technicalSupport.setOnClickListener(this);
        layout_set_feedBack.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.homeBtn) {
            // Closes only this screen and returns to whatever started it.
            finish();
        }else if (v.getId() == R.id.layout_setAccount){
            startActivity(new Intent(this,SetAccountActivity.class));
        }else if (v.getId() == R.id.layout_set_technicalSupport){
            // Calls the number loaded in initData, so it depends on initData having run.
            dial();
        }else if (v.getId() == R.id.layout_set_feedBack){
            startActivity(new Intent(this,AdviceActivity.class));
        }
    }
}
