/*
 * Shows the user's wallet balance and handles cash withdrawal through a WeChat binding. onCreate
 * first shows the wallet stored in SpUtils, then replaces it with the server copy, and refreshes
 * the title from the stored binding and then from the server. Pressing withdraw re-checks the
 * binding: if the account is both subscribed and bound, a spinner overlay appears and the whole
 * balance is withdrawn; otherwise a dialog offers to start WXEntryActivity for binding. The shared
 * wallet field feeds the balance view and the amount withdrawn. Every network call is tied to the
 * activity lifecycle through bindToLifecycle.
 */
package com.ralvilin.doctor.activity.me.wallet;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.utils.RxSchedulers;
import com.ralvilin.doctor.utils.SpUtils;
import com.ralvilin.doctor.wxapi.WXEntryActivity;

public class MyWalletActivity extends BaseActivity {
    /**
     * Request code 11 marks the result of the WeChat bind screen, so onActivityResult can tell it
     * from any other result.
     */
    private final int requestCode = 11;
    @BindView(R.id.text_cashAmount)
    TextView text_cashAmount;
    @BindView(R.id.text_withdraw)
    TextView text_withdraw;
    @BindView(R.id.layout_withdrawDialog)
    RelativeLayout layout_withdrawDialog;
    @BindView(R.id.image_withdrawAnimIcon)
    ImageView image_withdrawAnimIcon;
    @BindView(R.id.text_wallet)
    TextView text_wallet;
    /**
     * A new dialog is built each time initPresenter runs and this field is overwritten, so the
     * click listeners always dismiss the dialog currently shown.
     */
    AlertDialog bindDialog;
    /**
     * Wallet shown and withdrawn from; set by loadWallet and replaced by the fetchWallet and
     * withdraw responses.
     */
    Wallet wallet;

    /**
     * Falls back to a wallet with id "1", the WeChat channel text and zero money, so the wallet is
     * non-null once onCreate has run and withdraw can read its money.
     */
    private void loadWallet() {
        wallet = SpUtils.getWallet();
        if (wallet == null) {
            wallet = new Wallet("1", getResources().getString(R.string.txt_weixin), 0.0f);
        }
    }

    private void refreshWexinBind() {
        ApiClient.create(BindApiService.class)
                 .getWexinBind()
                 .compose(RxSchedulers.applySchedulers())
                 .compose(bindToLifecycle())
                 .subscribe(new ResponseCallback<BaseResponse<WexinBind>>() {
                     @Override
                     protected void onResult(BaseResponse<WexinBind> value) {
                         // A null response or null data leaves both the stored binding and the
                         // title untouched.
                         if (value != null && value.data != null) {
                             WexinBind wexinBind = value.data;
                             // The title is redrawn only when saveWexinBind returns true.
                             boolean changed = SpUtils.saveWexinBind(wexinBind);
                             if (changed) {
                                 updateWalletTitle();
                             }
                         }
                     }
                 });
    }


    /**
     * Shows the balance as the float's text (12.5f shows "12.5") and enables withdrawal only for a
     * positive amount.
     */
    private void updateWithdrawView() {
        if (wallet == null) {
            return;
        }
        text_cashAmount.setText(wallet.getMoney() + "");
        // A balance of 0.0, such as the default from loadWallet, greys out the button and disables
        // it, so onWithDraw cannot be triggered from it.
        if (wallet.getMoney() <= 0) {
            text_withdraw.setBackgroundColor(getResources().getColor(R.color.gray_cdccc5));
            text_withdraw.setEnabled(false);
        } else {
            text_withdraw.setBackgroundColor(getResources().getColor(R.color.blue_54a6ff));
            text_withdraw.setEnabled(true);
        }
    }

    private void refreshWalletView() {
        updateWithdrawView();
    }

    private void fetchWallet() {
        ApiClient.create(BindApiService.class)
                 .getWallet()
                 .compose(RxSchedulers.applySchedulers())
                 .compose(bindToLifecycle())
                 .subscribe(new ResponseCallback<BaseResponse<Wallet>>() {
                     @Override
                     protected void onResult(BaseResponse<Wallet> value) {
                         // On success the server wallet replaces the local one and is saved, so
                         // the next launch first shows this amount.
                         if (value != null && value.data != null) {
                             wallet = value.data;
                             SpUtils.saveWallet(wallet);
                             refreshWalletView();
                         }
                     }
                 });
    }

