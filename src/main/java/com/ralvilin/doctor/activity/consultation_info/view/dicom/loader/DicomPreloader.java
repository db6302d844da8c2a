/*
 * Walks the stored consultations one at a time and hands each series' image URLs to
 * DicomDownloader so the files download ahead of time. For the head consultation it fetches the
 * listing over HTTP on a background thread and parses it into reportList. reportHandler then takes
 * the head report, seriesHandler passes that report's head series to cacheSeries, and the
 * downloader calls continuePreload when that series finishes, which drops it and moves to the
 * next. An empty series list drops its report and an empty report list drops its consultation, and
 * each step acts only while stopped is false.
 */
package com.ralvilin.doctor.activity.consultation_info.view.dicom.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ralvilin.doctor.activity.consultation_info.bean.dicom.DicomReportEntity;
import com.ralvilin.doctor.activity.consultation_info.bean.dicom.ImagesEntity;
import com.ralvilin.doctor.activity.consultation_info.bean.dicom.SeriesEntity;
import com.ralvilin.doctor.activity.consultation_info.bean.dicom.ThumbnailsEntity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicomPreloader {
    private static Logger logger = LoggerFactory.getLogger(DicomPreloader.class);
    private static DicomPreloader instance;
    private static Context context;
    /**
     * Reports of the consultation being preloaded. parseData fills it, the head is the report in
     * progress, and each report is removed once its series are done.
     */
    private static List<DicomReportEntity> reportList;
    /**
     * Loaded by checkPreload; the head is the consultation in progress and is removed when its
     * reports run out.
     */
    private static List<com.ralvilin.doctor.activity.main.bean.Ward> consultationList;
    /**
     * Set while a run is active; checkPreload and startPreload begin a run only while it is false,
     * and DicomDownloader advances the preloader only while it is true.
     */
    public static boolean running = false;
    /**
     * Each handler checks this first and does nothing while it is true.
     */
    public static boolean stopped = false;
    /**
     * Templates from the top-level urlFormat of the latest response; cacheSeries uses each series'
     * own copy instead.
     */
    public static String dcmUrlFormat = "";
    public static String jpgUrlFormat = "";
    public static String thumbnailUrlFormat = "";
    /**
     * Used to schedule the retry after an error.
     */
    private Handler delayHandler = new Handler();

    private DicomReportEntity currentReport;
    /**
     * Also guards against fetching the same consultation twice, and errorHandler clears it so that
     * a retry fetches it again.
     */
    private String consultationId;
    private String reportId;
    private String seriesId;
    /**
     * Built by cacheSeries and used as the DicomDownloader key, so the downloader's completion can
     * be matched to this series.
     */
    private String cacheKeyPrefix;

    /**
     * Creates the instance and an empty reportList on the first call. The context is replaced on
     * every call and is used for the Wi-Fi check and the HTTP request.
     */
    public static DicomPreloader getInstance(Context ct) {
        if (instance == null) {
            instance = new DicomPreloader();
            reportList = new ArrayList<>();
        }

        context = ct;

        return instance;
    }

    /**
     * The key is consultationId_reportId_seriesId_, for example "c1_r2_s3_". Each image URL comes
     * from the series jpgUrlFormat template: "{reportId}/{seriesId}/{id}" with r2, s3 and image id
     * 7 gives "r2/s3/7".
     */
    private void cacheSeries(SeriesEntity series) {
        logger.debug("Cache dicom.Series id is {}.", series.getSeriesId());
        seriesId = series.getSeriesId();
        cacheKeyPrefix = consultationId + "_" + reportId + "_" + seriesId + "_";
        List<ImagesEntity> images = series.getImages();
        String[] urls = new String[images.size()];
        int urlIndex = 0;
        for (ImagesEntity image : images) {
            String url = series.getJpgUrlFormat().replace("{reportId}", reportId).replace("{seriesId}", series.getSeriesId()).replace("{id}", image.getId());
            urls[urlIndex] = url;
            urlIndex++;
        }
        // The downloader calls continuePreload when this key finishes, and that call is what moves
        // on to the next series.
        downloadUrls(urls);
    }

    /**
     * Requests the listing for one consultation on a new thread. Code 0 leads to parseData. Any
     * other code sends errorHandler message 2007, and a response that fails to parse sends message
     * 1002, each leading to a delayed retry. Nothing is sent here for a null result.
     */
    private void fetchDicoms(String id) {
        logger.debug("Preloading data.");
        final String consultationId = id;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> httpData = new HashMap<>();
                httpData.put("consultationId", consultationId);

                JSONObject resultJSON = HttpRequester.requestJson(context, "get", "https://api.consult.example/app/consultation/patient-info/dicoms", httpData, errorHandler);
                if (resultJSON != null) {
                    try {
                        int code = resultJSON.getInt("code");
                        logger.debug("Get data result code is {}.", code);
                        if (code == 0) {
                            JSONObject resultData = resultJSON.getJSONObject("data");
                            parseData(resultData);
                        } else {
                            errorHandler.sendEmptyMessage(2007);
                        }
                    } catch (JSONException ex) {
                        errorHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Starts the head of consultationList when Wi-Fi is connected and preloading is not stopped,
     * and an empty list ends the run by clearing running. Without Wi-Fi the message is dropped and
     * nothing is scheduled again.
     */
    private Handler consultationHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            logger.debug("Handler continue.Stop status is {}.", stopped);
            if (Utils2.isWifiConnected(context) && !stopped) {
                logger.debug("Have wifi.");
                if (consultationList.size() > 0) {
                    running = true;
                    com.ralvilin.doctor.activity.main.bean.Ward ward = consultationList.get(0);
                    // A message for the consultation already being fetched does not fetch it
                    // again.
                    if (!ward.getConsultationId().equals(consultationId)) {
                        consultationId = ward.getConsultationId();
                        logger.debug("Preloading consultation id is {}.", consultationId);
                        fetchDicoms(consultationId);
                    }
                } else {
                    logger.debug("Preload end.");
                    running = false;
                }
            }
        }
    };

    /**
     * Clearing consultationId lets consultationHandler fetch the same head consultation again
     * instead of treating it as already fetched. Unless stopped, consultationHandler gets a
     * message after 10000 ms.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            logger.debug("Handler error.Stop status is {}.", stopped);
            consultationId = null;
            if (!stopped) {
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        consultationHandler.sendEmptyMessage(0);
                    }
                }, 10000);
            }
        }
    };

    /**
     * Takes the head report and keeps its id for the cache key and the URLs, then hands over to
     * seriesHandler. With no reports left, the finished consultation is removed and
     * consultationHandler moves on to the next one.
     */
    private Handler reportHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            logger.debug("Handler report dicom.Stop status is {}.", stopped);
            if (!stopped) {
                if (reportList.size() > 0) {
                    currentReport = reportList.get(0);
                    reportId = currentReport.getReportId();
                    seriesHandler.sendEmptyMessage(0);
                } else {
                    logger.debug("Preload report dicom end.");
                    consultationList.remove(0);
                    consultationHandler.sendEmptyMessage(0);
                }
            }
        }
    };

    /**
     * Caches the head series of the current report; once no series remain, the report is removed
     * and reportHandler picks the next. The head series itself is removed only by continuePreload,
     * after the downloader finishes it.
     */
    private Handler seriesHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            logger.debug("Handler series dicom.Stop status is {}.", stopped);
            if (!stopped) {
                List<SeriesEntity> seriesList = currentReport.getSeries();
                if (seriesList.size() > 0) {
                    cacheSeries(seriesList.get(0));
                } else {
                    logger.debug("Preload series dicom end.");
                    if (reportList.size() > 0) {
                        reportList.remove(0);
                        reportHandler.sendEmptyMessage(0);
                    }
                }
            }
        }
    };

    /**
     * Builds reportList from the response. Each "dicoms" entry becomes a report with thumbnails
     * and series, and each series takes its templates from its own urlFormat, or from the
     * top-level one when it has none. Missing fields come back as empty strings from optString and
     * as 0 from optLong. Without a top-level urlFormat nothing is parsed and no report message is
     * sent.
     */
    private void parseData(JSONObject resultData) throws JSONException {
        logger.debug("Parse data.");
        JSONObject urlFormatObj = resultData.optJSONObject("urlFormat");
        if (urlFormatObj != null) {
            dcmUrlFormat = urlFormatObj.optString("dcm");
            jpgUrlFormat = urlFormatObj.optString("jpg");
            thumbnailUrlFormat = urlFormatObj.optString("thumbnail");

            JSONArray consultationReportsJSON = resultData.optJSONArray("dicoms");
            if (consultationReportsJSON != null) {
                for (int i = 0; i < consultationReportsJSON.length(); i++) {
                    JSONObject reportJSON = consultationReportsJSON.getJSONObject(i);

                    DicomReportEntity report = new DicomReportEntity();
                    report.setReportId(reportJSON.optString("id"))
                            .setReportTitle(reportJSON.optString("name"))
                            .setConclusion(reportJSON.optString("result"))
                            .setCheckingTime(reportJSON.optString("checkingTime"));

                    JSONArray thumbnailsJSON = reportJSON.optJSONArray("thumbnails");
                    if (thumbnailsJSON != null) {
                        List<ThumbnailsEntity> thumbnailList = new ArrayList<>();
                        for (int j = 0; j < thumbnailsJSON.length(); j++) {
                            JSONObject thumbnailJSON = thumbnailsJSON.getJSONObject(j);

                            ThumbnailsEntity thumbnail = new ThumbnailsEntity();
                            thumbnail.setSeriesId(thumbnailJSON.optString("seriesId"))
                                    .setId(thumbnailJSON.optString("id"))
                                    .setThumbnailUrl(thumbnailJSON.optString("url"));

                            thumbnailList.add(thumbnail);
                        }
                        report.setThumbnails(thumbnailList);
                    }

                    JSONArray seriesJSON = reportJSON.optJSONArray("series");
                    if (seriesJSON != null) {
                        List<SeriesEntity> seriesList = new ArrayList<>();

                        for (int j = 0; j < seriesJSON.length(); j++) {
                            JSONObject object = seriesJSON.getJSONObject(j);
                            JSONArray imagesJSON = object.optJSONArray("images");
                            JSONObject seriesUrlFormatObj = object.optJSONObject("urlFormat");
                            if (seriesUrlFormatObj == null) {
                                seriesUrlFormatObj = urlFormatObj;
                            }

                            SeriesEntity series = new SeriesEntity();
                            series.setSeriesId(object.optString("id"))
                                    .setJpgSize(object.optLong("jpgSize"))
                                    .setDcmSize(object.optLong("dcmSize"))
                                    .setShowMoreOperation(String.valueOf(object.optBoolean("showMoreOperation")))
                                    .setDcmUrlFormat(seriesUrlFormatObj.optString("dcm"))
                                    .setJpgUrlFormat(seriesUrlFormatObj.optString("jpg"))
                                    .setThumbnailUrlFormat(seriesUrlFormatObj.optString("thumbnail"));

                            JSONArray seriesThumbnailsJSON = object.optJSONArray("thumbnails");
                            if (seriesThumbnailsJSON != null) {
                                List<ThumbnailsEntity> thumbnailList = new ArrayList<>();
                                for (int k = 0; k < seriesThumbnailsJSON.length(); k++) {
                                    JSONObject thumbnailJSON = seriesThumbnailsJSON.getJSONObject(k);

                                    ThumbnailsEntity thumbnail = new ThumbnailsEntity();
                                    thumbnail.setSeriesId(thumbnailJSON.optString("seriesId"))
                                            .setId(thumbnailJSON.optString("id"))
                                            .setThumbnailUrl(thumbnailJSON.optString("url"));

                                    thumbnailList.add(thumbnail);
                                }
                                series.setThumbnails(thumbnailList);
                            }

                            if (imagesJSON != null) {
                                List<ImagesEntity> imageList = new ArrayList<>();

                                for (int k = 0; k < imagesJSON.length(); k++) {
                                    JSONObject imageJSON = imagesJSON.getJSONObject(k);
                                    ImagesEntity image = new ImagesEntity();
                                    image.setId(imageJSON.optString("id"));
                                    imageList.add(image);
                                }
                                series.setImages(imageList);
                            }

                            seriesList.add(series);
                        }
                        report.setSeries(seriesList);
                    }

                    reportList.add(report);
                }

                // Sent once, after all reports have been appended, so the handler sees the
                // complete list.
                reportHandler.sendEmptyMessage(0);
            }
        }
    }

    private void downloadUrls(String[] urls) {
        logger.debug("Download.Urls length is {}.", urls.length);
        DicomDownloader downloader = DicomDownloader.getInstance(App.getInstance());
        // The folder path uses the same ids as the key, for example "/ml_home/c1/r2/s3/";
        // preloadDicom marks the key so that the downloader calls continuePreload when it
        // finishes.
        downloader.preloadDicom(cacheKeyPrefix, urls, "/ml_home/" + consultationId + "/" + reportId + "/" + seriesId + "/");
    }

    /**
     * Clears stopped and reloads the consultation list every time. Only when no run is active does
     * it reset consultationId and reportList and send the first message, which clears running
     * again if the list is empty; during a run, later steps simply use the new list.
     */
    public void checkPreload() {
        logger.debug("Preload check.");
        stopped = false;
        consultationList = SessionManager.getDataManager().getConsultationDao().listConsultations(true, true);
        if (!running) {
            consultationId = null;
            reportList.clear();
            if (consultationList.size() > 0) {
                running = true;
            }
            logger.debug("Have consultation dicom count is {}.", consultationList.size());
            consultationHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Sends a message only when no run is active and checkPreload has already loaded the list. It
     * leaves stopped as it is, so the handler still does nothing after stopPreload.
     */
    public void startPreload() {
        logger.debug("Start preload.Status is {}.", running);
        if (!running && consultationList != null) {
            consultationHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Each handler checks stopped before acting, so the next message ends the chain; clearing
     * running lets checkPreload start a new run.
     */
    public void stopPreload() {
        logger.debug("Stop load.");
        stopped = true;
        running = false;
    }

    /**
     * DicomDownloader calls this when a preload key finishes. It drops the finished head series
     * and asks seriesHandler for the next one, and it does nothing until a report has been taken.
     */
    public void continuePreload() {
        logger.debug("Preload continue.");
        if (currentReport != null) {
            List<SeriesEntity> seriesList = currentReport.getSeries();
            if (seriesList.size() > 0) {
                seriesList.remove(0);
            }
            seriesHandler.sendEmptyMessage(0);
        }
    }
}
