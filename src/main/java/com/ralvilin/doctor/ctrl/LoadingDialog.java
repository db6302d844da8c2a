/*
 * Loading dialog that cannot be cancelled, with a frame animation and an optional message. Both
 * constructors set the content view and a key listener, and the one-argument form also centres the
 * window.
 */
package com.ralvilin.doctor.ctrl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.main.view.ConsultationActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadingDialog extends Dialog {

    private static Logger    logger                    = LoggerFactory.getLogger(LoadingDialog.class);
    private Context context         	= null;

    public LoadingDialog(Context context) {
        this(context, R.style.CustomProgressDialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if(params != null) {
            params.gravity = Gravity.CENTER;
        }
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        setCancelable(false);
        // With setCancelable(false), the back key does not close the dialog. This listener
        // consumes the search key, and every key while the host is MainFragmentActivity or
        // ConsultationActivity. For any other key in any other host it finishes the host, which
        // must be an Activity.
        setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_SEARCH || LoadingDialog.this.context instanceof MainFragmentActivity || LoadingDialog.this.context instanceof ConsultationActivity) {
                    return true;
                }

                ((Activity)LoadingDialog.this.context).finish();
                return false;
            }
        });

        setContentView(R.layout.ml_customprogressdialog);
    }

    /**
     * Works any time after construction, because the content view is set in the constructor. A
     * missing message view is ignored.
     */
    public LoadingDialog setMessage(String strMessage) {
        TextView txt = (TextView) findViewById(R.id.id_tv_loadingmsg);
        if(txt != null) {
            txt.setText(strMessage);
        }
        return this;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Starts the frame animation on each focus change. The loading image's background must be
        // an AnimationDrawable.
        ImageView loadingIv = (ImageView) findViewById(R.id.loadingImageView);
        AnimationDrawable animationDrawable = (AnimationDrawable)loadingIv.getBackground();
        animationDrawable.start();
    }

}
