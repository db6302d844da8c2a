/*
 * Closes the host activity when the back button in the fragment's layout is clicked. Each click is
 * reported to ViewOnClickListenerAspectj through a join point built from the static part made once
 * per class load. The aspect call sits in finally, so it runs even when finish throws.
 */
package com.ralvilin.doctor.activity.image_viewer;

import android.view.View;

import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import org.aspectj.runtime.reflect.Factory;

class ImageDetailFragment$13 implements View.OnClickListener {
    private static final org.aspectj.lang.JoinPoint.StaticPart onClickJoinPoint;
    final ImageDetailFragment fragment;

    ImageDetailFragment$13(ImageDetailFragment imageDetailFragment) {
        this.fragment = imageDetailFragment;
    }

    static {
        Factory factory = new Factory("ImageDetailFragment.java", ImageDetailFragment$13.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ralvilin.doctor.activity.image_viewer.ImageDetailFragment$6", "android.view.View", "v", "", "void"), 457);
    }

    @Override
    public void onClick(View v) {
        try {
            org.aspectj.lang.JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
            try {
                this.fragment.getActivity().finish();
            } finally {
                ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(joinPoint);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Rethrows any Throwable unchanged by casting it to the inferred unchecked type T; the
     * RuntimeException return only lets the caller use throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
