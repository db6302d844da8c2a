/*
 * Shows one DICOM image, whose path and mode come from the "data" bundle of the launching intent,
 * and lets the user either adjust the grey window (tool mode 1) or measure a distance between two
 * draggable markers (tool mode 4). onCreate binds the views, loads the image through loadDicom,
 * then refreshToolState picks the controls for operationType; the buttons in onClick change
 * operationType and call refreshToolState again. In measuring, handlePointClick turns each
 * marker's screen position into image coordinates with the inverse of the view's image matrix, and
 * redrawMeasurements maps them back whenever the view changes. Save draws dcmMainLayout into a
 * bitmap, writes it as a JPEG on a background thread and reports back through saveHandler.
 */
package com.ralvilin.doctor.activity.consultation_info.view.dicom;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import be.ac.valtevel.lisa.idot.android.dicomviewer.data.DICOMViewerData;
import be.ac.valtevel.lisa.idot.android.dicomviewer.view.DICOMImageViewMec;

import com.garlatro.library.utils.DicomUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.dialog.DcmParseErrorDialogActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.utils.Utils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperatingDicomActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so the static updateWindowValues can log too; getLogger hands this same instance to
     * the base class.
     */
    private static Logger logger = LoggerFactory.getLogger(OperatingDicomActivity.class);

    private DICOMImageViewMec dicomImageView;
    private ImageButton btnBack;
    private Button btnAdjust, btnMeasuring, btnReset, btnSave, btnPoint;
    private RelativeLayout saveLayout;
    private RelativeLayout dcmMainLayout, pointLayout, secondPointLayout;
    private ImageView pointImage, pointImageBg, secondPointImage, secondPointImageBg;
    private RelativeLayout btnsLayout;
    private TextView operHintText, scaleText, txtText;
    private LinearLayout guideLayout;
    /**
     * Read from the "user_info" preferences and true only on the very first open, because onCreate
     * writes the flag back as false at once; refreshToolState shows the guide while it is true,
     * then clears it.
     */
    private boolean firstAdjust;
    private DICOMViewerData viewerData = null;
    private String dicomPath;
    /**
     * 1 selects window adjustment; refreshToolState treats every other value as measuring, so a
     * missing "type" extra (read as 0) opens in measuring.
     */
    private int operationType;
    /**
     * Static so the static updateWindowValues can reach it without an activity reference;
     * releaseResources sets it back to null.
     */
    private static TextView windowValueText;
    private TextView measuringValueText;
    /**
     * True from a reset until the first marker is placed; handlePointClick uses it to tell the
     * first tap from the second.
     */
    private boolean awaitingFirstPoint;
    /**
     * Becomes true once the second marker is placed; from then on onClick ignores btnPoint and
     * redrawMeasurements also redraws the measuring line.
     */
    private boolean awaitingSecondPoint;
    /**
     * Image-space coordinates of each marker's top-left corner, found through the inverted image
     * matrix; null until that marker is placed and again after resetMeasuringPoints.
     */
    private float[] firstPointCoords;
    private float[] secondPointCoords;
    /**
     * Zoom factor read when each marker was tapped; redrawMeasurements offsets the marker by how
     * far the current zoom differs from it.
     */
    private float firstPointScale;
    private float secondPointScale;
    /**
     * Screen position of the first marker before its first placement, captured once and never
     * cleared, so every reset can put both markers back there.
     */
    private float[] initialPointCoords;
    /**
     * Written on the save thread just before the JPEG is compressed and read by saveHandler on the
     * thread that made the handler; it stays empty until a save has been attempted.
     */
    private String savedImagePath = "";
    /**
     * Message 0 means the JPEG was written and 1 means failure. A 0 that arrives while
     * savedImagePath is empty is shown as an error. On success the image is fitted back to the
     * screen and measuring starts over.
     */
    private Handler saveHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 0 && savedImagePath.length() > 0) {
                Toast.makeText(OperatingDicomActivity.this,
                        String.format(getString(R.string.tips_save_in_path), savedImagePath), Toast.LENGTH_LONG)
                        .show();
                dicomImageView.fitIn();
                resetMeasuringPoints();
            } else {
                Toast.makeText(OperatingDicomActivity.this, getString(R.string.tips_save_error), Toast.LENGTH_SHORT)
                        .show();

            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dicom_oprating;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * 释放资源
     */
    @Override
    protected void releaseResources() {
        // Clears the image view first, while the reference is still set, then drops every view
        // reference; the static windowValueText is nulled so it no longer holds this screen's
        // view.
        if (dicomImageView != null) {
            dicomImageView.clear();
            dicomImageView = null;
        }
        viewerData = null;
        btnBack = null;
        btnAdjust = null;
        btnMeasuring = null;
        btnReset = null;
        windowValueText = null;
        measuringValueText = null;
        btnSave = null;
        operHintText = null;
        guideLayout = null;
        scaleText = null;
        if (dcmMainLayout != null) {
            dcmMainLayout.removeAllViews();
            dcmMainLayout = null;
        }
        if (pointLayout != null) {
            pointLayout.removeAllViews();
            pointLayout = null;
        }
        pointImage = null;
        pointImageBg = null;
        if (secondPointLayout != null) {
            secondPointLayout.removeAllViews();
            secondPointLayout = null;
        }
        secondPointImage = null;
        secondPointImageBg = null;
        if (btnsLayout != null) {
            btnsLayout.removeAllViews();
            btnsLayout = null;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the "data" bundle nothing below runs: no view is bound and no image is loaded.
        Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null) {
            dicomPath = bundle.getString("path");
            operationType = bundle.getInt("type");
            // The viewer data object is attached to the image view before any image is loaded into
            // it by loadDicom.
            this.dicomImageView = (DICOMImageViewMec) findViewById(R.id.divPicture);
            viewerData = new DICOMViewerData();
            // Link between our views and the data to be handled
            this.dicomImageView.setDICOMViewerData(viewerData);
            this.dicomImageView.setActivity(this);
            btnBack = (ImageButton) this.findViewById(R.id.imgBtnBack);
            btnBack.setOnClickListener(this);
            btnAdjust = (Button) this.findViewById(R.id.btnAdjust);
            btnAdjust.setOnClickListener(this);
            btnMeasuring = (Button) this.findViewById(R.id.btnMeasuring);
            btnMeasuring.setOnClickListener(this);
            saveLayout = (RelativeLayout) this.findViewById(R.id.rlSave);
            btnSave = (Button) this.findViewById(R.id.btnSave);
            btnSave.setOnClickListener(this);
            btnsLayout = (RelativeLayout) this.findViewById(R.id.rlBtns);
            txtText = (TextView) this.findViewById(R.id.txtText);
            txtText.setOnClickListener(this);
            operHintText = (TextView) this.findViewById(R.id.txtOper);
            operHintText.setOnClickListener(this);
            guideLayout = (LinearLayout) this.findViewById(R.id.imgGuide);
            guideLayout.setOnClickListener(this);
            btnReset = (Button) this.findViewById(R.id.btnReset);
            btnReset.setOnClickListener(this);
            btnPoint = (Button) this.findViewById(R.id.btnPoint);
            btnPoint.setOnClickListener(this);
            scaleText = (TextView) this.findViewById(R.id.txtScale);

            dcmMainLayout = (RelativeLayout) this.findViewById(R.id.rlDcmMain);
            pointLayout = (RelativeLayout) this.findViewById(R.id.rlPoint);
            pointImage = (ImageView) this.findViewById(R.id.imgPoint);
            pointImageBg = (ImageView) this.findViewById(R.id.imgPointBg);
            secondPointLayout = (RelativeLayout) this.findViewById(R.id.rlSecondPoint);
            secondPointImage = (ImageView) this.findViewById(R.id.imgSecondPoint);
            secondPointImageBg = (ImageView) this.findViewById(R.id.imgSecondPointBg);

            windowValueText = (TextView) this.findViewById(R.id.txtWindowValues);
            measuringValueText = (TextView) this.findViewById(R.id.txtMeasuringValues);

            // 是否第一次使用DICOM调整
            SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
            // The default of true means a missing key counts as a first use; apply writes the
            // false value asynchronously.
            firstAdjust = sp.getBoolean("IS_ADJUST_FIRST", true);
            if (firstAdjust) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("IS_ADJUST_FIRST", false);
                editor.apply();
            }
            // The image must be loaded before refreshToolState, which reads it to decide whether
            // windowing or measuring is possible; a file that fails to load finishes the screen.
            loadDicom(dicomPath);
            // loadDicom calls finish() when the file cannot be parsed; refreshToolState reads the
            // image and must not run on a finishing screen.
            if (!isFinishing()) {
                refreshToolState();
            }
        }
    }

    /**
     * 更新DICOM窗值
     *
     * @param center 窗位
     * @param width  窗宽
     */
    public static void updateWindowValues(int center, int width) {
        // Formats through the application context because the method is static; the window centre
        // comes before the width in the format arguments, and any exception is only logged.
        try {
            if (windowValueText != null) {
                windowValueText.setText(String.format(
                        App.getInstance().getString(R.string.txt_win_center), center, width));
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * 保存截图
     */
    private void saveScreenshot(final View v) {
        logger.debug("Save result.");
        // A null view is reported as a failed save through message 1, just like an I/O error.
        if (v == null) {
            logger.debug("View is null.");
            saveHandler.sendEmptyMessage(1);
            return;
        }
        // The view is drawn into an ARGB_8888 bitmap of its own size on the calling thread; only
        // the file writing below moves to the background thread.
        final Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        final Thread saveThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Images go into a measuring folder on external storage, named by the current
                    // time in milliseconds, e.g. ".../measuring/<millis>.jpg".
                    File filePath = new File(Environment.getExternalStorageDirectory() + "//ml_home/measuring/");
                    if (!filePath.exists()) {
                        filePath.mkdir();
                    }
                    savedImagePath = filePath.getPath() + "/" +
                            System.currentTimeMillis() + ".jpg";
                    File file = new File(savedImagePath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream os = new FileOutputStream(file);
                    // JPEG at quality 100; the boolean returned by compress decides between
                    // message 0 and message 1.
                    boolean saveResult = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    logger.debug("Save result: {}.", saveResult);
                    if (saveResult) {
                        saveHandler.sendEmptyMessage(0);
                    } else {
                        saveHandler.sendEmptyMessage(1);
                    }
                } catch (FileNotFoundException e) {
                    logger.error("Save result FileNotFoundException.", e);
                    saveHandler.sendEmptyMessage(1);
                } catch (IOException e) {
                    logger.error("Save result IOException.", e);
                    saveHandler.sendEmptyMessage(1);
                }
            }

        };
        saveThread.start();
    }

    private void loadDicom(String dicomPath1) {
        try {
            // The path is handed to the view as well as to DicomUtils.getImage; any exception in
            // this block falls to the catch below, which closes the screen.
            this.dicomImageView.setDcmPath(dicomPath1);
            this.dicomImageView.setImage(DicomUtils.getImage(dicomPath1, true, null, null));
            this.dicomImageView.getImage().getMax();
            // The image's own window width and centre are copied into three places: the viewer
            // data, the view's current grey window and the view's "first" window values.
            viewerData.setWindowWidth(dicomImageView.getImage().getWindowWidth());
            viewerData.setWindowCenter(dicomImageView.getImage().getWindowCenter());
            dicomImageView.setGrayWindowWidth(dicomImageView.getImage().getWindowWidth());
            dicomImageView.setGrayWindowCenter(dicomImageView.getImage().getWindowCenter());

            dicomImageView.setFirstWindowWidth(dicomImageView.getImage().getWindowWidth());
            dicomImageView.setFirstWindowCenter(dicomImageView.getImage().getWindowCenter());
            // Both values were just set from the image, so the label starts with the image's own
            // centre and width.
            updateWindowValues(dicomImageView.getGrayWindowCenter(), dicomImageView.getFirstWindowWidth());
            // 延时适应屏幕
            Handler handler = new Handler();
            // Drawing and fitting are posted 100 ms later on a Handler of the current thread, so
            // they run after onCreate has returned.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dicomImageView.draw();
                    dicomImageView.fitIn();
                }
            }, 100);
        } catch (Exception e) {
            logger.error("Exception.", e);
            // On failure the error dialog activity is opened, the caller gets RESULT_OK with this
            // screen's own intent, and the screen closes.
            Intent intent = new Intent(this, DcmParseErrorDialogActivity.class);
            startActivity(intent);

            setResult(RESULT_OK, getIntent());
            finish();

        }
    }

    /**
     * 根据当前操作类型切换调窗/测量界面
     */
    private void refreshToolState() {
        // Three cases: window mode when operationType is 1; a "cannot measure" message when the
        // image has no scale; otherwise measuring mode through resetMeasuringPoints.
        if (operationType == 1) {
            if (firstAdjust) {
                // The guide is shown at most once per screen, and only on the first use ever (see
                // firstAdjust).
                guideLayout.setVisibility(View.VISIBLE);
                firstAdjust = false;
            }
            btnAdjust.setBackgroundResource(R.drawable.btn_touch_style_border_2a2f33_not_right);
            btnMeasuring.setBackgroundResource(R.drawable.btn_touch_style_border_gray_not_left);
            // 调窗模式
            viewerData.setToolMode((short) 1);
            btnReset.setVisibility(View.VISIBLE);
            windowValueText.setVisibility(View.VISIBLE);
            measuringValueText.setVisibility(View.INVISIBLE);
            btnPoint.setVisibility(View.GONE);
            pointLayout.setVisibility(View.GONE);
            secondPointLayout.setVisibility(View.GONE);
            operHintText.setVisibility(View.VISIBLE);
            scaleText.setVisibility(View.GONE);
            saveLayout.setVisibility(View.GONE);
            // Any measuring line is removed from the view when switching to window mode.
            dicomImageView.clearMesurePoint();

            // Images that do not allow window changes keep the view but hide the button bar and
            // show a notice in place of the window values.
            if (!dicomImageView.getImage().isCanChangeWindow() && windowValueText != null) {
                // 不能够调窗的影像
                windowValueText.setText(getString(R.string.txt_can_not_window));
                btnsLayout.setVisibility(View.GONE);
            } else {
                btnsLayout.setVisibility(View.VISIBLE);
            }
        } else if (dicomImageView.getImage().getScale() == null && measuringValueText != null) {
            // 不能够测量的影像
            measuringValueText.setText(getString(R.string.txt_can_not_measure));
            windowValueText.setVisibility(View.INVISIBLE);
            measuringValueText.setVisibility(View.VISIBLE);
            btnsLayout.setVisibility(View.GONE);
            pointLayout.setVisibility(View.GONE);
            secondPointLayout.setVisibility(View.GONE);
            btnAdjust.setBackgroundResource(R.drawable.btn_touch_style_border_gray_not_right);
            btnMeasuring.setBackgroundResource(R.drawable.btn_touch_style_border_2a2f33_not_left);
        } else {
            // 显示第一个测量点
            btnsLayout.setVisibility(View.VISIBLE);
            resetMeasuringPoints();
        }
    }

    /**
     * 测量状态重置
     */
    private void resetMeasuringPoints() {
        // Puts the measuring state back to "waiting for the first point" and drops both stored
        // image points.
        awaitingFirstPoint = true;
        awaitingSecondPoint = false;
        firstPointCoords = null;
        secondPointCoords = null;
        dicomImageView.clearMesurePoint();
        btnPoint.setText(getString(R.string.btn_click_one_point));

        RelativeLayout.LayoutParams rsLayoutParams = (RelativeLayout.LayoutParams) pointImage.getLayoutParams();
        // A 50 dp bottom margin is the unplaced marker look; a tap changes it to 25 dp.
        rsLayoutParams.setMargins(0, 0, 0, Utils2.dpToPx(this, 50));
        pointImage.setLayoutParams(rsLayoutParams);
        // Runs once after the next layout pass and then removes itself (the removal call needs API
        // 16, hence TargetApi). It moves the marker back to its first start position; before the
        // first tap ever, initialPointCoords is null and the marker stays where the layout put it.
        pointImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {

                pointImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (initialPointCoords != null) {
                    pointLayout.setX(initialPointCoords[0]);
                    pointLayout.setY(initialPointCoords[1]);
                }
            }
        });
        rsLayoutParams = (RelativeLayout.LayoutParams) secondPointImage.getLayoutParams();
        rsLayoutParams.setMargins(0, 0, 0, Utils2.dpToPx(this, 50));
        secondPointImage.setLayoutParams(rsLayoutParams);
        secondPointImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {

                secondPointImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (initialPointCoords != null) {
                    secondPointLayout.setX(initialPointCoords[0]);
                    secondPointLayout.setY(initialPointCoords[1]);
                }
                // The second marker is hidden only after its layout pass has run; the first tap
                // makes it visible again.
                secondPointLayout.setVisibility(View.GONE);
            }
        });

        btnAdjust.setBackgroundResource(R.drawable.btn_touch_style_border_gray_not_right);
        btnMeasuring.setBackgroundResource(R.drawable.btn_touch_style_border_2a2f33_not_left);
        // 测量选点模式
        viewerData.setToolMode((short) 4);
        btnReset.setVisibility(View.GONE);
        windowValueText.setVisibility(View.INVISIBLE);
        measuringValueText.setVisibility(View.GONE);
        btnPoint.setVisibility(View.VISIBLE);
        pointLayout.setVisibility(View.VISIBLE);
        saveLayout.setVisibility(View.GONE);
        operHintText.setVisibility(View.GONE);
        scaleText.setVisibility(View.VISIBLE);
    }

    /**
     * 处理测量点击
     */
    private void handlePointClick() {
        logger.debug("Click point.First status is {}.", awaitingFirstPoint);
        if (awaitingFirstPoint) {
            // Taken only on the first tap ever, before the marker has moved from its layout
            // position, so that resets can return to it.
            if (initialPointCoords == null) {
                initialPointCoords = new float[]{pointLayout.getX(), pointLayout.getY()};
            }
            awaitingFirstPoint = false;

            RelativeLayout.LayoutParams rsLayoutParams = (RelativeLayout.LayoutParams) pointImage.getLayoutParams();
            // Shrinking the margin changes the layout. The listener below reads the marker
            // position only after that layout pass, maps the top-left corner into image space and
            // then moves the view.
            rsLayoutParams.setMargins(0, 0, 0, Utils2.dpToPx(this, 25));
            pointImage.setLayoutParams(rsLayoutParams);
            pointImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onGlobalLayout() {

                    pointImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    float x = pointLayout.getX();
                    float y = pointLayout.getY();
                    firstPointCoords = new float[]{x, y};
                    Matrix invert = new Matrix();
                    dicomImageView.getImageMatrix().invert(invert);
                    invert.mapPoints(firstPointCoords);
                    dicomImageView.moveDistance();
                }
            });
            // Read right away, before the posted layout listener runs, so it is the zoom at the
            // moment of the tap.
            firstPointScale = dicomImageView.getScaleFactor();
            btnPoint.setText(getString(R.string.btn_click_two_point));
            // Shows the second marker for dragging; the next tap goes to the else branch.
            secondPointLayout.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams rsLayoutParams = (RelativeLayout.LayoutParams) secondPointImage.getLayoutParams();
            rsLayoutParams.setMargins(0, 0, 0, Utils2.dpToPx(this, 25));
            secondPointImage.setLayoutParams(rsLayoutParams);
            secondPointImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onGlobalLayout() {

                    secondPointImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    float secondX, secondY, firstX, firstY;
                    secondX = secondPointLayout.getX();
                    secondY = secondPointLayout.getY();
                    secondPointCoords = new float[]{secondX, secondY};
                    Matrix invert = new Matrix();
                    dicomImageView.getImageMatrix().invert(invert);
                    invert.mapPoints(secondPointCoords);
                    // The line is drawn between the centres of the two markers in screen pixels,
                    // and its value is written into measuringValueText. getWidth()/2 is integer
                    // division, so a 45 px wide marker gives a 22 px offset.
                    dicomImageView.draw(pointLayout.getX() + pointLayout.getWidth() / 2, pointLayout.getY()
                            + pointLayout.getHeight() / 2, secondX + secondPointLayout.getWidth() / 2, secondY
                            + secondPointLayout.getHeight() / 2, measuringValueText);


                    firstX = pointLayout.getX() + pointLayout.getWidth() / 2;
                    firstY = pointLayout.getY() + pointLayout.getHeight() / 2;
                    secondX = secondPointLayout.getX() + secondPointLayout.getWidth() / 2;
                    secondY = secondPointLayout.getY() + secondPointLayout.getHeight() / 2;
                    // Zooms so the span between the points fills about 2/3 of the view. Example:
                    // centres 300 px apart in x and 100 px in y on a 600×800 scaled image give
                    // ratios 0.5 and 0.125. Then fScale is 0.5×1.2 = 0.6, and an initial scale of
                    // 1 gives 1.667 and a final 1.333.
                    float xDistance = Math.abs(firstX - secondX);
                    float yDistance = Math.abs(firstY - secondY);
                    float widthRatio = xDistance / dicomImageView.getScaledImageWidth();
                    float heightRatio = yDistance / dicomImageView.getScaledImageHeight();
                    float fScale = widthRatio > heightRatio ? widthRatio : heightRatio;
                    fScale *= 1.2f;
                    float newScale = dicomImageView.getInitScaleFactor() / fScale;
                    // Points very close together push newScale above 4, and it is then held at 4.
                    // Two identical points give fScale 0, a float division giving Infinity, which
                    // also lands on 4.
                    if (newScale <= 4) {
                        dicomImageView.setScaleFactor(newScale * 0.8f);
                    } else {
                        dicomImageView.setScaleFactor(4);
                    }
                    dicomImageView.reDrawScale();
                    dicomImageView.moveCenterXY();
                }
            });
            // Read before the listener above changes the zoom, so this is the scale the second
            // marker was placed at, not the zoomed one.
            secondPointScale = dicomImageView.getScaleFactor();
            btnPoint.setVisibility(View.GONE);
            // Locks point picking: onClick ignores further btnPoint taps until a reset, and Save
            // is now shown.
            awaitingSecondPoint = true;
            saveLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Recomputes both marker screen positions from their stored image coordinates through the
     * current image matrix. Each branch adds (current scale − placement scale) × halfSize /
     * placement scale, and the sign follows the direction of the zoom change. Example: a 40 px
     * marker placed at scale 2, now at scale 3, moves by 1 × 20/2 = 10 px in x.
     */
    public void redrawMeasurements() {
        float posX, posY;
        if (firstPointCoords != null) {
            float scale = dicomImageView.getScaleFactor();
            if (scale > firstPointScale) {
                double posIncX = pointLayout.getWidth() / 2 / firstPointScale;
                double posIncY = pointLayout.getHeight() / 2 / firstPointScale;
                posX = Math.abs(scale - firstPointScale) * (float) (posIncX);
                posY = Math.abs(scale - firstPointScale) * (float) (posIncY);
            } else if (scale < firstPointScale) {
                double posIncX = pointLayout.getWidth() / 2 / firstPointScale;
                double posIncY = pointLayout.getHeight() / 2 / firstPointScale;
                posX = Math.abs(scale - firstPointScale) * (float) (-(posIncX));
                posY = Math.abs(scale - firstPointScale) * (float) (-(posIncY));
            } else {
                posX = 0;
                posY = 0;
            }
            float[] pt = {firstPointCoords[0], firstPointCoords[1]};
            dicomImageView.getImageMatrix().mapPoints(pt);
            pointLayout.setX(posX + pt[0]);
            pointLayout.setY(posY + pt[1]);
        }
        if (secondPointCoords != null) {
            float scale = dicomImageView.getScaleFactor();
            if (scale > secondPointScale) {
                double posIncX = secondPointLayout.getWidth() / 2 / secondPointScale;
                double posIncY = secondPointLayout.getHeight() / 2 / secondPointScale;
                posX = Math.abs(scale - secondPointScale) * (float) (posIncX);
                posY = Math.abs(scale - secondPointScale) * (float) (posIncY);
            } else if (scale < secondPointScale) {
                double posIncX = secondPointLayout.getWidth() / 2 / secondPointScale;
                double posIncY = secondPointLayout.getHeight() / 2 / secondPointScale;
                posX = Math.abs(scale - secondPointScale) * (float) (-(posIncX));
                posY = Math.abs(scale - secondPointScale) * (float) (-(posIncY));
            } else {
                posX = 0;
                posY = 0;
            }
            float[] pt = {secondPointCoords[0], secondPointCoords[1]};
            dicomImageView.getImageMatrix().mapPoints(pt);
            secondPointLayout.setX(posX + pt[0]);
            secondPointLayout.setY(posY + pt[1]);
        }
        // The line is redrawn only once both points are placed, using the marker centres just
        // updated.
        if (awaitingSecondPoint) {
            dicomImageView.draw(pointLayout.getX() + pointLayout.getWidth() / 2, pointLayout.getY()
                    + pointLayout.getHeight() / 2, secondPointLayout.getX() + secondPointLayout.getWidth() / 2,
                    secondPointLayout.getY() + secondPointLayout.getHeight() / 2, measuringValueText);
        }
    }

    /**
     * Accessors return the live layouts and the stored first-point array itself, not copies.
     */
    public RelativeLayout getDcmMainLayout() {
        return dcmMainLayout;
    }

    public RelativeLayout getPointLayout() {
        return pointLayout;
    }

    public RelativeLayout getSecondPointLayout() {
        return secondPointLayout;
    }

    public float[] getFirstPointCoords() {
        return firstPointCoords;
    }

    public TextView getScaleText() {
        return scaleText;
    }

    @Override
    public void onClick(final View v) {

        // Every branch falls through to the invalidate below, so the main layout is redrawn after
        // any handled click.
        switch (v.getId()) {
            case R.id.imgBtnBack:
                logger.debug("On click return.");
                finish();
                break;

            case R.id.btnAdjust: // 调整的点击操作
                // Switching tools only sets operationType; refreshToolState does the view work.
                operationType = 1;
                refreshToolState();
                break;

            case R.id.btnMeasuring:
                operationType = 2;
                refreshToolState();
                break;
            case R.id.btnReset:
                UmengTracker.getInstance().onEvent(this, "click_oper_dicom_reset");
                EventTracker.getInstance().trackEvent(this, "DICOM调窗-复位");
                dicomImageView.reset();
                break;
            case R.id.btnSave:

                UmengTracker.getInstance().onEvent(this, "click_oper_dicom_save");
                EventTracker.getInstance().trackEvent(this, "DICOM测量-保存");

                // Zooms to 70% of the initial scale and redraws before capturing, so the saved
                // screenshot is taken at that zoom.
                dicomImageView.setScaleFactor(dicomImageView.getInitScaleFactor() * 0.70f);
                dicomImageView.reDrawScale();
                saveScreenshot(dcmMainLayout);
                break;

            case R.id.btnPoint:
                // Ignored once the second point is placed; only a reset ("measure again" or a
                // successful save) re-enables picking.
                if (!awaitingSecondPoint) {
                    handlePointClick();
                }
                break;
            case R.id.txtText:
                // Starts measuring over from the first point and tracks the event.
                resetMeasuringPoints();

                UmengTracker.getInstance().onEvent(this, "click_oper_dicom_again");
                EventTracker.getInstance().trackEvent(this, "DICOM测量-再测一次");
                break;
            case R.id.txtOper:
                // The hint text reopens the guide, and tapping the guide closes it.
                guideLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.imgGuide:
                guideLayout.setVisibility(View.GONE);
                break;
        }
        if (dcmMainLayout != null) {
            dcmMainLayout.invalidate();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the guide first if it is showing and otherwise finishes; either way the key
        // is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (guideLayout.getVisibility() == View.VISIBLE) {
                guideLayout.setVisibility(View.GONE);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
