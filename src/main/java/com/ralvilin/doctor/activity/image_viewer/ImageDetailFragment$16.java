/*
 * Toggles the close layout when the video thumbnail area is clicked: VISIBLE becomes GONE, and any
 * other state, GONE or INVISIBLE, becomes VISIBLE. Each click is reported to
 * ViewOnClickListenerAspectj in a finally block, so the report runs even if the toggle throws.
 */
package com.ralvilin.doctor.activity.image_viewer;

import android.view.View;

import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import org.aspectj.runtime.reflect.Factory;

class ImageDetailFragment$16 implements View.OnClickListener {
    private static final org.aspectj.lang.JoinPoint.StaticPart onClickJoinPoint;
    final ImageDetailFragment fragment;

    static {
        Factory factory = new Factory("ImageDetailFragment.java", ImageDetailFragment$16.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ralvilin.doctor.activity.image_viewer.ImageDetailFragment$9", "android.view.View", "v", "", "void"), 511);
    }

    ImageDetailFragment$16(ImageDetailFragment imageDetailFragment) {
        this.fragment = imageDetailFragment;
    }

    @Override
    public void onClick(View v) {
        try {
            org.aspectj.lang.JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
            try {
                this.fragment.closeLayout.setVisibility(this.fragment.closeLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            } finally {
                ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(joinPoint);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * The cast to the inferred T lets a checked Throwable pass through unwrapped; the
     * RuntimeException return type exists only so the caller can write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
