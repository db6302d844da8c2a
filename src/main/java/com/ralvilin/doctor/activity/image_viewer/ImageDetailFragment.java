/*
 * Fills one page of the image pager with a picture or a video, and saves either on request.
 * onCreate reads a FileEntity or separate url arguments; onStart picks video mode when the
 * entity's getUrl() equals "video", and otherwise loads the picture through AsyncImageLoader or
 * loadImage. A failed Glide load posts to messageHandler, which calls loadImage again while the
 * network is up, and a ProgressReceiver registered under the url action reports the download of
 * the original. The listener classes toggle the controls, start playback through startPlayback,
 * and open a save dialog whose request code 101 reaches onActivityResult, which then calls
 * savePicture or saveVideo.
 */
package com.ralvilin.doctor.activity.image_viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.danikula.videocache.HttpProxyCacheServer;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.metadata.id3.GeobFrame;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.PrivFrame;
import com.google.android.exoplayer.metadata.id3.TxxxFrame;
import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.cache.CacheDataSource;
import com.google.android.exoplayer.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer.upstream.cache.SimpleCache;
import com.google.android.exoplayer.util.Util;
import com.knowyou.ky_sdk.utils.KyUtils;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.check_picture.image_view.AsyncImageLoader;
import com.ralvilin.doctor.activity.image_viewer.bean.FileEntity;
import com.ralvilin.doctor.activity.image_viewer.cache.DownloadManager2;
import com.ralvilin.doctor.activity.image_viewer.glide.ImageUrlKey;
import com.ralvilin.doctor.activity.image_viewer.progress.ProgressLoaderFactory;
import com.ralvilin.doctor.activity.video_player.player.DashDrmCallback;
import com.ralvilin.doctor.activity.video_player.player.DashRendererBuilder;
import com.ralvilin.doctor.activity.video_player.player.EventLogger;
import com.ralvilin.doctor.activity.video_player.player.ExtractorRendererBuilder;
import com.ralvilin.doctor.activity.video_player.player.HlsRendererBuilder;
import com.ralvilin.doctor.activity.video_player.player.SmoothStreamingDrmCallback;
import com.ralvilin.doctor.activity.video_player.player.SmoothStreamingRendererBuilder;
import com.ralvilin.doctor.activity.video_player.player.VideoPlayer;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.ctrl.DownLoadTaskTextView;
import com.ralvilin.doctor.ctrl.MyMediaController;
import com.ralvilin.doctor.ctrl.RoundProgressBar;
import com.ralvilin.doctor.utils.DigestUtils;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.sensorsdata.analytics.android.runtime.FragmentAspectj;
import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows one picture or one video. Pictures load through Glide with a progress ring and an optional
 * download of the original. Videos play through VideoPlayer on a SurfaceView that is
 * rebuilt after each playback ends.
 */
public class ImageDetailFragment extends Fragment implements SurfaceHolder.Callback, View.OnClickListener, AudioCapabilitiesReceiver.Listener, VideoPlayer.Listener, VideoPlayer.Id3MetadataListener, VideoPlayer.CaptionListener {

    private static Logger LOG = LoggerFactory.getLogger(ImageDetailFragment.class);
    /**
     * Package-private so that the start-button listener can pass it to startPlayback; it is also
     * the broadcast action ProgressReceiver filters on and the string hashed to name the cached
     * original.
     */
    String url;
    private DownLoadTaskTextView downloadTextView;
    /**
     * Read from the "compressUrl" argument, which newInstanceForUrl fills from its imageName
     * parameter; when haveCompress is set, loadImage shows this reduced image before the original.
     */
    private String compressUrl;
    /**
     * For a FileEntity this is the entity's name; loadImage falls back to url when it is null.
     */
    private String thumbnailUrl;
    /**
     * Expected byte size of the original; a cached file counts as complete only when its size
     * equals this value.
     */
    private long fileSize;
    /**
     * Selects the compressed-then-original path in loadImage; of the two factories, only
     * newInstanceForUrl stores it.
     */
    private boolean haveCompress;


    private PhotoView photoView;
    private ProgressBar loadingBar;
    /**
     * Progress ring shared by ProgressHandler, the two save methods and onActivityResult, each of
     * which shows, updates or resets it.
     */
    private RoundProgressBar roundProgressBar;
    /**
     * Package-private; the start-button listener hands it to the host activity.
     */
    RelativeLayout backLayout;
    /**
     * Set by saveVideo when the video has to be downloaded; onDestroy pauses it unless it has
     * finished.
     */
    private com.liulishuo.filedownloader.BaseDownloadTask downloadTask;
    /**
     * Counts the retries made by messageHandler; nothing resets it, so the limit covers the
     * fragment's whole life.
     */
    private int retryCount = 0;

    /**
     * Assigned in playVideo and read only by the DASH branch of buildSampleSource.
     */
    private String drmUserId;
    private String drmPassword;

    /**
     * At most one receiver is registered at a time: loadImage unregisters the previous one before
     * registering a new one, and onDestroy unregisters the last.
     */
    private ProgressReceiver progressReceiver;
    /**
     * Obtained lazily from App.getVideoCache by playVideo or saveVideo, whichever needs it first.
     */
    private HttpProxyCacheServer httpProxyServer;

    /**
     * Timeout passed to mediaController.show when toggleControls shows the controls; showControls
     * passes 0 instead.
     */
    private int controlTimeout = 5000;

    /**
     * When true, onStart shows the picture through AsyncImageLoader instead of loadImage, so it
     * must be set before onStart runs.
     */
    private boolean fromPreview;
    /**
     * Read by the long-press and touch listeners, which open the save dialog only while it is
     * true; of the two factories, only newInstanceForFile stores it.
     */
    boolean isLongClick;

    /**
     * Package-private so that the key listener and the start-button listener can reach it.
     */
    MyMediaController mediaController;
    private View shutterView;
    private AspectRatioFrameLayout aspectRatioLayout;
    private SurfaceView surfaceView;
    private SubtitleLayout subtitleLayout;

    private Uri playbackUri;
    private FileEntity fileEntity;

    /**
     * Its only assignment, in playVideo, sets Util.TYPE_OTHER, so buildSampleSource builds an
     * ExtractorRendererBuilder.
     */
    private int playerType;

