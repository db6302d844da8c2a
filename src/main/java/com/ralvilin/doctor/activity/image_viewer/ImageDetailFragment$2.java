/*
 * Handles a long press on the video thumbnail: when the fragment allows long clicks, it opens
 * SaveFilesDialogActivity with a "data" bundle whose IS_SAVE_PICTURE is false, and request code
 * 101, the code onActivityResult handles. Every long press, whether or not the dialog opened, is
 * reported to ViewOnClickListenerAspectj from the finally block.
 */
package com.ralvilin.doctor.activity.image_viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralvilin.doctor.activity.check_picture.dialog.SaveFilesDialogActivity;
import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import org.aspectj.runtime.reflect.Factory;

class ImageDetailFragment$2 implements View.OnLongClickListener {
    private static final org.aspectj.lang.JoinPoint.StaticPart onLongClickJoinPoint;
    final ImageDetailFragment fragment;

    static {
        Factory factory = new Factory("ImageDetailFragment.java", ImageDetailFragment$2.class);
        onLongClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onLongClick", "com.ralvilin.doctor.activity.image_viewer.ImageDetailFragment$10", "android.view.View", "v", "", "boolean"), 521);
    }

    ImageDetailFragment$2(ImageDetailFragment imageDetailFragment) {
        this.fragment = imageDetailFragment;
    }

    @Override
    public boolean onLongClick(View v) {
        try {
            org.aspectj.lang.JoinPoint joinPoint = Factory.makeJP(onLongClickJoinPoint, this, this, v);
            try {
                if (this.fragment.isLongClick) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_SAVE_PICTURE", false);
                    Intent intent = new Intent(this.fragment.getContext(), SaveFilesDialogActivity.class);
                    intent.putExtra("data", bundle);
                    this.fragment.startActivityForResult(intent, 101);
                }
            } finally {
                ViewOnClickListenerAspectj.aspectOf().onViewLongClickAOP(joinPoint);
            }
            // Returning false does not consume the long press, the same as in the picture view's
            // long-press listener.
            return false;
        } catch (Throwable th2) {
            throw rethrow(th2);
        }
    }

    /**
     * Rethrows th unchanged: the unchecked cast to T keeps the compiler from requiring a checked
     * declaration on onLongClick.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
