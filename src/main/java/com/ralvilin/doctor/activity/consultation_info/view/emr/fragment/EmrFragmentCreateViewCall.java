/*
 * Lets the analytics aspect run an EMRFragment's view creation: run ignores its own arguments,
 * unpacks the state array as fragment, inflater, container and saved bundle, and returns what
 * onCreateView returns.
 */
package com.ralvilin.doctor.activity.consultation_info.view.emr.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;

// Closure that runs the fragment's view creation for the analytics aspect.
public class EmrFragmentCreateViewCall
  extends org.aspectj.runtime.internal.AroundClosure
{
  public EmrFragmentCreateViewCall(Object[] state)
  {
    super(state);
  }
  
  @Override
  public Object run(Object[] args)
  {
    args = state;
    return ((EMRFragment)args[0]).onCreateView((LayoutInflater)args[1], (ViewGroup)args[2], (Bundle)args[3]);
  }
}
