/*
 * Shows a consultation's attachments in a RecyclerView as rows of three cells, kept in one flat
 * list where row n uses entries 3n to 3n+2. Binding picks a thumbnail or file-type icon for each
 * entry, a group title from the first cell's label, and a play badge for videos. Tapping a cell
 * opens the video player or the image pager, hands audio to the activity's downloadVoice, or opens
 * a cached office or PDF file. Document cells carry a download control that submits a
 * DownloadManager2 task and listens for progress broadcasts whose action is the file URL. The
 * activity reports local upload progress through startDownload, updateProgress and stopDownload,
 * which update both the item state and the views that bindItem registered in viewsByUrl.
 */
package com.ralvilin.doctor.activity.consultation_info.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer.util.Util;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.check_picture.image_view.AsyncImageLoader;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationOptions;
import com.ralvilin.doctor.activity.consultation_info.view.MediasActivity;
import com.ralvilin.doctor.activity.consultation_info.view.image_view.PhoneImagePagerSingleActivity;
import com.ralvilin.doctor.activity.image_viewer.cache.DownloadManager2;
import com.ralvilin.doctor.activity.image_viewer.cache.DownloadTask;
import com.ralvilin.doctor.activity.video_player.SwitchScreenPlayerActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.ctrl.ProcessImageView;
import com.ralvilin.doctor.ctrl.RoundProgressBar;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The adapter itself is the click listener for every document download container, and onClick
 * reads the item from that container's tag.
 */
