/*
 * Wraps one call to ImageDetailFragment1111.onCreateView as an AspectJ around-closure, so advice
 * can let that call proceed with the arguments packed at construction.
 */
package com.ralvilin.doctor.activity.check_picture.image_view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImageDetailFragmentCall extends AroundClosure {
    public ImageDetailFragmentCall(Object[] allArgs) {
        super(allArgs);
    }

    @Override
    public Object run(Object[] args) {
        // Reads the captured state rather than args: index 0 is the fragment, followed by the
        // inflater, the container and the saved state.
        Object[] allArgs = this.state;
        // Forwards the packed arguments to the fragment's onCreateView.
        return ((ImageDetailFragment1111) allArgs[0]).onCreateView((LayoutInflater) allArgs[1], (ViewGroup) allArgs[2], (Bundle) allArgs[3]);
    }
}
