/*
 * Full-screen pager that shows a list of image urls, one ImageDetailFragment per page, with a page
 * indicator and an optional delete button. onCreate reads the urls, start index and delete flag
 * from the intent's data bundle, wires the pager and buttons, registers a receiver and moves to
 * the start page. Deleting is a round trip: the button broadcasts a delete request with the
 * current index, and a later success broadcast removes that url from the shared list, after which
 * a handler message refreshes the adapter, indicator and page. finish unregisters the receiver and
 * removes the activity from ActivityManager.
 */
package com.ralvilin.doctor.activity.add_consultation.image_view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.image_viewer.viewer.HackyViewPager;
import com.ralvilin.doctor.listener.NoDoubleClickListener;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagePagerSingleActivity extends FragmentActivity {
    private static Logger logger = LoggerFactory.getLogger(ImagePagerSingleActivity.class);
    private static JoinPoint.StaticPart backClickJoinPoint;

    static {
        initJoinPoint();
    }

    private ImagePageAdapter adapter;
    private HackyViewPager pager;
    private TextView indicator;
    /**
     * Start page: taken from the idx extra, replaced by the saved STATE_POSITION when the activity
     * is recreated.
     */
    private int position;
    /**
     * The adapter reads this same list, so removing an entry here changes the page count it
     * reports.
     */
    private List<String> imageList;
    private ImageButton btnBack;
    private ImageButton btnDelete;
    private boolean showDelete;


    private int currentPosition;//删除图片的位置
    /**
     * Set after registerReceiver and cleared in finish, so finish unregisters only once even when
     * it is called again; a second unregisterReceiver for the same receiver would throw.
     */
    private boolean receiverRegistered;
    private Handler updateHandler = new Handler() {
        // Runs when the message from deleteReceiver is dispatched, after the list has shrunk and
        // currentPosition is clamped; the adapter refresh comes before setCurrentItem so the pager
        // moves within the rebuilt page set.
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            adapter.notifyDataSetChanged();
            String text = getString(R.string.viewpager_indicator, currentPosition + 1, pager
                    .getAdapter().getCount());
            indicator.setText(text);
            pager.setCurrentItem(currentPosition);
        }
    };


    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());
            if (intent.getAction().equals(BroadcastActions.ACTION_ADD_CONSULTATION_DEL_CHECK_IMAGE_SUCCESS)) {
                //删一个图片后面还有，是更新数据，若只有一个图片，直接退出
                if (imageList.size() == 1) {
                    // Example: with one url left, deleting it closes the viewer and imageList is
                    // left unchanged.
                    finish();
                } else {
                    // currentPosition was set by the delete button click before the request
                    // broadcast went out.
                    imageList.remove(currentPosition);
                    // Clamp after removing the last page: 3 urls with index 2 deleted leaves 2, so
                    // the index drops to 1; deleting index 0 of 3 keeps index 0, which now shows
                    // the old second url.
                    if (currentPosition >= imageList.size()) {
                        currentPosition = imageList.size() - 1;
                    }

                    updateHandler.sendEmptyMessage(0);
                }

            }

        }
    };

    @Override
    public void finish() {
        logger.debug("Finish activity.");
        super.finish();
        // Called after super.finish so the exit uses the menu_in and menu_out animations.
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        ActivityManager.getInstance().removeActivity(this);
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(deleteReceiver);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("Create activity.");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ml_add_consultation_check_image_detail_pager);
        ActivityManager.getInstance().addActivity(this);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);

        Bundle data = getIntent().getBundleExtra("data");
        assert data != null;
        position = data.getInt("idx");
        // The key must match the one used when the bundle was built; a missing list gives null,
        // which getCount turns into 0 pages.
        imageList = data.getStringArrayList("com.nostra13.example.universalimageloader.IMAGES");
        showDelete = data.getBoolean("IS_SHOW_DEL", false);

        pager = (HackyViewPager) findViewById(R.id.pager);
        adapter = new ImagePageAdapter(getSupportFragmentManager(), imageList);
        pager.setAdapter(adapter);
        indicator = (TextView) findViewById(R.id.indicator);
        // Shows page 1 first; when the start position is not 0, setCurrentItem at the end of
        // onCreate fires onPageSelected, which rewrites the indicator. Example: idx 2 of 5 images
        // first shows 1, then 3, with count 5.
        CharSequence text = getString(R.string.viewpager_indicator, 1, pager.getAdapter().getCount());
        indicator.setText(text);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                String text = getString(R.string.viewpager_indicator, position + 1, pager
                        .getAdapter().getCount());
                indicator.setText(text);
                // The fragment is looked up with its index as a string tag; when none is found the
                // reset is skipped.
                ImageDetailFragment f = (ImageDetailFragment) getSupportFragmentManager()
                        .findFragmentByTag(pager.getCurrentItem() + "");
                if (f != null) {
                    f.resetView();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Must come before setCurrentItem below so a recreated activity returns to the saved page
        // instead of idx.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("STATE_POSITION");
        }

        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            //点击经由埋点切面记录
            @Override
            public void onClick(View v) {
                try {
                    JoinPoint joinPoint = Factory.makeJP(backClickJoinPoint, this, this, v);
                    try {
                        finish();
                    } finally {
                        ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(joinPoint);
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            //不经包装地重新抛出受检异常
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
        btnDelete = (ImageButton) findViewById(R.id.imgDel);
        if (showDelete) {
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    //广播删除指定位置的图片
                    currentPosition = pager.getCurrentItem();//获得当前的图片位置
                    logger.debug("Delete picture position is {}.", currentPosition);
                    Bundle data = new Bundle();
                    // The request carries only the index; this activity removes nothing until the
                    // success broadcast arrives.
                    data.putInt("position", currentPosition);
                    Intent deleteIntent = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_DEL_CHECK_IMAGE);
                    deleteIntent.putExtra("data", data);
                    sendBroadcast(deleteIntent);

                }
            });
        } else {
            btnDelete.setVisibility(View.GONE);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_ADD_CONSULTATION_DEL_CHECK_IMAGE_SUCCESS);
        registerReceiver(deleteReceiver, intentFilter);
        receiverRegistered = true;

        pager.setCurrentItem(position);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed here so finish runs with its animation and receiver cleanup; other
            // keys get the default handling.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the page being shown under the key onCreate reads on recreation.
        outState.putInt("STATE_POSITION", pager.getCurrentItem());
    }

    /**
     * Builds the static join point for the back button's onClick; the static block at the top of
     * the class runs it before any click can happen.
     */
    private static void initJoinPoint() {
        Factory factory = new Factory("ImagePagerSingleActivity.java", ImagePagerSingleActivity.class);
        backClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ralvilin.doctor.activity.add_consultation.image_view.ImagePagerSingleActivity$4", "android.view.View", "v", "", "void"), 211);
    }

    /**
     * The constructor's list argument is not kept; the adapter's methods read the activity's
     * imageList field, so deletions there are seen directly.
     */
    private class ImagePageAdapter extends FragmentStatePagerAdapter {


        public ImagePageAdapter(FragmentManager fm, List<String> imageList) {
            super(fm);
        }

        @Override
        public int getCount() {
            return imageList == null ? 0 : imageList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ImageDetailFragment.newInstance(imageList.get(position));
        }

        /**
         * POSITION_NONE makes the pager treat every existing page as gone on notifyDataSetChanged
         * and rebuild it through getItem, so pages after a deleted url show the shifted urls.
         */
        @Override
        public int getItemPosition(Object object) {
            //可改变数据源
            return PagerAdapter.POSITION_NONE;
        }
    }

}
