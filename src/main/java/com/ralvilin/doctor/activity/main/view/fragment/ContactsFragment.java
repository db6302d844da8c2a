/*
 * Shows the signed-in doctor's contact list in a RecyclerView. The list is first filled from
 * relation JSON cached in shared preferences under the user id. It is then replaced whenever a
 * ConsultationRelationsWrapper with contactData set arrives on the EventBus, and both paths empty
 * topContacts before passing the data to DoctorSelectAdapter. A scroll listener toggles a friend
 * section header from the adapter's non-friend count, and on the main screen each resume pushes
 * the add-friend badge to MainFragmentActivity. The EventBus subscription lives only between
 * onStart and onStop.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRelationsWrapper;
import com.ralvilin.doctor.activity.add_consultation.upload.RelationDataManager;
import com.ralvilin.doctor.activity.contacts.view.AddContactMainActivity;
import com.ralvilin.doctor.activity.main.adapter.DoctorSelectAdapter;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.ctrl.recyclerview.FastScrollLinearLayoutManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.SpUtils;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactsFragment extends Fragment implements View.OnClickListener {

    private final static Logger logger = LoggerFactory.getLogger(ContactsFragment.class);
    private TextView contactPointText;

    /**
     * Header shown over the list once the friend rows reach the top; only the scroll listener
     * toggles it.
     */
    LinearLayout friendTitle;

    private RecyclerView recyclerView;
    DoctorSelectAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Relation data last handed to the adapter; it may be null after parsing the cache, which is
     * why it is null-checked before topContacts is cleared.
     */
    private ConsultationRelationsWrapper relations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ml_contacts, container, false);
        //let the activity keep a reference to this fragment
        // HomeActivity hosts this tab too; only the main screen keeps the reference.
        if (getActivity() instanceof MainFragmentActivity) {
            ((MainFragmentActivity) getActivity()).setContactsFragment(this);
        }

        v.findViewById(R.id.ml_contacts_ib_add_contact).setOnClickListener(this);
        friendTitle= (LinearLayout ) v.findViewById(R.id.llFriendTitle);
        contactPointText = (TextView) v.findViewById(R.id.txtContactPoint);

        recyclerView = (RecyclerView) v.findViewById(R.id.rclView);
        adapter = new DoctorSelectAdapter(getActivity());
        layoutManager = new FastScrollLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The cache key joins the current user id with the relation key, so each user reads their
        // own saved JSON; the default is an empty string when nothing is saved.
        String relationJson = (String) SpUtils.get(getContext(),
                SessionManager.userId + RelationDataManager.CONTACT_RELATION_KEY, "");
        relations = JsonUtils2.fromJson(relationJson, ConsultationRelationsWrapper.class);
        // topContacts is emptied before the adapter sees the data, and handleServerData does the
        // same, so both sources give the adapter the same shape.
        if (relations != null && relations.topContacts != null)
            relations.topContacts.clear();


        adapter.setRelations(relations);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // show the friend title once the list is scrolled past the header items
                if(adapter.getNonFriendCount()+1 <= layoutManager.findFirstCompletelyVisibleItemPosition()){
                    friendTitle.setVisibility(View.VISIBLE);
                }else
                    friendTitle.setVisibility(View.GONE);

            }
        });
        // Starts a contact load on the shared manager; this fragment only takes in results through
        // handleServerData while it is registered on the EventBus.
        RelationDataManager.getInstance().loadContactData(null);
        return v;
    }

    private void refreshPoint() {
        logger.debug("Refresh point.");
        // Reads the pending add-friend count, 0 when unset, and pushes it to the activity badge
        // only on the main screen; a stored 3 gives (true, 3) and a stored -2 gives (false, 0).
        int newAddFriendCount = SessionManager.getSharedPrefs(getContext()).getInt("jpush_add_friend_count", 0);
        if (getActivity() instanceof MainFragmentActivity) {
            ((MainFragmentActivity) getActivity()).updateAddFriendBadge(newAddFriendCount > 0,
                    newAddFriendCount >= 0 ? newAddFriendCount : 0);
        }
    }

    /**
     * Only the visible flag changes the dot; newCount is just logged.
     */
    public void setNewContactCount(boolean visible, int newCount) {
        logger.debug("setNewContactCount --> visible:" + visible + "  count:" + newCount);
        if (visible) {
            contactPointText.setVisibility(View.VISIBLE);
        } else {
            contactPointText.setVisibility(View.GONE);
        }
    }
    /**
     * Delivered on the main thread, so the adapter can be updated directly; null wrappers and
     * wrappers without the contactData flag are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleServerData(ConsultationRelationsWrapper relations) {
        logger.debug("handleServerData");

        if (relations == null || relations.contactData != true)
            return;

        // Works on the result of ConsultationRelationsWrapper.copy, so clearing topContacts below
        // acts on that result instead of the posted event object.
        this.relations = ConsultationRelationsWrapper.copy(relations);

        if(this.relations.topContacts != null)
            this.relations.topContacts.clear();

        adapter.setRelations(this.relations);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ml_contacts_ib_add_contact:
                // Any status other than PASS_CHECK, including null, shows the toast and opens
                // nothing.
                if(!"PASS_CHECK".equals(SessionManager.checkStatus)){
                    Toast.makeText(getContext(), getString(R.string.tips_check_info), Toast.LENGTH_LONG).show();
                    return;
                }
                logger.debug("On click add contact.");
                Intent it = new Intent(getActivity(), AddContactMainActivity.class);
                it.putExtra("show_new_contact_list", true);
                getActivity().startActivity(it);
                break;
        }
    }

    @Override
    public void onResume() {
        logger.debug("onCreate");
        super.onResume();
        refreshPoint();
    }

    @Override
    public void onStart() {
        logger.debug("onStart");
        super.onStart();
        // Paired with the unregister in onStop, so server data is handled only while the fragment
        // is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        logger.debug("onStop");
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

}
