/*
 * Retries a failed page load when the error footer is tapped. If no page load is running, it
 * switches the footer to its loading state and asks the fragment for the page after the last
 * entry, using that entry's publish date as the cursor.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.view.View;

import com.ralvilin.doctor.activity.main.bean.medical.MedicalDynamicListEntity;

class MedicalDynamicFragment$11 implements View.OnClickListener {

    MedicalDynamicFragment$11(MedicalDynamicFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
      MedicalDynamicFragment.logger.debug("Click load more.");
      if (!fragment.loadingMore) {
          fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              fragment.loadingFooter.setVisibility(View.VISIBLE);
              fragment.errorFooter.setVisibility(View.GONE);
              fragment.bottomFooter.setVisibility(View.GONE);
            }
          });
          MedicalDynamicListEntity lastEntity = fragment.adapter.getEntity(fragment.adapter.getItemCount() - 1);
          // With no last entry there is no cursor, so the footer goes straight back to the error
          // state and nothing is requested.
          if (lastEntity != null) {
              MedicalDynamicFragment.startLoadMore(fragment, String.valueOf(lastEntity.publishDate));
          } else {
              fragment.loadingFooter.setVisibility(View.GONE);
              fragment.errorFooter.setVisibility(View.VISIBLE);
          }
      }
    }

    final MedicalDynamicFragment fragment;
}
