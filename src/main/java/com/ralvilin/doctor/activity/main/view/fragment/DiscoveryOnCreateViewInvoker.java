package com.ralvilin.doctor.activity.main.view.fragment;

import org.aspectj.lang.JoinPoint;

/**
 * Carries the onCreateView arguments; run ignores its parameter and calls
 * DiscoveryFragment.onCreateView with the captured ones.
 */
public class DiscoveryOnCreateViewInvoker extends org.aspectj.runtime.internal.AroundClosure {
	public DiscoveryOnCreateViewInvoker(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] objArray) {
		Object[] args = state;
		return ((com.ralvilin.doctor.activity.main.view.fragment.DiscoveryFragment) args[0]).onCreateView((android.view.LayoutInflater) args[1],(android.view.ViewGroup) args[2],(android.os.Bundle) args[3]);
	}
}
