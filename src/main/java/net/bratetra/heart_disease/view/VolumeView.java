/*
 * Draws a row of vertical white bars as a live volume meter, one bar per stored level. Levels
 * arrive as Volume events from the default EventBus while the view is attached. Each event either
 * shifts a 30-slot window or, for level -1, resets it to zeros. invalidate then triggers onDraw,
 * which redraws the bars 2 * dpWidth pixels apart, each centred on the middle of HEIGHT.
 */
package net.bratetra.heart_disease.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.model.Volume;
import net.bratetra.heart_disease.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VolumeView extends View {
  private Paint paint;
  private Paint redPaint;
  /**
   * Holds the latest levels, oldest first. onEventMainThread keeps the size at 30 by removing one
   * entry for each one it adds.
   */
  private List<Integer> volumes = new ArrayList<>();
  // 刻度宽度
  float WIDTH = 108f;
  // 刻度高度
  float HEIGHT = 27f;
  // 高度上划分的刻度数
  float MaxLevel = 9f;
  // 刻度间距单位
  float dpWidth = 0;
  // 画笔宽度，同时作为纵向的缩放系数
  float dpMinLength = 0;

  public VolumeView(Context context) {
    super(context);
    init(context);
  }

  public VolumeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public VolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void initPaint() {
    paint = new Paint();
    paint.setColor(Color.WHITE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(dpMinLength);

    redPaint = new Paint();
    redPaint.setColor(Color.RED);
    paint.setStrokeWidth(dpMinLength);
  }

  /**
   * Bars step 2 * WIDTH / 60 dp apart, so 30 bars span WIDTH dp (30 * 3.6dp = 108dp). Registering
   * in onAttachedToWindow pairs with the unregister in onDetachedFromWindow.
   */
  public void init(Context context) {
    // 宽度按60等分
    dpWidth = Utils.dip2px(context, WIDTH / 60);
    // dpMinLength is the pixel size of 1dp, and onDraw multiplies its dp-based Y values by it.
    dpMinLength = Utils.dip2px(context, 1);

    for (int i = 0; i < 30; i++) {
      volumes.add(0);
    }

    initPaint();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    EventBus.getDefault().unregister(this);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // 竖直中心轴
    float equatorHeight = HEIGHT / 2;
    // 刻度的起点的X轴坐标
    int startX = 0;

    for (int i = 0; i < volumes.size(); i++) {
      // 刻度的长度，至少为一个刻度
      int weight = volumes.get(i) + 1;
      // Each level step adds HEIGHT / MaxLevel = 3dp on each side of the 13.5dp middle. Level 2
      // gives weight 3, so the bar runs from 4.5dp to 22.5dp before scaling to pixels.
      float drawPointStartY = equatorHeight - (HEIGHT / MaxLevel) * weight;
      float drawPointStopY = equatorHeight + (HEIGHT / MaxLevel) * weight;

      canvas.drawLine(startX, drawPointStartY * dpMinLength, startX, drawPointStopY * dpMinLength, paint);
      // The int cast is applied after every step, so each X is the previous X plus 2 * dpWidth,
      // rounded down.
      startX = (int) (startX + dpWidth * 2);
    }
  }

  @Subscribe
  public void onEventMainThread(Volume volume) {
    // Level -1 is the reset signal posted when recording starts, stops or is too short. Any other
    // level drops the oldest entry and appends level / 2, so 10 becomes 5.
    if (volume.level == -1) {
      volumes.clear();
      for (int i = 0; i < 30; i++) {
        volumes.add(0);
      }
    } else {
      volumes.remove(0);
      volumes.add(volume.level / 2);
    }
    invalidate();
  }
}
