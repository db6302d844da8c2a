/*
 * Binds media files to grid cells and manages picking them, with the pick order kept in static
 * state. selectedPaths holds picked paths in pick order, and selectedViews maps each picked path
 * to the TextView badge showing its number. Both are static, so every instance sees the same
 * selection until something clears them. bindView resets each recycled cell and wires the image
 * tap (camera, immediate pick, or full-screen pager) and the check-box tap (toggle with size and
 * count limits). It then restores the badge for paths already picked, and after each toggle
 * refreshCountText renumbers the visible badges and signals the handler.
 */
package com.ralvilin.doctor.activity.check_picture.imageloader;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.check_picture.CheckPictureActivity;
import com.ralvilin.doctor.activity.check_picture.bean.ImageItem;
import com.ralvilin.doctor.activity.check_picture.common.BaseListAdapter;
import com.ralvilin.doctor.activity.check_picture.common.ViewHolder;
import com.ralvilin.doctor.activity.check_picture.image_view.ImagePagerSingleActivity;
import com.ralvilin.doctor.task.b.CameraManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageAdapter2 extends BaseListAdapter<ImageItem> {

    /**
     * Upper bound on selectedPaths checked before a check-box pick; it is static, so changing it
     * affects every instance.
     */
    public static int maxSelectCount = 9;
    /**
     * Order matters: a path's badge number is its index in this list plus one.
     */
    public static List<String> selectedPaths = new LinkedList<>();
    /**
     * Badges belong to recycled cells, so each badge's tag records which path it currently shows.
     */
    public static Map<String, TextView> selectedViews = new HashMap<>();
    private static Logger LOG = LoggerFactory.getLogger(ImageAdapter2.class);
    private Handler handler;
    /**
     * When true, the grid starts with a camera tile at position 0.
     */
    private boolean multiSelect = false;
    private CheckPictureActivity activity;
    private GridView gridView;
    private ArrayList<String> imagePaths;

    public ImageAdapter2(CheckPictureActivity activity, List<ImageItem> list, int layoutId, ArrayList<String> imagePaths,
        Handler handler, boolean multiSelect) {
        super(activity, list, layoutId);
        this.activity = activity;
        this.imagePaths = imagePaths;
        this.multiSelect = multiSelect;
        this.handler = handler;
    }

    /**
     * Renumbers badges after a toggle. A tracked path that is still selected gets its 1-based
     * index, but only if its badge's tag still equals that path. Tracked paths no longer selected
     * are collected and removed after the loop, since removing while iterating the key set would
     * throw ConcurrentModificationException. E.g. picks [a, b, c] with a cancelled leave b showing
     * 1 and c showing 2.
     */
    private void refreshCountText() {
        LOG.debug("Refresh text.");
        List<String> toRm = new ArrayList<>();
        for (String path : selectedViews.keySet()) {
            if (selectedPaths.contains(path)) {
                TextView textView = selectedViews.get(path);
                if (path.equals(textView.getTag())) {
                    textView.setText(selectedPaths.indexOf(path) + 1 + "");
                }
                // Else the view has been reuse, omit it.
            } else if (selectedViews.containsKey(path)) {
                toRm.add(path);
            }
        }

        for (String p : toRm) {
            selectedViews.remove(p);
        }

        // Sends an empty message with what = 0 after every refresh so the handler's owner can
        // react; with no handler nothing is sent.
        if (null != handler) {
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void bindView(final ViewGroup convertView, final ViewHolder viewHolder, final ImageItem item) {
        // Cells are recycled, so the placeholder image, empty border and blank badge are reset
        // before this item's state is applied.
        viewHolder.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
        viewHolder.setBackgroundResource(R.id.id_item_select, R.drawable.border_1_ffffff_rect_shape_00000000);
        final ImageView imageView = (ImageView)viewHolder.getView(R.id.id_item_image);
        final TextView selectBox = (TextView)viewHolder.getView(R.id.id_item_select);
        selectBox.setText("");

        ImageView imgStart = (ImageView)viewHolder.getView(R.id.imgStart);
        if (multiSelect) {
            // In multi-select mode position 0 is the camera tile: it shows the camera icon, hides
            // the badge and never displays its item's path.
            if (viewHolder.getPosition() == 0) {
                imageView.setTag("0");
                viewHolder.setImageResource(R.id.id_item_image, R.drawable.chatting_btn_carema);
                selectBox.setVisibility(View.GONE);
            } else {
                // Paths ending in .mp4 get a video frame thumbnail and the play overlay; anything
                // else loads as an image with the overlay hidden.
                if (item.getPath().endsWith(".mp4")) {
                    viewHolder.setVideoThumb(R.id.id_item_image, item.getPath());
                    imgStart.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.setImageByUrl(R.id.id_item_image, item.getPath());
                    imgStart.setVisibility(View.GONE);
                }
                selectBox.setVisibility(View.VISIBLE);

            }
        } else {
            if (item.getPath().endsWith(".mp4")) {
                viewHolder.setVideoThumb(R.id.id_item_image, item.getPath());
                imgStart.setVisibility(View.VISIBLE);
            } else {
                viewHolder.setImageByUrl(R.id.id_item_image, item.getPath());
                imgStart.setVisibility(View.GONE);
            }
            selectBox.setVisibility(View.VISIBLE);

        }

        // Clears any dim filter a recycled cell kept from a picked item; the end of this method
        // reapplies it if this path is picked.
        imageView.setColorFilter(null);
        // 设置ImageView的点击事件
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (multiSelect && viewHolder.getPosition() == 0) {// 打开相机
                    CameraManager.getInstance().capture(context);
                } else {
                    // The camera tile shifts grid positions by one in multi-select mode, so
                    // position 3 maps to index 2 in imagePaths for the pager.
                    int indexImage = viewHolder.getPosition();
                    if (multiSelect) {
                        indexImage--;
                    }

                    // With check icons shown, the tap itself picks: the path is appended and a
                    // copy of the whole shared list goes to commitSelected.
                    if (activity.showCheckIcon) {// 选择图片
                        String imagePath;
                        if (!multiSelect) {
                            imagePath = item.getPath();
                        } else {
                            imagePath = item.getPath();
                        }
                        selectedPaths.add(imagePath);
                        activity.commitSelected(new ArrayList<String>(selectedPaths));
                    } else {
                        // Otherwise opens the single pager on the full path list at indexImage,
                        // passing whether videos are shown.
                        Intent intent = new Intent(context, ImagePagerSingleActivity.class);
                        Bundle extras = new Bundle();
                        extras.putStringArrayList("com.nostra13.example.universalimageloader.IMAGES", imagePaths);
                        extras.putBoolean("show_video", activity.showVideos);
                        extras.putInt("idx", indexImage);
                        intent.putExtra("data", extras);
                        context.startActivity(intent);
                    }
                }

            }
        });

        LinearLayout linearLayout = (LinearLayout)viewHolder.getView(R.id.llBox);
        // The check box shows only when check icons are off, so the two ways of picking never
        // appear together.
        linearLayout.setVisibility(!activity.showCheckIcon ? View.VISIBLE : View.GONE);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 25 * 1024 * 1024 = 26,214,400 bytes; an item marked as video above that size is
                // refused with a toast and the selection stays unchanged.
                if ("video".equals(item.getThumb()) && item.getSize() > 25 * 1024 * 1024) {
                    Toast.makeText(activity, "视频大小不能超过25M", Toast.LENGTH_SHORT).show();
                } else {
                    String path;
                    if (!multiSelect) {
                        path = item.getPath();
                    } else {
                        path = item.getPath();
                    }
                    LOG.debug("Check box path is {}.", path);
                    // Cancelling removes the path from both shared structures and resets this
                    // cell's badge tag, border, text and dim filter.
                    if (selectedPaths.contains(path)) { // Cancel select.
                        selectedPaths.remove(path);
                        if (selectedViews.containsKey(path)) {
                            selectedViews.remove(path);
                        }

                        selectBox.setTag("");
                        selectBox.setBackgroundResource(R.drawable.border_1_ffffff_rect_shape_00000000);
                        selectBox.setText("");
                        imageView.setColorFilter(null);
                    } else {
                        // When the list already holds maxSelectCount paths (9 by default), a toast
                        // names the limit, worded for videos or pictures, and nothing is added.
                        if (selectedPaths.size() >= maxSelectCount) {
                            if (activity.showVideos) {
                                Toast.makeText(context,
                                    String.format(activity.getString(R.string.tips_limit_check_video_count), maxSelectCount),
                                    Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context,
                                    String.format(activity.getString(R.string.tips_limit_check_count), maxSelectCount),
                                    Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }

                        selectedPaths.add(path);
                        // A path that is already mapped keeps its earlier badge here; bindView
                        // maps it to the current badge when the cell is rebound.
                        if (!selectedViews.containsKey(path)) {
                            selectedViews.put(path, selectBox);
                            selectBox.setTag(path);
                        }

                        selectBox.setBackgroundResource(R.drawable.border_1_53affe_rect_shape_53affe);
                        imageView.setColorFilter(Color.parseColor("#77000000"));
                    }

                    // Runs after both a pick and a cancel so every visible badge, including this
                    // one, shows its new number.
                    refreshCountText();
                }
            }
        });

        // 设置选择框的tag, 并恢复已选中的状态.
        final String path;
        if (!multiSelect) {
            path = item.getPath();
        } else {
            path = item.getPath();
        }
        // This tag is what lets refreshCountText tell a badge still showing this path from one
        // reused for another path.
        selectBox.setTag(path);
        // Restores the picked look after recycling, maps the path to this badge in place of any
        // older view, and numbers it from the list order.
        if (selectedPaths.contains(path)) {
            selectBox.setBackgroundResource(R.drawable.border_1_53affe_rect_shape_53affe);
            imageView.setColorFilter(Color.parseColor("#77000000"));
            selectedViews.put(path, selectBox);
            selectBox.setText(selectedPaths.indexOf(path) + 1 + "");
        }
    }

    public void setGridView(GridView gridView) {
        this.gridView = gridView;
    }

}
