/*
 * The week shown is kept in weekStart, a Calendar set to that week's Monday, and its yyyy-MM-dd
 * date feeds the label, the cache key and the request. createContent sets weekStart once per
 * fragment and replaces the base list with a bar of week buttons over the chart. A button moves
 * weekStart by seven days, relabels the bar and calls load(). show() fills in any missing part of
 * the reply and then passes it to VitalSignChar.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.activity.digital_ward.WardApiService;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.bean.VitalSign;
import com.ralvilin.doctor.net.BaseResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import io.reactivex.Observable;

/**
 * 生命体征: one week (Monday to Sunday) of the patient's pulse and temperature on the vital-sign
 * chart, this week first; "上一周" and "下一周" move a week back or on.
 */
public class VitalSignFragment extends EmrTabFragment<VitalSign> {

    /**
     * One format for the label, the cache key and the request, so all three name a day the same
     * way.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    /**
     * Set in createContent; the null check there keeps the week the user moved to when the pager
     * rebuilds the view of this same fragment.
     */
    private Calendar weekStart;
    private VitalSignChar chart;
    private TextView weekLabel;

    public static VitalSignFragment newInstance(String type, Patient patient, int sensorsType) {
        VitalSignFragment fragment = new VitalSignFragment();
        fragment.setArguments(arguments(type, patient, sensorsType));
        return fragment;
    }

    @Override
    protected View createContent(Context context) {
        if (weekStart == null) {
            weekStart = Calendar.getInstance();
            // Monday must be the first day before the day is set: on a Sunday this then lands on
            // the Monday six days before, while a week that starts on Sunday would give the next
            // day.
            weekStart.setFirstDayOfWeek(Calendar.MONDAY);
            weekStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        }
        FrameLayout root = (FrameLayout) super.createContent(context);
        root.removeView(list);
        // Neither base view is used; this tab always shows the chart, and show() turns no data
        // into an empty week.
        root.removeView(empty);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        int padding = (int) (12 * density);
        bar.setPadding(padding, padding, padding, padding);
        TextView previous = navigation(context, "上一周", -7);
        weekLabel = new TextView(context);
        weekLabel.setGravity(Gravity.CENTER);
        weekLabel.setTextColor(0xFF333333);
        TextView next = navigation(context, "下一周", 7);
        bar.addView(previous);
        bar.addView(weekLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(next);
        content.addView(bar);
        chart = new VitalSignChar(context);
        content.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (8 * 40 * density)));
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        updateWeekLabel();
        return root;
    }

    private TextView navigation(Context context, String text, final int days) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTextColor(0xFF569CFE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes weekStart itself, so later calls to cacheKey(), request() and weekDays()
                // all use the new week.
                weekStart.add(Calendar.DAY_OF_MONTH, days);
                updateWeekLabel();
                // Only the reply redraws the chart; until then it keeps the previous week's
                // readings.
                load();
            }
        });
        return button;
    }

    private void updateWeekLabel() {
        String[] days = weekDays();
        // The label reads Monday's date, " ~ ", then Sunday's date.
        weekLabel.setText(days[0] + " ~ " + days[6]);
    }

    private String[] weekDays() {
        String[] days = new String[7];
        // Works on a copy, so weekStart stays on Monday.
        Calendar day = (Calendar) weekStart.clone();
        for (int i = 0; i < 7; i++) {
            days[i] = dayFormat.format(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    @Override
    protected String cacheKey() {
        // One cache entry per week, keyed on its Monday; weekStart must already be set, which
        // createContent does before onCreateView reads the cache.
        return super.cacheKey() + ":" + dayFormat.format(weekStart.getTime());
    }

    @Override
    protected Observable<BaseResponse<VitalSign>> request(WardApiService api) {
        // The server gets the week's Monday and answers for that week.
        return api.getVitalSigns(type, patient.patientId, hid(), patient.consultationId,
                dayFormat.format(weekStart.getTime()));
    }

    @Override
    protected void show(VitalSign vitalSign) {
        if (vitalSign == null) {
            // A null reply becomes an empty week, so the chart is cleared instead of keeping the
            // last week.
            vitalSign = new VitalSign();
        }
        // The chart places each reading on the day of the week it was taken.
        if (vitalSign.date == null || vitalSign.date.length == 0) {
            vitalSign.date = weekDays();
        }
        if (vitalSign.pulses == null) {
            // Empty lists instead of null, so the chart gets a week with no readings.
            vitalSign.pulses = new java.util.ArrayList<>();
        }
        if (vitalSign.temperatures == null) {
            vitalSign.temperatures = new java.util.ArrayList<>();
        }
        chart.setData(vitalSign);
    }
}
