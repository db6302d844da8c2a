/*
 * Shows the doctors of one conversation and opens a doctor's profile when one is tapped.
 * afterCreate first fills the list from the local doctor cache, keyed by the conversationId extra.
 * It then replaces that list with the doctors of the WardConversation passed as the department
 * extra. When that extra is absent, it uses doctors fetched from the server instead and saves them
 * to the cache under the conversation's teamId. A tap opens either the signed-in doctor's own page
 * or the tapped doctor's page.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.activity.digital_ward.adapter.ChatGroupAdapter;
import com.ralvilin.doctor.activity.digital_ward.bean.WardConversation;
import com.ralvilin.doctor.activity.me.SelfDoctorPageActivity;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.RxSchedulers;

import java.util.List;

public class ChatGroupActivity extends BaseActivity {

    @BindView(R.id.chat_group_content)
    RecyclerView mChatGroupContent;

    /**
     * Created in afterCreate with the cached list; the network callback later replaces its data.
     */
    private ChatGroupAdapter adapter;
    private WardConversation conversation;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_chat_group;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle2("沟通详情");
    }

    @Override
    protected void afterCreate() {
        String imid = getIntent().getStringExtra("conversationId");
        List<DoctorInfoBean> list = AppComponent.getInstance().getDoctorCache().getDoctors(imid);
        // Starting from the cached list lets doctors appear before any server reply; setNewData
        // later replaces that list wholesale.
        adapter = new ChatGroupAdapter(R.layout.item_doctor_group, list);
        mChatGroupContent.setAdapter(adapter);

        conversation = (WardConversation) getIntent().getSerializableExtra("department");
        if (conversation == null) {
            // fetch the conversation's doctors from the server and cache them
            ApiClient.create(BindApiService.class)
                    .getWardConversation(imid)
                    .compose(RxSchedulers.ioToMain())
                    .compose(bindToLifecycle())
                    .subscribe(new ResponseCallback<BaseResponse<WardConversation>>() {
                        @Override
                        protected void onResult(BaseResponse<WardConversation> response) {
                            conversation = response.data;
                            // A null body leaves the cached list in place. A conversation with
                            // null doctors still replaces the list but skips the cache write.
                            if (conversation != null) {
                                adapter.setNewData(conversation.doctors);
                                if (conversation.doctors != null) {
                                    AppComponent.getInstance().getDoctorCache().saveDoctors(conversation.doctors, conversation.teamId);
                                }
                            }
                        }
                    });
        } else {
            // With the conversation passed in, its doctors replace the cached list directly; no
            // request is made and nothing is written to the cache.
            adapter.setNewData(conversation.doctors);
        }


        // Positions index the adapter's current list, whether cached or from the conversation.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The adapter parameter shadows the field, and the item comes from whichever list
                // setNewData last installed.
                DoctorInfoBean data = (DoctorInfoBean) adapter.getItem(position);
                // The session's user id is compared with the doctor id and hospital id joined by
                // an underscore: doctor 12 at hospital 3 gives "12_3". A match means the signed-in
                // doctor tapped their own entry.
                if (TextUtils.equals(SessionManager.userId, data.id + "_" + data.hospital.id)) {
                    logger.debug("jump self home page");
                    Bundle bundle = new Bundle();
                    // Both branches send the same bundle keys, id and hospitalId_id, under the
                    // data extra; the own-page branch takes them from AppComponent rather than
                    // from the tapped item.
                    bundle.putString("id", AppComponent.getDoctorId());
                    bundle.putString("hospitalId_id", AppComponent.getHospitalId());
                    Intent intent = new Intent(getActivity2(), SelfDoctorPageActivity.class);
                    intent.putExtra("data", bundle);
                    getActivity2().startActivity(intent);
                } else {
                    logger.debug("jump other doctor home page");
                    Bundle bundle = new Bundle();
                    bundle.putString("id", data.id);
                    bundle.putString("hospitalId_id", data.hospital.id);
                    Intent intent = new Intent(getActivity2(), DoctorPageActivity.class);
                    intent.putExtra("data", bundle);
                    startActivity(intent);
                }

            }
        });
    }
}
