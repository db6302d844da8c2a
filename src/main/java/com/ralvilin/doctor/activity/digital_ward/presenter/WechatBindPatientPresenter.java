/*
 * Keeps the bound-patient list for a view. The local patient store supplies the list until a
 * server fetch succeeds; after that the fetched list replaces it in memory, and each fetched
 * patient is saved to the store. Every path that changes the data or the filter ends in show(),
 * which filters by label, sorts by bind date and hands the result to the view, or does nothing
 * while no view is attached. Request subscriptions are collected so that cancelRequests can drop
 * them.
 */
package com.ralvilin.doctor.activity.digital_ward.presenter;

import android.text.TextUtils;

import com.ralvilin.doctor.activity.digital_ward.WardApiService;
import com.ralvilin.doctor.activity.digital_ward.WechatBindContract;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.bean.PatientWrapper;
import com.ralvilin.doctor.activity.digital_ward.bean.Tag;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.RxSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Loads the WeChat-bound patients: the stored copy at once, then the server's list, which is stored
 * and shown from then on. The list shown is filtered by the chosen label and ordered by bind date.
 * "refreshWechatBindPatientData" on EventBus (posted when the doctor leaves a patient's team)
 * fetches the list again.
 */
public class WechatBindPatientPresenter implements WechatBindContract.Presenter {

    /**
     * Null before attachView and after detachView; show() checks it, so a late network result is
     * kept and stored but not displayed.
     */
    private WechatBindContract.View2 view;
    /**
     * Holds each refresh subscription; clear() disposes them but leaves the container usable for
     * later refreshes, unlike dispose().
     */
    private final CompositeDisposable requests = new CompositeDisposable();
    /**
     * Newest bind date first until filterPatients changes it.
     */
    private boolean sortDescending = true;
    /**
     * Null means no label filter; see hasTag.
     */
    private Tag tag;
    /** The server's list once fetched; until then the stored copy is shown. */
    private List<Patient> fetched;

    @Override
    public void attachView(WechatBindContract.View2 view) {
        this.view = view;
        // EventBus throws if the same subscriber registers twice, so this guard makes a repeated
        // attachView harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void detachView() {
        // Mirrors the guard in attachView, so detachView can be called more than once.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        view = null;
    }

    /**
     * MAIN delivery runs refreshPatients on the UI thread whatever thread posted. Every String
     * event arrives here, and only the one constant acts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        if ("refreshWechatBindPatientData".equals(event)) {
            refreshPatients();
        }
    }

    @Override
    public void loadPatients() {
        // Shows the stored copy, or an earlier fetch, with no network call; refreshPatients is
        // what brings the server's list.
        show();
    }

    @Override
    public void refreshPatients() {
        ApiClient.create(WardApiService.class).getBindPatients()
                .compose(RxSchedulers.<BaseResponse<PatientWrapper>>applySchedulers())
                .subscribe(new ResponseCallback<BaseResponse<PatientWrapper>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        requests.add(d);
                    }

                    @Override
                    protected void onResult(BaseResponse<PatientWrapper> response) {
                        // A null data or patients field becomes an empty list, so an empty
                        // response clears the screen instead of falling back to the store.
                        List<Patient> patients = response.data == null || response.data.patients == null
                                ? new ArrayList<Patient>() : response.data.patients;
                        for (Patient patient : patients) {
                            // Keyed by conversationId and saved before show(), so the store is
                            // updated even when no view is attached.
                            AppComponent.getInstance().getPatientStore().savePatient(patient.conversationId, patient);
                        }
                        fetched = patients;
                        show();
                    }
                });
    }

    @Override
    public void filterPatients(boolean sortDescending, Tag tag) {
        this.sortDescending = sortDescending;
        this.tag = tag;
        show();
    }

    @Override
    public void cancelRequests() {
        requests.clear();
    }

    private void show() {
        if (view == null) {
            return;
        }
        // The store is asked for the current order, but the result is sorted below anyway, so both
        // sources end in the same order.
        List<Patient> source = fetched != null ? fetched
                : AppComponent.getInstance().getPatientStore().loadPatients(sortDescending);
        // A new list, so the fetched list itself is never filtered or reordered.
        List<Patient> shown = new ArrayList<>();
        for (Patient patient : source) {
            if (hasTag(patient)) {
                shown.add(patient);
            }
        }
        Collections.sort(shown, new Comparator<Patient>() {
            @Override
            public int compare(Patient p1, Patient p2) {
                // Three-way comparison of bindDate. Collections.sort is stable, so equal dates
                // keep their source order. Example: dates 100, 300, 200 come out as 300, 200, 100
                // when descending.
                int order = p1.bindDate < p2.bindDate ? -1 : (p1.bindDate == p2.bindDate ? 0 : 1);
                return sortDescending ? -order : order;
            }
        });
        view.showPatients(shown);
    }

    private boolean hasTag(Patient patient) {
        // A null tag or a blank tag name shows every patient.
        if (tag == null || TextUtils.isEmpty(tag.name)) {
            return true;
        }
        // While a filter is active, a patient without labels never matches.
        if (patient.labels == null) {
            return false;
        }
        for (Tag label : patient.labels) {
            // Matches on the name only, exactly and case-sensitively; null label entries are
            // skipped.
            if (label != null && tag.name.equals(label.name)) {
                return true;
            }
        }
        return false;
    }
}
