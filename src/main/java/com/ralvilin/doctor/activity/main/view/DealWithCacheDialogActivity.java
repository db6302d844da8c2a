/*
 * Shows a full-screen dialog over a blurred background that clears the cached picture folder of
 * one item and records the user's cache choice. The item id comes from the launching intent's
 * "data" bundle. OK clears external-storage ml_home/<id> when that path resolves inside ml_home,
 * and Cancel leaves the folder alone. Both buttons save IS_DEAL_WITH_CACHE from the check box
 * state, and they write IS_CACHE only when the box is ticked. DealWithDialogActivity reads
 * IS_CACHE to decide whether to clear automatically.
 */
package com.ralvilin.doctor.activity.main.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
 * 处理缓存弹框
 */

public class DealWithCacheDialogActivity extends BaseActivity {
    private static Logger log = LoggerFactory.getLogger(DealWithCacheDialogActivity.class);
    private ImageView backgroundImage;

    private LinearLayout checkLayout;
    private ImageView checkImage;
    private TextView tipsText;
    /**
     * Check box state, toggled by checkLayout. It starts false and decides what the OK and Cancel
     * handlers save.
     */
    private boolean checked;

    private Button okButton;
    private Button cancelButton;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_deal_with_cache_dialog;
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
     * Returning false without calling super leaves touches unhandled, so tapping the background
     * does not close this screen, unlike DealWithDialogActivity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        return false;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. For an id of
     * ../other, the target resolves to a sibling of ml_home and the result is false. Adding the
     * separator stops ml_home2 from matching ml_home by prefix. If canonicalisation throws, the
     * result is false and nothing is cleared.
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
        // Plays the menu animation on every exit, whichever button caused it.
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The title and fullscreen window settings come before super.onCreate because
        // requestWindowFeature must run before any content view is set.
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);

        backgroundImage = (ImageView)findViewById(R.id.imgShowBg);
        // The blur waits for the first global layout, so the image view has its final size. The
        // listener removes itself first, so the blur of the BlurBitmapHolder bitmap runs once.
        backgroundImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                backgroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                log.debug("Make blur.");
                BlurHelper.getInstance().blurView(DealWithCacheDialogActivity.this, BlurBitmapHolder.bitmap, backgroundImage);
            }
        });

        // The intent must carry a "data" bundle, because getString is called on it without a
        // check. A missing id becomes the text null in the cleared path.
        final Bundle bundle = getIntent().getBundleExtra("data");
        final String id = bundle.getString("id");

        checkLayout = (LinearLayout)findViewById(R.id.llChk);
        checkImage = (ImageView)findViewById(R.id.imgChk);
        tipsText = (TextView)findViewById(R.id.txtTips);

        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log.debug("On Check.Status is {}.", checked);
                // Ticking shows the tips text and the checked icon. Unticking hides the text and
                // restores the normal icon.
                if(checked){
                    checked = false;
                    tipsText.setVisibility(View.GONE);
                    checkImage.setImageResource(R.drawable.chk_normal);
                }else{
                    checked = true;
                    tipsText.setVisibility(View.VISIBLE);
                    checkImage.setImageResource(R.drawable.chk_check);
                }
            }
        });

        okButton = (Button)findViewById(R.id.btnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Start clear picture.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/ml_home/"+id;
                log.debug("On clear.Path is {}.", path);
                File baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "ml_home");
                File targetDir = new File(path);
                // Deletion happens only inside ml_home. Otherwise the click only logs a warning
                // and still saves the choice.
                if (isWithinDirectory(baseDir, targetDir)) {
                    Utils2.clearDirectory(targetDir);
                } else {
                    log.warn("Skip clear.Path {} is outside of {}.", path, baseDir.getAbsolutePath());
                }
                // IS_CACHE is written only when the box is ticked, so an unticked OK keeps
                // whatever value an earlier choice stored.
                if(checked){
                    SessionManager.getSharedPrefs(DealWithCacheDialogActivity.this).edit().putBoolean("IS_CACHE",true).apply();
                }
                SessionManager.getSharedPrefs(DealWithCacheDialogActivity.this).edit().putBoolean("IS_DEAL_WITH_CACHE",checked).apply();
                finish();
            }
        });
        cancelButton = (Button)findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log.debug("On cancel.");
                //不需要清除
                if(checked){
                    // A ticked Cancel turns automatic clearing off for DealWithDialogActivity.
                    SessionManager.getSharedPrefs(DealWithCacheDialogActivity.this).edit().putBoolean("IS_CACHE",false).apply();
                }
                //记录选择时候会被询问
                SessionManager.getSharedPrefs(DealWithCacheDialogActivity.this).edit().putBoolean("IS_DEAL_WITH_CACHE",checked).apply();

                finish();
            }
        });
    }
}
