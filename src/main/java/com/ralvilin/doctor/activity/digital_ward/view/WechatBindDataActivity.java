/*
 * Reuses the advice-list layout and fills it with a three-row adapter built in code. data is
 * shared by onCreate and the adapter. It starts as the overview stored under
 * "patient_bind_wechat_overview"; a non-null server reply then replaces it, is stored under the
 * same key and redraws the rows. While data is null the list has no rows.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.bean.WechatBindData;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.RxSchedulers;

/**
 * The WeChat-bound patient figures: patients managed, entered and left hospital, each with the
 * server's description. The stored overview shows at once; the server's replaces it.
 */
public class WechatBindDataActivity extends BaseActivity {

    /**
     * Looked up by id in onCreate, not bound by ButterKnife.
     */
    RecyclerView mRvContent;

    /**
     * Null until a cached or server overview arrives; the adapter reads it at bind time.
     */
    private WechatBindData data;

    @Override
    protected int getLayoutId() {
        // Title bar over one list, the same frame as the advice list.
        return R.layout.layout_show_all_advice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRvContent = (RecyclerView) findViewById(R.id.show_all_advice_rv_content);
        setTitle2("患者数据");
        mRvContent.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRvContent.setAdapter(new FigureAdapter());
        // The instanceof test also covers a missing entry, since null is not an instance.
        Object cached = AppComponent.getInstance().getCache().get("patient_bind_wechat_overview", WechatBindData.class);
        if (cached instanceof WechatBindData) {
            // No notify is needed here: the list has not laid out yet, and its first layout reads
            // data.
            data = (WechatBindData) cached;
        }
        ApiClient.create(BindApiService.class).getBindOverview()
                .compose(RxSchedulers.<BaseResponse<WechatBindData>>applySchedulers())
                .compose(this.<BaseResponse<WechatBindData>>bindToLifecycle())
                .subscribe(new ResponseCallback<BaseResponse<WechatBindData>>() {
                    @Override
                    protected void onResult(BaseResponse<WechatBindData> response) {
                        // A null reply keeps the cached overview both on screen and in the store.
                        if (response.data != null) {
                            data = response.data;
                            AppComponent.getInstance().getCache().put("patient_bind_wechat_overview", data);
                            // The item count goes from 0 to 3 the first time, so the whole set is
                            // redrawn.
                            mRvContent.getAdapter().notifyDataSetChanged();
                        }
                    }
                });
    }

    private class FigureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            float density = parent.getContext().getResources().getDisplayMetrics().density;
            // 16 dp in pixels; at density 2.0 that is 32 px.
            int padding = (int) (16 * density);
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(padding, padding, padding, padding);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView desc = new TextView(parent.getContext());
            desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            desc.setTextColor(0xFF333333);
            TextView count = new TextView(parent.getContext());
            count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            count.setTextColor(0xFF569CFE);
            // Weight 1 on the description pushes the count to the right end; onBindViewHolder
            // reads children 0 and 1 by index.
            row.addView(desc, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(count);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LinearLayout row = (LinearLayout) holder.itemView;
            String desc;
            // An int: it is turned into a String before setText, because setText(int) would take
            // it as a string resource id.
            int count;
            // Row 0 is managed patients, row 1 entered and row 2 left; getItemCount gives at most
            // three rows, so the else covers only row 2.
            if (position == 0) {
                desc = data.manageDesc;
                count = data.manageData;
            } else if (position == 1) {
                desc = data.entryDesc;
                count = data.entryData;
            } else {
                desc = data.outDesc;
                count = data.outData;
            }
            ((TextView) row.getChildAt(0)).setText(desc == null ? "" : desc);
            ((TextView) row.getChildAt(1)).setText("" + count);
        }

        @Override
        public int getItemCount() {
            // Zero rows until data exists, so onBindViewHolder never reads a null data.
            return data == null ? 0 : 3;
        }
    }
}
