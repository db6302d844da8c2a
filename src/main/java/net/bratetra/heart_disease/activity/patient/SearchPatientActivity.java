/*
 * Android screen that lists patients from the server, filtered by post-operative phase, by disease
 * and by a name keyword, and shows them grouped by phase in an expandable list. onCreate runs
 * initView and then initData, which sends the first unfiltered search and loads the phase and
 * disease option lists. Picking an option in the grid panel, tapping search or clearing the
 * keyword calls searchPatient(INIT); scrolling to the bottom calls searchPatient(LOAD_MORE).
 * getData then appends the returned page to patientList, and createResult regroups that list into
 * searchResults, which the expandable adapter displays. isLoading and searchGen coordinate
 * overlapping requests, and patientList's size serves as the paging offset.
 */
package net.bratetra.heart_disease.activity.patient;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.patient.adapter.PendingPatientExpandableAdapter;
import net.bratetra.heart_disease.activity.patient.adapter.SearchAdapter;
import net.bratetra.heart_disease.model.Disease;
import net.bratetra.heart_disease.model.PendingPatient;
import net.bratetra.heart_disease.model.Phase;
import net.bratetra.heart_disease.model.SearchResult;
import net.bratetra.heart_disease.utils.ApiUrl;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.JsonUtils;
import net.bratetra.heart_disease.utils.Utils;

/**
 * Acts both as the click listener for the header views and as the item callback for the filter
 * grid's SearchAdapter.
 */
