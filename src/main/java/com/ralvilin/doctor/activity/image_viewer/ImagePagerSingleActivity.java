/*
 * Shows a full-screen, swipeable set of images, with one ImageDetailFragment per FileEntity. The
 * list comes either from a parcelable FilesEntity or from parallel URL and thumbnail arrays in the
 * "data" bundle. ImagePagerAdapter builds the fragments from it. A page listener updates the
 * indicator from position+1 and the page count, and resets the fragment that last registered
 * itself through setCurrentFragment and setOverlayLayout. The back button and the back key both
 * finish, which unregisters the activity from ActivityManager and drops the overlay and fragment
 * references. loadImages prefetches URLs into Glide's cache and retries failures through
 * retryHandler.
 */
package com.ralvilin.doctor.activity.image_viewer;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ralvilin.doctor.activity.image_viewer.bean.FileEntity;
import com.ralvilin.doctor.activity.image_viewer.bean.FilesEntity;
import com.ralvilin.doctor.activity.image_viewer.viewer.HackyViewPager;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagePagerSingleActivity extends FragmentActivity {

    private static Logger logger = LoggerFactory.getLogger(ImagePagerSingleActivity.class);

    /**
     * Backing list for the adapter; its size is the page count.
     */
    private List<FileEntity> files;

    private HackyViewPager viewPager;
    private ImagePagerSingleActivity.ImagePagerAdapter pagerAdapter;
    private TextView indicatorText;

    private String[] imageUrls;
    /**
     * Start page, taken from "idx" and overridden by a saved STATE_POSITION.
     */
    private int currentPosition;

    private RelativeLayout overlayLayout;
    /**
     * Set by the displayed fragment through setCurrentFragment and cleared on each page change.
     */
    private ImageDetailFragment currentFragment;

    @Override public void finish() {
        logger.debug("Finish activity.");
        super.finish();

        overridePendingTransition(com.ralvilin.doctor.R.anim.menu_in, com.ralvilin.doctor.R.anim.menu_out);

        // Unregisters the activity, matching the addActivity call in onCreate.
        ActivityManager.getInstance().removeActivity(this);

        if (overlayLayout != null) {
            // Detaches any overlay views before the reference is dropped.
            overlayLayout.removeAllViews();
            overlayLayout = null;
        }

        if (currentFragment != null) {
            currentFragment = null;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        logger.debug("Create activity.");
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        setContentView(com.ralvilin.doctor.R.layout.nostra13_image_detail_pager);

        ActivityManager.getInstance().addActivity(this);

        overridePendingTransition(com.ralvilin.doctor.R.anim.menu_in, com.ralvilin.doctor.R.anim.menu_out);

        Intent intent = getIntent();

        Bundle data = intent.getBundleExtra("data");
        assert data != null;

        // Back press.
        ImageButton backButton = (ImageButton) findViewById(com.ralvilin.doctor.R.id.btnBack);
        // The listener records a join point for each click. Its finally block reports that join
        // point to the analytics click aspect even if finish throws.
        backButton.setOnClickListener(new View.OnClickListener() {
            private JoinPoint.StaticPart clickJoinPoint = null;

            {
                initJoinPoint();
            }

            private void initJoinPoint() {
                // Built once per listener instance, from the instance initializer above.
                Factory factory = new Factory("ImagePagerSingleActivity.java", getClass());
                clickJoinPoint = factory.makeSJP("method-execution",
                        factory.makeMethodSig("1", "onClick", "com.ralvilin.doctor.activity.image_viewer.ImagePagerSingleActivity$2",
                        "android.view.View", "v", "", "void"), 139);
            }

            @Override public void onClick(View v) {
                try {
                    JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
                    try {
                        finish();
                    } finally {
                        ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(joinPoint);
                    }
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                }
            }

            /**
             * Rethrows any throwable without declaring it.
             */
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });

        // 查询图片位置
        currentPosition = data.getInt("idx");

        // Passed to every fragment the adapter creates.
        longClick = data.getBoolean("isLong_click", false);

        FilesEntity filesEntity = data.getParcelable("com.nostra13.example.universalimageloader.FILES");
        // Without a parcelable FilesEntity, the list is built from the two arrays; thumbnails must
        // be at least as long as imageUrls.
        if (filesEntity == null) {

            // 获取所有图片的路径数组
            imageUrls = data.getStringArray("com.nostra13.example.universalimageloader.IMAGES");

            // 获取所有图片的缩略图的路径数组
            String[] thumbnails = data.getStringArray("com.nostra13.example.universalimageloader.THUMBNAIL");

            files = new ArrayList<>();
            for (int i = 0; i < imageUrls.length; i++) {

                FileEntity fileEntity = new FileEntity();
                // Each entry keeps the image address as path, the literal "image" as url and the
                // thumbnail as name.
                fileEntity.setPath(imageUrls[i]).setUrl("image").setName(thumbnails[i]);

                files.add(fileEntity);
            }
        } else {
            files = filesEntity.getFiles();
        }

        viewPager = (HackyViewPager) findViewById(com.ralvilin.doctor.R.id.pager);
        pagerAdapter = new ImagePagerSingleActivity.ImagePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        indicatorText = (TextView) findViewById(com.ralvilin.doctor.R.id.indicator);
        // Starts at 1 of the page count. When currentPosition is not 0, the setCurrentItem call
        // below replaces this text through onPageSelected.
        CharSequence text = getString(com.ralvilin.doctor.R.string.viewpager_indicator, 1, viewPager.getAdapter()
                .getCount());
        indicatorText.setText(text);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override public void onPageSelected(int position) {

                System.out.println("============== onPageSelected  " + position);

                // Positions are 0-based: selecting position 2 of 5 pages formats the indicator
                // with 3 and 5.
                CharSequence text = getString(com.ralvilin.doctor.R.string.viewpager_indicator,
                        position + 1, viewPager.getAdapter().getCount());
                indicatorText.setText(text);

                // The fragment on the page being left is reset and both shared references are
                // cleared, so only the newly shown fragment can register itself.
                if (currentFragment != null) {
                    currentFragment.recreateSurface(false);
                    currentFragment.showThumbnail();
                    currentFragment = null;
                    overlayLayout = null;
                }

                ImageDetailFragment fragment =
                        (ImageDetailFragment) getSupportFragmentManager().findFragmentByTag(""+viewPager.getCurrentItem());
                if (fragment != null) {
                }
            }

            @Override public void onPageScrollStateChanged(int state) {

            }

        });

        // A restored position takes precedence over the intent's idx.
        if (savedInstanceState != null) {

            currentPosition = savedInstanceState.getInt("STATE_POSITION");
        }

        viewPager.setCurrentItem(currentPosition);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back key was pressed.
            finish();

            // Consumed so the default back handling doesn't also run.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Read back as STATE_POSITION in onCreate.
        outState.putInt("STATE_POSITION", viewPager.getCurrentItem());
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Kept so existing fragments can be found by tag.
         */
        private FragmentManager fragmentManager;

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);

            fragmentManager = fm;
        }

        @Override public int getCount() {
            // Zero pages when no list was built.
            return files == null ? 0 : files.size();
        }

        @Override public Fragment getItem(int position) {

            System.out.println("============== getItem  " + position);

            FileEntity fileEntity = files.get(position);
            ImageDetailFragment fragment = null;
            try {

                fragmentManager.beginTransaction();

                // Looks up the fragment tagged with the pager's current item index. A new fragment
                // for the file at position is made only if no such fragment exists.
                fragment = (ImageDetailFragment) fragmentManager.findFragmentByTag(""+viewPager.getCurrentItem());
                if (fragment == null) {

                    fragment = ImageDetailFragment.newInstanceForFile(ImagePagerSingleActivity.this, fileEntity, longClick);
                }
            } catch (Exception e) {
                // On any failure the stack trace is printed, and the fragment found so far,
                // possibly null, is returned.
                e.printStackTrace();
            }
            return fragment;
        }
    }

    private boolean longClick = false;

    /**
     * Retry counter for loadImages; it is never reset, so the cap covers the activity's whole
     * lifetime.
     */
    private int retryCount = 0;

    private void loadImages(String[] images) {

        try {

            // Each URL is downloaded into Glide's cache without being shown, and each failure
            // posts one retry message.
            for (int i = 0; i < images.length; i++) {

                Glide.with(this)
                        .load(images[i])
                        .downloadOnly(new SimpleTarget<File>() {


                            @Override public void onResourceReady(File resource,
                                    GlideAnimation<? super File> transition) {

                                String folder = resource.getParent();

                                logger.debug("Load success.File folder path is {}.", folder);
                            }

                            @Override public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);

                                logger.error("Load error.", e);

                                // Start retry.
                                retryHandler.sendEmptyMessage(0);
                            }
                        });
            }
        } catch (Exception e) {

        }
    }

    private Handler retryHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {

            super.dispatchMessage(msg);

            // Retries the whole imageUrls array while the network is up and fewer than
            // SessionManager.maxCacheSize retries have run. imageUrls is filled only when the
            // intent carried the arrays.
            if (Utils2.isNetworkOk(getApplicationContext())) {
                if (retryCount < SessionManager.maxCacheSize) {
                    retryCount++;
                    loadImages(imageUrls);
                }
            }
        }
    };

    /**
     * Shared with the fragment on the displayed page; cleared on each page change and on finish.
     */
    public RelativeLayout getOverlayLayout() {
        return overlayLayout;
    }

    public void setOverlayLayout(RelativeLayout overlayLayout) {
        this.overlayLayout = overlayLayout;
    }

    public void setCurrentFragment(ImageDetailFragment currentFragment) {
        this.currentFragment = currentFragment;
    }
}
