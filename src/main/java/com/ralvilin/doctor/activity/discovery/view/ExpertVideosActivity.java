/*
 * Shows a list of expert videos with a header banner that counts unread video notifications.
 * onCreate builds the list and starts loadExpertVideos, which fetches the server list on a worker
 * thread. parseVideos turns the JSON into records and posts to refreshHandler on the main thread.
 * That handler upserts each record into the local video DAO, clears the per-user new-video flag
 * and calls refreshLocalData, which rebuilds the adapter from the DAO rather than from the parsed
 * list. refreshLocalData also runs on every onResume and on each "new_message_notify" broadcast,
 * so the screen always reflects stored rows plus the current unread count.
 */
package com.ralvilin.doctor.activity.discovery.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.google.android.exoplayer.util.Util;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.contacts.bean.ContactRecord;
import com.ralvilin.doctor.activity.main.view.MessageNotifyActivity;
import com.ralvilin.doctor.activity.video_player.SwitchScreenPlayerActivity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.wxapi.WXShareActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpertVideosActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(ExpertVideosActivity.class);

    /**
     * Records parsed from the server response; created lazily in parseVideos and appended to on
     * each parse, then written to the DAO by refreshHandler.
     */
    private List<ContactRecord> videos;
    private TextView msgNotifyText, videosCountText;
    private LinearLayout newMessageLayout, videosLayout;

    private ListView listView;
    /**
     * Set from the server's "videoCount" in loadExpertVideos, but refreshLocalData overwrites it
     * with the DAO row count, which is what the header shows.
     */
    private int videoCount;
    private ContentListAdapter adapter;

    /**
     * Registered in onCreate and unregistered in onDestroy; reloads the banner and list from local
     * storage when a "new_message_notify" broadcast arrives.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());
            if (intent.getAction().equals("new_message_notify")) {
                refreshLocalData();
            }
        }
    };

    /**
     * A Handler built without an explicit Looper binds to the thread that constructs the activity,
     * the main thread, so handleMessage may touch views even though parseVideos posts to it from
     * the worker thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            logger.debug("Handler refresh.");

            try {
                // 插入新视频
                SessionManager.getDataManager().getVideoDao().reset();
                for (ContactRecord item : videos) {
                    // Rows are keyed by the server video id. An id already stored is updated, not
                    // inserted again.
                    if (SessionManager.getDataManager().getVideoDao().findById(item.getVideoId()).size() == 0) {
                        SessionManager.getDataManager().getVideoDao().insert(item);
                    }
                    else {
                        SessionManager.getDataManager().getVideoDao().update(item);
                    }
                }

                // The flag key is per user, e.g. userId "42" gives "42_NEW_VIDEO_RESOURCE"; it is
                // cleared only after every record has been stored.
                SessionManager.getSharedPrefs(ExpertVideosActivity.this).edit().
                        putBoolean(
                                SessionManager.userId + "_NEW_VIDEO_RESOURCE",
                                false).apply();

                // The list is rebuilt from the DAO, so rows stored by earlier runs still appear
                // alongside the new ones.
                refreshLocalData();
            }
            catch (Exception e) {
                // A DAO or preferences failure skips the refresh, leaving the previous list on
                // screen.
                logger.error("Exception", e);
            }
        }
    };

    /**
     * Logs an analytics event keyed by the video id, then opens the player with the video URL as
     * the intent data; isQuestioning is true from the row's question button and false from a plain
     * row tap.
     */
    private void playVideo(ContactRecord item, boolean isQuestioning) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("视频id", item.getVideoId());
            EventTracker.getInstance().trackEventWithParams(this, "专家直播-视频播放页", jsonObject);

            logger.debug("Video url is {}.", item.getVideoUrl());
            Intent intent = new Intent(this, SwitchScreenPlayerActivity.class);
            // doctor_info joins name and title with two spaces, and doctorAndHospitalId joins the
            // ids with "_", e.g. doctor "7" and hospital "3" give "7_3".
            intent.setData(Uri.parse(item.getVideoUrl()))
                    .putExtra("content_id", "demo_user")
                    .putExtra("content_type", Util.TYPE_OTHER)
                    .putExtra("provider", "demo_user")
                    .putExtra("id", item.getVideoId())
                    .putExtra("name", item.getName())
                    .putExtra("doctor_info", item.getDoctorName() + "  " + item.getDoctorTitle())
                    .putExtra("time", item.getCreateTime())
                    .putExtra("number", item.getReadCount())
                    .putExtra("doctorAndHospitalId", item.getDoctorId() + "_" + item.getHospitalId())
                    .putExtra("question", isQuestioning);
            startActivity(intent);
        }
        catch (Exception e) {
            // A failure while building the event JSON lands here, so the player is not started.
            logger.error("Exception", e);
        }
    }

    /**
     * Runs on the loader's worker thread. A null array returns before posting, so no DAO write or
     * refresh follows; an empty array still posts and refreshes.
     */
    private void parseVideos(JSONArray videoArray) throws Exception {
        logger.debug("Parse videos.");
        if (videoArray == null) {
            logger.debug("Videos array is null.");
            return;
        }

        if (videos == null) {
            videos = new ArrayList<>();
        }

        for (int i = 0; i < videoArray.length(); i++) {
            // optJSONObject yields null for non-object entries, which are skipped.
            JSONObject videoObject = videoArray.optJSONObject(i);
            if (videoObject != null) {
                // getJSONObject throws if "doctor" or its "hospital" is missing, aborting the
                // whole parse; the caller then sends 1002 and nothing is posted to refreshHandler.
                JSONObject doctorObject = videoObject.getJSONObject("doctor");
                JSONObject hospitalObject = doctorObject.getJSONObject("hospital");

                ContactRecord item = new ContactRecord();
                // depts keeps the raw "depts" JSON text.
                item.setVideoId(videoObject.optString("id")).
                        setName(videoObject.optString("name")).
                        setVideoUrl(videoObject.optString("rsurl")).
                        setCreateTime(videoObject.optLong("createTime")).
                        setIconUrl(videoObject.optString("iconurl")).
                        setReadCount(videoObject.optInt("readCount")).
                        setDoctorId(doctorObject.optString("id")).
                        setDoctorName(doctorObject.optString("name")).
                        setDoctorIcon(doctorObject.optString("iconurl")).
                        setDoctorTitle(doctorObject.optString("title")).
                        setHospitalId(hospitalObject.optString("id")).
                        setHospitalName(hospitalObject.optString("name")).
                        setDepts(doctorObject.optString("depts")).
                        setDoctorPhone(doctorObject.optString("phone")).
                        setShareUrl(videoObject.optString("shareUrl"));

                videos.add(item);
            }
        }

        // Hands off to the main thread, where records are stored and the view refreshed.
        refreshHandler.sendEmptyMessage(0);
    }

    /**
     * Runs the blocking HTTP request on a new thread. The outcome reaches the UI either through
     * parseVideos and refreshHandler, or as message 2007 or 1002 sent to the inherited
     * messageHandler.
     */
    private void loadExpertVideos() {
        logger.debug("Get expert videos.");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                JSONObject jsonObject = HttpRequester.requestJson(ExpertVideosActivity.this,
                        "get", "https://api.doctorapp.example/app/video/list", params, messageHandler);
                // A null response sends nothing here; the list keeps showing stored rows.
                if (jsonObject != null) {
                    try {
                        int code = jsonObject.getInt("code");
                        logger.debug("Get expert result code is {}.", code);
                        // Only code 0 is parsed; any other code sends 2007 without touching stored
                        // data.
                        if (code == 0) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            if (dataObject != null) {
                                videoCount = dataObject.optInt("videoCount");
                                parseVideos(dataObject.optJSONArray("videos"));
                            }
                        }
                        else {
                            messageHandler.sendEmptyMessage(2007);
                        }
                    }
                    catch (Exception e) {
                        logger.error("Get expert JSON error.", e);
                        messageHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Keeps its own list, which refreshLocalData clears and refills; its indices start at 0 and do
     * not count the ListView header.
     */
    private class ContentListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<ContactRecord> videoList;

        public ContentListAdapter() {
            super();
            inflater = getLayoutInflater();
            videoList = new ArrayList<>();
        }

        public ContactRecord getVideo(int index) {
            return videoList.get(index);
        }

        public void clear() {
            videoList.clear();
        }

        public void addVideo(ContactRecord entity) {
            videoList.add(entity);
        }

        @Override
        public int getCount() {
            return videoList.size();
        }

        @Override
        public Object getItem(int position) {
            return videoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids carry no link to the video id.
            return position;
        }

        /**
         * Glide caches both source and transformed images on disk; the listener only logs and
         * returns false, so Glide still sets the result or error on the view as usual.
         */
        private void loadIcon(ImageView view, String url) {
            logger.debug("Load icon url is {}.", url);
            try {
                Glide.with(ExpertVideosActivity.this).load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                logger.error("Glide load error.", e);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                logger.debug("Glide load success.");
                                return false;
                            }
                        })
                        .into(view);
            }
            catch (Exception e) {
                e.printStackTrace();
                logger.error("Exception", e);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one, so the findViewById lookups run once per
            // inflated row and are read back from the tag afterwards.
            ViewHolder holder = null;

            // General ListView optimization code.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ml_videos_item, null);
                holder = new ViewHolder();
                holder.videoLayout = (RelativeLayout) convertView.findViewById(R.id.rlVideo);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.imgVideos);
                holder.nameText = (TextView) convertView.findViewById(R.id.txtVideoName);
                holder.numbersText = (TextView) convertView.findViewById(R.id.txtVideoNumbers);
                holder.timeText = (TextView) convertView.findViewById(R.id.txtVideoTime);

                holder.doctorLayout = (RelativeLayout) convertView.findViewById(R.id.rlDoctorItem);
                holder.doctorAvatar = (CircleImageView) convertView.findViewById(R.id.doctor);
                holder.doctorNameText = (TextView) convertView.findViewById(R.id.txtName);
                holder.doctorTitleText = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.doctorInfoText = (TextView) convertView.findViewById(R.id.txtInfo);
                holder.questionButton = convertView.findViewById(R.id.video_item_question);
                holder.shareButton = convertView.findViewById(R.id.video_item_share);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ContactRecord video = videoList.get(position);
            holder.nameText.setText(video.getName());
            holder.numbersText.setText("" + Utils2.formatWanCount(video.getReadCount()));
            String timeStr = Utils2.formatDate(video.getCreateTime());
            // Keeps the text after the first '-', so "A-B-C" becomes "B-C"; with no '-' indexOf
            // gives -1 and the whole string is kept.
            holder.timeText.setText("" + timeStr.substring(timeStr.indexOf("-") + 1));
            loadIcon(holder.thumbnail, video.getIconUrl());

            holder.doctorLayout.setVisibility(View.VISIBLE);
            holder.doctorNameText.setText(video.getDoctorName());
            holder.doctorTitleText.setText(video.getDoctorTitle());

            String info = "";
            // depts holds the doctor's "depts" array as JSON text. Department names are joined with
            // "、", so two departments A and B give "A、B".
            if (video.getDepts().length() > 0) {
                try {
                    // Malformed depts text throws before any name is added, so info stays empty
                    // and only the hospital name is shown.
                    JSONArray jsonArray = new JSONArray(video.getDepts());
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            if (jsonObject != null) {
                                info = info + jsonObject.optString("name") + "、";
                            }
                        }
                    }
                    // Drop the trailing separator
                    if (info.length() > 0) {
                        info = info.substring(0, info.length() - 1);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            holder.doctorInfoText.setText(info + "  " + video.getHospitalName());

            // Without an avatar URL the view gets the doctor's name via setCustomName and the
            // default head drawable instead of a Glide load.
            if (video.getDoctorIcon() != null && video.getDoctorIcon().length() != 0) {
                loadIcon(holder.doctorAvatar, video.getDoctorIcon());
            }
            else {
                holder.doctorAvatar.setCustomName(video.getDoctorName(), video.getDoctorIcon());
                try {
                    holder.doctorAvatar.setImageResource(R.drawable.head);
                }
                catch (Exception e) {
                    logger.error("Exception", e);
                }
            }

            // Listeners are set on every getView because recycled rows must point at the current
            // position's record, not the one they were first built for.
            holder.questionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideo(video, true);
                }
            });
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), WXShareActivity.class);
                    // The whole record travels as an extra for the share screen to read.
                    intent.putExtra("video_entity", video);
                    getActivity().startActivity(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * Caches a row's child views, stored as the row's tag in getView.
     */
    static class ViewHolder {
        RelativeLayout videoLayout;
        ImageView thumbnail;
        TextView nameText;
        TextView numbersText;
        TextView timeText;

        RelativeLayout doctorLayout;
        CircleImageView doctorAvatar;
        TextView doctorNameText;
        TextView doctorTitleText;
        TextView doctorInfoText;
        View questionButton;
        View shareButton;
    }

    /**
     * Called on the main thread from refreshHandler, onResume and the broadcast receiver, since it
     * updates views directly.
     */
    private void refreshLocalData() {
        logger.debug("Refresh local data.");

        try {
            // 显示未读消息;
            List qAndA = SessionManager.getDataManager().getPushNotifyDao().queryByType("MEDIAS_QANDA");
            qAndA.addAll(SessionManager.getDataManager().getPushNotifyDao().queryByType("MEDIAS_NEW_ARRIVAL"));
            if (qAndA.size() > 0) {
                newMessageLayout.setVisibility(View.VISIBLE);
                msgNotifyText.setText(String.format(getString(R.string.title_message_count), qAndA.size()) + " > ");
            }
            else {
                newMessageLayout.setVisibility(View.GONE);
            }

            List<ContactRecord> allVideos = SessionManager.getDataManager().getVideoDao().findAll();
            // The count shown comes from stored rows, not from the server's reported total.
            videoCount = allVideos.size();
            // With no stored rows the list is hidden and the empty-state layout shown; the title
            // then carries no count.
            if (videoCount > 0) {
                videosLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                videosCountText.setText(getString(R.string.title_all_videos) + " (" + videoCount + ")");
            }
            else {
                videosLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                videosCountText.setText(getString(R.string.title_all_videos));
            }

            // Cleared and refilled from scratch each call, so repeated refreshes never duplicate
            // rows; notifyDataSetChanged must follow for the ListView to redraw.
            adapter.clear();
            for (ContactRecord item: allVideos) {
                adapter.addVideo(item);
            }
            adapter.notifyDataSetChanged();
        }
        catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_discovery_expert_videos;
    }

    @Override
    protected Activity getActivity() {
        return ExpertVideosActivity.this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void releaseResources() {
        videosCountText = null;
        if (videosLayout != null) {
            videosLayout.removeAllViews();
            videosLayout = null;
        }

        listView = null;
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }

        if (videos != null) {
            videos.clear();
            videos = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBackButton();
        super.setActionBarTitle(getString(R.string.title_doctor_play));

        // Inflated with no parent, the header holds the message banner text and scrolls with the
        // list.
        View topView = getLayoutInflater().inflate(R.layout.ml_discovery_expert_videos_title, null);

        adapter = new ContentListAdapter();
        listView = (ListView) findViewById(R.id.lstItem);
        // The header is added before setAdapter, which older Android releases require.
        listView.addHeaderView(topView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so rows are shifted by one to index the adapter, e.g.
                // tap position 3 plays adapter item 2.
                if (position != 0) {
                    logger.debug("On click item position is {}.", position - 1);
                    ContactRecord video = adapter.getVideo(position - 1);
                    playVideo(video, false);
                }
            }
        });

        newMessageLayout = (LinearLayout) findViewById(R.id.llNewMessage);
        msgNotifyText = (TextView) topView.findViewById(R.id.txtMsgNotify);
        msgNotifyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug("On click new video message notify.");
                Bundle bundle = new Bundle();
                // Opens the notification screen filtered to MEDIAS_QANDA, with an empty
                // SEND_OBJECT.
                bundle.putString("type", "MEDIAS_QANDA");
                bundle.putString("SEND_OBJECT", "");
                Intent intent = new Intent(getActivity(), MessageNotifyActivity.class);
                intent.putExtra("data", bundle);
                startActivity(intent);
            }
        });

        videosCountText = (TextView) findViewById(R.id.txtVideos);
        videosLayout = (LinearLayout) findViewById(R.id.llVideos);

        // The fetch starts here, while onResume shows already stored rows before the request
        // finishes.
        loadExpertVideos();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("new_message_notify");
        registerReceiver(messageReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again whenever the user returns, e.g. from the player or the
        // notification screen, refreshing the unread count and the stored list.
        refreshLocalData();
    }
}
