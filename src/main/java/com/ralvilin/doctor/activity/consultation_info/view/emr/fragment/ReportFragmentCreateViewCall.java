/*
 * Lets the analytics aspect run a ReportFragment's view creation: run discards its own arguments,
 * casts the four state elements to fragment, inflater, container and bundle, and returns
 * onCreateView's result.
 */
package com.ralvilin.doctor.activity.consultation_info.view.emr.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;

// Closure that runs the fragment's view creation for the analytics aspect.
public class ReportFragmentCreateViewCall
  extends org.aspectj.runtime.internal.AroundClosure
{
  public ReportFragmentCreateViewCall(Object[] state)
  {
    super(state);
  }
  
  @Override
  public Object run(Object[] args)
  {
    args = state;
    return ((ReportFragment)args[0]).onCreateView((LayoutInflater)args[1], (ViewGroup)args[2], (Bundle)args[3]);
  }
}
