/*
 * A subclass supplies the server call in request() and the drawing in show(), and this base class
 * runs them in a fixed order. onCreateView first builds the view in createContent so list and
 * empty exist, then shows any copy cached under cacheKey(), then calls load(). load() writes each
 * non-null reply to the cache under that same key and draws it only while the view exists. Every
 * request's disposable goes into requests, and onDestroy disposes any that are still open.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvilin.doctor.activity.digital_ward.WardApiService;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.cache.PatientEmrCache;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.utils.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * One tab of the in-patient record (PatientEMRActivity): it loads its part of the record of the
 * patient for the record type (PATIENT, INPATIENT_WARD or CONSULTATION) and shows it in a list,
 * or "暂无数据" when there is nothing. What it loaded is kept in PatientEmrCache, so a tab the
 * pager recreates shows it at once while it asks the server again.
 */
public abstract class EmrTabFragment<T> extends Fragment {

    /**
     * Read from the arguments in onCreate; request() and cacheKey() build on type and patient.
     */
    protected String type;
    protected Patient patient;
    protected int sensorsType;

    protected RecyclerView list;
    protected TextView empty;

    /**
     * Holds the disposable of every load(), so onDestroy can drop replies that are still on their
     * way.
     */
    private final CompositeDisposable requests = new CompositeDisposable();

    /**
     * These keys are the ones onCreate reads back; a key changed in only one of the two places
     * leaves the field null or 0.
     */
    protected static Bundle arguments(String type, Patient patient, int sensorsType) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putSerializable("patient_bean", patient);
        bundle.putInt("type_sensorsdata", sensorsType);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        type = bundle.getString("type");
        patient = (Patient) bundle.getSerializable("patient_bean");
        sensorsType = bundle.getInt("type_sensorsdata");
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = createContent(inflater.getContext());
        // The cast holds because load() writes only this class's T under this key, and the key
        // starts with the class name, so tabs never read each other's entries.
        T cached = (T) PatientEmrCache.get().read(cacheKey());
        if (cached != null) {
            show(cached);
        }
        // Loads even after a cache hit, so the cached copy is only shown until the server replies.
        load();
        return content;
    }

    /**
     * A list over the whole tab with the no-data text on top of it.
     */
    protected View createContent(Context context) {
        FrameLayout root = new FrameLayout(context);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        empty = new TextView(context);
        empty.setText("暂无数据");
        empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        empty.setTextColor(0xFF999999);
        empty.setGravity(Gravity.CENTER);
        // Hidden until showEmpty(true); it lies over the list and is drawn on top of it because it
        // is added later.
        empty.setVisibility(View.GONE);
        root.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    protected String cacheKey() {
        // For EMRListFragment with type INPATIENT_WARD the key is
        // "EMRListFragment:INPATIENT_WARD:" followed by patientId, ":" and consultationId; a null
        // id appears as "null".
        return getClass().getSimpleName() + ":" + type + ":" + patient.patientId + ":" + patient.consultationId;
    }

    protected void showEmpty(boolean isEmpty) {
        // The list and the no-data text are toggled together, so only one of them is visible at a
        // time.
        if (empty != null) {
            empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        if (list != null) {
            list.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }

    protected void load() {
        request(ApiClient.create(WardApiService.class))
                .compose(RxSchedulers.<BaseResponse<T>>applySchedulers())
                .subscribe(new ResponseCallback<BaseResponse<T>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        requests.add(d);
                    }

                    @Override
                    protected void onResult(BaseResponse<T> response) {
                        // A null reply leaves the cached copy in place for the next time the view
                        // is built, but it is still passed to show(), which every subclass here
                        // draws as no data.
                        if (response.data != null) {
                            PatientEmrCache.get().write(cacheKey(), response.data);
                        }
                        // The reply can arrive after the view is gone while the fragment lives on,
                        // as when the pager drops a tab's view; then only the cache is updated.
                        if (getView() != null) {
                            show(response.data);
                        }
                    }
                });
    }

    /** The record's hospital id, as the ward calls take it. */
    protected String hid() {
        return patient.hid;
    }

    protected abstract Observable<BaseResponse<T>> request(WardApiService api);

    /** Shows the loaded data; null when the server had none. */
    protected abstract void show(T data);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes every open request, so onResult no longer runs for a destroyed fragment.
        requests.clear();
    }
}
