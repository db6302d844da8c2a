/*
 * Shows local images and mp4 files, one page at a time in full screen, for selecting images. The
 * files are collected the same way: the directories come from the "data" bundle, only their
 * immediate files are taken, and the list is sorted newest first. Here, though, only path strings
 * are kept in fileList, and every mp4 is included with no flag. Each page is an
 * ImageDetailFragment1111, whose box adds or removes its path in ImageAdapter2.selectedPaths. On
 * each page change the indicator is updated and that page's fragment is reset. The activity
 * registers with ActivityManager on create and removes itself on finish.
 */
package com.ralvilin.doctor.activity.check_picture.image_view;

import android.content.Intent;
import android.os.Bundle;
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
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.image_viewer.viewer.HackyViewPager;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagePagerSingleActivity1111 extends FragmentActivity {

    private ListPagerAdapter pagerAdapter;
    private HackyViewPager pager;
    private TextView indicator;

    private int position;
    private List<String> imagePaths;

    private List<String> fileList;
    private static Logger logger = LoggerFactory.getLogger(ImagePagerSingleActivity1111.class);

    private ImageButton backButton;


    /**
     * The files are sorted in place by lastModified, newest first; a file at time 200 comes before
     * one at time 100.
     */
    private List<File> sortByModifiedTime(List<File> files) {
        if(files != null && files.size() > 0){
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    if (file1.lastModified() < file2.lastModified()) {
                        return 1;
                    } else if (file1.lastModified() == file2.lastModified()) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
        }
        return files;
    }

    private void loadFileList() {
        // An existing list is cleared in place instead of replaced, because ListPagerAdapter holds
        // this same list object and would not see a new one.
        if(fileList != null){
            fileList.clear();
        } else {
            fileList = new ArrayList<>();
        }

        List<File> result = new ArrayList<>();

        for(String imagePath : imagePaths){
            if(imagePath == null || imagePath.length() == 0) {
                continue;
            }
            result.addAll(collectFiles(imagePath, new ArrayList<File>()));
        }

        result = sortByModifiedTime(result);
        if(result != null && result.size() > 0) {
            for(File file : result) {// 这个是所有的文件信息
                String name = file.getName();

                // The suffix match is case-sensitive for the forms listed. Images and mp4 files
                // are both kept as paths, and any other name is dropped.
                if(name.endsWith(".jpg") || name.endsWith(".JPG")
                        || name.endsWith(".png") || name.endsWith(".PNG")
                        || name.endsWith(".jpeg") || name.endsWith(".JPEG")){
                    this.fileList.add(file.getPath());
                } else if(name.endsWith(".mp4")){
                    this.fileList.add(file.getPath());
                }
            }
        }
    }

    /**
     * Only the immediate children that are not directories are appended to fileList. A path that
     * is not a directory, or an unreadable listing, leaves the list unchanged.
     */
    public List<File> collectFiles(String path, List<File> fileList){
        File rootFile = new File(path);
        if(!rootFile.isDirectory()) {
            return fileList;
        }
        File[] files = rootFile.listFiles();
        if(files == null) {
            return fileList;
        }

        for(File file : files) {
            if (!file.isDirectory()) {
                fileList.add(file);
            } else {
                continue;
            }
        }
        return fileList;
    }

    /**
     * This overrides Activity.finish and plays the exit animation after the activity closes.
     */
    public void finish() {
        logger.debug("Finish activity.");
        super.finish();
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        ActivityManager.getInstance().removeActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("Create activity.");

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.check_image_detail_pager);

        ActivityManager.getInstance().addActivity(this);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);

        Intent intent = getIntent();
        Bundle params = intent.getBundleExtra("data");
        assert params != null;
        // Without "idx", the pager starts at page 0.
        this.position = params.getInt("idx");
        this.imagePaths = params.getStringArrayList("com.nostra13.example.universalimageloader.IMAGES");
        // fileList has to be filled before the adapter is built from it, since getCount reads its
        // size.
        loadFileList();

        pager = (HackyViewPager) findViewById(R.id.pager);
        pagerAdapter = new ListPagerAdapter(getSupportFragmentManager(), this.fileList);
        pager.setAdapter(pagerAdapter);

        indicator = (TextView) findViewById(R.id.indicator);

        CharSequence text = getString(R.string.viewpager_indicator, 1, pager.getAdapter().getCount());
        indicator.setText(text);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                CharSequence text = getString(R.string.viewpager_indicator, position + 1, pager
                        .getAdapter().getCount());
                indicator.setText(text);

                // Gets the adapter's fragment for the current page index; nothing happens when
                // there is none.
                ImageDetailFragment1111 fragment = (ImageDetailFragment1111) pagerAdapter.instantiateItem(

                        pager, pager.getCurrentItem());
                if (fragment != null) {
                    fragment.reset();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // A restored position overrides the "idx" from the intent.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("STATE_POSITION");
        }

        backButton=(ImageButton)findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // This is called after the listener is set, so a nonzero start position updates the
        // indicator through onPageSelected.
        pager.setCurrentItem(position);
    }

    @Override// 按键的监听呀
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back goes through finish so the exit animation and the removal from ActivityManager both
        // run.
        if(keyCode == KeyEvent.KEYCODE_BACK){// 监听到这个就退出吧
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current page index is saved under the key that onCreate reads back on restore.
        outState.putInt("STATE_POSITION", pager.getCurrentItem());
    }

    private class ListPagerAdapter extends FragmentStatePagerAdapter {
        public List<String> images;
        public ListPagerAdapter(FragmentManager fm,List<String> images) {
            super(fm);
            // images refers to the activity's fileList, so reloading that list in place changes
            // what this adapter serves.
            this.images=images;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment each call. The fragment keeps this path as given, so selectedPaths
            // holds it in that form.
            return ImageDetailFragment1111.newInstance(images.get(position));
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return images == null ? 0 : images.size();
        }
    }

}
