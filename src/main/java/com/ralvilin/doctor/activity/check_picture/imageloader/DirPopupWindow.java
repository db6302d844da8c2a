/*
 * Shows the picture folders in a popup list and reports the one the user taps. initView gives the
 * ListView an adapter that fills each row from the inherited items list. bindListeners then
 * registers the click handler on that same ListView, so initView must run first. A tap stores the
 * folder as the selected one and passes it to the registered OnDirSelectedListener.
 */
package com.ralvilin.doctor.activity.check_picture.imageloader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.check_picture.bean.ImageDir;
import com.ralvilin.doctor.activity.check_picture.common.BaseListAdapter;
import com.ralvilin.doctor.activity.check_picture.common.BasePopupWindow;
import com.ralvilin.doctor.activity.check_picture.common.ViewHolder;

import java.util.List;

public class DirPopupWindow extends BasePopupWindow<ImageDir> {
    private ListView listView;
    private ImageDir selectedDir;
    private OnDirSelectedListener listener;

    public DirPopupWindow(int w, int h, List<ImageDir> list, View contentView) {
        super(contentView, w, h, true, list);
    }

    @Override
    protected void onPrepare(Object... objects) {
        // Nothing to do.
    }

    @Override
    public void initView() {
        listView = (ListView) findViewById(R.id.id_list_dir);
        // Each row takes the folder name, picture count and cover image from the ImageDir at that position.
        listView.setAdapter(new BaseListAdapter<ImageDir>(context, items, R.layout.list_dir_item) {
            @Override
            public void bindView(ViewGroup itemGroup, ViewHolder holder, ImageDir item) {
                holder.setText(R.id.id_dir_item_name, item.getName());
                holder.setText(R.id.id_dir_item_count, item.getCount() + "");
                // When the cover is null or empty, no image load is attempted and the row's image
                // view is left as it is.
                if (null != item.getCover() && item.getCover().length() != 0) {
                    holder.setImageByUrl(R.id.id_dir_item_image, item.getCover());
                }

            }
        });
    }

    public void setSelectedDir(ImageDir selectedDir) {
        this.selectedDir = selectedDir;
    }

    public void setListener(OnDirSelectedListener listener) {
        this.listener = listener;
    }

    public OnDirSelectedListener getListener() {
        return listener;
    }

    public ImageDir getSelectedDir() {
        return selectedDir;
    }

    @Override
    public void bindListeners() {
        // listView is assigned in initView; calling this before it throws NullPointerException.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener the tap is ignored entirely, and selectedDir is not updated
                // either.
                if (null != listener) {
                    // Set the selected dir and call the listener.
                    selectedDir = items.get(position);
                    System.out.println("====================  mListDir.selected  " + selectedDir.getPath());
                    listener.onDirSelected(selectedDir);
                }
            }
        });
    }

    @Override
    public void onRelease() {
        // Nothing to do.
    }

    /**
     * 选择一个目录
     */
    public interface OnDirSelectedListener {
        /**
         * Called with the ImageDir at the tapped position, after selectedDir has been set to it.
         */
        void onDirSelected(ImageDir d);
    }

}
