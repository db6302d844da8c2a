package com.ralvilin.doctor.activity.check_picture.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list of items. Each row is inflated once from layoutId, its views are cached
 * in a ViewHolder, and subclasses fill the row in bindView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items;
    protected int layoutId;

    public BaseListAdapter(Context context, List<T> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its holder; only the position changes.
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutId, position);
        bindView(parent, holder, getItem(position));
        return holder.getConvertView();
    }

    /**
     * Fills one row.
     */
    public abstract void bindView(ViewGroup parent, ViewHolder holder, T item);
}
