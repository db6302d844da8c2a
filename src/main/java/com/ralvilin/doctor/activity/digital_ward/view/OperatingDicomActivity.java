/*
 * Shows one DICOM image, whose path and starting mode come from the launching intent's "data"
 * bundle, and lets the user either adjust the gray window or measure between two draggable
 * markers. onCreate binds the views, loads the file through loadDicom and then calls
 * switchToolMode, which picks the adjust layout for operationType 1 and the measuring layout for
 * any other value. In measuring, enterPointMode resets the marker state, and handlePointClick is
 * pressed twice: each press stores a marker's screen position converted into image coordinates,
 * and the second press also hands both marker centres to the image view and zooms in.
 * refreshPointPositions maps the stored image coordinates back to the screen, and saving renders
 * the main layout to a JPEG on a worker thread that reports back through saveHandler.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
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
import com.ralvilin.doctor.activity.digital_ward.view.dialog.DcmParseErrorDialogActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.utils.DensityUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 操作DICOM文件的Activity
 *
 */
public class OperatingDicomActivity extends BaseActivity implements View.OnClickListener {

    private DICOMImageViewMec imageView;
    private String dicomPath;
    private int operationType;
    private DICOMViewerData viewerData = null;
    private ImageButton backButton;
    private Button adjustButton;
    private Button measuringButton;
    private Button saveButton;
    private TextView textLabel;
    private TextView operText;
    private LinearLayout guideLayout;
    private Button resetButton;
    private Button pointButton;
    private TextView scaleText;
    private RelativeLayout dcmMainLayout;
    private RelativeLayout buttonsLayout;
    private RelativeLayout saveLayout;
    private RelativeLayout pointLayout;
    private RelativeLayout secondPointLayout;
    private ImageView pointImage;
    private ImageView pointImageBg;
    private ImageView secondPointImageView;
    private ImageView secondPointImageBg;
    /**
     * Screen X/Y of the first marker, taken at the first click in the activity's life and never
     * reset; each later enterPointMode moves both markers back to it once layout completes.
     */
    private float[] initialFirstPointPos;
    /**
     * Top-left of the first marker in image coordinates, found through the inverted image matrix;
     * it stays null until the layout pass that follows the first click.
     */
    private float[] firstPointImage;
    /**
     * Same as firstPointImage for the second marker, set in the layout pass that follows the
     * second click.
     */
    private float[] secondPointCoords;
    /**
     * Static so that the static showWindowValues can reach it; it holds the text view of whichever
     * instance ran onCreate last.
     */
    private static TextView windowValueText;
    private TextView measuringValueText;
    /**
     * Taken from preferences in onCreate; while true, the first switch into adjust mode shows the
     * guide and then clears it.
     */
    private boolean isFirstAdjust;
    /**
     * Image view scale captured when the first point is clicked; refreshPointPositions measures
     * zoom changes against it.
     */
    private float firstScaleFactor;
    private float secondScaleFactor;
    /**
     * True from enterPointMode until the first click, so it tells the point button which marker
     * the next press fixes.
     */
    private boolean awaitingFirstPoint;
    /**
     * Set after the second click; it blocks further point clicks in onClick and turns on redrawing
     * of the measurement in refreshPointPositions.
     */
    private boolean measuringActive;
    /**
     * Written by the save thread before it posts its message; the handler treats an empty value as
     * a failed save even when the message is 0.
     */
    private String savedPath = "";

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dicom_oprating;
    }

    private static Logger LOG = LoggerFactory.getLogger(OperatingDicomActivity.class);

    /**
     * 显示影像当前窗宽窗位
     */
    public static void showWindowValues(int windowCenter, int windowWidth) {
        // Formats the txt_win_center string with the centre first and then the width, and does
        // nothing until a view has been bound; it logs exceptions instead of throwing them.
        try {
            if (windowValueText != null) {
                windowValueText.setText(String.format(App.getInstance().getString(R.string.txt_win_center), windowCenter, windowWidth));
            }
        } catch (Exception e) {
            LOG.error("Exception", e);
        }
    }

    // 接收处理保存结果
    @SuppressLint("HandlerLeak")
    private Handler saveHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 0 && savedPath.length() > 0) {
                Toast.makeText(OperatingDicomActivity.this, String.format(getString(R.string.tips_save_in_path), savedPath), Toast.LENGTH_LONG).show();
                imageView.fitIn();
                enterPointMode();
            } else {
                Toast.makeText(OperatingDicomActivity.this, getString(R.string.tips_save_error), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 保存视图为图片
     *
     * @param view
     */
    private void saveViewAsImage(final View view) {
        // The snapshot is drawn on the calling thread, but file work runs on a new thread, and the
        // outcome comes back as message 0 or 1 through saveHandler, so the toast and view calls
        // happen on the handler's thread.
        LOG.debug("Save result.");
        if (view == null) {
            LOG.debug("View is null.");
            saveHandler.sendEmptyMessage(1);
            return;
        }

        // Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
        // out.
        final Bitmap viewMap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(viewMap));

        new Thread() {

            public void run() {
                FileOutputStream out;
                try {
                    // If the directory cannot be created, the failure shows up when the stream
                    // opens as FileNotFoundException, and that path sends message 1.
                    File measuringDir = new File(Environment.getExternalStorageDirectory() + "//ml_home/measuring/");
                    // 创建目录
                    if (!measuringDir.exists()) {
                        measuringDir.mkdirs();
                    }

                    // The name is the current time in milliseconds, so each save gets its own file
                    // unless two saves fall in the same millisecond.
                    savedPath = measuringDir.getPath() + "/" + System.currentTimeMillis() + ".jpg";
                    File file = new File(savedPath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    out = new FileOutputStream(file);
                    // 保存为 JPEG 格式
                    boolean result = viewMap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    LOG.debug("Save result: {}.", result);
                    if (result == true) {
                        saveHandler.sendEmptyMessage(0);
                    } else {
                        saveHandler.sendEmptyMessage(1);
                    }
                } catch (FileNotFoundException e) {
                    LOG.error("Save result FileNotFoundException.", e);
                    saveHandler.sendEmptyMessage(1);
                } catch (IOException e) {
                    LOG.error("Save result IOException.", e);
                    saveHandler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    /**
     * 加载Dicom文件
     *
     * @param dcmPath Dicom路径
     */
    private void loadDicom(String dcmPath) {
        // Copies the image's own window width and centre into viewerData and into the view, both
        // as the current gray window and as the first window, then displays the centre with the
        // width.
        try {
            imageView.setDcmPath(dcmPath);
            imageView.setImage(DicomUtils.getImage(dcmPath, true, null, null));
            imageView.getImage().getMax();

            viewerData.setWindowWidth(imageView.getImage().getWindowWidth());
            viewerData.setWindowCenter(imageView.getImage().getWindowCenter());

            imageView.setGrayWindowWidth(imageView.getImage().getWindowWidth());
            imageView.setGrayWindowCenter(imageView.getImage().getWindowCenter());

            imageView.setFirstWindowWidth(imageView.getImage().getWindowWidth());
            imageView.setFirstWindowCenter(imageView.getImage().getWindowCenter());
            showWindowValues(imageView.getGrayWindowCenter(), imageView.getFirstWindowWidth());

            // 延迟绘制并适配显示
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.draw();
                    imageView.fitIn();

                }
            }, 100L);
        } catch (Exception e) {
            // Any load failure opens the error dialog, returns RESULT_OK with the original intent
            // and finishes; onCreate checks isFinishing so switchToolMode never reads a missing
            // image.
            LOG.error("Exception.", e);
            startActivity(new Intent(this, DcmParseErrorDialogActivity.class));
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * 切换操作模式
     */
    private void switchToolMode() {
        // Mode 1 is adjust and any other value is measuring, so the type from the intent and the
        // two tab buttons share this one switch.
        if (operationType == 1) {
            // The guide opens by itself only on the first adjust switch of this instance, and only
            // when the preference was still unset at onCreate.
            if (isFirstAdjust) {
                guideLayout.setVisibility(View.VISIBLE);
                isFirstAdjust = false;
            }

            adjustButton.setBackgroundResource(R.drawable.btn_touch_style_border_2a2f33_not_right);
            measuringButton.setBackgroundResource(R.drawable.btn_touch_style_border_gray_not_left);
            viewerData.setToolMode((short) 1);
            resetButton.setVisibility(View.VISIBLE);
            windowValueText.setVisibility(View.VISIBLE);
            measuringValueText.setVisibility(View.INVISIBLE);
            pointButton.setVisibility(View.GONE);
            pointLayout.setVisibility(View.GONE);
            secondPointLayout.setVisibility(View.GONE);
            operText.setVisibility(View.VISIBLE);
            scaleText.setVisibility(View.GONE);
            saveLayout.setVisibility(View.GONE);
            // Leaving measuring mode drops any drawn measurement, and the marker layouts are
            // hidden just above.
            imageView.clearMesurePoint();

            // Window buttons stay visible only if the image allows window changes; otherwise the
            // value text changes to the can-not-window message.
            if (imageView.getImage().isCanChangeWindow() || windowValueText == null) {
                buttonsLayout.setVisibility(View.VISIBLE);
            } else {
                windowValueText.setText(getString(R.string.txt_can_not_window));
                buttonsLayout.setVisibility(View.GONE);
            }
        } else {
            // An image with no scale cannot be measured: the message is shown and the markers
            // hidden, and point mode is never entered, so point state stays as it was.
            if (imageView.getImage().getScale() == null && measuringValueText != null) {
                measuringValueText.setText(getString(R.string.txt_can_not_measure));
                windowValueText.setVisibility(View.INVISIBLE);
                measuringValueText.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.GONE);
                pointLayout.setVisibility(View.GONE);
                secondPointLayout.setVisibility(View.GONE);
                adjustButton.setBackgroundResource(
                        R.drawable.btn_touch_style_border_gray_not_right);
                measuringButton.setBackgroundResource(
                        R.drawable.btn_touch_style_border_2a2f33_not_left);
            } else {
                buttonsLayout.setVisibility(View.VISIBLE);
                enterPointMode();
            }
        }
    }

    /**
     * 进入测量模式
     */
    private void enterPointMode() {
        // Clears both stored points and any drawn measurement so that the next point click starts
        // a new pair.
        awaitingFirstPoint = true;
        measuringActive = false;

        firstPointImage = null;
        secondPointCoords = null;
        imageView.clearMesurePoint();
        pointButton.setText(getString(R.string.btn_click_one_point));

        RelativeLayout.LayoutParams pointParams = (RelativeLayout.LayoutParams) pointImage.getLayoutParams();
        // A 50 dp bottom margin is the waiting state; a click sets it to 25 dp, and because this
        // change triggers a new layout, the marker is repositioned in the listener below.
        pointParams.setMargins(0, 0, 0, DensityUtils.dip2px(this, 50.0F));
        pointImage.setLayoutParams(pointParams);
        pointImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @TargetApi(16)
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so it runs only once per call;
                // removeOnGlobalLayoutListener needs API 16, hence the annotation.
                pointImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (initialFirstPointPos != null) {
                    pointLayout.setX(initialFirstPointPos[0]);
                    pointLayout.setY(initialFirstPointPos[1]);
                }
            }
        });
        RelativeLayout.LayoutParams pointParams2 = (RelativeLayout.LayoutParams) secondPointImageView.getLayoutParams();
        pointParams2.setMargins(0, 0, 0, DensityUtils.dip2px(this, 50.0F));
        secondPointImageView.setLayoutParams(pointParams2);
        secondPointImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @TargetApi(16)
            @Override
            public void onGlobalLayout() {
                secondPointImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (initialFirstPointPos != null) {
                    secondPointLayout.setX(initialFirstPointPos[0]);
                    secondPointLayout.setY(initialFirstPointPos[1]);
                }
                // The second marker starts at the same spot as the first but stays hidden until
                // the first click makes it visible.
                secondPointLayout.setVisibility(View.GONE);
            }
        });


        adjustButton.setBackgroundResource(R.drawable.btn_touch_style_border_gray_not_right);
        measuringButton.setBackgroundResource(
                R.drawable.btn_touch_style_border_2a2f33_not_left);
        // Tool mode 4 is the measuring mode given to viewerData, while adjust uses 1.
        viewerData.setToolMode((short) 4);
        resetButton.setVisibility(View.GONE);
        windowValueText.setVisibility(View.INVISIBLE);
        measuringValueText.setVisibility(View.GONE);
        pointButton.setVisibility(View.VISIBLE);
        pointLayout.setVisibility(View.VISIBLE);
        saveLayout.setVisibility(View.GONE);
        operText.setVisibility(View.GONE);
        scaleText.setVisibility(View.VISIBLE);
    }

    /**
     * 处理标点按钮点击
     */
    private void handlePointClick() {
        LOG.debug("Click point.First status is {}.", awaitingFirstPoint);
        // The first press fixes marker one and shows marker two; the second press fixes marker
        // two, draws the measurement and zooms.
        if (awaitingFirstPoint) {
            // Only the first click ever recorded becomes the restore position, so later rounds
            // return to the same starting spot.
            if (initialFirstPointPos == null) {
                initialFirstPointPos = new float[] {pointLayout.getX(), pointLayout.getY()};
            }
            awaitingFirstPoint = false;
            RelativeLayout.LayoutParams pointParams = (RelativeLayout.LayoutParams) pointImage.getLayoutParams();
            pointParams.setMargins(0, 0, 0, DensityUtils.dip2px(this, 25.0F));
            pointImage.setLayoutParams(pointParams);
            pointImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @TargetApi(16)
                @Override
                public void onGlobalLayout() {
                    pointImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // These are the layout's top-left corner, not its centre; inverting the image
                    // matrix turns them into image coordinates that stay valid after later pans
                    // and zooms.
                    float firstPointPx = pointLayout.getX();
                    float firstPointPy = pointLayout.getY();
                    firstPointImage = new float[] {firstPointPx, firstPointPy};
                    Matrix imageMatrix = new Matrix();
                    imageView.getImageMatrix().invert(imageMatrix);
                    imageMatrix.mapPoints(firstPointImage);
                    imageView.moveDistance();
                }
            });

            // Captured when the click happens, before the listener above runs on the next layout
            // pass.
            firstScaleFactor = imageView.getScaleFactor();
            pointButton.setText(getString(R.string.btn_click_two_point));
            secondPointLayout.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams pointParams = (RelativeLayout.LayoutParams) secondPointImageView.getLayoutParams();
            pointParams.setMargins(0, 0, 0, DensityUtils.dip2px(this, 25.0F));
            secondPointImageView.setLayoutParams(pointParams);
            secondPointImageView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @TargetApi(16)
                        @Override
                        public void onGlobalLayout() {
                            secondPointImageView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                            float secondPointPx = secondPointLayout.getX();
                            float secondPointPy = secondPointLayout.getY();
                            secondPointCoords = new float[] {secondPointPx, secondPointPy};
                            Matrix imageMatrix = new Matrix();
                            imageView.getImageMatrix().invert(imageMatrix);
                            imageMatrix.mapPoints(secondPointCoords);

                            // Marker centres are top-left plus half the size; getWidth()/2 is
                            // integer division, so a 41 px marker gives an offset of 20.
                            imageView.draw(pointLayout.getX() + pointLayout.getWidth() / 2,
                                    pointLayout.getY() + pointLayout.getHeight() / 2,
                                    secondPointPx + secondPointLayout.getWidth() / 2,
                                    secondPointPy + secondPointLayout.getHeight() / 2,
                                    measuringValueText);

                            float x1 = (pointLayout.getX() + pointLayout.getWidth() / 2);
                            float y1 = (pointLayout.getY() + pointLayout.getHeight() / 2);
                            float x2 = (secondPointLayout.getX() + secondPointLayout.getWidth() / 2);
                            float y2 = (secondPointLayout.getY() + secondPointLayout.getHeight() / 2);

                            float paddingX = Math.abs(x1 - x2);
                            float paddingY = Math.abs(y1 - y2);

                            // The larger share of the image covered by the distance between the
                            // centres sets the zoom. Example: a gap of 100 by 50 px on a 1000 by
                            // 800 px scaled image gives 0.1 and 0.0625, so 0.1 is used.
                            float widthScale = paddingX / imageView.getScaledImageWidth();
                            float heightScale = paddingY / imageView.getScaledImageHeight();

                            float scaleFactor = widthScale > heightScale ? widthScale : heightScale;

                            // With a 1.2 margin, 0.1 becomes 0.12, and with an initial scale of 1
                            // the result is 1/0.12 ≈ 8.33, which is above 4, so the scale is
                            // capped at 4. A 500 px gap gives 0.6, then 1.667, and ×0.8 gives
                            // 1.333. Two centres at the same spot divide by zero, which yields
                            // float Infinity and also lands on the cap.
                            scaleFactor *= 1.2f;

                            // 按两点间距计算缩放比例，最大为 4
                            scaleFactor = imageView.getInitScaleFactor() / scaleFactor;

                            if (scaleFactor <= 4f) {
                                scaleFactor *= 0.8f;
                                imageView.setScaleFactor(scaleFactor);
                            } else {
                                imageView.setScaleFactor(4f);
                            }

                            imageView.reDrawScale();

                           imageView.moveCenterXY();

                        }
                    });

            // Read before the listener's setScaleFactor runs, so it holds the scale from before
            // the measurement zoom.
            secondScaleFactor = imageView.getScaleFactor();
            pointButton.setVisibility(View.GONE);
            measuringActive = true;
            saveLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据当前缩放更新测量点位置
     */
    public void refreshPointPositions() {
        // Each stored point is mapped forward through the current image matrix and then shifted by
        // (current − clicked scale) × half the marker size ÷ clicked scale. Example: a 40 px
        // marker clicked at scale 2 and now at 3 shifts +10 px; at scale 1 it shifts −10 px.
        if (firstPointImage != null) {
            float firstScaleFactor2 = imageView.getScaleFactor();
            float x1 = 0f;
            float y1 = 0f;
            if (firstScaleFactor2 > firstScaleFactor) {
                x1 = Math.abs(firstScaleFactor2 - firstScaleFactor)
                        * (pointLayout.getWidth() / 2 / firstScaleFactor);
                y1 = Math.abs(firstScaleFactor2 - firstScaleFactor)
                        * (pointLayout.getHeight() / 2 / firstScaleFactor);
            } else if (firstScaleFactor2 < firstScaleFactor) {
                x1 = Math.abs(firstScaleFactor2 - firstScaleFactor)
                        * (-(pointLayout.getWidth() / 2 / firstScaleFactor));
                y1 = Math.abs(firstScaleFactor2 - firstScaleFactor)
                        * (-(pointLayout.getHeight() / 2 / firstScaleFactor));
            }

            float[] leftTopFirst = new float[] {firstPointImage[0], firstPointImage[1]};
            imageView.getImageMatrix().mapPoints(leftTopFirst);

            pointLayout.setX(leftTopFirst[0] + x1);
            pointLayout.setY(leftTopFirst[1] + y1);
        }

        if (secondPointCoords != null) {
            float secondScaleFactor2 = imageView.getScaleFactor();
            float x2 = 0f;
            float y2 = 0f;
            if (secondScaleFactor2 > secondScaleFactor) {
                x2 = Math.abs(secondScaleFactor2 - secondScaleFactor)
                        * (secondPointLayout.getWidth() / 2 / secondScaleFactor);
                y2 = Math.abs(secondScaleFactor2 - secondScaleFactor)
                        * (secondPointLayout.getHeight() / 2 / secondScaleFactor);
            } else if (secondScaleFactor2 < secondScaleFactor) {
                x2 = Math.abs(secondScaleFactor2 - secondScaleFactor)
                        * (-(secondPointLayout.getWidth() / 2 / secondScaleFactor));

                y2 = Math.abs(secondScaleFactor2 - secondScaleFactor)
                        * (-(secondPointLayout.getHeight() / 2 / secondScaleFactor));
            }
            float[] lefttoptwo = new float[] {secondPointCoords[0], secondPointCoords[1]};
            imageView.getImageMatrix().mapPoints(lefttoptwo);

            secondPointLayout.setX(lefttoptwo[0] + x2);
            secondPointLayout.setY(lefttoptwo[1] + y2);
        }

        // Only after the second click is there a pair to redraw; before that, only the markers
        // move.
        if (measuringActive) {
            imageView.draw(pointLayout.getX() + pointLayout.getWidth() / 2,
                    pointLayout.getY() + pointLayout.getHeight() / 2,
                    secondPointLayout.getX() + secondPointLayout.getWidth() / 2,
                    secondPointLayout.getY() + secondPointLayout.getHeight() / 2,
                    measuringValueText);
        }
    }

    /**
     * 获取影像主布局
     *
     * @return 影像主布局
     */
    public RelativeLayout initPresenter() {
        return dcmMainLayout;
    }

    /**
     * 获取第一个测量点的布局
     *
     * @return 第一个测量点布局
     */
    public RelativeLayout detachPresenter() {
        return pointLayout;
    }

    /**
     * 获取第二个测量点的布局
     *
     * @return 第二个测量点布局
     */
    public RelativeLayout getSecondPointLayout() {
        return secondPointLayout;
    }

    @Override
    public void onClick(View v) {
        // Every click, handled or not, ends with the main layout being invalidated below.
        switch (v.getId()) {
            case R.id.imgBtnBack:
                LOG.debug("On click return.");
                this.finish();
                break;
            case R.id.btnAdjust:
                operationType = 1;
                switchToolMode();
                break;
            case R.id.btnMeasuring:
                operationType = 2;
                switchToolMode();
                break;
            case R.id.btnSave:
                // Before the snapshot, the zoom drops to 70 % of the initial scale; the capture
                // follows straight after reDrawScale on this same thread.
                imageView.setScaleFactor(imageView.getInitScaleFactor() * 0.7f);
                imageView.reDrawScale();
                saveViewAsImage(dcmMainLayout);
                break;
            case R.id.txtText:
                enterPointMode();
                break;
            case R.id.txtOper:
                guideLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.imgGuide:
                guideLayout.setVisibility(View.GONE);
                break;
            case R.id.btnReset:
                imageView.reset();
                break;
            case R.id.btnPoint:
                // Once both points are set, the point button does nothing until enterPointMode
                // clears measuringActive.
                if (!measuringActive) {
                    handlePointClick();
                }
                break;
            default:
                break;
        }

        if (dcmMainLayout != null) {
            dcmMainLayout.invalidate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getBundleExtra("data");

        // Without the bundle, no view is bound and nothing loads; the key handler then reads a
        // null guideLayout.
        if (bundle != null) {
            dicomPath = bundle.getString("path");
            operationType = bundle.getInt("type");

            imageView = (DICOMImageViewMec) findViewById(R.id.divPicture);
            viewerData = new DICOMViewerData();
            imageView.setDICOMViewerData(viewerData);
            imageView.setActivity(this);

            backButton = (ImageButton) findViewById(R.id.imgBtnBack);
            backButton.setOnClickListener(this);
            adjustButton = (Button) findViewById(R.id.btnAdjust);
            adjustButton.setOnClickListener(this);
            measuringButton = (Button) findViewById(R.id.btnMeasuring);
            measuringButton.setOnClickListener(this);
            saveLayout = (RelativeLayout) findViewById(R.id.rlSave);
            saveButton = (Button) findViewById(R.id.btnSave);
            saveButton.setOnClickListener(this);
            buttonsLayout = (RelativeLayout) findViewById(R.id.rlBtns);
            textLabel = (TextView) findViewById(R.id.txtText);
            textLabel.setOnClickListener(this);
            operText = (TextView) findViewById(R.id.txtOper);
            operText.setOnClickListener(this);
            guideLayout = (LinearLayout) findViewById(R.id.imgGuide);
            guideLayout.setOnClickListener(this);
            resetButton = (Button) findViewById(R.id.btnReset);
            resetButton.setOnClickListener(this);

            pointButton = (Button) findViewById(R.id.btnPoint);
            pointButton.setOnClickListener(this);
            scaleText = (TextView) findViewById(R.id.txtScale);
            dcmMainLayout = (RelativeLayout) findViewById(R.id.rlDcmMain);
            pointLayout = (RelativeLayout) findViewById(R.id.rlPoint);
            pointImage = (ImageView) findViewById(R.id.imgPoint);
            pointImageBg = (ImageView) findViewById(R.id.imgPointBg);
            secondPointLayout = (RelativeLayout) findViewById(R.id.rlSecondPoint);
            secondPointImageView = (ImageView) findViewById(R.id.imgSecondPoint);
            secondPointImageBg = (ImageView) findViewById(R.id.imgSecondPointBg);
            windowValueText = (TextView) findViewById(R.id.txtWindowValues);
            measuringValueText = (TextView) findViewById(R.id.txtMeasuringValues);
            SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
            // The preference is set to false right away, so the guide opens by itself only in the
            // first session that reaches adjust mode.
            isFirstAdjust = sp.getBoolean("IS_ADJUST_FIRST", true);
            if (isFirstAdjust == true) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("IS_ADJUST_FIRST", false);
                editor.apply();
            }

            // The DICOM image must be loaded before switchToolMode, which reads getImage(); a file
            // that fails to load finishes the screen.
            loadDicom(dicomPath);

            if (!isFinishing()) {
                switchToolMode();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open guide and only otherwise finishes; either way the key is
        // consumed.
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

    /**
     * 获取第一个测量点的图像坐标
     */
    public float[] getFirstPointImage() {
        // Returns the stored array itself, not a copy, so a caller that changes it moves the first
        // marker at the next refresh; it is null before the first point is fixed.
        return firstPointImage;
    }

    /**
     * 获得缩放指示对象
     */
    public TextView getScaleText() {
        return scaleText;
    }

}
