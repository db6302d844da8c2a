package com.ralvilin.doctor.activity.check_picture.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvilin.doctor.activity.check_picture.image_view.AsyncImageLoader;

/**
 * Row holder of BaseListAdapter: caches the row's child views by id and remembers the position the
 * row is bound to.
 */
public class ViewHolder {
    private final SparseArray<View> views = new SparseArray<View>();
    private final View convertView;
    private int position;

    private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.position = position;
        this.convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        this.convertView.setTag(this);
    }

    /**
     * Returns the holder of a recycled row, or inflates a new row when there is none.
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            return new ViewHolder(context, parent, layoutId, position);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.position = position;
        return holder;
    }

    public View getConvertView() {
        return convertView;
    }

    public int getPosition() {
        return position;
    }

    public View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = convertView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public ViewHolder setText(int id, String text) {
        ((TextView) getView(id)).setText(text);
        return this;
    }

    public ViewHolder setImageResource(int id, int resId) {
        ((ImageView) getView(id)).setImageResource(resId);
        return this;
    }

    public ViewHolder setBackgroundResource(int id, int resId) {
        getView(id).setBackgroundResource(resId);
        return this;
    }

    /**
     * Shows a local picture file, decoded and cached by AsyncImageLoader.
     */
    public ViewHolder setImageByUrl(int id, String path) {
        AsyncImageLoader.getInstance().displayImage(path, (ImageView) getView(id));
        return this;
    }

    /**
     * Shows the first frame of a local video file.
     */
    public ViewHolder setVideoThumb(int id, String videoPath) {
        ImageView imageView = (ImageView) getView(id);
        // The tag is the path, as AsyncImageLoader sets it, so a pending picture load for this
        // recycled view no longer matches and is dropped.
        imageView.setTag(videoPath);
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumb != null) {
            imageView.setImageBitmap(thumb);
        }
        return this;
    }
}
