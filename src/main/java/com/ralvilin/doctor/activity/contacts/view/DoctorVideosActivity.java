/*
 * Shows a doctor's videos in a list that is filled from a local store and refreshed from the
 * server in the background. onCreate reads the doctor, hospital and contact name from the "data"
 * bundle, builds the list with a header and starts loadVideos, and onResume fills the list from
 * stored rows. The worker thread fetches the server list and hands it to parseVideos, which turns
 * each entry into a ContactRecord, rewrites the doctor's stored rows and posts to handler. The
 * handler's refreshList then reloads the rows for that doctor and hospital into VideoAdapter.
 * Tapping a row opens the player activity, with that video's fields passed as extras.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.app.Activity;
import android.content.Intent;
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
import com.ralvilin.doctor.activity.video_player.SwitchScreenPlayerActivity;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoctorVideosActivity extends BaseActivity
{
	private static Logger logger	= LoggerFactory
			                                .getLogger(DoctorVideosActivity.class);

	/**
	 * Holds one row's child views in the row's tag, so getView can skip the findViewById lookups
	 * when it is handed a recycled convertView.
	 */
	static class ViewHolder
	{
		RelativeLayout	layout;
		ImageView		icon;
		TextView		nameView;
		TextView		numberView;
		TextView		timeView;
	}

	/**
	 * Backs the ListView with videoList, which refreshList clears and refills. Positions here are
	 * list indexes and do not count the header row that the ListView adds.
	 */
	private class VideoAdapter extends BaseAdapter
	{
		private ArrayList<ContactRecord>	videoList	= new ArrayList<ContactRecord>();
		private LayoutInflater				inflater	= getLayoutInflater();

		@Override
		public int getCount()
		{
			return videoList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return videoList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		public ContactRecord getVideo(int index)
		{
			return videoList.get(index);
		}

		public void clearVideos()
		{
			videoList.clear();
		}

		public void addVideo(final ContactRecord video)
		{
			videoList.add(video);
		}

		/**
		 * Starts an asynchronous Glide load of url into iview and caches images on disk. The
		 * listener only logs, and because both callbacks return false, Glide still sets the image
		 * or the error state on the view itself.
		 */
		private void loadIcon(ImageView iview, final String url)
		{
			logger.debug("Load icon url is {}.", url);

			try {
				Glide
						.with(DoctorVideosActivity.this)
						.load(url)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.listener(
								new RequestListener<String, GlideDrawable>() {
									@Override
									public boolean onResourceReady(
											GlideDrawable resource,
											String model,
											Target<GlideDrawable> target,
											boolean isFromMemoryCache,
											boolean isFirstResource)
									{
										logger.debug("Glide load success.");
										return false;
									}

									@Override
									public boolean onException(Exception e,
											String model,
											Target<GlideDrawable> target,
											boolean isFirstResource)
									{
										logger.error("Glide load error.", e);
										return false;
									}
								}).into(iview);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Exception", e);
			}
		}

		/**
		 * Reuses convertView when one is given, or else inflates a new row and attaches a new
		 * ViewHolder, then binds the record at position. The icon load restarts on every bind, so
		 * a recycled row gets its new url.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			ViewHolder holder = null;

			if (convertView == null) {
				view = inflater.inflate(R.layout.ml_videos_item, null);

				holder = new ViewHolder();

				holder.layout = (RelativeLayout) view
						.findViewById(R.id.rlVideo);
				holder.icon = (ImageView) view.findViewById(R.id.imgVideos);
				holder.nameView = (TextView) view
						.findViewById(R.id.txtVideoName);
				holder.numberView = (TextView) view
						.findViewById(R.id.txtVideoNumbers);
				holder.timeView = (TextView) view
						.findViewById(R.id.txtVideoTime);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			ContactRecord video = videoList.get(position);

			holder.nameView.setText(video.getName());
			holder.numberView.setText(""
					+ Utils2.formatWanCount(video.getReadCount()));

			// Only the part after the first '-' of the formatted stamp is shown, so "A-B-C"
			// becomes "B-C". With no '-', indexOf gives -1, the substring starts at 0 and the
			// whole stamp is kept.
			String stamp = Utils2.formatDate(video.getCreateTime());
			holder.timeView
					.setText("" + stamp.substring(stamp.indexOf("-") + 1));
			loadIcon(holder.icon, video.getIconUrl());

			return view;
		}
	}

	private TextView	countView;
	private ListView	listView;
	private VideoAdapter adapter;

	private String		hospitalId;
	private String		doctorId;
	/**
	 * Set from the server's videoCount, then overwritten by refreshList with the number of stored
	 * rows, which is what the label shows.
	 */
	private int			videoCount;
	/**
	 * parseVideos creates this list on first use and appends to it. releaseResources empties it.
	 */
	private List<ContactRecord>	videos;
	/**
	 * The value "MEC_SELF" picks the own-videos title and count text instead of the other-person
	 * versions.
	 */
	private String contactName;
	/**
	 * Built with the no-argument constructor while the activity is being created, so it is bound
	 * to the main looper. refreshList therefore runs there and not on the worker thread that posts
	 * to it. The message code is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			logger.debug("Handler refresh.");

			refreshList();
		}
	};

	/**
	 * Runs on the worker thread. A null array returns before any storage change, and no refresh is
	 * posted. A missing "doctor" or "hospital" object makes getJSONObject throw, which stops the
	 * parse before storage is touched. Missing scalar fields fall back to "" or 0.
	 */
	private void parseVideos(JSONArray videoArray) throws JSONException
	{
		logger.debug("Parse videos.");
		if (videoArray == null) {
			logger.debug("Videos array is null.");
			return;
		}

		if (videos == null) {
			videos = new ArrayList<ContactRecord>();
		}

		int index;
		JSONObject videoObj, doctorObj, hospitalObj;

		for (index = 0; index < videoArray.length(); index++) {
			videoObj = videoArray.optJSONObject(index);
			if (videoObj == null)
				continue;

			doctorObj = videoObj.getJSONObject("doctor");
			hospitalObj = doctorObj.getJSONObject("hospital");

			ContactRecord video = new ContactRecord();

			video
					.setVideoId(videoObj.optString("id"))
					.setName(videoObj.optString("name"))
					.setVideoUrl(videoObj.optString("rsurl"))
					.setCreateTime(videoObj.optLong("createTime"))
					.setIconUrl(videoObj.optString("iconurl"))
					.setReadCount(videoObj.optInt("readCount"))
					.setDoctorId(doctorObj.optString("id"))
					.setDoctorName(doctorObj.optString("name"))
					.setDoctorIcon(doctorObj.optString("iconurl"))
					.setDoctorTitle(doctorObj.optString("title"))
					.setHospitalId(hospitalObj.optString("id"))
					.setHospitalName(hospitalObj.optString("name"))
					.setDepts(doctorObj.optString("depts"))
					.setDoctorPhone(doctorObj.optString("phone"));

			videos.add(video);
		}

		// This doctor's stored rows are deleted before the whole list is written back, so videos
		// the server no longer returns drop out of the store.
		SessionManager.getDataManager().getVideoDao()
				.deleteByDoctorId(doctorId);

		// Insert new videos, update the ones already stored
		for (ContactRecord v : videos) {
			if (SessionManager.getDataManager().getVideoDao()
					.findById(v.getVideoId()).size() == 0) {
				SessionManager.getDataManager().getVideoDao().insert(v);
			} else {
				SessionManager.getDataManager().getVideoDao()
						.update(v);
			}
		}

		// Posted only after all storage writes are done, so refreshList reads the finished state.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Runs the request on a new thread. Code 0 with a "data" object goes on to parseVideos. Any
	 * other code sends 2007 to messageHandler, and a JSON error sends 1002. A null result sends
	 * nothing from here.
	 */
	private void loadVideos()
	{
		logger.debug("Get doctor videos.");

		final Runnable worker = new Runnable() {
			@Override
			public void run()
			{
				JSONObject result, dataObj;

				Map<String, String> args = new HashMap<String, String>();

				args.put("hid", hospitalId);
				args.put("doctorId", doctorId);

				result = HttpRequester.requestJson(DoctorVideosActivity.this,
						"get", "https://api.example/app/video/list",
						args, messageHandler);

				if (result != null) {
					try {
						int code = result.getInt("code");

						logger.debug("Get doctor result code is {}.", code);

						if (code == 0) {
							dataObj = result.optJSONObject("data");
							if (dataObj != null) {
								videoCount = dataObj.optInt("videoCount");
								parseVideos(dataObj.optJSONArray("videos"));
							}
						} else {
							messageHandler
									.sendEmptyMessage(2007);
						}
					} catch (JSONException e) {
						logger.error("Get doctor JSON error.", e);
						messageHandler
								.sendEmptyMessage(1002);
					}
				}
			}
		};

		new Thread(worker).start();
	}

	/**
	 * Reads the stored rows for the current doctor and hospital, sets the count label and replaces
	 * the adapter's contents. Any exception is logged and the list is left as it was.
	 */
	private void refreshList()
	{
		try {
			List<ContactRecord> videos = SessionManager.getDataManager()
					.getVideoDao().findByDoctorAndHospital(doctorId,this.hospitalId);

			videoCount = videos.size();

			if ("MEC_SELF".equals(this.contactName)){
				this.countView.setText(getString(R.string.txt_wo_videos)
						+ " (" + videoCount + ")");}
			else
				this.countView.setText(getString(R.string.txt_ta_videos)
						+ " (" + videoCount + ")");
			adapter.clearVideos();

			for (ContactRecord video : videos) {
				adapter.addVideo(video);
			}

			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			logger.error("Exception", e);
		}
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.ml_contact_doctor_page_videos;
	}

	@Override
	protected Activity getActivity()
	{
		return this;
	}

	@Override
	protected Logger getLogger()
	{
		return logger;
	}

	/**
	 * Drops the view references and empties both the adapter and the parsed list.
	 */
	@Override
	protected void releaseResources()
	{
		countView = null;
		listView = null;

		if (null != adapter) {
			adapter.clearVideos();
			adapter = null;
		}

		if (null != videos) {
			videos.clear();
			videos = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initBackButton();

		View header = getLayoutInflater().inflate(
				R.layout.ml_contact_doctor_page_videos_title, null);

		// When the bundle is missing, contactName, doctorId and hospitalId stay null and no title
		// is set here.
		Bundle data = getIntent().getBundleExtra("data");

		if (data != null) {
			contactName = data.getString("name");
			if ("MEC_SELF".equals(contactName))
				super.setActionBarTitle(getString(R.string.title_self_videos));
			else
				super.setActionBarTitle(String.format(
						getString(R.string.title_other_videos), contactName));
			doctorId = data.getString("id");
			hospitalId = data.getString("hospitalId");
		}

		adapter = new VideoAdapter();
		listView = (ListView) findViewById(R.id.lstItem);
		listView.addHeaderView(header); // add a header view
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Position 0 is the header view
				if (position == 0)
					return;

				// Click positions include the header, so position 3 maps to adapter index 2.
				int index = position - 1;

				logger.debug("On click item position is {}.", index);

				ContactRecord video = adapter.getVideo(index);

				logger.debug("Video url is {}.", video.getVideoUrl());

				Intent intent = new Intent(DoctorVideosActivity.this,
						SwitchScreenPlayerActivity.class);

				// The video url becomes the intent data. The extras carry the name, a doctor line,
				// the creation time, the read count and a "doctorId_hospitalId" key.
				intent.setData(Uri.parse(video.getVideoUrl()));
				intent.putExtra("content_id", "demo_user");
				intent.putExtra("content_type", Util.TYPE_OTHER);
				intent.putExtra("provider", "demo_user");
				intent.putExtra("id", video.getVideoId());
				intent.putExtra("name", video.getName());
				intent.putExtra("doctor_info",
						video.getDoctorName() + "  " + video.getDoctorTitle());
				intent.putExtra("time", video.getCreateTime());
				intent.putExtra("number", video.getReadCount());
				intent.putExtra("doctorAndHospitalId", video.getDoctorId() + "_" + video.getHospitalId());

				startActivity(intent);
			}
		});

		countView = (TextView) findViewById(R.id.txtVideos);

		// Started last, after the adapter, listeners and countView exist, because the refresh it
		// posts uses them.
		loadVideos();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Shows whatever is already stored: on first start this happens before the request
		// finishes, and it happens again on each return to this screen.
		refreshList();
	}
}
