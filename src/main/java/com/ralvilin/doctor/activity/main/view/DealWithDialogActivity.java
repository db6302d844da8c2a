/*
 * Shows a full-screen blurred notice that closes itself after two seconds or on any touch. During
 * onCreate, if the IS_CACHE preference saved by DealWithCacheDialogActivity is true, it clears
 * external-storage ml_home/<id> for the id in the intent's "data" bundle. The same bounds check as
 * in DealWithCacheDialogActivity keeps that deletion inside ml_home. When IS_CACHE is false, the
 * bundle is not read.
 */
package com.ralvilin.doctor.activity.main.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.task.blur.BlurBitmapHolder;
import com.ralvilin.doctor.task.blur.BlurHelper;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.SessionManager;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理图片弹框（自动关闭）
 */

public class DealWithDialogActivity extends BaseActivity {
    private static Logger log = LoggerFactory.getLogger(DealWithDialogActivity.class);
    private ImageView backgroundImage;


    @Override
    protected int getLayoutId() {
        return R.layout.ml_deal_with_dialog;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    protected void releaseResources() {

    }

    /**
     * Any touch finishes the screen early, and the delayed finish posted in onCreate can still run
     * afterwards.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        finish();
        return super.onTouchEvent(event);
    }

    /**
     * The same canonical-path check as in DealWithCacheDialogActivity. It is true only for ml_home
     * itself or a path below it, and false when canonicalisation throws.
     */
    private static boolean isWithinDirectory(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        backgroundImage = (ImageView)findViewById(R.id.imgShowBg);
        // The blur runs once, after layout gives the background view its size.
        backgroundImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                backgroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                log.debug("Make blur.");
                BlurHelper.getInstance().blurView(DealWithDialogActivity.this, BlurBitmapHolder.bitmap, backgroundImage);
            }
        });

        // The Handler is tied to the thread running onCreate, so the finish runs there 2000 ms
        // later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);

        //清除缓存
        if(SessionManager.getSharedPrefs(this).getBoolean("IS_CACHE",false)){
            // Only reached when IS_CACHE is set. The bundle must exist here, and a missing id ends
            // the path with the text null.
            final Bundle bundle = getIntent().getBundleExtra("data");
            final String id = bundle.getString("id");
            //Start clear picture.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/ml_home/"+id;
            log.debug("On clear.Path is {}.", path);
            File baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "ml_home");
            File targetDir = new File(path);
            // A resolved path outside ml_home is only logged, not deleted.
            if (isWithinDirectory(baseDir, targetDir)) {
                Utils2.clearDirectory(targetDir);
            } else {
                log.warn("Skip clear.Path {} is outside of {}.", path, baseDir.getAbsolutePath());
            }
        }
    }
}
