/*
 * Runnable base with a volatile flag other threads set to stop it.
 */
package com.ralvilin.doctor.activity.image_viewer.cache;

public abstract class CancellableTask implements Runnable{

	private volatile boolean cancelled = false;

	public final boolean isCancelled(){
		return cancelled;
	}
	
	public final void cancel(){
		cancelled = true;
	}

}
