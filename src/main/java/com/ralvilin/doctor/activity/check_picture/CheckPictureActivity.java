/*
 * Lets the user pick up to a set number of images, and optionally mp4 videos, from device storage
 * and returns their paths to the caller. onCreate reads the options from the "data" bundle, sets
 * up the views and starts a background MediaStore scan; collectFolders groups the results by
 * parent folder, and scanHandler then, on the main thread, builds the folder popup and shows the
 * default folder. onDirSelected lists the chosen folder's files from disk, newest first, and
 * builds a new ImageAdapter2 for the grid. The selection lives in the static
 * ImageAdapter2.selectedPaths: checkHandler reads it to label the send button and onDestroy clears
 * it. The result goes back as a "data" bundle holding "lstPaths".
 */
package com.ralvilin.doctor.activity.check_picture;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.check_picture.bean.ImageDir;
import com.ralvilin.doctor.activity.check_picture.bean.ImageItem;
import com.ralvilin.doctor.activity.check_picture.imageloader.DirPopupWindow;
import com.ralvilin.doctor.activity.check_picture.imageloader.ImageAdapter2;
import com.ralvilin.doctor.task.b.CameraManager;
import com.ralvilin.doctor.utils.PermissionHelper;
import com.ralvilin.doctor.utils.Utils2;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图片选择器
 */
public class CheckPictureActivity extends Activity implements DirPopupWindow.OnDirSelectedListener
{
    //-----------------------------------------------------------------------------------------总部分

    /** 日志工具类 */
    private static Logger logger = LoggerFactory.getLogger(CheckPictureActivity.class);

    //-----------------------------------------------------------------------------------------其他部分
    /** 所有图片的总数 */
    int totalCount = 0;
    /** 控件 */
    private GridView gridView;                              // GridView控件，主要是显示图片，进行选择
    private Button cameraButton;                              // 底部栏 摄像
    private Button sendButton;                              // 底部栏 发送
    private Button pictureButton;                              // 顶部栏 图片
    private TextView chooseDirText;                             // 底部栏 选择文件夹
    /**
     * Read by commitSelected as the "isOriginal" flag in the result bundle.
     */
    private CheckBox originalCheckBox;                        // 原始大小复选框
    /**
     * Visible only when showOriginal is set; see initViews.
     */
    private RelativeLayout bottomLayout;                        //底部栏容器 显示选完成选后
    /**
     * Clicking it opens folderPopup below itself; see initEvents.
     */
    private RelativeLayout menuLayout;                          //底部菜单容器 显示分组目录

    /** 图片适配器 */
    private ImageAdapter2 adapter;
    /** 屏幕高度，用于设置目录列表弹窗的高度 */
    private int screenHeight;

