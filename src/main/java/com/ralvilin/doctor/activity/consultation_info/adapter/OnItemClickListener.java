/*
 * Callback for a tapped row, given the row's view and its position.
 */
package com.ralvilin.doctor.activity.consultation_info.adapter;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View view, int position);
}
