package com.dranelix.LaguRepublikOffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * A weak reference: keeping the binder does not keep the service reachable, and get() returns
     * null once it is collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
