package com.ralvilin.doctor.activity.image_viewer;

import android.view.KeyEvent;
import android.view.View;

class ImageDetailFragment$12 implements View.OnKeyListener {
    final ImageDetailFragment fragment;

    ImageDetailFragment$12(ImageDetailFragment imageDetailFragment) {
        this.fragment = imageDetailFragment;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Back, escape and menu return false so they reach the activity; all other
        // keys go to the media controller.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_MENU) {
            return false;
        }
        return this.fragment.mediaController.dispatchKeyEvent(keyEvent);
    }
}
