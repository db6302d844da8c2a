/*
 * Shows the images of one DICOM series in a swipeable pager with a seek bar, timed playback, and
 * entry points into a window-adjust or measuring screen for the current image. onCreate builds the
 * image, DICOM and thumbnail URL lists from the series chosen in DicomReportActivity, then checks
 * which images are already cached under ml_home/consultationId/reportId/seriesId/. Playback and
 * the seek bar share currentIndex: a background thread ticks playHandler, which moves the pager on
 * the main thread. Opening a DICOM file chains dialog activities through onActivityResult request
 * codes 80 to 84. Downloads run on worker threads or through the shared DicomDownloader, and a
 * Handler polls the disk until every image exists.
 */
package com.ralvilin.doctor.activity.image_viewer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.bean.dicom.ImagesEntity;
import com.ralvilin.doctor.activity.consultation_info.bean.dicom.SeriesEntity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.DicomReportActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.OperatingDicomActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.dialog.DcmErrorAgainDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.dialog.DcmLoadDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.dialog.DcmLoadProgressDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.dialog.SeriesLoadDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.loader.DicomDownloader;
import com.ralvilin.doctor.activity.image_viewer.viewer.HackyViewPager;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.download.FileDownloader;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicomImagePagerSingleActivity extends FragmentActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Static so other code can tell whether this screen is open; set in onCreate and cleared in
     * onDestroy.
     */
    public static boolean isActive;
    /**
     * Key for this series in the shared downloader, built as consultationId_reportId_seriesId_;
     * static, so a later instance overwrites it.
     */
    public static String consultationKey;
    private static Logger LOG;
    private TextView indicator;
    private HackyViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    /**
     * Page to show first; taken from the "idx" extra, or from the saved position when the activity
     * is recreated.
     */
    private int startIndex;
    private String[] imageUrls;
    private String[] dcmUrls;
    /**
     * Number of images in imageUrls whose file is on disk, recounted from zero on every
     * checkFilesExist call.
     */
    private int cachedCount;
    private SeriesEntity series;
    /**
     * Series-wide download sizes passed to the series load dialog; openDicom sends per-image sizes
     * in separate locals instead.
     */
    private long jpgSize;
    private long dcmSize;
    private long enterTime;
    private long leaveTime;
    private String consultationId;
    private String reportId;
    private String seriesId;
    private FileDownloader downloadManager;
    private String baseDir;
    private ImageButton backButton;
    private TextView moreButton;
    private LinearLayout menuLayout;
    private LinearLayout maskLayout;
    private LinearLayout adjustLayout;
    private LinearLayout measureLayout;
    private Button speedButton;
    /**
     * True while the menu slide-out animation runs, so closeMenu does not start it a second time.
     */
    private boolean menuClosing = false;
    private ImageView showImage;
    /**
     * Result of the last disk check; false until every image file exists.
     */
    private boolean filesReady = true;
    private SeekBar progressBar;
    private int currentIndex = 0;
    /**
     * True while the user drags the seek bar, so page changes from dragging do not push the bar
     * back.
     */
    private boolean userSeeking = false;
    private Button playButton;
    private boolean playing = false;
    /**
     * Delay in milliseconds between playback frames; the speed button cycles it through 200, 400,
     * 600 and 800.
     */
    private int playInterval = 200;
    /**
     * Set when a download is started here or already running in the downloader; cleared once all
     * files exist, and used to suppress repeat download requests.
     */
    private boolean downloadingJpgs = false;
    private boolean downloadingDcms = false;
    /**
     * True once the polling task has run, so checkFilesExist does not post a second 2-second check
     * while the 1-second loop is active.
     */
    private boolean checkScheduled = false;
    private Handler checkHandler = new Handler();
    /**
     * Polling step: recounts cached files, shows the share as the seek bar's secondary progress
     * (15 of 30 cached gives 15 * 100 / 30 = 50) and repeats every second until all are present.
     */
    private Runnable checkFilesTask = new Runnable() {
        public void run() {
            DicomImagePagerSingleActivity.this.checkScheduled = true;
            DicomImagePagerSingleActivity.this.checkFilesExist(DicomImagePagerSingleActivity.this.imageUrls);

            DicomImagePagerSingleActivity.this.progressBar.setSecondaryProgress(DicomImagePagerSingleActivity.this.cachedCount * 100 / DicomImagePagerSingleActivity.this.imageUrls.length);
            if (!DicomImagePagerSingleActivity.this.filesReady) {
                DicomImagePagerSingleActivity.this.checkHandler.postDelayed(DicomImagePagerSingleActivity.this.checkFilesTask, 1000L);
            }
        }
    };

    /**
     * Guards against a second playback thread; set by the thread itself, refreshed after each
     * sleep and cleared when playback reaches the last image.
     */
    private boolean playThreadRunning = false;
    /**
     * Created while the activity is constructed, so messages from the playback thread are handled
     * on the main thread, where views may be touched.
     */
    private Handler playHandler = new Handler() {
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);
            DicomImagePagerSingleActivity.this.viewPager.setCurrentItem(DicomImagePagerSingleActivity.this.currentIndex, false);
            // Progress is one-based in percent: index 9 of 30 images gives (9 + 1) * 100 / 30 =
            // 33.
            DicomImagePagerSingleActivity.this.progressBar.setProgress((DicomImagePagerSingleActivity.this.currentIndex + 1) * 100 / DicomImagePagerSingleActivity.this.imageUrls.length);
            // At the last image playback stops and the controls revert; otherwise the index is
            // advanced for the next tick.
            if (DicomImagePagerSingleActivity.this.currentIndex + 1 >= DicomImagePagerSingleActivity.this.imageUrls.length) {
                DicomImagePagerSingleActivity.this.playing = false;
                DicomImagePagerSingleActivity.this.playThreadRunning = false;
                DicomImagePagerSingleActivity.this.updatePlayControls();

            } else {
                DicomImagePagerSingleActivity.this.currentIndex++;

            }
        }
    };
    /**
     * Receives 0 for a successful single-file download and 1 for a failure from the download
     * thread, and shows the matching toast on the main thread.
     */
    private Handler resultHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 0)
                Toast.makeText(DicomImagePagerSingleActivity.this, DicomImagePagerSingleActivity.this.getString(R.string.tips_dicom_load_succeed), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(DicomImagePagerSingleActivity.this, DicomImagePagerSingleActivity.this.getString(R.string.tips_dicom_load_failed), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Opens the DICOM file of the page on screen in OperatingDicomActivity, type 1 for window
     * adjusting and 2 for measuring. If neither the file nor a ".lisa" copy is cached, it shows
     * the progress dialog (request 82) when a download of that URL is already under way below 100,
     * or else the load confirmation dialog (request 81), whose result starts the download.
     */
    private void openDicom(int type) {
        String url = this.dcmUrls[this.viewPager.getCurrentItem()];
        LOG.debug("Url dcm is {}.", url);
        String path = "/ml_home/" + this.consultationId + "/" + this.reportId + "/" + this.seriesId + "/";
        // The cached file is named after the last path segment of the URL.
        String name = url.substring(url.lastIndexOf("/") + 1);
        File cacheFile = new File(Environment.getExternalStorageDirectory() + "/" + path + name);
        File lisaCacheFile = new File(Environment.getExternalStorageDirectory() + "/" + path + name + ".lisa");
        if ((!cacheFile.exists()) && (!lisaCacheFile.exists())) {

            Integer loadProgress = SessionManager.progressMap.get(url);
            if (loadProgress != null && loadProgress < 100) {
                Intent intent = new Intent(this, DcmLoadProgressDialogActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                intent.putExtra("data", bundle);
                startActivityForResult(intent, 82);
            } else {
                long jpgSize = 0L;
                long dcmSize = 0L;
                if (this.series != null) {
                    // Per-image sizes for the dialog; the image list index matches the pager
                    // position because the URL arrays were built in list order.
                    ImagesEntity image = this.series.getImages().get(this.viewPager.getCurrentItem());
                    jpgSize = image.getJpgSize();
                    dcmSize = image.getDcmSize();
                }
                Intent intent = new Intent(this, DcmLoadDialogActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                bundle.putString("path", path);
                bundle.putString("name", name);
                bundle.putLong("jpgSize", jpgSize);
                bundle.putLong("dcmSize", dcmSize);
                bundle.putInt("type", type);
                intent.putExtra("data", bundle);
                startActivityForResult(intent, 81);
            }
        } else {
            // The plain file path is passed even when only the ".lisa" copy exists.
            openOperatingDicom(cacheFile.getPath(), type);
        }
    }

    private void openOperatingDicom(String path, int type) {
        LOG.debug("Operation dcm.Path is {} and Type is {}.", path, Integer.valueOf(type));
        Intent intent = new Intent(this, OperatingDicomActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putInt("type", type);
        // The current index goes along so the result for request 84 can say which image was
        // handled.
        bundle.putInt("CURRENT", this.currentIndex);
        intent.putExtra("data", bundle);
        startActivityForResult(intent, 84);
    }

    /**
     * Downloads one file on a new thread so the network call stays off the main thread; a
     * non-negative result counts as success, reports through resultHandler and then opens the file
     * for the given type.
     */
    private void downloadAndOpen(final String url, final String path, final String name, final int type) {
        Runnable downloadRunnable = new Runnable() {
            public void run() {
                int result = DicomImagePagerSingleActivity.this.getDownloadManager().download(url, path, name);
                DicomImagePagerSingleActivity.LOG.debug("Result is {}.", Integer.valueOf(result));
                if (result >= 0) {
                    DicomImagePagerSingleActivity.this.resultHandler.sendEmptyMessage(0);
                    DicomImagePagerSingleActivity.this.openOperatingDicom(Environment.getExternalStorageDirectory() + "/" + path + name, type);
                } else
                    DicomImagePagerSingleActivity.this.resultHandler.sendEmptyMessage(1);
            }
        };
        Thread downloadThread = new Thread(downloadRunnable);
        downloadThread.start();
    }

    /**
     * Starts the series download through the shared downloader under consultationKey into this
     * series' folder; progress is observed only by polling the disk in checkFilesExist.
     */
    private void downloadJpgs(String[] urls) {
        LOG.debug("Download.Urls length is {}.", Integer.valueOf(urls.length));
        this.downloadingJpgs = true;
        DicomDownloader.getInstance(App.getContext()).loadDicom(consultationKey, urls, "/ml_home/" + this.consultationId + "/" + this.reportId + "/" + this.seriesId + "/");
    }

    /**
     * Same as downloadJpgs but through load3g; reached after the user accepts the non-Wi-Fi series
     * dialog (request 80), and sets the flag checked on that branch of the play button.
     */
    private void downloadDcms(String[] urls) {
        LOG.debug("Download.Urls length is {}.", Integer.valueOf(urls.length));
        this.downloadingDcms = true;
        DicomDownloader.getInstance(App.getContext()).load3g(consultationKey, urls, "/ml_home/" + this.consultationId + "/" + this.reportId + "/" + this.seriesId + "/");
    }

    /**
     * Switches the screen between playing and idle: while playing, swiping is blocked, the mask
     * and speed button show, the more button hides and five pages on each side are kept loaded.
     * Going idle does not restore the earlier offscreen limit.
     */
    private void updatePlayControls() {
        if (this.playing) {
            this.playButton.setText(getString(R.string.btn_pause));
            this.maskLayout.setVisibility(View.VISIBLE);
            this.viewPager.setPagingEnabled(false);
            this.viewPager.setOffscreenPageLimit(5);
            this.speedButton.setVisibility(View.VISIBLE);
            this.moreButton.setVisibility(View.GONE);
        } else {
            this.viewPager.setPagingEnabled(true);
            this.playButton.setText(getString(R.string.btn_play));
            this.maskLayout.setVisibility(View.GONE);
            this.speedButton.setVisibility(View.GONE);
            this.moreButton.setVisibility(View.VISIBLE);
        }
    }

    // Counts the cached images and keeps polling until all of them are present.
    private boolean checkFilesExist(String[] urls) {
        // With no URLs it reports false and schedules nothing, so polling never starts for an
        // empty series.
        LOG.debug("Check files exists.Length is {}.", Integer.valueOf(urls.length));
        boolean result;
        this.cachedCount = 0;
        if (urls.length == 0)
        {
            this.filesReady = false;
            this.cachedCount = 0;
            result = this.filesReady;
        }else{
            // Same folder layout as openDicom and the download calls, here written with a double
            // slash after the storage root.
            String baseFolder = Environment.getExternalStorageDirectory() + "//ml_home/" + this.consultationId + "/" + this.reportId + "/" + this.seriesId + "/";
            this.filesReady = true;
            for (int i = 0; i < urls.length; i++) {
                String url = urls[i];
                File file = new File(baseFolder + url.substring(url.lastIndexOf("/") + 1));
                if (!file.exists())
                    this.filesReady = false;
                else {
                    this.cachedCount += 1;
                }
            }
            if (this.filesReady) {
                // A success toast appears only if a download was known to be running, not when the
                // files were already cached.
                if ((this.downloadingJpgs) || (this.downloadingDcms)) {
                    Toast.makeText(this, getString(R.string.tips_loaded_success), Toast.LENGTH_SHORT).show();
                }
                this.downloadingJpgs = false;
                this.downloadingDcms = false;
                this.checkScheduled = false;
                this.checkHandler.removeCallbacks(this.checkFilesTask);
            } else if (!this.checkScheduled) {
                this.checkHandler.postDelayed(this.checkFilesTask, 2000L);
            }

            result = this.filesReady;
        }
        return result;
    }

    /**
     * Runs a loop that sleeps playInterval and then sends a tick to playHandler while playing
     * stays true; clearing playing ends the loop after its current sleep.
     */
    private void startPlayThread() {
        if (!this.playThreadRunning)
            new Thread(new Runnable() {
                public void run() {
                    DicomImagePagerSingleActivity.this.playThreadRunning = true;
                    while (DicomImagePagerSingleActivity.this.playing) {
                        // If the index has run past the end, one last tick lets the handler stop
                        // playback, and the loop exits.
                        if (DicomImagePagerSingleActivity.this.currentIndex >= DicomImagePagerSingleActivity.this.imageUrls.length) {
                            DicomImagePagerSingleActivity.this.playHandler.sendEmptyMessage(0);

                            break;
                        }
                        try {
                            Thread.sleep(DicomImagePagerSingleActivity.this.playInterval);
                            // Refreshing the guard after each sleep lets a thread that saw playing
                            // turn false mark itself finished.
                            DicomImagePagerSingleActivity.this.playThreadRunning = DicomImagePagerSingleActivity.this.playing;
                        } catch (InterruptedException e) {
                        }
                        if (DicomImagePagerSingleActivity.this.playing)
                            DicomImagePagerSingleActivity.this.playHandler.sendEmptyMessage(0);
                    }
                }
            }).start();
    }

    /**
     * Slides the menu out and hides it when the animation ends; does nothing if the menu is hidden
     * or already closing.
     */
    private void closeMenu() {
        LOG.debug("Close menu.");
        if ((this.menuLayout.getVisibility() == View.VISIBLE) && (!this.menuClosing)) {
            Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.menu_out);
            outAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    DicomImagePagerSingleActivity.this.menuLayout.setVisibility(View.GONE);
                    DicomImagePagerSingleActivity.this.menuClosing = false;
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            this.menuLayout.startAnimation(outAnimation);
            this.menuClosing = true;
        }
    }

    /**
     * The more button shows only for an index in range, for an image not yet recorded in
     * counterMap by a request 84 result, and while not playing.
     */
    private void updateMoreButton() {
        if ((this.currentIndex < this.imageUrls.length) && (!SessionManager.counterMap.containsKey(this.imageUrls[this.currentIndex])) && (!this.playing)) {
            this.moreButton.setVisibility(View.VISIBLE);
        } else
            this.moreButton.setVisibility(View.GONE);
    }

    /**
     * Used by the download thread in downloadAndOpen; the instance is created in onCreate.
     */
    public FileDownloader getDownloadManager() {
        return this.downloadManager;
    }

    /**
     * Every exit, including the back key, goes through here so the activity leaves with its slide
     * animation and is removed from the app's activity list.
     */
    public void finish() {
        LOG.debug("Finish activity.");
        super.finish();
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);

        ActivityManager.getInstance().removeActivity(this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled dialogs are ignored.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                // 80: the user accepted the series download on a non-Wi-Fi connection.
                case 80:
                    LOG.debug("Series download.");
                    downloadDcms(this.imageUrls);
                    break;
                // 81: the user confirmed one DICOM download; the progress dialog opens while the
                // download runs on its own thread, both with the same bundle.
                case 81: {
                    LOG.debug("DCM download.");
                    Bundle bundle = data.getBundleExtra("data");
                    if (bundle != null) {
                        Intent intent = new Intent(this, DcmLoadProgressDialogActivity.class);
                        intent.putExtra("data", bundle);
                        startActivityForResult(intent, 82);
                        downloadAndOpen(bundle.getString("url"), bundle.getString("path"), bundle.getString("name"), bundle.getInt("type"));
                    }
                    break;
                }
                // 82: the progress dialog asked for a retry prompt through the IS_AGAIN flag.
                case 82: {
                    Bundle bundle = data.getBundleExtra("data");
                    if (bundle.getBoolean("IS_AGAIN", false)) {
                        Intent intent = new Intent(this, DcmErrorAgainDialogActivity.class);
                        intent.putExtra("data", bundle);
                        startActivityForResult(intent, 83);
                    }
                    break;
                }
                // 83: the user chose to retry, so the progress dialog and download start again
                // exactly as for 81.
                case 83: {
                    Bundle bundle = data.getBundleExtra("data");
                    Intent intent = new Intent(this, DcmLoadProgressDialogActivity.class);
                    intent.putExtra("data", bundle);
                    startActivityForResult(intent, 82);
                    downloadAndOpen(bundle.getString("url"), bundle.getString("path"), bundle.getString("name"), bundle.getInt("type"));
                    break;
                }
                // 84: back from OperatingDicomActivity; the returned CURRENT index, or the local
                // one if missing, marks that image in counterMap, which hides the more button for
                // it.
                case 84: {
                    Bundle bundle = data.getBundleExtra("data");
                    if (bundle != null) {
                        int index = bundle.getInt("CURRENT", -1);
                        if ((index == -1) || (this.currentIndex >= this.imageUrls.length)) {
                            index = this.currentIndex;
                        }
                        SessionManager.counterMap.put(this.imageUrls[index], Integer.valueOf(index));
                        updateMoreButton();
                    }
                }
            }
    }

    /**
     * Handles every click listener set in onCreate; the mask has no branch here, so tapping it
     * triggers no action.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBtnBack:
                LOG.debug("On click return.");
                finish();
                break;
            case R.id.llAdjust:
                LOG.debug("On click adjust windows." );
                UmengTracker.getInstance().onEvent(this, "click_dicom_adjust_window");
                closeMenu();
                openDicom(1);
                break;
            case R.id.llMeasure:
                LOG.debug("On click measuring.");
                UmengTracker.getInstance().onEvent(this, "click_dicom_measuring");
                closeMenu();
                openDicom(2);
                break;
            // More stops playback first, then needs a network connection before opening the
            // current image for window adjusting.
            case R.id.txtMore:
                LOG.debug("On click open more.");
                UmengTracker.getInstance().onEvent(this, "click_dicom_more");
                EventTracker.getInstance().trackEvent(getApplicationContext(), "DICOM图像详情页-更多操作");
                if (!Utils2.isNetworkConnected(this)) {
                    Toast.makeText(this, getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                this.playing = false;
                updatePlayControls();
                UmengTracker.getInstance().onEvent(this, "click_dicom_adjust_window");
                closeMenu();
                openDicom(1);
                break;
            case R.id.btnSpeed:
                LOG.debug("On click update speed.");
                UmengTracker.getInstance().onEvent(this, "dicom_play_speed");
                EventTracker.getInstance().trackEvent(getApplicationContext(), "DICOM图像详情页-切换速度");
                // Speed cycles 200, 400, 600, 800 and back to 200 ms; the label shows seconds,
                // e.g. 400 ms reads 0.4 followed by the per-page suffix.
                if (this.playInterval >= 800)
                    this.playInterval = 200;
                else this.playInterval += 200;
                speedButton.setText(this.playInterval / 1000.0 + getString(R.string.txt_second_page));
                break;
            case R.id.btnPlay:
                LOG.debug("On click play.");
                JSONObject json = new JSONObject();
                String cache = "no";
                // Playback needs every image on disk; otherwise the tap becomes a download
                // request.
                if (checkFilesExist(imageUrls)) {
                    LOG.debug("Download all.Begin play.");
                    cache = "yes";
                    if (!playing) {
                        // Starting play moves one image forward first, wrapping to 0 from the
                        // last, so a finished run restarts from the beginning.
                        this.currentIndex += 1;
                        if (this.currentIndex >= this.imageUrls.length) {
                            this.currentIndex = 0;
                        }
                        playing = true;
                        updatePlayControls();
                        startPlayThread();
                        UmengTracker.getInstance().onEvent(this, "click_dicom_play");
                    } else {
                        playing = false;
                        updatePlayControls();
                        UmengTracker.getInstance().onEvent(this, "click_dicom_pause");
                    }
                } else {
                    LOG.debug("Will go to download files.");
                    // Without a network it only warns; on mobile data the user confirms a download
                    // in the series dialog, on Wi-Fi the download starts at once. Each way only
                    // warns if its download is already running.
                    if (!Utils2.isNetworkConnected(this)) {
                        Toast.makeText(this, getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        if (!Utils2.isWifiConnected(this)) {
                            if (this.downloadingDcms) {
                                Toast.makeText(this, getString(R.string.tips_loaded_play), Toast.LENGTH_SHORT).show();
                                break;
                            } else {
                                Intent intent = new Intent(this, SeriesLoadDialogActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putLong("jpgSize", this.jpgSize);
                                bundle.putLong("dcmSize", this.dcmSize);
                                intent.putExtra("data", bundle);
                                startActivityForResult(intent, 80);
                            }
                        } else if (this.downloadingJpgs) {
                            Toast.makeText(this, getString(R.string.tips_loaded_play), Toast.LENGTH_SHORT).show();
                            break;
                        } else {
                            downloadJpgs(this.imageUrls);
                            Toast.makeText(this, getString(R.string.tips_loading_pictures), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Tracked only when the branches above reach it; the paths that break early record
                // no play event.
                try {
                    json.put("是否能点击", "yes");
                    json.put("是否已经缓存了压缩图", cache);
                    EventTracker.getInstance().trackEventWithParams(getApplicationContext(), "DICOM图像详情页-播放", json);
                } catch (JSONException e) {
                }
                break;
        }
    }

    /**
     * Reads idx, reportId and consultationId from the "data" bundle and takes the series from
     * DicomReportActivity.selectedSeries, finishing at once if none was chosen.
     */
    public void onCreate(Bundle savedInstanceState) {
        LOG.debug("Create activity.");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dicom_image_detail_pager);

        ActivityManager.getInstance().addActivity(this);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        Bundle bundle = getIntent().getBundleExtra("data");
        assert (bundle != null);
        this.enterTime = System.currentTimeMillis();
        isActive = true;

        downloadManager = new FileDownloader();
        this.backButton = ((ImageButton) findViewById(R.id.imgBtnBack));
        this.backButton.setOnClickListener(this);
        this.moreButton = ((TextView) findViewById(R.id.txtMore));
        this.moreButton.setOnClickListener(this);
        this.playButton = ((Button) findViewById(R.id.btnPlay));
        this.playButton.setOnClickListener(this);
        this.menuLayout = ((LinearLayout) findViewById(R.id.llMenu));
        this.menuLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                DicomImagePagerSingleActivity.this.closeMenu();
                return true;
            }
        });
        this.maskLayout = ((LinearLayout) findViewById(R.id.llMask));
        this.maskLayout.setOnClickListener(this);


        this.adjustLayout = ((LinearLayout) findViewById(R.id.llAdjust));
        this.adjustLayout.setOnClickListener(this);
        this.measureLayout = ((LinearLayout) findViewById(R.id.llMeasure));
        this.measureLayout.setOnClickListener(this);
        this.speedButton = ((Button) findViewById(R.id.btnSpeed));
        this.speedButton.setOnClickListener(this);
        this.showImage = ((ImageView) findViewById(R.id.imgShow));

        this.baseDir = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/ml_home/");
        this.startIndex = bundle.getInt("idx");
        this.reportId = bundle.getString("reportId");
        this.consultationId = bundle.getString("consultationId");

        this.series = DicomReportActivity.selectedSeries;
        if (this.series == null)
            finish();
        else {
            this.seriesId = this.series.getSeriesId();
            this.jpgSize = this.series.getJpgSize();
            this.dcmSize = this.series.getDcmSize();
            // The more button hides only when the series flag is exactly the string "false".
            if ("false".equals(this.series.getShowMoreOperation()))
                this.moreButton.setVisibility(View.GONE);
            else {
                this.moreButton.setVisibility(View.VISIBLE);
            }
            this.imageUrls = new String[this.series.getImages().size()];
            this.dcmUrls = new String[this.series.getImages().size()];
            String[] thumbImageUrls = new String[this.series.getImages().size()];
            int i = 0;
            // Each format string has {reportId}, {seriesId} and {id} replaced to give one URL per
            // image, keeping the image list order so all three arrays share indexes.
            for (ImagesEntity image : this.series.getImages()) {
                String thumbUrl = this.series.getThumbnailUrlFormat();
                String url = this.series.getJpgUrlFormat();
                String dicomUrl = this.series.getDcmUrlFormat();
                url = url.replace("{reportId}", this.reportId).replace("{seriesId}", this.series.getSeriesId()).replace("{id}", image.getId());
                this.imageUrls[i] = url;
                dicomUrl = dicomUrl.replace("{reportId}", this.reportId).replace("{seriesId}", this.series.getSeriesId()).replace("{id}", image.getId());
                this.dcmUrls[i] = dicomUrl;
                thumbUrl = thumbUrl.replace("{reportId}", this.reportId).replace("{seriesId}", this.series.getSeriesId()).replace("{id}", image.getId());
                thumbImageUrls[i] = thumbUrl;
                i++;
            }
            consultationKey = this.consultationId + "_" + this.reportId + "_" + this.seriesId + "_";

            // Download flags are seeded from the shared downloader, so a download started in an
            // earlier visit is still known here.
            this.downloadingJpgs = DicomDownloader.getInstance(this).isLoading(consultationKey);
            this.downloadingDcms = DicomDownloader.getInstance(this).isLoaded(consultationKey);

            // This first check may start disk polling before the seek bar is found below; the
            // first poll runs two seconds later.
            checkFilesExist(this.imageUrls);
            this.viewPager = ((HackyViewPager) findViewById(R.id.pager));
            // Preload depth depends on what is cached: all or all but one cached (29 of 30) keeps
            // five pages on each side, else two on Wi-Fi and none otherwise.
            if(this.cachedCount >= this.imageUrls.length - 1){
                this.viewPager.setOffscreenPageLimit(5);
            }else if (Utils2.isWifiConnected(this)) {
                this.viewPager.setOffscreenPageLimit(2);
            } else {
                this.viewPager.setOffscreenPageLimit(0);
            }
            this.pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), this.imageUrls, thumbImageUrls);
            viewPager.setAdapter(this.pagerAdapter);
            this.indicator = ((TextView) findViewById(R.id.indicator));
            String text = getString(R.string.viewpager_indicator, 1, this.viewPager.getAdapter().getCount());
            this.indicator.setText(text);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrollStateChanged(int state) {
                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                // Keeps currentIndex, the "n / total" label, the seek bar and the more button in
                // step with the visible page.
                public void onPageSelected(int position) {
                    DicomImagePagerSingleActivity.this.currentIndex = position;
                    String text = DicomImagePagerSingleActivity.this.getString(R.string.viewpager_indicator, position + 1, viewPager.getAdapter().getCount());
                    DicomImagePagerSingleActivity.this.indicator.setText(text);
                    // While the user drags, the bar already shows the position, so it is not
                    // overwritten.
                    if (!DicomImagePagerSingleActivity.this.userSeeking) {
                        DicomImagePagerSingleActivity.this.progressBar.setProgress((position + 1) * 100 / DicomImagePagerSingleActivity.this.imageUrls.length);
                    }
                    DicomImagePagerSingleActivity.this.updateMoreButton();
                }
            });
            this.progressBar = ((SeekBar) findViewById(R.id.sbProgress));
            this.progressBar.setOnSeekBarChangeListener(this);
            if (this.imageUrls.length >= 1)
                this.progressBar.setSecondaryProgress(this.cachedCount * 100 / this.imageUrls.length);
            if (this.imageUrls.length >= 1)
                this.progressBar.setProgress(100 / this.imageUrls.length);
            if (savedInstanceState != null) {
                this.startIndex = savedInstanceState.getInt("STATE_POSITION");
            }

            // Series of ten images or fewer get no play button.
            if(this.imageUrls.length <= 10){
                this.playButton.setVisibility(View.GONE);
            }
            this.viewPager.setCurrentItem(this.startIndex);
            UmengTracker.getInstance().onEvent(this, "dicom_series");
            if (this.cachedCount == this.imageUrls.length) {
                UmengTracker.getInstance().onEvent(this, "dicom_series_cache_finish");
            }

            updateMoreButton();
        }
    }

    /**
     * Records enter and leave times and the time spent, then stops polling and marks the screen
     * inactive.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.leaveTime = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        try {
            json.put("进入时间", Utils2.formatDateTime(this.enterTime));
            json.put("返回时间", Utils2.formatDateTime(this.leaveTime));
            json.put("处理时长", Utils2.formatDuration(this.leaveTime - this.enterTime));
            EventTracker.getInstance().trackEventWithParams(getApplicationContext(), "DICOM图像详情页-返回", json);
        } catch (JSONException localJSONException) {
        }
        this.checkScheduled = false;
        isActive = false;
        this.checkHandler.removeCallbacks(this.checkFilesTask);
        System.gc();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through finish() so the custom transition and ActivityManager removal apply.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps bar percent back to an index only for user drags while not playing: 30 images at 50
     * gives 30 * 50 / 100 - 1 = 14; 0 clamps to 0 and 100 gives 29.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if ((!this.playing) && (this.userSeeking)) {
            this.currentIndex = (this.imageUrls.length * progress / 100 - 1);
            if (this.currentIndex < 0) {
                this.currentIndex = 0;
            } else if (this.currentIndex >= this.imageUrls.length)
                this.currentIndex = (this.imageUrls.length - 1);
            this.viewPager.setCurrentItem(this.currentIndex, false);
        }
    }

    /**
     * Only STATE_POSITION is read back in onCreate; the ids are taken from the intent again.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("STATE_POSITION", this.viewPager.getCurrentItem());
        outState.putString("reportId", this.reportId);
        outState.putString("consultationId", this.consultationId);
    }

    /**
     * Touching the bar stops playback so the thread and the drag do not both move the pager.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.userSeeking = true;
        this.playing = false;
        updatePlayControls();
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        this.userSeeking = false;
    }


    static {
        isActive = false;
        consultationKey = "";
        LOG = LoggerFactory.getLogger(DicomImagePagerSingleActivity.class);
    }

    /**
     * Creates one detail fragment per image on demand; as a state pager adapter it drops pages far
     * from the current one, which the offscreen limit controls.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public String[] thumbUrls;
        public String[] urls;


        public ImagePagerAdapter(FragmentManager fm, String[] urls, String[] thumbUrls) {
            super(fm);
            this.urls = urls;
            this.thumbUrls = thumbUrls;
        }

        public int getCount() {
            return this.urls == null ? 0 : this.urls.length;
        }

        /**
         * Each page gets its image URL, its thumbnail URL and the relative cache folder of this
         * series.
         */
        public Fragment getItem(int position) {

            return DicomImageDetailFragment.newInstance(this.urls[position], this.thumbUrls[position], "/ml_home/" + DicomImagePagerSingleActivity.this.consultationId + "/" + DicomImagePagerSingleActivity.this.reportId + "/" + DicomImagePagerSingleActivity.this.seriesId + "/");
        }
    }
}
