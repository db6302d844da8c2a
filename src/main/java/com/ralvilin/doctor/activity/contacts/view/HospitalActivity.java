/*
 * Shows one hospital's department tree as a drill-down list, with a horizontal breadcrumb bar
 * above it, for either consultation or contact use as chosen by the "is_check" extra. onCreate
 * reads the extras, asks RelationDataManager to load doctors, and fills the department adapter
 * from the session's hospital cache. The department adapter reports the current path as a list of
 * indices, and this activity resolves it to a department to update the title and breadcrumb. The
 * breadcrumb adapter reports size changes, which are turned into level removals on the department
 * adapter, or into finishing at the root. EventBus handlers replace the cached hospital or reset
 * the breadcrumb.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.add_consultation.bean.DepartmentWrapper;
import com.ralvilin.doctor.activity.add_consultation.bean.Hospital;
import com.ralvilin.doctor.activity.add_consultation.bean.HospitalWrapper;
import com.ralvilin.doctor.activity.add_consultation.upload.RelationDataManager;
import com.ralvilin.doctor.activity.main.adapter.HospitalAdapter;
import com.ralvilin.doctor.activity.main.adapter.HospitalPathAdapter;
import com.ralvilin.doctor.ctrl.recyclerview.FastScrollLinearLayoutManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HospitalActivity extends BaseActivity {

    private RecyclerView departmentRecycler;
    private RecyclerView pathRecycler;

    private HospitalAdapter departmentAdapter;
    private HospitalPathAdapter pathAdapter;

    /**
     * Id and name come from the "hospitalId" and "name" extras; hospital starts as the cached copy
     * and is swapped whenever a matching HospitalWrapper event arrives.
     */
    private String hospitalId;
    private String hospitalName;
    private Hospital hospital;

    /**
     * 会诊引入
     */
    private boolean isCheck = false;
    /**
     * Only forwarded to HospitalAdapter and to the search screen; this activity makes no decisions
     * on it.
     */
    private boolean isRecheck = false;


    @Override
    protected int getLayoutId() {
        return R.layout.layout_hospital_activity;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void releaseResources() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initData, which uses the recyclers, and initListeners must run
        // last, because it attaches listeners to adapters that initData creates.
        super.onCreate(savedInstanceState);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        departmentRecycler = findViewById(R.id.hospital_rv_department);
        pathRecycler = findViewById(R.id.hospital_header_rv_path);
    }

    private void initData() {
        this.isCheck = getIntent().getBooleanExtra("is_check", false);
        this.isRecheck = getIntent().getBooleanExtra("is_recheck", false);
        this.hospitalId = getIntent().getStringExtra("hospitalId");
        this.hospitalName = getIntent().getStringExtra("name");

        super.setActionBarTitle(hospitalName);

        // Consultation mode loads consultation doctors for the hospital; otherwise contact doctors
        // are loaded.
        if (isCheck) {
            RelationDataManager.getInstance().loadConsultationDoctor(hospitalId, this);
        } else {
            RelationDataManager.getInstance().loadContactDoctor(hospitalId, this);
        }


        departmentRecycler.setLayoutManager(new FastScrollLinearLayoutManager(this));
        departmentAdapter = new HospitalAdapter(this, isCheck, isRecheck);
        departmentRecycler.setAdapter(departmentAdapter);

        LinearLayoutManager pathLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pathRecycler.setLayoutManager(pathLayoutManager);
        pathRecycler.setHasFixedSize(true);
        pathAdapter = new HospitalPathAdapter(this, pathLayoutManager);
        pathRecycler.setAdapter(pathAdapter);
        // The hospital name is the root breadcrumb entry, so a breadcrumb of size 1 means the user
        // is back at the hospital level; the path listener below finishes the activity in that
        // case.
        pathAdapter.addPath(hospitalName);

        // The cache is keyed by a contact flag equal to !isCheck, the same value
        // onHospitalInfoRefresh compares contactData against.
        hospital = SessionManager.getDataManager().getHospitalCache().getHospital(!this.isCheck, this.hospitalId);
        logger.debug("缓存的hospital数据：{}", JsonUtils2.toJson(hospital));
        departmentAdapter.setHospital(hospital);
    }

    private void initListeners() {
        findViewById(R.id.llSearchDoctors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLogger().debug("Into search activity by hospital view.");
                // The search screen gets both mode flags in a Bundle stored under the "data"
                // extra.
                Intent intent = new Intent(HospitalActivity.this.getActivity(), SearchGlobalDoctorsActivity.class);
                Bundle searchFilterBundle = new Bundle();
                searchFilterBundle.putBoolean("is_check", HospitalActivity.this.isCheck);
                searchFilterBundle.putBoolean("is_recheck", HospitalActivity.this.isRecheck);
                intent.putExtra("data", searchFilterBundle);
                startActivity(intent);
            }
        });

        //返回按钮
        findViewById(R.id.imgBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In consultation mode the string "action_finish" is posted on the default bus
                // before closing, so any subscribers can react.
                if (isCheck)
                    EventBus.getDefault().post("action_finish");
                finish();
            }
        });

        departmentAdapter.setListener(new HospitalAdapter.Listener() {
            @Override
            public void onPathChanged(List<Integer> path, boolean isClickItem) {
                // An empty or null path means the hospital root, so the title falls back to the
                // cached hospital's name; hospital must be non-null here.
                if (path == null || path.isEmpty()) {
                    setActionBarTitle(hospital.hospital.hospitalName);
                    return;
                }
                // The path holds child indices from the top down: the first indexes hospital.depts
                // and each later one picks a child of the previous department, e.g. [2, 0]
                // resolves to the first sub-department of depts[2].
                DepartmentWrapper current = hospital.depts.get(path.get(0));
                for (int i = 1; i < path.size(); i++) {
                    current = HospitalAdapter.getDepartment(current, path.get(i));
                }
                // Only item clicks add a breadcrumb entry; when the path shrank from a back step,
                // the breadcrumb was already trimmed and only the title changes.
                if (isClickItem) {
                    pathAdapter.addPath(current.dept.deptName); //直接将下一层添加到路径中
                }
                setActionBarTitle(current.dept.deptName);
                pathRecycler.smoothScrollToPosition(pathAdapter.getItemCount() - 1);//路径栏滚到最后一级
            }
        });

        pathAdapter.setPathChangeListener(new HospitalPathAdapter.PathChangeListener() {
            @Override
            public void onPathChanged(int oldSize, int newSize) {
                logger.debug("oldSize:{},newSize:{}", oldSize, newSize);
                // Shrinking the breadcrumb by k entries removes k department levels; e.g. going
                // from 4 to 2 entries calls removeLevel(2).
                if (newSize == 1) {
                    finish();
                } else if (oldSize - newSize >= 1 && departmentAdapter != null) {
                    //发出了回退事件
                    departmentAdapter.removeLevel(oldSize - newSize);
                }
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void returnHospitalRoot(NullPointerException exception) {
        // Only an exception with this exact message resets the breadcrumb; any other
        // NullPointerException posted on the bus is ignored.
        if (TextUtils.equals(exception.getMessage(), "no consultation relation")) {  //返回到医院目录
            pathAdapter.resetPath();
        }
    }

    /**
     * 医院信息发生变化
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHospitalInfoRefresh( HospitalWrapper wrapper) {
        // A refresh applies only when its contact flag matches this mode and the hospital id
        // matches; e.g. in consultation mode isCheck is true, so only wrappers with contactData
        // false are taken.
        if (wrapper != null && wrapper.contactData == !isCheck && TextUtils.equals(wrapper.hospital.hospital.hospitalId, hospitalId)) {
            this.hospital = wrapper.hospital;
            departmentAdapter.setHospital(this.hospital);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and steps the breadcrumb back one level instead of
        // closing the screen directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (pathAdapter != null)
                pathAdapter.clickPreviousPath();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
