/*
 * Lists the doctors returned by the team doctor-list request, grouped by department, and keeps a
 * local team-doctor table as the list's only data source. onCreate first fills the list from that
 * table while a background thread fetches the list over HTTP. parseMembers turns the JSON
 * departments into DeptGroupBuilder and HospitalBuilder objects, saves the role in shared
 * preferences, rewrites the table and posts to handler, which re-reads the table on the main
 * thread through refreshList. ContentListAdapter draws one row per doctor with a department header
 * above the first doctor of each department. Tapping a row opens either the user's own page or
 * another doctor's page.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.contacts.bean.DeptGroupBuilder;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.bean.HospitalBuilder;
import com.ralvilin.doctor.activity.me.SelfDoctorPageActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also serves as the click listener for the search button wired up in onCreate.
 */
public class TeamMembersActivity extends BaseActivity implements View.OnClickListener {

    private static Logger logger = LoggerFactory
            .getLogger(TeamMembersActivity.class);

    /**
     * Department groups from the latest parse, used only to fill the cache table, since the list
     * reads the table instead; reused and cleared on each parse and nulled in releaseResources.
     */
    private List<DeptGroupBuilder> teams;
    private ListView listView;
    private View emptyView;
    private ContentListAdapter adapter;
    /**
     * Set on the request thread just before parseMembers, which then saves it to shared
     * preferences.
     */
    private String role;

