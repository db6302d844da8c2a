/*
 * Wallet screen that shows withdrawable, frozen and total income plus the payout channel in a list
 * header, above a list of wallet entries, and runs withdrawals through a presenter. The presenter
 * pushes data back through showWallet, showDetails, showWithdrawDialog, onWithdrawResult and
 * showBindWeChatDialog, and is also the list's item click listener. The status dialog is created
 * only in showWithdrawDialog, so dismissPayStatus, onWithdrawResult and showBindWeChatDialog
 * expect that call to have happened first. Choosing WeChat binding opens WXEntryActivity for a
 * result that returns through onActivityResult.
 */
package com.ralvilin.doctor.activity.me.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.conversation.manager.ActiveConversation;
import com.ralvilin.doctor.activity.me.MyWalletContract;
import com.ralvilin.doctor.activity.me.presenter.MyWalletPresenterImpl;
import com.ralvilin.doctor.activity.me.adapter.MyWalletNewAdapter;
import com.ralvilin.doctor.activity.me.bean.MyWallet;
import com.ralvilin.doctor.activity.me.bean.WalletDetails;
import com.ralvilin.doctor.activity.me.bean.WalletDetailsData;
import com.ralvilin.doctor.activity.me.bean.Withdraw;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.base.MvpBase;
import com.ralvilin.doctor.utils.SpUtils;
import com.ralvilin.doctor.wxapi.WXEntryActivity;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 我的钱包页面
 *
 */
public class MyWalletNewActivity extends BaseActivity implements MyWalletContract.View {
    /**
     * Built in afterCreate with an empty list; showDetails swaps in real data.
     */
    MyWalletNewAdapter walletAdapter;
    /**
     * These header views live in a separately inflated header layout, not the activity layout, so
     * they are looked up by hand instead of bound by annotation.
     */
    TextView tvMoneyDesc;
    TextView tvMoneyValue;
    TextView tvFreezeDesc;
    TextView tvFreezeValue;
    TextView tvTotalDesc;
    TextView tvTotalValue;
    TextView tvArrivalChannel;
    ImageView ivFreezeHint;

    /**
     * Created in initWalletPage; the freeze-hint click handler uses it without a null check.
     */
    WalletHintPopup hintPopup;
    /**
     * Created lazily on the first withdrawal and then reused.
     */
    PayStautsDialog payStatusDialog;
    private AssetManager assetManager;
    /**
     * Request code matched in onActivityResult to recognise the WeChat bind result.
     */
    private static final int REQUEST_WECHAT_BIND = 11;
    @BindView(R.id.imgBtnBack)
    ImageButton imgBtnBack;

    @BindView(R.id.txtTitle)
    TextView txtTitle;

