// Stand-in for Android-PullToRefresh's PullToRefreshListView (com.handmark.pulltorefresh, a modified
// fork served by no registry): PullToRefreshBase around a ListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        // Like the library, the list holds a first header (the frame for the loading view shown while
        // refreshing), so callers' item positions count it: the first adapter row is at position 1.
        listView.addHeaderView(new android.widget.FrameLayout(context), null, false);
        return listView;
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /** At the top when the list is empty or its first row is fully shown. */
    @Override
    protected boolean isReadyForPullStart() {
        ListView lv = getRefreshableView();
        if (lv.getAdapter() == null || lv.getAdapter().isEmpty() || lv.getChildCount() == 0) {
            return true;
        }
        if (lv.getFirstVisiblePosition() <= 0) {
            View first = lv.getChildAt(0);
            return first != null && first.getTop() >= lv.getListPaddingTop();
        }
        return false;
    }

    /** At the bottom when the list is empty or its last row is fully shown. */
    @Override
    protected boolean isReadyForPullEnd() {
        ListView lv = getRefreshableView();
        if (lv.getAdapter() == null || lv.getAdapter().isEmpty() || lv.getChildCount() == 0) {
            return true;
        }
        int last = lv.getAdapter().getCount() - 1;
        if (lv.getLastVisiblePosition() >= last) {
            View lastView = lv.getChildAt(lv.getChildCount() - 1);
            return lastView != null && lastView.getBottom() <= lv.getHeight() - lv.getListPaddingBottom();
        }
        return false;
    }
}
