/*
 * Shows one patient's DICOM reports in a consultation as a list of rows, each with a title, check
 * time, conclusion and up to three thumbnails. onCreate finds the ward and patient in the local
 * ward store, shows any cached JSON at once, then fetchData requests fresh JSON on a worker
 * thread. parseData turns either source into the reports list and posts to refreshHandler, which
 * rebuilds the rows on the main thread through refreshUi. refreshUi queues one loadHandler message
 * per thumbnail, and loadHandler maps its "report,thumbnail" position to an ImageView and loads
 * the image with Glide, retrying on failure. Tapping a row stores the report in the static
 * selectedReport and opens DicomReportActivity.
 */
package com.ralvilin.doctor.activity.consultation_info.view.dicom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.consultation_info.bean.dicom.DicomReportEntity;
import com.ralvilin.doctor.activity.consultation_info.bean.dicom.ImagesEntity;
import com.ralvilin.doctor.activity.consultation_info.bean.dicom.SeriesEntity;
import com.ralvilin.doctor.activity.consultation_info.bean.dicom.ThumbnailsEntity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.model.UrlFormat;
import com.ralvilin.doctor.activity.main.bean.Patient2;
import com.ralvilin.doctor.activity.main.bean.Ward;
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

public class DicomActivity extends BaseActivity {
	/**
	 * Static, so the report chosen in onClick stays reachable after this activity starts
	 * DicomReportActivity; it is overwritten on each row click.
	 */
	public static DicomReportEntity selectedReport;
	/**
	 * These three top-level URL formats are static and are overwritten by every successful
	 * parseData, whether the JSON came from the cache or the network.
	 */
	public static String dcmUrlFormat = "";
	public static String jpgUrlFormat = "";
	public static String thumbnailUrlFormat = "";
	private static Logger logger = LoggerFactory.getLogger(DicomActivity.class);
	private List<DicomReportEntity> reports;
    private LinearLayout itemsLayout;
	private String consultationId;
    private String patientId;
    private String patientName;
    private String title;
	private long jpgSize;
	private long dcmSize;
	private Ward consultation;
	private Patient2 patient;
    /**
     * Chooses between the consultation-circle and the consultation endpoints in fetchData, and
     * turns off clearReadPoint when true.
     */
    private boolean isCircle = false;

