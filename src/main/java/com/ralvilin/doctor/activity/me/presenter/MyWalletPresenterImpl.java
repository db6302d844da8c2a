/*
 * Loads the wallet summary and the income detail rows for the wallet view, and withdraws one row
 * in two steps. Each request is built with ApiClient, moved to the main thread by
 * RxSchedulers.ioToMain, tied to the view's life with bindToLife, and answered through a
 * ResponseCallback whose onResult hands the data to the view. loadDetails stores the fetched rows
 * in the details field, and withdraw later indexes that same list, so details must be loaded
 * before a row can be withdrawn. A withdrawal first fetches the WeChat bind state again and only
 * then posts the withdraw request through requestWithdraw.
 */
package com.ralvilin.doctor.activity.me.presenter;

import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.me.MyWalletContract;
import com.ralvilin.doctor.activity.me.bean.MyWallet;
import com.ralvilin.doctor.activity.me.bean.WalletDetails;
import com.ralvilin.doctor.activity.me.bean.WalletDetailsData;
import com.ralvilin.doctor.activity.me.bean.Withdraw;
import com.ralvilin.doctor.activity.me.wallet.WexinBind;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.utils.RxSchedulers;
import com.ralvilin.doctor.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * Presenter of MyWalletNewActivity. It loads the wallet summary and the income details, and
 * withdraws one withdrawable detail row (status "2") to the bound WeChat account. A withdrawal needs
 * the account bound and the official account followed, as in MyWalletActivity; otherwise the view
 * is asked to offer the WeChat binding.
 */
public class MyWalletPresenterImpl implements MyWalletContract.Presenter, BaseQuickAdapter.OnItemClickListener {

    /**
     * The wallet calls of the newer wallet screen, relative to ApiClient's base URL.
     */
    interface WalletApiService {
        /**
         * Used by loadWallet; the payload becomes the header summary.
         */
        @GET("wallet")
        Observable<BaseResponse<MyWallet>> getWallet();

        /**
         * Used by loadDetails; the payload's details list becomes the presenter's row list.
         */
        @GET("wallet/details")
        Observable<BaseResponse<WalletDetailsData>> getDetails();

        /**
         * Form-encoded, so the row's order id goes in the body as the orderId field; only
         * requestWithdraw calls it, after the bind check.
         */
        @FormUrlEncoded
        @POST("wallet/withdraw")
        Observable<BaseResponse<Withdraw>> withdraw(@Field("orderId") String orderId);
    }

    /**
     * Status of a detail row that can be withdrawn (see MyWalletNewAdapter).
     */
    private static final String STATUS_CAN_WITHDRAW = "2";

    /**
     * Null before attachView and after detachView; every callback below tests it, because an
     * answer can arrive after the screen has detached.
     */
    private MyWalletContract.View view;
    /**
     * Holds the rows of the last successful loadDetails; it starts empty, and each load replaces
     * it rather than merging into it.
     */
    private List<WalletDetails> details = new ArrayList<>();

