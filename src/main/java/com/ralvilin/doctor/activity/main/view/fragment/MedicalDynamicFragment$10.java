/*
 * Starts a frame animation from the draw pass: registered on the footer spinner's view tree, it
 * calls start on every pre-draw and returns true so drawing goes ahead.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.view.ViewTreeObserver;

class MedicalDynamicFragment$10 implements ViewTreeObserver.OnPreDrawListener {

    final MedicalDynamicFragment fragment;

    final AnimationDrawable drawable;

    MedicalDynamicFragment$10(MedicalDynamicFragment fragment, AnimationDrawable drawable) {
      this.fragment = fragment;
      this.drawable = drawable;
    }

    @Override
    public boolean onPreDraw() {
      drawable.start();
      return true;
    }
}
