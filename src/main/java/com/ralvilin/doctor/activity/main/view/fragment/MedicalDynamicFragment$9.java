/*
 * Loads the next page when a scroll settles near the end of the feed. It acts only when the list
 * goes idle with the last visible row within five of the final row, and it does nothing once the
 * fragment has reached the bottom. With no network it shows the error footer. Otherwise it shows
 * the loading footer and requests entries older than the last one's publish date, or hides all
 * footers when no last entry is found.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.activity.main.bean.medical.MedicalDynamicListEntity;

class MedicalDynamicFragment$9 extends RecyclerView.OnScrollListener {

    MedicalDynamicFragment$9(MedicalDynamicFragment fragment) {
      super();
      this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // This count comes from the bound wrapper adapter, so it includes the footer row. For
        // example, 20 entries plus the footer give 21, and loading starts once position 16 or
        // later is visible.
        int totalItemCount = recyclerView.getAdapter().getItemCount();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        int visibleItemCount = recyclerView.getChildCount();
        // State 0 is the idle scroll state. The child count check skips layouts with nothing on
        // screen.
        if ((newState == 0) && (lastVisibleItem >= totalItemCount - 1 - 4) && (visibleItemCount > 0)) {
            MedicalDynamicFragment.logger.debug("Continue load data.Bottom status is {}.", Boolean.valueOf(fragment.reachedBottom));
            if (!fragment.reachedBottom) {
                if (!KyUtils.networkStatusOK(fragment.getActivity())) {
                    MedicalDynamicFragment.logger.error("Http network error.");
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.loadingFooter.setVisibility(View.GONE);
                            fragment.errorFooter.setVisibility(View.VISIBLE);
                            fragment.bottomFooter.setVisibility(View.GONE);
                        }
                    });
                    // Returns without requesting, so the next idle scroll near the end tries
                    // again.
                    return;
                }
                MedicalDynamicListEntity lastEntity = fragment.adapter.getEntity(fragment.adapter.getItemCount() - 1);
                if (lastEntity != null) {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.loadingFooter.setVisibility(View.VISIBLE);
                            fragment.bottomFooter.setVisibility(View.GONE);
                            fragment.errorFooter.setVisibility(View.GONE);
                        }
                    });
                    MedicalDynamicFragment.startLoadMore(fragment, String.valueOf(lastEntity.publishDate));
                } else {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.loadingFooter.setVisibility(View.GONE);
                            fragment.bottomFooter.setVisibility(View.GONE);
                            fragment.errorFooter.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    final MedicalDynamicFragment fragment;
}
