package com.ralvilin.doctor.activity.image_viewer;

import android.view.View;

import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import org.b.b.b.b;

/**
 * Tap on the picture: finishes the host activity. The aspect is notified in finally, even if
 * finish throws.
 */
class ImageDetailFragment$9 implements View.OnClickListener {
    private static final org.b.a.a_2.a onClickJoinPoint;
    final ImageDetailFragment fragment;

    static {
        b factory = new b("ImageDetailFragment.java", ImageDetailFragment$9.class);
        onClickJoinPoint = factory.a("method-execution", factory.a("1", "onClick", "com.ralvilin.doctor.activity.image_viewer.ImageDetailFragment$2", "android.view.View", "view", "", "void"), 335);
    }

    ImageDetailFragment$9(ImageDetailFragment imageDetailFragment) {
        this.fragment = imageDetailFragment;
    }

    @Override
    public void onClick(View view) {
        try {
            org.b.a.a_2 joinPoint = b.a(onClickJoinPoint, this, this, view);
            try {
                // getActivity() is null once the fragment is detached, and the resulting exception
                // is rethrown.
                this.fragment.getActivity().finish();
            } finally {
                ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(joinPoint);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
