/*
 * Opens the camera in a scanner view, decodes a QR code and returns its text to the caller under
 * "scan_qr_result_str" with RESULT_OK. onCreate builds the view and starts a CAMERA permission
 * check through Dexter, with this activity as the listener for its outcome. onResume attaches the
 * result handler and starts the camera, onPause stops it, and handleResult finishes the activity
 * after the first decoded result. A denied permission leads to a dialog that either closes the
 * screen or opens the system app settings.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.Result;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.utils.qr_code_scanner.ZXingScannerView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanQRActivity extends FragmentActivity
        implements PermissionListener, ZXingScannerView.ResultHandler {

    private static Logger logger = LoggerFactory.getLogger(ScanQRActivity.class);

    /**
     * Created in initViews from onCreate, so it already exists when onResume and onPause use it.
     */
    private ZXingScannerView scannerView;

    @Override
    public void handleResult(Result result) {
        // The decoded text is the only extra in the result intent.
        Intent intent = new Intent();
        intent.putExtra("scan_qr_result_str", result.getText());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /**************************************** private ****************************************/

    private void initViews() {
        findViewById(R.id.imgBtnBack).setOnClickListener(new View.OnClickListener() { //返回按钮
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // set title
        ((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.qr));


        // The scanner view is added at runtime to this container rather than being declared in the
        // layout.
        ViewGroup content = findViewById(R.id.scan_qr_code_fl_container);
        scannerView = new ZXingScannerView(this);
        content.addView(scannerView);
    }

    /**************************************** override ****************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scan_qr_code);

        initViews();

        // The permission check is started on a new thread; its outcome comes back through this
        // activity's PermissionListener methods.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Dexter.withActivity(ScanQRActivity.this)
                        .withPermission(Manifest.permission.CAMERA)
                        .withListener(ScanQRActivity.this)
                        .check();
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is stopped on every pause and restarted in onResume, so it is not held while
        // the screen is hidden.
        scannerView.stopCamera();
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        logger.debug("用户拒绝授权........onPermissionDenied");
        // The dialog cannot be cancelled by touching outside it, so the user must pick a button:
        // cancel closes both the dialog and this activity.
        new AlertDialog.Builder(this, R.style.AppCompatDialogStyle).setTitle(getString
                (R.string.title_permissions_request)).setMessage(getString(R.string.camera_step))
                .setCancelable(false).setNegativeButton(getString(R.string.btn_cancel), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ScanQRActivity.this.finish();
                    }
                }).setPositiveButton(getString(R.string.btn_go_setting), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system list of applications; this activity stays open behind it.
                startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));  //设置
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        // Nothing else happens here, because the camera itself is started in onResume.
        logger.debug("获取相机权限成功........onPermissionGranted");
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final
    PermissionToken token) {
        // Enable lets Dexter continue to the system permission prompt, while Disable cancels the
        // request; the dismiss listener also cancels it when the dialog closes.
        new AlertDialog.Builder(this, R.style.AppCompatDialogStyle).setTitle(getString(R.string
                .title_permissions_request)).setMessage(getString(R.string
                .title_yxj_permissions_camera)).setCancelable(false).setNegativeButton(getString(R
                .string.btn_disable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                token.cancelPermissionRequest();
            }
        }).setPositiveButton(getString(R.string.btn_enable), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                token.continuePermissionRequest();
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                token.cancelPermissionRequest();
            }
        }).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on each resume, before the camera starts, so decoded results
        // reach handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }
}
