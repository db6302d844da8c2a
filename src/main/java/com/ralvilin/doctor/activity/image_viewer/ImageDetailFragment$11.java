/*
 * Drives the root view's touch gestures. A press toggles the media controls, and a release
 * performs a click and clears the timing state. A move at least 1000 ms after the press opens
 * SaveFilesDialogActivity once, with IS_SAVE_PICTURE false in the "data" bundle and request code
 * 101.
 */
package com.ralvilin.doctor.activity.image_viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.ralvilin.doctor.activity.check_picture.dialog.SaveFilesDialogActivity;

class ImageDetailFragment$11 implements View.OnTouchListener {
    long downTime = 0;
    final ImageDetailFragment fragment;
    long moveTime = 0;
    /**
     * Keeps one press from opening the dialog more than once; it is cleared on ACTION_UP.
     */
    boolean longPressTriggered = false;

    ImageDetailFragment$11(ImageDetailFragment imageDetailFragment) {
        this.fragment = imageDetailFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.downTime = System.currentTimeMillis();
            this.fragment.toggleControls();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
            this.downTime = 0;
            this.moveTime = 0;
            this.longPressTriggered = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            this.moveTime = System.currentTimeMillis();
            // Example: a press at 5000 ms and a move at 5400 give 400, so nothing happens; a move
            // at 6100 gives 1100 and opens the dialog. Only ACTION_MOVE runs this check, so a
            // press with no move events never opens it.
            if (this.moveTime - this.downTime >= 1000 && !this.longPressTriggered) {
                if (!this.fragment.isLongClick) {
                    return false;
                }
                this.longPressTriggered = true;
                Bundle bundle = new Bundle();
                bundle.putBoolean("IS_SAVE_PICTURE", false);
                Intent intent = new Intent(this.fragment.getContext(), SaveFilesDialogActivity.class);
                intent.putExtra("data", bundle);
                this.fragment.startActivityForResult(intent, 101);
            }
        }
        return true;
    }
}
