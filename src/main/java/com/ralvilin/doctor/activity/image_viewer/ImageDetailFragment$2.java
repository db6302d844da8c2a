package com.ralvilin.doctor.activity.image_viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralvilin.doctor.activity.check_picture.dialog.SaveFilesDialogActivity;
import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import org.b.b.b.b;

/**
 * Long press on the video thumbnail. When the fragment allows it, opens the save dialog for a
 * video, and the result comes back as request 101.
 */
class ImageDetailFragment$2 implements View.OnLongClickListener {
    private static final org.b.a.a_2.a onLongClickJoinPoint;
    final ImageDetailFragment fragment;

    static {
        b factory = new b("ImageDetailFragment.java", ImageDetailFragment$2.class);
        onLongClickJoinPoint = factory.a("method-execution", factory.a("1", "onLongClick", "com.ralvilin.doctor.activity.image_viewer.ImageDetailFragment$10", "android.view.View", "v", "", "boolean"), 521);
    }

    ImageDetailFragment$2(ImageDetailFragment imageDetailFragment) {
        this.fragment = imageDetailFragment;
    }

    @Override
    public boolean onLongClick(View v) {
        try {
            org.b.a.a_2 joinPoint = b.a(onLongClickJoinPoint, this, this, v);
            try {
                if (this.fragment.isLongClick) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_SAVE_PICTURE", false);
                    Intent intent = new Intent(this.fragment.getContext(), SaveFilesDialogActivity.class);
                    intent.putExtra("data", bundle);
                    this.fragment.startActivityForResult(intent, 101);
                }
            } finally {
                // Runs in finally so the aspect is notified even when the body throws.
                ViewOnClickListenerAspectj.aspectOf().onViewLongClickAOP(joinPoint);
            }
            // Returns false whether or not the dialog opened, leaving the event unconsumed.
            return false;
        } catch (Throwable th2) {
            throw rethrow(th2);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
