/*
 * Lists consultation doctors grouped by hospital, backed by a local DAO that is refreshed from the
 * server. onCreate shows what the DAO already holds, and onResume starts a background fetch. On
 * that worker thread, parseDoctors turns the response into ContactBuilder rows, writes them to the
 * DAO, and posts to refreshHandler so refreshList re-reads the DAO on the main thread. The loading
 * flag stops a second fetch from starting while one runs. resultHandler turns any code it receives
 * into an error toast.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.contacts.adapter.ConsultationRelationshipListAdapter;
import com.ralvilin.doctor.activity.contacts.bean.ContactBuilder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.ToastUtils;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsultationRelationshipActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(ConsultationRelationshipActivity.class);

    private RecyclerView doctorList = null;
    private View emptyView = null;

    private ConsultationRelationshipListAdapter adapter = null;
    private List<ContactBuilder> doctors = null;

    /**
     * Every message is shown through ToastUtils.showErrorCode using msg.what. fetchDoctorList
     * sends 2007 when the server code is non-zero, and this handler is also passed to
     * HttpRequester.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ToastUtils.showErrorCode(ConsultationRelationshipActivity.this, msg.what);
        }
    };

    /**
     * Prevents overlapping fetches. It is set before the worker starts and cleared when the worker
     * finishes, whatever the outcome.
     */
    private boolean loading = false;

    /**
     * Built with the looper of the thread that constructs the activity, so refreshList, which
     * touches views, runs there even when the worker thread sends the message.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshList();
        }
    };

    private void parseDoctors(JSONArray doctorArray) throws Exception {
        logger.debug("Parse doctors.");

        // A null array only logs. The DAO is untouched, no refresh is posted, and the worker
        // clears loading afterwards.
        if (doctorArray == null) {
            logger.debug("Doctors array is null.");
        } else {
            ContactBuilder doctor;
            JSONObject doctorJson;
            JSONObject hospitalJson;
            // Reuses the field list but clears earlier results, so it ends up holding only this
            // response's doctors.
            if (doctors == null) {
                doctors = new ArrayList<>();
            } else {
                doctors.clear();
            }

            for (int i = 0; i < doctorArray.length(); i++) {
                doctorJson = doctorArray.getJSONObject(i);
                hospitalJson = doctorJson.optJSONObject("hospital");

                doctor = new ContactBuilder();
                // optString returns "" for a missing key, so an absent id or name is stored as "".
                // When depts is absent, the text "[{}]", a list holding one empty object, is
                // stored instead.
                doctor.setDoctorId(doctorJson.optString("id")).setDoctorName(doctorJson.optString("name"))
                        .setDoctorIcon(doctorJson.optString("iconurl")).setDoctorTitle(doctorJson.optString("title"))
                        .setDepts(doctorJson.optJSONArray("depts") != null ? doctorJson.optJSONArray("depts").toString() : "[{}]").setHospitalId(hospitalJson.optString("id"))
                        .setHospitalName(hospitalJson.optString("name"));
                doctors.add(doctor);
            }

            // Runs before the upsert loop below, which keys rows by getDoctorId(), the server id. A
            // row is inserted when no match exists and updated otherwise. If an id appears twice
            // in the array, the later entry updates the row the first one inserted.
            SessionManager.getDataManager().getConsultationDoctorDao().resetAll();
            for (ContactBuilder contactBuilder : doctors) {
                if (SessionManager.getDataManager().getConsultationDoctorDao().queryById(contactBuilder.getDoctorId()).size() == 0) {
                    SessionManager.getDataManager().getConsultationDoctorDao().insert(contactBuilder);
                } else {
                    SessionManager.getDataManager().getConsultationDoctorDao().update(contactBuilder);
                }
            }

            // Cleared here as well as in the worker, so the flag is already false when the refresh
            // message is handled.
            loading = false;
            refreshHandler.sendEmptyMessage(0);
        }
    }

    private void fetchDoctorList() {
        logger.debug("Get doctor list.");

        // A call made while a fetch is running returns without doing anything, so repeated
        // onResume calls during one fetch cause only one request.
        if (!loading) {
            loading = true;

            Runnable r = new Runnable() {

                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    JSONObject responseJson = HttpRequester.requestJson(ConsultationRelationshipActivity.this, "get",
                            "https://api.example/app/contacts/consultation/doctor-list", params, resultHandler);
                    // A null response skips parsing. The flag is still cleared below, so the next
                    // onResume can try again.
                    if (responseJson != null) {
                        try {
                            int code = responseJson.getInt("code");
                            logger.debug("Get doctor list result code is {}.", code);
                            // Only code 0 with a data object is parsed. Data without a "doctor"
                            // array passes null to parseDoctors.
                            if (code == 0) {
                                JSONObject data = responseJson.optJSONObject("data");
                                if (data != null) {
                                    parseDoctors(data.optJSONArray("doctor"));
                                }
                            } else {
                                resultHandler.sendEmptyMessage(2007);
                            }
                        } catch (Exception e) {
                            // Parse and DAO errors are only logged. No refresh is posted, so the
                            // list keeps showing the last DAO read.
                            logger.error("Get doctor list JSON error.", e);
                        }
                    }
                    loading = false;
                }
            };

            new Thread(r).start();
        }
    }

    private void refreshList() {
        try {
            List<ContactBuilder> dataList = SessionManager.getDataManager().getConsultationDoctorDao().queryAll();
            // An empty DAO hides the list and shows the empty view. The adapter is still cleared
            // below, so no earlier rows remain.
            if (dataList.size() == 0) {
                doctorList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                doctorList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            // Groups records by hospital id. The first record seen for each id is marked
            // firstInHospital. For A(h1), B(h2), C(h1) the groups are h1:[A,C] and h2:[B], and A and
            // B are marked. HashMap gives no fixed order between groups. Within a group, records
            // keep the DAO order.
            Map<String, List<ContactBuilder>> sortMap = new HashMap<>();
            List<ContactBuilder> subList;
            for (ContactBuilder contactRecord : dataList) {
                if (sortMap.containsKey(contactRecord.getHospitalId())) {
                    subList = sortMap.get(contactRecord.getHospitalId());
                } else {
                    subList = new ArrayList<>();
                    contactRecord.setFirstInHospital(true);
                    sortMap.put(contactRecord.getHospitalId(), subList);
                }

                subList.add(contactRecord);
            }

            // The adapter is emptied, refilled group by group, then notified once. Each hospital's
            // doctors therefore sit together, with the one marked firstInHospital leading its
            // group.
            adapter.clear();
            Iterator<List<ContactBuilder>> iter = sortMap.values().iterator();
            while (iter.hasNext()) {
                subList = iter.next();
                for (ContactBuilder hospital : subList) {
                    adapter.addItem(hospital);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // Any exception in the read or the rebuild, including one from views or the adapter
            // after releaseResources has set them to null, is logged and not rethrown.
            logger.error("Exception", e);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_consultation_relationship;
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
        // Releases the list view, adapter and parsed doctors. DAO rows are left in place and are
        // shown by the next onCreate.
        logger.debug("Clear UI.");
        doctorList = null;

        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }

        if (doctors != null) {
            doctors.clear();
            doctors = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();
        super.setActionBarTitle(getString(R.string.title_consultation_relationship));

        doctorList = (RecyclerView) findViewById(R.id.consultation_relationship_list);
        doctorList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new ConsultationRelationshipListAdapter(this);
        doctorList.setAdapter(adapter);

        emptyView = findViewById(R.id.consultation_relationship_tv_empty);

        // Shows the DAO's current rows at once, before any network result. onResume then starts
        // the fetch that may replace them.
        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, guarded by loading.
        fetchDoctorList();
    }

}
