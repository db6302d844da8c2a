/*
 * Shows the add-contact screen: a header whose two views forward clicks to the presenter, and
 * optionally a list of pending contact requests below it. The intent extra show_new_contact_list
 * chooses the title and whether the request list is shown and fetched. The presenter supplies
 * local request rows, fetches remote ones, and handles clicks and activity results. Its messages
 * come back through the handler, which reloads the list and shows toasts. A receiver is registered
 * once and unregistered on release. It rebuilds the list when an ACTION_ADD_FRIEND broadcast
 * arrives.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.contacts.adapter.ContactAdapter;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.consultation.AddContactPresenter;
import com.ralvilin.doctor.ctrl.recyclerview.HeaderFooterAdapter;
import com.ralvilin.doctor.utils.BroadcastActions;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddContactMainActivity extends BaseActivity implements View.OnClickListener {
    private static Logger logger = LoggerFactory.getLogger(AddContactMainActivity.class);

    private View headerView = null;
    private View scanQrView = null;
    private View myQrView = null;
    private View newContactLayout = null;
    private RecyclerView contactList = null;

    private boolean showNewContactList = false;

    private ContactAdapter adapter = null;
    private List<DoctorInfoBean> doctors = null;
    private AddContactPresenter presenter = null;

    private ContactRefreshReceiver receiver = null;

    /**
     * The message code decides the follow-up. 1122334411 only reloads the list. 9527 and 2795 also
     * close the progress dialog and toast a fixed success string. 11223343 toasts msg.obj without
     * touching the dialog. Any other code closes the dialog and toasts msg.obj only when it is a
     * String.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1122334411) {
                refreshList();
            } else if (msg.what == 9527) {
                dismissProgressDialog();
                refreshList();

                Toast.makeText(AddContactMainActivity.this, getString(R.string.tips_check_success), Toast.LENGTH_SHORT)
                        .show();
            } else if (msg.what == 2795) {
                dismissProgressDialog();
                refreshList();

                Toast.makeText(AddContactMainActivity.this, getString(R.string.tips_del_success), Toast.LENGTH_SHORT)
                        .show();
            } else if (msg.what == 11223343) {
                // msg.obj must be a String for this code, or the cast throws ClassCastException.
                Toast.makeText(AddContactMainActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
            } else {
                dismissProgressDialog();

                if (msg.obj instanceof String) {
                    Toast.makeText(AddContactMainActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private void initHeader() {
        // Inflated without a parent. It reaches the screen only as the list header that initList
        // adds, while the RecyclerView itself is found in the activity layout.
        headerView = View.inflate(this, R.layout.layout_add_contact_main_header, null);

        scanQrView = headerView.findViewById(R.id.add_contact_main_header_rl_scan_QR);
        myQrView = headerView.findViewById(R.id.add_contact_main_header_rl_my_QR);
        newContactLayout = headerView.findViewById(R.id.add_contact_main_header_ll_new_contact);
        contactList = (RecyclerView) findViewById(R.id.add_contact_main_rv_new_contact);

        contactList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void initList() {
        // The null check keeps repeated initList calls, including those made by the receiver
        // itself, from registering a second receiver.
        if (receiver == null) {
            receiver = new ContactRefreshReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BroadcastActions.ACTION_ADD_FRIEND);
            registerReceiver(receiver, intentFilter);
        }

        // Each call builds a fresh list, adapter and wrapper, so anything held by the previous
        // adapter is dropped. Accept mode and long-click are switched on only on this path.
        doctors = new ArrayList<DoctorInfoBean>();
        adapter = new ContactAdapter(this, doctors);
        adapter.setAcceptMode(true);
        adapter.setLongClickEnabled(true);
        // The inner adapter keeps a link to its wrapper through setWrapperAdapter. The
        // RecyclerView gets the wrapper, not the inner adapter.
        HeaderFooterAdapter wrapperAdapter = new HeaderFooterAdapter<ContactAdapter>(this.adapter);
        wrapperAdapter.addHeaderView(headerView);
        adapter.setWrapperAdapter(wrapperAdapter);
        contactList.setAdapter(wrapperAdapter);

        // With the request list hidden, no rows are loaded and the presenter is never asked to
        // fetch.
        if (!showNewContactList) {
            newContactLayout.setVisibility(View.GONE);
        } else {
            newContactLayout.setVisibility(View.VISIBLE);
            doctors.clear();
            // Local rows are shown at once. fetchFriendApplies receives handler, so any message it
            // posts lands in the branches above, most of which call refreshList.
            doctors.addAll(presenter.getNewApplyList());
            presenter.fetchFriendApplies(handler);
        }
    }

    private void refreshList() {
        // Contents are rebuilt from presenter.getNewApplyList() on every call rather than merged,
        // so rows that are gone from that source disappear here too.
        if (doctors == null) {
            doctors = new ArrayList<DoctorInfoBean>();
        }

        doctors.clear();
        List<DoctorInfoBean> dataFromDB = presenter.getNewApplyList();
        logger.debug("(initLocalData) dataFromDB size is :" + dataFromDB.size());

        doctors.addAll(dataFromDB);

        // Once initList has created the adapter, only setDoctors is needed. This fallback builds
        // an adapter without accept mode or long-click.
        if (adapter == null) {
            adapter = new ContactAdapter(this, doctors);
            HeaderFooterAdapter wrapperAdapter = new HeaderFooterAdapter<ContactAdapter>(adapter);
            wrapperAdapter.addHeaderView(headerView);
            adapter.setWrapperAdapter(wrapperAdapter);
            contactList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            contactList.setAdapter(wrapperAdapter);
        } else {
            adapter.setDoctors(doctors);
        }
    }

    private void bindClickListeners() {
        scanQrView.setOnClickListener(this);
        myQrView.setOnClickListener(this);
    }

    /**
     * 广播接受者
     */
    private class ContactRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // initList replaces the adapter on the RecyclerView. When show_new_contact_list is
            // set, it also reloads local rows and fetches again.
            if (BroadcastActions.ACTION_ADD_FRIEND.equals(intent.getAction())) {
                initList();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_add_contact_main;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void releaseResources() {
        // Unregisters only if initList registered a receiver. The field is left set afterwards.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();

        showNewContactList = getIntent().getBooleanExtra("show_new_contact_list", false);

        if (!showNewContactList) {
            super.setActionBarTitle(getString(R.string.title_add_contacts));
        } else {
            super.setActionBarTitle(getString(R.string.title_new_friends));
        }

        // The presenter must exist before initList, which reads it when the request list is shown.
        // initHeader must run before initList and bindClickListeners, which use the views it
        // finds.
        presenter = new AddContactPresenter(this);
        initHeader();
        initList();
        bindClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the request-list mode reloads on return, re-reading the presenter's rows each time
        // the screen comes back to the front.
        if (showNewContactList) {
            refreshList();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results and clicks are both passed to the presenter, which decides what each
        // request code or view means.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        presenter.onClick(view);
    }

}
