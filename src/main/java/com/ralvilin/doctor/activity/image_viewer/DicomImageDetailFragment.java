/*
 * Shows one image in a zoomable PhotoView, fetching a thumbnail and then the full file through the
 * download manager of the host DicomImagePagerSingleActivity. Downloads run on a plain thread
 * started by loadThumbnail. Results come back through loadHandler (0 shows the thumbnail; 1 shows
 * the full image and hides the progress bar), through a 5-second delayHandler re-check while a
 * download reports status 2, and through retryHandler after a failure. View creation goes through
 * the FragmentAspectj around advice, which calls inflateView to build the layout and fill the view
 * fields the handlers use.
 */
package com.ralvilin.doctor.activity.image_viewer;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.sensorsdata.analytics.android.runtime.FragmentAspectj;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class DicomImageDetailFragment extends Fragment {

    private String url;
    private String fileName;
    private String thumbnailUrl;
    private String thumbnailFileName;
    private String localPath;

    private PhotoView photoView;
    private ProgressBar progressBar;
    private Handler delayHandler = new Handler();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The text after the last '/' becomes the local file name: "dir/scan.dcm" gives
        // "scan.dcm". A value with no '/' is used whole, since lastIndexOf returns -1 and the
        // substring starts at 0.
        url = getArguments() != null ? getArguments().getString("url") : null;
        if (url != null) {
            fileName = url.substring(url.lastIndexOf("/") + 1);
        }

        thumbnailUrl = getArguments() != null ? getArguments().getString("thumbnailUrl") : null;
        if (thumbnailUrl != null) {
            thumbnailFileName = thumbnailUrl.substring(thumbnailUrl.lastIndexOf("/") + 1);
        }

        // localPath is joined directly after the storage directory and before the file names, so
        // it needs its own leading and trailing separators.
        localPath = getArguments() != null ? getArguments().getString("localPath") : null;
    }

    /**
     * Does nothing unless the host is a DicomImagePagerSingleActivity. If the full file is already
     * on disk the thumbnail is skipped. Otherwise the thumbnail comes first, and loadOriginalImage
     * is then called on the same worker thread.
     */
    private void loadThumbnail() {

        Runnable runnable = new Runnable() {
            @Override public void run() {

                if(getActivity() instanceof DicomImagePagerSingleActivity) {

                    DicomImagePagerSingleActivity activity = (DicomImagePagerSingleActivity) getActivity();

                    if (activity.getDownloadManager().fileExists(localPath + fileName)) {

                        loadOriginalImage();

                    } else {

                        int downloadStatus =
                                activity.getDownloadManager().downloadFile(thumbnailUrl, localPath, thumbnailFileName);

                        // Statuses 0 and 1 are both treated as a usable thumbnail.
                        if (downloadStatus == 0 || downloadStatus == 1) {

                            loadHandler.sendEmptyMessage(0);

                            loadOriginalImage();

                        } else if (downloadStatus == 2) {

                            // Delay to wait download complete.

                            delayHandler.postDelayed(new Runnable() {
                                @Override public void run() {

                                    // Rechecks from scratch on a new thread, including whether the
                                    // full file has appeared in the meantime.
                                    loadThumbnail();
                                }
                            }, 5000);

                        } else {

                            // Failed to downloaded.
                            activity.getDownloadManager().deleteTempFile(localPath + thumbnailFileName);

                            // retryHandler decides whether loadThumbnail runs again.
                            retryHandler.sendEmptyMessage(0);
                        }
                    }
                }

            }
        };

        // The download calls run off the calling thread; only the handlers touch the views.
        new Thread(runnable).start();
    }

    private Handler loadHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            // Overrides dispatchMessage rather than handleMessage, so this code runs after the
            // default dispatch for every message. Any exception is swallowed and the image stays
            // as it was.
            super.dispatchMessage(msg);

            try {

                if (msg.what == 0) {

                    // Disk caching is off because the file is already local; the path is the
                    // external storage root plus localPath plus the thumbnail name.
                    Glide.with(getActivity())
                            .load(Environment.getExternalStorageDirectory() + localPath + thumbnailFileName)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .dontAnimate()
                            .into(photoView);

                } else {

                    Glide.with(getActivity())
                            .load(Environment.getExternalStorageDirectory() + localPath + fileName)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .dontAnimate()
                            .into(photoView);

                    // The progress bar stays visible until the full image is requested.
                    progressBar.setVisibility(View.GONE);
                }

            } catch (Exception e) {

            }
        }
    };

    /**
     * Counts retries over the fragment's lifetime; it is never reset, so the cap covers all
     * failures together.
     */
    private int retryCount = 0;

    private Handler retryHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {

            super.dispatchMessage(msg);

            if (Utils2.isNetworkOk(getContext())) {
                // Retries only while the network is up and fewer than SessionManager.maxCacheSize
                // retries have been made. Otherwise loading stops and the progress bar stays
                // shown.
                if (retryCount < SessionManager.maxCacheSize) {
                    retryCount++;
                    loadThumbnail();
                }
            }
        }
    };

    /**
     * Runs on the worker thread started by loadThumbnail. Statuses 0 and 1 show the full image.
     * Status 2 waits 5 s and restarts through loadThumbnail, which first checks whether the full
     * file now exists. Any other status deletes the temp file and asks retryHandler to retry.
     */
    private void loadOriginalImage() {

        if (getActivity() instanceof DicomImagePagerSingleActivity) {

            DicomImagePagerSingleActivity activity = (DicomImagePagerSingleActivity) getActivity();

            int downloadStatus = activity.getDownloadManager().downloadFile(url, localPath, fileName);
            if (downloadStatus == 0 || downloadStatus == 1) {

                loadHandler.sendEmptyMessage(1);

            } else if (downloadStatus == 2) {

                // Delay to wait download complete.

                delayHandler.postDelayed(new Runnable() {
                    @Override public void run() {

                        loadThumbnail();
                    }
                }, 5000);

            } else {

                // Failed to downloaded.
                activity.getDownloadManager().deleteTempFile(localPath + fileName);

                retryHandler.sendEmptyMessage(0);
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        try {
            // Describes this onCreateView call and its three arguments for the aspect.
            JoinPoint joinPoint = Factory.makeJP(onCreateViewJoinPoint, this, this,
                    new Object[] { inflater, container, savedInstanceState });
            FragmentAspectj aspectj = FragmentAspectj.aspectOf();
            // The order must match the casts in DicomFragmentCreateViewInvoker.run.
            Object[] state = { this, inflater, container, savedInstanceState, joinPoint };
            // The aspect's around advice receives the closure and returns whatever inflateView
            // built.
            return (View) aspectj.fragmentOnCreateViewMethod(
                    new DicomFragmentCreateViewInvoker(state).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            // Any checked throwable from the advice is rethrown unchanged without being declared.
            throw sneakyThrow(throwable);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {

        // Schedules its own removal with commitAllowingStateLoss, which does not throw even while
        // the activity's state is being saved.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager != null) {

            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (ft != null) {
                ft.remove(this).commitAllowingStateLoss();

            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts here because loadThumbnail needs getActivity() to return the host
        // activity.
        loadThumbnail();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The argument keys must match those read in onCreate.
     */
    public static DicomImageDetailFragment newInstance(String url, String thumbnailUrl,
            String localPath) {
        DicomImageDetailFragment fragment = new DicomImageDetailFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("thumbnailUrl", thumbnailUrl);
        args.putString("localPath", localPath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Static, so the fragment is passed in explicitly. onActivityCreated, which starts loading,
     * comes after onCreateView, so photoView and progressBar are set before loadHandler needs
     * them.
     */
    static final View inflateView(DicomImageDetailFragment fragmentObj, LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState, JoinPoint joinPoint) {

        View view = inflater.inflate(R.layout.dicom_image_detail_fragment, container, false);

        fragmentObj.photoView = (PhotoView) view.findViewById(R.id.image);
        fragmentObj.photoView.enable();

        fragmentObj.progressBar = (ProgressBar) view.findViewById(R.id.pbLoad);

        return view;
    }

    /**
     * Filled by the static initializer below, before any onCreateView can run.
     */
    private static JoinPoint.StaticPart onCreateViewJoinPoint = null;

    private static void initJoinPoints() {
        Factory factory =
                new Factory("DicomImageDetailFragment.java", DicomImageDetailFragment.class);

        // Records onCreateView's name, declaring class, parameter types and names, and View return
        // type.
        DicomImageDetailFragment.onCreateViewJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "onCreateView",
                "com.ralvilin.doctor.activity.image_viewer.DicomImageDetailFragment",
                "android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
                "inflater:container:savedInstanceState", "", "android.view.View"), 151);
    }

    static {
        DicomImageDetailFragment.initJoinPoints();
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at runtime; the RuntimeException return type only
        // lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
