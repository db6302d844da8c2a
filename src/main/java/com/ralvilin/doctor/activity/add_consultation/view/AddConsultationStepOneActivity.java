/*
 * Lists the doctors to choose from in the first step of adding a consultation, or in recheck mode
 * when the doctor is picked again. The relations cached for the current user are shown at once,
 * and RelationDataManager is asked for fresh data, which arrives through EventBus in
 * handleServerData and replaces the adapter's data. A scroll listener shows the friend title bar
 * once the list has scrolled past the non-friend rows. In recheck mode, a pick returned for
 * request 100 is passed back to the caller.
 */
package com.ralvilin.doctor.activity.add_consultation.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.add_consultation.adapter.AddConsultationStepOneAdapter;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRelationsWrapper;
import com.ralvilin.doctor.activity.add_consultation.upload.RelationDataManager;
import com.ralvilin.doctor.ctrl.recyclerview.FastScrollLinearLayoutManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.SpUtils;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddConsultationStepOneActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private AddConsultationStepOneAdapter contactsAdapter;
    private LinearLayout friendTitleLayout;
    private boolean recheck;
    private ConsultationRelationsWrapper relations;
    private LinearLayoutManager layoutManager;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_add_consultation_step_one;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void releaseResources() {

    }

    private void initViews() {
        // recheck comes from the launching intent and sets both the title and the adapter's mode.
        recheck = getIntent().getBooleanExtra("recheck", false);
        setActionBarTitle(recheck ? this.getString(R.string.title_check_doctor_again) : this.getString(R.string.title_check_doctors));
        friendTitleLayout = (LinearLayout) findViewById(R.id.llFriendTitle);
        recyclerView = (RecyclerView) findViewById(R.id.rclView);
    }

    private void initData() {
        contactsAdapter = new AddConsultationStepOneAdapter(this, recheck);
        layoutManager = new FastScrollLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(contactsAdapter);

        // The cached JSON is stored under the user id joined with the relation key, so each user
        // sees only their own cached list.
        String value = (String) SpUtils.get(this, SessionManager.userId + RelationDataManager.CONSULTATION_RELATION_KEY, "");
        relations = JsonUtils2.fromJson(value,ConsultationRelationsWrapper.class);
        contactsAdapter.setRelations(relations);
        // The fresh data is delivered later as an EventBus event and handled by handleServerData.
        RelationDataManager.getInstance().loadConsultationData(this);
    }

    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The title is shown once the first fully visible row is past the non-friend rows
                // and one more row. Example: with 5 non-friend rows it shows from position 6
                // onward and hides at 5 or below. When no row is fully visible, the position is
                // -1, so the title hides.
                if (contactsAdapter.getNonFriendCount() +1 <= layoutManager.findFirstCompletelyVisibleItemPosition()) {
                    friendTitleLayout.setVisibility(View.VISIBLE);
                } else {
                    friendTitleLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleServerData(ConsultationRelationsWrapper recvRelations) {
        logger.debug("handleServerData");
        // Null events and events with contactData set are ignored; others are copied before being
        // handed to the adapter.
        if (recvRelations != null && !recvRelations.contactData) {
            relations = ConsultationRelationsWrapper.copy(recvRelations);
            contactsAdapter.setRelations(relations);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only in recheck mode is an OK result from request 100 that carries a "data" bundle sent
        // back to the caller unchanged, and this screen then closes.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK && data.getBundleExtra("data")!=null) {
                if(recheck){
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }

    @Override
    public void onEvent(String action) {
        super.onEvent(action);
        if ("action_finish".equals(action)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();
        initViews();
        initData();
        initScrollListener();
    }
}
