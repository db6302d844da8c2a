/*
 * Lists stored server notifications and sends a tapped one to the screen for its kind. onCreate
 * reads the PushNotify passed in the intent to log an analytics event. It loads the server
 * notifications from the notification store into the adapter and scrolls to the last one. It then
 * marks NOTICE entries as read. The click handler is attached by initPresenter, which must run
 * after the adapter exists.
 */
package com.ralvilin.doctor.activity.main.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.digital_ward.view.WechatBindDataActivity;
import com.ralvilin.doctor.activity.login.view.CommonWebViewActivity;
import com.ralvilin.doctor.activity.main.adapter.ServerNotifyAdapter;
import com.ralvilin.doctor.activity.me.view.MyWalletNewActivity;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.DateUtils;

import java.util.List;

public class ServerNotifyActivity extends BaseActivity {

    @BindView(R.id.server_notify_content)
    RecyclerView mContent;

    ServerNotifyAdapter adapter;
 /**
  * Notification that opened this screen; only its time is used, for the analytics event.
  */
 PushNotify pushNotify;

    private void initPresenter(){
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                PushNotify notify = (PushNotify) adapter.getItem(position);
                // An H5 redirect is checked first and wins over any noticeType, opening the
                // redirect URL in the web view screen.
                if(TextUtils.equals(notify.redirectTo, "H5")){
                    Intent intent = new Intent(getActivity2(),CommonWebViewActivity.class);
                    intent.putExtra("url",notify.redirectUrl);
                    startActivity(intent);
                }else if (TextUtils.equals(notify.noticeType,"CONSULTATION") || TextUtils.isEmpty(notify.noticeType)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", notify.consultationId);
                    Intent intent = new Intent(getActivity2(), ConsultationChatInfoActivity.class);
                    intent.putExtra("data", bundle);
                    startActivity(intent);
                } else if (TextUtils.equals(notify.noticeType, "WALLET")) {
                    // 跳转至我的钱包
                    Intent intent = new Intent(getActivity2(), MyWalletNewActivity.class);
                    startActivity(intent);
                } else if(TextUtils.equals(notify.noticeType, "OUTHOSPITAL")) {
                    Intent intent = new Intent(getActivity2(), WechatBindDataActivity.class);
                    startActivity(intent);
                } else {
                    // Unknown types ask the user to update and broadcast a version check request.
                    Toast.makeText(getActivity2(), "暂不支持当前类型消息，请更新到最新版本", Toast.LENGTH_LONG).show();
                    sendBroadcast(new Intent(BroadcastActions.ACTION_CHECK_VERSION));
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_server_notify;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTitle2("服务通知");
       pushNotify = (PushNotify) getIntent().getSerializableExtra("PushNotify");
        // The intent must carry a PushNotify extra; without it pushNotify is null and this line
        // throws.
        EventTracker.getInstance().track("服务通知", DateUtils.format(pushNotify.time, "yyyy-MM-dd"), "", "", "", "", "");
        List<PushNotify> data = AppComponent.getInstance().getNotifyDao().getServerNotifies();
        adapter = new ServerNotifyAdapter(R.layout.item_server_notify,data);
        mContent.setLayoutManager(new LinearLayoutManager(getActivity2(), LinearLayoutManager.VERTICAL, false));
        mContent.setAdapter(adapter);
        if (adapter.getItemCount() > 0) {
            // Scrolls to the last entry in the order the store returned; skipped when the list is
            // empty, since the position would be -1.
            mContent.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
        initPresenter();
        // Marks by type, so this runs once per opening rather than once per tapped item.
        AppComponent.getInstance().getNotifyDao().markReadByType("NOTICE");
    }

}
