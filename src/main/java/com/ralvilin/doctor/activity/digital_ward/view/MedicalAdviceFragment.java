/*
 * Both kinds come from two calls to the same service method, told apart by "standing" or
 * "temporary". zip joins the two replies into one BaseResponse<Advices>, which is the single T the
 * base class caches and passes to show(). The tab replaces the base list with a scrolling column
 * that has one section per non-empty kind: a header with 查看全部 over a short list of its first SHOWN
 * items. The full list of a kind goes to ShowAllAdviceActivity in the intent.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.WardApiService;
import com.ralvilin.doctor.activity.digital_ward.adapter.MedicalAdviceAdapter;
import com.ralvilin.doctor.activity.digital_ward.bean.MedicalAdvice;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.net.BaseResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;

/**
 * 医嘱: the patient's standing (长期医嘱) and temporary (临时医嘱) medical advice, the newest
 * few of each; "查看全部" opens all of that kind in ShowAllAdviceActivity.
 */
public class MedicalAdviceFragment extends EmrTabFragment<MedicalAdviceFragment.Advices> {

    /**
     * At most this many items per section: with five standing items the section shows the first
     * three, and with two it shows both.
     */
    private static final int SHOWN = 3;

    /**
     * The column inside the scroll view; show() empties and refills it.
     */
    private LinearLayout sections;

    /** Both kinds of advice of the patient. */
    public static class Advices implements Serializable {
        /**
         * Either list may be null when that call returned no data.
         */
        public List<MedicalAdvice> standing;
        public List<MedicalAdvice> temporary;
    }

    public static MedicalAdviceFragment newInstance(String type, Patient patient, int sensorsType) {
        MedicalAdviceFragment fragment = new MedicalAdviceFragment();
        fragment.setArguments(arguments(type, patient, sensorsType));
        return fragment;
    }

    @Override
    protected View createContent(Context context) {
        // The base root is kept for its no-data text; the scroll view goes in at index 0, under
        // that text, because a FrameLayout draws later children on top.
        FrameLayout root = (FrameLayout) super.createContent(context);
        root.removeView(list);
        NestedScrollView scroll = new NestedScrollView(context);
        sections = new LinearLayout(context);
        sections.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(sections, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    protected Observable<BaseResponse<Advices>> request(WardApiService api) {
        // zip waits for both replies and fails as a whole if either call fails, so one error means
        // no data for either kind.
        return Observable.zip(
                api.getMedicalAdvices(type, patient.patientId, hid(), patient.consultationId, "standing"),
                api.getMedicalAdvices(type, patient.patientId, hid(), patient.consultationId, "temporary"),
                new BiFunction<BaseResponse<List<MedicalAdvice>>, BaseResponse<List<MedicalAdvice>>, BaseResponse<Advices>>() {
                    @Override
                    public BaseResponse<Advices> apply(BaseResponse<List<MedicalAdvice>> standing,
                                                       BaseResponse<List<MedicalAdvice>> temporary) {
                        BaseResponse<Advices> response = new BaseResponse<>();
                        // The first non-zero code wins, standing's before temporary's: standing 0
                        // and temporary 500 gives 500 with temporary's msg, and when both are
                        // non-zero, standing's code and msg are kept.
                        response.code = standing.code != 0 ? standing.code : temporary.code;
                        response.msg = standing.code != 0 ? standing.msg : temporary.msg;
                        Advices advices = new Advices();
                        advices.standing = standing.data;
                        advices.temporary = temporary.data;
                        response.data = advices;
                        return response;
                    }
                });
    }

    @Override
    protected void show(Advices advices) {
        // Cleared first because show() runs twice when a cached copy exists, once for the copy and
        // once for the reply, and would otherwise stack the sections.
        sections.removeAllViews();
        // && binds tighter than ||, so this means no data at all, or both lists null or empty; one
        // non-empty kind is enough to draw.
        boolean none = advices == null
                || (advices.standing == null || advices.standing.isEmpty())
                && (advices.temporary == null || advices.temporary.isEmpty());
        // Only the no-data text is toggled here; the base showEmpty() would switch the detached
        // list, not the sections.
        empty.setVisibility(none ? View.VISIBLE : View.GONE);
        if (none) {
            return;
        }
        addSection("长期医嘱", advices.standing);
        addSection("临时医嘱", advices.temporary);
    }

    private void addSection(final String name, final List<MedicalAdvice> advices) {
        // An empty kind gets no header at all, so a patient with only temporary advice sees one
        // section.
        if (advices == null || advices.isEmpty()) {
            return;
        }
        Context context = sections.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setText(name);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTextColor(0xFF333333);
        // Width 0 with weight 1 lets the title take the free width and pushes 查看全部 to the end.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView all = new TextView(context);
        all.setText("查看全部");
        all.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        all.setTextColor(0xFF569CFE);
        all.setGravity(Gravity.END);
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ShowAllAdviceActivity.class);
                intent.putExtra("item_name", name);
                // Copied into an ArrayList so the extra goes in as a Serializable, with the full
                // list and not only the shown part.
                intent.putExtra("data", new ArrayList<>(advices));
                startActivity(intent);
            }
        });
        header.addView(all);
        sections.addView(header);
        RecyclerView recent = new RecyclerView(context);
        recent.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The outer NestedScrollView does the scrolling; this list only sizes itself to its rows.
        recent.setNestedScrollingEnabled(false);
        recent.setAdapter(new MedicalAdviceAdapter(R.layout.item_medical_advice,
                new ArrayList<>(advices.subList(0, Math.min(SHOWN, advices.size())))));
        sections.addView(recent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
