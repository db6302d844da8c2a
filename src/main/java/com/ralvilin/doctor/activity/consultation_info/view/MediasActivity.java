/*
 * Shows a consultation's media for one patient in three grids: pictures, videos with audios, and
 * documents. Each grid is a RecyclerView over a MediasAdapter wrapped in a HeaderFooterAdapter.
 * onCreate reads the bundle, loads the stored consultation and calls refreshMedias, which fills
 * the grids from the local media table and then merges pictures still queued in
 * MediaOptionManager. loadMedias then upserts the server's list into that table and posts message
 * 0, which runs the refresh again. Pictures picked in CheckPictureActivity are merged into the
 * grid before they are queued for upload, and voice items download on a background thread and play
 * through one shared MediaPlayer.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.check_picture.CheckPictureActivity;
import com.ralvilin.doctor.activity.check_picture.imageloader.ImageAdapter2;
import com.ralvilin.doctor.activity.consultation_info.adapter.MediasAdapter;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationFileCategory;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationOptions;
import com.ralvilin.doctor.activity.consultation_info.view.cache.MediaOptionManager;
import com.ralvilin.doctor.activity.image_viewer.cache.DownloadManager2;
import com.ralvilin.doctor.activity.main.bean.Patient2;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.ctrl.recyclerview.FastScrollLinearLayoutManager;
import com.ralvilin.doctor.ctrl.recyclerview.HeaderFooterAdapter;
import com.ralvilin.doctor.task.download.FileDownloader;
import com.ralvilin.doctor.utils.ParamsBuilder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.JsonCallback;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 病历界面
 */
public class MediasActivity extends BaseActivity implements View.OnClickListener {
    private static Logger logger = LoggerFactory.getLogger(MediasActivity.class);
    /**
     * Selects whose media the patient-specific queries return. onActivityResult stores it as the
     * fileUrl of each picked picture, and mergeLocalMedias shows only queued pictures whose
     * fileUrl equals it.
     */
    private String patientId;
    /**
     * Set in onCreate to the consultation patient whose id matches patientId; it is only consulted
     * to decide whether clearReadPoint runs.
     */
    private Patient2 patientItem;
    /**
     * Key for the server request, the local media queries and MediaOptionManager. The upload and
     * delete callbacks ignore events that carry any other id.
     */
    private String consultationId;
    /**
     * Loaded from the consultation table in onCreate and left null when no row exists.
     * refreshMedias, the add-button check, clearReadPoint and onActivityResult all read its type,
     * flags or patients.
     */
    private Ward consultation;
    /**
     * True when the screen is opened as a circle share. loadMedias then uses the circle endpoint
     * with shareId, the queries ignore the patient, the add button stays hidden and clearReadPoint
     * does nothing.
     */
    private boolean isCircle = false;
    /**
     * While true, mergeLocalMedias adds every queued picture of this patient, even ones
     * MediaOptionManager already holds. It starts true, is set true again by handler before each
     * refresh that follows a server load, and is cleared by each merge that gets past the
     * empty-input return.
     */
    private boolean firstLoad = true;
    /**
     * In phone mode pictures are grouped by category and local pictures take the OTHER label;
     * otherwise pictures form one grid labelled NOT_CLASSIFIED. It is read from IS_PHONE with
     * default false, so it stays true only when no bundle is given.
     */
    private boolean isPhone = true;/*是不是从电话查看, 如果是的话, 需要分局类别*/
    private View addView;
    private Button picsButton, videosButton, otherButton;
    /**
     * Zero-based index of the shown tab (0 pictures, 1 videos, 2 others), while selectTab takes a
     * one-based number. refreshMedias therefore reselects with currentTab + 1, for example 2 when
     * the videos tab was showing.
     */
    private int currentTab = 0;

    private ImageView guideImage;
    private LinearLayout guideLayout;
    /**
     * Shared-preferences key whose absence counts as true, so the guide shows until hideGuide
     * writes false.
     */
    private static String firstGuideKey = "FIRST_GUIDE_ADD_PICTURES";

