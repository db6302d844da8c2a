/*
 * Closure handed to the aspect by ImageDetailFragment.onCreateView to run the real view inflation.
 */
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
        // Ignores args and unpacks state by fixed index, 0 the fragment through 4 the join point,
        // matching the array built in onCreateView.
        return ImageDetailFragment.inflateView((ImageDetailFragment) this.state[0], (LayoutInflater) this.state[1], (ViewGroup) this.state[2], (Bundle) this.state[3], (JoinPoint) this.state[4]);

    }
}
