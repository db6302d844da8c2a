/*
 * Lets the signed-in doctor change their avatar, name and self-introduction, and sends them to the
 * server as one multipart upload. onCreate wires the views and fills them from the cached profile.
 * Tapping the icon row opens a picture picker (request 90). The chosen paths are compressed with
 * Luban on a worker thread and then handed to the clip screen (request 3). The cropped file path
 * is kept in imagePath and shown in the avatar. The short info preview and a larger editor panel
 * mirror each other, and focus decides which one is visible. Finish runs upload, whose handlers
 * save the returned profile, close the page and dismiss the progress dialog.
 */
package com.ralvilin.doctor.activity.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.check_picture.CheckPictureActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.ctrl.AdScrollView;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.EditTextScrollListener;
import com.ralvilin.doctor.listener.NoDoubleClickListener;
import com.ralvilin.doctor.task.clip_image.ClipImageActivity;
import com.ralvilin.doctor.task.upload.MultipartUploadTask;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class EditInfoActivity extends BaseActivity implements View.OnClickListener,
        View.OnTouchListener {

    private static Logger logger = LoggerFactory.getLogger(EditInfoActivity.class);

    private TextView cancelText;
    private TextView finishText;
    private AdScrollView scrollView;
    private LinearLayout extendLayout;
    private TextView extendTitle;

    private RelativeLayout iconLayout;
    private CircleImageView avatar;

    private RelativeLayout nameLayout;
    private EditText nameEdit;

    private LinearLayout infoLayout;
    private TextView infoText;
    private EditTextScrollListener infoEdit;
    private TextView infoCount;
    private TextView extendCount;

    private Point screenSize;

    /**
     * Path of the cropped avatar file returned by the clip screen. It stays null until a crop
     * succeeds, and Finish uploads it as the only file when it is non-empty.
     */
    private String imagePath;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_me_edit_info;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * A null path shows the bundled head drawable. Any other path is loaded by Glide with every
     * variant cached on disk. Both listener callbacks only log and return false, so Glide still
     * does its default handling of the target.
     */
    private void loadIcon(ImageView icon, String path) {
        logger.debug("Load icon url is {}.", path);
        try {
            if (path == null) {
                icon.setImageResource(R.drawable.head);
            } else {
                Glide.with(this)
                        .load(path)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                logger.error("Glide load error.", e);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                logger.debug("Glide load success.");
                                return false;
                            }
                        }).into(icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception", e);
        }
    }

    @Override
    public void releaseResources() {
        logger.debug("Clear UI.");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled. Request 3 is the clip screen and request 90 is the
        // picture picker started from the icon row.
        if (resultCode == RESULT_OK) {

            if (requestCode == 3) {
                logger.debug("Clip image.");
                try {
                    // Storing the path here is what makes the next Finish send the new avatar. If
                    // the extra is missing, imagePath becomes null and the File constructor below
                    // throws. The catch then only logs it, so Finish uploads with no picture.
                    imagePath = data.getStringExtra("crop_image");

                    File imgFile = new File(imagePath);

                    // The whole cropped file is decoded into a bitmap just for display. The upload
                    // later reads the file from imagePath, not this bitmap.
                    Bitmap photo = BitmapFactory.decodeStream(new FileInputStream(imgFile));
                    avatar.setImageBitmap(photo);
                } catch (Exception e) {
                    logger.error("Exception", e);
                }
            } else if (requestCode == 90) {
                logger.debug("Check pictures success.");

                Bundle bundle = data.getBundleExtra("data");

                if (bundle != null) {
                    final ArrayList list = bundle.getStringArrayList("lstPaths");
                    logger.debug("Check pictures size is {}.", list.size());

                    // An empty selection does nothing, and the avatar and imagePath stay as they
                    // were.
                    if (list.size() > 0) {
                        final ArrayList selectedPaths = list;
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Luban writes its output to the private image_cache
                                    // directory. ignoreBy(100) is Luban's size threshold, in KB,
                                    // below which files are not compressed.
                                    Luban.with(EditInfoActivity.this).load(selectedPaths).ignoreBy(100).setTargetDir(getDir("image_cache", MODE_PRIVATE).getAbsolutePath())
                                            .setCompressListener(new OnCompressListener() {
                                                // Counts successful compressions in this listener
                                                // only. onError does not increment it, so if any
                                                // file fails the count never reaches the list size
                                                // and the clip screen is not opened.
                                                private int counter = 0;

                                                @Override
                                                public void onStart() {

                                                }

                                                @Override
                                                public void onSuccess(File file) {
                                                    logger.debug("Compress path is {}.", file.getPath());
                                                    ++counter;

                                                    // The picker is limited to one image (CHECK_COUNT
                                                    // 1). With one path, the first success makes 1 == 1
                                                    // and that file opens in the clip screen.
                                                    if (selectedPaths.size() == counter) {
                                                        logger.debug("Compress finished.");
                                                        // Request code 3 routes the cropped result back to
                                                        // the first branch of onActivityResult.
                                                        ClipImageActivity.start2(EditInfoActivity.this, file.getPath(), 3);
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                }
                                            }).launch();    //启动压缩
                                } catch (Exception e) {
                                    logger.error("Exception", e);
                                }
                            }
                        };

                        // Compression runs on its own thread rather than on the UI thread that
                        // delivered this result.
                        Thread thread = new Thread(task);
                        thread.start();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtCancel: {
                logger.debug("Cancel edit information.");
                finish();
                break;
            }
            case R.id.txtFinish: {
                logger.debug("Finish edit information.");

                // An empty path is treated the same as no path, so the upload then carries only
                // the text fields.
                if (imagePath != null && imagePath.length() != 0) {
                    upload(imagePath);
                } else {
                    upload(null);
                }
                break;
            }
            // Makes the name field touch-focusable and focuses it. The case then falls into
            // default, which only breaks.
            case R.id.rlName: {
                nameEdit.setFocusableInTouchMode(true);
                nameEdit.requestFocus();
            }
            default: {
                break;
            }
        }
    }

    /**
     * scrollRange is the text layout height minus the visible content height. For example, a
     * layout of 600, a view of 300 and paddings of 10+10 give 600-280=320, so at scrollY 0 the
     * check 0 < 319 returns true. Short text makes the range negative, for example 200-280=-80,
     * and at scrollY 0 both tests fail and it returns false.
     */
    private boolean canScroll(EditText editText) {
        int scrollY = editText.getScrollY();
        int scrollRange = editText.getLayout().getHeight() - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom());
        if (scrollRange == 0)
            return false;
        return scrollY > 0 || scrollY < scrollRange - 1;
    }

    private void upload(String imagePath) {
        logger.debug("Upload information.");

        // The dialog is shown first, so each early return below has to dismiss it again.
        showProgressDialog(getString(R.string.load_tips_commit));

        try {
            String name = nameEdit.getText().toString();
            String info = infoText.getText().toString();

            // A name that is blank after trimming stops the upload with a toast, and nothing is
            // sent.
            if (name.trim().length() == 0) {
                Toast.makeText(this, "请输入名称", Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                return;
            }

            // Whitespace-only info is sent as an empty string. Other info is sent untrimmed.
            if (info.trim().length() == 0) {
                info = "";
            }

            if (!KyUtils.networkStatusOK(this)) {
                logger.error("Http network error.");
                Toast.makeText(this, "网络连接异常，请稍后再试", Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                return;
            }

            // The text fields travel as form parameters next to the optional image file.
            Map<String, String> param = new HashMap<>();
            param.put("name", name);
            param.put("info", info);
            // Receives upload progress. The progress string from each message's bundle is logged.
            Handler progressHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Bundle bundle = msg.getData();
                    if (bundle == null) {
                        dismissProgressDialog();
                    } else {
                        logger.debug("开始上传: {}.", bundle.getString("progress"));
                    }
                }
            };

            // The reply JSON is reduced to data.doctorInfo and rewrapped as
            // {"code":0,"data":doctorInfo} before being cached by DoctorInfo.saveDoctorInfo. The
            // success toast and finish() still run when parsing fails, because the catch only
            // logs.
            Handler endHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    logger.debug("Upload end.");

                    Bundle bundle = msg.getData();

                    if (bundle != null) {
                        String data = bundle.getString("data", "");
                        logger.debug("Data is {}.", data);

                        if(data.length() > 0) {
                            try {
                                JSONObject object= new JSONObject(data);
                                // A reply without a data object makes this chain throw. The catch
                                // below handles it, so the cached profile is left unchanged.
                                object=object.optJSONObject("data").optJSONObject("doctorInfo");
                                JSONObject result= new JSONObject();
                                result.put("code",0).put("data",object);
                                DoctorInfo.saveDoctorInfo(EditInfoActivity.this, result.toString());
                            } catch (Exception e) {
                                dismissProgressDialog();
                                logger.error("Exception", e);
                            }
                        }

                        Toast.makeText(EditInfoActivity.this, "修改信息成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    dismissProgressDialog();
                }
            };

            // Status 0 shows a network toast. Status 4001 is forwarded to the inherited
            // messageHandler and also broadcasts ACTION_CHECK_VERSION. Every other status is only
            // logged before the dialog is dismissed.
            Handler errorHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    logger.error("Upload error.Status is {}.", msg.what);

                    if (msg.what == 0) {
                        Toast.makeText(EditInfoActivity.this, "网络连接异常，请稍后再试", Toast.LENGTH_SHORT).show();
                    } else if (msg.what == 4001) {
                        logger.debug("Click update application.");
                        messageHandler.sendEmptyMessage(4001);

                        Intent intent = new Intent(BroadcastActions.ACTION_CHECK_VERSION);
                        sendBroadcast(intent);
                    }

                    dismissProgressDialog();
                }
            };

            // Holds at most one file, the cropped avatar, and stays empty when no new picture was
            // chosen.
            List<String> filePaths = new ArrayList<>();

            if (imagePath != null && imagePath.length() > 0) {
                filePaths.add(imagePath);
            }

            // The three handlers are created here on the UI thread, so the task's messages are
            // handled on that thread.
            MultipartUploadTask task = new MultipartUploadTask(filePaths, progressHandler, endHandler, errorHandler, param);
            task.setUploadUrl("https://api.doctor-app.example/app/user/update-info");
            task.execute();
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Fills the views from the cached profile. A null profile leaves every field as laid out.
     */
    private void refreshData() {
        logger.debug("Refresh data.");

        try {
            DoctorInfo doctorInfo = SessionManager.getUserProfile(this);

            if (doctorInfo != null) {
                loadIcon(avatar, doctorInfo.getAvatarUrl());

                nameEdit.setText(doctorInfo.getDoctorName());
                nameEdit.requestFocus();

                infoText.setText(doctorInfo.getInfo());
                // Setting the editor text fires its TextWatcher, which already updates the
                // counters. The lines below then set the count again from the raw info.
                infoEdit.setText(doctorInfo.getInfo());

                // A null info gives "0/800", and a 25-character info gives "25/800". extendCount
                // copies whatever infoCount shows.
                infoCount.setText(doctorInfo.getInfo() != null ? doctorInfo.getInfo().length() + "/800" : "0/800");
                extendCount.setText(infoCount.getText());
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.initBackButton();
        super.setActionBarTitle("编辑个人资料");

        screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);

        cancelText = (TextView) findViewById(R.id.txtCancel);
        cancelText.setOnClickListener(this);

        finishText = (TextView) findViewById(R.id.txtFinish);
        finishText.setOnClickListener(this);

        scrollView = (AdScrollView) findViewById(R.id.srcView);
        extendLayout = (LinearLayout) findViewById(R.id.llExtend);

        extendTitle = (TextView) findViewById(R.id.txtExtendTitle);

        iconLayout = (RelativeLayout) findViewById(R.id.rlIcon);
        // Opens the picker with an empty preselection, a limit of one picture and CHECK_ICON set.
        // The result comes back under request 90.
        iconLayout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                logger.debug("Check pictures.");

                try {
                    Intent intent = new Intent(EditInfoActivity.this, CheckPictureActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("lstPaths", new ArrayList<String>());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        bundle.putInt("CHECK_COUNT", 1);
                    } else {
                        bundle.putInt("CHECK_COUNT", 1);
                    }

                    bundle.putBoolean("CHECK_ICON", true);

                    intent.putExtra("data", bundle);
                    startActivityForResult(intent, 90);
                } catch (Exception e) {
                    logger.error("Exception", e);
                }
            }
        });

        avatar = (CircleImageView) findViewById(R.id.doctor);

        nameLayout = (RelativeLayout) findViewById(R.id.rlName);
        nameLayout.setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.edtName);
        Utils2.setSpecialCharFilter(nameEdit);

        infoLayout = (LinearLayout) findViewById(R.id.llInfo);

        infoText = (TextView) findViewById(R.id.txtInfo);
        // Tapping the preview swaps the scroll view for the expanded editor panel, focuses the
        // editor and raises the keyboard.
        infoText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollView.setVisibility(View.GONE);
                extendLayout.setVisibility(View.VISIBLE);

                infoEdit.setFocusable(true);
                infoEdit.setFocusableInTouchMode(true);
                infoEdit.requestFocus();
                infoEdit.findFocus();
                Utils2.showKeyboard(EditInfoActivity.this);
            }
        });

        infoEdit = (EditTextScrollListener) findViewById(R.id.edtInfo);
        // Keeps the preview and both counters in step with every edit. Whitespace-only text shows
        // "0/800" and an empty preview. Other text counts its full length with spaces, so "hi "
        // shows "3/800".
        infoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String info = infoEdit.getText().toString();
                if (info == null || info.trim().length() == 0) {
                    infoCount.setText("0/800");
                    infoText.setText("");
                } else {
                    infoCount.setText(info.length() + "/800");
                    infoText.setText(info);
                }

                extendCount.setText(infoCount.getText());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        infoEdit.setOnScrollListener(new EditTextScrollListener.OnScrollListener() {
            @Override
            public void onScroll(int scrollY) {
                System.out.println("===============  " + scrollY);
            }
        });
        // Gaining focus shows the panel title and resets the preview scroll. Losing focus, for
        // example through onTouchEvent's clearFocus, brings back the scroll view, hides the panel
        // and moves the cursor to the start.
        infoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                infoEdit.setFocusable(true);
                infoEdit.setFocusableInTouchMode(true);

                if (hasFocus) {
                    infoText.setScrollY(0);
                    extendTitle.setVisibility(View.VISIBLE);
                } else {
                    scrollView.setVisibility(View.VISIBLE);

                    extendTitle.setVisibility(View.INVISIBLE);
                    extendLayout.setVisibility(View.GONE);

                    infoEdit.setSelection(0);
                }
            }
        });

        infoCount = (TextView) findViewById(R.id.txtCount);
        extendCount = (TextView) findViewById(R.id.txtExtendCount);

        // Must run after infoCount and extendCount are found, because setting the editor text
        // fires the TextWatcher that writes to them.
        refreshData();
    }

    //注意返回值
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the editor still has room to scroll, its parent is told not to intercept touches
        // so the drag scrolls the text. ACTION_UP hands interception back. Returning false leaves
        // the event to the view's own handling.
        if (v.getId() == R.id.edtInfo && canScroll(infoEdit)) {

            v.getParent().requestDisallowInterceptTouchEvent(true);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                default:
                    break;
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs for touches that no child consumed. It hides the keyboard and clears the editor's
        // focus, which collapses the panel through the focus listener. It also turns off touch
        // focus until the preview is tapped again.
        Utils2.hideKeyboard(EditInfoActivity.this);
        infoEdit.clearFocus();
        infoEdit.setFocusableInTouchMode(false);
        return super.onTouchEvent(event);
    }
}