    /**
     * Shows the list for a one-based tab (1 pictures, 2 videos and audios, 3 others) and restyles
     * the buttons. The selected button gets a white drawable with blue text and the others get
     * blue drawables with white text. Which corner shape each takes depends on which buttons are
     * visible, and that follows from which adapters hold items. Any other number leaves the views
     * and currentTab unchanged.
     */
    private void selectTab(int tab) {
        try {
            switch (tab) {
                case 1: {
                    picsLayout.setVisibility(View.VISIBLE);
                    videosLayout.setVisibility(View.GONE);
                    otherLayout.setVisibility(View.GONE);
                    picsButton.setBackgroundResource(R.drawable.tl_bl_ffffff_shape);
                    picsButton.setTextColor(0xFF53affe);
                    // Pictures is the leftmost button when present, so the right-rounded end goes
                    // to whichever button is last. That is videos when there are no others and
                    // others when there are no videos; with all three, videos takes the plain
                    // bordered shape.
                    if (picsAdapter.size() > 0
                            && videosAdapter.size() > 0
                            && otherAdapter.size() == 0) {
                        videosButton.setBackgroundResource(R.drawable.tr_br_53affe_shape);
                        videosButton.setTextColor(0xFFffffff);
                    } else if(picsAdapter.size() > 0
                            && videosAdapter.size() == 0
                            && otherAdapter.size() > 0) {
                        otherButton.setBackgroundResource(R.drawable.tr_br_53affe_shape);
                        otherButton.setTextColor(0xFFffffff);
                    } else if(picsAdapter.size() > 0
                            && videosAdapter.size() > 0
                            && otherAdapter.size() > 0) {
                        videosButton.setBackgroundResource(R.drawable.border_53affe_shape);
                        videosButton.setTextColor(0xFFffffff);

                        otherButton.setBackgroundResource(R.drawable.tr_br_53affe_shape);
                        otherButton.setTextColor(0xFFffffff);
                    }

                    currentTab = 0;
                    break;
                }
                case 2: {
                    picsLayout.setVisibility(View.GONE);
                    videosLayout.setVisibility(View.VISIBLE);
                    otherLayout.setVisibility(View.GONE);

                    // With pictures present, videos sits in the middle or at the right end.
                    // Without pictures, videos is the leftmost button and takes the left-rounded
                    // shape.
                    if (picsAdapter.size() > 0) {
                        picsButton.setBackgroundResource(R.drawable.tl_bl_53affe_shape);
                        picsButton.setTextColor(0xFFffffff);

                        if (otherAdapter.size() == 0) {
                            videosButton.setBackgroundResource(R.drawable.tr_br_ffffff_shape);
                            videosButton.setTextColor(0xFF53affe);
                        } else if(otherAdapter.size() > 0) {
                            videosButton.setBackgroundResource(R.drawable.border_ffffff_shape);
                            videosButton.setTextColor(0xFF53affe);

                            otherButton.setBackgroundResource(R.drawable.tr_br_53affe_shape);
                            otherButton.setTextColor(0xFFffffff);
                        }
                    } else {
                        videosButton.setBackgroundResource(R.drawable.tl_bl_ffffff_shape);
                        videosButton.setTextColor(0xFF53affe);
                        otherButton.setBackgroundResource(R.drawable.tr_br_53affe_shape);
                        otherButton.setTextColor(0xFFffffff);
                    }

                    currentTab = 1;
                    break;
                }
                case 3: {
                    picsLayout.setVisibility(View.GONE);
                    videosLayout.setVisibility(View.GONE);
                    otherLayout.setVisibility(View.VISIBLE);

                    // Others is always the rightmost button, so in every branch it keeps the
                    // right-rounded white shape; only the pictures and videos buttons change.
                    if (picsAdapter.size() > 0) {
                        picsButton.setBackgroundResource(R.drawable.tl_bl_53affe_shape);
                        picsButton.setTextColor(0xFFffffff);

                        if (videosAdapter.size() == 0) {
                            otherButton.setBackgroundResource(R.drawable.tr_br_ffffff_shape);
                            otherButton.setTextColor(0xFF53affe);
                        } else if(videosAdapter.size() > 0) {
                            videosButton.setBackgroundResource(R.drawable.border_53affe_shape);
                            videosButton.setTextColor(0xFFffffff);

                            otherButton.setBackgroundResource(R.drawable.tr_br_ffffff_shape);
                            otherButton.setTextColor(0xFF53affe);
                        }
                    } else {
                        videosButton.setBackgroundResource(R.drawable.tl_bl_53affe_shape);
                        videosButton.setTextColor(0xFFffffff);
                        otherButton.setBackgroundResource(R.drawable.tr_br_ffffff_shape);
                        otherButton.setTextColor(0xFF53affe);
                    }

                    currentTab = 2;
                    break;
                }
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * Appends this patient's locally queued pictures to the end of the pictures grid and re-pads
     * it to whole rows of three. It first strips the padding already at the end and counts the
     * existing pictures of the local category. That count tells the first local picture whether it
     * starts its group and sizes the new padding for the combined total. It is called at the end
     * of refreshMedias with the stored queue and from onActivityResult with fresh picks.
     */
    private void mergeLocalMedias(ArrayList<ConsultationFileCategory> medias) {
        try {
            // With nothing to merge, the layout is recomputed only if no tab has been pressed yet,
            // so a tab the user chose is not overridden. firstLoad is left as it was.
            if (medias == null || medias.size() == 0) {
                if (!tabClicked) {
                    updateEmptyState();
                }
                return;
            }

            // Must match the label refreshMedias gives its last group's placeholders (OTHER in
            // phone mode, NOT_CLASSIFIED otherwise), so that those placeholders are counted and
            // removed here.
            String category = isPhone ? "OTHER" : "NOT_CLASSIFIED";

            //计算NOT_CLASSIFIED里面要被删除的个数
            int deleteSize = 0;
            // Category items with an empty thumbnail are treated as padding and the rest count as
            // pictures. For example, 4 pictures padded with 2 placeholders give deleteSize 2 and
            // pictureSize 4.
            int pictureSize = 0;
            for (ConsultationOptions temp : picsAdapter.getItems()) {
                if (category.equals(temp.getFileLabel())) {
                    if (temp.getThumbnailUrl() == null || temp.getThumbnailUrl().length() == 0) {
                        deleteSize++;
                    } else {
                        pictureSize++;
                    }
                }
            }

            logger.debug("Need delete size is {}.", deleteSize);
            //删除图片
            for (int i = 0; i < deleteSize; i++) {
                if (picsAdapter.getItems().size() > 0) {
                    picsAdapter.getItems().remove(picsAdapter.getItems().size() - 1);
                }
            }

            int addSize = 0;
            for (ConsultationFileCategory temp : medias) {
                /*只显示等待上传的*/
                if (!MediaOptionManager.getInstance(this).containsPath(consultationId,
                        temp.getName()) || firstLoad) {
                    // Only pictures queued for the current patient are shown; fileUrl holds the
                    // patient id that onActivityResult set.
                    if (patientId.equals(temp.getFileUrl())) {
                        addSize++;
                        //有本地照片,添加到列表里
                        ConsultationOptions options = new ConsultationOptions();
                        // Filled as in loadMedias, except that content and thumbnailUrl both hold
                        // the local path. Only the first picture of the category is firstInGroup.
                        options.setLocal(true)
                                .setConsultationId(consultationId)
                                .setType("IMAGE")
                                .setContent(temp.getName())
                                .setThumbnailUrl(temp.getName())
                                .setFileLabel(category)
                                .setPatientId(temp.getFileUrl())
                                .setFirstInGroup(pictureSize == 0)
                                .setProgress(MediaOptionManager.getInstance(this).getProgress(consultationId,
                                        temp.getName()));
                        // addItem appends, so the local pictures follow everything already in the
                        // grid, including the server pictures of the same category.
                        picsAdapter.addItem(options);
                        pictureSize++;
                    }
                }
            }

            // Pads the total to a multiple of three. With pictureSize 7 this gives 3 - 1 = 2
            // placeholders; with 6 it gives 3, which the check below turns into 0.
            int lastAddSize = 3 - (pictureSize % 3);
            logger.debug("Add null object size is {}.", lastAddSize);
            if (lastAddSize >= 3) {
                lastAddSize = 0;
            }
            //补充空的图片
            for (int i = 0; i < lastAddSize; i++) {
                ConsultationOptions temp = new ConsultationOptions();
                temp.setFileLabel(category);
                picsAdapter.addItem(temp);
            }

            // The RecyclerView observes the wrapper rather than picsAdapter, so the wrapper is the
            // one notified.
            picsWrapper.notifyDataSetChanged();
            // The layout is recomputed from the new sizes, and then selectTab(1) forces the
            // pictures tab, so every non-empty merge switches to pictures.
            updateEmptyState();
            selectTab(1);

            // updateEmptyState may have hidden the pictures list. It is shown again when pictures
            // were added or when the adapter still reports items.
            if (addSize > 0) {
                picsLayout.setVisibility(View.VISIBLE);
            } else {
                picsLayout.setVisibility(picsAdapter.getItemCount() > 0?
                        View.VISIBLE : View.GONE);
            }

            firstLoad = false;

            // The no-info view is hidden when anything was merged, when refreshMedias found stored
            // media, or when the pictures adapter is not empty.
            if (addSize > 0 || !noMedia || picsAdapter.getItemCount() > 0) {
                noInfoLayout.setVisibility(View.GONE);
            } else {
                noInfoLayout.setVisibility(View.VISIBLE);
            }

            // Scrolls by the full content height after 200 ms, which lands at the bottom where the
            // merged pictures were appended. The delay gives the list a layout pass with the new
            // items before the scroll range is read.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        picsRecycler.smoothScrollBy(0, picsRecycler.computeVerticalScrollRange());
                    } catch (Exception ex) {
                        logger.error("Exception", ex);
                    }
                }
            }, 200);
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * Drops every path that has no file on disk, changing the list in place. The index steps back
     * after a removal so the element that shifted into that slot is still checked. For example,
     * with [a, b, c] and b missing, i returns to 0, then advances to 1, and c is tested next. A
     * null list throws, and the caller's catch logs it.
     */
    private void removeMissingFiles(ArrayList<String> paths) {
        for (int i = 0; i < paths.size(); i++) {
            String temp = paths.get(i);
            File file = new File(temp);
            if (!file.exists()) {
                paths.remove(temp);
                i--;
            }
        }
    }


    /*语音相关*/
    private MediaPlayer player;
    /**
     * Created in onCreate and called from the background thread that downloadVoice starts.
     */
    private FileDownloader downloadManager;

    /**
     * Entry point for playing a voice item. The download runs on a new thread, which then plays
     * the file from the cache path that FileDownloader reports for the same content URL.
     */
    public void downloadVoice(ConsultationOptions options) {
        logger.debug("Download voice.Url is {}.", options.getContent());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    if (options != null) {
                        if (options.getContent() == null) {
                            // Toasts must be shown from the UI thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MediasActivity.this,
                                            getString(R.string.tips_play_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        // The file is saved under /ml_home/cache_voice/, named after the last path
                        // segment of the content; for example, "a/b/c.amr" gives "c.amr". A negative
                        // result means nothing is played.
                        int result = downloadManager.download(options.getContent(),
                                "/ml_home/cache_voice/",
                                options.getContent().substring(options.getContent().lastIndexOf("/") + 1));
                        if (result >= 0) {
                            // playAudio runs on this background thread, not on the main thread.
                            String path = downloadManager.getVoiceCachePath(options.getContent());
                            logger.debug("Local path is {}.", path);
                            playAudio(path);
                        }
                    }
                } catch (Exception ex) {
                    logger.error("Exception", ex);
                }
            }
        };

        // Each call starts its own thread; playAudio stops a file that is still playing before it
        // starts the next one.
        new Thread(task).start();
    }

