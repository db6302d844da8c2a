/*
 * Callback for a message click, given the clicked View and an int type.
 */
package com.ralvilin.doctor.activity.consultation_info.listener;

import android.view.View;

public interface MessageClickListener {
     public void onMessageClick(View view, int type);
}
