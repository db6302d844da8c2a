/*
 * Adapts the pull-to-refresh base to a RecyclerView: it creates the RecyclerView with a vertical
 * LinearLayoutManager and decides from the laid-out children whether the list sits at its start or
 * its end.
 */
package com.ralvilin.doctor.ctrl.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull-to-refresh around a vertical RecyclerView: a pull from the start is possible when the first
 * item is fully shown, a pull from the end when the last one is.
 */
public class PullToRefreshRecycleView extends PullToRefreshBase<RecyclerView> {

    public PullToRefreshRecycleView(Context context) {
        super(context);
    }

    public PullToRefreshRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected RecyclerView createRefreshableView(Context context, AttributeSet attrs) {
        RecyclerView recyclerView = new RecyclerView(context, attrs);
        // A generated id lets Android save and restore the RecyclerView's view state, which is
        // kept only for views that have an id.
        recyclerView.setId(View.generateViewId());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        return recyclerView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        RecyclerView view = getRefreshableView();
        if (view.getChildCount() == 0) {
            // An empty list counts as being at both ends, so either pull is allowed.
            return true;
        }
        View first = view.getChildAt(0);
        // getChildAt(0) is the topmost laid-out child under this linear layout; a top above the
        // padding means that child is partly scrolled out.
        return view.getChildAdapterPosition(first) == 0 && first.getTop() >= view.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        RecyclerView view = getRefreshableView();
        RecyclerView.Adapter adapter = view.getAdapter();
        if (adapter == null || view.getChildCount() == 0) {
            return true;
        }
        View last = view.getChildAt(view.getChildCount() - 1);
        return view.getChildAdapterPosition(last) == adapter.getItemCount() - 1
                && last.getBottom() <= view.getHeight() - view.getPaddingBottom();
    }
}
