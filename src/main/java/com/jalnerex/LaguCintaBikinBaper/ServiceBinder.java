package com.jalnerex.LaguCintaBikinBaper;

import android.os.Binder;

import java.lang.ref.WeakReference;

// The binder AudioService and AudioCacheService return: it holds the service in a weak reference
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		// Holding the binder does not keep the service alive, so get() may return null.
		serviceReference = new WeakReference<>(service);
	}
}
