/*
 * Shows one consultation's images full-screen in a swipeable pager, with a header line giving the
 * category of the current page and its place within that category. onCreate reads parallel arrays
 * (URLs, compressed paths, thumbnails, sizes, compress flags) and four category counts from the
 * "data" bundle extra, then hands the arrays to the inner adapter, which builds one
 * ImageDetailFragment per index. On each page change the header is recomputed from the counts, and
 * the fragment for the shown page is asked to show its thumbnail. The activity registers itself
 * with ActivityManager on create and removes itself in finish, and outstanding DownloadManager2
 * downloads are cancelled on destroy.
 */
package com.ralvilin.doctor.activity.consultation_info.view.image_view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.image_viewer.ImageDetailFragment;
import com.ralvilin.doctor.activity.image_viewer.cache.DownloadManager2;
import com.ralvilin.doctor.activity.image_viewer.viewer.HackyViewPager;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneImagePagerSingleActivity extends FragmentActivity {

    private static Logger logger = LoggerFactory.getLogger(PhoneImagePagerSingleActivity.class);

    /**
     * Bundle key for the page index kept across recreation; it takes precedence over the "idx"
     * extra.
     */
    private static final String STATE_POSITION = "STATE_POSITION";
    private static final String CONSULTATION_EXTRA = "com.nostra13.example.universalimageloader.IMAGES";

    private static final String IMAGE_COMPRESS = "com.nostra13.example.universalimageloader.COMPRESS";//压缩图
    private static final String IMAGE_THUMBNAIL = "com.nostra13.example.universalimageloader.THUMBNAIL";//缩略图
    private static final String IMAGE_HAVE_COMPRESS = "com.nostra13.example.universalimageloader.IMG_HAVE_COMPRESS";//图片是否有压缩图

    private static final String IMAGE_SIZE = "com.nostra13.example.universalimageloader.IMG_SIZE";//图片大小

    /**
     * Keys for the per-category page counts; each is read with a default of 0, so a missing key
     * gives an empty category.
     */
    private static final String CASE_HISTORY = "CASE_HISTORY";//病历
    private static final String LABORATORY = "LABORATORY";//化验
    private static final String IMAGE = "IMAGE";//影像
    private static final String OTHER = "OTHER";//其它

    /**
     * Pages are taken to be laid out by category in this order: case history, laboratory, image,
     * other; updateIndicator depends on that order.
     */
    private int caseHistoryCount = 0;
    private int laboratoryCount = 0;
    private int imageCount = 0;
    private int otherCount = 0;

    /**
     * Parallel arrays indexed by page position; getItem reads every one of them at the same index,
     * so each must be at least as long as imageUrls.
     */
    private String[] imageUrls;
    private String[] compressPaths;
    private long[] imageSizes;
    private boolean[] haveCompress;

    private HackyViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;

    private TextView indicator;//顶部轮换提示头

    @Override
    public void finish() {
        logger.debug("Finish activity.");
        super.finish();
        // Called after super.finish so the close uses the same menu_in/menu_out transition as the
        // open; removal undoes the registration made in onCreate.
        this.overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        ActivityManager.getInstance().removeActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("Create activity.");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nostra13_image_detail_pager);

        // Registration is balanced by removeActivity in finish.
        ActivityManager.getInstance().addActivity(this);

        this.overridePendingTransition(R.anim.menu_in, R.anim.menu_out);

        //传入的数据
        Bundle intentData = this.getIntent().getBundleExtra("data");
        assert intentData != null;
        ((ImageButton) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneImagePagerSingleActivity.this.finish();
            }
        });
        // Start page from the caller; replaced below by the saved position when the activity is
        // being recreated.
        int pagerPosition = intentData.getInt("idx");
        imageUrls = intentData.getStringArray(CONSULTATION_EXTRA);
        compressPaths = intentData.getStringArray(IMAGE_COMPRESS);
        imageSizes = intentData.getLongArray(IMAGE_SIZE);
        haveCompress = intentData.getBooleanArray(IMAGE_HAVE_COMPRESS);
        String[] thumbnails = intentData.getStringArray(IMAGE_THUMBNAIL);
        caseHistoryCount = intentData.getInt(CASE_HISTORY, 0);
        laboratoryCount = intentData.getInt(LABORATORY, 0);
        imageCount = intentData.getInt(IMAGE, 0);
        otherCount = intentData.getInt(OTHER, 0);

        viewPager = (HackyViewPager) findViewById(R.id.pager);
        pagerAdapter = new ImagePagerAdapter(
                getSupportFragmentManager(),
                imageUrls,
                compressPaths,
                thumbnails,
                imageSizes,
                haveCompress);
        viewPager.setAdapter(pagerAdapter);

        indicator = (TextView) findViewById(R.id.indicator);
        updateIndicator(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                updateIndicator(pos);

                // The fragment is looked up by the page index among the pages the adapter holds.
                // If none is held for that index, nothing changes.
                ImageDetailFragment fragment = pagerAdapter.liveFragments.get(PhoneImagePagerSingleActivity.this.viewPager.getCurrentItem());
                if (fragment != null) {
                    fragment.showThumbnail();
                }
            }

            @Override
            public void onPageScrolled(int position, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
        // Restoring here, after the adapter is set, lets setCurrentItem land on the page the user
        // last saw.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        viewPager.setCurrentItem(pagerPosition);
    }

    /**
     * Maps a global page position to its category and a 1-based index within it by subtracting the
     * counts of earlier categories. Example with counts 2, 3, 1, 4: position 3 is not below 2 but
     * is below 5, so it is laboratory page 3 - 2 + 1 = 2 of 3. Any position past the first three
     * categories falls into "other", even beyond the total.
     */
    private void updateIndicator(int position) {
        logger.debug("Compute position is {}.", position);
        String pageText;
        if (position < caseHistoryCount) {
            pageText = getString(R.string.viewpager_indicator, position + 1, caseHistoryCount);
            indicator.setText(getString(R.string.txt_emr) + pageText);
        } else if (position < caseHistoryCount + laboratoryCount) {
            pageText = getString(R.string.viewpager_indicator, position - caseHistoryCount + 1, laboratoryCount);
            indicator.setText(getString(R.string.txt_analysed) + pageText);
        } else if (position < caseHistoryCount + laboratoryCount + imageCount) {
            pageText = getString(R.string.viewpager_indicator, position - caseHistoryCount - laboratoryCount + 1, imageCount);
            indicator.setText(getString(R.string.txt_image) + pageText);
        } else {
            pageText = getString(R.string.viewpager_indicator, position - caseHistoryCount - laboratoryCount - imageCount + 1, otherCount);
            indicator.setText(getString(R.string.txt_other) + pageText);
        }
    }

    /**
     * Counts retry rounds; each round reloads the whole imageUrls array, not only the image that
     * failed.
     */
    private int retryCount = 0;
    private Handler retryHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // A retry round runs only while the network is reported up and fewer than
            // SessionManager.maxCacheSize rounds have run, which bounds the retries.
            if (Utils2.isNetworkOk(getApplicationContext()) && retryCount < SessionManager.maxCacheSize) {
                retryCount++;
                loadImages(imageUrls);
            }
        }
    };

    /**
     * Downloads each URL into Glide's cache without displaying it; a failure on any URL posts a
     * message to retryHandler, which may start another full round.
     */
    private void loadImages(String[] imgs) {
        try {
            for (String img : imgs) {
                Glide.with(this).load(img).downloadOnly(new SimpleTarget<File>() {

                    @Override
                    public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                        logger.debug("Load success.File folder path is {}.", resource.getParent());
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        logger.error("Load error.", e);
                        // Hands the retry decision to retryHandler instead of retrying inline
                        // inside the Glide callback.
                        retryHandler.sendEmptyMessage(0);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops downloads still in flight so they do not continue after the pager is gone.
        DownloadManager2.getInstance().cancelAll();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through finish so it gets the same exit animation and registry removal as the
        // back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the current page is saved; onCreate reads it back under STATE_POSITION.
        outState.putInt(STATE_POSITION, viewPager.getCurrentItem());
    }

    /**
     * Builds an ImageDetailFragment per page and keeps a position-to-fragment map of the pages
     * currently instantiated, which the page-change listener uses to reach the shown fragment.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {


        String[] imageUrls;
        String[] compressPaths;
        String[] thumbnailPaths;
        long[] imageSizes;
        boolean[] haveCompress;
        /**
         * Holds only fragments between instantiateItem and destroyItem, so a page scrolled out of
         * the pager's kept range has no entry.
         */
        final SparseArray<ImageDetailFragment> liveFragments = new SparseArray<ImageDetailFragment>();

        ImagePagerAdapter(FragmentManager fm, String[] imageUrls, String[] compressPaths, String[] thumbnailPaths, long[] imageSizes, boolean[] haveCompress) {
            super(fm);
            this.imageUrls = imageUrls;
            this.compressPaths = compressPaths;
            this.thumbnailPaths = thumbnailPaths;
            this.imageSizes = imageSizes;
            this.haveCompress = haveCompress;
        }

        @Override
        public int getCount() {
            // A missing URL array gives an empty pager instead of a failure.
            return imageUrls == null ? 0 : imageUrls.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Called by the state adapter only when no saved fragment exists for the position; the
            // same index is read from all five arrays.
            return ImageDetailFragment.newInstanceForUrl(PhoneImagePagerSingleActivity.this, imageUrls[position], compressPaths[position], thumbnailPaths[position], imageSizes[position], haveCompress[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // Records the fragment whether it was created fresh through getItem or restored from
            // saved state.
            liveFragments.put(position, (ImageDetailFragment) item);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the superclass drops the fragment so the map never points at a
            // destroyed page.
            liveFragments.remove(position);
            super.destroyItem(container, position, object);
        }

    }
}