    private EventLogger playerListener;
    /**
     * Null until preparePlayer builds one, and again after releasePlayer; the start-button
     * listener tests it to choose between starting and resuming.
     */
    VideoPlayer player;
    /**
     * True from the creation of a player, or after onPlayerError, until preparePlayer calls
     * prepare.
     */
    private boolean needsPrepare;

    /**
     * Saved by releasePlayer and surfaceDestroyed, applied through seekTo by preparePlayer and
     * surfaceCreated, and reset to 0 by showThumbnail so that the next start begins at the
     * beginning.
     */
    private long playerPosition;
    private View rootView;
    /**
     * These views are package-private because the click listeners change their visibility.
     */
    RelativeLayout closeLayout;
    ImageView startButton;
    RelativeLayout thumbLayout;
    private ImageView thumbImage;
    private RelativeLayout pictureLayout;
    private RelativeLayout videoLayout;

    /**
     * Handler bound to the looper of the thread that constructs the fragment. Every message,
     * whatever its what, leads to a retry; the Glide listeners in loadImage post message 0 when a
     * load fails. With the network down nothing happens, and retryCount stays the same.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Retry loading the image while the network is available, up to the limit.
            boolean isNetOk = Utils2.isNetworkOk(getActivity());
            if (isNetOk) {
                // Example: if SessionManager.maxCacheSize were 3, the first three failures while
                // online would each reload the image, and a fourth would only be logged by the
                // Glide listener.
                if (retryCount < SessionManager.maxCacheSize) {
                    retryCount++;
                    loadImage();
                }
            }
        }

    };


    /**
     * Static join points describing onCreateView and onClick, built once when the class loads and
     * handed to the analytics aspects each time those methods run.
     */
    private static final org.aspectj.lang.JoinPoint.StaticPart onCreateViewJoinPoint;
    private static final org.aspectj.lang.JoinPoint.StaticPart onClickJoinPoint;

