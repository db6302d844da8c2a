/*
 * Shows the signed-in doctor's profile (name, title, hospital, telephone and head image), read
 * from the user_info preferences. It also offers three rows: account settings, feedback, and a
 * technical-support row that dials the stored telephone number. Views are bound in initView and
 * filled in initData, both run from onCreateView, so the screen reflects the preferences as they
 * were when the view was created. The telephone number read there is kept in a field for dial to
 * use.
 */
package net.bratetra.heart_disease.activity.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.set.account.SetAccountActivity;
import net.bratetra.heart_disease.activity.set.feedback.AdviceActivity;
import net.bratetra.heart_disease.app.App;
import de.hdodenhof.circleimageview.CircleImageView;

public class SetFragment extends Fragment implements View.OnClickListener {
    private RelativeLayout layout_setAccount;
    private RelativeLayout layout_set_technicalSupport;
    private RelativeLayout layout_set_feedBack;
    private ImageButton homeBtn;
    private TextView title;
    private TextView text_doctorName;
    private TextView text_doctorTitle;
    private TextView text_hospital;
    private TextView text_telephone;
    private CircleImageView image_doctorHead;
    /**
     * Filled by initData; until then a call would use a bare tel: URI.
     */
    private String telephoneNumber = "";

    /**
     * Places the call directly with ACTION_CALL, but only when CALL_PHONE is already granted.
     * Otherwise nothing happens and no permission request is made.
     */
    private void dial() {
        Intent intent = new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + telephoneNumber));
        int hasCallPhonePermission = ActivityCompat.checkSelfPermission(
                getContext(), Manifest.permission.CALL_PHONE);
        if (hasCallPhonePermission == PackageManager.PERMISSION_GRANTED) {
            startActivity(intent);
        }
    }


    private void initView(View v) {
        image_doctorHead = (CircleImageView) v.findViewById(R.id.image_doctorHead);
        homeBtn = (ImageButton) v.findViewById(R.id.homeBtn);
        // The shared title bar's home button is hidden on this screen.
        homeBtn.setVisibility(View.GONE);
        text_doctorName = (TextView) v.findViewById(R.id.text_doctorName);
        text_doctorTitle = (TextView) v.findViewById(R.id.text_doctorTitle);
        text_hospital = (TextView) v.findViewById(R.id.text_hospital);
        text_telephone = (TextView) v.findViewById(R.id.text_telephone);
        layout_setAccount = (RelativeLayout) v.findViewById(R.id.layout_setAccount);
        layout_set_technicalSupport = (RelativeLayout) v.findViewById(R.id.layout_set_technicalSupport);
        layout_set_feedBack = (RelativeLayout) v.findViewById(R.id.layout_set_feedBack);
        title = (TextView) v.findViewById(R.id.title);
        title.setText("个人中心");
        layout_setAccount.setOnClickListener(this);
        layout_set_technicalSupport.setOnClickListener(this);
        layout_set_feedBack.setOnClickListener(this);
    }

    /**
     * Missing keys read as empty strings, so any unset field is shown blank.
     */
    private void initData() {
        SharedPreferences sharedPreferences = getContext()
                .getSharedPreferences("user_info", Context.MODE_PRIVATE);
        text_doctorName.setText(sharedPreferences.getString("name", ""));
        text_doctorTitle.setText(sharedPreferences.getString("title", ""));
        text_hospital.setText(sharedPreferences.getString("hospitalName", ""));
        telephoneNumber = sharedPreferences.getString("telephone", "");
        text_telephone.setText(telephoneNumber);
        String headImg = sharedPreferences.getString("headImg", "");
        // An empty headImg skips loading, leaving the image view with whatever the layout gives
        // it.
        if (!headImg.isEmpty()) {
            ImageLoader.getInstance().displayImage(headImg, image_doctorHead, App.getInstance().getOptions());
        }
    }


    /**
     * initView must run first because initData writes into the views it binds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_set, container, false);
        initView(v);
        initData();
        return v;
    }


    /**
     * Each of the three rows registered in initView maps to one action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_setAccount:
                startActivity(new Intent(getContext(), SetAccountActivity.class));
                break;
            case R.id.layout_set_technicalSupport:
                dial();
                break;
            case R.id.layout_set_feedBack:
                startActivity(new Intent(getContext(), AdviceActivity.class));
                break;
        }
    }
}
