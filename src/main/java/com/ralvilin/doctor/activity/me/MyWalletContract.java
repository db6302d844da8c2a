package com.ralvilin.doctor.activity.me;

import com.ralvilin.doctor.activity.me.bean.MyWallet;
import com.ralvilin.doctor.activity.me.bean.WalletDetails;
import com.ralvilin.doctor.activity.me.bean.WalletDetailsData;
import com.ralvilin.doctor.activity.me.bean.Withdraw;
import com.ralvilin.doctor.base.MvpBase;

/**
 * The wallet screen (MyWalletNewActivity) and its presenter: the summary, the income details and
 * the withdrawal of one detail row to WeChat.
 */
public interface MyWalletContract {

    interface View extends MvpBase.BaseView {
        void showWallet(MyWallet wallet);

        void showDetails(WalletDetailsData details);

        void showWithdrawDialog(WalletDetails details, int position);

        void onWithdrawResult(Withdraw result, int position);

        void showBindWeChatDialog();

        void dismissPayStatus();

        void showLoading(String message);

        void hideLoading();
    }

    interface Presenter extends MvpBase.BasePresenter<View> {
        /**
         * @param showLoading whether the loading dialog is shown while the summary is fetched
         */
        void loadWallet(boolean showLoading);

        void loadDetails(boolean showLoading);

        /**
         * Withdraws the detail row at this position of the last loaded details.
         */
        void withdraw(int position);
    }
}
