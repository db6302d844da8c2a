/*
 * Hosts a three-tab home screen whose bottom bar switches among a follow-up fragment, a group-list
 * fragment and a settings fragment inside one container. A tab click only sets currentTab and then
 * calls changeFragment. changeFragment recolors every tab icon and label, then shows the chosen
 * fragment and hides the others, creating a fragment the first time its tab is picked. Start-up
 * also posts a delayed message to the Handler, which fetches the disease types from the server and
 * stores the JSON response through Utils. onDestroy drops that message if it has not fired yet.
 */
package net.bratetra.heart_disease.activity.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.utils.ApiUrl;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.Utils;

/**
 * The activity itself is the click listener for all three tab layouts, so onClick tells them apart
 * by view id.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout layout_home_education;
    private LinearLayout layout_home_followup;
    private LinearLayout layout_home_set;
    private LinearLayout layout_search_patients;
    private LinearLayout layout_statistics;
    private LinearLayout layout_pretreatment;
    private LinearLayout dialog_home;
    private ImageView image_home_followup;
    private TextView text_home_followup;
    private ImageView image_home_education;
    private TextView text_home_education;
    private ImageView image_home_set;
    private TextView text_home_set;
    private LinearLayout layout_fragment;
    /**
     * Cached fragment references, null until changeFragment creates them or recovers them by tag.
     */
    private FollowUpFragment followUpFragment;
    private GroupListFragment groupListFragment;
    private SetFragment setFragment;
    private static final int MSG_GET_DISEASE_NAME = 1;
    /**
     * Selected tab index: 0 is follow-up, 1 is group list, 2 is settings. Any other value matches
     * no case, so changeFragment commits nothing and the screen stays as it was. The initial 0
     * makes follow-up the first tab shown.
     */
    private int currentTab = 0;
    /**
     * Created during construction on the main thread, so it runs there. It acts only on
     * MSG_GET_DISEASE_NAME and ignores any other message code.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_DISEASE_NAME:
                    getDiseasesNames();
                    break;
            }
        }
    };

    /**
     * Brings the tab bar colors and fragment visibility in line with currentTab, using a single
     * transaction per call.
     */
    private void changeFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // After the activity is recreated, the FragmentManager restores fragments that were added
        // before, so they are looked up by tag first. Without this lookup a second copy would be
        // added on top of the restored one.
        if (followUpFragment == null) {
            followUpFragment = (FollowUpFragment) fragmentManager.findFragmentByTag("followUpFragment");
        }
        if (groupListFragment == null) {
            groupListFragment = (GroupListFragment) fragmentManager.findFragmentByTag("groupListFragment");
        }
        if (setFragment == null) {
            setFragment = (SetFragment) fragmentManager.findFragmentByTag("setFragment");
        }
        switch (currentTab) {
            case 0:
                image_home_followup.setImageResource(R.drawable.home_followup_selected);
                text_home_followup.setTextColor(getResources().getColor(R.color.blue));
                image_home_education.setImageResource(R.drawable.home_education_normal);
                text_home_education.setTextColor(getResources().getColor(R.color.gray_666666));
                image_home_set.setImageResource(R.drawable.home_set_normal);
                text_home_set.setTextColor(getResources().getColor(R.color.gray_666666));
                // Added only on the first visit. Later visits reuse the same instance, and hide
                // and show keep its view rather than destroying it.
                if (followUpFragment == null) {
                    followUpFragment = new FollowUpFragment();
                    transaction.add(R.id.layout_fragment, followUpFragment, "followUpFragment");
                }
                // A null fragment has not been created yet and has nothing to hide; the others
                // are always hidden.
                if (groupListFragment != null) {
                    transaction.hide(groupListFragment);
                }
                if (setFragment != null) {
                    transaction.hide(setFragment);
                }
                // show also applies to a fragment added in this same transaction. commit schedules
                // the change rather than applying it at once.
                transaction.show(followUpFragment);
                transaction.commit();
                break;
            // Same pattern as tab 0, with the education icon and label highlighted and the
            // group-list fragment shown.
            case 1:
                image_home_followup.setImageResource(R.drawable.home_followup_normal);
                text_home_followup.setTextColor(getResources().getColor(R.color.gray_666666));
                image_home_education.setImageResource(R.drawable.home_education_selected);
                text_home_education.setTextColor(getResources().getColor(R.color.blue));
                image_home_set.setImageResource(R.drawable.home_set_normal);
                text_home_set.setTextColor(getResources().getColor(R.color.gray_666666));
                if (groupListFragment == null) {
                    groupListFragment = new GroupListFragment();
                    transaction.add(R.id.layout_fragment, groupListFragment, "groupListFragment");
                }
                if (followUpFragment != null) {
                    transaction.hide(followUpFragment);
                }
                if (setFragment != null) {
                    transaction.hide(setFragment);
                }
                transaction.show(groupListFragment);
                transaction.commit();
                break;
            // Same pattern again, with the settings icon and label highlighted and the settings
            // fragment shown.
            case 2:
                image_home_followup.setImageResource(R.drawable.home_followup_normal);
                text_home_followup.setTextColor(getResources().getColor(R.color.gray_666666));
                image_home_education.setImageResource(R.drawable.home_education_normal);
                text_home_education.setTextColor(getResources().getColor(R.color.gray_666666));
                image_home_set.setImageResource(R.drawable.home_set_selected);
                text_home_set.setTextColor(getResources().getColor(R.color.blue));
                if (setFragment == null) {
                    setFragment = new SetFragment();
                    transaction.add(R.id.layout_fragment, setFragment, "setFragment");
                }
                if (followUpFragment != null) {
                    transaction.hide(followUpFragment);
                }
                if (groupListFragment != null) {
                    transaction.hide(groupListFragment);
                }
                transaction.show(setFragment);
                transaction.commit();
                break;
        }
    }

    /**
     * Requests the disease types and saves the whole response as a JSON string, but only when it
     * has a diseases key; any other response is dropped. Only the success callback is supplied
     * here.
     */
    private void getDiseasesNames() {
        new HttpUtil(context).get(ApiUrl.getDiseaseType(), new HttpUtil.HttpCallBack() {
            @Override
            public void success(JsonObject obj) throws Exception {
                if (obj.has("diseases")) {
                    String diseaseTypes = obj.toString();
                    Utils.saveDiseaseTypes(HomeActivity.this.context, diseaseTypes);
                }
            }
        });
    }


    /**
     * Binds the views and registers this activity as listener on the three tab layouts. It must
     * run before changeFragment, which dereferences the icon and label fields.
     */
    private void initView() {
        layout_home_education = (LinearLayout) findViewById(R.id.layout_home_education);
        layout_home_followup = (LinearLayout) findViewById(R.id.layout_home_followup);
        layout_home_set = (LinearLayout) findViewById(R.id.layout_home_set);
        layout_home_education.setOnClickListener(this);
        layout_home_followup.setOnClickListener(this);
        layout_home_set.setOnClickListener(this);
        image_home_followup = (ImageView) findViewById(R.id.image_home_followup);
        text_home_followup = (TextView) findViewById(R.id.text_home_followup);
        image_home_education = (ImageView) findViewById(R.id.image_home_education);
        text_home_education = (TextView) findViewById(R.id.text_home_education);
        image_home_set = (ImageView) findViewById(R.id.image_home_set);
        text_home_set = (TextView) findViewById(R.id.text_home_set);
        layout_fragment = (LinearLayout) findViewById(R.id.layout_fragment);
    }


    private void initData() {
        // Fetch the disease names two seconds after start
        handler.sendEmptyMessageDelayed(MSG_GET_DISEASE_NAME, 2000);
    }


    /**
     * The order matters: the layout is set before views are looked up, and the lookup happens
     * before changeFragment shows the initial tab.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupSystemBarTint();
        initView();
        initData();
        changeFragment();
    }


    /**
     * A click from an unknown id leaves currentTab as it is, so changeFragment just re-applies the
     * current tab.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_home_followup:
                currentTab = 0;
                break;
            case R.id.layout_home_education:
                currentTab = 1;
                break;
            case R.id.layout_home_set:
                currentTab = 2;
                break;
        }
        changeFragment();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending delayed fetch so it cannot start after the activity is gone. A
        // request already sent is not affected by this.
        handler.removeMessages(MSG_GET_DISEASE_NAME);
        super.onDestroy();
    }

}
