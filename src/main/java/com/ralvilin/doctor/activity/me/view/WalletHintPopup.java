package com.ralvilin.doctor.activity.me.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvilin.doctor.R;

/**
 * The bubble beside the frozen-amount "?" icon of the wallet header, explaining the frozen income.
 * A touch outside closes it.
 */
public class WalletHintPopup extends PopupWindow {

    public WalletHintPopup(Activity activity) {
        super(LayoutInflater.from(activity).inflate(R.layout.layout_wallet_hint_popup, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        TextView hintText = (TextView) getContentView().findViewById(R.id.tv_wallet_hint);
        hintText.setText(R.string.str_freeze_income_hint);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Opens the bubble below the anchor.
     */
    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
