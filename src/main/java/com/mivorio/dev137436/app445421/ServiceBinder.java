/*
 * Wraps a service in a binder, so a client can hold the binder without holding the service
 * strongly.
 */
package com.mivorio.dev137436.app445421;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services return from onBind. It holds the service weakly, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been collected, so a client must check the result
	 * before using it.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