    /** 文件夹中图片的最大数目 */
    private int maxImageCount;
    /** 存储图片的文件夹 */
    private File currentDir;
    /** 显示图片数量 */
    private TextView totalCountText;
    /** 已扫描的文件夹，防止重复扫描 */
    private HashSet<String> scannedDirs = new HashSet<String>();
    /** 当前显示的图片 */
    private List<ImageItem> images;
    /** 图片文件夹 */
    private List<ImageDir> folders = new ArrayList<ImageDir>();
    /** 文件夹选择弹窗 */
    private DirPopupWindow folderPopup;
    /** 加载进度框 */
    private ProgressDialog progressDialog;
    /** 最多可以选择图片的数目 */
    private int maxCheckCount = 9;
    /** 为true时隐藏发送按钮，拍照后直接返回 */
    public boolean showCheckIcon = false;
    /** 是否显示视频 */
    public boolean showVideos = false;
    /** 是否显示原图选项 */
    public boolean showOriginal = false;
    /** 有包含图片的最大文件夹 */
    private File largestFolder;
    /**
     * Receives the single message the scan thread sends when it finishes, and ignores what the
     * message holds. The order matters: the popup must exist before selectDefaultFolder, because
     * that method calls the popup's listener.
     */
    private Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            logger.debug("Scan finish.Handler layout.");
            // The dialog was shown in loadImages before the scan thread started.
            progressDialog.dismiss();
            initFolderPopup();
            selectDefaultFolder();
        }
    };
    /** 更新发送按钮上的选中数量 */
    private Handler checkHandler = new Handler() {
        // Triggered from onCreate and onResume, and handed to every ImageAdapter2, so the button
        // follows each check and uncheck.
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            logger.debug("Check image handler.");
            if (ImageAdapter2.selectedPaths == null) {
                return;
            }
            // For example, three selected paths give the commit label followed by "(3)" and an
            // enabled button; zero gives the plain label and a disabled button.
            int checkCount = ImageAdapter2.selectedPaths.size();
            if (checkCount > 0) {
                sendButton.setText("  " + getString(R.string.btn_commit) + "(" + checkCount + ")  ");
                sendButton.setEnabled(true);
            } else {
                sendButton.setText("  " + getString(R.string.btn_commit) + "  ");
                sendButton.setEnabled(false);
            }
        }
    };
    /** 拍照处理完成后，回调此方法，将拍照的照片直接显示到选择列表中 */
    private Handler cameraHandler = new Handler() {
        // Fired through CameraManager.notifyImagePath after onActivityResult gets request code 38;
        // it expects the photo's file path under the "path" key of the message data.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            logger.debug("Camera handlers.");

            try {
                Bundle bu = msg.getData();
                if (bu == null) {
                    return;
                }
                String path = bu.getString("path");
                Uri uri = Uri.fromFile(new File(path));
                // Asks the media scanner to index the new photo, so that later MediaStore queries
                // include it.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                sendBroadcast(intent);
                // Folder paths collected by collectFolders keep their original case, and the camera
                // folder is matched against them ignoring case; if nothing matches, a new
                // folder entry is appended instead.
                String dirTop = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
                boolean isFind = false;
                for (ImageDir dir : folders) {
                    // 相机默认保存目录
                    if (dirTop.equalsIgnoreCase(dir.getPath())) {
                        // Updates the existing camera folder's cover so the popup shows the new
                        // photo.
                        dir.setCover(path);
                        isFind = true;
                        break;
                    }
                }
                if (!isFind) {
                    logger.debug("Not find path is {}.", dirTop);
                    ImageDir dir = new ImageDir();
                    dir.setPath(dirTop);
                    dir.setCover(path);
                    folders.add(dir);
                }
                // Only paths with a dot after the first character are added to the selection.
                // Entries are stored as given, the same form the grid uses for item paths.
                if (path.indexOf(".") > 0) {
                    ImageAdapter2.selectedPaths.add(path);
                }

                // 刷新图片列表
                folderPopup.getListener().onDirSelected(folderPopup.getSelectedDir());
                // In this mode the send button is hidden, so the photo and the rest of the
                // selection are returned at once.
                if (showCheckIcon) {
                    commitSelected(new ArrayList<String>(ImageAdapter2.selectedPaths));
                }
            } catch (Exception exception) {
                // Any failure while handling the photo is logged, and the grid and selection stay
                // as they are.
                logger.error("Exception", exception);
            }
        }
    };

    //---------------------------------------------------------------------------------------方法部分

    //*********************************************************************************************
    // 方法:根据修改时间进行排序
    //*********************************************************************************************
    private List<File> sortFilesByTime(List<File> files) {
        // Sorts the given list in place and returns it, newest modification time first.
        logger.debug("Sort files.");
        // A null or empty list comes back as it is.
        if (files == null || files.size() <= 0) {
            return files;
        }
        Collections.sort(files, new Comparator() {

            @Override
            public int compare(Object file1, Object file2) {
                return compareFiles((File) file1, (File) file2);
            }

            private int compareFiles(File file1, File file2) {
                // Descending order: with times 100 and 200, compare returns 1, so the file from
                // time 200 sorts first. Equal times give 0, and because Collections.sort is stable
                // they keep their listing order.
                return file1.lastModified() < file2.lastModified() ? 1 : (file1.lastModified() == file2.lastModified() ? 0 : -1);
            }
        });

        return files;
    }

    //*********************************************************************************************
    // 方法:将图片根据目录进行分组
    //*********************************************************************************************
    private void collectFolders(Cursor mCursor, boolean isVideo, boolean isAll) {
        // Reads the cursor to the end and adds one ImageDir per parent folder not seen before. A
        // folder's count comes from listing its files on disk, not from the cursor rows.
        String lastedPath = null;
        while (mCursor.moveToNext()) {
            // 获取到图片的路径
            String path;
            if (isVideo) {
                // Paths keep their original case, so the scannedDirs keys, folder paths and covers
                // match the files on disk.
                path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA));
            } else {
                path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            if (lastedPath == null) {
                lastedPath = path;
            }
            // Entries with no parent directory are skipped.
            File parentFile = new File(path).getParentFile();
            if (parentFile == null)
                continue;
            String dirPath = parentFile.getAbsolutePath();
            // 利用一个HashSet防止多次扫描同一个文件夹，不加这个判断，图片多起来还是相当恐怖的~~
            if (scannedDirs.contains(dirPath)) {
                continue;
            } else {
                // scannedDirs is shared by the image and video passes, so a folder already added
                // in the image pass is skipped in the video pass and its videos add nothing to its
                // count.
                scannedDirs.add(dirPath);
            }

            ImageDir dir = new ImageDir();
            dir.setPath(dirPath);
            dir.setCover(path);
            String[] images = parentFile.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String fileName) {
                    // The video pass accepts only ".mp4". The image pass accepts only the
                    // lower-case and upper-case forms of the three extensions, so a mixed-case
                    // name such as ".Jpg" is not counted.
                    return (isVideo && fileName.endsWith(".mp4")) || ((fileName.endsWith(".jpg") || fileName.endsWith(".JPG") ||
                            fileName.endsWith(".png") || fileName.endsWith(".PNG") || fileName.endsWith(".jpeg") || fileName.endsWith(".JPEG")) && !isVideo);
                }
            });

            // File.list returns null when the path is not a readable directory; such a folder is
            // dropped but stays in scannedDirs.
            if (images == null) {
                continue;
            }
            int picSize = images.length;
            // totalCount accumulates across both passes.
            totalCount += picSize;

            dir.setCount(picSize);
            folders.add(dir);

            // The strict comparison keeps the first of several folders that tie; largestFolder
            // stays null when every folder lists zero matching files.
            if (picSize > maxImageCount) {
                maxImageCount = picSize;
                largestFolder = parentFile;
            }
        }

        if (folders.size() > 0) {
            // Only the image pass inserts the "all pictures" entry at index 0, with the image
            // total as its count and the first folder's cover. Rows arrive in ascending
            // DATE_MODIFIED order, so that cover comes from the folder holding the oldest indexed
            // image. Its count is at least that of any image folder, so the stable count sort
            // keeps it in front.
            if (isAll) {
                ImageDir firstDir = folders.get(0);
                ImageDir ALL_PIC = new ImageDir();
                ALL_PIC.setName(this.getString(R.string.title_all_pictures));
                ALL_PIC.setCount(totalCount);
                ALL_PIC.setCover(firstDir.getCover());
                folders.add(0, ALL_PIC);
            }
        }

        // The cursor is closed here, so callers must not use it afterwards.
        mCursor.close();
    }

    //*********************************************************************************************
    // 方法:默认选中第一个文件夹
    //*********************************************************************************************
    private void selectDefaultFolder() {
        // 扫描完成，更新UI
        if (largestFolder == null || folders.size() == 0) {
            // When no folder has files, an "all pictures" entry is inserted so that folders.get(0)
            // below has an element to show.
            Toast.makeText(getApplicationContext(), this.getString(R.string.tips_not_have_pictures), Toast.LENGTH_SHORT).show();
            ImageDir ALL_PIC = new ImageDir();
            ALL_PIC.setName(this.getString(R.string.title_all_pictures));
            ALL_PIC.setCount(totalCount);
            folders.add(0, ALL_PIC);
        }
        // 默认展示第一个
        folderPopup.getListener().onDirSelected(folders.get(0));
    }

    //*********************************************************************************************
    // 方法:对文件夹进行排序
    //*********************************************************************************************
    private void sortFolders() {
        logger.debug("Sort image folders.");

        // Descending by count via FolderComparator; folders with equal counts keep their scan
        // order.
        Collections.sort(folders, new FolderComparator());
    }

    //*********************************************************************************************
    // 方法:初始化展示文件夹的popupWindow
    //*********************************************************************************************
    private void initFolderPopup() {
        logger.debug("Initial list folder popup windows.");

        sortFolders();
        // The popup spans the full width and 70% of the screen height; for example, a 1920 px
        // screen gives (int)(1920 * 0.7) = 1344 px. It receives the folder list after sorting.
        folderPopup = new DirPopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.7), folders, LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_dir, null));

        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 恢复背景亮度
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Undoes the 0.3 dimming applied when the popup is opened in initEvents.
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
        // 设置选择文件夹的回调
        folderPopup.setListener(this);
    }

    //*********************************************************************************************
    // 方法:获取图片
    //*********************************************************************************************
    private void loadImages() {
        logger.debug("Get images.");

        // 判断是否有SD卡
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // With no mounted storage no scan is started, so scanHandler does not run and the
            // folder popup is not built.
            Toast.makeText(this, this.getString(R.string.tips_not_sd_card), Toast.LENGTH_SHORT).show();
            return;
        }

        // 显示进度条
        progressDialog = ProgressDialog.show(this, null, getString(R.string.load_tips_loading));

        // 利用ContentProvider扫描手机中的图片，此方法在运行在子线程中，完成图片的扫描，最终获得jpgs最多的那个文件夹
        scanMedia();
    }

    //*********************************************************************************************
    // 方法:扫描媒体文件
    //*********************************************************************************************
    private void scanMedia() {
        // 利用ContentProvider扫描手机中的图片，此方法在运行在子线程中，完成图片的扫描，最终获得jpgs最多的那个文件夹
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clears any earlier results before this scan adds new ones; this runs on the
                // worker thread.
                if (folders.size() > 0) {
                    folders.clear();
                }
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = getContentResolver();
                // 只查询jpeg和png和jpg的图片
                Cursor mCursor = mContentResolver.query(mImageUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?", new String[]{"image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG", "image/PNG"}, MediaStore.Images.Media.DATE_MODIFIED);

                Log.e("TAG", mCursor.getCount() + "");
                // The image pass runs with the "all pictures" entry enabled.
                collectFolders(mCursor, false, true);
                // The video pass runs only when the caller asked for videos, and it queries only
                // "video/mp4".
                if (showVideos) {
                    // 加载视频
                    String[] projection = {
                            MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
                            MediaStore.Video.Media.MIME_TYPE
                    };
                    Cursor vCursor = mContentResolver.query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                            MediaStore.Video.Media.MIME_TYPE + "=? ",
                            new String[]{"video/mp4"},
                            MediaStore.Images.Media.DATE_MODIFIED);
                    // After both passes the set of scanned folders is released and the main thread
                    // is notified through scanHandler.
                    collectFolders(vCursor, true, false);
                }
                // 释放资源
                scannedDirs = null;

                // 通知Handler扫描图片完成
                scanHandler.sendEmptyMessage(0x110);
            }
        }).start();
    }

    //*********************************************************************************************
    // 方法:初始化控件
    //*********************************************************************************************
    private void initViews() {
        logger.debug("Initial views.");

        gridView = findViewById(R.id.id_gridView);
        chooseDirText = findViewById(R.id.id_choose_dir);
        totalCountText = findViewById(R.id.id_total_count);
        bottomLayout = findViewById(R.id.id_bottom_ly);
        // The bottom bar holds the original-size checkbox. When it is shown, the grid gets 50 dp
        // of bottom padding so the last row is not hidden under the bar.
        if (showOriginal) {
            bottomLayout.setVisibility(View.VISIBLE);
            gridView.setPadding(0, 0, 0, Utils2.dpToPx(this, 50.0F));
        } else {
            bottomLayout.setVisibility(View.GONE);
        }

        // 底部栏 摄像头
        cameraButton = findViewById(R.id.btnCarema);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("调用照相机");
                // onActivityResult treats request code 38 as the camera's return.
                CameraManager.getInstance().capture(CheckPictureActivity.this);
            }
        });
        // 底部栏 发送
        sendButton = findViewById(R.id.btnSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("发送照片");
                // Passes a copy, so the returned list is separate from the shared static set.
                commitSelected(new ArrayList<String>(ImageAdapter2.selectedPaths));
            }
        });
        originalCheckBox = findViewById(R.id.chkOriginal);
    }

    //*********************************************************************************************
    // 方法:完成选择 返回
    //*********************************************************************************************
    private void finishWithResult() {
        // Returns RESULT_OK with an empty "lstPaths", so the caller receives an empty selection
        // rather than a cancel. The back key, OnBack and a denied camera permission all use it.
        Bundle conData = new Bundle();
        conData.putStringArrayList("lstPaths", new ArrayList<String>());
        // Reuses the launching intent, so its other extras go back with it; its "data" extra is
        // replaced.
        Intent intent = getIntent();
        intent.putExtra("data", conData);
        this.setResult(RESULT_OK, intent);
        finish();
    }

    //*********************************************************************************************
    // 方法:初始化事件
    //*********************************************************************************************
    private void initEvents() {
        logger.debug("Initial events.");

        menuLayout = findViewById(R.id.rlMenu);
        pictureButton = findViewById(R.id.btnPicture);

        // Opens the folder popup below the menu bar and dims the window to 0.3; the popup must
        // already have been built by scanHandler.
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                folderPopup.setAnimationStyle(R.style.anim_popup_dir);
                folderPopup.showAsDropDown(menuLayout, 0, 0);

                // 设置背景颜色变暗
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 0.3f;
                getWindow().setAttributes(lp);
            }
        });
    }

    //*********************************************************************************************
    // 方法:选择返回上一级
    //*********************************************************************************************
    public void OnBack(View view) {
        // Has the same effect as the back key: an empty selection and closing the page.
        finishWithResult();
    }


    //*********************************************************************************************
    // 方法:获取目录下的文件并按修改时间排序
    //*********************************************************************************************
    public List<File> getSortedFiles(String sdPath) {
        // Lists only the direct files of the folder, without filtering, then sorts them newest
        // first; onDirSelected filters by extension.
        logger.debug("Get sort files.Path is {}.", sdPath);

        List<File> files = new ArrayList<>();
        listFiles(sdPath, files);
        return sortFilesByTime(files);
    }

    //*********************************************************************************************
    // 方法:获取目录下的所有文件（不含子目录）
    //*********************************************************************************************
    public List<File> listFiles(String sdPath, List<File> files) {
        logger.debug("Get files.Path is {}.", sdPath);

        File file = new File(sdPath);

        // A path that is not a directory, or one that cannot be listed, leaves the list unchanged;
        // subdirectories are skipped.
        if (file.isDirectory()) {//如果是文件夹
            File[] childs = file.listFiles();
            if (childs != null) {
                for (File childFile : childs) {
                    if (!childFile.isDirectory()) {
                        files.add(childFile);
                    }
                }
            }
        }
        // Returns the same list it was given, so a caller can pass a fresh list and use the return
        // value.
        return files;
    }

    //*********************************************************************************************
    // 方法:显示实现接口,选择目录
    //*********************************************************************************************
    @Override
    public void onDirSelected(ImageDir imgDir) {
        // Called from the popup, from selectDefaultFolder and from cameraHandler. The "all
        // pictures" entry is recognised by its display name, not by its path.
        logger.debug("Selected path is {}.", imgDir.getName());

        folderPopup.setSelectedDir(imgDir);

        ArrayList<String> directory = new ArrayList<>();
        pictureButton.setText(imgDir.getName());

        if (this.getString(R.string.title_all_pictures).equals(imgDir.getName())) {
            // The "all" view starts with an item whose path is empty at index 0, ahead of the real
            // files; this branch builds the adapter with the flag set to true.
            ImageItem imageItem = new ImageItem();
            if (images != null) {
                images.clear();
                imageItem.setPath("");
                images.add(imageItem);
            } else {
                images = new ArrayList<>();
                imageItem.setPath("");
                images.add(imageItem);
            }
            List<File> files = new ArrayList<>();
            // Only entries with a path are walked, and the "all" entry never receives one.
            // directory collects every folder path, and currentDir ends on the last folder.
            for (ImageDir imageDir : folders) {
                if (imageDir.getPath() != null) {
                    currentDir = new File(imageDir.getPath());
                    directory.add(currentDir.getAbsolutePath());
                    files.addAll(listFiles(imageDir.getPath(), new ArrayList<File>()));
                }
            }
            // Files from all folders are merged and then sorted newest first.
            files = sortFilesByTime(files);
            if (files != null && files.size() > 0) {
                for (File file : files) {
                    String path = file.getName();
                    ImageItem image = new ImageItem();
                    // Videos are included only when showVideos is set; the thumb tag marks each
                    // item as "video" or "image".
                    if (path.endsWith(".jpg") || path.endsWith(".JPG") ||
                            path.endsWith(".png") || path.endsWith(".PNG") || path.endsWith(".jpeg") || path.endsWith(".JPEG") || (path.endsWith(".mp4") && showVideos)) {
                        // The stored path keeps its original case to match entries in selectedPaths.
                        // The extension check uses the file name in its original case.
                        image.setPath(file.getPath()).setSize(file.length()).setThumb((path.endsWith(".mp4") ? "video" : "image"));
                        images.add(image);
                    }
                }
                // Index 1 is the newest real file after the placeholder. For example, files a.jpg
                // (time 200), b.txt (150) and c.png (100) give [placeholder, a.jpg, c.png], so
                // a.jpg becomes the cover.
                imgDir.setCover(images.get(1).getPath());
            }
            adapter = new ImageAdapter2(CheckPictureActivity.this, images, R.layout.grid_item, directory, checkHandler, true);
            // maxSelectCount is static, so this setting applies to the newly built adapter.
            ImageAdapter2.maxSelectCount = maxCheckCount;
        } else {
            // A single folder is shown with no placeholder item, and this branch builds the
            // adapter with the flag set to false.
            currentDir = new File(imgDir.getPath());
            List<File> files = getSortedFiles(imgDir.getPath());
            if (images != null) {
                images.clear();
            } else {
                images = new ArrayList<>();
            }
            if (files != null && files.size() > 0) {
                for (File file : files) {
                    String path = file.getName();
                    ImageItem image = new ImageItem();
                    if (path.endsWith(".jpg") || path.endsWith(".JPG") || path.endsWith(".png") || path.endsWith(".PNG") || path.endsWith(".jpeg") || path.endsWith(".JPEG") || (path.endsWith(".mp4") && showVideos)) {
                        image.setPath(file.getPath()).setSize(file.length()).setThumb(path.endsWith(".mp4") ? "video" : "image");
                        images.add(image);
                    }
                }
            }

            // 文件夹对应的内容是全部的话，适配器不一样
            directory.add(currentDir.getAbsolutePath());
            adapter = new ImageAdapter2(CheckPictureActivity.this, images, R.layout.grid_item, directory, checkHandler, false);
            ImageAdapter2.maxSelectCount = maxCheckCount;
        }
        // Each folder change replaces the grid's adapter with a new one instead of updating the
        // old one.
        adapter.setGridView(gridView);
        gridView.setAdapter(adapter);

        // The count shown is the one stored on the ImageDir during the scan, not the number of
        // items in the grid.
        totalCountText.setText(imgDir.getCount() + this.getString(R.string.pic_count));
        chooseDirText.setText(imgDir.getName());

        // Closes the popup after a choice; the same call is made when this runs from scanHandler
        // or cameraHandler.
        folderPopup.dismiss();
    }

    //*********************************************************************************************
    // 方法:在子线程中返回被选择的文件并关闭页面
    //*********************************************************************************************
    public void commitSelected(final ArrayList<String> selectedPaths) {
        // Puts the given paths under "lstPaths" and the checkbox state under "isOriginal" in the
        // launching intent, sets RESULT_OK and finishes; the work runs on a new thread.
        logger.debug("Finish.");

        Runnable commitAction = new Runnable() {
            @Override
            public void run() {
                Bundle conData = new Bundle();
                conData.putStringArrayList("lstPaths", selectedPaths);
                conData.putBoolean("isOriginal", originalCheckBox.isChecked());
                Intent intent = getIntent();
                intent.putExtra("data", conData);
                setResult(RESULT_OK, intent);
                finish();
            }
        };
        new Thread(commitAction).start();
    }

    //---------------------------------------------------------------------------------------类部分
    /** 排序规则：按图片数量从多到少 */
    class FolderComparator implements Comparator {
        @Override
        public int compare(Object file1, Object file2) {
            ImageDir file1I = (ImageDir) file1;
            ImageDir file2I = (ImageDir) file2;
            // Descending by count: with counts 5 and 12, compare(5, 12) returns 1, so the folder
            // with 12 sorts first.
            return file1I.getCount() > file2I.getCount() ? -1 : file1I.getCount() < file2I.getCount() ? 1 : 0;
        }
    }

    //---------------------------------------------------------------------------------------系统部分
    //*********************************************************************************************
    // 系统方法:关闭页面
    //*********************************************************************************************
    @Override
    public void finish() {
        super.finish();
        // Plays the reverse of the entry animation set in onCreate.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    //*********************************************************************************************
    // 系统方法:页面切换
    //*********************************************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //根据上面发送过去的请求码来区别
        if (resultCode == RESULT_OK) {
            // Only RESULT_OK returns are handled; request code 38 hands the captured path to
            // cameraHandler, and other codes are ignored.
            switch (requestCode) {
                case 38:
                    logger.debug("Camera finish.");
                    CameraManager.getInstance().notifyImagePath(CheckPictureActivity.this, cameraHandler);
                    break;
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //*********************************************************************************************
    // 系统方法:入口
    //*********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_pic_main);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

        // 获取屏幕高度
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // The height in pixels is used to size the folder popup.
        screenHeight = outMetrics.heightPixels;

        // 检查相机权限
        PermissionHelper.requestCameraPermission(this);

        Bundle bt = getIntent().getBundleExtra("data");
        // Without a "data" bundle none of the setup below runs: no views are bound and no scan
        // starts.
        if(bt != null) {
            ArrayList<String> defaultLsts = bt.getStringArrayList("lstPaths");
            // Defaults are 9 selectable items, with the check-icon mode, videos and the original
            // option all off.
            maxCheckCount = bt.getInt("CHECK_COUNT", 9);
            showCheckIcon = bt.getBoolean("CHECK_ICON", false);
            showVideos = bt.getBoolean("CHECK_VIDEOS", false);
            showOriginal = bt.getBoolean("CHECK_ORIGINAL", false);

            // The flags must be read first because initViews uses showOriginal. The scan runs in
            // the background, so initEvents wires the menu before the popup exists.
            initViews();
            loadImages();
            initEvents();

            // Preselected paths join the static selection, which onDestroy clears.
            if (defaultLsts != null && defaultLsts.size() > 0) {
                // Preselected paths are added exactly as given, like paths added elsewhere.
                ImageAdapter2.selectedPaths.addAll(defaultLsts);
            }

            // Refreshes the send label so it shows the preselected count.
            checkHandler.sendEmptyMessage(0);
            if (sendButton != null) {
                // In check-icon mode the send button is hidden, because a camera return commits
                // the selection directly.
                sendButton.setVisibility(showCheckIcon ? View.GONE : View.VISIBLE);
            }
        }
    }

    //*********************************************************************************************
    // 系统方法:销毁页面
    //*********************************************************************************************
    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        logger.debug("Destroy.");

        // The dialog may still be showing if the page closes before the scan finishes.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // The selection sets are static, so they are cleared here to make the next launch start
        // empty.
        ImageAdapter2.selectedPaths.clear();
        ImageAdapter2.selectedViews.clear();
    }

    //*********************************************************************************************
    // 系统方法:按键操作
    //*********************************************************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns an empty selection with RESULT_OK instead of the default cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 按下的是返回键
            finishWithResult();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    //*********************************************************************************************
    // 系统方法:摄像头权限处理
    //*********************************************************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 4:
                // Request code 4 is handled as the camera permission request; an empty result or a
                // denial shows a toast and closes the page with an empty selection.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.permission_camera), Toast.LENGTH_SHORT).show();
                    finishWithResult();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //*********************************************************************************************
    // 系统方法:显示页面
    //*********************************************************************************************
    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("Resume.");

        if (adapter != null) {
            // Refreshes the grid and the send label on return, for example from the camera, so
            // they match the shared selection.
            adapter.notifyDataSetChanged();
        }
        if (checkHandler != null) {
            checkHandler.sendEmptyMessage(0);
        }
    }
}
