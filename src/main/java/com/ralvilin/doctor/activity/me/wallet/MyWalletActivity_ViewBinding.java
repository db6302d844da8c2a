/*
 * Links the view fields of MyWalletActivity to the views in a given layout root and clears them
 * again. The constructor looks up each view by id and type, and unbind sets those fields back to
 * null.
 */
package com.ralvilin.doctor.activity.me.wallet;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;

public class MyWalletActivity_ViewBinding implements Unbinder {
  private MyWalletActivity target;

  /**
   * Fails for any of the five ids that is missing from source or has another view type, so the
   * layout must hold all of them.
   */
  public MyWalletActivity_ViewBinding(MyWalletActivity target, View source) {
    this.target = target;

    target.text_cashAmount = Utils.findRequiredViewAsType(source, R.id.text_cashAmount, "field 'text_cashAmount'", TextView.class);
    target.text_withdraw = Utils.findRequiredViewAsType(source, R.id.text_withdraw, "field 'text_withdraw'", TextView.class);
    target.layout_withdrawDialog = Utils.findRequiredViewAsType(source, R.id.layout_withdrawDialog, "field 'layout_withdrawDialog'", RelativeLayout.class);
    target.image_withdrawAnimIcon = Utils.findRequiredViewAsType(source, R.id.image_withdrawAnimIcon, "field 'image_withdrawAnimIcon'", ImageView.class);
    target.text_wallet = Utils.findRequiredViewAsType(source, R.id.text_wallet, "field 'text_wallet'", TextView.class);
  }

  @Override
  public void unbind() {
    MyWalletActivity target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields are nulled, so this binding no longer holds the
    // activity.
    this.target = null;

    target.text_cashAmount = null;
    target.text_withdraw = null;
    target.layout_withdrawDialog = null;
    target.image_withdrawAnimIcon = null;
    target.text_wallet = null;
  }
}
