/*
 * Binds chat messages to list rows in a BaseQuickAdapter, showing text, image, video, voice and
 * custom rows in either the self or the other container. bindMessage decides the side and then
 * hands image and video rows to bindPicture and voice rows to bindVoice. bindPicture and
 * updateProgress share a map from message id to the picture view that shows its upload progress.
 * Voice playback runs through a single MediaPlayer together with the currently animating icon.
 * Every playback path, whether by stopMusic, resetPlayer or release, ends by releasing that player
 * and setting it to null, so the next play creates a fresh one.
 */
package com.ralvilin.doctor.activity.digital_ward.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.helper.BitmapUtils;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.ReSendMessageDialog;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.activity.conversation.bean.AdapterMsg;
import com.ralvilin.doctor.activity.conversation.bean.CustomMsg;
import com.ralvilin.doctor.activity.conversation.bean.FollowTableContent;
import com.ralvilin.doctor.activity.conversation.bean.UserInfo2;
import com.ralvilin.doctor.activity.conversation.bean.VideoInfo;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.digital_ward.view.ChatActivity;
import com.ralvilin.doctor.activity.image_viewer.ImagePagerSingleActivity;
import com.ralvilin.doctor.activity.image_viewer.bean.FileEntity;
import com.ralvilin.doctor.activity.image_viewer.bean.FilesEntity;
import com.ralvilin.doctor.activity.login.view.CommonWebViewActivity;
import com.ralvilin.doctor.activity.me.SelfDoctorPageActivity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.ProcessImageView;
import com.ralvilin.doctor.ctrl.CustomMenuOperation;
import com.ralvilin.doctor.listener.NoDoubleClickListener;
import com.ralvilin.doctor.task.image.BubbleBitmapUtils;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.utils.glide.ImageLoader;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聊天界面适配器
 */
public class ChatAdapter extends BaseQuickAdapter {
    /**
     * Logs playback steps and the exceptions that the bitmap, file and player code catches and
     * swallows.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatAdapter.class);
    /**
     * Used for resources, system services and starting activities; the resend click casts it to
     * ChatActivity, so the adapter must be built with that activity for resend to work.
     */
    private Context context;
    /**
     * Selects the rows that the picture viewer reads from the message DAO when a picture is
     * tapped.
     */
    private String chatId;
    /**
     * Animation resource to put back on currentVoiceIcon when its playback ends; it is set
     * together with currentVoiceIcon.
     */
    private int voiceBackgroundRes;
    /**
     * Set just before a play starts and cleared by stopMusic and resetPlayer; a new click checks
     * it to stop the earlier playback first.
     */
    private boolean isPlayingVoice = false;
    /**
     * Created lazily by playMusic or playBase64Audio and released and nulled after every stop or
     * completion, so it never outlives one playback.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Row icon whose animation marks the voice now playing; its tag holds that message's audio
     * URL, and the tag is set to an empty string when playback ends.
     */
    private ImageView currentVoiceIcon;

    /**
     * Maps a message id to the picture view now showing its upload progress, so progress events
     * from outside reach the right recycled view.
     */
    private Map<String, ProcessImageView> progressViews;

    public ChatAdapter(Context context, String chatId, int layoutResId, List<AdapterMsg> data) {
        super(layoutResId, data);
        this.context = context;
        this.chatId = chatId;
        progressViews = new HashMap<>();
    }