    @Override
    public void attachView(MyWalletContract.View view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * A silent refresh passes false and skips the dialog, while the answer still calls
     * hideLoading, which is harmless when nothing is shown.
     */
    private void showLoading(boolean showLoading) {
        if (showLoading && view != null) {
            view.showLoading(view.getActivity2().getString(R.string.load_tips_loading));
        }
    }

    private void hideLoading() {
        if (view != null) {
            view.hideLoading();
        }
    }

    @Override
    public void loadWallet(boolean showLoading) {
        showLoading(showLoading);
        ApiClient.create(WalletApiService.class)
                .getWallet()
                .compose(RxSchedulers.<BaseResponse<MyWallet>>ioToMain())
                .compose(view.<BaseResponse<MyWallet>>bindToLife())
                .subscribe(new ResponseCallback<BaseResponse<MyWallet>>() {
                    @Override
                    public void onNext(BaseResponse<MyWallet> value) {
                        // Closed before the response is handed to ResponseCallback, and onError
                        // does the same, so the dialog never outlives the request.
                        hideLoading();
                        super.onNext(value);
                    }

                    @Override
                    protected void onResult(BaseResponse<MyWallet> value) {
                        // A missing summary leaves the header as it was.
                        if (view != null && value.data != null) {
                            view.showWallet(value.data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        super.onError(e);
                    }
                });
    }

    @Override
    public void loadDetails(boolean showLoading) {
        showLoading(showLoading);
        ApiClient.create(WalletApiService.class)
                .getDetails()
                .compose(RxSchedulers.<BaseResponse<WalletDetailsData>>ioToMain())
                .compose(view.<BaseResponse<WalletDetailsData>>bindToLife())
                .subscribe(new ResponseCallback<BaseResponse<WalletDetailsData>>() {
                    @Override
                    public void onNext(BaseResponse<WalletDetailsData> value) {
                        hideLoading();
                        super.onNext(value);
                    }

                    @Override
                    protected void onResult(BaseResponse<WalletDetailsData> value) {
                        WalletDetailsData data = value.data;
                        // A missing payload or list is replaced by an empty one, so the view and
                        // later withdraw calls never see null; for example, data with details null
                        // shows an empty list and leaves details with size 0.
                        if (data == null) {
                            data = new WalletDetailsData();
                        }
                        if (data.details == null) {
                            data.details = new ArrayList<>();
                        }
                        // Kept by reference, the same list the view receives, so a position the
                        // view reports points at the same row here.
                        details = data.details;
                        if (view != null) {
                            view.showDetails(data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        super.onError(e);
                    }
                });
    }

    /**
     * The bind state is fetched again before each withdrawal, so a stale local state cannot allow
     * it. The pay-status dialog is open while this runs; every outcome closes or replaces it.
     */
    @Override
    public void withdraw(final int position) {
        // The row is taken now and captured for the callback, so the later withdrawal uses the row
        // the user picked even if a reload replaces details in the meantime.
        final WalletDetails item = details.get(position);
        ApiClient.create(BindApiService.class)
                .getWexinBind()
                .compose(RxSchedulers.<BaseResponse<WexinBind>>ioToMain())
                .compose(view.<BaseResponse<WexinBind>>bindToLife())
                .subscribe(new ResponseCallback<BaseResponse<WexinBind>>() {
                    @Override
                    public void onNext(BaseResponse<WexinBind> value) {
                        // On a non-zero code the pay-status dialog is closed here, before
                        // ResponseCallback handles the response.
                        if (value.code != 0 && view != null) {
                            view.dismissPayStatus();
                        }
                        super.onNext(value);
                    }

                    @Override
                    protected void onResult(BaseResponse<WexinBind> value) {
                        if (view == null) {
                            return;
                        }
                        WexinBind bind = value.data;
                        if (bind != null) {
                            // The fresh state is saved locally whenever the server returns one,
                            // even when it then blocks the withdrawal.
                            SpUtils.saveWexinBind(bind);
                        }
                        // Binding and following are both required; a missing payload counts as
                        // unbound, so the view offers the WeChat binding instead.
                        if (bind != null && bind.isBinded() && bind.isSubscribed()) {
                            requestWithdraw(item, position);
                        } else {
                            view.showBindWeChatDialog();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (view != null) {
                            view.dismissPayStatus();
                        }
                        super.onError(e);
                    }
                });
    }

    /**
     * Second step of withdraw, reached only after the bind check passed; it posts the row's ordeId
     * and passes the original position back with the answer so the view can tell which row it was.
     */
    private void requestWithdraw(WalletDetails item, final int position) {
        ApiClient.create(WalletApiService.class)
                .withdraw(item.ordeId)
                .compose(RxSchedulers.<BaseResponse<Withdraw>>ioToMain())
                .compose(view.<BaseResponse<Withdraw>>bindToLife())
                .subscribe(new ResponseCallback<BaseResponse<Withdraw>>() {
                    @Override
                    public void onNext(BaseResponse<Withdraw> value) {
                        // Same rule as the bind step: a non-zero code closes the pay-status dialog
                        // before ResponseCallback handles it.
                        if (value.code != 0 && view != null) {
                            view.dismissPayStatus();
                        }
                        super.onNext(value);
                    }

                    @Override
                    protected void onResult(BaseResponse<Withdraw> value) {
                        if (view != null) {
                            view.onWithdrawResult(value.data, position);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (view != null) {
                            view.dismissPayStatus();
                        }
                        super.onError(e);
                    }
                });
    }

    /**
     * Only a withdrawable row opens the withdrawal; the other rows are information.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View itemView, int position) {
        // The row is read from the adapter, not from details, and must be a WalletDetails whose
        // status equals "2"; a click on any other row does nothing.
        Object item = adapter.getItem(position);
        if (view != null && item instanceof WalletDetails
                && TextUtils.equals(STATUS_CAN_WITHDRAW, ((WalletDetails) item).status)) {
            view.showWithdrawDialog((WalletDetails) item, position);
        }
    }
}
