/*
 * Shows one DICOM report taken from the static DicomActivity.selectedReport: its findings,
 * conclusion and checking time, plus one row per series with up to three thumbnail images.
 * onCreate reads the consultation id and subtitle from the intent's "data" bundle and fills the
 * text views. refreshUi then inflates the rows and queues one handler message per thumbnail. The
 * handler maps each message's "X,Y" position onto the flat thumbnailViews list and loads the URL
 * with Glide, queuing the message again on failure. Tapping a row stores its series in
 * selectedSeries and opens DicomImagePagerSingleActivity, and releaseResources drops queued
 * messages before nulling the views.
 */
package com.ralvilin.doctor.activity.consultation_info.view.dicom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.consultation_info.bean.dicom.DicomReportEntity;
import com.ralvilin.doctor.activity.consultation_info.bean.dicom.SeriesEntity;
import com.ralvilin.doctor.activity.consultation_info.bean.dicom.ThumbnailsEntity;
import com.ralvilin.doctor.activity.image_viewer.DicomImagePagerSingleActivity;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dicom report.
 */

public class DicomReportActivity extends BaseActivity {

    private static Logger logger = LoggerFactory.getLogger(DicomReportActivity.class);
    private String consultationId;
    private Ward consultationInfo;

    /**
     * Container that receives one inflated row per series; refreshUi empties it before adding rows
     * again.
     */
    private LinearLayout itemsLayout;

    private DicomReportEntity reportEntity;
    private List<SeriesEntity> seriesList;

    /**
     * Flat list holding three views per series in series order, so the Y-th view of series X sits
     * at X*3+Y; the handler depends on this layout.
     */
    private List<ImageView> thumbnailViews;

    private TextView seeInfoText, resultText, checkTimeText;
    private LinearLayout resultLayout;

    /**
     * Static so it outlives this instance; it is set from seriesList just before the pager
     * activity is started.
     */
    public static SeriesEntity selectedSeries;

    /**
     * One counter shared by every thumbnail load in this activity, not one per image; once it
     * reaches SessionManager.maxCacheSize, no failed load is queued again.
     */
    private int retryCount = 0;

