/*
 * Draws a week of vital signs as a 7-column by 8-row grid, with a pulse line and a temperature
 * line on top. onDraw paints the grid first, because drawGrid computes the column and row sizes
 * that drawData uses to place points; setData swaps the VitalSign and requests a redraw. Each
 * reading goes into the column whose date string matches its record date. Within that column it is
 * shifted right by its hour, and its height is scaled from its value.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ralvilin.doctor.activity.digital_ward.bean.MultiBean;
import com.ralvilin.doctor.activity.digital_ward.bean.VitalSign;
import com.ralvilin.doctor.utils.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生命体征表格
 */

public class VitalSignChar extends View {

    private static final Logger logger = LoggerFactory.getLogger(VitalSignChar.class);
    //网格的列线
    //网格的行线
    private List<Integer> columnLines, rowLines;
    /**
     * Set by drawGrid on its first run, from the view size in whole pixels; zero until then.
     */
    private int columnWidth, rowHeight;
    private Paint backgroundPaint, gridPaint, pulsePaint, temperaturePaint, textPaint, pointPaint;
    private VitalSign vitalSign;
    private SimpleDateFormat dateFormat;

    public VitalSignChar(Context context) {
        this(context, null);
    }

    public VitalSignChar(Context context, AttributeSet attrs) {
        super(context, attrs);
        columnLines = new ArrayList<>();
        rowLines = new ArrayList<>();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#f7f7f7"));
        gridPaint = new Paint();
        gridPaint.setColor(Color.parseColor("#e5e5e5"));
        pulsePaint = new Paint();
        pulsePaint.setColor(Color.RED);
        pulsePaint.setStrokeWidth(2);
        pulsePaint.setStyle(Paint.Style.STROKE);
        pulsePaint.setAntiAlias(true);
        temperaturePaint = new Paint();
        temperaturePaint.setColor(Color.parseColor("#7acbdb"));
        temperaturePaint.setStrokeWidth(2);
        temperaturePaint.setStyle(Paint.Style.STROKE);
        temperaturePaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextSize(DensityUtils.dpToPx(context, 16));
        textPaint.setAntiAlias(true);
        pointPaint = new Paint();
        pointPaint.setColor(Color.WHITE);
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.FILL);
        // Readings are matched to vitalSign.date by this exact text, so those dates must use the
        // same yyyy-MM-dd form.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    }

    /**
     * 绘制网格坐标系
     */
    private void drawGrid(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        //初始化网格列的坐标
        if (columnLines.isEmpty()) {
            //本周
            columnWidth = getWidth() / 7;
            // Positions are computed once from the size at the first draw and reused afterwards;
            // for a 700 px width the column width is 100, and lines sit at 100 to 600 plus the
            // right edge at 700.
            for (int i = 1; i < 7; i++) {
                columnLines.add(i * columnWidth);
            }
            columnLines.add(getWidth());
        }
        // Each line is a 2 px band just left of its position; the last entry, the right edge, is
        // not drawn.
        for (int i = 0; i < columnLines.size() - 1; i++) {
            canvas.drawRect(columnLines.get(i), 0, columnLines.get(i) - 2, getHeight(), gridPaint);
        }
        //初始化网格行的坐标
        if (rowLines.isEmpty()) {
            // For an 800 px height each row is 100 px, with lines at 100 to 700 plus the bottom
            // edge at 800.
            rowHeight = getHeight() / 8;
            for (int i = 1; i < 8; i++) {
                rowLines.add(i * rowHeight);
            }
            rowLines.add(getHeight());
        }
        for (int i = 0; i < rowLines.size() - 1; i++) {
            canvas.drawRect(0, rowLines.get(i) - 2, getWidth(), rowLines.get(i), gridPaint);
        }
    }

