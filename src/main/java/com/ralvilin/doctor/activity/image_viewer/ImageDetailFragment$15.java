/*
 * Starts or resumes video playback when the start button is clicked. It hides the start button,
 * the thumbnail and the close layout, and gives backLayout to the host activity as its overlay or
 * container. It then either starts a fresh playback through ImageDetailFragment.startPlayback or
 * resumes a player that onPause paused temporarily. Finally it toggles the media controls and
 * registers the fragment as the activity's current one. The host must be one of the two
 * ImagePagerSingleActivity classes; any other activity fails the cast, and the exception is
 * rethrown.
 */
package com.ralvilin.doctor.activity.image_viewer;

import android.view.View;

import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import org.aspectj.runtime.reflect.Factory;

class ImageDetailFragment$15 implements View.OnClickListener {
    private static final org.aspectj.lang.JoinPoint.StaticPart onClickJoinPoint;
    final ImageDetailFragment fragment;

    static {
        Factory factory = new Factory("ImageDetailFragment.java", ImageDetailFragment$15.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ralvilin.doctor.activity.image_viewer.ImageDetailFragment$8", "android.view.View", "v", "", "void"), 477);
    }

    ImageDetailFragment$15(ImageDetailFragment imageDetailFragment) {
        this.fragment = imageDetailFragment;
    }

    @Override
    public void onClick(View v) {
        try {
            org.aspectj.lang.JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
            try {
                this.fragment.startButton.setVisibility(View.GONE);
                this.fragment.thumbLayout.setVisibility(View.GONE);
                this.fragment.closeLayout.setVisibility(View.GONE);
                if (this.fragment.getActivity() instanceof ImagePagerSingleActivity) {
                    ((ImagePagerSingleActivity) this.fragment.getActivity()).setOverlayLayout(this.fragment.backLayout);
                } else {
                    ((com.ralvilin.doctor.activity.check_picture.image_view.ImagePagerSingleActivity) this.fragment.getActivity()).setContainer(this.fragment.backLayout);
                }
                // With no player, or with a player that was not paused temporarily, playback
                // starts from the url; playVideo reuses an existing player rather than building a
                // new one.
                if (this.fragment.player == null || !this.fragment.mediaController.isPausedTemporarily()) {
                    ImageDetailFragment.startPlayback(this.fragment, this.fragment.url);
                } else {
                    this.fragment.mediaController.resumeFromTemporaryPause();
                }
                this.fragment.toggleControls();
                if (this.fragment.getActivity() instanceof ImagePagerSingleActivity) {
                    ((ImagePagerSingleActivity) this.fragment.getActivity()).setCurrentFragment(this.fragment);
                } else {
                    ((com.ralvilin.doctor.activity.check_picture.image_view.ImagePagerSingleActivity) this.fragment.getActivity()).setCurrentFragment(this.fragment);
                }
            } finally {
                ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(joinPoint);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Rethrows the caught Throwable unchanged through an unchecked cast to T.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
