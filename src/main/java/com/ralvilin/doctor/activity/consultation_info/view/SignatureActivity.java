/*
 * Lets the doctor draw a signature, saves it as a private PNG, uploads it and stores the returned
 * URL. A save click renders the SignatureView into a bitmap on the UI thread. A background thread
 * writes that bitmap to the file named by DiagnosisAdviceActivity.signaturePath, and on success it
 * messages saveHandler, which opens a progress dialog and starts a MultipartUploadTask. The task
 * answers through three handlers: the end handler stores the URL, broadcasts a refresh and closes
 * the screen, while the error handler either deletes the file or starts a version check. Re-write
 * clears the drawing and shows the hint again.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.ctrl.SignatureView;
import com.ralvilin.doctor.task.c.LanguageManager;
import com.ralvilin.doctor.task.upload.MultipartUploadTask;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.Utils2;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the doctor draw a signature, saves it as an image and uploads it.
 */
public class SignatureActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Signature view.
     */
    private SignatureView signatureView;

    /**
     * Hint layout.
     */
    private LinearLayout hintLayout;

    /**
     * Save button.
     */
    private Button saveButton;

    /**
     * Re-write signature button.
     */
    private Button rewriteButton;

    /**
     * Return layout.
     */
    private LinearLayout returnLayout;

    /**
     * Hint text.
     */
    private TextView hintText;

    public static String tempFileName = "";

    /**
     * The task of save signature.
     */
    private Handler saveHandler = new Handler() {
        // Overrides dispatchMessage rather than handleMessage, so any message, whatever its what,
        // starts the upload; within this class the only sender is the save thread after a
        // successful write. The Handler is created with the activity on the main thread, so this
        // runs where dialogs and toasts are allowed.
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            try {
                showProgressDialog(getString(R.string.load_tips_commit));
                uploadSignature();
            }
            catch (FileNotFoundException ex) {
                logger.error("File not found.", ex);
                Toast.makeText(SignatureActivity.this,
                        getString(R.string.tips_save_signature_error), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Logger used in the activity.
     */
    private static Logger logger = LoggerFactory.getLogger(SignatureActivity.class);

    @Override
    protected int getLayoutId() {
        return R.layout.ml_signature;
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
     * Empties both container layouts before dropping their references, so their child views are
     * let go as well.
     */
    @Override
    protected void releaseResources() {
        logger.debug("Clear UI.");
        signatureView = null;
        if (hintLayout != null) {
            hintLayout.removeAllViews();
            hintLayout = null;
        }
        saveButton = null;
        rewriteButton = null;
        if (returnLayout != null) {
            returnLayout.removeAllViews();
            returnLayout = null;
        }
        hintText = null;
    }

    /**
     * Returns the hint layout that the re-write button shows again; it is null once
     * releaseResources has run.
     */
    public LinearLayout getHintLayout() {
        return hintLayout;
    }

    @Override
    public void onClick(View v) {
        // All three listeners set in onCreate point here and are told apart by view id; any other
        // id does nothing.
        switch (v.getId()) {
            case R.id.llReturn:
                finish();
                break;
            case R.id.btnSave:
                logger.debug("Save.Write state is {}.", signatureView.isSigned());
                // Saving goes ahead only after the view reports a stroke; otherwise only a toast
                // is shown and nothing is written.
                if (signatureView.isSigned()) {
                    saveSignature(signatureView);
                } else {
                    Toast.makeText(this, getString(R.string.tips_not_save_signature), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnReWrite:
                logger.debug("Clear signature.");
                // The hint is shown again before the strokes are cleared, which returns the screen
                // to its starting state.
                hintLayout.setVisibility(View.VISIBLE);
                signatureView.clear();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is applied before super.onCreate so that strings and views loaded from then
        // on use it.
        LanguageManager.getInstance().applyLanguage(this);
        super.onCreate(savedInstanceState);

        // Full screen brightness while signing.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The override is a window attribute, so it lasts only while this window is shown.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(lp);

        signatureView = (SignatureView) findViewById(R.id.svDoctorName);
        signatureView.setSignatureActivity(this);

        // Get hint layout.
        hintLayout = (LinearLayout) findViewById(R.id.llHint);

        // Save button.
        saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(this);

        // Re-write button.
        rewriteButton = (Button) findViewById(R.id.btnReWrite);
        rewriteButton.setOnClickListener(this);

        // Return layout.
        returnLayout = (LinearLayout) findViewById(R.id.llReturn);
        returnLayout.setOnClickListener(this);

        // Hint text.
        hintText = (TextView) findViewById(R.id.txtHint);

        try {
            // Parses the cached doctor JSON and puts the doctor's name into the hint format
            // string.
            DoctorInfo doctorInfo = DoctorInfo.fromJson(DoctorInfo.readCachedInfo(this));
            hintText.setText(String.format(getString(R.string.txt_sign_tips), doctorInfo.getDoctorName()));
        }
        catch (JSONException ex) {
            // The hint keeps its default text.
        }
    }

    /**
     * Save signature.
     *
     * @param v The signature view.
     */
    private void saveSignature(View v) {
        logger.debug("Save signature.");

        // Start save.
        final Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);

        new Thread() {
            @Override
            public void run() {
                try {
                    // MODE_PRIVATE replaces any earlier signature file of the same name in
                    // app-internal storage.
                    FileOutputStream stream = openFileOutput(DiagnosisAdviceActivity.signaturePath, Context.MODE_PRIVATE);
                    // PNG is lossless, so the quality of 100 has no effect. A false result is only
                    // logged and sends nothing to saveHandler.
                    boolean result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    stream.close();
                    logger.debug("Save result: {}.", result);
                    if (result) {
                        // The message crosses back to the main thread, where saveHandler opens the
                        // progress dialog and starts the upload.
                        saveHandler.sendEmptyMessage(0);
                    }
                }
                catch (IOException ex) {
                    logger.error("Save result error.", ex);
                }
            }
        }.start();
    }

    /**
     * Upload signature to server.
     */
    private void uploadSignature() throws FileNotFoundException {
        logger.debug("Upload signature.");

        Map<String, String> params = new HashMap<>();
        params.put("type", "SIGN");

        // Handlers built here take the main looper, because this method runs from saveHandler, so
        // the task's callbacks can touch the UI. The start handler only logs the progress string.
        Handler startHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                if (data != null) {
                    logger.debug("开始上传: {}.", data.getString("progress"));
                }
            }
        };

        Handler endHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                logger.debug("Upload end.");
                Bundle data = msg.getData();
                // A reply without a bundle only closes the dialog. A reply with one stores the URL
                // locally before the screen finishes.
                if (data != null) {
                    String url = data.getString("url");
                    logger.debug("Url is {}.", url);
                    Toast.makeText(SignatureActivity.this, getString(R.string.tips_save_signature),
                            Toast.LENGTH_SHORT).show();

                    // Save signature url.
                    Utils2.saveSignatureUrl(SignatureActivity.this, url);
                    finish();

                    // finish only schedules the close, so the refresh broadcast still goes out
                    // from this activity afterwards.
                    sendBroadcast(new Intent("action_refresh_sign"));
                }
                dismissProgressDialog();
            }
        };

        Handler errorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                logger.error("Upload error.Status is {}.", msg.what);
                // Status 0 removes the saved PNG, so a failed upload leaves no local signature.
                // Status 4001 sends 4001 to messageHandler and broadcasts a version check. Any
                // other status is only logged before the dialog closes.
                if (msg.what == 0)
                {
                    Utils2.deleteInternalFile(SignatureActivity.this, DiagnosisAdviceActivity.signaturePath);
                    Toast.makeText(SignatureActivity.this,
                            getString(R.string.tips_save_signature_error), Toast.LENGTH_SHORT).show();
                } else if (msg.what == 4001) {
                    logger.debug("Click update application.");
                    messageHandler.sendEmptyMessage(4001);
                    sendBroadcast(new Intent(BroadcastActions.ACTION_CHECK_VERSION));
                }
                dismissProgressDialog();
            }
        };

        List<String> paths = new ArrayList<>();
        // getFileStreamPath turns the private file name that openFileOutput wrote into its
        // absolute path, which the task uploads as its single file.
        paths.add(this.getFileStreamPath(DiagnosisAdviceActivity.signaturePath).getPath());
        new MultipartUploadTask(paths, startHandler, endHandler, errorHandler, params).execute();
    }
}