    /**
     * Thumbnail lookup order: the memory cache keyed by path, then the message's base64 payload,
     * then BitmapUtils.createThumbnailFromFile, then decoding the path itself, and finally the media_icon
     * resource. Every bitmap shown is masked with the bubble background before it is cached.
     */
    private void bindPicture(final AdapterMsg item, ProcessImageView imageView, ImageView playView, int infoBackgroundID) {
        // A recycled view may still be registered under an earlier message id; removing it by
        // value stops that message's progress from drawing on this row.
        progressViews.values().remove(imageView);
        // Transferring, draft and "def" items get registered and start at 0 %. Transferred or
        // failed items stop the indicator and leave the map. Any other status leaves the map
        // unchanged. Because equals is called directly on attachStatus and messageStatus, media
        // items are expected to carry both.
        if (item.attachStatus.equals("transferring") || item.messageStatus.equals("draft")
                || "def".equals(item.attachStatus)) {
            progressViews.put(item.messageId, imageView);
            updateProgress(item.messageId, 0);
        } else if (item.attachStatus.equals("transferred") || "fail".equals(item.messageStatus)) {
            imageView.setIsStart(false);
            progressViews.remove(item.messageId);
        }

        // For images, the local thumbnail is preferred and the URL is used when it is empty;
        // videos follow the same rule with the videoInfo fields. That path is also the cache key
        // for the bitmap.
        String imagePath;
        if ("image".equals(item.messageType)) {
            playView.setVisibility(View.GONE);
            imagePath = item.imageInfo.getThumbLocalPath();
            if (imagePath == null || imagePath.length() == 0) {
                imagePath = item.imageInfo.getUrl();
            }
        } else {
            playView.setVisibility(View.VISIBLE);
            imagePath = item.videoInfo.thumLocalPath;
            if (imagePath == null || imagePath.length() == 0) {
                imagePath = item.videoInfo.url;
            }
        }
        imageView.setPath(imagePath);
        Bitmap bitmap = BitmapUtils.getCachedBitmap(imagePath);
        // The base64 branch masks and caches what it decodes but writes no file; when decoding
        // fails, control falls through to the file-based lookup below.
        if (bitmap == null && item.fileBase64 != null && item.fileBase64.length() > 0) {
            bitmap = ChatMessageManager.getInstance().decodeBase64Bitmap(item.fileBase64);
            if (bitmap != null) {
                //原始图片截取
                bitmap = BubbleBitmapUtils.createBubbleBitmap(BitmapUtils.createThumbnailFromBitmap(context, bitmap, -1, -1), BitmapFactory.decodeResource(context.getResources(), infoBackgroundID));
                BitmapUtils.cacheBitmap(imagePath, bitmap);
            }
        }

        // Reached on a cache miss with no usable base64. When createThumbnailFromFile succeeds,
        // its result is masked and cached directly, with no file written and no database update.
        if (bitmap == null) {
            Bitmap cacheBitmap = BitmapUtils.createThumbnailFromFile(context, imagePath);
            if (cacheBitmap == null) {
                //先读取缓存的分辨率依然较大的缩略图
                cacheBitmap = DensityUtils.decodeBitmap(imagePath);
                if (cacheBitmap == null) {
                    cacheBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.media_icon);
                }
                //再次截取为合适的缩略图
                cacheBitmap = BitmapUtils.createThumbnailFromBitmap(context, cacheBitmap, -1, -1);
                //保存新的缩略图到缓存
                String thumLocalPath = context.getDir("image_cache", Context.MODE_PRIVATE).getAbsolutePath() + "/" +
                        System.currentTimeMillis();
                File imageLocalFile = new File(thumLocalPath);
                if (imageLocalFile.exists()) {
                    LOGGER.debug("File exists then to delete.");
                    imageLocalFile.delete();
                }
                FileOutputStream fos = null;
                boolean saved = false;
                try {
                    fos = new FileOutputStream(imageLocalFile);
                    // Writes JPEG at quality 100. saved is true only when compress reports success
                    // and no exception follows, and only then does the message row change.
                    saved = cacheBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    saved = false;
                    LOGGER.error("Exception", e);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            LOGGER.error("Exception", e);
                        }
                    }
                }
                // Once the thumbnail is written, the item's videoInfo is replaced with the source
                // path and the new file. The item is then inserted if its messageId has no row
                // yet, otherwise updated. This happens for image and video items alike.
                if (saved) {
                    item.videoInfo = new VideoInfo("", imagePath, thumLocalPath);
                    // 保存新文件路径到数据库
                    if (AppComponent.getInstance().getMessageDao().queryByMessageId(item.messageId).size() == 0) {
                        AppComponent.getInstance().getMessageDao().insert(item);
                    } else {
                        AppComponent.getInstance().getMessageDao().update(item);
                    }
                }
            }
            // Masks the thumbnail with the side's bubble drawable and caches it under the source
            // path, so later binds of this message hit the cache at the first step.
            bitmap = BubbleBitmapUtils.createBubbleBitmap(cacheBitmap, BitmapFactory.decodeResource(context.getResources(), infoBackgroundID));
            BitmapUtils.cacheBitmap(imagePath, bitmap);
        }
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOGGER.debug("On click picture.");
                // The viewer list comes from every stored message of this chat, not from the
                // adapter's data, so media not yet stored in the DAO are left out.
                List<AdapterMsg> imageChat = AppComponent.getInstance().getMessageDao().queryByChatId(chatId);
                // mPosition counts only image and video messages, matching the list built below.
                // For example, with text, image A, audio and video B, tapping B gives 1. An id
                // that is not found leaves it at 0.
                int mPosition = 0, index = 0;
                for (AdapterMsg adapterItem : imageChat) {
                    if ("image".equals(adapterItem.messageType) || "video".equals(adapterItem.messageType)) {
                        if (adapterItem.messageId.equals(item.messageId)) {
                            mPosition = index;
                        }
                        index++;
                    }
                }
                // Only image and video messages reach lstFile because of the continue branch, so
                // idx indexes the same order used to count mPosition.
                if (imageChat.size() > 0) {
                    // FileEntity keeps the media type in url, the thumbnail in name and
                    // local/remote in type, as ImageDetailFragment reads them.
                    List<FileEntity> lstFile = new ArrayList<>();
                    for (AdapterMsg adapterItem : imageChat) {
                        FileEntity file = new FileEntity();
                        if ("image".equals(adapterItem.messageType)) {
                            file.setUrl("image").setName(adapterItem.imageInfo.getThumbLocalPath());
                            if (adapterItem.imageInfo.getLocalPath() != null && adapterItem.imageInfo.getLocalPath().length() > 0) {
                                file.setType("local").setPath(adapterItem.imageInfo.getLocalPath());
                            } else {
                                file.setType("remote").setPath(adapterItem.imageInfo.getUrl());
                            }
                        } else if ("video".equals(adapterItem.messageType)) {
                            file.setUrl("video").setName(adapterItem.videoInfo.thumLocalPath);
                            if (adapterItem.videoInfo.localPath != null && adapterItem.videoInfo.localPath.length() > 0) {
                                file.setType("local").setPath(adapterItem.videoInfo.localPath);
                            } else {
                                file.setType("remote").setPath(adapterItem.videoInfo.url);
                            }
                        } else {
                            continue;
                        }
                        lstFile.add(file);
                    }
                    FilesEntity files = new FilesEntity();
                    files.setFiles(lstFile);
                    Intent intent = new Intent(context, ImagePagerSingleActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("files", files);
                    bundle.putInt("idx", mPosition);
                    // The bundle goes under the "data" extra with the keys files, idx and
                    // isLong_click, which the pager activity reads.
                    bundle.putBoolean("isLong_click", true);
                    intent.putExtra("data", bundle);
                    context.startActivity(intent);
                }
            }
        });
    }

    private void bindVoice(final boolean isSelf, final AdapterMsg item, LinearLayout voiceContentView, TextView voiceLengthTextView, final ImageView voiceAnimImg, final View voicePoint) {
        // Duration is in milliseconds and integer division truncates, so 4,900 ms shows as 4''.
        voiceLengthTextView.setText((int) (item.audioInfo.getDuration() / 1000) + "''");

        ViewGroup.LayoutParams lParams = voiceLengthTextView.getLayoutParams();
        int tempLength = (int) (item.audioInfo.getDuration() / 1000);
        // The bubble starts at 70 dp and grows by a piecewise rate: durations up to 5 s stay at
        // 70, 6 to 10 s add 10 dp per second over 5 (8 s gives 100), 11 to 20 s add 50 plus 5 per
        // second over 10 (15 s gives 145), and longer durations add 100 plus 2 per second over 20
        // (30 s gives 190). The pieces meet at 10 s (120) and 20 s (170).
        int tempLen = 70;
        if (tempLength > 5 && tempLength <= 10) {
            tempLen += (tempLength - 5) * 10;
        } else if (tempLength > 10 && tempLength <= 20) {
            tempLen += 50 + (tempLength - 10) * 5;
        } else if (tempLength > 20) {
            tempLen += 100 + (tempLength - 20) * 2;
        }

        lParams.width = DensityUtils.dip2px(context, tempLen);
        voiceLengthTextView.setLayoutParams(lParams);
        // The shared field holds the resource of the playing icon. resetPlayer and stopMusic
        // restore icons with it.
        int rowVoiceRes = isSelf ? R.anim.voice_round_left : R.anim.voice_round_right;
        //播放背景色初始化
        if (currentVoiceIcon == null || !item.audioInfo.getUrl().equals(currentVoiceIcon.getTag())) {
            AnimationDrawable animDrawable = (AnimationDrawable) voiceAnimImg.getBackground();
            animDrawable.stop();
            voiceAnimImg.setBackground(ContextCompat.getDrawable(context, rowVoiceRes));
        } else {
            //继续自动播放动画
            AnimationDrawable animDrawable = (AnimationDrawable) voiceAnimImg.getBackground();
            animDrawable.start();
            voiceAnimImg.setTag(item.audioInfo.getUrl());
            currentVoiceIcon = voiceAnimImg;
            voiceBackgroundRes = rowVoiceRes;
        }

        // Captured at bind time, so a click stores this row's resource rather than a later bind's
        // value; the previous icon is restored with its own resource.
        final int tempResId = rowVoiceRes;
        voiceContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // Only plays when a local file or a base64 payload exists; otherwise the click
                    // does nothing at all, not even marking the message as heard.
                    if ((item.audioInfo != null
                            && item.audioInfo.getLocalPath() != null
                            && item.audioInfo.getLocalPath().length() != 0)
                            || (item.fileBase64 != null
                            && item.fileBase64.length() != 0)) {
                        // Marks the message as listened and hides the unread dot at once, before
                        // playback starts or fails.
                        ChatMessageManager.getInstance().updateStatus(item.messageId, "listen");
                        voicePoint.setVisibility(View.GONE);
                        // Whichever icon was animating is stopped and reset with its own stored
                        // resource before deciding whether this click is a toggle.
                        if (currentVoiceIcon != null) {
                            AnimationDrawable animDrawable = (AnimationDrawable) currentVoiceIcon.getBackground();
                            animDrawable.stop();
                            currentVoiceIcon.setBackground(ContextCompat.getDrawable(context, voiceBackgroundRes));
                        }
                        //点击自己控制开始和停止播放
                        if (currentVoiceIcon != null && currentVoiceIcon.getTag() != null
                                && ((String) currentVoiceIcon.getTag()).length() > 0
                                && voiceAnimImg.getTag() != null
                                && voiceAnimImg.getTag().equals(currentVoiceIcon.getTag())) {
                            stopMusic();
                        } else {
                            if (isPlayingVoice) {
                                stopMusic();
                            }

                            // currentVoiceIcon, voiceBackgroundRes and the tag are set before
                            // playback, so the completion and error paths can restore this icon.
                            currentVoiceIcon = voiceAnimImg;
                            voiceBackgroundRes = tempResId;
                            voiceAnimImg.setTag(item.audioInfo.getUrl());
                            final AnimationDrawable voiceAnimation = (AnimationDrawable) voiceAnimImg
                                    .getBackground();
                            voiceAnimation.start();
                            // The base64 payload wins over the local path when both exist.
                            if (item.fileBase64 != null && item.fileBase64.length() > 0) {
                                playBase64Audio(item.fileBase64);
                            } else {
                                playMusic(item.audioInfo.getLocalPath());
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Exception", e);
                }
            }
        });
    }

    private void playMusic(String path) {
        LOGGER.debug("Play music.Path is {}.", path);
        // An empty path returns before isPlayingVoice or the player are touched.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        isPlayingVoice = true;
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // reset returns the reused player to idle so setDataSource is valid; prepare runs
            // synchronously on the calling thread before start.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The completion listener is set after start; on completion, resetPlayer restores the
            // icon and releases the player.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    LOGGER.debug("Play completion.");
                    resetPlayer();
                }
            });
        } catch (Exception e) {
            LOGGER.error("Exception", e);
            // Any failure in setting the source, preparing or starting restores the icon and
            // releases the player through resetPlayer.
            resetPlayer();
        }
    }

    /**
     * Ends playback whether or not the player is still playing. It restores and clears the icon
     * first, then stops and resets; the finally releases and nulls the player even when stop
     * throws in an invalid state.
     */
    private void resetPlayer() {
        if (currentVoiceIcon != null) {
            AnimationDrawable animDrawable = (AnimationDrawable) currentVoiceIcon.getBackground();
            animDrawable.stop();
            currentVoiceIcon.setBackground(ContextCompat.getDrawable(context, voiceBackgroundRes));
            currentVoiceIcon.setTag("");
            currentVoiceIcon = null;
        }

        try {
            isPlayingVoice = false;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (Exception e) {
            LOGGER.error("Exception", e);
        } finally {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }

    /**
     * Unlike resetPlayer, this restores and clears currentVoiceIcon only while the player is
     * playing; otherwise the icon reference stays set. The player is always released and nulled.
     */
    public void stopMusic() {
        LOGGER.debug("Stop music.");
        try {
            isPlayingVoice = false;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (currentVoiceIcon != null) {
                    AnimationDrawable animDrawable = (AnimationDrawable) currentVoiceIcon.getBackground();
                    animDrawable.stop();
                    currentVoiceIcon.setBackground(ContextCompat.getDrawable(context, voiceBackgroundRes));
                    currentVoiceIcon.setTag("");
                    currentVoiceIcon = null;
                }
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (Exception e) {
            LOGGER.error("Exception", e);
        } finally {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }

    /**
     * Menu callbacks for a text bubble that switch it between its normal and highlighted
     * backgrounds and copy its text.
     */
    class ChatMessageActionListener implements CustomMenuOperation.MenuOperation {
        int paddingLeft, paddingTop, paddingRight, paddingBottom;
        private boolean isSelf;
        private TextView textView;

        ChatMessageActionListener(boolean isSelf, TextView textView) {
            this.isSelf = isSelf;
            this.textView = textView;
            // The padding is captured at construction and applied again after each background
            // change, because setting a background drawable can replace the view's padding with
            // the drawable's own.
            paddingLeft = this.textView.getPaddingLeft();
            paddingTop = this.textView.getPaddingTop();
            paddingRight = this.textView.getPaddingRight();
            paddingBottom = this.textView.getPaddingBottom();
        }

        @Override
        public void onBeforeShow() {
            this.textView.setBackgroundResource(isSelf ? R.drawable.chat_self_check : R.drawable.chat_other_check);
            this.textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        @Override
        public void onItemSelected(int actionId) {
            // Copy puts the text on the clipboard, shows a toast and returns before the background
            // reset below; any other action restores the normal bubble.
            if (actionId == 1) {//代表点击的“复制”
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(textView.getText());
                Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                return;
            }
            textView.setBackgroundResource(isSelf ? R.drawable.chat_self : R.drawable.chat_other);
            textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        @Override
        public void onDismissed() {
            this.textView.setBackgroundResource(isSelf ? R.drawable.chat_self : R.drawable.chat_other);
            this.textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }


    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        // The adapter is raw-typed, so every item is cast to AdapterMsg; other item types would
        // throw here.
        AdapterMsg data = (AdapterMsg) item;
        bindMessage(helper, data);
    }

    protected void bindMessage(BaseViewHolder helper, final AdapterMsg item) {
        Log.d("Chat.sendingStatus", item.messageType + " --> " + item.messageStatus);

        // Messages from the current user, from ids containing "_" (doctor ids), or with no
        // userInfo or userId are treated as "isLeft" and use the self container.
        final boolean isLeft;
        String userId = null;
        if (item.userInfo != null) {
            userId = item.userInfo.userId;
            if (userId != null) {
                isLeft = userId.equals(SessionManager.userId)
                        || userId.split("_").length > 1;
            } else {
                isLeft = true;
            }
        } else {
            isLeft = true;
        }
        // setGone shows the view when its flag is true. The system-message and follow-table views
        // are hidden on every bind because a recycled row may still show them.
        helper.setGone(R.id.item_chat_other_container, !isLeft);
        helper.setGone(R.id.item_chat_self_container, isLeft);
        helper.setGone(R.id.item_chat_system_msg, false);
        helper.setGone(R.id.item_chat_follow_table, false);

        CircleImageView avatarImg = helper.getView(isLeft ? R.id.item_chat_self_avatar : R.id.item_chat_other_avatar);
        TextView nameTv = helper.getView(isLeft ? R.id.item_chat_self_name : R.id.item_chat_other_name);
        TextView timeTv = helper.getView(isLeft ? R.id.item_chat_self_time : R.id.item_chat_other_time);
        TextView contentTv = helper.getView(isLeft ? R.id.item_chat_self_content : R.id.item_chat_other_content);
        LinearLayout voiceContentView = helper
                .getView(isLeft ? R.id.item_chat_self_voice_container : R.id.item_chat_other_voice_container);
        ImageView voiceAnimImg = helper.getView(isLeft ? R.id.item_chat_self_voice_icon : R.id.item_chat_other_voice_icon);
        TextView voiceLengthTextView = helper
                .getView(isLeft ? R.id.item_chat_self_voice_length : R.id.item_chat_other_voice_length);
        ProcessImageView imageView = helper.getView(isLeft ? R.id.item_chat_self_picture : R.id.item_chat_other_picture);
        ImageView playView = helper.getView(isLeft ? R.id.item_chat_self_play : R.id.item_chat_other_play);
        ImageView resendView = helper.getView(isLeft ? R.id.item_chat_self_resend : R.id.item_chat_other_resend);
        ProgressBar uploadProgress = helper.getView(isLeft ? R.id.item_chat_self_upload : R.id.item_chat_other_upload);

        // A final copy so the avatar listener can read the id captured at bind time.
        final String tmpuserId = userId;
        int infoBackgroundID = isLeft ? R.drawable.chat_self2 : R.drawable.chat_other2;

        avatarImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.equals(tmpuserId, SessionManager.userId)) {
                    LOGGER.debug("jump self home page");
                    Bundle bundle = new Bundle();
                    bundle.putString("id", AppComponent.getDoctorId());
                    bundle.putString("hospitalId_id", AppComponent.getHospitalId());
                    Intent i = new Intent(context, SelfDoctorPageActivity.class);
                    i.putExtra("data", bundle);
                    context.startActivity(i);
                } else if (tmpuserId != null && tmpuserId.split("_").length > 1) {
                    LOGGER.debug("jump other doctor home page");
                    String id = tmpuserId.substring(0, tmpuserId.indexOf("_"));
                    String hospitalId = tmpuserId.substring(tmpuserId.indexOf("_") + 1);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", id);
                    bundle.putString("hospitalId_id", hospitalId);
                    Intent i = new Intent(context, DoctorPageActivity.class);
                    i.putExtra("data", bundle);
                    context.startActivity(i);
                } else {
                    LOGGER.debug("click patient avatar");
                }
            }
        });

        // The unread dot is hidden on every bind and shown again only for unheard voice messages
        // on the other side.
        helper.setGone(R.id.item_chat_other_point, false);
        // The spinner appears only for messages that are both sending and local.
        if ("sending".equals(item.messageStatus) && "local".equals(item.messageSource)) {
            uploadProgress.setVisibility(View.VISIBLE);
        } else {
            uploadProgress.setVisibility(View.GONE);
        }

        String textTime = DensityUtils.formatTime(item.time);
        // Drops everything up to and including the first hyphen of the formatted time; with no
        // hyphen, indexOf gives -1 and the whole string stays.
        timeTv.setText(textTime.substring(textTime.indexOf("-") + 1));
        playView.setVisibility("video".equals(item.messageType) ? View.VISIBLE : View.GONE);

        UserInfo2 tempUserInfo;
        if ("text".equals(item.messageType)) {// 文字消息
            tempUserInfo = item.userInfo;
            contentTv.setVisibility(View.VISIBLE);
            voiceContentView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            // With no contentInfo, the literal text "null" is shown.
            String content = "null";
            if (item.contentInfo != null) {
                content = item.contentInfo.content;
            }
            contentTv.setText(content);
            // 取消自定义的长按前，恢复长按功能
            contentTv.setOnLongClickListener(null);
            // A new action listener is made per bind so the menu updates this row's current view
            // and side.
            CustomMenuOperation.instance.showMenu(context, contentTv, new ChatMessageActionListener(isLeft, contentTv));
        } else if ("image".equals(item.messageType)
                || "video".equals(item.messageType)) {//图片、视频消息
            tempUserInfo = item.userInfo;
            contentTv.setVisibility(View.GONE);
            voiceContentView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            bindPicture(item, imageView, playView, infoBackgroundID);
        } else if ("audio".equals(item.messageType)) {
            // The unread dot is shown only on the other side and only while the message is
            // unheard.
            if (!isLeft && item.isUnListen()) {
                helper.setGone(R.id.item_chat_other_point, true);
            }
            tempUserInfo = item.userInfo;
            contentTv.setVisibility(View.GONE);
            voiceContentView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            bindVoice(isLeft, item, voiceContentView, voiceLengthTextView, voiceAnimImg,
                    helper.getView(R.id.item_chat_other_point));
        } else if ("custom".equals(item.messageType)) {//自定义消息
            // Custom rows set no name or avatar because tempUserInfo stays null.
            tempUserInfo = null;
            try {
                // 尝试解析自定义消息
                CustomMsg customMsg = (CustomMsg) JsonUtils2.fromJson(item.attachment, (Type) CustomMsg.class);
                if ("FOLLOWUP_TABLE".equals(customMsg.type)) {
                    helper.setGone(R.id.item_chat_other_container, false);
                    helper.setGone(R.id.item_chat_self_container, false);
                    helper.setGone(R.id.item_chat_follow_table, true);
                    FollowTableContent followTableContent = (FollowTableContent) JsonUtils2.fromJson(customMsg.content.msg,
                            (Type) FollowTableContent.class);
                    helper.setText(R.id.item_chat_follow_table_title, followTableContent.recordName);
                    helper.setText(R.id.item_chat_follow_table_info, followTableContent.outHosTime + " " + followTableContent.recordRelation);
                    helper.setText(R.id.item_chat_follow_table_name, item.contentInfo.extra.PATIENT_NAME);
                    helper.setText(R.id.item_chat_follow_table_time, textTime.substring(textTime.indexOf("-") + 1));
                    CircleImageView iconView = helper.getView(R.id.item_chat_follow_avatar);
                    ImageLoader.loadAvatar(context, item.contentInfo.extra.PATIENT_NAME, item.contentInfo.extra.ICON, iconView);
                    // 跳转
                    final String title = followTableContent.recordName;
                    helper.getView(R.id.item_chat_follow_table).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(helper.itemView.getContext(), CommonWebViewActivity.class);
                            // The page address is a fixed web path with the message's redirectUrl
                            // appended, opened with the record name as its title.
                            i.putExtra("url", "https://api.chatapp.example/html5/pages/docthealth#/healthresult" + customMsg.content.redirectUrl);
                            i.putExtra("content", title);
                            helper.itemView.getContext().startActivity(i);
                        }
                    });
                } else if ("SYSTEM_MESSAGES".equals(customMsg.type)) {
                    helper.setGone(R.id.item_chat_other_container, false);
                    helper.setGone(R.id.item_chat_self_container, false);
                    helper.setGone(R.id.item_chat_system_msg, true);
                    // Falls back to a fixed "unsupported message type" text when content is null.
                    helper.setText(R.id.item_chat_system_msg, customMsg.content != null ? customMsg.content.msg : "不支持的消息类型");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tempUserInfo = null;
        }

        //小红叉按钮
        if ("fail".equals(item.messageStatus) || "fail".equals(item.attachStatus)) {
            if (isLeft) {
                resendView.setVisibility(View.VISIBLE);
                resendView.setOnClickListener(new NoDoubleClickListener(1000L) {
                    @Override
                    protected void onNoDoubleClick(View v) {
                        // With the network up, opens ReSendMessageDialog for result with request
                        // code 100, passing the row's current adapter position; otherwise shows a
                        // network error toast.
                        if (KyUtils.networkStatusOK(context)) {
                            Intent intent = new Intent(context, ReSendMessageDialog.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("position", helper.getAdapterPosition());
                            intent.putExtra("data", bundle);
                            ((ChatActivity) context).startActivityForResult(intent, 100);
                        } else {
                            Toast.makeText(context, context.getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                resendView.setVisibility(View.GONE);
            }
        } else {
            resendView.setVisibility(View.GONE);
        }

        if (tempUserInfo != null) {
            String username = tempUserInfo.name;
            String iconPath = tempUserInfo.icon;
            // 判定为医生
            if (userId.split("_").length > 1) {
                nameTv.setText(username);
                ImageLoader.loadAvatar(context, username, iconPath, avatarImg);
                return;
            } else {
                if (item.contentInfo != null && item.contentInfo.extra != null) {
                    String patientName = item.contentInfo.extra.PATIENT_NAME;
                    if (patientName != null && patientName.length() > 0) {
                        nameTv.setText(patientName);
                        ImageLoader.loadAvatar(context, patientName, iconPath, avatarImg);
                        return;
                    }
                }
            }
            nameTv.setText(username);
            ImageLoader.loadAvatar(context, username, iconPath, avatarImg);
        }
    }

    /**
     * Stops the indicator but keeps the map entry, so a later updateProgress for the same id can
     * restart it.
     */
    public void cancelProgress(String messageId) {
        if (progressViews.containsKey(messageId)) {
            ProcessImageView currentImageView = progressViews.get(messageId);
            if (currentImageView != null) {
                currentImageView.setIsStart(false);
            }
        }
    }

    /**
     * Only ids registered by bindPicture are updated. At exactly 100 the indicator stops and the
     * entry is removed, so later events for that id are ignored; any other value starts the
     * indicator and sets the percentage.
     */
    public void updateProgress(String messageId, int progress) {
        if (progressViews.containsKey(messageId)) {
            ProcessImageView currentImageView = progressViews.get(messageId);
            if (currentImageView != null) {
                if (progress == 100) {
                    cancelProgress(messageId);
                    progressViews.remove(messageId);
                    return;
                }
                currentImageView.setIsStart(true);
                currentImageView.setProgress(progress);
            }
        }
    }

    @Override
    public void setNewData(List data) {
        // Keeps a copy of the list, so later changes to the caller's list do not reach the
        // adapter; no change notification is sent from here.
        mData = new ArrayList<>(data);
    }

    public void release() {
        // Stops playback and releases the MediaPlayer.
        stopMusic();
    }


    //播放base64语音
    public void playBase64Audio(String base64) {
        // Mirrors playMusic, except that the payload is decoded by ChatMessageManager and passed
        // to setDataSource with the context instead of a file path.
        LOGGER.debug("Play music.Base64 is {}.", base64);
        if (base64 == null || base64.length() == 0) {
            return;
        }
        isPlayingVoice = true;
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, ChatMessageManager.getInstance().decodeBase64Audio(base64));
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    LOGGER.debug("Play completion.");
                    resetPlayer();
                }
            });
        } catch (Exception e) {
            LOGGER.error("Exception", e);
            // A decode or prepare failure releases the player and restores the icon, just as a
            // normal completion does.
            resetPlayer();
        }
    }
}