    /**
     * Holds exactly three ImageViews per report row, in row order, so report i owns indexes 3i to
     * 3i+2; refreshUi clears and refills it on each rebuild.
     */
    private List<ImageView> thumbnailViews;
    /**
     * One counter shared by every thumbnail load in this activity; nothing here resets it, so once
     * it reaches the cap no further retries are made for any thumbnail.
     */
    private int retryCount = 0;
	/**
	 * Created on the main thread, so its messages run there, which the Glide calls and view access
	 * require.
	 */
	private Handler loadHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			Bundle bundle = msg.getData();
			if (bundle != null) {
				final String position = bundle.getString("position");

				// Position is the "reportIndex,thumbnailIndex" string built in refreshUi, e.g.
				// "2,1" gives groupPos 2 and childPos 1, so index = 1 + 2*3 = 7, the second
				// ImageView of the third row.
				int groupPos = Integer.parseInt(position.split(",")[0]);
				int childPos = Integer.parseInt(position.split(",")[1]);

				// offset = group pos * 3 imageViews.
				int offset = groupPos * 3;
				final int index = childPos + offset;
				
				try {
					// reports is null after releaseResources, and a message may still arrive then
					// or after a rebuild has shrunk the list; both cases skip the load.
					if (reports != null && groupPos < reports.size()) {
						final String url = bundle.getString("url");

						Glide.with(DicomActivity.this).load(url)
								.placeholder(R.drawable.pictures_no)
								.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
									@Override
									public boolean onResourceReady(GlideDrawable resource, String model,
											Target<GlideDrawable> target,
											boolean isFromMemoryCache,
											boolean isFirstResource) {
										return false;
									}

									@Override
									public boolean onException(Exception e, String model,
											Target<GlideDrawable> target, boolean isFirstResource) {
										logger.error("Glide load error.", e);

										// Retries only while the network is up and the shared
										// counter is below SessionManager.maxCacheSize; each retry
										// posts a new message with the same position and url back
										// to this handler.
										if (Utils2.isNetworkOk(DicomActivity.this)) {
											if (retryCount < SessionManager.maxCacheSize) {
												retryCount++;

												Bundle bundle = new Bundle();
												bundle.putString("position", position);
												bundle.putString("url", url);

												Message msg = new Message();
												msg.setData(bundle);

												// Retry.
												loadHandler.sendMessage(msg);
											}
										}

										// Returning false lets Glide fall through to its default
										// failure handling on the target.
										return false;
									}
								}).into(thumbnailViews.get(index));

					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Exception", e);
				}
			}
		}
	};
	
	/**
	 * Posted by parseData, possibly from the worker thread; because this handler also runs on the
	 * main thread, the progress dialog, title and row views are changed only there.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			
			logger.debug("Handler refresh data.");

			dismissProgressDialog();

			setActionBarTitle(String.format(getString(R.string.title_patient_dicom), patientName));

			refreshUi();
		}
	};

	/**
	 * Synchronized because onCreate calls it on the main thread with cached JSON while fetchData
	 * calls it from its worker thread, and both clear and refill the same reports list.
	 */
	private synchronized void parseData(JSONObject jsonData) throws Exception {
		logger.debug("Parse data.");

		// Nothing is changed unless the "urlFormat" object exists; when it does, reports is
		// cleared first, but the refresh is posted only if a "dicoms" array is also present.
		JSONObject jsonObject = jsonData.optJSONObject("urlFormat");
		if (jsonObject != null) {
			reports.clear();

			dcmUrlFormat = jsonObject.optString("dcm");
			jpgUrlFormat = jsonObject.optString("jpg");
			thumbnailUrlFormat = jsonObject.optString("thumbnail");

			jpgSize = jsonData.optLong("jpgSize");
			dcmSize = jsonData.optLong("dcmSize");

			// Each "dicoms" item becomes one DicomReportEntity with its own thumbnails and series;
			// missing numeric fields become 0 and missing strings become empty through optLong and
			// optString.
			JSONArray jsonArray = jsonData.optJSONArray("dicoms");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonItem = jsonArray.getJSONObject(i);
					DicomReportEntity reportEntity = new DicomReportEntity();
					reportEntity.setReportId(jsonItem.optString("id"))
							.setReportTitle(jsonItem.optString("name"))
							.setConclusion(jsonItem.optString("result"))
							.setSeeInfo(jsonItem.optString("seeinfo"))
							.setCheckingTime(jsonItem.optString("checkingTime"))
							.setJpgSize(jsonItem.optLong("jpgSize"))
							.setDcmSize(jsonItem.optLong("dcmSize"));

					JSONArray tArray = jsonItem.optJSONArray("thumbnails");
					if (tArray != null) {
						List<ThumbnailsEntity> thumbnails = new ArrayList<>();
						for (int j = 0; j < tArray.length(); j++) {
							JSONObject tItem = tArray.getJSONObject(j);
							ThumbnailsEntity temp = new ThumbnailsEntity();
							temp.setSeriesId(tItem.optString("seriesId"))
									.setId(tItem.optString("id"))
									.setThumbnailUrl(tItem.optString("url"));
							thumbnails.add(temp);
						}
						reportEntity.setThumbnails(thumbnails);
					}

					// Each series keeps its own URL formats and sizes, separate from the top-level
					// ones stored in the static fields.
					JSONArray sArray = jsonItem.optJSONArray("series");
					if (sArray != null) {
						List<SeriesEntity> seriesList = new ArrayList<>();
						for (int k = 0; k < sArray.length(); k++) {
							JSONObject sItem = sArray.getJSONObject(k);

							JSONArray imagesArray = sItem.optJSONArray("images");
							JSONObject urlFormatObj = sItem.optJSONObject("urlFormat");

							SeriesEntity seriesEntity = new SeriesEntity();

							seriesEntity.setSeriesId(sItem.optString("id"))
									.setJpgSize(sItem.optLong("jpgSize"))
									.setDcmSize(sItem.optLong("dcmSize"))
									.setShowMoreOperation(String.valueOf(sItem.optBoolean("showMoreOperation")))
									.setDcmUrlFormat(urlFormatObj.optString("dcm"))
									.setJpgUrlFormat(urlFormatObj.optString("jpg"))
									.setThumbnailUrlFormat(urlFormatObj.optString("thumbnail"));

							JSONArray sTArray = sItem.optJSONArray("thumbnails");
							if (sTArray != null) {
								List<ThumbnailsEntity> sThumbnails = new ArrayList<>();
								for (int j = 0; j < sTArray.length(); j++) {
									JSONObject sTItem = sTArray.getJSONObject(j);
									ThumbnailsEntity temp = new ThumbnailsEntity();
									temp.setSeriesId(sTItem.optString("seriesId"))
											.setId(sTItem.optString("id"))
											.setThumbnailUrl(sTItem.optString("url"));
									sThumbnails.add(temp);
								}
								seriesEntity.setThumbnails(sThumbnails);
							}

							if (imagesArray != null) {
								List<ImagesEntity> images = new ArrayList<>();
								for (int m = 0; m < imagesArray.length(); m++) {
									JSONObject iItem = imagesArray.getJSONObject(m);
									ImagesEntity imageEntity = new ImagesEntity();
									imageEntity.setId(iItem.optString("id"))
											.setJpgSize(iItem.optLong("jpgSize"))
											.setDcmSize(iItem.optLong("dcmSize"));

									images.add(imageEntity);
								}

								seriesEntity.setImages(images);
							}

							seriesList.add(seriesEntity);
						}

						reportEntity.setSeries(seriesList);
					}

					reports.add(reportEntity);
				}

				// Posted once after every report is added, so the UI is rebuilt from a fully
				// parsed list.
				refreshHandler.sendEmptyMessage(0);
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ml_dicom_main;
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initBackButton();
		setActionBarTitle(getString(R.string.title_dicom) + getString(R.string.load_tips_loading));

		// Without the "data" bundle none of the fields are set, no cache is read and no request is
		// made.
		Bundle bundle = getIntent().getBundleExtra("data");
		if (bundle != null) {
            patientName = bundle.getString("name");
			consultationId = bundle.getString("consultationId");
			patientId = bundle.getString("patientId");
			isCircle = bundle.getBoolean("IS_CIRCLE", false);

			// Only the first ward matching the consultation id is used; with none found, patient
			// stays null and the title keeps its default.
			List<Ward> wards  = SessionManager.getDataManager().getWardDao().queryByConsultationId(consultationId);
			if(wards.size()>0){
				consultation = wards.get(0);
			}

			if(consultation != null){
				for(Patient2 temp : consultation.getPatients()){
					if(temp.getPatientId().equals(patientId)){
						patient = temp;
						break;
					}
				}

				title = patientName;
				if(patient != null){
					title = title + "  " + patient.getSex() + "  " + patient.getAge();
				}

				if(consultation != null){
					// The read marker is cleared only for a patient the ward flags as having new
					// DICOM data.
					if(patient != null && patient.isHasNewDicom()){
						clearReadPoint();
					}
				}
			}

            // The list, layout and view list are created before the cached parse below, because
            // parseData and refreshUi use them.
            reports = new ArrayList<>();
            itemsLayout = (LinearLayout) this.findViewById(R.id.llItems);
            thumbnailViews = new ArrayList<>();

            // Show the cached data until the request returns.
            List<UrlFormat> list = SessionManager.getDataManager().getDicomCacheDao().findByIds(consultationId, patientId);
            // With a cache row, the list is drawn from it first; a parse failure is only printed
            // and the network request still follows.
            if(list.size()>0){
				UrlFormat url = list.get(0);
				try {
					// The cache row's json is the raw "data" JSON, as written in fetchData.
					parseData(new JSONObject(url.getJson()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Then request fresh data.
			fetchData();
		}
	}

	/**
	 * Nulls reports and itemsLayout; loadHandler checks reports for null so thumbnail messages
	 * still queued after this do nothing.
	 */
	@Override
	protected void releaseResources() {
		logger.debug("Clear UI.");

		if (reports != null) {
			reports.clear();
			reports = null;
		}
		if (itemsLayout != null) {
			itemsLayout.removeAllViews();
			itemsLayout = null;
		}
	}

    /**
     * Marks this patient's DICOM media as read on the server from a background thread, then clears
     * the local hasNewDicom flag and saves the ward.
     */
    private void clearReadPoint(){
        logger.debug("Clear read point.");

        if(!isCircle){
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    String url = "https://api.consult.example/app/consultation/read-medias";
                    Map<String, String> params = new HashMap<>();
                    params.put("consultationId", consultationId);
                    params.put("patientId", patientId);
                    params.put("type", "DICOM");

                    JSONObject json = HttpRequester.requestJson(DicomActivity.this, "post", url, params, messageHandler);
                    if (json != null) {
                        try {
                            int resultCode = json.getInt("code");

                            logger.debug("Clear read point result code is {}.", resultCode);

                            // A result code of 0 means success; only then is the flag cleared on
                            // each matching patient and the ward updated in the local store.
                            if (resultCode == 0) {
                                for(Patient2 p : consultation.getPatients()){
                                    if(p.getPatientId().equals(patientId)){
                                        p.setHasNewDicom(false);
                                    }
                                }
                                consultation.setPatients(consultation.getPatients());
                                SessionManager.getDataManager().getWardDao().update(consultation);
                            }

                        } catch (JSONException e) {
                            logger.error("Clear read point JSON error.", e);
                        }
                    }
                }
            };

            Thread t = new Thread(r);
            t.start();
        }
    }
	/**
	 * Shows the progress dialog here; refreshHandler dismisses it only when parsing succeeds and
	 * the "dicoms" array is present.
	 */
	private void fetchData() {
		logger.debug("Get data.");

		showProgressDialog(getString(R.string.load_tips_loading));

		Runnable r = new Runnable() {
			@Override
			public void run() {
                String url;
                Map<String, String> params = new HashMap<>();
                params.put("patientId", patientId);
                // Circle mode sends the id as "shareId" to the circle endpoint; otherwise it goes
                // as "consultationId" to the consultation endpoint.
                if(isCircle){
                    params.put("shareId", consultationId);
                    url = "https://api.consult.example/app/consultation-circle/patient-info/dicoms";
                }else{
                    params.put("consultationId", consultationId);
                    url = "https://api.consult.example/app/consultation/patient-info/dicoms";
                }
				JSONObject json = HttpRequester.requestJson(DicomActivity.this, "get", url, params, messageHandler);
				if (json != null) {
					try {
						int resultCode = json.getInt("code");

						logger.debug("Get data result code is {}.", resultCode);

						// On success the list is parsed first, then the cache row for this
						// consultation and patient is deleted and rewritten, so each pair keeps
						// one row holding the raw "data" JSON that onCreate reads.
						if (resultCode == 0) {
							parseData(json.getJSONObject("data"));

                            UrlFormat udao = new UrlFormat();
                            udao.setConsultationId(consultationId).setPatientId(patientId).setJson(json.getJSONObject("data").toString());
                            SessionManager.getDataManager().getDicomCacheDao().deleteByIds(consultationId, patientId);
                            SessionManager.getDataManager().getDicomCacheDao().insert(udao);
						} else {
							// A non-zero result code is passed to the shared message handler as
							// 2007, and JSON or other parse failures as 1002.
							messageHandler.sendEmptyMessage(2007);
						}
					} catch (JSONException e) {
						messageHandler.sendEmptyMessage(1002);
					} catch (Exception e) {
						logger.error("Exception", e);
						messageHandler.sendEmptyMessage(1002);
					}
				}
			}
		};

		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Synchronized with parseData so the reports list is not refilled while rows are built from
	 * it.
	 */
	private synchronized void refreshUi() {
		logger.debug("Refresh UI.");

		// Clearing thumbnailViews here keeps its indexes in step with the new rows, which the
		// index arithmetic in loadHandler depends on.
		itemsLayout.removeAllViews();
		thumbnailViews.clear();

		LayoutInflater inflater = getLayoutInflater();
		int i = 0;
		for (DicomReportEntity report : reports) {
			View view = inflater.inflate(R.layout.ml_dicom_main_item, null);

			TextView txtTitle = (TextView) view.findViewById(R.id.txtReportName);
			txtTitle.setText(report.getReportTitle());

			TextView txtCheckTime = (TextView) view.findViewById(R.id.txtCheckTime);
			// The check time is stored as a string of epoch milliseconds; a value of 0 or less
			// hides the field.
			long timeLong = Long.parseLong(report.getCheckingTime());
			if(timeLong>0){
				txtCheckTime.setText(Utils2.formatTimeMinute(timeLong));
				txtCheckTime.setVisibility(View.VISIBLE);
			}else{
				txtCheckTime.setText(getString(R.string.txt_unKnow));
				txtCheckTime.setVisibility(View.GONE);
			}

			TextView txtResult = (TextView) view.findViewById(R.id.txtResult);
			if(report.getConclusion() != null && report.getConclusion().length() >0){
				txtResult.setVisibility(View.VISIBLE);
				txtResult.setText(report.getConclusion());
			}else{
				txtResult.setVisibility(View.GONE);
			}

			LinearLayout llThumbs = (LinearLayout) view.findViewById(R.id.llThumbs);
			ImageView imgThumbnail1 = (ImageView) view.findViewById(R.id.imgThumbnail1);
			ImageView imgThumbnail2 = (ImageView) view.findViewById(R.id.imgThumbnail2);
			ImageView imgThumbnail3 = (ImageView) view.findViewById(R.id.imgThumbnail3);

			// All three views are added even when the report has fewer thumbnails, so every row
			// takes up exactly three slots.
			thumbnailViews.add(imgThumbnail1);
			thumbnailViews.add(imgThumbnail2);
			thumbnailViews.add(imgThumbnail3);

			// Copied into a final local for the click listener; the listener checks it against
			// reports.size() because the list may have been rebuilt by the time of the click.
			final int position = i;
			LinearLayout llReport = (LinearLayout) view.findViewById(R.id.llReport);
			llReport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logger.debug("On item click to open dicom report.Position is {}.", position);

					if (position < reports.size()) {
						selectedReport = reports.get(position);
						Intent intent = new Intent(DicomActivity.this, DicomReportActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("consultationId", consultationId);
						bundle.putString("title", title);
						bundle.putInt("position", position);
						intent.putExtra("data", bundle);
						startActivity(intent);
					}
				}
			});

			List<ThumbnailsEntity> thumbnails = report.getThumbnails();
			// One or two thumbnails make the unused slots INVISIBLE so the row keeps its layout;
			// any other count hides the whole thumbnail strip.
			if (thumbnails.size() == 1) {
				imgThumbnail2.setVisibility(View.INVISIBLE);
				imgThumbnail3.setVisibility(View.INVISIBLE);
			} else if (thumbnails.size() == 2) {
				imgThumbnail2.setVisibility(View.VISIBLE);
				imgThumbnail3.setVisibility(View.INVISIBLE);
			} else if (thumbnails.size() == 3) {
				imgThumbnail2.setVisibility(View.VISIBLE);
				imgThumbnail3.setVisibility(View.VISIBLE);
			} else {
				llThumbs.setVisibility(View.GONE);
			}
			
			for (int k = 0; k < thumbnails.size(); k++) {
				ThumbnailsEntity thumbnail = thumbnails.get(k);

				final Bundle bundleLoad = new Bundle();
				// Encodes this row and thumbnail as "i,k", which loadHandler splits to find the
				// matching ImageView.
				bundleLoad.putString("position", i + "," + k);

				Message msg = new Message();
				msg.setData(bundleLoad);

				// The url is added after setData, but the bundle is the same object, so the
				// message still carries it when sent.
				bundleLoad.putString("url", thumbnail.getThumbnailUrl());
				loadHandler.sendMessage(msg);
			}
			itemsLayout.addView(view);

			i++;
		}
	}
}
