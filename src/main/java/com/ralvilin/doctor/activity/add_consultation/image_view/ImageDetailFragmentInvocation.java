package com.ralvilin.doctor.activity.add_consultation.image_view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImageDetailFragmentInvocation extends AroundClosure {
    public ImageDetailFragmentInvocation(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // The slot order must match the state array built in onCreateView: fragment, inflater,
        // container, saved state, join point.
        return ImageDetailFragment.inflateView((ImageDetailFragment) this.a[0], (LayoutInflater) this.a[1], (ViewGroup) this.a[2], (Bundle) this.a[3], (JoinPoint) this.a[4]);
    }
}