public class SearchPatientActivity extends BaseActivity implements View.OnClickListener,
        SearchAdapter.OnRecyclerItemClickListener {
    private ExpandableListView expandable_listView;
    /**
     * Flat list of every patient loaded for the current search, accumulated across pages. It is
     * cleared on each fresh search, and its size is sent as the next page's offset.
     */
    private List<PendingPatient> patientList = new ArrayList<>();
    private PendingPatientExpandableAdapter mPatientAdapter;
    private RecyclerView gridRecyclerView;
    private ImageButton homeBtn;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    private SearchAdapter mSearchAdapter;
    private ImageView image_byDate, image_byDisease, image_clear;
    private RelativeLayout layout_byData, layout_byDisease;
    private TextView text_byData, text_byDisease, text_noResult, text_searchByName;
    private EditText edit_searchName;
    private LinearLayout layout_search_patient_panel;
    private View view_closePanel;
    /**
     * Phase descriptions in the same order as phaseList, so a grid position indexes both lists.
     * This order also sets the group order in createResult.
     */
    private List<String> times = new ArrayList<>();
    /**
     * Disease names in the same order as diseases, so a grid position maps directly to a disease.
     */
    List<String> names = new ArrayList<>();
    List<Disease> diseases = new ArrayList<>();
    List<Phase> phaseList;
    /**
     * The same list instance is handed to the expandable adapter, so it is cleared and refilled in
     * place rather than replaced.
     */
    List<SearchResult> searchResults = new ArrayList<>();
    /**
     * A selection of -1 means no filter on that field. startLoad is 1 while the last list row is
     * visible.
     */
    private int nameSelected = -1, timeSelected = -1, startLoad = 0;
    private int loadTime = 0;
    private boolean isLoading = false;
    /**
     * Incremented by each fresh search. Callbacks compare it with the value they captured and
     * ignore responses from older searches.
     */
    private int searchGen = 0;

    /**
     * flag is true for the phase grid and false for the disease grid, matching the boolean passed
     * to SearchAdapter in onClick.
     */
    @Override
    public void onItemClick(boolean flag, int position) {
        if (flag) {
            chooseByTime(position);
        } else {
            chooseByDisease(position);
        }
    }

    /**
     * A position of -1 restores the default label and removes the disease filter. A fresh search
     * runs, and the panel closes about 10 ms later.
     */
    private void chooseByDisease(int position) {
        nameSelected = position;
        if (nameSelected == -1) {
            text_byDisease.setText("按病种");
        } else {
            text_byDisease.setText(names.get(position));
        }
        searchPatient(INIT);
        closePanel(10);
    }

    private void chooseByTime(int position) {
        timeSelected = position;
        if (timeSelected == -1) {
            text_byData.setText("按术后阶段");
        } else {
            text_byData.setText(times.get(position));
        }
        searchPatient(INIT);
        closePanel(10);
    }

    /**
     * Posts a delayed message to a Handler created on the calling thread, which is the UI thread
     * here, so the panel hides after time ms. LOAD_MORE serves only as the message code. Both
     * arrows and both labels are reset whichever panel was open.
     */
    private void closePanel(int time) {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                layout_search_patient_panel.setVisibility(View.GONE);
                image_byDate.setImageResource(R.drawable.black_arrow_down);
                image_byDisease.setImageResource(R.drawable.black_arrow_down);
                text_byData.setTextColor(getResources().getColor(R.color.black));
                text_byDisease.setTextColor(getResources().getColor(R.color.black));
                super.handleMessage(msg);
            }
        }.sendEmptyMessageDelayed(LOAD_MORE, time);
    }

    /**
     * Buckets patients under each phase description by exact match. If a description contains "年",
     * every patient whose phase also contains "年" is added to that bucket too. For example, with
     * phases "一年" and "两年", a patient in phase "一年" appears under both. Buckets left empty are
     * dropped.
     */
    private void createResult() {
        List<SearchResult> lists = new ArrayList<>();

        for (int k = 0; k < times.size(); k++) {
            SearchResult result = new SearchResult();
            result.date = times.get(k);
            result.list = new ArrayList<>();
            lists.add(result);

            for (int i = 0; i < patientList.size(); i++) {
                if (patientList.get(i).getPhase().equals(times.get(k))) {
                    lists.get(k).list.add(patientList.get(i));
                }
                if (!patientList.get(i).getPhase().equals(times.get(k)) && times.get(k).contains("年")) {
                    if (patientList.get(i).getPhase().contains("年")) {
                        lists.get(k).list.add(patientList.get(i));
                    }
                }
            }
        }

        // Refilled in place because the adapter holds a reference to searchResults.
        searchResults.clear();
        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).list.size() > 0)
                searchResults.add(lists.get(i));
        }
    }

    private void getData(String url) {
        // Captures the search generation at send time so stale replies can be recognised.
        final int gen = searchGen;
        new HttpUtil(context).get(url, new HttpUtil.HttpCallBack() {
            @Override
            public void onFailure() {
                super.onFailure();
                // A reply from an older search must not reset isLoading, because the newer request
                // still owns it.
                if (gen != searchGen) return;
                isLoading = false;
            }

            @Override
            public void success(JsonObject jsonObject) throws Exception {
                if (gen != searchGen) return;
                // If the response has no "patients" key, the list stays unchanged, but isLoading
                // is still released below.
                if (jsonObject.has("patients")) {
                    JsonArray array = jsonObject.getAsJsonArray("patients");
                    List<PendingPatient> lists = JsonUtils.toList(array, new TypeToken<List<PendingPatient>>() {
                    }.getType());

                    // For INIT, searchPatient already cleared patientList, so it now holds only
                    // this page. For LOAD_MORE, the page extends the existing list.
                    patientList.addAll(lists);
                    createResult();
                    // initData creates the adapter before the first request, so in practice this
                    // takes the notify branch.
                    if (mPatientAdapter == null) {
                        mPatientAdapter = new PendingPatientExpandableAdapter(context, searchResults);
                        expandable_listView.setAdapter(mPatientAdapter);
                    } else {
                        mPatientAdapter.notifyDataSetChanged();
                    }

                    // Every group is expanded again after each load, because regrouping can add
                    // new groups.
                    for (int i = 0; i < searchResults.size(); i++) {
                        expandable_listView.expandGroup(i);
                    }

                    // The empty message depends on the flat list, not on the grouped results.
                    if (patientList.size() == 0) {
                        text_noResult.setVisibility(View.VISIBLE);
                    } else {
                        text_noResult.setVisibility(View.GONE);
                    }
                }

                isLoading = false;
            }
        });
    }

    /**
     * The first search can be sent before diseases and phaseList are parsed, because both
     * selections are still -1 and searchPatient reads neither list in that case.
     */
    private void initData() {
        mPatientAdapter = new PendingPatientExpandableAdapter(this, searchResults);
        expandable_listView.setAdapter(mPatientAdapter);

        for (int i = 0; i < searchResults.size(); i++) {
            expandable_listView.expandGroup(i);
        }
        expandable_listView.setGroupIndicator(null);

        searchPatient(INIT);
        diseases = JsonUtils.toList(Utils.getDiseaseTypes(context), new TypeToken<List<Disease>>() {
        }.getType());
        // Rebuilt so that names.get(i) always describes diseases.get(i).
        names = new ArrayList<>();
        for (int i = 0; i < diseases.size(); i++) {
            String name = diseases.get(i).getName();
            names.add(name);
        }

        phaseList = JsonUtils.toList(Utils.getPhases(this), new TypeToken<List<Phase>>() {
        }.getType());
        // Appended rather than replaced, keeping times index-aligned with phaseList.
        for (int i = 0; i < phaseList.size(); i++) {
            times.add(phaseList.get(i).getDescription());
        }
    }

    private void initView() {
        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        homeBtn.setOnClickListener(this);

        expandable_listView = (ExpandableListView) findViewById(R.id.expandable_listView);
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        gridRecyclerView = (RecyclerView) findViewById(R.id.gridRecyclerView);
        // Filter options are laid out three per row.
        gridLayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        gridRecyclerView.setLayoutManager(gridLayoutManager);

        image_byDate = (ImageView) findViewById(R.id.image_byDate);
        image_clear = (ImageView) findViewById(R.id.image_clear);
        image_byDisease = (ImageView) findViewById(R.id.image_byDisease);
        layout_byData = (RelativeLayout) findViewById(R.id.layout_byData);
        layout_byDisease = (RelativeLayout) findViewById(R.id.layout_byDisease);
        layout_byData.setOnClickListener(this);
        layout_byDisease.setOnClickListener(this);
        layout_search_patient_panel = (LinearLayout) findViewById(R.id.layout_search_patient_panel);
        text_byDisease = (TextView) findViewById(R.id.text_byDisease);

        text_byData = (TextView) findViewById(R.id.text_byData);
        text_noResult = (TextView) findViewById(R.id.text_noResult);
        view_closePanel = findViewById(R.id.view_closePanel);
        view_closePanel.setOnClickListener(this);
        edit_searchName = (EditText) findViewById(R.id.edit_searchName);
        image_clear.setOnClickListener(this);
        text_searchByName = (TextView) findViewById(R.id.text_searchByName);
        text_searchByName.setOnClickListener(this);

        edit_searchName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    image_clear.setVisibility(View.VISIBLE);
                    text_searchByName.setVisibility(View.VISIBLE);
                } else {
                    image_clear.setVisibility(View.GONE);
                    text_searchByName.setVisibility(View.INVISIBLE);
                }
            }
        });

        expandable_listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more only when scrolling stops at the bottom and the last page was full.
                // With 40 patients, 40 % 20 == 0, so the next page is requested. With 35 patients,
                // no more are requested.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (startLoad == 1 && patientList.size() % PAGE_SIZE == 0) {
                        searchPatient(LOAD_MORE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d("gxp", "onScroll:---" + firstVisibleItem + "," + visibleItemCount + "," + totalItemCount);
                // totalItemCount counts group headers as well as expanded child rows.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    startLoad = 1;
                } else {
                    startLoad = 0;
                }
            }
        });

    }

    /**
     * Also used as the message code in closePanel.
     */
    private final static int LOAD_MORE = 1;
    private final static int INIT = 0;
    /**
     * A page is treated as full when the list size is a multiple of this value.
     */
    private final static int PAGE_SIZE = 20;


    private void searchPatient(int model) {
        // Only one load-more request runs at a time, and a fresh search replaces any running
        // request. Both the success and failure callbacks in getData set isLoading back to false.
        if (!isLoading || model == INIT) {
            isLoading = true;
            HashMap<String, String> map = new HashMap<>();

            if (nameSelected > -1) {
                // The disease and phase IDs are read from the model lists at the selected index,
                // not from the displayed text.
                map.put("diseaseId", "" + diseases.get(nameSelected).getDiseaseId());
            }

            if (timeSelected > -1) {
                map.put("phaseId", "" + phaseList.get(timeSelected).getPhaseId());
            }
            if (model == INIT) {
                // Clearing the list and bumping the generation makes any in-flight older response
                // be discarded when it arrives.
                patientList.clear();
                searchGen++;
            } else {
                if (patientList.size() % PAGE_SIZE != 0) {
                    return;
                } else {
                    // The offset equals the number already loaded. For example, 20 patients gives
                    // index=20.
                    map.put("index", "" + patientList.size());
                }
            }

            String key = edit_searchName.getText().toString();
            if (!key.isEmpty()) {
                // Only the keyword is URL-encoded, since the other values are numeric IDs or
                // counts.
                map.put("key", Uri.encode(key));
            }

            // Parameters follow HashMap iteration order, not insertion order, and only the first
            // one lacks a leading '&'. For example, {phaseId=3, index=20} yields
            // "?phaseId=3&index=20" or "?index=20&phaseId=3".
            int i = 0;
            String url = ApiUrl.getQueryPatients() + "?";
            for (String k : map.keySet()) {
                if (i > 0) {
                    url += "&" + k + "=" + map.get(k);
                } else {
                    url += k + "=" + map.get(k);
                }
                i++;
            }

            // 搜索指定病人
            getData(url);
        }
    }

    /**
     * Both filter headers share one panel. Tapping either header while the panel is showing closes
     * it. Otherwise the grid is rebuilt with that header's options and current selection.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.homeBtn) {
            finish();

        } else if (v.getId() == R.id.layout_byData) {
            // isShown is true only when the panel and all its ancestors are visible.
            if (layout_search_patient_panel.isShown()) {
                closePanel(0);
            } else {
                image_byDate.setImageResource(R.drawable.blue_arrow_up);
                image_byDisease.setImageResource(R.drawable.black_arrow_down);
                text_byData.setTextColor(getResources().getColor(R.color.blue));
                text_byDisease.setTextColor(getResources().getColor(R.color.black));

                layout_search_patient_panel.setVisibility(View.VISIBLE);
                layout_search_patient_panel.setClickable(true);
                mSearchAdapter = new SearchAdapter(this, times, true);
                mSearchAdapter.setSelectedIndex(timeSelected);
                gridRecyclerView.setAdapter(mSearchAdapter);
                mSearchAdapter.setOnRecyclerItemClickListener(this);
            }
        } else if (v.getId() == R.id.layout_byDisease) {

            if (layout_search_patient_panel.isShown()) {
                closePanel(0);
            } else {
                image_byDate.setImageResource(R.drawable.black_arrow_down);
                image_byDisease.setImageResource(R.drawable.blue_arrow_up);
                text_byData.setTextColor(getResources().getColor(R.color.black));
                text_byDisease.setTextColor(getResources().getColor(R.color.blue));
                layout_search_patient_panel.setVisibility(View.VISIBLE);
                layout_search_patient_panel.setClickable(true);
                mSearchAdapter = new SearchAdapter(SearchPatientActivity.this, names, false);
                mSearchAdapter.setSelectedIndex(nameSelected);
                gridRecyclerView.setAdapter(mSearchAdapter);
                mSearchAdapter.setOnRecyclerItemClickListener(this);
            }
        } else if (v.getId() == R.id.view_closePanel) {
            // Taps on the area outside the panel close it without changing any filter.
            closePanel(0);
            mSearchAdapter.setOnRecyclerItemClickListener(this);
        } else if (v.getId() == R.id.image_clear) {
            // Setting empty text also fires afterTextChanged, which hides the search button. The
            // new search then runs without a key.
            edit_searchName.setText("");
            image_clear.setVisibility(View.GONE);
            searchPatient(INIT);
        } else if (v.getId() == R.id.text_searchByName) {
            searchPatient(INIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_patient);
        // initView must run first, because initData uses expandable_listView and searchPatient
        // reads edit_searchName.
        initView();
        initData();
    }

}
