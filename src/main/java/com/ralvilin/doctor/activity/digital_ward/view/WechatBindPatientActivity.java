/*
 * Shows a patient list in a RecyclerView under a collapsing app bar, with three header counters, a
 * sort checkbox and a label filter popup. onCreate calls initPresenter first, which wires the list
 * and listeners, fills the header from the cache and asks the presenter to load patients. It then
 * calls detachPresenter, which asks the presenter to refresh and fetches new header counts from
 * the network into the same cache. The presenter answers through showPatients; the sort checkbox
 * and onTagSelected both send the current order and selectedTag back to filterPatients. Scrolling
 * of the outer CustomCoordinatorLayout is switched by isVisableView, which checks whether the last
 * visible row is fully on screen and combines that with appBarCollapsed, which onOffsetChanged
 * keeps current.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.presenter.WechatBindPatientPresenter;
import com.ralvilin.doctor.activity.digital_ward.adapter.WechatBindPatientAdapter;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.bean.Tag;
import com.ralvilin.doctor.activity.digital_ward.bean.WechatBindData;
import com.ralvilin.doctor.activity.digital_ward.WechatBindContract;
import com.ralvilin.doctor.activity.medical_book.MedicalBookActivity;
import com.ralvilin.doctor.activity.my_medical_team.detail.MyMedicalTeamActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.base.MvpBase;
import com.ralvilin.doctor.ctrl.CustomCoordinatorLayout;
import com.ralvilin.doctor.ctrl.GuidePopupWindow;
import com.ralvilin.doctor.ctrl.LabelFilterPopup;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.utils.RxSchedulers;
import com.ralvilin.doctor.utils.SpUtils;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.task.analytics2.EventTracker;

import java.util.ArrayList;
import java.util.List;

public class WechatBindPatientActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener, WechatBindContract.View2 {


    /**
     * Filled in by WechatBindPatientActivity_ViewBinding, which requires every one of these ids to
     * exist in the layout.
     */
    @BindView(R.id.wechat_bind_patient_rv)
    RecyclerView mPatientRv;
    @BindView(R.id.wechat_bind_iv_back)
    ImageView mIvBack;
    @BindView(R.id.wechat_bind_iv_my_group)
    TextView mIvMyGroup;
    @BindView(R.id.app_bar)
    AppBarLayout app_bar;
    @BindView(R.id.toolbar_layout)
    CollapsingToolbarLayout toolbar_layout;
    @BindView(R.id.rl_label_selection)
    RelativeLayout mRlLabelSelection;
    @BindView(R.id.cb_enrollment_time_sorting)
    CheckBox mEnrollmentTimeSorting;
    @BindView(R.id.tv_filter)
    TextView mFilter;
    @BindView(R.id.tv_patients_empty)
    TextView mPatientsEmpty;
    @BindView(R.id.ccl_layout)
    CustomCoordinatorLayout mCcllayout;
    private WechatBindPatientAdapter adapter;
    /**
     * Backs the adapter and the item click lookup; showPatients replaces it only with a non-empty
     * list, so clicks always index into the last non-empty list.
     */
    private List<Patient> patients;
    private LinearLayout titleRoot;
    /**
     * The header text views are not bound; initPresenter looks them up with findViewById, so they
     * stay null until it has run.
     */
    TextView mTvAll;
    TextView mTvAllTitle;
    TextView mTvYesterdayIn;
    TextView mTvYesterdayInTitle;
    TextView mTvYesterdayOut;
    TextView mTvYesterdayOutTitle;
    /**
     * Header overview data: read from the cache at start, then replaced by the network result in
     * detachPresenter.
     */
    private WechatBindData wechatBindData;

    /**
     * Inflated once and kept; it is attached to the adapter only while the list is non-empty, and
     * its presence is what lets isVisableView act.
     */
    View footerView;
    TextView footerCountText;

    /**
     * Created lazily on the first filter click and reused after that.
     */
    LabelFilterPopup filterPopup;

    /**
     * Last tag chosen in onTagSelected, with the "all tags" name emptied; it is resent with every
     * sort change.
     */
    Tag selectedTag;

    LinearLayoutManager layoutManager;


    /**
     * Set once the label guide popup has been shown in this activity instance.
     */
    boolean labelGuideShown;

    /**
     * True as soon as the app bar leaves the fully expanded position, false again only at offset
     * 0, so it means "not fully expanded".
     */
    boolean appBarCollapsed;

    /**
     * Called from onCreate after super.onCreate. It uses the bound views and the presenter cast to
     * WechatBindContract.Presenter, and it must run before detachPresenter because that method
     * writes to the header views found here.
     */
    private void initPresenter() {

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mPatientRv.setLayoutManager(layoutManager);
        // A null result from the store becomes an empty list, so neither the adapter nor the click
        // listener ever holds null.
        patients = AppComponent.getInstance().getPatientStore().loadPatients(true);
        if (patients == null) {
            patients = new ArrayList<Patient>();
        }
        adapter = new WechatBindPatientAdapter(R.layout.item_wechat_bind_patient, patients);
        adapter.bindToRecyclerView(mPatientRv);
        // Opens MedicalBookActivity for the row's patient, taken from the patients field and not
        // from the adapter argument.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                Intent intent = new Intent(getActivity2(), MedicalBookActivity.class);
                intent.putExtra("type", "PATIENT");
                intent.putExtra("type_sensorsdata", 9);
                intent.putExtra("patient_bean", patients.get(position));
                startActivity(intent);
            }
        });

        // The first argument to filterPatients is the inverse of the checkbox: checking the box
        // sends false, unchecking sends true, always together with selectedTag.
        mEnrollmentTimeSorting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                // With no patients the checkbox still flips, but neither the icon nor the filter
                // changes.
                if (patients == null || patients.isEmpty()) {
                    return;
                }

                Drawable drawable;
                if (!isChecked) {
                    drawable = getResources().getDrawable(R.drawable.ic_enrollment_time_sorting_normal);
                } else {
                    drawable = getResources().getDrawable(R.drawable.ic_enrollment_time_sorting_pressed);
                }
                // setCompoundDrawables draws the drawable with its own bounds, so without
                // setBounds the icon would have zero size and not show.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                mEnrollmentTimeSorting.setCompoundDrawables(null, null, drawable, null);

                ((WechatBindContract.Presenter) presenter).filterPatients(!isChecked, selectedTag);
            }
        });

        titleRoot = (LinearLayout) findViewById(R.id.ll_title_root);
        mTvAll = (TextView) findViewById(R.id.wechat_bing_patient_title_tv_all);
        mTvAllTitle = (TextView) findViewById(R.id.wechat_bing_patient_title_tv_all_title);
        mTvYesterdayIn = (TextView) findViewById(R.id.wechat_bing_patient_title_tv_yesterday_in);
        mTvYesterdayInTitle = (TextView) findViewById(R.id.wechat_bing_patient_title_tv_yesterday_in_title);
        mTvYesterdayOut = (TextView) findViewById(R.id.wechat_bing_patient_title_tv_yesterday_out);
        mTvYesterdayOutTitle = (TextView) findViewById(R.id.wechat_bing_patient_title_tv_yesterday_out_title);

        footerView = View.inflate(this, R.layout.layout_out_hospital_patients_list_foot, null);
        footerCountText = (TextView) footerView.findViewById(R.id.tv_ptients_count);


        // The cached overview fills the header at once; detachPresenter overwrites it when the
        // network answers.
        wechatBindData = (WechatBindData) AppComponent.getInstance().getCache()
                .get("patient_bind_wechat_overview", WechatBindData.class);

        if (wechatBindData != null) {
            // Concatenating with "" makes setText take a CharSequence, so a numeric count is never
            // looked up as a string resource id.
            mTvAll.setText("" + wechatBindData.manageData);
            mTvAllTitle.setText(wechatBindData.manageDesc);
            mTvYesterdayIn.setText("" + wechatBindData.entryData);
            mTvYesterdayInTitle.setText(wechatBindData.entryDesc);
            mTvYesterdayOut.setText("" + wechatBindData.outData);
            mTvYesterdayOutTitle.setText(wechatBindData.outDesc);
        }

        titleRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity2(), WechatBindDataActivity.class));
            }
        });


        ((WechatBindContract.Presenter) presenter).loadPatients();


        // Posted so the guide is shown against mFilter once the layout is attached. It shows only
        // while the stored flag is false.
        mCcllayout.post(new Runnable() {
            @Override
            public void run() {
                boolean isReadLabelScreening = (boolean) SpUtils.get(App.getContext(),
                        "is_read_label_screening", false);
                if (!isReadLabelScreening) {
                    GuidePopupWindow guidePopupWindow = new GuidePopupWindow(App.getContext());
                    guidePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // The flag is saved only on dismiss, so a guide that is never
                            // dismissed shows again the next time.
                            SpUtils.put(App.getContext(), "is_read_label_screening", true);
                        }
                    });
                    guidePopupWindow.show(mFilter);

                    labelGuideShown = true;
                }
            }
        });

        app_bar.addOnOffsetChangedListener(this);

        // Shows the stored list straight away, before the presenter replies.
        showPatients(patients);
    }


    /**
     * Asks the presenter to refresh, then fetches the header overview. bindToLifecycle ties the
     * subscription to this activity's lifecycle. When data is null, the cache gets an empty string
     * and the three counts show "-", while the title texts keep whatever they held.
     */
    private void detachPresenter() {
        ((WechatBindContract.Presenter) presenter).refreshPatients();
        BindApiService bindApiService = ApiClient.create(BindApiService.class);
        bindApiService.getBindOverview()
                .compose(RxSchedulers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new ResponseCallback<BaseResponse<WechatBindData>>() {
                    @Override
                    protected void onResult(BaseResponse<WechatBindData> response) {
                        if (response.data != null) {
                            wechatBindData = response.data;
                            mTvAll.setText("" + wechatBindData.manageData);
                            mTvAllTitle.setText(wechatBindData.manageDesc);
                            mTvYesterdayIn.setText("" + wechatBindData.entryData);
                            mTvYesterdayInTitle.setText(wechatBindData.entryDesc);
                            mTvYesterdayOut.setText("" + wechatBindData.outData);
                            mTvYesterdayOutTitle.setText(wechatBindData.outDesc);
                            AppComponent.getInstance().getCache()
                                    .put("patient_bind_wechat_overview", wechatBindData);
                        } else {
                            AppComponent.getInstance().getCache()
                                    .put("patient_bind_wechat_overview", "");
                            mTvAll.setText("-");
                            mTvYesterdayIn.setText("-");
                            mTvYesterdayOut.setText("-");
                        }
                    }
                });

    }


    /**
     * Offset 0 while marked collapsed means the bar is fully expanded again, so the footer check
     * reruns. Any other nonzero offset marks it collapsed. Example: an offset of -10 with a scroll
     * range of 300 already sets appBarCollapsed to true.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        if (verticalOffset == 0 && appBarCollapsed) {
            appBarCollapsed = false;
            if (adapter != null) {
                isVisableView(adapter.getFooterLayout());
            }
        } else if (Math.abs(verticalOffset) >= app_bar.getTotalScrollRange()
                || (verticalOffset != 0 && !appBarCollapsed)) {
            appBarCollapsed = true;

        }
    }


    /**
     * Highlights the filter label, refilters with the current sort order and closes the popup. It
     * expects filterPopup to exist, so it only works after the filter button has been tapped once.
     */
    public void onTagSelected(Tag tag) {

        Drawable drawable = getResources().getDrawable(R.drawable.ic_filter_pressed);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        mFilter.setCompoundDrawables(null, null, drawable, null);
        mFilter.setTextColor(Color.parseColor("#569CFE"));

        // Changes the name on the Tag object passed in, so the caller's tag now carries "" in
        // place of the "all tags" text.
        if (tag != null && tag.name.equals(getString(R.string.str_all_tags))) {
            tag.name = "";
        }
        selectedTag = tag;

        ((WechatBindContract.Presenter) presenter).filterPatients(!mEnrollmentTimeSorting.isChecked(), tag);

        filterPopup.dismiss();

    }

    /**
     * getLocalVisibleRect returns false when no part of the view is on screen. Otherwise a visible
     * bottom inside the view means its lower part is clipped. Example: height 120 with a visible
     * bottom of 80 gives true; a visible bottom of 120 gives false.
     */
    public static boolean isPartiallyHidden(View view) {
        Rect clipBounds = new Rect();
        boolean partiallyHidden = !view.getLocalVisibleRect(clipBounds)
                || (clipBounds.bottom > 0 && clipBounds.bottom < view.getHeight());
        return partiallyHidden;
    }

    /**
     * A non-empty list replaces the data, unlocks outer scrolling, adds the footer once and sets
     * its count text (12 patients gives the count string with "12"). A null or empty list locks
     * scrolling and removes the footer, but leaves the adapter's old data in place behind the
     * empty view.
     */
    @Override
    public void showPatients(final List<Patient> patients) {

        post2(new Runnable() {
            @Override
            public void run() {

                if (patients != null && !patients.isEmpty()) {
                    WechatBindPatientActivity.this.patients = patients;
                    adapter.setNewData(WechatBindPatientActivity.this.patients);
                    mCcllayout.setNoScroll(false);
                    if (adapter.getFooterLayout() == null) {
                        adapter.addFooterView(footerView);
                    }

                    footerCountText.setText(getString(R.string.str_patients_count,
                            String.valueOf(WechatBindPatientActivity.this.patients.size())));
                } else {
                    mCcllayout.setNoScroll(true);
                    if (adapter.getFooterLayout() != null) {
                        adapter.removeFooterView(footerView);
                    }
                }

                showEmptyState(patients == null || patients.isEmpty());
                //一进来就判断足够滑动
                isVisableView(adapter.getFooterLayout());
            }
        });
    }

    /**
     * Shows either the list or the empty text, never both.
     */
    public void  showEmptyState(boolean canShow) {

        mPatientRv.setVisibility(canShow ? View.GONE : View.VISIBLE);
        mPatientsEmpty.setVisibility(canShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the sort checkbox while the filter popup is open and shows it again on close.
     */
    public void setSortingVisible(boolean visible) {
        if (mEnrollmentTimeSorting != null) {
            mEnrollmentTimeSorting.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    //微信绑定患者的情况小于一屏防止在移动头部控制的时候，因为嵌套recyclerview内部scrollY就=0防止上移滚动不了的情况
    public void isVisableView(final View footView) {
        // Does nothing without a footer, so after an empty result it only acts if some other path
        // has added one.
        if (footView != null) {
            post2(new Runnable() {
                @Override
                public void run() {
                    //检测到当前的页面出现直接禁止滚动
                    if (mPatientRv.findViewHolderForAdapterPosition(layoutManager.findLastVisibleItemPosition()) != null) {
                        // Both lookups use the same last visible position; the call is skipped
                        // when that row has no view holder yet.
                        View itemView = mPatientRv.findViewHolderForAdapterPosition(layoutManager.findLastVisibleItemPosition()).itemView;

                        if (itemView == null) {
                            return;
                        }
                        boolean isVisable = !WechatBindPatientActivity.isPartiallyHidden(itemView);
                        // While expanded, an empty view locks the outer layout. Otherwise a fully
                        // visible last row, meaning the list fits on screen, turns nested
                        // scrolling and outer scrolling off, and a clipped last row turns both on.
                        // Example: three short rows all on screen give isVisable true, so both are
                        // off. Once collapsed, both are always on.
                        if (!appBarCollapsed) {
                            if (mPatientsEmpty.getVisibility() == View.VISIBLE) {
                                mCcllayout.setNoScroll(true);
                                return;
                            }
                            mPatientRv.setNestedScrollingEnabled(!isVisable ? true : false);
                            mCcllayout.setNoScroll(!isVisable ? false : true);
                        } else {
                            mPatientRv.setNestedScrollingEnabled(true);
                            mCcllayout.setNoScroll(false);
                        }
                    }
                }
            });
        }
    }


    @Override
    protected int getLayoutId() {

        return R.layout.layout_wechat_bind_patient;
    }

    @Override
    protected MvpBase.Presenter createPresenter() {
        return newPresenter();
    }

    /**
     * Subclasses can override this to supply a different presenter for createPresenter.
     */
    protected WechatBindContract.Presenter newPresenter() {
        return new WechatBindPatientPresenter();
    }

    @Override
    public void onBackPressed() {
        // back navigation is handled in onKeyDown
    }

    /**
     * This order is required: initPresenter must find the header views before detachPresenter's
     * network result writes to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initPresenter();
        detachPresenter();
    }



    /**
     * Cancels pending presenter requests and detaches the view, closes an open filter popup, and
     * removes the offset listener added in initPresenter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            ((WechatBindContract.Presenter) presenter).cancelRequests();
            ((WechatBindContract.Presenter) presenter).detachView();
        }

        if (filterPopup != null) {
            filterPopup.dismiss();
        }


        if (app_bar != null){
            app_bar.removeOnOffsetChangedListener(this);
        }
    }

    /**
     * For back or home, an open filter popup is closed and the key is consumed. Otherwise the
     * activity finishes, and the event still goes on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {

            if (filterPopup != null && filterPopup.isShowing()) {
                filterPopup.dismiss();
                return true;
            }

            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Records a page view on every resume, not only on the first showing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.getInstance()
                .trackPageView(WechatBindPatientActivity.class.getName(), "患者列表", "患者列表");
    }

    @OnClick({R.id.wechat_bind_iv_back, R.id.wechat_bind_iv_my_group, R.id.tv_filter})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.wechat_bind_iv_back:
                finish();
                break;
            case R.id.wechat_bind_iv_my_group:
                startActivity(new Intent(this, MyMedicalTeamActivity.class));
                break;
            case R.id.tv_filter:

                // Builds the popup on first use. Later it reloads only while closed, so an open
                // popup that is about to be dismissed is not refreshed.
                if (filterPopup == null) {
                    filterPopup = new LabelFilterPopup(this);
                } else if (!filterPopup.isShowing()) {
                    filterPopup.reload();
                }
                setSortingVisible(false);

                // Set on every filter click, replacing the previous listener. Any dismissal,
                // including the one from onTagSelected, shows the sort checkbox again and rechecks
                // scrolling.
                filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setSortingVisible(true);
                        isVisableView(adapter.getFooterLayout());

                    }
                });

                if (filterPopup.isShowing()) {
                    setSortingVisible(true);

                    filterPopup.dismiss();
                    // re-evaluate whether the list may scroll once the popup is closed
                    isVisableView(adapter.getFooterLayout());
                } else {
                    setSortingVisible(false);

                    filterPopup.show(mRlLabelSelection);
                    // Scrolling stays locked while the popup is open. Any dismissal re-evaluates
                    // it through the dismiss listener.
                    mCcllayout.setNoScroll(true);
                }
                break;
        }
    }
}