public class MediasAdapter extends RecyclerView.Adapter
		implements View.OnClickListener {

	private static final Logger logger = LoggerFactory.getLogger(MediasAdapter.class);

	/**
	 * Flat list of entries, padding entries included. getItemCount divides its size by three and
	 * drops the remainder, so with 7 entries only 2 rows bind and the seventh entry is never
	 * shown.
	 */
	private ArrayList<ConsultationOptions> items;

	private MediasActivity activity;

	private OnItemClickListener itemClickListener;

	private LayoutInflater inflater;

	/**
	 * Maps a local item's content path to the cell last bound for it. Only the local branch of
	 * bindItem fills it, and the three progress methods search its values.
	 */
	private Map<String, ProcessImageView> viewsByUrl;

	public MediasAdapter(MediasActivity activity){
		this.activity = activity;
		items = new ArrayList<>();
		viewsByUrl = new HashMap<>();
		inflater = this.activity.getLayoutInflater();
	}

	/**
	 * Builds parallel arrays for the image pager from entries with non-empty content and converts
	 * the tapped flat index into an index into those arrays. Entries with empty content are
	 * counted per label, because they take list positions but no pager slot.
	 */
	private void openImagePager(int index){
		logger.debug("Begin search index is {}.", index);
		try {
			int CASE_HISTORY_SIZE = 0;
			int LABORATORY_SIZE = 0;
			int IMAGE_SIZE = 0;
			int OTHER = 0;
			int need_delete_CASE_HISTORY_SIZE = 0;
			int need_delete_LABORATORY_SIZE = 0;
			int need_delete_IMAGE_SIZE = 0;
			int need_delete_OTHER = 0;
			List<String> tokens = new ArrayList<>();
			List<String> tn_urls = new ArrayList<>();
			List<String> compress_urls = new ArrayList<>();
			List<String> sizes = new ArrayList<>();
			for (ConsultationOptions options : items) {
				if (options.getContent() != null && options.getContent().length() > 0) {
					tokens.add(TextUtils.isEmpty(options.getContent()) ? "" : options.getContent());
					// Blank thumbnail and compressed URLs fall back to the content URL, so every
					// array has a value at each index.
					tn_urls.add(TextUtils.isEmpty(options.getThumbnailUrl()) ? options.getContent() : options.getThumbnailUrl());
					compress_urls.add(TextUtils.isEmpty(options.getCompressImg()) ? options.getContent() : options.getCompressImg());
					// A blank size becomes "0" so parseLong below accepts it.
					sizes.add(TextUtils.isEmpty(options.getSize()) ? "0" : options.getSize());
					switch(options.getFileLabel()){
						case "CASE_HISTORY":
							CASE_HISTORY_SIZE ++;
							break;
						case "LABORATORY":
							LABORATORY_SIZE ++;
							break;
						case "IMAGE":
							IMAGE_SIZE ++;
							break;
						default:
							OTHER ++;
							break;
					}
				} else {
					switch(options.getFileLabel()){
						case "CASE_HISTORY":
							need_delete_CASE_HISTORY_SIZE ++;
							break;
						case "LABORATORY":
							need_delete_LABORATORY_SIZE ++;
							break;
						case "IMAGE":
							need_delete_IMAGE_SIZE ++;
							break;
						default:
							need_delete_OTHER ++;
							break;
					}
				}
			}
			// All arrays share the length of tokens, so index i describes the same entry in each.
			String[] tokens_s = new String[tokens.size()];
			String[] tn_urls_s = new String[tokens.size()];
			String[] compress_urls_s = new String[tokens.size()];
			boolean[] IMG_HAVE_COMPRESS = new boolean[tokens.size()];
			long[] IMG_SIZE = new long[tokens.size()];
			for(int idx = 0; idx < tokens.size(); idx ++){
				tokens_s[idx] = tokens.get(idx);
				tn_urls_s[idx] = tn_urls.get(idx);
				compress_urls_s[idx] = compress_urls.get(idx);
				// True only when a compressImg was present and differed from the token, because
				// an empty compressImg falls back to the token.
				IMG_HAVE_COMPRESS[idx] = !TextUtils.equals(tokens.get(idx), compress_urls.get(idx));
				// A non-numeric size throws here, and a null fileLabel throws in the switches
				// above. The catch below logs either one and no pager is started.
				IMG_SIZE[idx] = Long.parseLong(sizes.get(idx));
			}
			// Shifts the flat index back by the empty entries of the groups before the tapped one,
			// assuming the order CASE_HISTORY, LABORATORY, IMAGE, then the rest, with each group's
			// empty entries after its filled ones. Example: 2 case-history images and 1 empty
			// entry, then 3 lab images. Tapping the first lab image gives index 3, which is below
			// 2 + 3 + 1 = 6, so it becomes 3 - 1 = 2, its place in tokens. Case-history indices
			// stay unchanged.
			if(index >= CASE_HISTORY_SIZE){
				if(index < CASE_HISTORY_SIZE + LABORATORY_SIZE + need_delete_CASE_HISTORY_SIZE){
					index -= need_delete_CASE_HISTORY_SIZE;
				} else if(index < CASE_HISTORY_SIZE + need_delete_CASE_HISTORY_SIZE + LABORATORY_SIZE + need_delete_LABORATORY_SIZE + IMAGE_SIZE){
					index -= need_delete_CASE_HISTORY_SIZE + need_delete_LABORATORY_SIZE;
				} else {
					// Past the IMAGE group, the empty entries of all three earlier groups are
					// subtracted.
					index -= need_delete_CASE_HISTORY_SIZE + need_delete_LABORATORY_SIZE + need_delete_IMAGE_SIZE;
				}
			}
			Intent intent = new Intent(activity, PhoneImagePagerSingleActivity.class);
			Bundle data = new Bundle();
			data.putStringArray("com.nostra13.example.universalimageloader.IMAGES", tokens_s);
			data.putStringArray("com.nostra13.example.universalimageloader.THUMBNAIL", tn_urls_s);
			data.putStringArray("com.nostra13.example.universalimageloader.COMPRESS", compress_urls_s);
			data.putBooleanArray("com.nostra13.example.universalimageloader.IMG_HAVE_COMPRESS", IMG_HAVE_COMPRESS);
			data.putLongArray("com.nostra13.example.universalimageloader.IMG_SIZE", IMG_SIZE);
			// The per-label counts of filled entries travel with the arrays, and idx is the
			// converted index.
			data.putInt("CASE_HISTORY", CASE_HISTORY_SIZE);
			data.putInt("LABORATORY", LABORATORY_SIZE);
			data.putInt("IMAGE", IMAGE_SIZE);
			data.putInt("OTHER", OTHER);
			data.putInt("idx", index);
			intent.putExtra("data", data);
			activity.startActivity(intent);
		} catch(Exception e) {
			logger.error("Exception", e);
		}
	}

	/**
	 * A null URL shows the placeholder drawable. Otherwise Glide loads into the view with full
	 * disk caching, and both listener methods return false, so Glide still applies its own result
	 * or error to the view.
	 */
	private void loadIcon(ImageView icon, String tokenUrl){
		logger.debug("Load icon url is {}.", tokenUrl);
		try {
			if(tokenUrl == null) {
				icon.setImageResource(R.drawable.pictures_no);
			} else {
				// Glide keeps its request in the view tag and rejects a view whose tag holds
				// anything else. Clearing such a tag first avoids that, while its own request
				// stays so it can be cancelled.
				if (!(icon.getTag() instanceof Request)) {
					icon.setTag(null);
				}
				Glide.with(activity).load(tokenUrl).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {

					@Override
					public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
						logger.debug("Glide load success.");
						return false;
					}

					@Override
					public boolean onException(Exception e, String model, Target<GlideDrawable> target,
									 boolean isFirstResource) {
						logger.error("Glide load error.", e);
						return false;
					}
				}).into(icon);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Binds one cell. position is the flat index into items and is stored in thumbnail.mode for
	 * openImagePager, while highlighted and path mark local items so the progress methods can find
	 * this view.
	 */
	private void bindItem(ProcessImageView thumbnail, TextView fileName, RelativeLayout container, RoundProgressBar progress, TextView download, int position, ConsultationOptions item){
		boolean showFileName = true;
		// Views are recycled, so the file name, progress and download container are reset before each bind.
		fileName.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		container.setVisibility(View.GONE);
		// An entry without a thumbnail URL hides its thumbnail with INVISIBLE, so the cell still
		// takes its space in the row.
		if(item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0){
			thumbnail.setVisibility(View.VISIBLE);
			thumbnail.highlighted = item.isLocal();
			thumbnail.path = item.getContent();
			thumbnail.mode = position;
			// Local entries show the file at their content path and restore the started flag and
			// progress saved on the item, so a recycled cell resumes the same progress display.
			if(item.isLocal()){
				AsyncImageLoader.getInstance().displayImage(item.getContent(), thumbnail);
				thumbnail.setIsStart(item.isStarted());
				thumbnail.setProgress(item.getProgress());
				// Registers this view for the progress methods, and a later bind for the same path
				// replaces it.
				viewsByUrl.put(item.getContent(), thumbnail);
			} else {
				// Remote entries never show upload progress.
				thumbnail.setIsStart(false);
				switch (item.getType()) {
					case "AUDIO":
						thumbnail.setImageResource(R.drawable.voice_icon);
						showFileName = false;
						break;
					// IMAGE has no break and falls through into VIDEO, so both load the thumbnail
					// URL with Glide and hide the file name.
					case "IMAGE":
						showFileName = false;
					case "VIDEO":
						loadIcon(thumbnail, item.getThumbnailUrl());
						showFileName = false;
						break;
					// Office and PDF types get a fixed icon and keep showFileName true, so only
					// these types reach the name and download controls below.
					case "DOC":
					case "DOCX":
						thumbnail.setImageResource(R.drawable.ic_word_attach);
						break;
					case "XLS":
					case "XLSX":
						thumbnail.setImageResource(R.drawable.ic_excel_attach);
						break;
					case "PPT":
					case "PPTX":
						thumbnail.setImageResource(R.drawable.ic_ppt_attach);
						break;
					case "PDF":
						thumbnail.setImageResource(R.drawable.ic_pdf_attach);
						break;
					default:
						showFileName = false;
						break;
				}
				if (showFileName){
					fileName.setVisibility(View.VISIBLE);
					fileName.setText(item.getName());
					// A cached file of the expected size needs no download control.
					if(isDownloaded(item)){
						container.setVisibility(View.GONE);
						download.setVisibility(View.GONE);
						progress.setVisibility(View.GONE);
					} else {
						container.setVisibility(View.VISIBLE);
						// While a task for this URL is still running, the progress ring is shown
						// reset to 0 in place of the download text.
						if(DownloadManager2.getInstance().isTaskRunning(item.getContent())){
							download.setVisibility(View.GONE);
							progress.setVisibility(View.VISIBLE);
							progress.setProgress(0);
						} else {
							download.setVisibility(View.VISIBLE);
							progress.setVisibility(View.GONE);
						}
						// onClick depends on both the tag and the listener set here.
						container.setTag(item);
						container.setOnClickListener(MediasAdapter.this);
					}
				}
			}
		} else {
			thumbnail.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sets a new listener on each bind, replacing the previous one, so a recycled cell acts on its
	 * current item. The join point goes to ViewOnClickListenerAspectj in finally, so the click is
	 * reported even when the handler throws. Types without a case do nothing.
	 */
	private void bindClickListener(ProcessImageView thumbnail, ConsultationOptions item) {
		thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JoinPoint makeJoinPoint = Factory.makeJP(thumbnailClickJoinPoint, this, this, v);
					try {
						switch (item.getType()) {
							case "VIDEO":
								// Plays the content URL in the player activity with fixed extras.
								Intent mIntent = new Intent(activity, SwitchScreenPlayerActivity.class)
										.setData(Uri.parse(item.getContent())).putExtra("content_id", "demo_user")
										.putExtra("content_type", Util.TYPE_OTHER)
										.putExtra("provider", "demo_user");
								activity.startActivity(mIntent);
								break;
							case "IMAGE":
								// thumbnail.mode holds the flat index set in bindItem.
								openImagePager(thumbnail.mode);
								break;
							case "AUDIO":
								activity.downloadVoice(item);
								break;
							case "DOC":
							case "DOCX":
								// Documents open the cached copy at the same path that
								// isDownloaded checks.
								Utils2.openWord(activity, SessionManager.getCacheDirectory() + getFileName(item));
								break;
							case "XLS":
							case "XLSX":
								Utils2.openExcel(activity, SessionManager.getCacheDirectory() + getFileName(item));
								break;
							case "PPT":
							case "PPTX":
								Utils2.openPowerPoint(activity, SessionManager.getCacheDirectory() + getFileName(item));
								break;
							case "PDF":
								Utils2.openPdf(activity, SessionManager.getCacheDirectory() + getFileName(item));
								break;
						}
					} finally {
						ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(makeJoinPoint);
					}
				} catch (Throwable t) {
					throw rethrow(t);
				}
			}
		});
	}

	private boolean isDownloaded(ConsultationOptions item){
		// The path joins the cache directory and the trimmed name without adding a separator here.
		String fileName = getFileName(item);
		File file = new File(SessionManager.getCacheDirectory() + fileName);
		if (file.exists()) {
			// getSize() holds the expected size in bytes as a decimal string. A 2048-byte
			// file matches "2048", and a partial file never matches.
			return TextUtils.equals(String.valueOf(Utils2.getFileSize(file)), item.getSize());
		} else {
			return false;
		}
	}

	/**
	 * Used for both the cached file path and opening documents. onClick repeats the same trim.
	 */
	private String getFileName(ConsultationOptions item){
		String fileName = item.getName();
		// Cuts the marker and everything after it. For example, "report.pdf_newAttach3" becomes
		// "report.pdf". A null name throws here.
		if(fileName.contains("_newAttach")){
			fileName = fileName.substring(0, fileName.indexOf("_newAttach"));
		}
		return fileName;
	}

	/**
	 * Returns null if inflation throws, and the error is only logged.
	 */
	public MediaViewHolder createMediaViewHolder(ViewGroup parent, int viewType) {
		MediaViewHolder mediaViewHolder = null;
		try {
			mediaViewHolder = new MediaViewHolder(LayoutInflater
					.from(activity).inflate(R.layout.ml_consultation_picture_item, parent, false));
		} catch (Exception e) {
			logger.error("Exception", e);
		}
		return mediaViewHolder;
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it show on the next bind.
	 */
	public List<ConsultationOptions> getItems() {
		return items;
	}

	/**
	 * Needs entries 3*position through 3*position+2 to exist, which getItemCount ensures. Row 2,
	 * for example, binds entries 6, 7 and 8.
	 */
	public void bindViewHolder(final MediaViewHolder holder, final int position) {
		ConsultationOptions option1 = items.get(position * 3);
		ConsultationOptions option2 = items.get(position * 3 + 1);
		ConsultationOptions option3 = items.get(position * 3 + 2);
		// Only the first cell decides the title, so a group starting in the second or third cell
		// gets no title.
		if(option1.isFirstInGroup()) {
			holder.titleLayout.setVisibility(View.VISIBLE);
			switch (option1.getFileLabel()) {
				case "CASE_HISTORY":
					holder.titleText.setText(activity.getString(R.string.txt_emr));
					break;
				case "LABORATORY":
					holder.titleText.setText(activity.getString(R.string.txt_analysed));
					break;
				case "IMAGE":
					holder.titleText.setText(activity.getString(R.string.txt_image));
					break;
				default:
					holder.titleText.setText(activity.getString(R.string.txt_other));
					break;
			}
		} else {
			holder.titleLayout.setVisibility(View.GONE);
		}
		// Each badge is set both ways on every bind, so a recycled row keeps no stale badge.
		if ("VIDEO".equals(option1.getType())) {
			holder.play1.setVisibility(View.VISIBLE);
		} else {
			holder.play1.setVisibility(View.GONE);
		}
		if ("VIDEO".equals(option2.getType())) {
			holder.play2.setVisibility(View.VISIBLE);
		} else {
			holder.play2.setVisibility(View.GONE);
		}
		if ("VIDEO".equals(option3.getType())) {
			holder.play3.setVisibility(View.VISIBLE);
		} else {
			holder.play3.setVisibility(View.GONE);
		}

		bindItem(holder.thumbnail1, holder.fileName1, holder.container1, holder.progress1, holder.download1, 3 * position, option1);
		bindItem(holder.thumbnail2, holder.fileName2, holder.container2, holder.progress2, holder.download2, 3 * position + 1, option2);
		bindItem(holder.thumbnail3, holder.fileName3, holder.container3, holder.progress3, holder.download3, 3 * position + 2, option3);

		bindClickListener(holder.thumbnail1, option1);
		bindClickListener(holder.thumbnail2, option2);
		bindClickListener(holder.thumbnail3, option3);

		// The row click is attached only when a listener exists. It reports getLayoutPosition at
		// click time, which is a row index and not a flat item index.
		if (itemClickListener != null) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						JoinPoint makeJoinPoint = Factory.makeJP(itemClickJoinPoint, this, this, v);
						try {
							int position = holder.getLayoutPosition();
							itemClickListener.onItemClick(holder.itemView, position);
						} finally {
							ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(makeJoinPoint);
						}
					} catch (Throwable t) {
						throw rethrow(t);
					}
				}
			});
		}
	}

	/**
	 * Holds the row title and, for each of cells 1 to 3, its thumbnail, play badge, file name,
	 * progress ring, download container and download text, all looked up once from the inflated
	 * row.
	 */
	class MediaViewHolder extends RecyclerView.ViewHolder {

		LinearLayout titleLayout;

		TextView titleText;

		ProcessImageView thumbnail1;

		ProcessImageView thumbnail2;

		ProcessImageView thumbnail3;

		ImageView play1;

		ImageView play2;

		ImageView play3;

		TextView fileName1;

		TextView fileName2;

		TextView fileName3;

		RoundProgressBar progress1;

		RoundProgressBar progress2;

		RoundProgressBar progress3;

		RelativeLayout container1;

		RelativeLayout container2;

		RelativeLayout container3;

		TextView download1;

		TextView download2;

		TextView download3;

		public MediaViewHolder(View view) {
			super(view);
			titleLayout = (LinearLayout)view.findViewById(R.id.llItemTitle);
			titleText = (TextView)view.findViewById(R.id.txtItemTitle);
			thumbnail1 = (ProcessImageView) view.findViewById(R.id.imgThumbnail1);
			thumbnail2 = (ProcessImageView) view.findViewById(R.id.imgThumbnail2);
			thumbnail3 = (ProcessImageView) view.findViewById(R.id.imgThumbnail3);
			play1 = (ImageView) view.findViewById(R.id.imgPlay1);
			play2 = (ImageView) view.findViewById(R.id.imgPlay2);
			play3 = (ImageView) view.findViewById(R.id.imgPlay3);
			fileName1 = (TextView) view.findViewById(R.id.item_consultation_picture_tv_file_name1);
			fileName2 = (TextView) view.findViewById(R.id.item_consultation_picture_tv_file_name2);
			fileName3 = (TextView) view.findViewById(R.id.item_consultation_picture_tv_file_name3);
			progress1 = (RoundProgressBar) view.findViewById(R.id.item_consultation_picture_rpb1);
			progress2 = (RoundProgressBar) view.findViewById(R.id.item_consultation_picture_rpb2);
			progress3 = (RoundProgressBar) view.findViewById(R.id.item_consultation_picture_rpb3);
			container1 = (RelativeLayout) view.findViewById(R.id.item_consultation_picture_rl_container1);
			container2 = (RelativeLayout) view.findViewById(R.id.item_consultation_picture_rl_container2);
			container3 = (RelativeLayout) view.findViewById(R.id.item_consultation_picture_rl_container3);
			download1 = (TextView) view.findViewById(R.id.item_consultation_picture_tv_download1);
			download2 = (TextView) view.findViewById(R.id.item_consultation_picture_tv_download2);
			download3 = (TextView) view.findViewById(R.id.item_consultation_picture_tv_download3);
		}

	}

	/**
	 * Appends without any notify call, so the entry appears only after the adapter is refreshed.
	 */
	public void addItem(ConsultationOptions options) {
		items.add(options);
	}

	public void stopDownload(String token){
		// Only views bound to local items are considered, and the first one with a matching
		// path is updated. The item is updated too, so a later rebind shows the same state.
		for(ProcessImageView imageView : viewsByUrl.values()){
			if(!imageView.highlighted) continue;
			String imageViewToken = imageView.path;
			if(imageViewToken != null && imageViewToken.equals(token)){
				imageView.setIsStart(false);
				break;
			}
		}

		for(ConsultationOptions item : items){
			if(item.isLocal() && item.isStarted()){
				String option_token = item.getContent();
				if(option_token != null && option_token.equals(token)){
					// A stopped item reads as not started at 100.
					item.setStarted(false).setProgress(100);
				}
			}
		}
	}

	/**
	 * Views whose progress has already reached 100 are skipped, so a late update cannot move a
	 * finished view backwards. A matching started item still takes p, and any exception is only
	 * logged.
	 */
	public void updateProgress(String token, int p) {
		try {
			for (ProcessImageView imageView : viewsByUrl.values()) {
				if (!imageView.highlighted) continue;
				if (imageView.getProgress() < 100) {
					String imageViewToken = imageView.path;
					if (imageViewToken != null && imageViewToken.equals(token)) {
						imageView.setIsStart(true);
						imageView.setProgress(p);
						break;
					}
				}
			}
			for (ConsultationOptions item : items) {
				if (item.isLocal() && item.isStarted()) {
					String option_token = item.getContent();
					if (option_token != null && option_token.equals(token)) {
						item.setStarted(true).setProgress(p);
					}
				}
			}
		} catch(Exception e){
			logger.error("Exception", e);
		}
	}

	/**
	 * Empties the list only, and viewsByUrl keeps its entries.
	 */
	public void clearItems() {
		items.clear();
	}

	/**
	 * Marks the first matching local view as started and resets matching started items to progress
	 * 0. An item not already marked started is left alone.
	 */
	public void startDownload(String token){
		for(ProcessImageView imageView : viewsByUrl.values()){
			if(!imageView.highlighted) continue;
			String imageViewToken = imageView.path;
			if(imageViewToken != null && imageViewToken.equals(token)){
				imageView.setIsStart(true);
				break;
			}
		}
		for (ConsultationOptions item : items) {
			if (item.isLocal() && item.isStarted()) {
				String tempToken = item.getContent();
				if (tempToken != null && tempToken.equals(token)) {
					item.setStarted(true).setProgress(0);
				}
			}
		}
	}

	/**
	 * Counts entries, padding included, and not rows.
	 */
	public int size() {
		return items.size();
	}

	/**
	 * Removes a local started entry, then rebuilds the list tail for one label. That label's
	 * entries without a thumbnail are counted and that many entries are dropped from the end, then
	 * new entries of the label are appended until its filled entries end on a whole row.
	 */
	public void removeItem(String token) {
		// Only the first local, started item with this token is removed.
		for(int i = 0 ; i < items.size() ; i++){
			ConsultationOptions option = items.get(i);
			if(option.isLocal() && option.isStarted()) {
				String option_token = option.getContent();
				if (option_token != null && option_token.equals(token)) {
					items.remove(i);
					break;
				}
			}
		}

		int need_delete_size = 0;
		int has_data_size = 0;
		String addType;
		// activity.isPhone() decides which label is trimmed and padded.
		if(activity.isPhone()){
			addType = "OTHER";
		} else {
			addType = "NOT_CLASSIFIED";
		}
		for(ConsultationOptions options : items){
			if(addType.equals(options.getFileLabel())){
				if(options.getThumbnailUrl() == null || options.getThumbnailUrl().length() == 0){
					need_delete_size ++;
				} else {
					has_data_size ++;
				}
			}
		}
		logger.debug("Need delete size is {}.", need_delete_size);
		// Drops need_delete_size entries from the end whatever their label, and the size check
		// keeps an empty list from throwing.
		for(int i = 0 ; i < need_delete_size ; i ++){
			if(items.size() > 0) {
				items.remove(items.size() - 1);
			}
		}
		// Pad the list so that each row holds three items
		int add_null_size = 3 - has_data_size % 3;
		logger.debug("Add null object size is {}.", add_null_size);
		// Example: 4 filled entries give 3 - 4 % 3 = 2 pads. A multiple of three gives 3, which is
		// reset to 0 so no empty row is added.
		if(add_null_size >= 3){
			add_null_size = 0;
		}
		for(int i = 0 ; i < add_null_size ; i ++){
			// Each pad is a new entry that carries only the label.
			items.add(new ConsultationOptions().setFileLabel(addType));
		}
	}

	@Override
	public int getItemCount() {
		return items.size() / 3;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindViewHolder((MediaViewHolder)holder, position);
	}

	/**
	 * Static join point descriptions for the three click handlers. The static initializer builds
	 * them once, before any click uses them.
	 */
	private static JoinPoint.StaticPart onClickJoinPoint;

	private static JoinPoint.StaticPart itemClickJoinPoint;

	private static JoinPoint.StaticPart thumbnailClickJoinPoint;

	static {
		initJoinPoints();
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("NewMediasAdapter.java", MediasAdapter.class);
		onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ralvilin.doctor.activity.consultation_info.adapter.NewMediasAdapter", "android.view.View", "v", "", "void"), 558);
		itemClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ralvilin.doctor.activity.consultation_info.adapter.NewMediasAdapter$1", "android.view.View", "v", "", "void"), 168);
		thumbnailClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ralvilin.doctor.activity.consultation_info.adapter.NewMediasAdapter$2", "android.view.View", "v", "", "void"), 183);
	}

	/**
	 * Toggles the download of a document from its container. The container's first child is the
	 * progress ring and its second is the status text, and the casts depend on that child order.
	 */
	@Override
	public void onClick(View v) {
		try {
			JoinPoint makeJoinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
			try {
				final ConsultationOptions item = (ConsultationOptions)v.getTag();
				ViewGroup parent = (ViewGroup)v;
				// A running task is cancelled, the status text returns to its download prompt, and
				// the receiver for this URL is removed.
				if(DownloadManager2.getInstance().isTaskRunning(item.getContent())){
					DownloadManager2.getInstance().cancelTask(item.getContent());
					parent.getChildAt(0).setVisibility(View.GONE);
					parent.getChildAt(1).setVisibility(View.VISIBLE);
					((TextView)parent.getChildAt(1)).setText(R.string.txt_click_download);
					activity.unregisterReceiverByKey(item.getContent());
				} else {
					// Same name trimming as getFileName.
					String fileName = item.getName();
					if(fileName.contains("_newAttach")){
						fileName = fileName.substring(0, fileName.indexOf("_newAttach"));
					}
					// The receiver is registered under the content URL before the task is
					// submitted, so it is in place when the task starts broadcasting.
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction(item.getContent());
					activity.registerReceiverByKey(item.getContent(), new DownloadReceiver(item.getContent(), v, (RoundProgressBar)parent.getChildAt(0), parent.getChildAt(1)), intentFilter);
					// The expected byte count comes from getSize(). A non-numeric value
					// throws before the task is submitted, and the throw is passed on by rethrow.
					DownloadManager2.getInstance().submitTask(item.getContent(), new DownloadTask(item.getContent(), SessionManager.getCacheDirectory(), fileName, Long.parseLong(item.getSize())));
					// Until the first broadcast arrives, the ring stays hidden and the text reads
					// waiting.
					parent.getChildAt(0).setVisibility(View.GONE);
					parent.getChildAt(1).setVisibility(View.VISIBLE);
					((TextView)parent.getChildAt(1)).setText(R.string.txt_waiting);
				}
			} finally {
				ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(makeJoinPoint);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createMediaViewHolder(parent, viewType);
	}

	/**
	 * Throws t unchanged, checked or not, because the unchecked cast to T lets it escape onClick,
	 * which cannot declare checked exceptions. The RuntimeException return type only lets callers
	 * write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Updates one download cell from broadcasts whose action is the file URL. statusView is the
	 * container, and retryView is its status text.
	 */
	private class DownloadReceiver extends BroadcastReceiver {

		String action;

		View statusView;

		RoundProgressBar progressBar;

		View retryView;

		DownloadReceiver(String action, View statusView, RoundProgressBar progressBar, View retryView){
			this.action = action;
			this.statusView = statusView;
			this.progressBar = progressBar;
			this.retryView = retryView;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if(TextUtils.equals(intent.getAction(), action )){
				// A missing task_progress extra reads as -1 and is ignored.
				int progress = intent.getIntExtra("task_progress", -1);
				if(progress >= 0 ) {
					// At 100 the container and its controls are hidden, so the cell no longer
					// offers a download.
					if(progress == 100) {
						if (progressBar != null) {
							progressBar.setVisibility(View.VISIBLE);
							progressBar.setProgress(progress);
						}
						if (statusView != null) {
							statusView.setVisibility(View.GONE);
						}
						if (retryView != null) {
							retryView.setVisibility(View.GONE);
						}
					} else if(progress == 500){
						Toast.makeText(App.getInstance().getApplicationContext(), R.string.txt_download_network_error, Toast.LENGTH_SHORT).show();
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
						if (statusView != null) {
							statusView.setVisibility(View.VISIBLE);
						}
						if (retryView != null) {
							retryView.setVisibility(View.VISIBLE);
							((TextView) retryView).setText(R.string.txt_click_download);
						}
					} else {
						// Any other value shows the ring at that progress inside the visible
						// container and hides the text.
						if (progressBar != null) {
							progressBar.setVisibility(View.VISIBLE);
							progressBar.setProgress(progress);
						}
						if (statusView != null) {
							statusView.setVisibility(View.VISIBLE);
						}
						if (retryView != null) {
							retryView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}
}
