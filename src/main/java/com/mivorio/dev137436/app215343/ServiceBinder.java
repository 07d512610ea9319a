/*
 * A Binder carrying a weak reference to a local service; clients call serviceReference.get() and
 * receive null once the service has been collected.
 */
package com.mivorio.dev137436.app215343;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in the same process. The reference is weak so that a client
 * holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
