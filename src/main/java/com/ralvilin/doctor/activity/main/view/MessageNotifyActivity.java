/*
 * Shows the stored push notifications picked by the "type" and "SEND_OBJECT" values in the
 * launching intent's "data" bundle, and opens a matching screen when a row is tapped. onCreate
 * reads those values, fills the adapter through refreshMessages, registers a receiver so
 * "new_message_notify" broadcasts reload the list, and then calls markNoticesRead to report reads
 * to the server. refreshMessages runs again on every onResume, each time replacing the adapter's
 * rows with a fresh query of the push-notification DAO. onDestroy purges deleted-consultation rows
 * for the invited view and unregisters the receiver registered in onCreate.
 */
package com.ralvilin.doctor.activity.main.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer.util.Util;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.ai.MessagesUrlActivity;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.conversation.message.NotificationHelper;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.discovery.view.QuestionListActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.activity.video_player.SwitchScreenPlayerActivity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.ParamsBuilder;
import com.ralvilin.doctor.utils.TimeFormatter;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.utils.http.ErrorResponseCallback;
import com.ralvilin.doctor.utils.http.HttpClient2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageNotifyActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(MessageNotifyActivity.class);

    private ListView listView;
    private NotifyAdapter adapter;
    /**
     * Both fields stay null when the activity is started without a "data" bundle; refreshMessages
     * then finds no matching type and leaves the list and title untouched.
     */
    private String sendObject;
    private String type;

    /**
     * Registered in onCreate and unregistered in onDestroy; broadcasts with any other action are
     * ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());
            if(intent.getAction().equals("new_message_notify")) {
                refreshMessages();
            }
        }
    };

    @Override
    protected void releaseResources() {

    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Does nothing unless the session's check status is "PASS_CHECK". The two branches test
     * different values of type, so at most one report request is sent per call.
     */
    private void markNoticesRead() {
        if("PASS_CHECK".equals(SessionManager.checkStatus)){
            if ("MEDIAS_QANDA".equals(type)) {
                // requestJson hands back the parsed JSON directly, so the request runs inside this
                // Runnable on a new thread instead of the UI thread.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> params = new HashMap<>();
                        params.put("type", "RESOURCE_NOTICES");
                        JSONObject jsonObject = HttpRequester.requestJson(MessageNotifyActivity.this, "get", "https://api.example/app/consultation/push-notice", params, messageHandler);
                        if (jsonObject != null) {
                            try {
                                int code = jsonObject.getInt("code");
                                logger.debug("Get notify message code is {}.", code);
                                // A response code of 0 counts as success; only then is every local
                                // MEDIAS_NEW_ARRIVAL entry set to state 1 and saved one at a time.
                                // The shown list is not refreshed here, so the change appears on
                                // the next refreshMessages.
                                if (code == 0) {
                                    List<PushNotify> notifies = SessionManager.getDataManager().getPushNotifyDao().queryByType("MEDIAS_NEW_ARRIVAL");
                                    if (notifies.size() > 0) {
                                        for (PushNotify n : notifies) {
                                            n.state = 1;
                                            SessionManager.getDataManager().getPushNotifyDao().update(n);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                logger.error("JSONException", e);
                            }
                        }


                    }
                };
                new Thread(task).start();
            }

            // Invited-consultation notices go through HttpClient2 with a callback that only logs
            // success; a failed report leaves nothing changed locally.
            if ("CONSULTATION".equals(type) && "INVITED".equals(sendObject)) {
                ParamsBuilder params = new ParamsBuilder();
                params.put("type", "CONSULTATION_NOTICES");
                HttpClient2.request(this, "https://api.example/app/consultation/push-notice", params.getParams(), new ErrorResponseCallback(this) {
                    @Override
                    public void onSuccess() {
                        logger.debug("受邀会诊的不可点击item上报已读成功");
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the list from the local DAO and sets the title to the row count. CONSULTATION rows
     * are looked up by send object; MEDIAS_QANDA rows are those of type MEDIAS_QANDA followed by
     * those of type MEDIAS_NEW_ARRIVAL, so 3 question notices and 2 new-arrival notices give 5
     * rows and a title count of 5. Any other type leaves items null and changes nothing.
     * Exceptions are logged and swallowed.
     */
    private void refreshMessages() {
        // refreshMessages can be reached from the receiver or onResume, and the adapter only
        // exists once onCreate has built it.
        if(adapter != null) {
            logger.debug("Refresh message data.");
            List<PushNotify> items = null;
            try {
                if ("CONSULTATION".equals(type)) {
                    logger.debug("Refresh data.Send object is {}.", sendObject);
                    items = SessionManager.getDataManager().getPushNotifyDao().queryBySendObject(sendObject);
                } else if ("MEDIAS_QANDA".equals(type)) {
                    logger.debug("Refresh data.Type is {}.", type);
                    items = SessionManager.getDataManager().getPushNotifyDao().queryByType("MEDIAS_QANDA");
                    items.addAll(SessionManager.getDataManager().getPushNotifyDao().queryByType("MEDIAS_NEW_ARRIVAL"));
                }
                if (items != null) {
                    super.setActionBarTitle(String.format(getString(R.string.title_message_count), items.size()));
                    // clear and add only change the backing list; notifyDataSetChanged after the
                    // loop is what redraws the ListView.
                    adapter.clear();
                    for (PushNotify notify : items) {
                        adapter.add(notify);
                    }
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                logger.error("Exception", ex);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();

        adapter = new NotifyAdapter();

        listView = (ListView) this.findViewById(R.id.lstItem);
        listView.setAdapter(adapter);

        // Chooses the target screen by notify.type; the position indexes the adapter's current
        // list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                logger.debug("Item click.Position is {}.", position);

                PushNotify notify = adapter.getNotify(position);
                if ("IM_NEW_MESSAGE".equals(notify.type)) {
                    Bundle data = new Bundle();
                    data.putString("id", notify.msgId);

                    Intent intent = new Intent(MessageNotifyActivity.this, ConsultationChatInfoActivity.class);
                    intent.putExtra("data", data);
                    MessageNotifyActivity.this.startActivity(intent);
                } else if ("AI_SCREEING_NOTICE".equals(notify.type)) {
                    Bundle data = new Bundle();
                    data.putString("url", notify.aiUrl);

                    Intent intent = new Intent(MessageNotifyActivity.this, MessagesUrlActivity.class);
                    intent.putExtra("data", data);
                    MessageNotifyActivity.this.startActivity(intent);

                    NotificationHelper.getInstance().cancel(notify.pushId);
                    List<PushNotify> pushNotifys = SessionManager.getDataManager().getPushNotifyDao().queryByPushId(notify.pushId);
                    if (pushNotifys.size() > 0) {
                        for (PushNotify n : pushNotifys) {
                            n.state = 1;
                            SessionManager.getDataManager().getPushNotifyDao().update(n);
                        }
                    }
                } else if ("MEDIAS_QANDA".equals(notify.type)) {
                    Bundle data = new Bundle();
                    data.putString("rsid", "");
                    data.putString("questionId", notify.msgId);
                    data.putString("questionPersonId", "");
                    data.putString("doctorAndHospitalId", "");
                    data.putBoolean("isJumpVideo", true);

                    Intent intent = new Intent(MessageNotifyActivity.this, QuestionListActivity.class);
                    intent.putExtra("data", data);
                    MessageNotifyActivity.this.startActivity(intent);

                } else if ("MEDIAS_NEW_ARRIVAL".equals(notify.type)) {
                    // Needs the logged-in doctor's profile for doctorAndHospitalId; with no
                    // profile the tap does nothing.
                    DoctorInfo doctor = SessionManager.getUserProfile(MessageNotifyActivity.this);
                    if (doctor != null) {
                        Intent intent = new Intent(MessageNotifyActivity.this, SwitchScreenPlayerActivity.class);
                        intent.setData(null)
                                .putExtra("content_id", "demo_provider").putExtra("content_type", Util.TYPE_OTHER)
                                .putExtra("provider", "demo_provider").putExtra("id", notify.msgId)
                                .putExtra("doctorAndHospitalId", doctor.getDoctorId());
                        MessageNotifyActivity.this.startActivity(intent);
                    }
                } else if ("DELETE_CONSULTATION".equals(notify.type)) {
                    // Deleted consultations are not opened
                } else {
                    // Every type not matched above, including unknown ones, opens the consultation
                    // chat info screen just like IM_NEW_MESSAGE.
                    Bundle data = new Bundle();
                    data.putString("id", notify.msgId);

                    Intent intent = new Intent(MessageNotifyActivity.this, ConsultationChatInfoActivity.class);
                    intent.putExtra("data", data);
                    MessageNotifyActivity.this.startActivity(intent);
                }
            }
        });

        // The list is first filled here and again by onResume, so the first display queries the
        // DAO twice.
        Bundle data = this.getIntent().getBundleExtra("data");
        if(data != null) {
            sendObject = data.getString("SEND_OBJECT");
            type = data.getString("type");

            refreshMessages();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("new_message_notify");

        this.registerReceiver(receiver, filter);

        // Runs after the first refresh, so read states changed by this call are shown only after a
        // later refresh.
        markNoticesRead();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_main_new_msg_notify;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // For the invited consultation view, every DELETE_CONSULTATION row currently in the
        // adapter is deleted from local storage by msgId when the screen closes, so it is not
        // listed again.
        if ("CONSULTATION".equals(type) && "INVITED".equals(sendObject)) {
            for (int i = 0; i < adapter.getCount(); i++) {
                PushNotify notify = adapter.getNotify(i);
                if ("DELETE_CONSULTATION".equals(notify.type)) {
                    SessionManager.getDataManager().getPushNotifyDao().deleteByMsgId(notify.msgId);
                }
            }
        }

        // Pairs with registerReceiver in onCreate; a second unregister of the same receiver would
        // throw.
        this.unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshMessages();
    }

    /**
     * Backs the ListView with an in-memory list that refreshMessages replaces wholesale. clear and
     * add do not notify the view themselves, so callers must call notifyDataSetChanged afterwards.
     */
    private class NotifyAdapter extends BaseAdapter {
        private ArrayList<PushNotify> items = new ArrayList<>();
        private LayoutInflater inflater;

        public NotifyAdapter() {
            inflater = MessageNotifyActivity.this.getLayoutInflater();
        }

        PushNotify getNotify(int position) {
            return items.get(position);
        }

        void clear() {
            items.clear();
        }

        void add(PushNotify n) {
            items.add(n);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id; ids are not stable across refreshes.
            return position;
        }

        /**
         * A null or empty url shows the bundled head drawable; otherwise Glide loads the url with
         * disk caching of all variants. Both listener callbacks only log and return false, so
         * Glide still applies the loaded image itself. Exceptions are logged, leaving whatever
         * image the view already had.
         */
        private void loadIcon(ImageView icon, String url) {
            try {
                logger.debug("Load icon url is {}.", url);
                if (url == null || url.length() == 0) {
                    icon.setImageResource(R.drawable.head);
                } else {
                    Glide.with(MessageNotifyActivity.this)
                            .load(url)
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
                            .into(icon);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.error("Exception", ex);
            }
        }

        /**
         * Rows are reused: a new row is inflated and its child views cached in a ViewHolder tag
         * only when convertView is null, otherwise the cached holder is read back from the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // Inflated without a parent, so layout parameters from the item layout's root are
                // not applied against the ListView.
                convertView = inflater.inflate(R.layout.ml_main_new_msg_notify_item, null);

                holder = new ViewHolder();
                holder.avatar = (CircleImageView) convertView.findViewById(R.id.doctor);
                holder.time = (TextView) convertView.findViewById(R.id.txtTime);
                holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.subTitle = (TextView) convertView.findViewById(R.id.txtSubTitle);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PushNotify notify = items.get(position);

            holder.title.setText(notify.itemTitle);
            holder.subTitle.setText(notify.message);
            holder.time.setText(TimeFormatter.formatRelativeDate(MessageNotifyActivity.this, notify.time));
            // The avatar's custom name is the part of itemTitle before its first space, so
            // "Cardiology Team" gives "Cardiology"; a title with no space, or null, is passed
            // whole.
            if (notify.itemTitle != null && notify.itemTitle.contains(" ")) {
                holder.avatar.setCustomName(notify.itemTitle.substring(0, notify.itemTitle.indexOf(" ")), notify.iconUrl);
            } else {
                holder.avatar.setCustomName(notify.itemTitle, notify.iconUrl);
            }

            // Called for every bound row, recycled ones included, so a reused row gets this row's
            // icon rather than keeping the previous one.
            loadIcon(holder.avatar, notify.iconUrl);
            return convertView;
        }
    }

    /**
     * Holds the four child views found once per inflated row and stored as that row's tag.
     */
    static class ViewHolder {
        CircleImageView avatar;
        TextView time;
        TextView title;
        TextView subTitle;
    }
}
