package com.ralvilin.doctor.activity.main.view.fragment;

import org.aspectj.lang.JoinPoint;

/**
 * Carries the onCreateView arguments; run ignores its parameter and calls
 * MedicalDynamicFragment.onCreateView with the captured ones.
 */
public class MedicalDynamicOnCreateViewInvoker extends org.aspectj.runtime.internal.AroundClosure {
	public MedicalDynamicOnCreateViewInvoker(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] objArray) {
		Object[] args = state;
		return ((com.ralvilin.doctor.activity.main.view.fragment.MedicalDynamicFragment) args[0]).onCreateView((android.view.LayoutInflater) args[1],(android.view.ViewGroup) args[2],(android.os.Bundle) args[3]);
	}
}