    @Override
    public void finish() {
        super.finish();
        // Playback stops here as well as in onPause, so audio does not continue while the activity
        // closes.
        stopPlayer();
    }

    public boolean isPhone() {
        return isPhone;
    }

    /**
     * Plays a local file. reset returns the player to the idle state, which setDataSource requires
     * when a file was loaded before, and prepare is the synchronous call that readies the file
     * before start. A null player (after releaseResources) or an unreadable path throws, and the
     * exception is logged.
     */
    private void playAudio(final String path) {
        try {
            if (player.isPlaying()) {
                stopPlayer();
            }

            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.start();
            // The listener is set after start and does nothing on completion, so the finished file
            // stays loaded until the next reset.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                }
            });
        } catch (Exception ex) {
            logger.error("Exception.", ex);
        }
    }

    /**
     * Stops the player only if it is playing and leaves it in the stopped state; playAudio's reset
     * makes it usable again. Once releaseResources has nulled the player, this does nothing.
     */
    private void stopPlayer() {
        try {
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
            }
        } catch (Exception ex) {
            logger.error("Exception.", ex);
        }
    }

    /**
     * Fetches the consultation's media list from the server, upserts each entry into the local
     * media table, and then asks handler to rebuild the grids from that table. Circle shares use a
     * different endpoint, keyed by shareId instead of consultationId.
     */
    private void loadMedias() {
        try {
            String url;
            Map<String, String> params;
            if (isCircle) {
                url = "https://service.example/app/consultation-circle/medias";
                params = new ParamsBuilder().put("shareId", consultationId).getParams();
            } else {
                url = "https://service.example/app/consultation/medias";
                params = new ParamsBuilder().put("consultationId", consultationId).getParams();
            }

            HttpClient2.request(this,
                    url,
                    params, new JsonCallback<JSONObject>(this) {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    // Any code other than 0 sends 2007 to messageHandler and
                                    // writes nothing. A response missing the expected keys throws
                                    // JSONException and sends 1002; entries stored before the
                                    // exception stay stored, and no refresh follows. A null
                                    // response is ignored.
                                    if (response.getInt("code") == 0) {
                                        JSONArray array = response.getJSONObject("data").getJSONArray("medias");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject item = array.getJSONObject(i);
                                            // This is an upsert keyed on the consultation id plus
                                            // the server media id. An existing row is updated in
                                            // place; otherwise a new one is inserted, with the id
                                            // stored as mediaId.
                                            List<ConsultationOptions> dbItems = SessionManager
                                                    .getDataManager().getMediaDao()
                                                    .getByConsultationAndMedia(consultationId, item.optString("id"));

                                            ConsultationOptions entity;
                                            if (dbItems.size() > 0) {
                                                entity = dbItems.get(0);
                                            } else {
                                                entity = new ConsultationOptions();
                                                entity.setMediaId(item.optString("id"));
                                            }
                                            // The server's mtype is stored as fileLabel, and the
                                            // size as a string.
                                            entity.setConsultationId(consultationId)
                                                    .setThumbnailUrl(item.optString("thumbnail"))
                                                    .setName(item.optString("name"))
                                                    .setDescription(item.optString("description"))
                                                    .setType(item.optString("type"))
                                                    .setContent(item.optString("content"))
                                                    .setFileLabel(item.optString("mtype"))
                                                    .setPatientId(item.optString("patientId"))
                                                    .setCompressImg(item.optString("compressImg"));
                                            // isNull is true for a missing or null size, which is
                                            // stored as "0". optLong gives 0 for a value that
                                            // cannot be read as a number.
                                            if (!item.isNull("size")) {
                                                entity.setSize(String.valueOf(item.optLong("size")));
                                            } else {
                                                entity.setSize("0");
                                            }
                                            if (dbItems.size() > 0) {
                                                SessionManager.getDataManager().getMediaDao()
                                                        .update(entity);
                                            } else {
                                                SessionManager.getDataManager().getMediaDao()
                                                        .insert(entity);
                                            }
                                        }

                                        // The refresh is posted rather than called directly, so it
                                        // runs on the thread that owns handler. It is reached only
                                        // after every entry has been stored.
                                        handler.sendEmptyMessage(0);
                                    } else {
                                        messageHandler.sendEmptyMessage(2007);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    messageHandler.sendEmptyMessage(1002);
                                }
                            }
                        }
                    });
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages run there.
     * Message 0 is the only one handled: it sets firstLoad so that the merge after the rebuild
     * adds all queued pictures again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                firstLoad = true;
                refreshMedias();
            }
        }
    };

    /**
     * Starts true and is only ever set to false, by refreshMedias when a query returns rows. It
     * decides whether the no-info view shows.
     */
    private boolean noMedia = true;
    /**
     * Rebuilds the three grids from the local media table and pads each to whole rows of three
     * with placeholder items. It then shows or hides the no-info view, reselects the current tab
     * and finally merges the queued local pictures. In phone mode the pictures grid is always
     * cleared and rebuilt. The other grids, and the pictures grid outside phone mode, are cleared
     * and refilled only when their query returns rows, so an empty result keeps what they held.
     */
    private void refreshMedias() {
        logger.debug("Refresh.");
        try {
            if (isPhone) {
                List<ConsultationOptions> items;
                // Patient-specific queries are used unless this is a circle share or the
                // consultation's type is "CONSULTATION". consultation is dereferenced
                // here, so with no stored consultation the refresh throws and the catch abandons
                // it.
                if (!isCircle && !"CONSULTATION".equals(consultation.getConsultationType())) {
                    items = SessionManager.getDataManager().getMediaDao()
                            .getByConsultationTypeAndPatient(consultationId, "IMAGE", patientId);
                } else {
                    items = SessionManager.getDataManager().getMediaDao()
                            .getByType(consultationId, "IMAGE");
                }

                if (items.size() > 0) {
                    noMedia = false;
                }

                List<ConsultationOptions> temp1 = new ArrayList<>();
                List<ConsultationOptions> temp2 = new ArrayList<>();
                List<ConsultationOptions> temp3 = new ArrayList<>();
                List<ConsultationOptions> temp4 = new ArrayList<>();

                // Phone mode groups pictures in the fixed order case history, laboratory, image,
                // then everything else. A null fileLabel throws in the string switch and aborts
                // the refresh.
                for (ConsultationOptions item : items) {
                    switch (item.getFileLabel()) {
                        case "CASE_HISTORY": {
                            temp1.add(item);
                            break;
                        }
                        case "LABORATORY": {
                            temp2.add(item);
                            break;
                        }
                        case "IMAGE": {
                            temp3.add(item);
                            break;
                        }
                        default: {
                            temp4.add(item);
                            break;
                        }
                    }
                }

                // The first item of each group is firstInGroup, and the group is padded to whole
                // rows of three; for example, 4 items get 2 placeholders. Placeholders carry the
                // group's category so they stay inside it.
                if (temp1.size() > 0) {
                    temp1.get(0).setFirstInGroup(true);
                    if (temp1.size() % 3 != 0) {
                        int addSize = 3 - (temp1.size() % 3);
                        for (int i = 0; i < addSize; i++) {
                            ConsultationOptions temp = new ConsultationOptions();
                            temp.setFileLabel("CASE_HISTORY");
                            temp1.add(temp);
                        }
                    }
                }

                if (temp2.size() > 0) {
                    temp2.get(0).setFirstInGroup(true);
                    if (temp2.size() % 3 != 0) {
                        int addSize = 3 - (temp2.size() % 3);
                        for (int i = 0; i < addSize; i++) {
                            ConsultationOptions temp = new ConsultationOptions();
                            temp.setFileLabel("LABORATORY");
                            temp2.add(temp);
                        }
                    }
                }

                if (temp3.size() > 0) {
                    temp3.get(0).setFirstInGroup(true);
                    if (temp3.size() % 3 != 0) {
                        int addSize = 3 - (temp3.size() % 3);
                        for (int i = 0; i < addSize; i++) {
                            ConsultationOptions temp = new ConsultationOptions();
                            temp.setFileLabel("IMAGE");
                            temp3.add(temp);
                        }
                    }
                }

                if (temp4.size() > 0) {
                    temp4.get(0).setFirstInGroup(true);
                    if (temp4.size() % 3 != 0) {
                        int addSize = 3 - (temp4.size() % 3);
                        for (int i = 0; i < addSize; i++) {
                            ConsultationOptions temp = new ConsultationOptions();
                            temp.setFileLabel("OTHER");
                            temp4.add(temp);
                        }
                    }
                }

                picsAdapter.clearItems();
                for (ConsultationOptions item : temp1) {
                    picsAdapter.addItem(item);
                }
                for (ConsultationOptions item : temp2) {
                    picsAdapter.addItem(item);
                }
                for (ConsultationOptions item : temp3) {
                    picsAdapter.addItem(item);
                }
                for (ConsultationOptions item : temp4) {
                    picsAdapter.addItem(item);
                }

                picsWrapper.notifyDataSetChanged();
            } else {
                List<ConsultationOptions> items;
                if (!isCircle && !"CONSULTATION".equals(consultation.getConsultationType())) {
                    items = SessionManager.getDataManager().getMediaDao()
                            .getByConsultationTypeAndPatient(consultationId, "IMAGE", patientId);
                } else {
                    items = SessionManager.getDataManager().getMediaDao()
                            .getByType(consultationId, "IMAGE");
                }

                // Outside phone mode pictures form one ungrouped grid. With 5 pictures, 3 - 2 = 1
                // NOT_CLASSIFIED placeholder is appended.
                if (items.size() > 0) {
                    picsLayout.setVisibility(View.VISIBLE);
                    if (items.size() % 3 != 0) {
                        int addSize = 3 - (items.size() % 3);
                        for (int i = 0; i < addSize; i++) {
                            ConsultationOptions temp = new ConsultationOptions();
                            temp.setFileLabel("NOT_CLASSIFIED");
                            items.add(temp);
                        }
                    }
                    picsAdapter.clearItems();
                    for (ConsultationOptions item : items) {
                        picsAdapter.addItem(item);
                    }

                    picsWrapper.notifyDataSetChanged();

                    noMedia = false;
                }
            }

            // Videos and audios share one grid, and the same patient rule as for pictures picks
            // the query.
            List<ConsultationOptions> items;
            if (!isCircle && !"CONSULTATION".equals(consultation.getConsultationType())) {
                items = SessionManager.getDataManager().getMediaDao()
                        .getVideosAndAudiosByPatient(consultationId, patientId);
            } else {
                items = SessionManager.getDataManager().getMediaDao()
                        .getVideosAndAudios(consultationId);
            }
            if (items.size() > 0) {
                videosLayout.setVisibility(View.VISIBLE);
                // Padding here uses NOT_CLASSIFIED in both modes; for example, 2 items get 1
                // placeholder.
                if (items.size() % 3 != 0) {
                    int addSize = 3 - (items.size() % 3);
                    for (int i = 0; i < addSize; i++) {
                        ConsultationOptions temp = new ConsultationOptions();
                        temp.setFileLabel("NOT_CLASSIFIED");
                        items.add(temp);
                    }
                }
                videosAdapter.clearItems();
                for (ConsultationOptions item : items) {
                    videosAdapter.addItem(item);
                }

                videosWrapper.notifyDataSetChanged();

                noMedia = false;
            }

            // Documents fill the third grid, reusing the items variable and the same padding rule.
            if (!isCircle && !"CONSULTATION".equals(consultation.getConsultationType())) {
                items = SessionManager.getDataManager().getMediaDao()
                        .getDocumentsByPatient(consultationId, patientId);
            } else {
                items = SessionManager.getDataManager().getMediaDao()
                        .getDocuments(consultationId);
            }
            if (items.size() > 0) {
                otherLayout.setVisibility(View.VISIBLE);
                if (items.size() % 3 != 0) {
                    int addSize = 3 - (items.size() % 3);
                    for (int i = 0; i < addSize; i++) {
                        ConsultationOptions temp = new ConsultationOptions();
                        temp.setFileLabel("NOT_CLASSIFIED");
                        items.add(temp);
                    }
                }
                otherAdapter.clearItems();
                for (ConsultationOptions item : items) {
                    otherAdapter.addItem(item);
                }

                otherWrapper.notifyDataSetChanged();

                noMedia = false;
            }

            // With media present, the tab that was showing before the refresh is selected again.
            if (noMedia) {
                noInfoLayout.setVisibility(View.VISIBLE);
            } else {
                noInfoLayout.setVisibility(View.GONE);
                selectTab(currentTab + 1);
            }

            // The queued local pictures are merged last so that they follow the stored pictures
            // and the padding is redone around them. When the queue is not empty, this also
            // recomputes the layout and switches to the pictures tab.
            mergeLocalMedias(localMedias);
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    private LinearLayout tabsLayout;
    private TextView titleView;
    private LinearLayout picsLayout, videosLayout, otherLayout;
    private LinearLayout noInfoLayout;
    private RecyclerView picsRecycler, videosRecycler, otherRecycler;
    /**
     * One adapter per grid. updateEmptyState and selectTab compare their sizes with zero to decide
     * which buttons and lists appear.
     */
    private MediasAdapter picsAdapter, videosAdapter, otherAdapter;
    /**
     * Each wrapper wraps the adapter of the same grid and is what its RecyclerView uses, so
     * changes are announced through it.
     */
    private HeaderFooterAdapter picsWrapper, videosWrapper, otherWrapper;

    /**
     * Set once any tab button is pressed and never cleared. After that, a merge with nothing to
     * add no longer recomputes the layout.
     */
    private boolean tabClicked = false;
    /**
     * Chooses the layout from which of the three adapters hold items. With none, a title about
     * adding attachments shows and everything else hides. With exactly one, its title replaces the
     * tab row and only its list shows. With two, only their buttons show, styled as a two-part
     * switch with the first one selected; with all three, all buttons show and pictures is
     * selected.
     */
    private void updateEmptyState() {
        try {
            titleView.setVisibility(View.GONE);
            tabsLayout.setVisibility(View.VISIBLE);

            if (picsAdapter.size() <= 0
                    && videosAdapter.size() <= 0
                    && otherAdapter.size() <= 0) {
                titleView.setText(getString(R.string.txt_more_attach));
                titleView.setVisibility(View.VISIBLE);
                tabsLayout.setVisibility(View.GONE);
                picsLayout.setVisibility(View.GONE);
                videosLayout.setVisibility(View.GONE);
                otherLayout.setVisibility(View.GONE);
            } else if (picsAdapter.size() > 0
                    && videosAdapter.size() == 0
                    && otherAdapter.size() == 0) {
                titleView.setText(getString(R.string.btn_pics));
                titleView.setVisibility(View.VISIBLE);
                tabsLayout.setVisibility(View.GONE);
                picsLayout.setVisibility(View.VISIBLE);
                videosLayout.setVisibility(View.GONE);
                otherLayout.setVisibility(View.GONE);
            } else if (picsAdapter.size() == 0
                    && videosAdapter.size() > 0
                    && otherAdapter.size() == 0) {
                titleView.setText(getString(R.string.txt_videos_and_audios));
                titleView.setVisibility(View.VISIBLE);
                tabsLayout.setVisibility(View.GONE);
                picsLayout.setVisibility(View.GONE);
                videosLayout.setVisibility(View.VISIBLE);
                otherLayout.setVisibility(View.GONE);
            } else if (picsAdapter.size() == 0
                    && videosAdapter.size() == 0
                    && otherAdapter.size() > 0) {
                titleView.setText(getString(R.string.txt_other));
                titleView.setVisibility(View.VISIBLE);
                tabsLayout.setVisibility(View.GONE);
                picsLayout.setVisibility(View.GONE);
                videosLayout.setVisibility(View.GONE);
                otherLayout.setVisibility(View.VISIBLE);
            } else if (picsAdapter.size() > 0
                    && videosAdapter.size() > 0
                    && otherAdapter.size() == 0) {
                // With two categories, the first of the pair is selected and its list shown, and
                // the second takes the right-rounded unselected style.
                otherButton.setVisibility(View.GONE);
                picsButton.setVisibility(View.VISIBLE);
                picsButton.setBackgroundResource(R.drawable.tl_bl_ffffff_shape);
                picsButton.setTextColor(0xFF53affe);
                videosButton.setVisibility(View.VISIBLE);
                videosButton.setBackgroundResource(R.drawable.tr_br_53affe_shape);
                videosButton.setTextColor(0xFFffffff);
                picsLayout.setVisibility(View.VISIBLE);
                videosLayout.setVisibility(View.GONE);
                otherLayout.setVisibility(View.GONE);
            } else if (picsAdapter.size() > 0
                    && videosAdapter.size() == 0
                    && otherAdapter.size() > 0) {
                videosButton.setVisibility(View.GONE);
                picsButton.setVisibility(View.VISIBLE);
                picsButton.setBackgroundResource(R.drawable.tl_bl_ffffff_shape);
                picsButton.setTextColor(0xFF53affe);
                otherButton.setVisibility(View.VISIBLE);
                otherButton.setBackgroundResource(R.drawable.tr_br_53affe_shape);
                otherButton.setTextColor(0xFFffffff);
                picsLayout.setVisibility(View.VISIBLE);
                videosLayout.setVisibility(View.GONE);
                otherLayout.setVisibility(View.GONE);
            } else if (picsAdapter.size() == 0
                    && videosAdapter.size() > 0
                    && otherAdapter.size() > 0) {
                picsButton.setVisibility(View.GONE);
                videosButton.setVisibility(View.VISIBLE);
                videosButton.setBackgroundResource(R.drawable.tl_bl_ffffff_shape);
                videosButton.setTextColor(0xFF53affe);
                otherButton.setVisibility(View.VISIBLE);
                otherButton.setBackgroundResource(R.drawable.tr_br_53affe_shape);
                otherButton.setTextColor(0xFFffffff);
                picsLayout.setVisibility(View.GONE);
                videosLayout.setVisibility(View.VISIBLE);
                otherLayout.setVisibility(View.GONE);
            } else {
                picsButton.setVisibility(View.VISIBLE);
                picsButton.setBackgroundResource(R.drawable.tl_bl_ffffff_shape);
                picsButton.setTextColor(0xFF53affe);
                videosButton.setVisibility(View.VISIBLE);
                videosButton.setBackgroundResource(R.drawable.border_53affe_shape);
                videosButton.setTextColor(0xFFffffff);
                otherButton.setVisibility(View.VISIBLE);
                otherButton.setBackgroundResource(R.drawable.tr_br_53affe_shape);
                otherButton.setTextColor(0xFFffffff);
                picsLayout.setVisibility(View.VISIBLE);
                videosLayout.setVisibility(View.GONE);
                otherLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * Registered in onCreate for add_options_success. It only logs the url carried in the data
     * bundle and changes no state.
     */
    private BroadcastReceiver addOptionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());
            if (intent.getAction().equals("add_options_success")) {
                logger.debug("Consultation add options success.");
                Bundle bundle = intent.getBundleExtra("data");
                if (bundle != null) {
                    String url = bundle.getString("url");
                    logger.debug("Url is {}.", url);
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.ml_medias_info;
    }

    @Override
    protected void releaseResources() {
        logger.debug("Clear UI.");
        if (picsLayout != null) {
            picsLayout.removeAllViews();
            picsLayout = null;
        }
        if (videosLayout != null) {
            videosLayout.removeAllViews();
            videosLayout = null;
        }
        if (otherLayout != null) {
            otherLayout.removeAllViews();
            otherLayout = null;
        }
        picsRecycler = null;
        if (picsAdapter != null) {
            picsAdapter.clearItems();
            picsAdapter = null;
        }
        videosRecycler = null;
        if (videosAdapter != null) {
            videosAdapter.clearItems();
            videosAdapter = null;
        }
        otherRecycler = null;
        if (otherAdapter != null) {
            otherAdapter.clearItems();
            otherAdapter = null;
        }
        downloadManager = null;
        if (player != null) {
            player.release();
        }
        player = null;
    }

    /**
     * Every receiver this activity registers, stored by key so that onDestroy can unregister them
     * all. It is filled by onCreate and registerReceiverByKey.
     */
    private Map<String, BroadcastReceiver> receivers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBackButton();

        receivers = new HashMap<>();

        IntentFilter filter = new IntentFilter();
        filter.addAction("add_options_success");
        registerReceiver(addOptionsReceiver, filter);
        // Recorded in receivers right after registering, so onDestroy unregisters it.
        receivers.put("add_options_success", addOptionsReceiver);


        downloadManager = new FileDownloader();
        player = new MediaPlayer();

        guideLayout = (LinearLayout) findViewById(R.id.llGuideAddPics);
        guideLayout.setOnClickListener(this);
        guideImage = (ImageView) findViewById(R.id.imgGuideAddPics);
        guideImage.setOnClickListener(this);

        tabsLayout = (LinearLayout) findViewById(R.id.llTabs);
        titleView = (TextView) findViewById(R.id.txtTitle);
        picsButton = (Button) findViewById(R.id.btnPics);
        picsButton.setOnClickListener(this);
        videosButton = (Button) findViewById(R.id.btnVideos_and_audios);
        videosButton.setOnClickListener(this);
        otherButton = (Button) findViewById(R.id.btnOther);
        otherButton.setOnClickListener(this);

        picsLayout = (LinearLayout) findViewById(R.id.llPictures);
        videosLayout = (LinearLayout) findViewById(R.id.llVideos_and_audios);
        otherLayout = (LinearLayout) findViewById(R.id.llOther);

        picsAdapter = new MediasAdapter(this);
        picsWrapper = new HeaderFooterAdapter(picsAdapter);
        picsRecycler = (RecyclerView) findViewById(R.id.gdPictures);
        FastScrollLinearLayoutManager layoutManager = new FastScrollLinearLayoutManager(this);
        picsRecycler.setLayoutManager(layoutManager);
        picsRecycler.setAdapter(picsWrapper);

        videosAdapter = new MediasAdapter(this);
        videosWrapper = new HeaderFooterAdapter(videosAdapter);
        videosRecycler = (RecyclerView) findViewById(R.id.gdVideos_and_audios);
        FastScrollLinearLayoutManager layoutManager2 = new FastScrollLinearLayoutManager(this);
        videosRecycler.setLayoutManager(layoutManager2);
        videosRecycler.setAdapter(videosWrapper);

        otherAdapter = new MediasAdapter(this);
        otherWrapper = new HeaderFooterAdapter(otherAdapter);
        otherRecycler = (RecyclerView) findViewById(R.id.gdOther);
        FastScrollLinearLayoutManager layoutManager3 = new FastScrollLinearLayoutManager(this);
        otherRecycler.setLayoutManager(layoutManager3);
        otherRecycler.setAdapter(otherWrapper);

        noInfoLayout = (LinearLayout) findViewById(R.id.llNotInfo);

        Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null) {
            consultationId = bundle.getString("consultationId");
            patientId = bundle.getString("patientId");
            isPhone = bundle.getBoolean("IS_PHONE", false);
            isCircle = bundle.getBoolean("IS_CIRCLE", false);

            // Pictures queued in MediaOptionManager for this consultation. This is the list every
            // refresh merges, and it is only assigned here.
            localMedias = MediaOptionManager.getInstance(this)
                    .getOptions(consultationId);

            List<Ward> wards = SessionManager.getDataManager().getConsultationDao()
                    .queryById(consultationId);
            if (wards.size() > 0) {
                consultation = wards.get(0);
            }

            // The patient entry matching patientId decides whether the new-media mark is cleared
            // on the server.
            if (consultation != null) {
                List<Patient2> patients = consultation.getPatients();
                for (Patient2 temp : patients) {
                    if (temp.getPatientId().equals(patientId)) {
                        patientItem = temp;
                        break;
                    }
                }

                if (patientItem != null) {
                    if (patientItem.isHasNewMedias()) {
                        clearReadPoint();
                    }
                }
            }

            // This first refresh shows what the table already holds, before loadMedias fetches the
            // server list.
            refreshMedias();
        }

        addView = findViewById(R.id.imgAdd);
        addView.setOnClickListener(this);

        // The add button and the first-time guide appear only when canAddMedias is set, outside a
        // circle. The guide keeps showing until hideGuide stores false under firstGuideKey.
        if (!isCircle && (consultation != null && consultation.isCanAddMedias())) {
            addView.setVisibility(View.VISIBLE);
            if (SessionManager.getSharedPrefs(this)
                    .getBoolean(firstGuideKey, true)) {
                guideLayout.setVisibility(View.VISIBLE);
                guideImage.setVisibility(View.VISIBLE);
            } else {
                guideLayout.setVisibility(View.GONE);
                guideImage.setVisibility(View.GONE);
            }
        } else {
            addView.setVisibility(View.GONE);

            guideLayout.setVisibility(View.GONE);
            guideImage.setVisibility(View.GONE);
        }

        // Runs last, after the stored media are shown; its success path refreshes the grids again.
        loadMedias();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!receivers.isEmpty()) {
            for (String receiverKey : receivers.keySet()) {
                unregisterReceiver(receivers.get(receiverKey));
            }
        }

        receivers.clear();

        DownloadManager2.getInstance().cancelAll();
    }

    @Override
    protected void onPause() {
        // Playback stops whenever the activity leaves the foreground.
        super.onPause();

        stopPlayer();
    }

    /**
     * @param key             要注册的receiver的key
     */
    public Intent registerReceiverByKey(String key, BroadcastReceiver receiver, IntentFilter intentFilter) {
        // Stored under the key so that unregisterReceiverByKey and onDestroy can find it; reusing
        // a key replaces the stored receiver.
        receivers.put(key, receiver);
        logger.debug("registerReceiver: " + key);
        return super.registerReceiver(receiver, intentFilter);
    }

    /**
     * 销毁receiver
     *
     * @param key 要销毁的receiver的key
     */
    public void unregisterReceiverByKey(String key) {
        // An unknown key is ignored. A known one is unregistered and removed from the map, so
        // onDestroy does not unregister it a second time.
        if (receivers.containsKey(key)) {
            unregisterReceiver(receivers.get(key));
            receivers.remove(key);
            logger.debug("unregisterReceiver: " + key);
        }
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
     * Null until onCreate reads a bundle; mergeLocalMedias treats null the same as an empty list.
     */
    private ArrayList<ConsultationFileCategory> localMedias;

    /**
     * Receives the consultation id and file path of a failed upload and ignores events for another
     * consultation. It calls startDownload on the pictures adapter for that path and redraws the
     * grid; a null consultationId of its own throws, and the exception is logged.
     */
    public void uploadError(String consultationId, String absolutePath) {
        logger.debug("Upload error.");
        try {
            if (this.consultationId.equals(consultationId)) {
                if (picsAdapter != null) {
                    picsAdapter.startDownload(absolutePath);
                    picsWrapper.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * Counterpart of uploadError for a finished upload: it calls stopDownload for the path and
     * redraws the grid, under the same consultation check.
     */
    public void uploadSuccess(String consultationId, String absolutePath) {
        logger.debug("Upload success.");
        try {
            if (this.consultationId.equals(consultationId)) {
                if (picsAdapter != null) {
                    picsAdapter.stopDownload(absolutePath);
                    picsWrapper.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * Passes an upload's progress for the path to the pictures adapter. Unlike the neighbouring
     * callbacks, it does not notify the wrapper here.
     */
    public void setLocalProgress(String consultationId, String absolutePath, int progress) {
        logger.debug("Set local progress.");
        try {
            if (this.consultationId.equals(consultationId)) {
                if (picsAdapter != null) {
                    picsAdapter.updateProgress(absolutePath, progress);
                }
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * Removes the picture with that url from the pictures grid and redraws it; the row padding is
     * not recomputed here.
     */
    public void deletePicture(String consultationId, String url) {
        logger.debug("Delete picture entity.");
        try {
            if (this.consultationId.equals(consultationId)) {
                if (picsAdapter != null) {
                    picsAdapter.removeItem(url);
                    picsWrapper.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * apply writes the flag in the background, while the guide is hidden at once either way.
     */
    private void hideGuide() {
        SessionManager.getSharedPrefs(this).edit()
                .putBoolean(firstGuideKey, false).apply();

        guideLayout.setVisibility(View.GONE);
        guideImage.setVisibility(View.GONE);
    }

    /**
     * Tells the server, on a background thread, that this patient's media have been seen, and on
     * code 0 clears hasNewMedias for that patient in the stored consultation. Circle shares skip
     * this. It is only called from onCreate after the consultation was found, so consultation is
     * set when the thread reads it.
     */
    private void clearReadPoint() {
        logger.debug("Clear read point.");
        if (!isCircle) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("consultationId", consultationId);
                    params.put("patientId", patientId);
                    params.put("type", "MEDIAS");

                    // messageHandler is passed to requestJson. A null result leaves the local flag
                    // unchanged.
                    JSONObject result = HttpRequester.requestJson(MediasActivity.this,
                            "post",
                            "https://service.example/app/consultation/read-medias", params, messageHandler);

                    if (result != null) {
                        try {
                            int code = result.getInt("code");
                            logger.debug("Clear read point result code is {}.", code);
                            if (code == 0) {
                                List<Patient2> items = consultation.getPatients();
                                for (Patient2 temp : items) {
                                    if (temp.getPatientId().equals(patientId)) {
                                        temp.setHasNewMedias(false);
                                    }
                                }

                                // The updated patient list is written back and the whole
                                // consultation row is updated, so the mark stays cleared the next
                                // time the consultation is loaded.
                                consultation.setPatients(items);

                                SessionManager.getDataManager().getConsultationDao().update(consultation);
                            }
                        } catch (JSONException e) {
                            logger.error("Clear read point JSON error.", e);
                        }
                    }
                }
            };
            new Thread(task).start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the picture picker preselected with every path already queued for this
            // consultation, for all patients. onActivityResult handles the pick under request code
            // 89.
            case R.id.imgAdd: {
                ArrayList<ConsultationFileCategory> options = MediaOptionManager.getInstance(this)
                        .getOptions(consultationId);

                ArrayList<String> selectPaths = new ArrayList<>();
                if (options != null) {
                    for (ConsultationFileCategory temp : options) {
                        selectPaths.add(temp.getName());
                    }
                }

                Intent intent = new Intent(this, CheckPictureActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("lstPaths", selectPaths);

                intent.putExtra("data", bundle);

                startActivityForResult(intent, 89);
                break;
            }
            // Tapping either the guide overlay or its image dismisses the guide for good.
            case R.id.llGuideAddPics:
            case R.id.imgGuideAddPics: {
                hideGuide();
                break;
            }
            // Pressing a tab sets tabClicked, so later merges with nothing to add leave the chosen
            // tab in place.
            case R.id.btnPics: {
                tabClicked = true;
                selectTab(1);
                break;
            }
            case R.id.btnVideos_and_audios: {
                tabClicked = true;
                selectTab(2);
                break;
            }
            case R.id.btnOther: {
                tabClicked = true;
                selectTab(3);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 89: {
                        logger.debug("Check picture success.");
                        Bundle bundle = data.getBundleExtra("data");
                        if (bundle != null) {
                            // Clears the static selection list held by ImageAdapter2 once the
                            // result has been read here.
                            ImageAdapter2.selectedPaths.clear();

                            ArrayList<String> lstPaths = bundle.getStringArrayList("lstPaths");
                            // Paths whose files no longer exist are dropped before anything is
                            // merged or queued.
                            removeMissingFiles(lstPaths);

                            ArrayList<ConsultationFileCategory> options = new ArrayList<>();
                            // The result can include paths that were preselected because they were
                            // already queued. mergeLocalMedias leaves out those that
                            // MediaOptionManager already holds, unless firstLoad is set.
                            for (String temp : lstPaths) {
                                ConsultationFileCategory tempOption = new ConsultationFileCategory();
                                // name carries the local path, fileUrl the patient id and fileId
                                // the consultation type, and categoryType is 4 in phone mode and 5
                                // otherwise. A null consultation throws here, and the catch drops
                                // the whole result.
                                tempOption.setName(temp)
                                        .setFileUrl(patientId)
                                        .setFileId(consultation.getConsultationType())
                                        .setCategoryType(isPhone ? 4 : 5);

                                options.add(tempOption);
                            }

                            // Merged before addOptions, because once the manager holds these
                            // paths, containsPath would keep them out of the grid unless firstLoad
                            // is set.
                            mergeLocalMedias(options);

                            // Queues the picks under this consultation and starts their upload.
                            MediaOptionManager.getInstance(MediasActivity.this)
                                    .addOptions(consultationId, options)
                                    .startUpload(consultationId);
                        }
                        break;
                    }
                }
            }

            // Reached for every result, including cancelled ones and other request codes.
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }
}
