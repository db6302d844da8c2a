/*
 * Feeds a RecyclerView with the messages of one consultation chat. Every row inflates the same
 * layout, which holds a system-tip line, an "other" bubble side and a "self" bubble side.
 * bindMessage picks a side by comparing the sender id with the logged-in doctor's id, then fills
 * the row by message type: text with a copy menu, tip, image or video with a bubble-shaped
 * thumbnail, or audio with a duration-scaled bar. The host activity owns voice playback and the
 * record of which animation view is playing; the adapter reads and updates that record while
 * binding and on taps. pendingImages links message ids to picture views so upload progress can be
 * pushed in later through updateProgress and cancelProgress.
 */
package com.ralvilin.doctor.activity.consultation_info.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.listener.MessageClickListener;
import com.ralvilin.doctor.activity.consultation_info.helper.BitmapUtils;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.ReSendMessageDialog;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.activity.conversation.bean.ImageInfo;
import com.ralvilin.doctor.activity.conversation.bean.Message2;
import com.ralvilin.doctor.activity.conversation.bean.UserInfo2;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.image_viewer.ImagePagerSingleActivity;
import com.ralvilin.doctor.activity.image_viewer.bean.FileEntity;
import com.ralvilin.doctor.activity.image_viewer.bean.FilesEntity;
import com.ralvilin.doctor.activity.me.SelfDoctorPageActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.CustomMenuOperation;
import com.ralvilin.doctor.ctrl.ProcessImageView;
import com.ralvilin.doctor.listener.NoDoubleClickListener;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.task.image.BubbleBitmapUtils;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainChatAdapter extends RecyclerView.Adapter {
    private static org.slf4j.Logger logger = LoggerFactory.getLogger(MainChatAdapter.class);

    /**
     * Host screen; besides being the Context it supplies voice playback and its playing-view
     * record, the doctor info map used for names and icons, and the id of the conversation shown
     * in the image viewer.
     */
    private ConsultationChatInfoActivity activity;

    /**
     * Backing list in display order; a RecyclerView position is an index into it. addMessages and
     * clear change it without notifying the RecyclerView.
     */
    private ArrayList<Message2> messages;

    private LayoutInflater inflater;
    /**
     * Set to true whenever a text, image, video or audio row is bound; tip rows leave it alone and
     * clear() does not reset it. Read through hasMedia.
     */
    private boolean mediaShown = false;

    /**
     * Message id to the picture view showing that message's upload progress. An entry is added
     * when an image or video row binds while transferring, as a draft or with attach status "def".
     * It is removed when the row binds as transferred or failed, or when updateProgress receives
     * 100.
     */
    private Map<String, ProcessImageView> pendingImages;

    /**
     * Optional row-click callback. It is attached only while a row binds, so rows bound before
     * setListener is called have no click handler.
     */
    private MessageClickListener listener;
    /**
     * Profile read once at construction and used only to decide which side a row is drawn on; the
     * avatar click reads the profile again at click time.
     */
    private DoctorInfo currentUser;

    public MainChatAdapter(ConsultationChatInfoActivity activity) {
        this.activity = activity;
        this.messages = new ArrayList<Message2>();

        this.pendingImages = new HashMap<String, ProcessImageView>();
        this.inflater = activity.getLayoutInflater();
        currentUser = SessionManager.getUserProfile(activity);
    }


    /**
     * Returns the position itself, so an item's id changes whenever rows are inserted or removed
     * before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    /**
     * There is a single view type, so every row gets the same layout and the view type argument is
     * ignored; the holder is null if inflation threw.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    /**
     * The cast holds because createHolder is the only source of holders.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((ChatViewHolder) holder, position);
    }


    /**
     * Holds both bubble sides and the system line of one row; bindMessage shows one of them
     * through visibility. The unread dot txtOtherPoint exists only on the other side.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        //系统提示信息
        TextView txtSystemMsg;
        LinearLayout llOther;
        CircleImageView imgOtherIcon;
        TextView txtOtherChatName;
        TextView txtOtherChatTime;
        TextView txtOtherContent;
        LinearLayout llOtherListenVoice;
        LinearLayout llOtherVoiceLength;
        ImageView imgOtherAnimVoice;
        TextView txtOtherTimeLength;
        ProcessImageView imgOtherPicture;
        ImageView imgOtherStart;
        ImageView imgOtherResend;
        ProgressBar pbOtherUpload;
        TextView txtOtherPoint;
        LinearLayout llSelf;
        CircleImageView imgSelfIcon;
        TextView txtSelfChatName;
        TextView txtSelfChatTime;
        TextView txtSelfContent;
        LinearLayout llSelfListenVoice;
        LinearLayout llSelfVoiceLength;
        ImageView imgSelfAnimVoice;
        TextView txtSelfTimeLength;
        ProcessImageView imgSelfPicture;
        ImageView imgSelfStart;
        ImageView imgSelfResend;
        ProgressBar pbSelfUpload;

        public ChatViewHolder(View itemView) {
            super(itemView);

            this.txtSystemMsg = (TextView) itemView.findViewById(R.id.txtSystemMsg);

            this.llOther = (LinearLayout) itemView.findViewById(R.id.llOther);
            this.imgOtherIcon = (CircleImageView) itemView.findViewById(R.id.imgOtherIcon);
            this.txtOtherChatName = (TextView) itemView.findViewById(R.id.txtOtherChatName);
            this.txtOtherChatTime = (TextView) itemView.findViewById(R.id.txtOtherChatTime);
            this.txtOtherContent = (TextView) itemView.findViewById(R.id.txtOtherContent);
            this.llOtherListenVoice = (LinearLayout) itemView.findViewById(R.id.llOtherListenVoice);
            this.llOtherVoiceLength = (LinearLayout) itemView.findViewById(R.id.llOtherVoiceLength);
            this.imgOtherAnimVoice = (ImageView) itemView.findViewById(R.id.imgOtherAnimVoice);
            this.txtOtherTimeLength = (TextView) itemView.findViewById(R.id.txtOtherTimeLength);
            this.imgOtherPicture = (ProcessImageView) itemView.findViewById(R.id.imgOtherPicture);
            this.imgOtherStart = (ImageView) itemView.findViewById(R.id.imgOtherStart);
            this.imgOtherResend = (ImageView) itemView.findViewById(R.id.imgOtherResend);
            this.pbOtherUpload = (ProgressBar) itemView.findViewById(R.id.pbOtherUpload);
            this.txtOtherPoint = (TextView) itemView.findViewById(R.id.txtOtherPoint);

            this.llSelf = (LinearLayout) itemView.findViewById(R.id.llSelf);
            this.imgSelfIcon = (CircleImageView) itemView.findViewById(R.id.imgSelfIcon);
            this.txtSelfChatName = (TextView) itemView.findViewById(R.id.txtSelfChatName);
            this.txtSelfChatTime = (TextView) itemView.findViewById(R.id.txtSelfChatTime);
            this.txtSelfContent = (TextView) itemView.findViewById(R.id.txtSelfContent);
            this.llSelfListenVoice = (LinearLayout) itemView.findViewById(R.id.llSelfListenVoice);
            this.llSelfVoiceLength = (LinearLayout) itemView.findViewById(R.id.llSelfVoiceLength);
            this.imgSelfAnimVoice = (ImageView) itemView.findViewById(R.id.imgSelfAnimVoice);
            this.txtSelfTimeLength = (TextView) itemView.findViewById(R.id.txtSelfTimeLength);
            this.imgSelfPicture = (ProcessImageView) itemView.findViewById(R.id.imgSelfPicture);
            this.imgSelfStart = (ImageView) itemView.findViewById(R.id.imgSelfStart);
            this.imgSelfResend = (ImageView) itemView.findViewById(R.id.imgSelfResend);

            this.pbSelfUpload = (ProgressBar) itemView.findViewById(R.id.pbSelfUpload);
        }
    }

    /**
     * Shows the default head drawable when the key is null; otherwise Glide fetches the URL with
     * full disk caching. The listener only logs and returns false, so Glide still handles the
     * result itself. Any exception thrown while building the request is logged, not rethrown.
     */
    private void loadIcon(final ImageView iconView, String key) {
        logger.debug("Load icon url is {}.", key);

        try {
            if (key == null) {
                iconView.setImageResource(R.drawable.head);
                return;
            }

            Glide
                    .with(activity)
                    .load(key)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            logger.debug("Glide load success.");
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            logger.error("Glide load error.", e);
                            return false;
                        }
                    })
                    .into(iconView);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception", e);
        }
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself; on
     * failure the error is logged and null is returned.
     */
    public ChatViewHolder createHolder(ViewGroup group, int i) {
        ChatViewHolder holder = null;

        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.ml_chat_item, group, false);
            holder = new ChatViewHolder(view);
        } catch (Exception e) {
            logger.error("Exception", e);
        }

        return holder;
    }

    /**
     * Indexes straight into the list, so an out-of-range position throws
     * IndexOutOfBoundsException.
     */
    public Message2 getMessage(int position) {
        return messages.get(position);
    }

    /**
     * Picks the self or other widgets into locals, then fills them by msgType. Every visibility
     * and listener a recycled holder may carry from an earlier message is reset here, which is why
     * branches hide views they do not use.
     */
    public void bindMessage(final ChatViewHolder holder, final int position) {
        final Message2 message = messages.get(position);
        TextView contextTextView;
        LinearLayout listenVoice,
                llVoiceLength;
        ProgressBar pbUpload;
        CircleImageView imgIcon;
        TextView txtChatName, txtChatTime;
        ImageView imgAnimVoice;
        TextView txtTimeLength;
        ProcessImageView imgPicture;
        ImageView imgStart;
        ImageView imgResend;

        // A row counts as self unless both a sender id and the current user are known and differ;
        // a null sender, a null sender id or a missing profile all draw it on the self side.
        boolean isSelf = true;
        String senderId = null;
        if (message.getSender() != null) {
            senderId = message.getSender().getUserId();
            if (senderId != null && this.currentUser != null) {
                isSelf = senderId.equals(this.currentUser.getDoctorId());
            } else {
                isSelf = true;
            }
        }

        // Bubble mask matching the chosen side; image and video thumbnails are cut to this shape
        // so they point the same way as text bubbles.
        int drawableId;
        if (isSelf) {
            //聊天内容(自己)
            holder.llOther.setVisibility(View.GONE);
            holder.llSelf.setVisibility(View.VISIBLE);

            drawableId = R.drawable.chat_self2;

            contextTextView = holder.txtSelfContent;
            listenVoice = holder.llSelfListenVoice;
            llVoiceLength = holder.llSelfVoiceLength;
            imgIcon = holder.imgSelfIcon;
            txtChatName = holder.txtSelfChatName;
            txtChatTime = holder.txtSelfChatTime;
            imgAnimVoice = holder.imgSelfAnimVoice;
            txtTimeLength = holder.txtSelfTimeLength;
            imgPicture = holder.imgSelfPicture;
            imgStart = holder.imgSelfStart;
            imgResend = holder.imgSelfResend;
            pbUpload = holder.pbSelfUpload;

        } else {
            //聊天内容(别人)
            holder.llOther.setVisibility(View.VISIBLE);
            holder.llSelf.setVisibility(View.GONE);

            drawableId = R.drawable.chat_other2;

            contextTextView = holder.txtOtherContent;
            listenVoice = holder.llOtherListenVoice;
            llVoiceLength = holder.llOtherVoiceLength;
            imgIcon = holder.imgOtherIcon;
            txtChatName = holder.txtOtherChatName;
            txtChatTime = holder.txtOtherChatTime;
            imgAnimVoice = holder.imgOtherAnimVoice;
            txtTimeLength = holder.txtOtherTimeLength;
            imgPicture = holder.imgOtherPicture;
            imgStart = holder.imgOtherStart;
            imgResend = holder.imgOtherResend;
            pbUpload = holder.pbOtherUpload;
        }

        imgIcon.setOnClickListener(null);
        // Sender ids are read as a doctor id and a hospital id joined by an underscore; for
        // example "1024_7" opens DoctorPageActivity with id "1024" and hospitalId "7". The
        // own-profile page is opened instead when the sender is null or equals the profile's id,
        // taking the hospital from the profile.
        final String headerSenderId = senderId;
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoctorInfo doctorInfo = SessionManager.getUserProfile(activity);
                if (doctorInfo != null && (headerSenderId == null || headerSenderId.equals(doctorInfo.getDoctorId()))) {
                    //本地的医生信息
                    Bundle data = new Bundle();
                    String doctorId = doctorInfo.getDoctorId().substring(0, doctorInfo.getDoctorId().indexOf("_"));
                    data.putString("id", doctorId);
                    data.putString("hospitalId", doctorInfo.getHospitalId());

                    Intent intent = new Intent(activity, SelfDoctorPageActivity.class);
                    intent.putExtra("data", data);
                    activity.startActivity(intent);
                } else if (headerSenderId != null) {
                    String doctorId = headerSenderId.substring(0, headerSenderId.indexOf("_"));
                    String hospitalId = headerSenderId.substring(headerSenderId.indexOf("_") + 1);

                    Bundle data = new Bundle();
                    data.putString("id", doctorId);
                    data.putString("hospitalId", hospitalId);

                    Intent intent = new Intent(activity, DoctorPageActivity.class);
                    intent.putExtra("data", data);
                    activity.startActivity(intent);
                }
            }
        });

        // Hidden up front because a recycled holder may still show the dot from an earlier audio
        // row; only the audio branch turns it back on.
        holder.txtOtherPoint.setVisibility(View.GONE);

        // The upload spinner shows only while the message is "sending" and its file id is "local";
        // every other state hides it.
        if ("sending".equals(message.getStatus())) {
            if ("local".equals(message.getFileId())) {
                pbUpload.setVisibility(View.VISIBLE);
            } else {
                pbUpload.setVisibility(View.GONE);
            }
        } else {
            pbUpload.setVisibility(View.GONE);
        }

        String sendTime = Utils2.formatTimeMinute(message.getTimestamp());
        // Keeps the text after the first '-', dropping a leading segment such as a year; if the
        // formatted string has no '-', indexOf gives -1 and the whole string is kept.
        txtChatTime.setText(sendTime.substring(sendTime.indexOf("-") + 1));
        // Stays null for tip rows and unknown types, so the name and avatar block at the end is
        // skipped for them.
        UserInfo2 userInfo = null;
        //文本信息
        if ("text".equals(message.getMsgType())) {
            logger.debug("Message type is text.");

            mediaShown = true;

            userInfo = message.getSender();
            contextTextView.setText(message.getMessageContent().getContent());

            contextTextView.setVisibility(View.VISIBLE);

            // Drops any long-click handler left from this view's earlier binding before the menu
            // is wired to it.
            contextTextView.setOnLongClickListener(null);
            final TextView textView = contextTextView;
            final boolean isSelfCopy = isSelf;
            CustomMenuOperation.instance.showMenu(this.activity, contextTextView, new CustomMenuOperation.MenuOperation() {
                // Padding is captured when the callback is created and put back after each
                // background swap, because setBackgroundResource with a nine-patch replaces the
                // view's padding with the drawable's own.
                int paddingLeft = textView.getPaddingLeft();
                int paddingTop = textView.getPaddingTop();
                int paddingRight = textView.getPaddingRight();
                int paddingBottom = textView.getPaddingBottom();

                @Override
                public void onItemSelected(int position) {
                    // Item 1 copies the bubble text to the clipboard and confirms with a toast;
                    // any other item restores the normal bubble background.
                    switch (position) {
                        case 1:
                            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboardManager.setText(textView.getText());

                            Toast.makeText(activity, "复制成功", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            if (isSelfCopy) {
                                textView.setBackgroundResource(R.drawable.chat_self);
                            } else {
                                textView.setBackgroundResource(R.drawable.chat_other);
                            }

                            textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                            break;
                    }
                }

                @Override
                public void onBeforeShow() {
                    // Switches to the highlighted "_check" background while the menu is open;
                    // onDismissed and the default item switch it back.
                    if (isSelfCopy) {
                        textView.setBackgroundResource(R.drawable.chat_self_check);
                    } else {
                        textView.setBackgroundResource(R.drawable.chat_other_check);
                    }

                    textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }

                @Override
                public void onDismissed() {
                    if (isSelfCopy) {
                        textView.setBackgroundResource(R.drawable.chat_self);
                    } else {
                        textView.setBackgroundResource(R.drawable.chat_other);
                    }

                    textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
            });

            listenVoice.setVisibility(View.GONE);
            imgPicture.setVisibility(View.GONE);
            holder.txtSystemMsg.setVisibility(View.GONE);
        }

        //信息通知
        else if ("tip".equals(message.getMsgType())) {
            logger.debug("Message type is information notification.");
            // A tip hides both bubble sides and shows only the centred system line; the side
            // widgets keep their old content but sit inside hidden parents.
            holder.txtSystemMsg.setText(message.getMessageContent().getContent());
            holder.txtSystemMsg.setVisibility(View.VISIBLE);
            holder.llOther.setVisibility(View.GONE);
            holder.llSelf.setVisibility(View.GONE);
        }
        //图片信息
        else if ("image".equals(message.getMsgType())
                || "video".equals(message.getMsgType())) {
            logger.debug("Message type is image.");

            mediaShown = true;
            userInfo = message.getSender();
            imgPicture.setVisibility(View.VISIBLE);

            // In-progress states register this view under the message id and reset its progress to
            // 0 through updateProgress. Transferred and failed states turn the progress overlay
            // off and drop the registration.
            if (message.getAttachStatus().equals("transferring")
                    || message.getStatus().equals("draft")
                    || "def".equals(message.getAttachStatus())) {
                pendingImages.put(message.getMsgId(), imgPicture);
                updateProgress(message.getMsgId(), 0);
            } else if (message.getAttachStatus().equals("transferred")) {
                imgPicture.setIsStart(false);
                pendingImages.remove(message.getMsgId());
            } else if ("fail".equals(message.getStatus())) {
                //图片显示错误
                imgPicture.setIsStart(false);
                pendingImages.remove(message.getMsgId());
            }

            // Images take their paths from getFile and videos from getImage. The thumbnail path is
            // preferred and the URL is the fallback, and the chosen string is also the key for the
            // bitmap cache.
            String fileName = null;
            if ("image".equals(message.getMsgType())) {
                imgStart.setVisibility(View.GONE);
                fileName = message.getFile().getThumbLocalPath();
                if (fileName == null || fileName.length() == 0) {
                    fileName = message.getFile().getUrl();
                }
            } else {
                imgStart.setVisibility(View.VISIBLE);
                fileName = message.getImage().getThumbLocalPath();
                if (fileName == null || fileName.length() == 0) {
                    fileName = message.getImage().getUrl();
                }
            }

            imgPicture.setPath(fileName);
            Bitmap bitmap = null;
            final String localPath = "image".equals(message.getMsgType()) ? message.getFile().getLocalPath() : message.getImage().getLocalPath();

            // Lookup order is the cache keyed by fileName, then a decode of the full local file. A
            // decoded file is shrunk (the -1, -1 arguments are passed through as given), cut to
            // the bubble shape and cached under fileName, so later binds of the same message hit
            // the cache.
            bitmap = BitmapUtils.getCachedBitmap(fileName);
            if (bitmap == null
                    && localPath != null
                    && localPath.length() > 0) {
                bitmap = ChatMessageManager.getInstance().loadBitmap(localPath);
                if (bitmap != null) {
                    Bitmap thumBitmap = BitmapUtils.createThumbnailFromBitmap(activity, bitmap, -1, -1);
                    Bitmap bubbleShape = BitmapFactory.decodeResource(activity.getResources(), drawableId);
                    bitmap = BubbleBitmapUtils.createBubbleBitmap(thumBitmap, bubbleShape);
                    BitmapUtils.cacheBitmap(fileName, bitmap);
                }
            }

            // If neither the cache nor the local path gave a bitmap, try a thumbnail from the
            // file. A picture that gives none (one from the history has only its URL) is fetched
            // through Glide, as the picture viewer fetches it, showing its placeholder until then.
            // A video that gives none has a frame grabbed. The frame is
            // written as a JPEG to a new millisecond-named file in the private image_cache dir,
            // the message's image info is pointed at it, and the message is stored: inserted if no
            // row with its id exists, otherwise updated.
            if (bitmap == null) {
                bitmap = BitmapUtils.createThumbnailFromFile(activity, fileName);
                if (bitmap == null && "image".equals(message.getMsgType())) {
                    Glide.with(activity).load(fileName).placeholder(R.drawable.pictures_no).into(imgPicture);
                } else if (bitmap == null && (bitmap = Utils2.getVideoFrame(fileName)) != null) {
                    bitmap = BitmapUtils.createThumbnailFromBitmap(activity, bitmap, -1, -1);
                    App app = App.getInstance();
                    String thumbPath = app.getDir("image_cache",
                            App.getInstance().MODE_PRIVATE).getAbsolutePath();
                    // The file name is the current time in milliseconds, so two frames written in
                    // the same millisecond share a path; the delete below clears any older file at
                    // that path before writing.
                    thumbPath = thumbPath + "/" + System.currentTimeMillis();

                    File videoImageFile = new File(thumbPath);
                    if (videoImageFile.exists()) {
                        logger.debug("File exists then to delete.");
                        videoImageFile.delete();
                    }

                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(videoImageFile);
                        // Written at JPEG quality 100, the highest setting.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.flush();
                    } catch (Exception e) {
                        logger.error("Exception", e);
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (Exception e) {
                                logger.error("Exception", e);
                            }
                        }
                    }

                    // URL is left empty, localPath is set to the video's own path or URL, and
                    // thumbLocalPath is the JPEG just written. Later binds of this message
                    // therefore take thumbLocalPath as fileName.
                    ImageInfo imageInfo = new ImageInfo();
                    imageInfo.setUrl("")
                            .setLocalPath(fileName)
                            .setThumbLocalPath(thumbPath);
                    message.setImage(imageInfo);

                    if (SessionManager.getInstance().getMessageDao().queryById(message.getMsgId()).size() == 0) {
                        SessionManager.getInstance().getMessageDao().insert(message);
                    } else {
                        SessionManager.getInstance().getMessageDao().update(message);
                    }
                }
                // The bubble mask is applied and the result is cached under fileName, the same key
                // the earlier cache lookup uses.
                Bitmap bubbleShape = BitmapFactory.decodeResource(activity.getResources(), drawableId);
                bitmap = BubbleBitmapUtils.createBubbleBitmap(bitmap, bubbleShape);
                BitmapUtils.cacheBitmap(fileName, bitmap);
            }

            // When no bitmap came from any source, the view is left to the Glide request started
            // above for images.
            if (bitmap != null) {
                Glide.clear(imgPicture); // a fetch still running for this recycled row's last picture
                imgPicture.setImageBitmap(bitmap);
            }
            imgPicture.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.debug("On click picture.");
                    // idx is this message's rank among the conversation's image and video messages
                    // read from the DAO. For example, text, image A, video B, image C gives A=0,
                    // B=1, C=2, so tapping C sends idx 2. The list built below uses the same
                    // filter and order, so idx indexes it directly.
                    int idx = 0;
                    List<Message2> messages = SessionManager.getInstance().getMessageDao().queryByConversation(activity.getLastChatId());

                    int i = 0;
                    for (Message2 entry : messages) {
                        if ("image".equals(entry.getMsgType())
                                || "video".equals(entry.getMsgType())) {
                            idx = entry.getMsgId().equals(message.getMsgId()) ? i : idx;
                            i++;
                        } else {
                            continue;
                        }

                    }


                    //弹出框展示多张图片
                    if (messages.size() > 0) {
                        // The list is built from the consultation's image and video messages read
                        // from the DAO, not from this adapter's list, as idx counts them. FileEntity
                        // keeps the media type in url, the thumbnail in name and local/remote in
                        // type, as ImageDetailFragment reads them.
                        List<FileEntity> fileEntityList = new ArrayList<FileEntity>();
                        for (Message2 entry : messages) {
                            FileEntity entity = new FileEntity();
                            if ("image".equals(entry.getMsgType())) {
                                entity.setUrl("image")
                                        .setName(entry.getFile().getThumbLocalPath());
                                if (entry.getFile().getLocalPath() != null
                                        && entry.getFile().getLocalPath().length() > 0) {
                                    entity.setType("local")
                                            .setPath(entry.getFile().getLocalPath());
                                } else {
                                    entity.setType("remote")
                                            .setPath(entry.getFile().getUrl());
                                }
                            } else if ("video".equals(entry.getMsgType())) {
                                entity.setUrl("video")
                                        .setName(entry.getImage().getThumbLocalPath());
                                if (entry.getImage().getLocalPath() != null
                                        && entry.getImage().getLocalPath().length() > 0) {
                                    entity.setType("local")
                                            .setPath(entry.getImage().getLocalPath());
                                } else {
                                    entity.setType("remote")
                                            .setPath(entry.getImage().getUrl());
                                }
                            } else {
                                continue;
                            }

                            fileEntityList.add(entity);
                        }
                        FilesEntity images = new FilesEntity();
                        images.setFiles(fileEntityList);
                        Intent intent = new Intent(activity, ImagePagerSingleActivity.class);
                        Bundle bundle = new Bundle();
                        // The viewer reads the file list under this key, along with the start
                        // index and the isLong_click flag.
                        bundle.putParcelable("com.nostra13.example.universalimageloader.FILES", images);
                        bundle.putInt("idx", idx);
                        bundle.putBoolean("isLong_click", true);

                        intent.putExtra("data", bundle);
                        activity.startActivity(intent);

                    }
                }
            });

            holder.txtSystemMsg.setVisibility(View.GONE);
            listenVoice.setVisibility(View.GONE);
            contextTextView.setVisibility(View.GONE);
        }
        //语音信息
        else if ("audio".equals(message.getMsgType())) {
            logger.debug("Message type is voice.");

            mediaShown = true;
            userInfo = message.getSender();

            //未听过的语音显示提示点
            if (!isSelf && message.isUnlistened()) {
                holder.txtOtherPoint.setVisibility(View.VISIBLE);
            }

            contextTextView.setVisibility(View.GONE);
            holder.txtSystemMsg.setVisibility(View.GONE);
            imgPicture.setVisibility(View.GONE);

            listenVoice.setVisibility(View.VISIBLE);
            // Duration is shown in seconds followed by two apostrophes.
            txtTimeLength.setText(message.getAudio().getDurationSeconds() + "''");

            ViewGroup.LayoutParams param = llVoiceLength.getLayoutParams();

            // The bar width grows more slowly as the clip gets longer, and the pieces meet at
            // 5s=70dp, 10s=120dp and 20s=170dp. For example, 3s gives 70dp, 8s gives
            // 70+3*10=100dp, 15s gives 120+5*5=145dp and 30s gives 170+10*2=190dp; there is no
            // upper limit.
            int dpValue = 0;
            int value = message.getAudio().getDurationSeconds();

            if (value <= 5) {
                //0-5,70dp
                dpValue = (70);
            } else if (value > 5 && value <= 10) {
                //5-10,成线性10dp
                dpValue = (70 + (value - 5) * 10);
            } else if (value > 10 && value <= 20) {
                //10-20,成线性5dp
                dpValue = (120 + (value - 10) * 5);
            } else {
                //>20,成线性2dp
                dpValue = (170 + (value - 20) * 2);
            }

            param.width = DensityUtils.dpToPx(activity, dpValue);
            llVoiceLength.setLayoutParams(param);

            // Self rows use voice_round_left and other rows voice_round_right; the tap handler
            // picks the same drawable from the view id.
            final int drawable = isSelf ? R.anim.voice_round_left : R.anim.voice_round_right;
            // If the activity's playing view is tagged with this message's id, the message is
            // still playing, so the animation restarts on this recycled view and the activity is
            // pointed at it. Otherwise the animation is stopped and the idle drawable restored,
            // since this holder may have been animating another message.
            if (activity.getPlayingVoiceImage() != null) {
                if (message.getMsgId().equals(activity.getPlayingVoiceImage().getTag())) {
                    AnimationDrawable drawableAnim = (AnimationDrawable) imgAnimVoice.getBackground();
                    drawableAnim.start();

                    activity.setCurrentStatus(drawable);

                    imgAnimVoice.setTag(message.getMsgId());
                    activity.setPlayingVoiceImage(imgAnimVoice);
                } else {
                    AnimationDrawable drawableAnim1 = (AnimationDrawable) imgAnimVoice.getBackground();
                    drawableAnim1.stop();
                    imgAnimVoice.setBackground(ContextCompat.getDrawable(activity, drawable));
                }
            } else {
                AnimationDrawable drawableAnim1 = (AnimationDrawable) imgAnimVoice.getBackground();
                drawableAnim1.stop();
                imgAnimVoice.setBackground(ContextCompat.getDrawable(activity, drawable));
            }

            final ImageView imgAnim = imgAnimVoice;
            listenVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Playback needs a non-empty URL or local path; with neither, the tap does
                        // nothing.
                        if ((message.getAudio() != null
                                && message.getAudio().getUrl() != null
                                && message.getAudio().getUrl().length() != 0)
                                || (message.getAudio().getLocalPath() != null && message.getAudio().getLocalPath().length() != 0)) {
                            // Marks the message as listened and hides the unread dot before
                            // playback starts.
                            ChatMessageManager.getInstance().updateStatus(message.getMsgId(), "listen");
                            holder.txtOtherPoint.setVisibility(View.GONE);

                            // Stops the previously playing animation and restores its idle
                            // drawable, choosing left or right from which side's view it is.
                            ImageView tmpAnim = activity.getPlayingVoiceImage();
                            if (tmpAnim != null) {
                                AnimationDrawable drawableAnim = (AnimationDrawable) tmpAnim.getBackground();

                                drawableAnim.stop();

                                tmpAnim.setBackground(ContextCompat.getDrawable(activity,
                                        tmpAnim.getId() == R.id.imgSelfAnimVoice ? R.anim.voice_round_left : R.anim.voice_round_right));
                            }

                            // Tapping the message that is already playing stops it, so a second
                            // tap toggles playback off. Otherwise any current playback is stopped,
                            // this view is recorded and tagged, its animation starts, and the
                            // local file is played in preference to the URL.
                            if (tmpAnim != null
                                    && tmpAnim.getTag() != null
                                    && ((String) tmpAnim.getTag()).length() > 0
                                    && imgAnim.getTag() != null
                                    && imgAnim.getTag().equals(tmpAnim.getTag())) {
                                activity.stopMusic();
                            } else {
                                if (activity.isPlayingMusic()) {
                                    activity.stopMusic();
                                }

                                activity.setPlayingVoiceImage(imgAnim);

                                imgAnim.setTag(message.getMsgId());
                                AnimationDrawable drawableAnim = (AnimationDrawable) imgAnim.getBackground();
                                drawableAnim.start();

                                activity.setCurrentStatus(drawable);
                                if (message.getAudio().getLocalPath() != null
                                        && message.getAudio().getLocalPath().length() > 0) {
                                    activity.playLocalMusic(message.getAudio().getLocalPath());
                                } else {
                                    activity.playLocalMusic(message.getAudio().getUrl());
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Exception", e);
                    }
                }
            });
        }

        // The resend icon appears only on self rows whose status or attach status is "fail". Taps
        // closer than 1000 ms are ignored. With a network connection, the dialog opens for result
        // with request code 100 and gets this row's bound position; without one, a toast is shown.
        if ("fail".equals(message.getStatus())
                || "fail".equals(message.getAttachStatus())) {
            if (isSelf) {
                imgResend.setVisibility(View.VISIBLE);
                imgResend.setOnClickListener(new NoDoubleClickListener(1000L) {
                    @Override
                    protected void onNoDoubleClick(View v) {
                        if (KyUtils.networkStatusOK(activity)) {
                            Intent intent = new Intent(activity, ReSendMessageDialog.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("position", position);
                            intent.putExtra("data", bundle);

                            activity.startActivityForResult(intent, 100);
                        } else {
                            Toast.makeText(activity,
                                    activity.getString(R.string.tips_network_error),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            } else {
                imgResend.setVisibility(View.GONE);
            }
        } else {
            imgResend.setVisibility(View.GONE);
        }

        //加载icon
        if (userInfo != null) {
            String name = userInfo.getName();
            String url = userInfo.getIcon();
            if (activity.getDoctorInfoMap().containsKey(senderId)) {
                url = activity.getDoctorInfoMap().get(senderId).iconurl;
                if (url == null || url.trim().length() == 0) {
                    url = userInfo.getIcon();
                }

                name = activity.getDoctorInfoMap().get(senderId).name;
                if (name == null || name.trim().length() == 0) {
                    name = userInfo.getName();
                }
            }

            txtChatName.setText(name);
            imgIcon.setCustomName(userInfo.getName(), url);
            loadIcon(imgIcon, url);
        }


        // The layout position is read at click time, so the callback gets the row's current index
        // even after items shift. Any exception while attaching the handler is swallowed.
        if (listener != null) {
            try {
                holder.itemView.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int layoutPosition = holder.getLayoutPosition();
                        listener.onMessageClick(holder.itemView, layoutPosition);
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    public void setListener(MessageClickListener listener) {
        this.listener = listener;
    }

    /**
     * Turns the progress overlay off but keeps the registration, so later updateProgress calls for
     * the same id can start it again.
     */
    public void cancelProgress(String id) {
        if (this.pendingImages.containsKey(id)) {
            ProcessImageView imageView = this.pendingImages.get(id);
            if (imageView != null) {
                imageView.setIsStart(false);
            }
        }
    }

    /**
     * Ids not in pendingImages are ignored. 100 ends the display and drops the entry; any other
     * value, for example 40, starts the overlay and shows 40.
     */
    public void updateProgress(String id, int progress) {
        if (this.pendingImages.containsKey(id)) {
            ProcessImageView imageView = this.pendingImages.get(id);
            if (imageView != null) {
                if (progress == 100) {
                    cancelProgress(id);
                    this.pendingImages.remove(id);
                } else {
                    imageView.setIsStart(true);
                    imageView.setProgress(progress);
                }
            }
        }
    }

    /**
     * Appends after the existing messages; the caller must notify the adapter for rows to appear.
     */
    public void addMessages(List<Message2> messages) {
        this.messages.addAll(messages);
    }

    /**
     * True once any non-tip row has been bound, text rows included.
     */
    public boolean hasMedia() {
        return mediaShown;
    }

    /**
     * Returns the live backing list, so changes made through it affect the adapter directly.
     */
    public List<Message2> getMessages() {
        return this.messages;
    }

    /**
     * Empties only the message list; pendingImages and mediaShown keep their values.
     */
    public void clear() {
        this.messages.clear();
    }

    /**
     * Same value as getItemCount.
     */
    public int count() {
        return this.messages.size();
    }
}