    /**
     * Builds the title from the stored binding's nick name, with the nick name coloured.
     */
    private void updateWalletTitle() {
        String nickNameTitle = "";
        WexinBind wexinBind = SpUtils.getWexinBind();
        if (wexinBind != null) {
            nickNameTitle = wexinBind.getNickName();
        }
        // 如果没有新的变化，忽略
        String oldName = text_wallet.getText().toString();
        // Returns early when the current text already equals the nick name. A null nick name never
        // equals the text, so it falls through to the next check.
        if (oldName.equals(nickNameTitle)) {
            return;
        }
        // 没有真道名称暂时隐藏微信名称。
        if (nickNameTitle == null || nickNameTitle.isEmpty()) {
            return;
        }

        // For the nick name "Amy", the title is "Amy" plus a space plus the txt_wallet_of_whose
        // string.
        String title = nickNameTitle + (nickNameTitle.isEmpty() ? "" : (" " + getResources().getString(R.string.txt_wallet_of_whose)));
        SpannableString spStr = new SpannableString(title);
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.blue_74c9da));
        // only the nick name is coloured
        spStr.setSpan(span, 0, nickNameTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        text_wallet.setText(spStr);
    }

    /**
     * Starts the bind screen for a result, passing the boolean extra enterFromMyWalletActivity, so
     * onActivityResult receives the result under request code 11.
     */
    private void startWechatBind() {
        Intent bindIntent = new Intent(this, WXEntryActivity.class);
        bindIntent.putExtra("enterFromMyWalletActivity", true);
        startActivityForResult(bindIntent, requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_wallet_activity;
    }

    /**
     * Builds and shows the bind prompt. It is reached from onWithDraw when the account is not both
     * subscribed and bound.
     */
    public void initPresenter() {

        View bindDialogView = View.inflate(this, R.layout.dialog_bind_wechat, null);
        bindDialog = new AlertDialog.Builder(this, R.style.Theme_Dialog).setView(bindDialogView).create();
        bindDialog.setCancelable(true);
        bindDialog.setCanceledOnTouchOutside(true);
        bindDialogView.findViewById(R.id.dialog_cancel_bind_we_chat)
                      .setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View view) {
                              bindDialog.dismiss();
                          }
                      });
        bindDialogView.findViewById(R.id.dialog_confirm_bind_we_chat)
                      .setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View view) {
                              // The dialog is dismissed before the bind screen starts, so it is
                              // gone when the user comes back.
                              bindDialog.dismiss();
                              startWechatBind();
                          }
                      });
        bindDialog.show();
    }

    /**
     * Shows the withdraw overlay with its icon spinning at a constant speed. Both callbacks in
     * withdraw hide the overlay again.
     */
    public void detachPresenter() {
        layout_withdrawDialog.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_main_refresh);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        image_withdrawAnimIcon.startAnimation(animation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a cancelled bind, leaves the title unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The parameter shadows the field, so this.requestCode is needed to compare against 11.
        if (requestCode == this.requestCode) {
            updateWalletTitle();
        }
    }

    /**
     * Checks the network first, then fetches the binding fresh from the server rather than
     * trusting the stored one.
     */
    public void onWithDraw(View view) {
        if (!KyUtils.networkStatusOK(MyWalletActivity.this)) {
            Toast.makeText(MyWalletActivity.this, R.string.tips_network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        ApiClient.create(BindApiService.class)
                 .getWexinBind()
                 .compose(RxSchedulers.applySchedulers())
                 .compose(bindToLifecycle())
                 .subscribe(new ResponseCallback<BaseResponse<WexinBind>>() {
                     @Override
                     protected void onResult(BaseResponse<WexinBind> value) {
                         // A null response or null data ends the flow quietly: no overlay, no
                         // dialog and no withdrawal.
                         if (value == null || value.data == null) {
                             return;
                         }
                         WexinBind wexinBind = value.data;
                         boolean changed = SpUtils.saveWexinBind(wexinBind);
                         if (changed) {
                             updateWalletTitle();
                         }
                         // Withdrawal needs both flags true; if either is false, the bind dialog
                         // is shown instead.
                         if (wexinBind.isSubscribed() && wexinBind.isBinded()) {
                             detachPresenter();
                             // Withdraws the whole current balance.
                             withdraw(wallet.getMoney());
                         } else {
                             initPresenter();
                         }
                     }
                 });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();
        super.setTitle2(getString(R.string.txt_my_wallet));
        // The order matters: the cached wallet must be loaded before the first updateWithdrawView,
        // and fetchWallet later overwrites it.
        loadWallet();
        updateWithdrawView(); // 先显示本地的钱
        fetchWallet(); // 再更新为服务器的钱
        updateWalletTitle(); // 更新微信名
        refreshWexinBind(); // 更新绑定状态
        SpUtils.put(this, "show_me_red_point", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sends the amount to the server and, when the response carries a wallet, shows the returned
     * balance.
     */
    private void withdraw(float amount) {
        ApiClient.create(BindApiService.class)
                 .withdraw(amount)
                 .compose(RxSchedulers.applySchedulers())
                 .compose(bindToLifecycle())
                 .subscribe(new ResponseCallback<BaseResponse<Wallet>>() {
                     @Override
                     protected void onResult(BaseResponse<Wallet> value) {
                         // The success toast is shown for any result, even one without data.
                         Toast.makeText(MyWalletActivity.this, R.string.txt_withdraw_success, Toast.LENGTH_SHORT)
                              .show();
                         layout_withdrawDialog.setVisibility(View.GONE);
                         if (value != null && value.data != null) {
                             // The returned wallet replaces the field, but only fetchWallet writes
                             // it to SpUtils.
                             wallet = value.data;
                             refreshWalletView();
                         }
                     }

                     @Override
                     public void onError(Throwable throwable) {
                         // The overlay is hidden before the error goes on to the base callback, so
                         // a failed withdrawal does not leave the spinner up.
                         layout_withdrawDialog.setVisibility(View.GONE);
                         super.onError(throwable);
                     }
                 });
    }
}
