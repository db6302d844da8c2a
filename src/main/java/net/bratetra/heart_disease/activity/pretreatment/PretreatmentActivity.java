/*
 * Shows a paged list of patients whose checkups await review, fetched from the server in batches.
 * getData(INIT) runs on every resume and on pull-to-refresh; it clears the list and requests from
 * index 0. getData(LOAD_MORE) runs when scrolling stops with the last row visible, and it requests
 * from the current list size. Results are appended to patientList, which the CheckUpPatientAdapter
 * shares, and updateScreen either creates that adapter once or notifies it. isLoadingMore keeps a
 * second load-more from starting while one is in progress.
 */
package net.bratetra.heart_disease.activity.pretreatment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.patient.adapter.CheckUpPatientAdapter;
import net.bratetra.heart_disease.model.CheckUpPatient;
import net.bratetra.heart_disease.utils.ApiUrl;
import net.bratetra.heart_disease.utils.ErrorTip;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.JsonUtils;

public class PretreatmentActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton homeBtn;
    private TextView title;  //主题
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private CheckUpPatientAdapter mPatientAdapter;
    private LinearLayoutManager linearLayoutManager;

    private List<CheckUpPatient> patientList = new ArrayList<>();

    private static final int INIT = 0;
    private static final int LOAD_MORE = 1;

    /**
     * Set when a load-more starts. Cleared only by a success callback or by an INIT call; while it
     * is set, further load-more calls return at once.
     */
    private boolean isLoadingMore = false;


    // 加载数据
    private void getData(int type) {
        // A refresh resets paging: clearing the list makes the next index 0, and notifying at once
        // stops the RecyclerView from holding positions for rows that are gone.
        if (type == INIT) {
            patientList.clear();
            isLoadingMore = false;
            if (mPatientAdapter != null) {
                mPatientAdapter.notifyDataSetChanged();
            }
        } else if (isLoadingMore) {
            return;
        } else {
            isLoadingMore = true;
        }

        // The spinner is hidden as soon as the request is issued, not when it returns; posting
        // defers this to the view's message queue.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The index is the number of rows already loaded. With 20 rows a load-more asks for
        // index=20, and after INIT it is 0.
        String url = ApiUrl.getCheckupList() + "?index=" + patientList.size();
        new HttpUtil(PretreatmentActivity.this).get(url, new HttpUtil.HttpCallBack() {
            @Override
            public void success(JsonObject result) throws Exception {
                // Cleared before the code is checked, so a reply that is not a success still lets
                // the next load-more run.
                isLoadingMore = false;
                int code = result.get("code").getAsInt();

                if (code == ErrorTip.CODE_SUCCESS) {
                    JsonArray data_json_array = result.get("patients").getAsJsonArray();

                    List data_list = JsonUtils.toList(data_json_array,
                             new TypeToken<List<CheckUpPatient>>() {
                            }.getType());

                    // The new batch is appended after the rows already shown, which matches the
                    // index the request was sent with.
                    if (data_list != null) {
                        patientList.addAll(data_list);
                        updateScreen();
                    }
                }
            }
        });
    }



    // 控件
    private void initView() {
        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        title = (TextView) findViewById(R.id.title);
        title.setText("随访预处理");
        homeBtn.setOnClickListener(this);

        //初始化SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        //初始化RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        //SwipeRefreshLayout的一些设置
        swipeRefreshLayout.setColorSchemeResources(R.color.white);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.blue);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            //下啦刷新
            @Override
            public void onRefresh() {
                getData(INIT);
            }
        });

        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        //滑动最后上拉加载
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            /**
             * 滑动状态的改变
             * @param recyclerView
             * @param newState 有三种状态，打印参数newState 可以知道当前屏幕处于哪种状态，分别为0,1,2。
             *                 0是当屏幕停止滚动时
             *                 1时屏幕在滚动 且 用户仍在触碰或手指还在屏幕上
             *                 2时随用户的操作，屏幕上产生的惯性滑动；
             *                   滑动状态停止并且滑动到了最底部时自动加载
             */
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastItem = linearLayoutManager.findLastVisibleItemPosition();//获取最后一个可见的itemposition
                    int totalItemCount = linearLayoutManager.getItemCount();//获取总数量

                    //最后一个item可见时去加载数据
                    if (lastItem > 0 && lastItem == totalItemCount - 1) {
                        getData(LOAD_MORE);
                    }
                }
            }
        });

    }

    //加载adapter
    private void updateScreen() {
        // The adapter is created on the first successful load and is given patientList itself, so
        // later clears and appends need only a notify.
        if (mPatientAdapter == null) {
            mPatientAdapter = new CheckUpPatientAdapter(PretreatmentActivity.this, patientList);
            recyclerView.setAdapter(mPatientAdapter);
        } else {
            mPatientAdapter.notifyDataSetChanged();

        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.homeBtn) {
            this.finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_tomorrow);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume reloads from the start each time the screen comes back to the front,
        // for example after the detail screen finishes.
        getData(INIT);
    }

}
