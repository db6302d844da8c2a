/*
 * Carries the arguments of DicomImageDetailFragment.onCreateView as an AspectJ around-closure, so
 * the analytics aspect can run the real view inflation.
 */
package com.ralvilin.doctor.activity.image_viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DicomFragmentCreateViewInvoker extends AroundClosure {

    public DicomFragmentCreateViewInvoker(Object[] param) { super(param); }

    @Override
    public Object run(Object[] param) {
        // Unpacks state in the exact order onCreateView packs it.
        return DicomImageDetailFragment.inflateView((DicomImageDetailFragment) state[0], (LayoutInflater) state[1], (ViewGroup) state[2], (Bundle) state[3], (JoinPoint) state[4]);
    }

}
