/*
 * Detects a double tap on the action bar and scrolls the feed back to the top when the two taps
 * fall within 300 ms.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class MedicalDynamicFragment$7 implements View.OnClickListener {

    private long firstClickTime;

    private long secondClickTime;

    private int clickCount;

    MedicalDynamicFragment$7(MedicalDynamicFragment fragment) {

      this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
      // A gap over 300 ms since the first tap starts a new sequence. For example, taps at 1000 and
      // 1200 ms give count 2 and a 200 ms gap, so the list scrolls. A second tap at 1400 ms
      // instead resets and restarts at count 1.
      if ((this.firstClickTime != 0L) && (System.currentTimeMillis() - this.firstClickTime > 300L)) {
          this.clickCount = 0;
      }
      this.clickCount += 1;
      if (this.clickCount == 1) {
          this.firstClickTime = System.currentTimeMillis();
          return;
      }
      if (this.clickCount == 2) {
          this.secondClickTime = System.currentTimeMillis();
          if (this.secondClickTime - this.firstClickTime < 300L) {
              MedicalDynamicFragment.logger.debug("Double click top action bar.");
              if (fragment.adapter.getItemCount() > 0) {
                  fragment.refreshListView.getRefreshableView().smoothScrollToPosition(0);
              }
          }
      }
    }

    final MedicalDynamicFragment fragment;
}