    /**
     * 绘制历史数据
     */
    private void drawData(Canvas canvas) {
        // Nothing is drawn over the grid until setData supplies a VitalSign.
        if (vitalSign == null) return;
        // When both series are missing or empty, only a no-data message is drawn near the centre.
        if ((vitalSign.pulses == null || vitalSign.pulses.isEmpty())
                && (vitalSign.temperatures == null || vitalSign.temperatures.isEmpty())) {
            //无数据
            canvas.drawText("本周暂无数据", getWidth() / 2 - 100, getHeight() / 2 + 30, textPaint);
            return;
        }
        List<ChartPoint> pulsePointList = new ArrayList<>();
        //画脉搏
        if (vitalSign.pulses != null) for (MultiBean multiBean : vitalSign.pulses) {
            String date = dateFormat.format(new Date(multiBean.recordDate));
            // Column i is the day whose date string equals the reading's date; a reading with no
            // matching day is skipped, and the first match wins.
            for (int i = 0; i < vitalSign.date.length; i++) {
                //归属于一天
                if (TextUtils.equals(date, vitalSign.date[i])) {
                    ChartPoint point = new ChartPoint();
                    Float pulse = Float.valueOf(multiBean.figure);
                    //算法：180及以上取最高点 20及以下取最低点 中间每格20
                    int resetY = (int) (pulse % 20);
                    if (pulse >= 180) {
                        //180及以上 取最高点
                        point.pointY = 0;
                    } else if (pulse <= 20) {
                        //20最低点
                        point.pointY = getHeight();
                    } else {
                        //中间段
                        //(int) ((180 - pulse) / 20) 点在第几格
                        //多余数 点在格子中的位置
                        int index = (int) ((180 - pulse) / 20);
                        //多余部分刚好在线上时不偏移
                        if (resetY != 0) {
                            //每格分成20小格 算出多余部分的位置
                            resetY = (20 - resetY) * (rowHeight / 20);
                        }
                        point.pointY = index * rowHeight + resetY;
                    }
                    // The hour is the text before the first colon; a non-numeric hour or figure
                    // makes valueOf throw NumberFormatException during onDraw.
                    String pointStr = multiBean.point.split(":")[0];
                    int pointX = Integer.valueOf(pointStr);
                    //最大24
                    if (pointX > 24) pointX = 24;
                    if (pointX < 0) pointX = 0;
                    // Hours are clamped to 0..24. With columnWidth 100, each hour is 100 / 24 = 4
                    // px in integer math, so hour 14 on day index 2 gives 56 + 200 = 256.
                    point.pointX = pointX * (columnWidth / 24) + (columnWidth * i);
                    pulsePointList.add(point);
                    break;
                }
            }
            // Points are joined in the order the readings appear in the list, not sorted by time.
            if (!pulsePointList.isEmpty()) {
                pulsePaint.setStrokeWidth(1);
                pulsePaint.setStrokeWidth(2);
                if (pulsePointList.size() >= 2) {
                    for (int i = 0; i < pulsePointList.size() - 1; i++) {
                        canvas.drawLine(pulsePointList.get(i).pointX, pulsePointList.get(i).pointY,
                                pulsePointList.get(i + 1).pointX, pulsePointList.get(i + 1).pointY, pulsePaint);
                    }
                }
                for (ChartPoint chartPoint : pulsePointList) {
                    // A 6 px stroked ring with a 4 px white fill gives each reading a hollow
                    // marker.
                    canvas.drawCircle(chartPoint.pointX, chartPoint.pointY, 6, pulsePaint);
                    canvas.drawCircle(chartPoint.pointX, chartPoint.pointY, 4, pointPaint);
                }
            }
        }

        //画体温
        List<ChartPoint> temperaturesPointList = new ArrayList<>();
        if (vitalSign.temperatures != null) for (MultiBean multiBean : vitalSign.temperatures) {
            String date = dateFormat.format(new Date(multiBean.recordDate));
            for (int i = 0; i < vitalSign.date.length; i++) {
                //归属于一天
                if (TextUtils.equals(date, vitalSign.date[i])) {
                    ChartPoint point = new ChartPoint();
                    Float temperatures = Float.valueOf(multiBean.figure);
                    //算法：1. 42-34
                    int resetY = (int) (temperatures * 10 % 10);
                    if (temperatures >= 42) {
                        //42及以上 取最高点
                        point.pointY = 0;
                    } else if (temperatures <= 34) {
                        //34最低点
                        point.pointY = getHeight();
                    } else {
                        //中间段
                        //点在第几格
                        //多余数 点在格子中的位置
                        int index = (int) Math.ceil(42 - temperatures);
                        //多余部分刚好在线上时不偏移
                        if (resetY != 0) {
                            index = index - 1;
                            //每格分成10小格 算出多余部分的位置
                            resetY = (10 - resetY) * (rowHeight / 10);
                        }
                        point.pointY = index * rowHeight + resetY;
                    }
                    String pointStr = multiBean.point.split(":")[0];
                    int pointX = Integer.valueOf(pointStr);
                    //最大24
                    if (pointX > 24) pointX = 24;
                    if (pointX < 0) pointX = 0;
                    point.pointX = pointX * (columnWidth / 24) + (columnWidth * i);
                    temperaturesPointList.add(point);
                    break;
                }
            }
            if (!temperaturesPointList.isEmpty()) {
                if (temperaturesPointList.size() >= 2) {
                    for (int i = 0; i < temperaturesPointList.size() - 1; i++) {
                        canvas.drawLine(temperaturesPointList.get(i).pointX, temperaturesPointList.get(i).pointY,
                                temperaturesPointList.get(i + 1).pointX, temperaturesPointList.get(i + 1).pointY, temperaturePaint);
                    }
                }
                for (ChartPoint chartPoint : temperaturesPointList) {
                    canvas.drawCircle(chartPoint.pointX, chartPoint.pointY, 6, temperaturePaint);
                    canvas.drawCircle(chartPoint.pointX, chartPoint.pointY, 4, pointPaint);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);
        drawData(canvas);
    }

    /**
     * Replaces the data and invalidates, so the next onDraw repaints grid and lines; passing null
     * leaves only the grid.
     */
    public void setData(VitalSign vitalSign) {
        this.vitalSign = vitalSign;
        invalidate();
    }

    /**
     * Pixel coordinates of one reading within this view.
     */
    class ChartPoint {
        public int pointX;
        public int pointY;
    }
}
