/*
 * Lets the user choose doctors to add to an existing consultation and submits them to the server.
 * Doctors can be chosen in three ways: from a contact list, by drilling into a hospital's
 * department tree, or from a keyword search that shows local database matches first and then
 * server matches. Picks and unpicks arrive as DoctorSelection events. onPickDoctor keeps
 * pickedDoctors, the horizontal picked strip, the contact list and the confirm button in step.
 * Hospital and relation data also arrive as main-thread EventBus events and are applied only when
 * they match what is on screen. On confirm, the picked doctors are posted as a JSON array and
 * handed back to the caller as the activity result.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRelationsWrapper;
import com.ralvilin.doctor.activity.add_consultation.bean.DepartmentWrapper;
import com.ralvilin.doctor.activity.add_consultation.bean.Hospital;
import com.ralvilin.doctor.activity.add_consultation.bean.HospitalBaseInfo;
import com.ralvilin.doctor.activity.add_consultation.bean.HospitalWrapper;
import com.ralvilin.doctor.activity.add_consultation.upload.RelationDataManager;
import com.ralvilin.doctor.activity.consultation_info.adapter.AddDoctor2ConsultationAdapter;
import com.ralvilin.doctor.activity.consultation_info.adapter.AddDoctor2ConsultationHospitalAdapter;
import com.ralvilin.doctor.activity.consultation_info.adapter.AddDoctor2ConsultationSearchAdapter;
import com.ralvilin.doctor.activity.consultation_info.adapter.PickedDoctorAdapter;
import com.ralvilin.doctor.activity.consultation_info.bean.DoctorSelection;
import com.ralvilin.doctor.activity.contacts.bean.ContactBeanWrapper;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.main.adapter.HospitalAdapter;
import com.ralvilin.doctor.activity.main.adapter.HospitalPathAdapter;
import com.ralvilin.doctor.ctrl.recyclerview.FastScrollLinearLayoutManager;
import com.ralvilin.doctor.utils.ParamsBuilder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.SpUtils;
import com.ralvilin.doctor.utils.http.ErrorResponseCallback;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddDoctor2ConsultationActivity extends BaseActivity implements View.OnClickListener {

    private View backButton;
    private TextView confirmButton;
    private EditText searchEdit;
    private ImageView clearSearchButton;
    private RecyclerView doctorListView;
    private View doctorListContainer;
    private TextView searchResultText;
    private RecyclerView pickedDoctorsList;
    private PickedDoctorAdapter pickedAdapter;
    private AddDoctor2ConsultationAdapter doctorAdapter;
    private FastScrollLinearLayoutManager layoutManager;
    private LinearLayout hospitalContainer;
    private HospitalPathAdapter pathAdapter;
    private RecyclerView pathRecycler;
    private AddDoctor2ConsultationHospitalAdapter deptAdapter;
    private RecyclerView subListRecycler;
    private RecyclerView searchListRecycler;
    private AddDoctor2ConsultationSearchAdapter searchAdapter;
    private View searchContainer;
    private Hospital hospital;
    private String hospitalId;
    private View stickyTitle;
    /**
     * Doctors picked on this screen only. It starts empty even when the intent carries an earlier
     * selection, so the confirm count and the submitted list never include that earlier selection.
     */
    private List<DoctorInfoBean> pickedDoctors;
    /**
     * Starts as the copy cached in preferences and is replaced by handleServerData once a
     * contact-data wrapper arrives.
     */
    private ConsultationRelationsWrapper relationsWrapper;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_add_doctor_to_consultation_activity;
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
        // The order matters. The views must be bound before the adapters are attached to them, and
        // the adapters must exist before the listeners, which call into them.
        super.onCreate(savedInstanceState);
        bindViews();
        initRecyclerViews();
        bindListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleServerData(ConsultationRelationsWrapper wrapper){
        logger.debug("handleServerData");
        // Only wrappers flagged as contact data are applied. Others posted with the same event
        // type are ignored, and the cached relations stay in place.
        if(wrapper!=null&&wrapper.contactData){
            // The adapter gets a copy rather than the event object itself.
            relationsWrapper = ConsultationRelationsWrapper.copy(wrapper);
            doctorAdapter.setConsultationRelations(relationsWrapper);
        }
    }

    private void bindViews() {
        backButton = findViewById(R.id.add_doctor_to_consultation_ib_back);
        confirmButton = findViewById(R.id.add_doctor_to_consultation_tv_confirm);
        searchEdit = findViewById(R.id.add_doctor_to_consultation_edtxt_search);
        clearSearchButton = findViewById(R.id.add_doctor_to_consultation_iv_delete_search);
        doctorListView = findViewById(R.id.add_doctor_to_consultation_doctor_list);
        doctorListContainer = findViewById(R.id.add_doctor_to_consultation_doctor_list_container);
        pickedDoctorsList = findViewById(R.id.add_doctor_to_consultation_rv_picked);
        searchResultText = findViewById(R.id.add_doctor_to_consultation_tv_search_result);
        hospitalContainer = findViewById(R.id.add_doctor_to_consultation_hospital_container);
        pathRecycler = findViewById(R.id.add_doctor_to_consultation_rv_path);
        subListRecycler = findViewById(R.id.add_doctor_to_consultation_doctor_sub_list);
        searchListRecycler = findViewById(R.id.add_doctor_to_consultation_search_list);
        searchContainer = findViewById(R.id.add_doctor_to_consultation_ll_search);
        stickyTitle = findViewById(R.id.add_doctor_to_consultation_sticky_title);
    }

    private void initRecyclerViews() {
        pickedDoctors = new ArrayList<>();
        // Selection the caller already holds, passed under the same key that submitDoctors uses
        // for the result. It is handed unchanged to the contact, department and search adapters,
        // and it is null when the extra is absent.
        List<DoctorInfoBean> selectedList = (List<DoctorInfoBean>) getIntent().getSerializableExtra("picked_doctor_list");
        // Cached relations are stored per user, keyed by the user id plus the relation key. An
        // empty string is the default when nothing is cached yet.
        relationsWrapper = JsonUtils2.fromJson((String) SpUtils.get(this, SessionManager.userId + RelationDataManager.CONSULTATION_RELATION_KEY, ""),
                ConsultationRelationsWrapper.class);
        // A fresh load is requested only after the cached copy is set. Server data delivered later
        // through handleServerData therefore overwrites the cache rather than the other way round.
        RelationDataManager.getInstance().loadContactData(this);
        layoutManager = new FastScrollLinearLayoutManager(this);
        doctorListView.setLayoutManager(layoutManager);
        doctorAdapter = new AddDoctor2ConsultationAdapter(this, selectedList);
        doctorAdapter.setConsultationRelations(relationsWrapper);
        doctorListView.setAdapter(doctorAdapter);

        pickedDoctorsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        pickedAdapter = new PickedDoctorAdapter(this);
        pickedDoctorsList.setAdapter(pickedAdapter);

        LinearLayoutManager pathManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pathRecycler.setLayoutManager(pathManager);
        pathAdapter = new HospitalPathAdapter(this, pathManager);
        pathRecycler.setAdapter(pathAdapter);
        subListRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        deptAdapter = new AddDoctor2ConsultationHospitalAdapter(this, selectedList);
        subListRecycler.setAdapter(deptAdapter);
        searchListRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Only the search adapter also receives the live pickedDoctors list.
        searchAdapter = new AddDoctor2ConsultationSearchAdapter(this, selectedList, pickedDoctors);
        searchListRecycler.setAdapter(searchAdapter);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // Confirm stays disabled until onPickDoctor sees at least one pick.
        confirmButton.setClickable(false);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A search runs on every keystroke, including deletions. Clearing the text to
                // empty hides both the results panel and the no-result message.
                searchDoctors(s.toString());
                if (s.toString().length() > 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                } else {
                    clearSearchButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearSearchButton.setOnClickListener(this);

        doctorListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Show the sticky title once the header rows have scrolled out of view
                if (doctorAdapter.getHeaderCount() + 1 <= layoutManager.findFirstCompletelyVisibleItemPosition()) {
                    stickyTitle.setVisibility(View.VISIBLE);
                } else {
                    stickyTitle.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });
    }

    private void searchDoctors(final String keyword) {
        logger.debug("Search condition is {}.", keyword);
        if (!TextUtils.isEmpty(keyword)) {
            // The local contact table is queried synchronously first, so results appear at once.
            // The server query below may add to them later.
            List<DoctorInfoBean> infoBeanList = SessionManager.getDataManager().getContactDao().queryDoctors(true, keyword);
            // The keyword is set on every non-empty search, even when the local query finds
            // nothing, so later server results use the current keyword.
            searchAdapter.setKeyword(keyword);
            if (infoBeanList != null && infoBeanList.size() > 0) {
                searchResultText.setVisibility(View.GONE);
                searchContainer.setVisibility(View.VISIBLE);
                searchContainer.bringToFront();
                searchAdapter.updateResults(true, infoBeanList);
            } else {
                searchResultText.setVisibility(View.VISIBLE);
                searchResultText.bringToFront();
                searchContainer.setVisibility(View.GONE);
                // The no-result message is shown only for the local query. A server hit for the
                // same keyword replaces it with the results panel.
                searchResultText.setText(getString(R.string.txt_can_not_find_condition, keyword));
            }

            // The server lookup is sent whether or not the local query found anything.
            HttpClient2.query(this, "https://api.consult.example/app/contacts/relations/find",
                    new ParamsBuilder().put("name", keyword).getParams(), new ResponseCallback<ContactBeanWrapper>(null) {
                        @Override
                        public void onSuccess(final ContactBeanWrapper wrapper) {
                            // Responses arrive in any order while the user types. A result is
                            // shown only if the search box still holds the keyword it was
                            // requested for, so a reply for an earlier keystroke is dropped. Empty
                            // server results change nothing.
                            if (wrapper.doctors != null && !wrapper.doctors.isEmpty() && TextUtils.equals(searchEdit.getText().toString(), keyword)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        logger.debug("显示服务器搜索结果");
                                        searchResultText.setVisibility(View.GONE);
                                        searchContainer.setVisibility(View.VISIBLE);
                                        searchContainer.bringToFront();
                                        // The false flag marks these as server results, as opposed
                                        // to the true passed for local ones.
                                        searchAdapter.updateResults(false, wrapper.doctors);
                                    }
                                });
                            }
                        }
                    });

        } else {
            searchResultText.setVisibility(View.GONE);
            searchContainer.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPickDoctor(DoctorSelection selection) {
        // The position field tells which list raised the event, and each branch updates only the
        // other views that must mirror it. 0 updates the picked strip and pickedDoctors. 1 and 3
        // update the strip, the contact list and pickedDoctors, and 3 also scrolls the strip. Any
        // other value changes no list, only the button.
        if (selection.position == 0) {
            if (selection.selected) {
                pickedAdapter.addDoctor(selection.doctor);
                pickedDoctors.add(selection.doctor);
            } else {
                pickedAdapter.removeDoctor(selection.doctor);
                // List.remove drops the first element equal to the doctor. Adds do not check for
                // duplicates, so a doctor added twice needs two removals.
                pickedDoctors.remove(selection.doctor);
            }
            pickedDoctorsList.smoothScrollToPosition(pickedAdapter.getItemCount() - 1);
        } else if (selection.position == 1) {
            if (selection.selected) {
                pickedAdapter.addDoctor(selection.doctor);
                doctorAdapter.addDoctor(selection.doctor);
                pickedDoctors.add(selection.doctor);
            } else {
                pickedAdapter.removeDoctor(selection.doctor);
                doctorAdapter.removeDoctor(selection.doctor);
                pickedDoctors.remove(selection.doctor);
            }
        } else if (selection.position == 2) {
            // This branch always removes, whatever the selected flag says, and leaves the picked
            // strip untouched.
            doctorAdapter.removeDoctor(selection.doctor);
            pickedDoctors.remove(selection.doctor);
        } else if (selection.position == 3) {
            if (selection.selected) {
                pickedAdapter.addDoctor(selection.doctor);
                doctorAdapter.addDoctor(selection.doctor);
                pickedDoctors.add(selection.doctor);
            } else {
                pickedAdapter.removeDoctor(selection.doctor);
                doctorAdapter.removeDoctor(selection.doctor);
                pickedDoctors.remove(selection.doctor);
            }
            pickedDoctorsList.smoothScrollToPosition(pickedAdapter.getItemCount() - 1);
        }

        // The button state is recomputed after every event. Example: three picks give the label
        // "OK(3)" in opaque white and a clickable button, while zero picks give a plain label in
        // semi-transparent white and a disabled button.
        if (pickedDoctors.isEmpty()) {
            confirmButton.setText(getString(R.string.btn_ok));
            confirmButton.setTextColor(0x88FFFFFF);
            confirmButton.setClickable(false);
        } else {
            String text = getString(R.string.btn_ok) + "(" + pickedDoctors.size() + ")";
            confirmButton.setText(text);
            confirmButton.setTextColor(0xFFFFFFFF);
            confirmButton.setClickable(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_doctor_to_consultation_ib_back:
                finish();
                break;
            case R.id.add_doctor_to_consultation_tv_confirm:
                submitDoctors();
                break;
            case R.id.add_doctor_to_consultation_iv_delete_search:
                // Setting empty text triggers onTextChanged, which hides the panels as well. The
                // explicit hides below do the same directly.
                searchEdit.setText("");
                searchContainer.setVisibility(View.GONE);
                searchResultText.setVisibility(View.GONE);
                break;
        }
    }

    private void submitDoctors() {
        // This guard also protects the comma removal below. With an empty list, lastIndexOf would
        // return -1 and deleteCharAt would throw.
        if (pickedDoctors.size() > 0) {
            showProgressDialog(getString(R.string.load_tips_commit));
            String consultationId = getIntent().getStringExtra("consultationId");
            // Build a JSON array of {hid, doctorId} entries
            StringBuilder builder = new StringBuilder("[");
            for (DoctorInfoBean infoBean : pickedDoctors) {
                // Values are inserted as quoted strings. Example: two doctors give
                // [{"hid":"h1","doctorId":"d1"},{"hid":"h2","doctorId":"d2"}] once the trailing
                // comma is cut.
                builder.append("{\"hid\":\"" + infoBean.hospital.id + "\"," + "\"doctorId\":\"" + infoBean.id + "\"},");
            }
            // The last comma in the buffer is always the one after the final object, because each
            // entry ends with "},".
            builder.deleteCharAt(builder.lastIndexOf(","));
            builder.append("]");
            HttpClient2.submit(this, "https://api.consult.example/app/consultation/add-doctors",
                    new ParamsBuilder().put("consultationId", consultationId).put("doctors", builder.toString()).getParams(), new ErrorResponseCallback(this) {
                        @Override
                        public void onSuccess() {
                            logger.debug("添加成功");
                            Intent intent = new Intent();
                            // The result carries only the doctors picked on this screen, under the
                            // key the caller used for its own list.
                            intent.putExtra("picked_doctor_list", (Serializable) pickedDoctors);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHospitalItemClick(HospitalBaseInfo hospitalBaseInfo) {
        if (hospitalBaseInfo != null) {
            // Contact doctors for this hospital are requested here. onHospitalInfoRefresh applies
            // the reply only while this hospital is still open.
            RelationDataManager.getInstance().loadContactDoctor(hospitalBaseInfo.hospitalId, this);
            // Stored as a string so it can be compared with TextUtils.equals when refresh events
            // arrive.
            hospitalId = hospitalBaseInfo.hospitalId + "";
            // The department tree is first filled from the local hospital table. A later refresh
            // may replace it.
            hospital = SessionManager.getDataManager().getHospitalDao().getHospital(true, hospitalBaseInfo.hospitalId);
            deptAdapter.setData(hospital, pickedDoctors);
            // The hospital name becomes the first crumb added here after the root entry, so a path
            // size of 1 means the user has left the hospital.
            pathAdapter.addPath(hospitalBaseInfo.hospitalName);
            // Both listeners are set again on every hospital click, replacing the ones from the
            // previous hospital. They capture the current hospital field.
            pathAdapter.setPathChangeListener(new HospitalPathAdapter.PathChangeListener() {
                @Override
                public void onPathChanged(int oldSize, int newSize) {
                    logger.debug("oldSize:{},newSize:{}", oldSize, newSize);
                    // Going back to size 1 clears the department selection and switches from the
                    // hospital view to the contact list.
                    if (newSize == 1) {
                        deptAdapter.clearSelection();
                        hospitalContainer.setVisibility(View.GONE);
                        doctorListContainer.setVisibility(View.VISIBLE);
                    } else if ((oldSize - newSize) >= 1 && deptAdapter != null) {
                        // Shrinking by several crumbs at once removes that many department levels.
                        // Example: going from 4 crumbs to 2 removes 2 levels.
                        deptAdapter.removeLastDepartments(oldSize - newSize);
                    }
                }
            });
            deptAdapter.setSelectionListener(new AddDoctor2ConsultationHospitalAdapter.SelectionListener() {
                @Override
                public void onSelectionChanged(List<Integer> indexes, boolean isNew) {
                    if (indexes != null && !indexes.isEmpty()) {
                        // Indexes describe a path from a top-level department downward. Example:
                        // [2, 0] takes depts[2] and then child 0 of that department. The loop
                        // walks the tree one level per index.
                        DepartmentWrapper wrapper = hospital.depts.get(indexes.get(0));
                        for (int i = 1; i < indexes.size(); i++) {
                            wrapper = HospitalAdapter.getDepartment(wrapper, indexes.get(i));
                        }
                        // A crumb is added only for a newly opened level, not for reselecting one
                        // already in the path.
                        if (isNew) {
                            pathAdapter.addPath(wrapper.dept.deptName);
                        }
                        pathRecycler.smoothScrollToPosition(pathAdapter.getItemCount() - 1);
                    }

                }
            });
            hospitalContainer.setVisibility(View.VISIBLE);
            doctorListContainer.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHospitalInfoRefresh(HospitalWrapper hospitalWrapper) {
        // The refresh is applied only when all of these hold: it is contact data, it belongs to
        // the hospital opened last, and the department list is on screen. Replies for a hospital
        // the user has already left are dropped.
        if (hospitalWrapper != null && hospitalWrapper.contactData
                && TextUtils.equals(hospitalWrapper.hospital.hospital.hospitalId, hospitalId)
                && subListRecycler.getVisibility() == View.VISIBLE) {
            hospital = hospitalWrapper.hospital;
            deptAdapter.setData(hospital, pickedDoctors);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back while search results or the no-result message are showing closes the whole
            // screen, not just the search.
            if (searchContainer.getVisibility() == View.VISIBLE || searchResultText.getVisibility() == View.VISIBLE) {
                finish();
            } else if (hospitalContainer.getVisibility() == View.GONE) {
                finish();
            } else {
                // Inside a hospital: step back one level in the department path
                pathAdapter.clickPreviousPath();
            }
            // The key is consumed here, so the base class never handles it, even on the branches
            // that step back a level instead of finishing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