    /**
     * Created on the thread that builds the activity, so queued messages run only after refreshUi
     * has returned and thumbnailViews holds the views of every series.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            Bundle b = msg.getData();
            if (b != null) {
                /**
                 * b.getString("position")格式X,Y
                 * X:序列项的位置索引
                 * Y:序列项下面的缩略图的位置索引
                 */
                final String p = b.getString("position");
                final String[] ps = p.split(",");
                int idx = Integer.parseInt(ps[0]);
                // Example: position "2,1" gives 1 + 2*3 = 7, the second view of the third row.
                int imgIdx = Integer.parseInt(ps[1]) + idx * 3;
                // Messages whose series index lies past the list are dropped without loading
                // anything.
                if (idx < seriesList.size()) {
                    final String url = b.getString("url");
                    try {
                        Glide.with(DicomReportActivity.this)
                                .load(url)
                                .placeholder(R.drawable.pictures_no)

                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .listener(new RequestListener<String, GlideDrawable>(){
                                    @Override
                                    public boolean onException(Exception exception, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        logger.error("Glide load error.", exception);
                                        // A failure sends the same position and URL as a new
                                        // message, so the load is tried again on a later pass of
                                        // the looper. Without network, or after the shared limit
                                        // is reached, the thumbnail is left as it is.
                                        if (Utils2.isNetworkOk(DicomReportActivity.this) && retryCount < SessionManager.maxCacheSize) {
                                            retryCount++;
                                            Bundle b = new Bundle();
                                            b.putString("position", p);
                                            b.putString("url", url);
                                            Message msg = new Message();
                                            msg.setData(b);
                                            handler.sendMessage(msg);
                                        }
                                        // Returning false leaves Glide to finish its own failure
                                        // handling on the target view.
                                        return false;
                                    }
                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        // Returning false lets Glide put the loaded drawable into
                                        // the view as usual.
                                        return false;
                                    }
                                })
                                .into(thumbnailViews.get(imgIdx));
                    } catch (Exception e) {
                        // Any failure while building the request, such as an index outside
                        // thumbnailViews, is logged, and that thumbnail keeps whatever it showed
                        // before.
                        e.printStackTrace();
                        logger.error("Exception", e);
                    }
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dicom_report;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void releaseResources() {
        logger.debug("Clear UI.");
        // Pending thumbnail and retry messages are removed first, so none of them runs after the
        // views and the list below are cleared.
        handler.removeCallbacksAndMessages(null);
        if (itemsLayout != null) {
            itemsLayout.removeAllViews();
            itemsLayout = null;
        }

        if (thumbnailViews != null) {
            thumbnailViews.clear();
            thumbnailViews = null;
        }

        consultationInfo = null;

        seeInfoText = null;
        resultText = null;
        checkTimeText = null;

        if (resultLayout != null) {
            resultLayout.removeAllViews();
            resultLayout = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBackButton();
        setActionBarTitle(getString(R.string.title_dicom));

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("data");
        // Everything below needs the "data" bundle; without it the screen keeps only the generic
        // title.
        if (bundle != null) {
            consultationId = bundle.getString("consultationId");
            String subtitle = bundle.getString("title");

            // Only the first matching consultation is read, and the subtitle is set only when at
            // least one is found.
            List<Ward> consultations = SessionManager.getDataManager().getDao().findByConsultationId(consultationId);
            if (consultations.size() > 0) {
                consultationInfo = consultations.get(0);
                String patientSex = consultationInfo.getPatientSex();
                if (consultationInfo.getPatientAge() != null && consultationInfo.getPatientAge().length() > 0) {
                    String patientAge = "  " + consultationInfo.getPatientAge();
                }
                setActionBarSubTitle(subtitle);
            }

            // The report arrives through DicomActivity's static field, not through the intent;
            // when that field is null, the activity closes at once.
            reportEntity = DicomActivity.selectedReport;

            if (reportEntity == null) {
                finish();
                return;
            }
            // The report's own title replaces the generic DICOM title set above.
            setActionBarTitle(reportEntity.getReportTitle());

            thumbnailViews = new ArrayList<>();
            seriesList = reportEntity.getSeries();

            seeInfoText = (TextView) findViewById(R.id.txtSeeinfo);
            seeInfoText.setText(reportEntity.getSeeInfo());

            resultText = (TextView) findViewById(R.id.txtResult);
            resultText.setText(reportEntity.getConclusion());

            checkTimeText = (TextView) findViewById(R.id.txtCheckTime);

            // The checking time is read as a time value and must be numeric text for parseLong.
            // Zero or less shows the unknown-time text.
            long time = Long.parseLong(reportEntity.getCheckingTime());
            if (time > 0) {
                checkTimeText.setText(Utils2.formatTimeMinute(time));
            } else {
                checkTimeText.setText(getString(R.string.txt_unKnow));
            }

            resultLayout = (LinearLayout) findViewById(R.id.llReportResult);
            // An absent or empty conclusion hides the whole result block, not just its text.
            if (reportEntity.getConclusion() == null || reportEntity.getConclusion().length() == 0) {
                resultLayout.setVisibility(View.GONE);
            }

            itemsLayout = (LinearLayout) findViewById(R.id.llItems);
            try {
                // Any exception while building the series rows is logged, and the header fields
                // filled above stay on screen.
                refreshUi();
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    }

    /**
     * Rebuilds the series rows from scratch. For each series it inflates a row, registers its
     * three thumbnail views, wires the click listener and queues one load message per thumbnail.
     * Clearing thumbnailViews first keeps the X*3+Y indexing aligned with the rows just built.
     */
    private void refreshUi() {
        logger.debug("Refresh UI.");
        itemsLayout.removeAllViews();
        thumbnailViews.clear();

        LayoutInflater inflater = getLayoutInflater();

        int i = 0;
        for (final SeriesEntity series : seriesList) {
            View view = inflater.inflate(R.layout.ml_dicom_report_item, null);

            TextView nameText = (TextView) view.findViewById(R.id.txtSeriesName);
            // Example: the second series with 12 images passes 2 and 12 to the format string.
            nameText.setText(String.format(getString(R.string.txt_seq_pic), i + 1, series.getImages().size()));

            ImageView thumbnail1 = (ImageView) view.findViewById(R.id.imgThumbnail1);
            ImageView thumbnail2 = (ImageView) view.findViewById(R.id.imgThumbnail2);
            ImageView thumbnail3 = (ImageView) view.findViewById(R.id.imgThumbnail3);

            thumbnailViews.add(thumbnail1);
            thumbnailViews.add(thumbnail2);
            thumbnailViews.add(thumbnail3);

            // Copied into a final local so each click listener keeps its own row index.
            final int position = i;
            /**
             * 获取一个序列项的item
             */
            LinearLayout llSeries = (LinearLayout) view.findViewById(R.id.llSeries);
            /**
             * 设置每个序列项目的点击监听事件
             */
            llSeries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.debug("On item click to open series.Position is {}.", position);
                    // The series itself travels through the static field. The bundle carries only
                    // its position, the report and consultation ids, and a starting image index of
                    // 0.
                    selectedSeries = seriesList.get(position);

                    // 切换到序列界面
                    Intent intent = new Intent(DicomReportActivity.this, DicomImagePagerSingleActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", position);
                    bundle.putString("reportId", reportEntity.getReportId());
                    bundle.putString("consultationId", consultationId);
                    bundle.putInt("idx", 0);
                    intent.putExtra("data", bundle);
                    startActivity(intent);
                }
            });

            /**
             * 获取每个序列项item的缩略图
             * Sets the interface to display the Dicom picture.
             */
            List<ThumbnailsEntity> thumbnails = series.getThumbnails();

            // Only lists of one to three thumbnails change visibility; with zero or more than
            // three, the views keep their layout visibility. The first thumbnail is never hidden
            // here.
            if (thumbnails.size() == 1) {
                thumbnail2.setVisibility(View.INVISIBLE);
                thumbnail3.setVisibility(View.INVISIBLE);
            } else if (thumbnails.size() == 2) {
                thumbnail2.setVisibility(View.VISIBLE);
                thumbnail3.setVisibility(View.INVISIBLE);
            } else if (thumbnails.size() == 3) {
                thumbnail2.setVisibility(View.VISIBLE);
                thumbnail3.setVisibility(View.VISIBLE);
            }

            // Each message carries "i,j" and the thumbnail URL; the handler resolves it into a
            // view only after every row has been added.
            for (int j = 0; j < thumbnails.size(); j++) {
                ThumbnailsEntity thumbnail = thumbnails.get(j);
                Bundle b = new Bundle();
                b.putString("position", i + "," + j);
                Message msg = new Message();
                msg.setData(b);
                b.putString("url", thumbnail.getThumbnailUrl());
                handler.sendMessage(msg);
            }

            itemsLayout.addView(view);

            i++;
        }
    }
}