    static {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("ImageDetailFragment.java", ImageDetailFragment.class);
        onCreateViewJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onCreateView", "com.ralvilin.doctor.activity.image_viewer.ImageDetailFragment", "android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle", "inflater:container:savedInstanceState", "", "android.view.View"), 323);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ralvilin.doctor.activity.image_viewer.ImageDetailFragment", "android.view.View", "view", "", "void"), 1486);
    }


    /**
     * Packs the entity under "file" together with isLongClick; the other keys are absent, so
     * onCreate leaves compressUrl null, fileSize 0 and haveCompress false.
     */
    public static ImageDetailFragment newInstanceForFile(FragmentActivity activity, FileEntity fileEntity, boolean isLongClick) {
        final ImageDetailFragment f = new ImageDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("file", fileEntity);
        bundle.putBoolean("isLongClick", isLongClick);
        f.setArguments(bundle);
        return f;
    }


    /**
     * Stores imageName under the "compressUrl" key and never stores isLongClick, so pages built
     * this way do not open the save dialog.
     */
    public static ImageDetailFragment newInstanceForUrl(FragmentActivity activity, String imageUrl, String imageName, String thumpnailUrl, long fileSize, boolean haveCompress) {
        final ImageDetailFragment f = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString("url", imageUrl);
        args.putString("thumbnailUrl", thumpnailUrl);
        args.putString("compressUrl", imageName);
        args.putLong("size", fileSize);
        args.putBoolean("haveCompress", haveCompress);
        f.setArguments(args);
        return f;
    }

    /**
     * Lets the start-button listener, a separate class, run the private playVideo.
     */
    static void startPlayback(ImageDetailFragment fragment, String videoUrl) {
        fragment.playVideo(videoUrl);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An entity argument takes precedence: its path becomes url and its name the thumbnail.
        // Without one, the url and thumbnailUrl arguments are used, or null when there are no
        // arguments at all.
        fileEntity = getArguments() != null ? (FileEntity) getArguments().getParcelable("file") : null;
        if (fileEntity != null) {
            url = fileEntity.getPath();
            thumbnailUrl = fileEntity.getName();
        } else {
            url = getArguments() != null ? getArguments().getString("url") : null;
            thumbnailUrl = getArguments() != null ? getArguments().getString("thumbnailUrl") : null;
        }
        // These keys are read whichever factory built the fragment; a missing key yields null, 0
        // or false.
        compressUrl = getArguments() != null ? getArguments().getString("compressUrl") : null;
        fileSize = getArguments() != null ? getArguments().getLong("size", 0) : 0;
        haveCompress = getArguments() != null && getArguments().getBoolean("haveCompress", false);
        isLongClick = getArguments() != null && getArguments().getBoolean("isLongClick", false);
        LOG.debug("Load image url is {} and thumbnail is {}.", url, thumbnailUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs view creation through FragmentAspectj. The join point and closureArgs go to
        // ImageDetailFragmentCreateViewInvoker, and the aspect returns the view; closureArgs holds
        // the fragment, the three callback arguments and the join point, in the same order as
        // initView's parameters. Any Throwable is rethrown unchanged.
        try {
            org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(onCreateViewJoinPoint, this, this, new Object[]{inflater, container, savedInstanceState});
            FragmentAspectj aspectj = FragmentAspectj.aspectOf();
            Object[] closureArgs = {this, inflater, container, savedInstanceState, joinPoint};
            return (View) aspectj.fragmentOnCreateViewMethod(new ImageDetailFragmentCreateViewInvoker(closureArgs).linkClosureAndJoinPoint(69648));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Inflates the layout, binds the view fields and attaches the listener classes. It is static
     * and takes the fragment explicitly, so every field is written through imageDetailFragment.
     */
    static final View initView(ImageDetailFragment imageDetailFragment, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, org.aspectj.lang.JoinPoint joinPoint) {
        final View view = inflater.inflate(R.layout.nostra13_image_detail_fragment, container, false);
        imageDetailFragment.photoView = (PhotoView) view.findViewById(R.id.image);
        imageDetailFragment.downloadTextView = (DownLoadTaskTextView) view.findViewById(R.id.image_detail_fragmemt_dttv);
        imageDetailFragment.pictureLayout = (RelativeLayout) view.findViewById(R.id.rlPicture);
        imageDetailFragment.videoLayout = (RelativeLayout) view.findViewById(R.id.rlVideo);
        // Clicking the picture closes the activity; a long press offers to save it.
        imageDetailFragment.photoView.setOnClickListener(new ImageDetailFragment$9(imageDetailFragment));
        imageDetailFragment.photoView.setOnLongClickListener(new ImageDetailFragment$10(imageDetailFragment));
        imageDetailFragment.loadingBar = (ProgressBar) view.findViewById(R.id.pbLoad);
        imageDetailFragment.roundProgressBar = (RoundProgressBar) view.findViewById(R.id.roundPro);

        imageDetailFragment.rootView = view.findViewById(R.id.root);
        // The touch listener on the root view toggles the controls and detects a one-second hold;
        // the key listener passes keys to the media controller.
        imageDetailFragment.rootView.setOnTouchListener(new ImageDetailFragment$11(imageDetailFragment));
        imageDetailFragment.rootView.setOnKeyListener(new ImageDetailFragment$12(imageDetailFragment));

        imageDetailFragment.shutterView = view.findViewById(R.id.shutter);
        imageDetailFragment.aspectRatioLayout = (AspectRatioFrameLayout) view.findViewById(R.id.video_frame);
        // The SurfaceView is made in code and inserted at index 0, so it lies below the frame's
        // other children; recreateSurface repeats these same steps when it replaces it.
        imageDetailFragment.surfaceView = new SurfaceView(imageDetailFragment.getActivity());
        ViewGroup.LayoutParams surfaceLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageDetailFragment.surfaceView.setLayoutParams(surfaceLP);
        imageDetailFragment.surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT); //设置Surface backgroud
        imageDetailFragment.aspectRatioLayout.addView(imageDetailFragment.surfaceView, 0);
        // Registering the fragment as the callback lets surfaceCreated and surfaceDestroyed attach
        // and detach the player as the surface comes and goes.
        imageDetailFragment.surfaceView.getHolder().addCallback(imageDetailFragment);

        imageDetailFragment.subtitleLayout = (SubtitleLayout) view.findViewById(R.id.subtitles);
        // The controller is anchored to the root view and given this fragment; toggleControls,
        // showControls and showThumbnail show and hide it.
        imageDetailFragment.mediaController = new MyMediaController(imageDetailFragment.getActivity());
        imageDetailFragment.mediaController.setAnchorView(imageDetailFragment.rootView);
        imageDetailFragment.mediaController.hideFullScreenButton();
        imageDetailFragment.mediaController.setDetailFragment(imageDetailFragment);


        imageDetailFragment.backLayout = (RelativeLayout) view.findViewById(R.id.llBack);
        ImageView btnBack = (ImageView) view.findViewById(R.id.btnBack);
        // The back button and the close layout both finish the activity, and the start button
        // begins playback; a click on the thumbnail area toggles the close layout, and a long
        // press on it offers to save the video.
        btnBack.setOnClickListener(new ImageDetailFragment$13(imageDetailFragment));

        imageDetailFragment.closeLayout = (RelativeLayout) view.findViewById(R.id.rlClose);
        imageDetailFragment.closeLayout.setOnClickListener(new ImageDetailFragment$14(imageDetailFragment));
        imageDetailFragment.startButton = (ImageView) view.findViewById(R.id.imgStart);
        imageDetailFragment.startButton.setOnClickListener(new ImageDetailFragment$15(imageDetailFragment));
        imageDetailFragment.thumbLayout = (RelativeLayout) view.findViewById(R.id.rlThumb);
        imageDetailFragment.thumbLayout.setOnClickListener(new ImageDetailFragment$16(imageDetailFragment));
        imageDetailFragment.thumbLayout.setOnLongClickListener(new ImageDetailFragment$2(imageDetailFragment));
        imageDetailFragment.thumbImage = (ImageView) view.findViewById(R.id.imgThumb);
        return view;
    }

    /**
     * Catches any exception, including the NullPointerException raised when this is called before
     * initView has bound startButton.
     */
    public void hideStartButton() {
        try {
            startButton.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }


    private void playVideo(String videoUrl) {
        // The DRM credentials are set before preparePlayer runs, because buildSampleSource reads
        // them when it builds a DASH renderer.
        drmUserId = "DRM_USER_ID";
        drmPassword = "DRM_PASSWORD";
        // The caption style is refreshed on every playback start, so changes to the system caption
        // settings apply from the next play.
        updateCaptionStyle();
        playbackUri = Uri.parse(videoUrl);
        if (playbackUri != null) {
            playerType = Util.TYPE_OTHER;
            // Remote entities prefer a copy already in the public Movies folder, named after the
            // last path segment of url, with ".mp4" added when missing; saveVideo downloads to
            // this same path. Example: a url ending "/v/abc" gives "<Movies>/abc.mp4", while one
            // ending "/clip.mp4" keeps its name. url must contain "/", since substring(-1) throws.
            if (fileEntity != null && "remote".equals(fileEntity.getType())) {
                String videoPlayPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES).getAbsolutePath()
                        + this.url.substring(this.url.lastIndexOf("/"));
                if (!videoPlayPath.endsWith(".mp4"))
                    videoPlayPath = videoPlayPath + ".mp4";
                File videoPlayFile = new File(videoPlayPath);
                /**如果视屏已经下载好了，直接播放本地视屏*/
                if (videoPlayFile.exists()) {
                    playbackUri = Uri.parse(videoPlayPath);
                } else {
                    // Otherwise the stream goes through the local caching proxy, which supplies
                    // the URL the player opens.
                    if (httpProxyServer == null)
                        httpProxyServer = App.getVideoCache(getActivity());
                    videoUrl = httpProxyServer.getProxyUrl(videoUrl);
                    playbackUri = Uri.parse(videoUrl);
                }
            }
            // An existing player is only brought back to the foreground; a new one is built only
            // when none exists.
            if (player == null) {
                preparePlayer(true);
            } else {
                player.setBackgrounded(false);
            }
        }
    }

    /**
     * Builds the player on first use, wiring this fragment as the caption, state and metadata
     * listener and an EventLogger for info and internal errors, then attaches the current surface
     * and sets playWhenReady.
     */
    private void preparePlayer(boolean playWhenReady) {
        if (player == null) {
            player = new VideoPlayer(buildSampleSource());
            player.setCaptionListener(this);
            player.addListener(this);
            player.setMetadataListener(this);
            // Restores the position that releasePlayer saved, so a rebuilt player continues where
            // the old one stopped; after showThumbnail the position is 0.
            player.seekTo(playerPosition);
            needsPrepare = true;
            // From here on the controller operates this player and accepts input.
            mediaController.setMediaPlayer(player.getPlayerControl());
            mediaController.setEnabled(true);
            playerListener = new EventLogger();
            playerListener.startSession();
            player.addListener(playerListener);
            player.setInfoListener(playerListener);
            player.setInternalErrorListener(playerListener);
            // Builds a cache under ml_home on external storage whose least-recently-used evictor
            // caps it at 1024 * 1024 * 1024 = 1,073,741,824 bytes.
            SimpleCache simpleCache = new SimpleCache(
                    new File(Environment.getExternalStorageDirectory() + "/ml_home"),
                    new LeastRecentlyUsedCacheEvictor(1024 * 1024 * 1024));
            DefaultUriDataSource defaultUriDataSource = new DefaultUriDataSource(getActivity(), "My Player");
            new CacheDataSource(simpleCache, defaultUriDataSource, false, false);
        }
        // prepare runs only once per player, or again after onPlayerError sets needsPrepare.
        if (needsPrepare) {
            player.prepare();
            needsPrepare = false;
            onPlayerReset();
        }
        // The surface is attached on every call, so a player rebuilt by onAudioCapabilitiesChanged
        // draws into the current SurfaceView.
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(playWhenReady);
    }


    @Override
    public void onPause() {
        // A temporary pause, rather than a release, lets onStart keep the thumbnail hidden and
        // lets the start-button listener resume instead of starting over.
        super.onPause();
        if (player != null) {
            mediaController.pauseTemporarily();
        }
    }

    @Override
    public void onDestroy() {
        // All cleanup shares one try, so an exception in an earlier step skips the later ones,
        // while super.onDestroy still runs.
        try {
            if (progressReceiver != null)
                getActivity().unregisterReceiver(progressReceiver);
            if (surfaceView != null) {
                // The surface is released and the field cleared before releasePlayer runs, which
                // saves the position and clears the player's surface.
                surfaceView.getHolder().getSurface().release();
                surfaceView = null;
            }
            // pause() is called on the download task unless getStatus() returns -3 (completed).
            if (downloadTask != null && -3 != downloadTask.getStatus()) {
                downloadTask.pause();
            }
            releasePlayer();
        } catch (Exception ex) {
            LOG.error("Exception", ex);
        }
        super.onDestroy();
    }

    /**
     * Saves the position before releasing, so that a later preparePlayer seeks back to it, and
     * nulls player so that playVideo and the start-button listener build a new one. The logger's
     * session ends after the player is released.
     */
    private void releasePlayer() {
        try {
            if (player != null) {
                playerPosition = player.getCurrentPosition();
                player.clearSurface();
                player.release();
                player = null;
                playerListener.endSession();
                playerListener = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ExoPlayer.Listener implementation

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // For STATE_ENDED, the controls are first shown with 0 instead of controlTimeout; the
        // switch below then calls showThumbnail, which hides the controller again when the entity
        // is a video.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            showControls();
        }
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                text += "buffering";
                // While the player buffers the spinner shows; STATE_READY hides it and makes the
                // video visible again.
                loadingBar.setVisibility(View.VISIBLE);
                break;
            case ExoPlayer.STATE_ENDED:
                text += "ended";
                // After playback ends, the surface is replaced and the player released, and then
                // the thumbnail and start button come back.
                recreateSurface(true);
                showThumbnail();
                break;
            case ExoPlayer.STATE_IDLE:
                text += "idle";
                break;
            case ExoPlayer.STATE_PREPARING:
                text += "preparing";
                break;
            case ExoPlayer.STATE_READY:
                System.out.println("======================ExoPlayer.STATE_READY");
                loadingBar.setVisibility(View.GONE);
                rootView.setVisibility(View.VISIBLE);
                text += "ready";
                break;
            default:
                text += "unknown";
                break;
        }
        onPlayerReset();
    }


    /**
     * Runs the same steps as the STATE_ENDED branch for callers outside the player listener; any
     * exception is swallowed.
     */
    public void endPlayback() {
        LOG.debug("EndPlay.");
        try {
            recreateSurface(true);
            showThumbnail();
        } catch (Exception ex) {

        }
    }

    public void recreateSurface(boolean forceCreate) {
        try {
            // Acts only while a player exists and the entity marks a video by getUrl() equal to
            // "video", the same test that onStart and showThumbnail use.
            if (player != null && fileEntity != null && "video".equals(fileEntity.getUrl())) {

                if (surfaceView != null) {
                    // The old SurfaceView is removed from the frame before a fresh one, set up as
                    // in initView, takes index 0 with this fragment as its callback.
                    aspectRatioLayout.removeView(surfaceView);
                    surfaceView = null;
                }
                surfaceView = new SurfaceView(getActivity());
                ViewGroup.LayoutParams surfaceLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                surfaceView.setLayoutParams(surfaceLP);
                surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT); //设置Surface backgroud
                aspectRatioLayout.addView(surfaceView, 0);
                surfaceView.getHolder().addCallback(this);
                // Releasing the player last saves its position, but in both callers showThumbnail
                // runs next and resets playerPosition to 0, so the next play starts from the
                // beginning.
                releasePlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns a video page to its idle look: the thumbnail, start button and shutter become
     * visible, while the spinner, the root view and the controller are hidden. Pictures are left
     * untouched.
     */
    public void showThumbnail() {
        if (fileEntity != null && "video".equals(fileEntity.getUrl())) {
            pictureLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            thumbLayout.setVisibility(View.VISIBLE);

            shutterView.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            rootView.setVisibility(View.INVISIBLE);
            // Resetting the saved position makes the next start begin at 0 rather than where
            // playback stopped.
            playerPosition = 0;
            if (mediaController != null) {
                mediaController.hide();
            }
        }
    }

    /**
     * Chooses a message for the error: DRM failures and decoder start-up failures get specific
     * strings, and any other error gets a network or a generic playback message. Example: a
     * DecoderInitializationException with no decoder name and secureDecoderRequired set shows
     * error_no_secure_decoder with the MIME type.
     */
    @Override
    public void onPlayerError(Exception e) {
        String errorString = null;
        if (e instanceof UnsupportedDrmException) {
            // Special case DRM failures.
            UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
            // Below API 18 the DRM reason is not examined; from API 18 on, only an unsupported
            // scheme gets its own message.
            errorString = getString(Util.SDK_INT < 18 ? R.string.error_drm_not_supported
                    : unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                    ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown);
        } else if (e instanceof ExoPlaybackException
                && e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
            // Special case for decoder initialization failures.
            MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException =
                    (MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();
            if (decoderInitializationException.decoderName == null) {
                if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                    errorString = getString(R.string.error_querying_decoders);
                } else if (decoderInitializationException.secureDecoderRequired) {
                    errorString = getString(R.string.error_no_secure_decoder,
                            decoderInitializationException.mimeType);
                } else {
                    errorString = getString(R.string.error_no_decoder,
                            decoderInitializationException.mimeType);
                }
            } else {
                errorString = getString(R.string.error_instantiating_decoder,
                        decoderInitializationException.decoderName);
            }
        }
        // Only the generic case hides the video behind the shutter; the specific messages leave
        // the video area as it was.
        if (errorString != null) {
            Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
        } else {
            if (!KyUtils.networkStatusOK(getActivity())) {
                Toast.makeText(getActivity(), getString(R.string.tips_network_error), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.tips_video_play_error), Toast.LENGTH_SHORT).show();
            }
            shutterView.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            rootView.setVisibility(View.INVISIBLE);
        }
        // Marks the player so that the next preparePlayer call on it prepares it again.
        needsPrepare = true;
        onPlayerReset();
    }

    // ExoPlayer.Listener implementation end

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        // A known frame size means video is arriving, so the shutter and the spinner go away.
        shutterView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        // Example: 1920 by 1080 with a pixel ratio of 1.0 gives about 1.78; a height of 0 falls
        // back to 1 instead of dividing by zero.
        aspectRatioLayout.setAspectRatio(
                height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
    }


    @Override
    public void onMetadata(List<Id3Frame> id3Frames) {
        // Each ID3 frame is only logged, with the fields chosen by frame type; nothing else is
        // done with the metadata.
        for (Id3Frame id3Frame : id3Frames) {
            if (id3Frame instanceof TxxxFrame) {
                TxxxFrame txxxFrame = (TxxxFrame) id3Frame;
                Log.i("SwitchScreenPlayer", String.format("ID3 TimedMetadata %s: description=%s, value=%s",
                        txxxFrame.id, txxxFrame.description, txxxFrame.value));
            } else if (id3Frame instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) id3Frame;
                Log.i("SwitchScreenPlayer", String.format("ID3 TimedMetadata %s: owner=%s",
                        privFrame.id, privFrame.owner));
            } else if (id3Frame instanceof GeobFrame) {
                GeobFrame geobFrame = (GeobFrame) id3Frame;
                Log.i("SwitchScreenPlayer", String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
                        geobFrame.id, geobFrame.mimeType, geobFrame.filename, geobFrame.description));
            } else {
                Log.i("SwitchScreenPlayer", String.format("ID3 TimedMetadata %s", id3Frame.id));
            }
        }
    }

    @Override
    public void onCues(List<Cue> cues) {
        // Forwards the current cues to the subtitle view, which replaces what it showed before.
        subtitleLayout.setCues(cues);
    }

    /**
     * Takes effect only when called before onStart, which reads the flag to choose the picture
     * loader.
     */
    public void setFromPreview(boolean fromPreview) {
        this.fromPreview = fromPreview;
    }

    /**
     * Receives Glide download progress and updates the ring. It is bound to the main looper, so
     * progress posted from loader threads touches views on the UI thread; the weak reference lets
     * messages be dropped once the activity has been collected.
     */
    private class ProgressHandler extends Handler {

        private final WeakReference<Activity> activityRef;

        public ProgressHandler(Activity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        // Only what == 1 is handled, with arg1 read as the amount done and arg2 as
                        // the total, which must be non-zero. Example: 300 of 1200 gives 25 and
                        // shows the ring at 25; a result of 0 or 100 hides and resets the ring.
                        int progress = msg.arg1 * 100 / msg.arg2;
                        if (progress > 0 && progress < 100) {
                            roundProgressBar.setVisibility(View.VISIBLE);
                            roundProgressBar.setProgress(progress);
                        } else {
                            roundProgressBar.setVisibility(View.GONE);
                            roundProgressBar.setProgress(0);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Listens for progress broadcasts whose action is exactly the current url, as registered in
     * loadImage.
     */
    private class ProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, url)) {
                // A missing extra yields -1, and such a broadcast is ignored.
                int progress = intent.getIntExtra("task_progress", -1);
                if (progress >= 0) {
                    // 100 sets STATUS_FINISHED and reloads, which now finds the cached original. 500
                    // sets STATUS_FAILED. Any other non-negative value is shown as a percentage.
                    if (progress == 100) {
                        downloadTextView.setCurrentStatus(DownLoadTaskTextView.STATUS_FINISHED);
                        loadImage();
                    } else if (progress == 500) {
                        downloadTextView.setCurrentStatus(DownLoadTaskTextView.STATUS_FAILED);
                    } else {
                        if (downloadTextView != null)
                            downloadTextView.setText(progress + "%");
                    }
                }
            }
        }
    }


    /**
     * Loads the picture into photoView by one of three paths. With haveCompress and a complete
     * cached original, the cached file loads with the compressed image as its thumbnail. With
     * haveCompress and no complete original, the compressed image loads with progress, and the
     * download control is set up. Otherwise url loads with progress. Any Glide failure posts to
     * messageHandler.
     */
    private void loadImage() {
        // Nothing loads when both url and thumbnailUrl are null; a null thumbnailUrl is replaced
        // by url, so the thumbnail request always has a model.
        if (url != null || thumbnailUrl != null) {
            if (thumbnailUrl == null) {
                thumbnailUrl = url;
            }

            try {
                DrawableRequestBuilder<String> thumbnailRequest = Glide.with(getActivity()).load(thumbnailUrl).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
                DrawableRequestBuilder compressRequest = Glide.with(getActivity()).load(compressUrl).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
                new ImageUrlKey(url);
                photoView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                if (haveCompress) {
                    // The cached original is named by hashing url with DigestUtils.hashToBase36
                    // inside the session cache directory, the same location later passed to
                    // downloadTextView, so a finished download lands where this check looks. A
                    // partial file differs in size from fileSize and is not used.
                    final File file = new File(SessionManager.getCacheDirectory(), DigestUtils.hashToBase36(url));
                    //已经缓存原始文件
                    if (file.exists() && DownLoadTaskTextView.getFileSize(file) == fileSize) {
                        Glide.with(getActivity())
                                .load("file://" + file.getAbsolutePath())
                                .thumbnail(compressRequest).listener(new RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                                LOG.error("Glide load error.", e);
                                messageHandler.sendEmptyMessage(0);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                LOG.debug("Glide load success.");
                                loadingBar.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(photoView);

                    } else {
                        // Each pass through this branch replaces the receiver in the same field,
                        // unregistering the earlier one; onDestroy unregisters the last one.
                        if (progressReceiver != null)
                            getActivity().unregisterReceiver(progressReceiver);
                        progressReceiver = new ProgressReceiver();
                        // The filter's action is url itself, so only broadcasts for this picture
                        // reach the receiver.
                        IntentFilter intentFilter = new IntentFilter(url);
                        getActivity().registerReceiver(progressReceiver, intentFilter);
                        Glide.with(getActivity())
                                .using(new ProgressLoaderFactory(new ProgressHandler(getActivity())))
                                .load(compressUrl)
                                .thumbnail(thumbnailRequest)
                                .listener(new RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                                        LOG.error("Glide load error.", e);
                                        messageHandler.sendEmptyMessage(0);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        LOG.debug("Glide load success.");
                                        loadingBar.setVisibility(View.GONE);
                                        if (haveCompress) {
                                            // Once the compressed image shows, the download
                                            // control gets the url, the target folder, the hashed
                                            // file name and the expected size.
                                            downloadTextView.setVisibility(View.VISIBLE);
                                            downloadTextView.setDownloadInfo(url, SessionManager.getCacheDirectory(), DigestUtils.hashToBase36(url), fileSize);
                                            // If a download for this url is already running, the
                                            // control starts at 0%, and the ProgressReceiver
                                            // registered above updates it as broadcasts for this
                                            // url arrive; otherwise it offers the original with
                                            // its formatted size.
                                            if (DownloadManager2.getInstance().isTaskRunning(url)) {
                                                downloadTextView.setCurrentStatus(DownLoadTaskTextView.STATUS_DOWNLOADING);
                                                downloadTextView.setText("0%");
                                            } else {
                                                downloadTextView.setText(App.getInstance().getString(R.string.txt_see_original_img, DownLoadTaskTextView.formatSize(fileSize)));
                                            }
                                        }
                                        return false;
                                    }
                                }).

                                        into(photoView);
                    }
                } else {
                    // Without a compressed version, the full url loads directly, still preceded by
                    // the thumbnail.
                    Glide.with(getActivity())
                            .using(new ProgressLoaderFactory(new ProgressHandler(getActivity())))
                            .load(url)
                            .thumbnail(thumbnailRequest)
                            .listener(new RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                                    LOG.error("Glide load error.", e);
                                    messageHandler.sendEmptyMessage(0);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    LOG.debug("Glide load success.");
                                    loadingBar.setVisibility(View.GONE);
                                    return false;
                                }
                            }).into(photoView);
                }
            } catch (Exception ex) {
                // An exception while building the requests is printed, and the picture view stays
                // as it was.
                ex.printStackTrace();
            }
        }
    }

    /**
     * playerType selects the renderer builder as SwitchScreenPlayerActivity does. Any other value
     * throws.
     */
    private VideoPlayer.RendererBuilder buildSampleSource() {
        VideoPlayer.RendererBuilder builder;
        String userAgent = Util.getUserAgent(getActivity(), "ExoPlayerDemo");
        switch (playerType) {
            case Util.TYPE_DASH:
                builder = new DashRendererBuilder(getActivity(), userAgent, playbackUri.toString(),
                        new DashDrmCallback(drmUserId, drmPassword));
                break;
            case Util.TYPE_SS:
                builder = new SmoothStreamingRendererBuilder(getActivity(), userAgent, playbackUri.toString(), new SmoothStreamingDrmCallback());
                break;
            case Util.TYPE_HLS:
                builder = new HlsRendererBuilder(getActivity(), userAgent, playbackUri.toString());
                break;
            case Util.TYPE_OTHER:

                builder = new ExtractorRendererBuilder(getActivity(), userAgent, playbackUri);
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + playerType);
        }
        return builder;
    }

    private void onPlayerReset() {
    }

    // Internal methods

    final void toggleControls() {
        // Hiding the controls also hides backLayout; showing them leaves backLayout as it is.
        if (mediaController.isShowing()) {
            mediaController.hide();
            backLayout.setVisibility(View.INVISIBLE);
        } else {
            mediaController.show(controlTimeout);
        }
    }

    private void showControls() {
        mediaController.show(0);
    }

    @Override
    public void onClick(View view) {
        try {
            // Reports the click to the analytics aspect and takes no other action.
            org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(onClickJoinPoint, this, this, view);
            ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(joinPoint);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities mAudioCapabilities) {
        // Rebuilds the player for the new audio capabilities while keeping its state:
        // releasePlayer saves the position, preparePlayer seeks back to it with the old
        // playWhenReady, and then the backgrounded flag is restored. Without a player there is
        // nothing to rebuild.
        if (player == null) {
            return;
        }
        boolean backgrounded = player.getBackgrounded();
        boolean playWhenReady = player.getPlayWhenReady();
        releasePlayer();
        preparePlayer(playWhenReady);
        player.setBackgrounded(backgrounded);
    }

    // SurfaceHolder.Callback implementation

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        System.out.println("======================surfaceCreated");
        // Attaches the new surface to a player that outlived the old one. A positive saved
        // position means playback is resuming, so the spinner is skipped, the video is shown at
        // once and the player seeks back; a fresh start at 0 waits for STATE_READY instead.
        if (player != null) {
            player.setSurface(holder.getSurface());
            System.out.println("======================playerPosition   " + playerPosition);
            if (playerPosition > 0) {
                loadingBar.setVisibility(View.GONE);
                rootView.setVisibility(View.VISIBLE);
                player.seekTo(playerPosition);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    /**
     * The surface is cleared but the player kept, so surfaceCreated can reattach it and seek to the
     * saved position.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (player != null) {
            playerPosition = player.getCurrentPosition();
            player.clearSurface();
        }
    }

    // Internal methods

    private static CaptionStyleCompat getUserCaptionStyleV19(CaptioningManager captioningManager) {
        // Reached only through getCaptionStyle, which updateCaptionStyle calls after checking for
        // API 19, so the CaptioningManager call runs only where it exists.
        return CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
    }

    private static float getUserCaptionFontScaleV19(CaptioningManager captioningManager) {
        return captioningManager.getFontScale();
    }

    private void updateCaptionStyle() {
        // CaptioningManager exists from API 19; older systems get the default style and size.
        if (Util.SDK_INT >= 19) {
            CaptionStyleCompat captionStyle;
            float fontScale;
            captionStyle = getCaptionStyle();
            fontScale = getCaptionFontScale();
            subtitleLayout.setStyle(captionStyle);
            // The user's font scale multiplies the default fraction: a scale of 1.5 gives 1.5
            // times DEFAULT_TEXT_SIZE_FRACTION.
            subtitleLayout.setFractionalTextSize(SubtitleLayout.DEFAULT_TEXT_SIZE_FRACTION * fontScale);
        } else {
            subtitleLayout.setStyle(CaptionStyleCompat.DEFAULT);
            subtitleLayout.setFractionalTextSize(SubtitleLayout.DEFAULT_TEXT_SIZE_FRACTION);
        }
    }

    @TargetApi(19)
    private CaptionStyleCompat getCaptionStyle() {
        return getUserCaptionStyleV19((CaptioningManager) getActivity().getSystemService(Context.CAPTIONING_SERVICE));
    }

    @TargetApi(19)
    private float getCaptionFontScale() {
        return getUserCaptionFontScaleV19((CaptioningManager) getActivity().getSystemService(Context.CAPTIONING_SERVICE));
    }

    /**
     * Loads url as a bitmap through Glide, writes it as a JPEG at quality 100 into the public
     * Pictures folder, then asks the media scanner to index the file.
     */
    private void savePicture() {
        LOG.debug("Save pictures.");

        Glide.with(getActivity())
                .using(new ProgressLoaderFactory(new ProgressHandler(getActivity())))
                .load(url)
                .asBitmap()
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
                        try {
                            String savePath = Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES).getAbsolutePath();
                            // The name is the last path segment of url, with ".jpg" added unless
                            // it already ends in .jpg or .jpeg; if that file exists, a timestamp
                            // goes before the extension instead. Example: a url ending
                            // "/photo.png" gives "photo.png.jpg", or "photo.png_<millis>.jpg" when
                            // that name is taken.
                            String fullPath = savePath + url.substring(url.lastIndexOf("/"));
                            if (!fullPath.endsWith(".jpg") && !fullPath.endsWith(".jpeg"))
                                fullPath = fullPath + ".jpg";
                            String newPath = fullPath.substring(0, fullPath.lastIndexOf("."))
                                    + "_" + System.currentTimeMillis() + ".jpg";
                            File picFile = new File(fullPath);
                            if (picFile.exists())
                                picFile = new File(newPath);
                            FileOutputStream bos = new FileOutputStream(picFile);
                            // The stream is closed in finally even when compress or flush throws;
                            // the outer catch then shows the failure toast.
                            try {
                                resource.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                bos.flush();
                            } finally {
                                bos.close();
                            }
                            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(picFile)));
                            Toast.makeText(getContext(), "图片保存成功, " + savePath, Toast.LENGTH_SHORT).show();
                            if (roundProgressBar != null) {
                                roundProgressBar.setVisibility(View.GONE);
                                roundProgressBar.setProgress(0);
                            }
                        } catch (Exception ex) {
                            LOG.error("Exception", ex);
                            Toast.makeText(getContext(), "图片保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Saves the video into the public Movies folder by one of three routes: a copy from the
     * proxy's cache, a copy of an earlier download, or a new download.
     */
    private void saveVideo() {
        LOG.debug("Save videos.");
        try {
            if (httpProxyServer == null)
                httpProxyServer = App.getVideoCache(getActivity());
            // The proxy URL is used only to learn where the proxy would serve from; a download
            // still fetches url itself.
            String fileUrl = httpProxyServer.getProxyUrl(url);
            String savePath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES).getAbsolutePath();
            String fullPath = savePath + this.url.substring(this.url.lastIndexOf("/"));
            if (!fullPath.endsWith(".mp4"))
                fullPath = fullPath + ".mp4";
            // Copies go to a timestamped name such as "<Movies>/abc_<millis>.mp4", so they do not
            // overwrite "<Movies>/abc.mp4".
            String newPath = fullPath.substring(0, fullPath.lastIndexOf("."))
                    + "_" + System.currentTimeMillis() + ".mp4";
            File videoPlayFile = new File(fullPath);
            // A proxy URL inside either of these cache directories means the video is already held
            // locally, so that file is copied.
            if ((fileUrl.contains("ml_home/cache_video/") || fileUrl.contains("app_image_cache"))) {
                Utils2.copyFile(getContext(), fileUrl, newPath);
                Toast.makeText(getContext(), "视频保存成功, " + savePath, Toast.LENGTH_SHORT).show();
                if (roundProgressBar != null) {
                    roundProgressBar.setVisibility(View.GONE);
                    roundProgressBar.setProgress(0);
                }
            } else {
                // A file at the plain name, left by an earlier download, is copied in the same
                // way.
                if (videoPlayFile.exists()) {
                    Utils2.copyFile(getContext(), fullPath, newPath);
                    Toast.makeText(getContext(), "视频保存成功, " + savePath, Toast.LENGTH_SHORT).show();
                    if (roundProgressBar != null) {
                        roundProgressBar.setVisibility(View.GONE);
                        roundProgressBar.setProgress(0);
                    }
                } else {
                    // Otherwise the video downloads to the plain name, the path that playVideo
                    // checks first, so later plays read the local file.
                    FileDownloader.setup(getActivity());
                    final String localPath = fullPath;
                    downloadTask = FileDownloader.getImpl().create(url).setPath(fullPath)
                            .setListener(new FileDownloadListener() {
                                @Override
                                protected void connected(com.liulishuo.filedownloader.BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

                                }

                                @Override
                                protected void progress(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                    try {
                                        // The long cast keeps soFarBytes * 100 from overflowing
                                        // int; for example, 50,000,000 of 200,000,000 gives 25.
                                        // Only values strictly between 0 and 100 are shown, and a
                                        // zero total throws inside the try and is ignored.
                                        int progress = (int) ((long) soFarBytes * 100 / totalBytes);
                                        if (progress > 0 && progress < 100) {
                                            if (roundProgressBar != null) {
                                                roundProgressBar.setVisibility(View.VISIBLE);
                                                roundProgressBar.setProgress(progress);
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }
                                }

                                @Override
                                protected void pending(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                }

                                @Override
                                protected void blockComplete(com.liulishuo.filedownloader.BaseDownloadTask task) {
                                }

                                @Override
                                protected void completed(com.liulishuo.filedownloader.BaseDownloadTask task) {
                                    try {
                                        if (roundProgressBar != null) {
                                            roundProgressBar.setVisibility(View.GONE);
                                            roundProgressBar.setProgress(0);
                                        }
                                        // On completion the ring is reset, and the media scanner
                                        // is asked to index the new file.
                                        getContext().sendBroadcast(new
                                                        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(localPath))));
                                        Toast.makeText(getContext(), "视频保存成功, " + savePath, Toast.LENGTH_SHORT).show();
                                    } catch (Exception ex) {
                                    }
                                }

                                @Override
                                protected void paused(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                }

                                @Override
                                protected void warn(com.liulishuo.filedownloader.BaseDownloadTask task) {

                                }

                                @Override
                                protected void error(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable throwable) {
                                    try {
                                        LOG.error("Exception", throwable);
                                        if (roundProgressBar != null) {
                                            roundProgressBar.setVisibility(View.GONE);
                                            roundProgressBar.setProgress(0);
                                        }
                                        Toast.makeText(getContext(), "视频保存失败", Toast.LENGTH_SHORT).show();
                                    } catch (Exception ex) {
                                    }
                                }

                                @Override
                                protected void retry(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable throwable, int retryingTimes, int soFarBytes) {

                                }
                            });
                    downloadTask.start();
                }
            }
        } catch (Exception ex) {
            LOG.error("Exception", ex);
            Toast.makeText(getContext(), "视频保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Activity activity = getActivity();

            // Only a successful reply to request 101 is handled. The ring appears before the save
            // starts, and a missing IS_SAVE_PICTURE defaults to saving a picture. A null data
            // intent throws inside the try and is only logged.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 101:
                        Bundle bundle = data.getBundleExtra("data");
                        if (roundProgressBar != null)
                            roundProgressBar.setVisibility(View.VISIBLE);
                        boolean isSavePicture = bundle.getBoolean("IS_SAVE_PICTURE", true);
                        if (isSavePicture) {
                            LOG.debug("Save picture.");
                            savePicture();
                        } else {
                            LOG.debug("Save video.");
                            saveVideo();
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            LOG.error("Exception", ex);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Runs a transaction on this fragment, through fm.beginTransaction(), before the state is written.
        FragmentActivity fragmentActivity = getActivity();
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (ft != null) {
                // commitAllowingStateLoss is needed because a plain commit is rejected once the
                // manager is saving state; as a result, the fragment is removed rather than
                // restored from the saved state.
                ft.remove(this).commitAllowingStateLoss();
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {@link Activity#onStart() Activity.onStart} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            // Video mode is chosen when the entity's getUrl() equals "video"; every other case,
            // including a fragment built from a plain url, shows a picture.
            if (fileEntity != null && "video".equals(fileEntity.getUrl())) {
                pictureLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.VISIBLE);
                // After a temporary pause from onPause, the thumbnail stays hidden so that it does
                // not cover the paused video.
                if (!mediaController.isPausedTemporarily()) {
                    thumbLayout.setVisibility(View.VISIBLE);
                }
                // A non-empty name, which onCreate also stored in thumbnailUrl, is loaded as the
                // cover through Glide; without one, a local entity's cover comes from
                // AsyncImageLoader using its path.
                if (fileEntity.getName() != null && fileEntity.getName().length() > 0) {
                    Glide.with(getActivity()).using(new ProgressLoaderFactory(new ProgressHandler(getActivity())))
                            .load(thumbnailUrl).listener(new RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                            LOG.error("Glide load error.", e);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            LOG.debug("Glide load success.");
                            return false;
                        }
                    }).into(thumbImage);
                } else if ("local".equals(fileEntity.getType())) {
                    Bitmap bitmap = AsyncImageLoader.getInstance().getBitmap(fileEntity.getPath());
                    thumbImage.setImageBitmap(bitmap);
                }
            } else {
                pictureLayout.setVisibility(View.VISIBLE);
                videoLayout.setVisibility(View.GONE);
                startButton.setVisibility(View.GONE);
                thumbLayout.setVisibility(View.GONE);
                // The picture is reloaded on every start; loadImage replaces any earlier progress
                // receiver.
                if (fromPreview) {
                    AsyncImageLoader.getInstance().displayImage(url, photoView);
                } else {
                    loadImage();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called when the Fragment is no longer started.  This is generally
     * tied to {@link Activity#onStop() Activity.onStop} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Rethrows th unchanged: the cast to the inferred T hides the checked type from the compiler,
     * and the RuntimeException return lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
