package com.ralvilin.doctor.listener;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item click listener that drops a click coming sooner than the interval after the last one it let
 * through.
 */
public abstract class NoDoubleItemClickListener implements AdapterView.OnItemClickListener {

    private final long interval;
    private long lastClickTime = 0;

    public NoDoubleItemClickListener(long interval) {
        this.interval = interval;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime >= interval) {
            lastClickTime = now;
            onNoDoubleItemClick(parent, view, position, id);
        }
    }

    public abstract void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long id);
}
