/*
 * Wraps a non-cancelable AlertDialog that shows the inflated progress layout. Callers create it
 * once, call show with an optional tip text, and later call dismiss.
 */
package net.bratetra.heart_disease.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.bratetra.heart_disease.R;

public class ProgressDialog {
    private final static String TAG = "ProgressDialog";
    private TextView txtTip;
    private AlertDialog mAlertDialog;
    private Context mContext;

    public ProgressDialog(Context context) {
        mContext = context;
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_progress_loading, null);
        txtTip = (TextView) view.findViewById(R.id.txtTip);
        // setCancelable(false) keeps the back key from closing the dialog, so it stays up until
        // dismiss is called.
        mAlertDialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();
    }

    public static ProgressDialog create(Context context) {
        return new ProgressDialog(context);
    }

    public void dismiss() {
        mAlertDialog.dismiss();
    }

    /**
     * A null str keeps whatever tip text the layout or an earlier call left in txtTip.
     */
    public void show(String str) {
        if (str != null) {
            txtTip.setText(str);
        }
        mAlertDialog.show();
    }
}