    @BindView(R.id.rv_income_breakdown)
    RecyclerView rv_income_breakdown;
    /**
     * Rebuilt from a fresh view each time showBindWeChatDialog runs.
     */
    AlertDialog bindWeChatDialog;
    /**
     * Plays the bundled withdraw_voice.mp3 asset. If an IOException occurs, the player that was
     * already constructed is released and returned without being prepared or started.
     */
    private MediaPlayer playWithdrawVoice() {
        // Declared outside the try so the catch block can release it.
        MediaPlayer m = null;
        try {
            m = new MediaPlayer();
            assetManager = getAssets();
            AssetFileDescriptor descriptor = assetManager.openFd("withdraw_voice.mp3");
            try {
                m.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
            // The player releases itself when playback ends, so callers need not keep or release
            // the returned instance.
            m.setOnCompletionListener(mp -> mp.release());
            m.prepare();
            m.start();
            return m;
        } catch (IOException e) {
            e.printStackTrace();
            m.release();
        }
        return m;
    }







    @Override
    protected void afterCreate() {
        super.afterCreate();
        // The list starts empty, so only the header shows until details arrive.
        walletAdapter=new MyWalletNewAdapter(this,R.layout.item_my_wallet_new,new ArrayList<>());
        rv_income_breakdown.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        rv_income_breakdown.setAdapter(walletAdapter);
        // The presenter must be a MyWalletPresenterImpl; an initPresenter override returning
        // another type makes this cast throw.
        walletAdapter.setOnItemClickListener((MyWalletPresenterImpl)presenter);
        LinearLayout headView= (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_my_wallet_new_head,null);
        tvMoneyDesc = (TextView) headView.findViewById(R.id.tv_current_cash_withdrawal_rmb);
        tvMoneyValue = (TextView) headView.findViewById(R.id.tv_current_cash_withdrawal_rmb_value);
        tvFreezeDesc = (TextView) headView.findViewById(R.id.tv_freezing_income);
        tvFreezeValue = (TextView) headView.findViewById(R.id.tv_freezing_income_value);
        tvTotalDesc = (TextView) headView.findViewById(R.id.tv_cumulative_total_income);
        tvTotalValue = (TextView) headView.findViewById(R.id.tv_cumulative_total_income_value);
        tvArrivalChannel = (TextView) headView.findViewById(R.id.tv_arrival_channel);
        ivFreezeHint = (ImageView) headView.findViewById(R.id.iv_freeze_hint);
        // Dims the window to half opacity while the popup shows; the dismiss listener, reassigned
        // on every click, restores full opacity.
        ivFreezeHint.setOnClickListener(view -> {
            setWindowAlpha(MyWalletNewActivity.this, 0.5f);
            hintPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setWindowAlpha(MyWalletNewActivity.this, 1f);
                }
            });
            hintPopup.show(ivFreezeHint);
        });
        // Added as an adapter header so the summary scrolls with the entries and survives
        // setNewData.
        walletAdapter.addHeaderView(headView);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_my_wallet_new;
    }

    @Override
    protected MvpBase.BasePresenter createPresenter() {
        // Overriding initPresenter changes which presenter this screen uses.
        return initPresenter();
    }

    /**
     * Init presenter my wallet presenter.
     *
     * @return the my wallet presenter
     */
    protected MyWalletContract.Presenter initPresenter() {
        return new MyWalletPresenterImpl();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled bind is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_WECHAT_BIND: {
                    onWeChatBound();
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void initWalletPage() {
        hintPopup = new WalletHintPopup(this);
        // Both loads pass true here, while the refresh after a withdrawal passes false.
        txtTitle.setText(R.string.txt_my_wallet);
        ((MyWalletContract.Presenter) presenter).loadWallet(true);
        ((MyWalletContract.Presenter) presenter).loadDetails(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWalletPage();
    }

    private void startWeChatBind() {
        Intent i = new Intent(this, WXEntryActivity.class);
        // Flags WXEntryActivity as opened from the wallet; its result returns under
        // REQUEST_WECHAT_BIND.
        i.putExtra("enterFromMyWalletActivity",true);
        startActivityForResult(i, REQUEST_WECHAT_BIND);
    }

    private void onWeChatBound() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with enter in onResume, so "HAVE_MONEY_NOTICE" counts as active only while this
        // screen is in the foreground.
        ActiveConversation.getInstance().leave("HAVE_MONEY_NOTICE");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActiveConversation.getInstance().enter("HAVE_MONEY_NOTICE");
    }

    @Override
    public void dismissPayStatus() {
        // Throws NullPointerException if called before showWithdrawDialog has created the dialog.
        payStatusDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores full opacity in case the screen is destroyed while the hint popup has it
        // dimmed.
        setWindowAlpha(this, 1f);
    }

    /**
     * Sets window alpha.
     *
     * @param activity the activity
     * @param f        the alpha value
     */
    public void setWindowAlpha(Activity activity, float f) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.alpha = f;
        // Only exactly 1f clears the dim flag; any other value, such as 0.5f from the hint popup,
        // sets it.
        if (f == 1f) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        activity.getWindow().setAttributes(layoutParams);
    }

    @Override
    public void showWallet(MyWallet wallet) {
        if (!TextUtils.isEmpty(wallet.moneyDesc)) {
            tvMoneyDesc.setText(wallet.moneyDesc);
        }
        // A zero balance clears the "show_me_red_point" preference; a nonzero balance leaves it
        // untouched.
        if (wallet.money==0){
            SpUtils.put(this, "show_me_red_point",false);
        }
        tvMoneyValue.setText(String.valueOf(wallet.money));
        if (!TextUtils.isEmpty(wallet.freezeDesc)) {
            tvFreezeDesc.setText(wallet.freezeDesc);
        }
        tvFreezeValue.setText(String.valueOf(wallet.freeze));
        if (!TextUtils.isEmpty(wallet.totalDesc)) {
            tvTotalDesc.setText(wallet.totalDesc);
        }
        tvTotalValue.setText(String.valueOf(wallet.total));
        // A channel name equal to the fixed literal uses one string resource; any other name,
        // including null, uses the second.
        if (TextUtils.equals("微信钱包",wallet.channelName)){
            tvArrivalChannel.setText(getString(R.string.str_arrival_channel, wallet.channelName));
        }else {
            tvArrivalChannel.setText(getString(R.string.str_arrival_channel1, wallet.channelName));
        }
    }
    @Override
    public void showWithdrawDialog(WalletDetails iWithdraw,int position) {
            // Created once and reused for later withdrawals.
            if (payStatusDialog == null) {
                payStatusDialog = new PayStautsDialog(this);
            }
            payStatusDialog.show();
            // Starts the spinner before asking the presenter to withdraw the entry at this list
            // position.
            payStatusDialog.showExtracting();
            ((MyWalletContract.Presenter) presenter).withdraw(position);

    }

    @Override
    public void showDetails(WalletDetailsData detailsList) {
        // Replaces the whole entry list; the header stays in place.
        walletAdapter.setNewData(detailsList.details);
    }

    @Override
    public void onWithdrawResult(Withdraw result,int position) {
        ((MyWalletContract.Presenter) presenter).loadWallet(false);
        // The returned player is ignored; it releases itself when playback completes.
        playWithdrawVoice();
        payStatusDialog.showWithdrawSuccess();
        ((MyWalletContract.Presenter) presenter).loadDetails(false);

    }

    @Override
    public void showBindWeChatDialog() {
        // Closes the progress dialog before showing the bind prompt; it relies on
        // showWithdrawDialog having created it.
        payStatusDialog.dismiss();
        View view = View.inflate(this, R.layout.dialog_bind_wechat, null);
        bindWeChatDialog = new AlertDialog.Builder(this, R.style.Theme_Dialog).setView(view).create();
        bindWeChatDialog.setCancelable(true);
        bindWeChatDialog.setCanceledOnTouchOutside(true);
        view.findViewById(R.id.dialog_cancel_bind_we_chat).setOnClickListener(v -> bindWeChatDialog.dismiss());
        // Confirming closes the prompt and starts the WeChat bind flow for a result.
        view.findViewById(R.id.dialog_confirm_bind_we_chat).setOnClickListener(v -> {
            bindWeChatDialog.dismiss();
            startWeChatBind();
        });
        bindWeChatDialog.show();
    }


}
