/*
 * Shows local images, and mp4 videos when asked, that sit directly inside the directories the
 * caller passes, one page at a time in full screen. onCreate reads the start index, the directory
 * list and the "show_video" flag from the "data" bundle. loadEntities gathers files with
 * collectFiles, sorts them newest first and wraps each matching file in a FileEntity. The inner
 * adapter turns each FileEntity into an ImageDetailFragment page. The page in use is held through
 * setCurrentFragment and setContainer. When the page changes, that fragment is told to recreate
 * its surface and show its thumbnail, and both references are dropped. The activity registers with
 * ActivityManager on create and removes itself on finish.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.image_viewer.ImageDetailFragment;
import com.ralvilin.doctor.activity.image_viewer.bean.FileEntity;
import com.ralvilin.doctor.activity.image_viewer.viewer.HackyViewPager;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagePagerSingleActivity extends FragmentActivity {

    private ImagePagerAdapter pagerAdapter;
    private HackyViewPager pager;
    private TextView indicator;

    private RelativeLayout container;
    private ImageDetailFragment currentFragment;

    private int position;
    private List<FileEntity> entities;
    private List<String> imagePaths;

    private boolean showVideo = false;

    private static Logger logger = LoggerFactory.getLogger(ImagePagerSingleActivity.class);

    /**
     * The list is sorted in place in descending lastModified order. With times 100 and 200,
     * compare returns 1, so the file at 200 comes first. Comparing the long values directly avoids
     * casting a difference to int.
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

    private void loadEntities() {// 该方法用于加载图片和判别要显示的类型
        this.entities = new ArrayList<>();

        List<File> result = new ArrayList<>();

        // Null or empty entries are skipped. Each directory is collected into its own new list,
        // and the lists are then merged before the one sort.
        for(String imagePath : imagePaths){
            if(imagePath == null || imagePath.length() == 0) {
                continue;
            }
            result.addAll(collectFiles(imagePath, new ArrayList<File>()));
        }

        result = sortByModifiedTime(result);//排序就是按照修改时间来的
        if(result != null && result.size() > 0) {
            for(File file : result) {
                FileEntity entity = null;

                String name = file.getName();
                // The suffix match is case-sensitive for the forms listed, so a name like "a.Jpg"
                // matches neither branch and is dropped.
                if(name.endsWith(".jpg") || name.endsWith(".JPG")
                        || name.endsWith(".png") || name.endsWith(".PNG")
                        || name.endsWith(".jpeg") || name.endsWith(".JPEG")){//判别图片类型
                    entity = new FileEntity();
                    if(name.endsWith(".mp4")){
                        entity.setUrl("video");
                    } else {
                        entity.setUrl("image");
                    }
                    // The setters return the entity, which allows chaining. Each entry is marked
                    // "local" and given a null name.
                    entity.setPath(file.getPath()).setType("local").setName(null);
                    this.entities.add(entity);
                } else if(name.endsWith(".mp4") && showVideo){
                    entity = new FileEntity();
                    entity.setUrl("video").setPath(file.getPath()).setType("local").setName(null);
                    this.entities.add(entity);
                }
            }
        }
    }

    public RelativeLayout getContainer() {
        return this.container;
    }

    /**
     * Only the immediate children of path are added, and subdirectories are skipped, not searched.
     * If path is not a directory, or listFiles returns null, the passed list comes back unchanged.
     * The method appends to the list it is given and returns that same list.
     */
    public List<File> collectFiles(String path, List<File> fileList){
        File rootFile = new File(path);
        if(!rootFile.isDirectory()) {// 如果不是文件夹的话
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

    public void setContainer(RelativeLayout container) {
        this.container = container;
    }

    public void setCurrentFragment(ImageDetailFragment fragment) {
        this.currentFragment = fragment;
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        FragmentManager fm;
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;
        }
        @Override
        public Fragment getItem(int position) {
            FileEntity entity = entities.get(position);

            ImageDetailFragment fragment = null;
            try {
                fm.beginTransaction();
                // The manager is searched for a fragment tagged with the pager's current index as
                // text, such as "2". If one is found, it is returned for this position. Otherwise
                // a new fragment is built from the entity at position.
                fragment = (ImageDetailFragment) fm.findFragmentByTag("" + pager.getCurrentItem());
                if (fragment == null) {
                    fragment = ImageDetailFragment.newInstanceForFile(ImagePagerSingleActivity.this, entity, false);// 在这里设置了实例
                }
                fragment.setFromPreview(true);// 在这里设置了bool
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return entities == null ? 0 : entities.size();
        }
    }

    @Override
    public void finish() {
        logger.debug("Finish activity.");
        super.finish();
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        ActivityManager.getInstance().removeActivity(this);

        if (this.container != null) {
            // This detaches whatever views the active page put into the container.
            this.container.removeAllViews();
            this.container = null;
        }

        if (this.currentFragment != null) {
            this.currentFragment = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("Create activity.");

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android rejects it after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.nostra13_image_detail_pager);

        ActivityManager.getInstance().addActivity(this);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);


        Intent intent = getIntent();
        Bundle params = intent.getBundleExtra("data");
        assert params != null;

        ImageButton backButton = (ImageButton) findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Without "idx", getInt returns 0 and the pager starts at the first page.
        this.position = params.getInt("idx");
        this.imagePaths = params.getStringArrayList("com.nostra13.example.universalimageloader.IMAGES");
        showVideo = params.getBoolean("show_video", false);
        // The entities have to be loaded before the adapter is attached, since getCount reads
        // them.
        loadEntities();

        pager = (HackyViewPager) findViewById(R.id.pager);
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        indicator = (TextView) findViewById(R.id.indicator);

        // The indicator first shows page 1. A nonzero start position updates it through
        // onPageSelected when setCurrentItem runs at the end of onCreate. For example, idx 3 with
        // 10 files formats the resource with 4 and 10.
        CharSequence text = getString(R.string.viewpager_indicator, 1, pager.getAdapter().getCount());// 显示当前浏览图片信息
        indicator.setText(text);

        // 滑动视图的监听
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                System.out.println("============== onPageSelected  "+  position);
                CharSequence text = getString(R.string.viewpager_indicator, position + 1, pager
                        .getAdapter().getCount());
                indicator.setText(text);// 分页效果
                // 将缓存内容切换前销毁
                if (currentFragment != null) {
                    currentFragment.recreateSurface(false);
                    currentFragment.showThumbnail();// 展示小图
                    currentFragment = null;
                    container = null;
                }

                ImageDetailFragment fragment = (ImageDetailFragment) getSupportFragmentManager().findFragmentByTag(

                        "" + pager.getCurrentItem());
                if (fragment != null) {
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

        // This comes after the listener is set, so a nonzero start position fires onPageSelected
        // and updates the indicator.
        pager.setCurrentItem(position);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is routed through finish so the exit animation, the deregistration and the
        // container cleanup all run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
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

}
