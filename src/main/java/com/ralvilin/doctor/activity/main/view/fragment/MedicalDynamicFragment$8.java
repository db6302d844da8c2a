/*
 * Handles both pull gestures of the feed the same way. Unless a refresh is already running, it
 * sets the last-updated label to the current date and time, clears the bottom-reached flag so
 * scroll paging works again, and asks the fragment for the newest entries.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class MedicalDynamicFragment$8 implements PullToRefreshBase.OnRefreshListener2<RecyclerView> {

    MedicalDynamicFragment$8(MedicalDynamicFragment fragment) {
      this.fragment = fragment;
    }

    private void refreshData(PullToRefreshBase<RecyclerView> refreshView) {
        // loadNewData checks newDataLoading itself too. Checking it here as well keeps the label
        // from changing on a pull that would be ignored.
        if (!fragment.newDataLoading) {
            String label = DateUtils.formatDateTime(fragment.getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            fragment.reachedBottom = false;
            fragment.loadNewData();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
        MedicalDynamicFragment.logger.debug("Pull down to refresh data.");
        refreshData(refreshView);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
        MedicalDynamicFragment.logger.debug("Pull up to refresh data.");
        refreshData(refreshView);
    }

    final MedicalDynamicFragment fragment;
}