    /**
     * Builds the "data_1" extra for DoctorPageActivity from the adapter row at position: a
     * DoctorInfoBean with one department and a hospital, plus the invite ids and is_new set to
     * true.
     */
    private Bundle buildContactBundle(int position) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_new",true);
        HospitalBuilder b = adapter.getTeamDoctor(position);
        DoctorInfoBean contact = new DoctorInfoBean();
        contact.id = b.getDoctorId();
        contact.name = b.getDoctorName();
        contact.iconurl = b.getDoctorIcon();
        DoctorInfoBean.BaseInfo dept = contact.new BaseInfo();
        dept.id = b.getDeptId();
        dept.name = b.getDeptName();
        contact.depts = new ArrayList<>();
        contact.depts.add(dept);
        contact.hospital = contact.new BaseInfo();
        contact.hospital.id = b.getHospitalId();
        contact.hospital.name = b.getHospitalName();
        StrBuilder strBuilder = new StrBuilder();
        strBuilder.append(contact.hospital.id);
        strBuilder.append("_");
        bundle.putString("inviteHospitalId", contact.hospital.id);
        // The list always holds the one entry added above, so saveId is getHospitalId() + "_" +
        // getDeptId() + "_" + getDoctorId(), e.g. "7_3_15".
        if (contact.depts != null && contact.depts.size() > 0) {
            strBuilder.append(contact.depts.get(0).id);
            bundle.putString("inviteDeptId", contact.depts.get(0).id);
        } else {
            strBuilder.append("_ALL_DELT");
            bundle.putString("inviteDeptId", "_ALL_DELT");
        }
        strBuilder.append("_");
        strBuilder.append(contact.id);
        bundle.putString("inviteDoctorId", contact.id);
        bundle.putString("saveId",strBuilder.toString());
        bundle.putSerializable("contact",contact);
        return bundle;
    }

    /**
     * Runs on the request thread, so it must not touch views; it only rebuilds teams, writes the
     * cache and then signals handler to refresh on the main thread.
     */
    private void parseMembers(JSONArray depts) throws JSONException {
        logger.debug("Parse members.");
        // A null array returns before handler is signalled, so the list keeps what the table held
        // before and teams is left unchanged.
        if (depts == null) {
            logger.debug("Members array is null.");
            return;
        }
        if (teams == null) {
            teams = new ArrayList<>();
        } else {
            teams.clear();
        }
        for (int i = 0; i < depts.length(); ++i) {
            JSONObject dept = depts.getJSONObject(i);
            List<HospitalBuilder> doctorList = new ArrayList<>();
            JSONArray teamdoctors = dept.optJSONArray("teamDoctors");
            // A department with no teamDoctors array adds no group, while an empty array still
            // adds a group with zero items.
            if (teamdoctors != null) {
                for (int j = 0; j < teamdoctors.length(); ++j) {
                    JSONObject doctor = teamdoctors.getJSONObject(j);
                    JSONObject hospital = doctor.optJSONObject("hospital");

                    HospitalBuilder b = new HospitalBuilder();
                    b.setDoctorId(doctor.optString("id"))
                            .setDoctorName(doctor.optString("name"))
                            .setDoctorIcon(doctor.optString("iconurl"))
                            .setDoctorTitle(doctor.optString("title"))
                            .setDoctorPhone(doctor.optString("phone"))
                            .setDeptId(dept.optString("deptId"))
                            .setDeptName(dept.optString("deptName"))
                            .setSaveId(doctor.optString("saveId"))
                            .setRole(dept.optString("role"));
                    // Without a hospital object the builder's hospital id and name stay at
                    // whatever HospitalBuilder defaults to.
                    if (hospital != null) {
                        b.setHospitalId(hospital.optString("id"))
                                .setHospitalName(hospital.optString("name"));
                    }
                    doctorList.add(b);
                }
                DeptGroupBuilder g = new DeptGroupBuilder();
                g.setDeptId(dept.optString("deptId")).setDeptName(dept.optString("deptName")).setItems(doctorList);
                teams.add(g);
            }
        }
        SharedPreferences s = SessionManager.getSharedPrefs(this);
        // The key is the session user id followed by "ROLE", so each user keeps their own role;
        // apply() writes asynchronously.
        s.edit().putString(SessionManager.userId + "ROLE", role).apply();
        try {
            //data cache
            SessionManager.getDataManager().getTeamDoctorDao().clear();
            for(DeptGroupBuilder g : teams){
                for(HospitalBuilder h : g.getItems()){
                    // queryByLabel on saveId decides the write, so a doctor whose saveId is
                    // already found is updated instead of inserted as a second row.
                    if(SessionManager.getDataManager().getTeamDoctorDao().queryByLabel(h.getSaveId()).size() == 0) {
                        SessionManager.getDataManager().getTeamDoctorDao().insert(h);
                    }else{
                        SessionManager.getDataManager().getTeamDoctorDao().update(h);
                    }
                }
            }
        }catch(Exception e){
            logger.error("Exception",e);
        }

        // Hands off to the main thread; refreshList then reads the table just written.
        handler.sendEmptyMessage(0);
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there;
     * the message's what code is ignored and any message triggers a refresh.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            refreshList();
        }
    };

    /**
     * Network work runs on a new plain thread because Android forbids network calls on the main
     * thread; the thread is not tracked or cancelled.
     */
    private void loadDoctorList() {

        logger.debug("Get doctor list.");
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final String url = "https://server.example/app/contacts/team/doctor-list";
                HashMap<String,String> parameters = new HashMap<>();
                JSONObject response = HttpRequester.requestJson(TeamMembersActivity.this,
                        "get", url, parameters, messageHandler);
                // A null response does nothing further, leaving the list on its cached contents.
                if (response != null) {
                    try {
                        int code = response.getInt("code");
                        logger.debug("Get doctor list result code is {}.", code);
                        if (code == 0) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                role = data.optString("role");
                                JSONArray depts = data.optJSONArray("depts");
                                parseMembers(depts);
                            }
                        } else {
                            // A non-zero code is reported through messageHandler as 2007 and a
                            // malformed response as 1002; neither path refreshes the list.
                            messageHandler.sendEmptyMessage(2007);
                        }
                    } catch (JSONException e) {
                        logger.error("Get doctor list JSON error.",e);
                        messageHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Rebuilds the adapter from the cache table and must run on the main thread because it changes
     * view visibility; any exception is logged and the list keeps its previous state.
     */
    private void refreshList(){
        try {
            List<HospitalBuilder> items = SessionManager.getDataManager().getTeamDoctorDao().queryAll();
            adapter.clearItems();

            // With zero rows the list is hidden and the empty-state view shown instead.
            if(items.size()==0){
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }else{
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            // the first doctor of each department shows the department header
            Map<String,List<HospitalBuilder>> groups = new LinkedHashMap<>();
            for(HospitalBuilder b : items){
                List<HospitalBuilder> array;
                if(groups.containsKey(b.getDeptId())){
                    array = groups.get(b.getDeptId());
                }else{
                    array = new ArrayList<>();
                    // The first doctor seen for a department id is flagged with setVerified(true),
                    // which getView uses to show the header; e.g. rows in departments A, B, A give
                    // order A1, A2, B1 with A1 and B1 flagged.
                    b.setVerified(true);
                    groups.put(b.getDeptId(),array);
                }
                array.add(b);
            }
            // LinkedHashMap keeps departments in first-seen order, so each department's doctors
            // end up next to each other beneath a single header.
            for(List<HospitalBuilder> array : groups.values()){
                for(HospitalBuilder item : array){
                    adapter.addItem(item);
                }
            }
            adapter.notifyDataSetChanged();
        }catch (Exception e){
            logger.error("Exception",e);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_contact_team_members;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger(){
        return logger;
    }

    /**
     * Drops the parsed groups, the list view and the adapter's rows.
     */
    @Override
    protected void releaseResources() {
        if(teams!=null){
            teams.clear();
            teams = null;
        }
        listView = null;
        if(adapter!=null){
            adapter.clearItems();
            adapter=null;
        }
    }

    @Override
    public void onClick(View v) {

        // Only the search button is handled; other ids fall through and do nothing.
        switch (v.getId())
        {
            case R.id.imgSearch:
                logger.debug("Search doctor.");
                Intent i = new Intent(this, SearchTeamMembersActivity.class);
                startActivity(i);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setActionBarTitle(getString(R.string.title_team_members));
        super.initBackButton();
        ImageButton btnSearch = (ImageButton) findViewById(R.id.imgSearch);
        btnSearch.setOnClickListener(this);

        adapter = new ContentListAdapter();
        listView = (ListView)findViewById(R.id.lstItem);
        listView.setAdapter(adapter);
        emptyView = this.findViewById(R.id.team_members_tv_empty);
        // Starts the request thread and then shows cached rows straight away; the list refreshes a
        // second time once parseMembers has rewritten the table.
        loadDoctorList();
        refreshList();
    }

    /**
     * Holds a row's subviews in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        LinearLayout itemLayout;
        TextView itemTitleView;
        RelativeLayout infoLayout;
        CircleImageView avatarView;
        TextView nameView;
        TextView titleView;
        TextView infoView;
    }

    private class ContentListAdapter extends BaseAdapter {

        /**
         * Rows in the order refreshList adds them; list positions index straight into this list.
         */
        private ArrayList<HospitalBuilder> items = new ArrayList<>();
        private LayoutInflater inflater;

        public ContentListAdapter() {
            inflater = getLayoutInflater();
        }

        public HospitalBuilder getTeamDoctor(int position){
            return this.items.get(position);
        }

        public void clearItems(){
            this.items.clear();
        }

        public void addItem(HospitalBuilder item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id, so ids are not stable across refreshes.
            return i;
        }

        /**
         * An empty or null URL shows the default head drawable; otherwise Glide loads the URL with
         * disk caching of both source and resized images.
         */
        private void loadIcon(ImageView imageView, String url) {
            logger.debug("Load icon url is {}.", url);
            try {
                if (url != null && url.length() != 0) {
                    // Both listener callbacks return false, so Glide still sets the image or error
                    // drawable itself and the listener only logs.
                    Glide.with(TeamMembersActivity.this).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            logger.debug("Glide load success.");
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            logger.error("Glide load error.",e);
                            return false;
                        }
                    }).into(imageView);
                } else {
                    imageView.setImageResource(R.drawable.head);                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Exception",e);
            }
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Inflated with a null parent, so the item layout's root layout params are not applied
            // by the list.
            if (view == null) {
                view = inflater.inflate(R.layout.ml_contact_team_member_item, null);

                viewHolder = new ViewHolder();

                viewHolder.itemLayout = (LinearLayout)view.findViewById(R.id.llItem);
                viewHolder.itemTitleView = (TextView)view.findViewById(R.id.txtItemTitle);

                viewHolder.infoLayout = (RelativeLayout)view.findViewById(R.id.rlInfo);
                viewHolder.avatarView = (CircleImageView)view.findViewById(R.id.doctor);
                viewHolder.nameView = (TextView)view.findViewById(R.id.txtName);
                viewHolder.titleView = (TextView)view.findViewById(R.id.txtTitle);
                viewHolder.infoView = (TextView)view.findViewById(R.id.txtInfo);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)view.getTag();
            }

            HospitalBuilder item = items.get(position);

            // Only flagged rows show the department title bar, which must be set back to GONE on
            // recycled rows that had shown it.
            if (item.isVerified()) {
                viewHolder.itemLayout.setVisibility(View.VISIBLE);
                viewHolder.itemTitleView.setText(item.getDeptName());
            } else {
                viewHolder.itemLayout.setVisibility(View.GONE);
            }

            // Reassigned on every bind, so the captured position always matches the row currently
            // shown.
            viewHolder.infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.debug("On click item position is {}.", position);
                    HospitalBuilder hospital = adapter.getTeamDoctor(position);
                    DoctorInfo user = SessionManager.getUserProfile(TeamMembersActivity.this);
                    // Builds the same composite form as the profile id, e.g. doctor 15 at hospital
                    // 7 gives "15_7"; a match means the user tapped their own row.
                    String doctorId = hospital.getDoctorId()+"_"+hospital.getHospitalId();
                    if(user != null && (doctorId).equals(user.getDoctorId())){
                        Bundle params = new Bundle();
                        // the profile id is "<doctor id>_<hospital id>"
                        params.putString("id",user.getDoctorId().substring(0,user.getDoctorId().indexOf("_")));
                        params.putString("hospitalId",user.getHospitalId());
                        Intent intent = new Intent(TeamMembersActivity.this, SelfDoctorPageActivity.class);
                        intent.putExtra("data",params);
                        startActivity(intent);
                    }else {
                        // Any other doctor opens DoctorPageActivity with the id and hospital id
                        // plus the contact bundle built for this position.
                        Bundle params = new Bundle();
                        params.putString("id", hospital.getDoctorId());
                        params.putString("hospitalId", hospital.getHospitalId());
                        Intent intent = new Intent(TeamMembersActivity.this, DoctorPageActivity.class);
                        intent.putExtra("data", params);
                        intent.putExtra("data_1",buildContactBundle(position));
                        startActivity(intent);
                    }
                }
            });
            viewHolder.nameView.setText(item.getDoctorName());
            viewHolder.titleView.setText(item.getDoctorTitle());
            // Department and hospital name share one line, separated by two spaces.
            viewHolder.infoView.setText(item.getDeptName() + "  " + item.getHospitalName());
            viewHolder.avatarView.setCustomName(item.getDoctorName(),item.getDoctorIcon());
            loadIcon(viewHolder.avatarView, item.getDoctorIcon());

            return view;
        }
    }
}
